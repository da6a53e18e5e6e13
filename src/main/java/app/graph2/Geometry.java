/*
 * Static planar-geometry helpers on doubles and Point values. Sign tests return -1, 0 or 1, and
 * segment intersection first checks crossing with side-based tests and then solves the line
 * equations. The rectangle helpers treat a negative width or height as empty and write into an
 * optional destination, creating one when it is null.
 */
package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Geometry 
{
    private Geometry()
    {
    }
    
    public static final int orientation(@Nonnull Point p1, @Nonnull Point p2, @Nonnull Point p3)
    {
        return orientationSign(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
    }
    

    public static final int orientationSign(double x1, double y1, double x2, double y2, double x3, double y3)
    {
        // s is the negated cross product of (p2 - p1) and (p3 - p1), so (0,0), (1,0), (0,1) gives
        // s = 0*0 - 1*1 = -1 and returns 1, which isLeftTurn counts as a left turn.
        double s = (x3 - x1)*(y2 - y1) - (y3 - y1)*(x2 - x1);
        return s < 0 ? 1 : s > 0 ? -1 : 0;
    }
    

    public static final boolean isLeftTurn(@Nonnull Point p1, @Nonnull Point p2, @Nonnull Point p3)
    {
        return orientation(p1, p2, p3) > 0;
    }
    

    public static final boolean isRightTurn(@Nonnull Point p1, @Nonnull Point p2, @Nonnull Point p3)
    {
        return orientation(p1, p2, p3) < 0;
    }
    

    public static final boolean isCollinear(@Nonnull Point p1, @Nonnull Point p2, @Nonnull Point p3)
    {
        return orientation(p1, p2, p3) == 0;
    }
    

    /**
     * Signed in-circle determinant taken relative to p1: for (0,0), (1,0), (0,1), p4 = (0.5,0.5)
     * gives s = 0.5 + 0.5 - 0.5 and returns 1, (2,2) gives -4 and returns -1, and (1,1) gives 0;
     * swapping p2 and p3 flips the sign.
     */
    public static final int inCircle(@Nonnull Point p1, @Nonnull Point p2, @Nonnull Point p3, @Nonnull Point p4)
    {
        double p1x = p1.x;
        double p1y = p1.y;
        double ux = p2.x - p1x;
        double uy = p2.y - p1y;
        double uSqNorm = ux*ux + uy*uy;
        double vx = p3.x - p1x;
        double vy = p3.y - p1y;
        double vSqNorm = vx*vx + vy*vy;
        double xNormal = vy*uSqNorm - uy*vSqNorm;
        double yNormal = ux*vSqNorm - vx*uSqNorm;
        double incrBy = uy*vx - ux*vy;
        double wx = p4.x - p1x;
        double wy = p4.y - p1y;
        double wSqNorm = wx*wx + wy*wy;
        double s = xNormal*wx + yNormal*wy + incrBy*wSqNorm;
        return s != 0 ? (s > 0 ? 1 : -1) : 0;
    }
    
    
    @Nonnull
    public static final Guard convexHull(@Nonnull Guard points)
    {
        return GrahamScan.grahamScan(points);
    }
    

    public static final double toRadians(double degrees)
    {
        return degrees/180*Math.PI;
    }

    public static final double toDegrees(double radians)
    {
        return radians*180/Math.PI;
    }
    

    @Nullable
    public static final Point rayIntersection(@Nonnull Point start1, @Nonnull Vector2D vec1, @Nonnull Point start2, @Nonnull Vector2D vec2)
    {
        double s1x = start1.getX();
        double s1y = start1.getY();
        double s2x = start2.getX();
        double s2y = start2.getY();
        // Each ray is passed on as the full line through its start and start plus vector, so the
        // point may lie behind either start; parallel rays or a zero vector give null.
        return lineIntersection(s1x, s1y, s1x + vec1.getX(), s1y + vec1.getY(),
            s2x, s2y, s2x + vec2.getX(), s2y + vec2.getY());
    }

    @Nullable
    public static final Point segmentIntersection(@Nonnull Point p1, @Nonnull Point p2, @Nonnull Point p3, @Nonnull Point p4)
    {
        if (!segmentsIntersect(p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(), p3.getY(), p4.getX(), p4.getY()))
            return null;
        // Collinear overlapping segments pass the test above, but this returns null for them
        // because the determinant is zero.
        return lineIntersection(p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(), p3.getY(), p4.getX(), p4.getY());
    }

    @Nullable
    public static final Point lineIntersection(double line1x1, double line1y1, double line1x2, double line1y2,
        double line2x1, double line2y1, double line2x2, double line2y2)
    {
        // Solves both lines as dy*x + dx*y = c by Cramer's rule, with null for zero det. Example:
        // (0,0)-(2,2) against (0,2)-(2,0) gives det = -8, p = 0, q = -4, so x = -8/-8 = 1 and y =
        // 1.
        double dy1 = line1y2 - line1y1;
        double dx1 = line1x1 - line1x2;
        double dy2 = line2y2 - line2y1;
        double dx2 = line2x1 - line2x2;
        double det = dy1*dx2 - dy2*dx1;
        if (det == 0)
            return null;
        double p = dy1*line1x1 + dx1*line1y1;
        double q = dy2*line2x1 + dx2*line2y1;
        double x = (dx2*p - dx1*q)/det;
        double y = (dy1*q - dy2*p)/det;
        return new Point(x, y);
    }
    

    public static final boolean segmentsIntersect(double p1x, double p1y, double p2x, double p2y, double p3x, double p3y, double p4x, double p4y)
    {
        // Each segment's endpoints must lie on opposite sides of, or on, the other's line; side's
        // zero for collinear points on a segment lets touching and overlapping segments count.
        return side(p1x, p1y, p2x, p2y, p3x, p3y)*side(p1x, p1y, p2x, p2y, p4x, p4y) <= 0 && side(p3x, p3y, p4x, p4y, p1x, p1y)*side(p3x, p3y, p4x, p4y, p2x, p2y) <= 0;
    }
    

    /**
     * Returns the sign opposite to orientationSign's convention; callers here only multiply two
     * results, so that convention does not matter.
     */
    static final int side(double ap1x, double ap1y, double ap2x, double ap2y, double p3x, double p3y)
    {
        double vecx = ap2x - ap1x;
        double vecy = ap2y - ap1y;
        double sideVecX = p3x - ap1x;
        double sideVecY = p3y - ap1y;
        double xProduct = sideVecX*vecy - sideVecY*vecx;
        if (xProduct == 0)
        {
            // Collinear: negative before the start, zero on the segment, positive beyond the end
            xProduct = sideVecX*vecx + sideVecY*vecy;
            if (xProduct > 0)
            {
                xProduct = (sideVecX - vecx)*vecx + (sideVecY - vecy)*vecy;
                if (xProduct < 0)
                    xProduct = 0;
            }
        }
        return xProduct < 0 ? -1 : xProduct > 0 ? 1 : 0;
    }
    

    @Nonnull
    public static final Point closestPointOnSegment(double px, double py, double sx, double sy, double ex, double ey)
    {
        double vx = ex - sx;
        double vy = ey - sy;
        double vSqNorm = vx*vx + vy*vy;
        // Clamps the projection parameter into 0..1; a zero-length segment yields the start.
        // Example: p = (3,5) on (0,0)-(2,0) gives 6/4 = 1.5, clamped to 1, so (2,0).
        double weight = vSqNorm == 0 ? 0 : Math.min(1, Math.max(0, ((px - sx)*vx + (py - sy)*vy)/vSqNorm));
        double w1 = 1 - weight;
        double w2 = weight;
        return new Point(sx*w1 + ex*w2, sy*w1 + ey*w2);
    }
    

    public static final double distanceToSegment(double px, double py, double sx, double sy, double ex, double ey)
    {
        return closestPointOnSegment(px, py, sx, sy, ex, ey).distanceTo(px, py);
    }
    

    @Nonnull
    public static final Rectangle2 intersectRect(@Nonnull Rectangle2 r0, @Nonnull Rectangle2 r1, @Nullable Rectangle2 dst)
    {
        if (dst == null)
            dst = new Rectangle2(0, 0, -1, -1);
        // dst may be r0 or r1, so all inputs are read into locals before dst is overwritten.
        double x1 = r0.getX();
        double x2 = r1.getX();
        double y1 = r0.getY();
        double y2 = r1.getY();
        double w1 = r0.getWidth();
        double w2 = r1.getWidth();
        double h1 = r0.getHeight();
        double h2 = r1.getHeight();
        if (w1 < 0 || h1 < 0 || w2 < 0 || h2 < 0)
        {
            dst.set(0, 0, -1, -1);
            return dst;
        }
        double minX1 = Math.max(x1, x2);
        double minY1 = Math.max(y1, y2);
        double minX2 = Math.min(x1 + w1, x2 + w2);
        double minY2 = Math.min(y1 + h1, y2 + h2);
        // Disjoint inputs leave a negative size, the same empty marker: (0,0,2,2) with (5,0,1,1)
        // gives width 2 - 5 = -3, while (0,0,2,2) with (1,1,3,3) gives (1,1,1,1).
        dst.set(minX1, minY1, minX2 - minX1, minY2 - minY1);
        return dst;
    }
    

    @Nonnull
    public static final Rectangle2 mergeRect(@Nonnull Rectangle2 r0, @Nonnull Rectangle2 r1, @Nullable Rectangle2 dst)
    {
        if (dst == null)
            dst = new Rectangle2();
        // When dst is r1, r0 is merged into it rather than copied over it, so r1's values survive;
        // in both branches an empty side yields the other rectangle.
        if (dst != r1)
        {
            dst.set(r0);
            if (dst.getWidth() < 0 || dst.getHeight() < 0)
            {
                dst.set(r1);
                return dst;
            }
            if (!(r1.getWidth() >= 0 && r1.getHeight() >= 0))
                return dst;
            dst.unionWith(r1);
            return dst;
        }
        if (dst.getWidth() < 0 || dst.getHeight() < 0)
        {
            dst.set(r0);
            return dst;
        }
        if (!(r0.getWidth() >= 0 && r0.getHeight() >= 0))
            return dst;
        dst.unionWith(r0);
        return dst;
    }
    

    @Nonnull
    static final Rectangle2 transformedBounds(double x, double y, double w, double h, @Nonnull AffineTransform2 transform, @Nullable Rectangle2 result)
    {
        double[] points = new double[8];
        points[0] = x;
        points[1] = y;
        points[2] = x + w;
        points[3] = y;
        points[4] = x;
        points[5] = y + h;
        points[6] = points[2];
        points[7] = points[5];
        // Corners are transformed in place; the box starts at the first corner with zero size and
        // includePoint takes the other three.
        transform.transformPoints(points, 0, points, 0, points.length/2);
        if (result == null)
        {
            result = new Rectangle2(points[0], points[1], 0, 0);
        }
        else
            result.set(points[0], points[1], 0, 0);
        for (int i = 2, len = points.length - 1; i < len; i += 2)
        {
            result.includePoint(points[i], points[i + 1]);
        }
        // Floors the origin, ceils the size and pads 2 on each side: an identity transform on
        // (0.5,0.5,3,3) gives (-2,-2,7,7).
        result.set(Math.floor(result.getX()) - 2, 
            Math.floor(result.getY()) - 2, 
            Math.ceil(result.getWidth()) + 4, 
            Math.ceil(result.getHeight()) + 4);
        return result;
    }
}
