/*
 * Holds a 2D affine map as six doubles and applies it to MutablePoint values and to packed x,y
 * coordinate arrays. Instances are mutable: translate, scale, rotate and shear each build an
 * elementary transform and pass it to concatenate, which right-multiplies it into the current
 * matrix, so the newest step acts on input points first. getMatrix exports the entries in the
 * order scaleX, shearY, shearX, scaleY, translateX, translateY, and the array constructor, the
 * copy constructor and equals read that same order.
 */
package app.graph2;

import app.util.ClassNames;
import app.util.Copyable;
import app.util.Marker;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * The <code>AffineTransform2</code> class represents a 2D affine
 * transform performing a linear mapping from 2D coordinates to other
 * 2D coordinates that preserves the "straightness" and "parallelness"
 * of lines.
 *
 * <p>
 * A <code>AffineTransform2</code> object may be constructed from six
 * floating-point values, which represent the entries of the
 * transformation matrix.  In matrix notation the transform matrix
 * looks like this:
 * <pre>
 *     [    x' ]   [     m00  m01 (m02)    ] [    x ]
 *     [    y' ] = [     m10  m11 (m12)    ] [    y ]
 *     [    1  ]   [ (  0    0    1  ) ] [    1 ]
 * </pre>
 */
@Deprecated
@Marker
public class AffineTransform2 implements Copyable {

    /**
     * Matrix entries: x' = scaleX*x + shearX*y + translateX and y' = shearY*x + scaleY*y +
     * translateY.
     */
    private double scaleX, shearY, shearX, scaleY, translateX, translateY;

    public AffineTransform2() {
        scaleX = 1.0;
        shearY = 0.0;
        shearX = 0.0;
        scaleY = 1.0;
        translateX = 0.0;
        translateY = 0.0;
    }

    public AffineTransform2(double scx, double shy, double shx, double scy, double tx, double ty) {
        this.scaleX = scx;
        this.shearY = shy;
        this.shearX = shx;
        this.scaleY = scy;
        this.translateX = tx;
        this.translateY = ty;
    }

    /**
     * Reads the first six entries in getMatrix order; a shorter array throws
     * ArrayIndexOutOfBoundsException, and extra entries are ignored.
     */
    public AffineTransform2(@Nonnull double[] matrix) {
        scaleX = matrix[0];
        shearY = matrix[1];
        shearX = matrix[2];
        scaleY = matrix[3];
        translateX = matrix[4];
        translateY = matrix[5];
    }

    public AffineTransform2(@Nonnull AffineTransform2 transform) {
        // A six-slot array makes getMatrix export all entries, translation included.
        double[] matrix = new double[6];
        transform.getMatrix(matrix);
        scaleX = matrix[0];
        shearY = matrix[1];
        shearX = matrix[2];
        scaleY = matrix[3];
        translateX = matrix[4];
        translateY = matrix[5];
    }

    public static final @Nonnull AffineTransform2 translation(double dx, double dy) {
        return new AffineTransform2(1, 0, 0, 1, dx, dy);
    }

    public static final @Nonnull AffineTransform2 scaling(double sx, double sy) {
        return new AffineTransform2(sx, 0, 0, sy, 0, 0);
    }

    /**
     * Sets this matrix to this times the argument, so the argument acts on a point first. Example:
     * on translation(5, 0), concatenating scaling(2, 2) gives scaleX 2, scaleY 2 and translateX 5,
     * so (1, 0) maps to (7, 0), scaled and then shifted.
     */
    public void concatenate(@Nonnull AffineTransform2 transform) {
        double[] matrix = new double[6];
        transform.getMatrix(matrix);
        // Results go to a scratch array first because every new entry reads the old fields.
        double[] temp = new double[6];
        temp[0] = scaleX * matrix[0] + shearX * matrix[1];
        temp[1] = shearY * matrix[0] + scaleY * matrix[1];
        temp[2] = scaleX * matrix[2] + shearX * matrix[3];
        temp[3] = shearY * matrix[2] + scaleY * matrix[3];
        temp[4] = scaleX * matrix[4] + shearX * matrix[5] + translateX;
        temp[5] = shearY * matrix[4] + scaleY * matrix[5] + translateY;
        scaleX = temp[0];
        shearY = temp[1];
        shearX = temp[2];
        scaleY = temp[3];
        translateX = temp[4];
        translateY = temp[5];
    }

    /**
     * The shift is in the coordinates before this transform: on scaling(2, 2), translate(1, 0)
     * moves outputs by 2.
     */
    public void translate(double dx, double dy) {
        concatenate(new AffineTransform2(1, 0, 0, 1, dx, dy));
    }

    public void scale(double sx, double sy) {
        concatenate(new AffineTransform2(sx, 0, 0, sy, 0, 0));
    }

    /**
     * The mapped point is built in a fresh MutablePoint; with a null dst that point is returned,
     * otherwise dst receives its coordinates and is returned, so src and dst may be the same
     * object.
     */
    public MutablePoint transformPoint(@Nonnull MutablePoint src, @Nullable MutablePoint dst) {
        double sx = src.getX();
        double sy = src.getY();
        MutablePoint result = new MutablePoint(sx * scaleX + sy * shearX + translateX, sx * shearY + sy * scaleY + translateY);
        if (dst == null) {
            return result;
        }
        dst.set(result.getX(), result.getY());
        return dst;
    }

    /**
     * Maps numPts x,y pairs from src[srcOff] onward to dest[dstOff] onward; each pair is read in
     * full before it is written, so equal offsets work in place.
     */
    public void transformPoints(@Nonnull double[] src, int srcOff, @Nonnull double[] dest, int dstOff, int numPts) {
        int srcoff, dstoff, step;
        // Going forward would overwrite unread input only when dest is the same array and the
        // output starts past the input start but inside its range. Example: srcOff 0, dstOff 2,
        // numPts 3 starts at srcoff 4 and dstoff 6 and steps by -2.
        if (src == dest && srcOff < dstOff && dstOff < srcOff + numPts * 2) {
            // overlapping ranges in the same array: work backwards from the last point
            srcoff = srcOff + numPts * 2 - 2;
            dstoff = dstOff + numPts * 2 - 2;
            step = -2;
        } else {
            srcoff = srcOff;
            dstoff = dstOff;
            step = 2;
        }
        for (int i = 0; i < numPts; i++) {
            double sx = src[srcoff];
            double sy = src[srcoff + 1];
            dest[dstoff] = sx * scaleX + sy * shearX + translateX;
            dest[dstoff + 1] = sx * shearY + sy * scaleY + translateY;
            srcoff += step;
            dstoff += step;
        }
    }

    /**
     * Positive theta turns the +x axis toward +y, since the first column of the rotation matrix is
     * (cos, sin).
     */
    public void rotate(double theta) {
        double sin = Math.sin(theta);
        double cos = Math.cos(theta);
        // Values within 1e-15 of zero are snapped to 0 so quarter turns give exact matrices;
        // Math.cos(Math.PI / 2) is about 6.1e-17, not 0.
        if (Math.abs(sin) < 1.0e-15) {
            sin = 0.0;
        }
        if (Math.abs(cos) < 1.0e-15) {
            cos = 0.0;
        }
        concatenate(new AffineTransform2(cos, sin, -sin, cos, 0, 0));
    }

    /**
     * Length 6 receives all entries, length 4 only the linear part; any other length leaves the
     * array untouched.
     */
    public void getMatrix(@Nonnull double[] m) {
        if (m.length == 6) {
            m[0] = scaleX;
            m[1] = shearY;
            m[2] = shearX;
            m[3] = scaleY;
            m[4] = translateX;
            m[5] = translateY;
        } else if (m.length == 4) {
            m[0] = scaleX;
            m[1] = shearY;
            m[2] = shearX;
            m[3] = scaleY;
        }
    }

    @Override
    @Nonnull
    public AffineTransform2 clone() {
        return new AffineTransform2(scaleX, shearY, shearX, scaleY, translateX, translateY);
    }

    @Override
    public int hashCode() {
        int hash = 23;
        hash = 37 * hash + MutablePoint.hashOf(scaleX);
        hash = 37 * hash + MutablePoint.hashOf(shearY);
        hash = 37 * hash + MutablePoint.hashOf(shearX);
        hash = 37 * hash + MutablePoint.hashOf(scaleY);
        hash = 37 * hash + MutablePoint.hashOf(translateX);
        hash = 37 * hash + MutablePoint.hashOf(translateY);
        return hash;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AffineTransform2)) {
            return false;
        }
        AffineTransform2 other = (AffineTransform2) obj;
        double[] a = new double[6];
        other.getMatrix(a);
        double thisScaleX = scaleX;
        double thisShearY = shearY;
        double thisShearX = shearX;
        double thisScaleY = scaleY;
        double thisTranslateX = translateX;
        double thisTranslateY = translateY;
        double otherScaleX = a[0];
        double otherShearY = a[1];
        double otherShearX = a[2];
        double otherScaleY = a[3];
        double otherTranslateX = a[4];
        double otherTranslateY = a[5];
        // Entries compare with primitive ==, so 0.0 equals -0.0 and an entry holding NaN never
        // matches.
        return thisScaleX == otherScaleX && thisShearY == otherShearY && thisShearX == otherShearX && thisScaleY == otherScaleY && thisTranslateX == otherTranslateX && thisTranslateY == otherTranslateY;
    }

    /**
     * shx adds shx*y to x' and shy adds shy*x to y'; like the other steps it acts before the
     * current mapping.
     */
    public void shear(double shx, double shy) {
        concatenate(new AffineTransform2(1, shy, shx, 1, 0, 0));
    }

    @Override
    @Nonnull
    public String toString() {
        // Prints the two rows in matrix order: scaleX, shearX, translateX, then shearY, scaleY,
        // translateY.
        return ClassNames.simpleName(getClass()) + "[[" + scaleX + "," + shearX
                + "," + translateX + "],[" + shearY + "," + scaleY + ","
                + translateY + "]]";
    }
}
