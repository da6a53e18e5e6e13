/*
 * Static geometry helpers for line crossings, ellipse and circle hit tests, and interpolation. The
 * public Point-based methods unpack coordinates and call package-level workers that take raw
 * doubles. Every method returns a sentinel when there is no result: Double.POSITIVE_INFINITY for
 * parameters, null for points, false for tests. The deprecated methods handle rounded rectangles.
 * They first try direct corner-circle math and fall back to a Path built by Path.createRoundRect.
 */
package app.geometry;

import app.util.Marker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Geometry2 {
    private Geometry2() {
    }

    public static final double lineParam(@Nonnull final Point a, @Nonnull final Point b, @Nonnull final Point c, @Nonnull final Point d) {
        return segmentCrossingParam(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y);
    }

    /**
     * Solves for where line A (x1,y1)-(x2,y2) meets a second line from (x3,y3) along the vector
     * (x4,y4). Here (x4,y4) enters only as a direction. The method returns the multiple u of that
     * vector. Example: A=(0,0)-(2,0), start (1,-1), direction (0,1) gives denom 2, t 0.5 and u 1,
     * which is the point (1,0).
     */
    static final double segmentCrossingParam(final double x1, final double y1, final double x2, final double y2, final double x3, final double y3, final double x4, final double y4) {
        final double dx1 = x2 - x1;
        final double dy1 = y2 - y1;
        final double denom = y4 * dx1 - x4 * dy1;
        // A zero denominator means the two directions are parallel, so no single crossing exists.
        if (denom == 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        final double t = (x4 * (y1 - y3) - y4 * (x1 - x3)) / denom;
        // The crossing must lie on segment A itself, so t must be within 0 to 1; a NaN t also
        // fails this test.
        if (!(t >= 0.0 && t <= 1.0)) {
            return Double.POSITIVE_INFINITY;
        }
        final double u = (dx1 * (y1 - y3) - dy1 * (x1 - x3)) / denom;
        // Negative u would lie behind the start point, so only crossings ahead along the direction
        // count.
        return (u >= 0.0) ? u : Double.POSITIVE_INFINITY;
    }

    public static final boolean ellipseContains(@Nonnull Bounds bounds, @Nonnull final Point point, final double margin) {
        if (bounds.isEmpty()) return false;

        // For a circle the test is a plain distance check against width/2 plus the margin, using a
        // strict less-than.
        if (bounds.width == bounds.height) {
            final double radius = bounds.width / 2.0 + margin;
            final Point sub = Point.subtract(point, bounds.getFloored());
            return sub.x * sub.x + sub.y * sub.y < radius * radius;
        } else {
            if (margin != 0.0) {
                // For a true ellipse the margin is applied by growing the bounds before the
                // general test below.
                bounds = bounds.inflate(margin);
            }
        }
        final double cx = bounds.getCenterX();
        final double cy = bounds.getCenterY();
        final double dx = Math.max(Math.abs(point.x - cx), 0.0);
        final double dy = Math.max(Math.abs(point.y - cy), 0.0);
        // These two checks reject points outside the ellipse's bounding box.
        if (dx > bounds.width / 2.0) return false;
        if (dy > bounds.height / 2.0) return false;
        // A cheap accept: points inside the diamond whose half-diagonal is half the shorter side
        // are inside the ellipse.
        if (dx + dy < Math.min(bounds.width, bounds.height) * 0.5) return true;
        // Scales dy by width/height so the ellipse maps onto a circle of radius width/2. Example:
        // bounds 4x2, dx 1.5, dy 0.5 gives dy2 1 and 2.25+1 < 4, so the point is inside.
        final double dy2 = dy * (bounds.width / bounds.height);
        final double radius2 = bounds.width * 0.5;
        return dx * dx + dy2 * dy2 < radius2 * radius2;
    }

    static final boolean circleSegmentHit(final double x1, final double y1, final double x2, final double y2, final double cx, final double cy, final double r) {
        // A fast reject when the circle's bounding box misses the segment's bounding box.
        if (cx + r < Math.min(x1, x2) || cy + r < Math.min(y1, y2)
                || cx - r > Math.max(x1, x2) || cy - r > Math.max(y1, y2)) {
            return false;
        }
        final double dx1 = cx - x1, dy1 = cy - y1, rSq = r * r;
        final double distSq1 = dx1 * dx1 + dy1 * dy1;
        // If either endpoint lies within the circle the answer is true with no projection needed.
        if (distSq1 <= rSq) {
            return true;
        }
        final double dx2 = cx - x2, dy2 = cy - y2;
        final double distSq2 = dx2 * dx2 + dy2 * dy2;
        if (distSq2 <= rSq) {
            return true;
        }
        final double ex = x2 - x1, ey = y2 - y1;
        final double len = Math.sqrt(ex * ex + ey * ey);
        // A zero-length segment whose single point was already found outside the radius cannot
        // hit.
        if (len == 0.0) {
            return false;
        }
        // Distance of the circle centre's projection along the segment, measured from (x1,y1).
        final double proj = (ex * dx1 + ey * dy1) / len;
        if (proj < 0.0) {
            return distSq1 < rSq;
        }
        if (proj > len) {
            return distSq2 < rSq;
        }
        // Pythagoras gives the squared perpendicular distance. Example: segment (0,0)-(10,0),
        // centre (5,3), r 4 gives proj 5 and 34-25=9 <= 16, so it hits.
        return distSq1 - proj * proj <= rSq;
    }

    @Nullable
    public static final Point ellipseSegmentHit(@Nonnull final Bounds bounds, @Nonnull final Point a, @Nonnull final Point b) {
        if (bounds.isEmpty()) return null;
        final double dx = b.x - a.x;
        final double dy = b.y - a.y;
        final double ox = a.x - bounds.getCenterX();
        final double oy = a.y - bounds.getCenterY();
        // Multiplies x by height/width so the ellipse becomes a circle of radius height/2 centred
        // at the origin.
        final double ratio = bounds.height / bounds.width;
        final double scaledOx = ox * ratio;
        final double scaledDx = dx * ratio;
        final double sumX = scaledOx + scaledDx;
        final double sumY = oy + dy;
        final double halfH = bounds.height * 0.5;
        final double lenSq = scaledDx * scaledDx + dy * dy;
        final double cross = scaledOx * sumY - sumX * oy;
        // This is the circle-line discriminant r²·|d|² minus the squared cross product. The line
        // through a and b is treated as unbounded, and a tangent (disc 0) returns null.
        final double disc = halfH * halfH * lenSq - cross * cross;
        if (disc > 0.0) {
            final double sqrt = Math.sqrt(disc);
            final double t1 = (cross * dy + scaledDx * sqrt) / lenSq;
            final double t2 = (-cross * scaledDx + dy * sqrt) / lenSq;
            // Takes the +sqrt root and maps x back by dividing by the same ratio; y is shifted
            // back by the centre minY + halfH.
            final double x = bounds.getCenterX() + t1 / ratio;
            return new Point(x, bounds.minY + halfH + t2);
        }
        return null;
    }

    @Deprecated
    @Marker
    public static final double lineParamLegacy(@Nonnull final Point a, @Nonnull final Point b, @Nonnull final Point c, @Nonnull final Point d) {
        return lineParamCore(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y);
    }

    @Deprecated
    @Marker
    public static final double lineParamCore(final double x1, final double y1, final double x2, final double y2, final double x3, final double y3, final double x4, final double y4) {
        // Returns the parameter along (x3,y3)-(x4,y4) where it crosses the line through the first
        // pair, with no range check. Example: A=(0,0)-(2,0), C=(1,-1), D=(1,0) gives 1, i.e. D
        // itself.
        final double dx1 = x2 - x1;
        final double dx2 = x4 - x3;
        final double dy1 = y2 - y1;
        final double denom = (y4 - y3) * dx1 - dx2 * dy1;
        return (denom != 0.0) ? ((dx1 * (y1 - y3) - dy1 * (x1 - x3)) / denom) : Double.POSITIVE_INFINITY;
    }

    @Deprecated
    @Nullable
    @Marker
    public static final Point roundedRectHit(@Nonnull final Point start, @Nonnull final Point end, final PointView view, final double radius) {
        final Bounds r = Geometry.toRect(view);
        final Point hit = r.clipSegment(start, end);
        if (hit != null) {
            // A hit inside the straight span of any edge, away from the corner arcs, needs no arc
            // correction.
            if (hit.x >= r.minX + radius && hit.x <= r.minX + r.width - radius
                    || hit.y >= r.minY + radius && hit.y <= r.minY + r.height - radius) {
                return hit;
            }
            // The corner-circle shortcut works only when both sides can hold two full radii;
            // otherwise the code falls back to the path below.
            if (r.width >= radius * 2.0 && r.height >= radius * 2.0) {
                final boolean leftHalf = hit.x < r.minX + r.width * 0.5;
                final boolean topHalf = hit.y < r.minY + r.height * 0.5;
                // Picks the centre of the corner arc in the quadrant that holds the clipped hit.
                final double anchorX = leftHalf ? (r.minX + radius) : (r.minX + r.width - radius);
                final double anchorY = topHalf ? (r.minY + radius) : (r.minY + r.height - radius);
                final double dx = end.x - start.x;
                final double dy = end.y - start.y;
                final double ox = start.x - anchorX;
                final double oy = start.y - anchorY;
                final double sumX = ox + dx;
                final double sumY = oy + dy;
                final double radiusSq = radius * radius;
                final double lenSq = dx * dx + dy * dy;
                final double cross = ox * sumY - sumX * oy;
                final double disc = radiusSq * lenSq - cross * cross;
                // Same circle-line formula as ellipseSegmentHit, but with radius squared and no
                // axis scaling.
                if (disc >= 0.0) {
                    final double sqrt = Math.sqrt(disc);
                    return new Point(anchorX + (cross * dy + dx * sqrt) / lenSq, anchorY + (-cross * dx + dy * sqrt) / lenSq);
                }
            }
        }
        // Reached when there is no clipped hit, when the rectangle is too small for full corners,
        // or when the line misses the corner circle. The flattened rounded path yields a segment
        // parameter, or infinity for no hit.
        final double param = Path.createRoundRect(r.minX, r.minY, r.width, r.height, radius).maxDistanceFlat(start, end, 0.5);
        if (param < Double.POSITIVE_INFINITY) {
            return new Point(start.x + (end.x - start.x) * param, start.y + (end.y - start.y) * param);
        }
        return null;
    }

    @Deprecated
    @Marker
    public static final boolean pointNearRect(@Nonnull final Point point, final PointView rect, final double radius) {
        final double left = rect.getX();
        final double top = rect.getY();
        final double width = rect.getWidth();
        final double height = rect.getHeight();
        // Points outside the plain rectangle are rejected before any corner test.
        if (point.x < left || point.y < top || point.x > left + width || point.y > top + height) return false;
        // Within the horizontal or vertical straight band, the corners cannot exclude the point.
        if (point.x >= left + radius && point.x <= left + width - radius) return true;
        if (point.y >= top + radius && point.y <= top + height - radius) return true;
        if (width >= radius * 2.0 && height >= radius * 2.0) {
            // Measures from the nearest corner-arc centre; an inclusive <= keeps points on the arc
            // inside.
            final double dx = point.x - ((point.x < left + width * 0.5) ? (left + radius) : (left + width - radius));
            final double dy = point.y - ((point.y < top + height * 0.5) ? (top + radius) : (top + height - radius));
            return dx * dx + dy * dy <= radius * radius;
        }
        return Path.createRoundRect(left, top, width, height, radius).containsPoint(point);
    }

    @Deprecated
    @Marker
    public static final boolean pointNearRectTolerance(@Nonnull final Point point, final PointView rect, final double radius, final double tolerance) {
        final double left = rect.getX();
        final double top = rect.getY();
        final double width = rect.getWidth();
        final double height = rect.getHeight();
        // The same as pointNearRect, but every bound and the corner radius are widened by
        // tolerance.
        if (point.x < left - tolerance || point.y < top - tolerance || point.x > left + width + tolerance || point.y > top + height + tolerance)
            return false;
        if (point.x >= left + radius && point.x <= left + width - radius) return true;
        if (point.y >= top + radius && point.y <= top + height - radius) return true;
        if (width >= radius * 2.0 && height >= radius * 2.0) {
            final double dx = point.x - ((point.x < left + width * 0.5) ? (left + radius) : (left + width - radius));
            final double dy = point.y - ((point.y < top + height * 0.5) ? (top + radius) : (top + height - radius));
            return dx * dx + dy * dy <= (radius + tolerance) * (radius + tolerance);
        }
        return Path.createRoundRect(left, top, width, height, radius).containsPointWithin(point, tolerance);
    }

    @Nonnull
    static final Point lerpCoords(final double x1, final double y1, final double x2, final double y2, final double t) {
        // The divisor t + (1 - t) is 1 up to rounding, so this is a linear blend. Example: (0,0)
        // to (8,4) at t 0.25 gives (2,1); t beyond 0 to 1 extrapolates.
        return new Point(((1.0 - t) * x1 + t * x2) / (t + (1.0 - t)), ((1.0 - t) * y1 + t * y2) / (t + (1.0 - t)));
    }

    @Nonnull
    static final Point lerpPoints(@Nonnull final Point a, @Nonnull final Point b, final double t) {
        return lerpCoords(a.x, a.y, b.x, b.y, t);
    }
}
