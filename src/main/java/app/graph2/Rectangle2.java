/*
 * Holds an axis-aligned rectangle as an origin plus a width and height, all doubles. It can be set
 * from corners, from a center and corner, or from another rectangle, and it offers containment,
 * overlap, union, intersection and line-crossing tests. Each setter ends in set(x, y, w, h), and
 * the queries read the fields through the getters, so getMaxX and getMaxY are derived as origin
 * plus size. A width or height at or below zero makes the rectangle empty, and every containment,
 * overlap and line test then returns false. The static intersectInto and unionInto write into a
 * result object supplied by the caller, and intersection, union and unionWith are built on them.
 */
package app.graph2;

import app.util.ClassNames;
import app.util.Copyable;
import app.util.Marker;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mutable double-precision rectangle with containment and intersection tests.
 */
public class Rectangle2 implements Copyable {
    // mutable
    @Deprecated
    @Marker
    public double originX, originY, width, height;

    /**
     * Creates an empty rectangle at the origin, because all four fields keep their default of
     * zero.
     */
    public Rectangle2() { }

    public Rectangle2(final double x, final double y, final double w, final double h) {
        this.originX = x;
        this.originY = y;
        this.width = w;
        this.height = h;
    }

    /**
     * Defensive double-precision rectangle snapshot.
     *
     * @return a new Rectangle2 equal to this rectangle
     */
    @Nonnull
    public Rectangle2 copy() {
        return new Rectangle2(getX(), getY(), getWidth(), getHeight());
    }

