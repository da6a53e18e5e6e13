/*
 * Holds an immutable width and height pair with value equality, a hash built from both doubles,
 * and an ordering that compares width first and height only on a tie.
 */
package app.graph2;

import app.util.Marker;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NodeSize
    implements Comparable {
    public NodeSize(double w, double h) {
        width = w;
        height = h;
    }

    public final double getWidth() {
        return width;
    }

    public final double getHeight() {
        return height;
    }

    @Override
    public boolean equals(@Nullable Object x) {
        if (this == x) {
            return true;
        }
        if (!(x instanceof NodeSize)) {
            return false;
        }
        NodeSize size = (NodeSize) x;
        return size.width == this.width && size.height == this.height;
    }

    @Override
    public int hashCode() {
        // The width bits are shifted left by one before the XOR so that width and height do not
        // enter symmetrically; the 64-bit result is folded to 32 bits by XORing its high half into
        // its low half.
        long bits = Double.doubleToLongBits(this.width) << 1 ^ Double.doubleToLongBits(this.height);
        return (int) (bits ^ bits >> 32);
    }

    @Override
    public @Nonnull
    String toString() {
        return "W: " + this.width + " H: " + this.height;
    }

    @Override
    public int compareTo(@Nonnull Object y) {
        // Example: (2, 5) against (3, 1) returns -1 because width 2 is smaller, and height is
        // compared only when the widths are equal; an argument that is not a NodeSize fails this
        // cast.
        NodeSize x = (NodeSize) y;
        if (this.equals(x)) {
            return 0;
        }
        if (x.width > this.width) {
            return -1;
        } else {
            if (x.width < this.width) {
                return 1;
            }
        }
        if (x.height > this.height) {
            return -1;
        } else {
            if (x.height < this.height) {
                return 1;
            }
        }
        return 0;
    }

    @Deprecated
    @Marker
    public final double width;
    @Deprecated
    @Marker
    public final double height;
}