    /**
     * Copies the other rectangle's four values through its getters, with the same effect as
     * set(Rectangle2).
     */
    public void setFrom(@Nonnull final Rectangle2 r) {
        set(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * Normalizes two opposite corners given in either order. For corners (5, 1) and (2, 4) this
     * gives x=2, y=1, width=3 and height=3.
     */
    public void setFromCorners(final double x1, final double y1, final double x2, final double y2) {
        final double x = Math.min(x1, x2);
        final double y = Math.min(y1, y2);
        final double maxX = Math.max(x1, x2);
        final double maxY = Math.max(y1, y2);
        set(x, y, maxX - x, maxY - y);
    }

    public void setFromCornerPoints(@Nonnull final MutablePoint p1, @Nonnull final MutablePoint p2) {
        setFromCorners(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }

    // (x1, y1) is the center and (x2, y2) a corner of the resulting rectangle
    public void setFromDiagonal(final double x1, final double y1, final double x2, final double y2) {
        double x;
        double y;
        // Width and height are twice the center-to-corner distance. When that difference is
        // negative, the corner is the right or bottom edge, so the origin moves back by the full
        // size. Example: center x1=3 with corner x2=5 gives width -4, flipped to 4, and x = 5 - 4
        // = 1, spanning 1 to 5 around 3. Center 5 with corner 3 gives width 4 and x = 3.
        double width = (x1 - x2) * 2D;
        double height = (y1 - y2) * 2D;
        if (width < 0) {
            width = -width;
            x = x2 - width;
        } else {
            x = x2;
        }
        if (height < 0) {
            height = -height;
            y = y2 - height;
        } else {
            y = y2;
        }
        set(x, y, width, height);
    }

    public void setFromDiagonalPoints(@Nonnull final MutablePoint p1, @Nonnull final MutablePoint p2) {
        setFromDiagonal(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }

    public void setRect(final double x, final double y, final double w, final double h) {
        set(x, y, w, h);
    }

    public void set(@Nonnull final Rectangle2 r) {
        set(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * Assigns the four fields directly with no normalization, so a negative width or height is
     * stored as given and leaves the rectangle empty.
     */
    public void set(final double x, final double y, final double w, final double h) {
        this.originX = x;
        this.originY = y;
        this.width = w;
        this.height = h;
    }

    /**
     * Returns a new rectangle. When the two rectangles do not overlap, its width or height comes
     * out zero or negative, so isEmpty on the result tells whether they met.
     */
    @Nonnull
    public Rectangle2 intersection(@Nonnull final Rectangle2 r) {
        final Rectangle2 result = new Rectangle2();
        intersectInto(this, r, result);
        return result;
    }

    @Nonnull
    public Rectangle2 union(@Nonnull final Rectangle2 r) {
        final Rectangle2 result = new Rectangle2();
        unionInto(this, r, result);
        return result;
    }

    /**
     * Takes the larger of the two origins and the smaller of the two far edges. For (0,0,4,4) and
     * (2,1,4,4): x0=2, y0=1, w=min(4,6)-2=2 and h=min(4,5)-1=3. Disjoint inputs give a negative
     * width or height. All inputs are read before out.setRect runs, so out may be the same object
     * as src or dst.
     */
    public static final void intersectInto(@Nonnull final Rectangle2 src, @Nonnull final Rectangle2 dst, @Nonnull final Rectangle2 out) {
        final double x0 = Math.max(src.getX(), dst.getX());
        final double y0 = Math.max(src.getY(), dst.getY());
        final double w = Math.min(src.getMaxX(), dst.getMaxX()) - x0;
        final double h = Math.min(src.getMaxY(), dst.getMaxY()) - y0;
        out.setRect(x0, y0, w, h);
    }

    /**
     * An empty input is ignored and the other input is copied unchanged, even if it is empty too.
     * Otherwise the result is the bounding box of both. The inputs are read before out is written,
     * which is what lets unionWith pass this as out.
     */
    public static final void unionInto(@Nonnull final Rectangle2 src, @Nonnull final Rectangle2 dst, @Nonnull final Rectangle2 out) {
        double x1;
        double y1;
        double x2;
        double y2;
        if (src.isEmpty()) { out.setRect(dst.getX(), dst.getY(), dst.getWidth(), dst.getHeight()); return; }
        if (dst.isEmpty()) { out.setRect(src.getX(), src.getY(), src.getWidth(), src.getHeight()); return; }
        x1 = Math.min(src.getX(), dst.getX());
        y1 = Math.min(src.getY(), dst.getY());
        x2 = Math.max(src.getMaxX(), dst.getMaxX());
        y2 = Math.max(src.getMaxY(), dst.getMaxY());
        out.setRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Tests the segment from (x1, y1) to (x2, y2) against the closed bounds of this rectangle, so
     * a segment that only touches an edge counts as crossing.
     */
    public boolean intersectsLine(final double x1, final double y1, final double x2, final double y2) {
        if (this.isEmpty()) {
            return false;
        }

        return intersectsSegment(this.getX(), this.getY(), this.getMaxX(), this.getMaxY(), x1, y1, x2, y2);
    }

    /**
     * Clips by outcodes. An endpoint with code 0 lies inside and ends the test at once. Otherwise
     * v0 is moved along the segment onto the edge named by one of its outcode bits and coded
     * again, until it lands inside (true) or both ends share an outside bit (false). Only v0
     * moves, so code2 stays fixed.
     */
    static final boolean intersectsSegment(final double minX, final double minY, final double rightX, final double bottomY, double v0x, double v0y, double v1x, double v1y) {
        int code1;
        if ((code1 = computeOutcode(minX, minY, rightX, bottomY, v0x, v0y)) == 0) return true;
        final int code2;
        if ((code2 = computeOutcode(minX, minY, rightX, bottomY, v1x, v1y)) == 0) return true;
        while (code1 != 0) {
            // A shared bit means both ends lie beyond the same edge, so the segment cannot reach
            // the box. This test also keeps the divisions below from meeting a zero: if v0x
            // equalled v1x while v0 is left or right of the box, v1 would carry the same bit.
            if ((code2 & code1) != 0) return false;
            // Bits 1 and 2 are the left and right sides. They are clipped first by computing the y
            // at which the segment meets that vertical edge.
            if ((code1 & 3) != 0) {
                double t = minX;
                if ((code1 & 2) != 0) {
                    t = rightX;
                }
                // Example with a box spanning 0..10 on both axes, v0=(-5, 0) and v1=(5, 12): t=0,
                // so v0y += 5*12/10 = 6. v0 becomes (0, 6), whose code is 0, and the loop ends
                // with true.
                v0y += (t - v0x) * (v1y - v0y) / (v1x - v0x);
                v0x = t;
            } else {
                double t = minY;
                if ((code1 & 8) != 0) {
                    t = bottomY;
                }
                v0x += (t - v0y) * (v1x - v0x) / (v1y - v0y);
                v0y = t;
            }
            // The clipped coordinate now sits exactly on its edge, which clears that bit. The
            // other coordinate may still be outside and is handled on the next pass.
            code1 = computeOutcode(minX, minY, rightX, bottomY, v0x, v0y);
        }
        return true;
    }

    /**
     * Bit 1 means vx is less than minX and bit 2 means it is greater than rightX. Bit 4 means vy
     * is less than minY and bit 8 means it is greater than bottomY. A point lying on an edge gets
     * no bit.
     */
    static final int computeOutcode(final double minX, final double minY, final double rightX, final double bottomY, final double vx, final double vy) {
        int out;
        out = 0;
        if (vx < minX) {
            out |= 1;
        } else if (vx > rightX) out |= 2;
        if (vy < minY) {
            out |= 4;
        } else if (vy > bottomY) out |= 8;
        return out;
    }

    /**
     * This is a half-open test: the left and top edges are inside but the right and bottom edges
     * are not. So (0,0,2,2) contains (0,0) but not (2,1).
     */
    public boolean contains(final double x, final double y) {
        return !this.isEmpty() && x >= this.getMinX() && x < this.getMaxX() && y >= this.getMinY() && y < this.getMaxY();
    }

    /**
     * Overlap must have positive area, so rectangles that only share an edge do not intersect. For
     * example, (0,0,2,2) and x=2, y=0, w=1, h=1 fail because 2 < getMaxX() is false.
     */
    public boolean intersects(final double x, final double y, final double w, final double h) {
        return !this.isEmpty() && w > 0.0 && h > 0.0 && this.getX() < x + w && x < this.getMaxX() && this.getY() < y + h && y < this.getMaxY();
    }

    /**
     * Unlike intersects, edges may coincide: (0,0,2,2) contains (1,1,1,1) because 1+1 <= 2. A
     * candidate of zero size is rejected.
     */
    public boolean containsRect(final double x, final double y, final double w, final double h) {
        return !this.isEmpty() && w > 0.0 && h > 0.0 && this.getX() <= x && x + w <= this.getMaxX() && this.getY() <= y && y + h <= this.getMaxY();
    }

    /**
     * Grows the rectangle to cover the point without checking isEmpty, so the current origin is
     * always kept. A default rectangle at (0,0) with zero size becomes (0,0,3,4) after
     * includePoint(3, 4).
     */
    public void includePoint(final double x, final double y) {
        double x1;
        double y1;
        double x2;
        double y2;
        x1 = Math.min(this.getX(), x);
        y1 = Math.min(this.getY(), y);
        x2 = Math.max(this.getMaxX(), x);
        y2 = Math.max(this.getMaxY(), y);
        this.setRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Unions in place. When this rectangle is empty it takes r's values, and when r is empty it
     * stays unchanged.
     */
    public void unionWith(@Nonnull final Rectangle2 r) {
        unionInto(this, r, this);
    }

    /**
     * Folds in the four values in the same order that equals compares them, each through
     * MutablePoint.hashOf.
     */
    @Override
    public int hashCode() {
        int hash = 23;
        hash = hash * 37 + MutablePoint.hashOf(this.getX());
        hash = hash * 37 + MutablePoint.hashOf(this.getY());
        hash = hash * 37 + MutablePoint.hashOf(this.getWidth());
        return hash * 37 + MutablePoint.hashOf(this.getHeight());
    }

    /**
     * Compares the four doubles with ==, so 0.0 equals -0.0 and a NaN field makes a rectangle
     * unequal to any other instance. The instanceof test lets a subclass instance with the same
     * values compare equal.
     */
    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Rectangle2)) return false;
        final Rectangle2 r = (Rectangle2) o;
        return r.getX() == getX() && r.getY() == getY() && r.getWidth() == getWidth() && r.getHeight() == getHeight();
    }

    /**
     * Both rectangles must be non-empty, and r must lie fully inside this one, edges included.
     */
    public boolean contains(@Nonnull final Rectangle2 r) {
        return !r.isEmpty() && this.containsRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public boolean intersects(@Nonnull final Rectangle2 r) {
        return !r.isEmpty() && this.intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public double getX() {
        return this.originX;
    }

    public double getY() {
        return this.originY;
    }

    public double getWidth() {
        return this.width;
    }

    public double getHeight() {
        return this.height;
    }

    /**
     * Uses <= so that a zero-width strip or a single point counts as empty.
     */
    public boolean isEmpty() {
        return this.getWidth() <= 0.0 || this.getHeight() <= 0.0;
    }

    public double getMinX() {
        return this.getX();
    }

    public double getMinY() {
        return this.getY();
    }

    public double getMaxX() {
        return this.getX() + this.getWidth();
    }

    public double getMaxY() {
        return this.getY() + this.getHeight();
    }

    public double getCenterX() {
        return (this.getMinX() + this.getMaxX()) * 0.5;
    }

    public double getCenterY() {
        return (this.getMinY() + this.getMaxY()) * 0.5;
    }

    @Override
    @Nonnull
    public String toString() {
        return ClassNames.nameOf(getClass()) + "[" + "x=" + this.getX() + ",y=" + this.getY() + ",width=" + this.getWidth() + ",height=" + this.getHeight() + ']';
    }

    /**
     * Gives the same result as copy() and clone(), a new Rectangle2 with equal fields, but reads
     * the fields directly rather than through the getters.
     */
    @Nonnull
    public Rectangle2 snapshot() {
        return new Rectangle2(this.originX, this.originY, this.width, this.height);
    }

    /**
     * Builds the new instance with a constructor instead of super.clone(), so no
     * CloneNotSupportedException can arise and the result is exactly a Rectangle2 even when called
     * on a subclass.
     */
    @Override
    @Nonnull
    public Rectangle2 clone() {
        return new Rectangle2(this.originX, this.originY, this.width, this.height);
    }
}
