package app.geometry;

import app.util.Copyable;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

import javax.annotation.Nonnull;

/**
 * A general path: a sequence of move, line, quadratic and cubic curve and close segments. Filling
 * uses the non-zero winding rule.
 */
public final class Path implements Copyable<Path> {

    /**
     * Control point factor of the cubic curves that approximate a quarter circle.
     */
    private static final double KAPPA = 0.5522847498307936;

    /**
     * Only verbs[0..verbCount) and coords[0..coordCount) are live. Each verb owns pointCount(verb)
     * * 2 values in order, and there is no offset table, so finding a segment's coordinates means
     * summing the sizes of all earlier verbs.
     */
    private PathVerb[] verbs;
    private int verbCount;
    private double[] coords;
    private int coordCount;

    public Path() {
        this(16);
    }

    /**
     * Creates an empty path with room for the given number of segments.
     */
    public Path(final int capacity) {
        // The floor of 1 keeps the doubling in add from staying at 0 forever.
        verbs = new PathVerb[Math.max(capacity, 1)];
        coords = new double[Math.max(capacity, 1) * 2];
    }

    private void add(final PathVerb verb, final double... values) {
        if (verbCount == verbs.length) {
            verbs = java.util.Arrays.copyOf(verbs, verbs.length * 2);
        }
        if (coordCount + values.length > coords.length) {
            // Doubling alone can be too little for a single cubic: Path(1) has 2 slots, and a
            // cubic needs 6, while doubling gives only 4.
            coords = java.util.Arrays.copyOf(coords, Math.max(coords.length * 2, coordCount + values.length));
        }
        verbs[verbCount++] = verb;
        // The values are copied, so the caller's array is not kept.
        System.arraycopy(values, 0, coords, coordCount, values.length);
        coordCount += values.length;
    }

    public void moveTo(final double x, final double y) {
        add(PathVerb.MOVE_TO, x, y);
    }

    public void moveTo(@Nonnull final Point point) {
        moveTo(point.x, point.y);
    }

    public void lineTo(final double x, final double y) {
        add(PathVerb.LINE_TO, x, y);
    }

    public void lineTo(@Nonnull final Point point) {
        lineTo(point.x, point.y);
    }

    public void quadTo(final double cx, final double cy, final double x, final double y) {
        add(PathVerb.QUAD_TO, cx, cy, x, y);
    }

    public void quadTo(@Nonnull final Point control, @Nonnull final Point end) {
        quadTo(control.x, control.y, end.x, end.y);
    }

    public void cubicTo(final double c1x, final double c1y, final double c2x, final double c2y, final double x,
            final double y) {
        add(PathVerb.CUBIC_TO, c1x, c1y, c2x, c2y, x, y);
    }

    public void cubicTo(@Nonnull final Point control1, @Nonnull final Point control2, @Nonnull final Point end) {
        cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y);
    }

    /**
     * Closes the current figure with a line back to its start.
     */
    public void close() {
        add(PathVerb.CLOSE);
    }

    /**
     * The arrays keep their size, so refilling a cleared path doesn't reallocate.
     */
    public void clear() {
        verbCount = 0;
        coordCount = 0;
    }

    /**
     * The number of segments, move and close segments included.
     */
    public int size() {
        return verbCount;
    }

    public boolean isEmpty() {
        return verbCount == 0;
    }

    /**
     * True when the path has a line or curve segment, so that drawing it shows something.
     */
    public boolean hasDrawnSegment() {
        for (int i = 0; i < verbCount; i++) {
            // Lines, quadratic curves and cubic curves all count as drawn.
            if (verbs[i] != PathVerb.MOVE_TO && verbs[i] != PathVerb.CLOSE) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the other path has the same segments with the same points.
     */
    public boolean isSamePath(final Path other) {
        if (other == this) {
            return true;
        }
        // Equal verbs imply equal coordCount; the extra check just fails fast.
        if (other == null || other.verbCount != verbCount || other.coordCount != coordCount) {
            return false;
        }
        for (int i = 0; i < verbCount; i++) {
            if (verbs[i] != other.verbs[i]) {
                return false;
            }
        }
        for (int i = 0; i < coordCount; i++) {
            // Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, unlike ==.
            if (Double.compare(coords[i], other.coords[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The smallest rectangle that holds all points of the path, control points included;
     * {@link Bounds#EMPTY} for a path without points.
     */
    @Nonnull
    public Bounds getBounds() {
        // A path made only of close segments also has no coordinates.
        if (coordCount == 0) {
            return Bounds.EMPTY;
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < coordCount; i += 2) {
            minX = Math.min(minX, coords[i]);
            maxX = Math.max(maxX, coords[i]);
            minY = Math.min(minY, coords[i + 1]);
            maxY = Math.max(maxY, coords[i + 1]);
        }
        // Control points are included, so the rectangle can be larger than the curve itself.
        return new Bounds(minX, minY, maxX - minX, maxY - minY);
    }

    @Override
    public Path clone() {
        final Path copy = new Path(Math.max(verbCount, 1));
        copy.append(this, false);
        return copy;
    }

    /**
     * Appends the segments of the other path. With connect, its first move becomes a line from the
     * current end of this path, when this path has one.
     */
    public void append(@Nonnull final Path other, final boolean connect) {
        appendRange(other, 0, other.verbCount, connect);
    }

    /**
     * Appends the outline of the rectangle, clockwise from its top left corner, as a closed figure.
     */
    public void appendRectangle(@Nonnull final PointView rect, final boolean connect) {
        final double x = rect.getX();
        final double y = rect.getY();
        final double w = rect.getWidth();
        final double h = rect.getHeight();
        // Connecting only makes sense to an open figure; after a close, or on an empty path, a new
        // figure must start with a move.
        if (connect && verbCount > 0 && verbs[verbCount - 1] != PathVerb.CLOSE) {
            lineTo(x, y);
        } else {
            moveTo(x, y);
        }
        lineTo(x + w, y);
        lineTo(x + w, y + h);
        lineTo(x, y + h);
        close();
    }

    /**
     * Appends the outline of the oriented rectangle, from its anchor along its direction first, as
     * a closed figure.
     */
    public void appendRectangle(@Nonnull final OrientedRect rect, final boolean connect) {
        final double x = rect.getAnchorX();
        final double y = rect.getAnchorY();
        // The height runs along (cos, sin) and the width along the perpendicular (-sin, cos). For
        // example, cos = 1, sin = 0, width 4 and height 2 give hx = 2, hy = 0, wx = 0, wy = 4.
        final double hx = rect.getCos() * rect.getHeight();
        final double hy = rect.getSin() * rect.getHeight();
        final double wx = -rect.getSin() * rect.getWidth();
        final double wy = rect.getCos() * rect.getWidth();
        if (connect && verbCount > 0 && verbs[verbCount - 1] != PathVerb.CLOSE) {
            lineTo(x, y);
        } else {
            moveTo(x, y);
        }
        lineTo(x + hx, y + hy);
        lineTo(x + hx + wx, y + hy + wy);
        lineTo(x + wx, y + wy);
        close();
    }

    /**
     * Appends the ellipse that fills the rectangle, as four cubic curves starting at its right-most
     * point, as a closed figure.
     */
    public void appendEllipse(@Nonnull final PointView rect, final boolean connect) {
        final double rx = rect.getWidth() * 0.5;
        final double ry = rect.getHeight() * 0.5;
        final double cx = rect.getX() + rx;
        final double cy = rect.getY() + ry;
        // Each control point sits KAPPA times the radius from the quadrant's end point; a radius
        // of 10 puts it about 5.52 away.
        final double kx = rx * KAPPA;
        final double ky = ry * KAPPA;
        if (connect && verbCount > 0 && verbs[verbCount - 1] != PathVerb.CLOSE) {
            lineTo(cx + rx, cy);
        } else {
            moveTo(cx + rx, cy);
        }
        cubicTo(cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry);
        cubicTo(cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy);
        cubicTo(cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry);
        cubicTo(cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy);
        close();
    }

    /**
     * A closed rectangle with corners rounded by the radius; the radius is limited to half the
     * smaller side.
     */
    @Nonnull
    public static Path createRoundRect(final double x, final double y, final double width, final double height,
            final double radius) {
        // For example, width 10, height 4 and radius 5 give r = 2. A negative radius becomes 0,
        // which gives sharp corners.
        final double r = Math.max(0, Math.min(radius, Math.min(width, height) * 0.5));
        // k is the distance from the corner to each control point. For r = 2 it is about 0.896.
        final double k = r * (1 - KAPPA);
        // The capacity is 10 segments: one move, four lines, four cubic curves and the close.
        final Path path = new Path(10);
        path.moveTo(x + r, y);
        path.lineTo(x + width - r, y);
        path.cubicTo(x + width - k, y, x + width, y + k, x + width, y + r);
        path.lineTo(x + width, y + height - r);
        path.cubicTo(x + width, y + height - k, x + width - k, y + height, x + width - r, y + height);
        path.lineTo(x + r, y + height);
        path.cubicTo(x + k, y + height, x, y + height - k, x, y + height - r);
        path.lineTo(x, y + r);
        path.cubicTo(x, y + k, x + k, y, x + r, y);
        path.close();
        return path;
    }

    /**
     * Applies the matrix to every point of this path.
     */
    public void transform(@Nonnull final AffineMatrix matrix) {
        for (int i = 0; i < coordCount; i += 2) {
            // Close segments own no coordinates, so only real points pass through the matrix.
            final Point p = matrix.transform(new Point(coords[i], coords[i + 1]));
            coords[i] = p.x;
            coords[i + 1] = p.y;
        }
    }

    /**
     * A copy of this path with the matrix applied to every point.
     */
    @Nonnull
    public Path createTransformed(@Nonnull final AffineMatrix matrix) {
        final Path copy = clone();
        copy.transform(matrix);
        return copy;
    }

    /**
     * The same path as a Java 2D path.
     */
    @Nonnull
    public Path2D.Double toPath2D() {
        final Path2D.Double result = new Path2D.Double(Path2D.WIND_NON_ZERO, Math.max(verbCount, 1));
        int c = 0;
        for (int i = 0; i < verbCount; i++) {
            switch (verbs[i]) {
                case MOVE_TO:
                    result.moveTo(coords[c], coords[c + 1]);
                    break;
                case LINE_TO:
                    result.lineTo(coords[c], coords[c + 1]);
                    break;
                case QUAD_TO:
                    result.quadTo(coords[c], coords[c + 1], coords[c + 2], coords[c + 3]);
                    break;
                case CUBIC_TO:
                    result.curveTo(coords[c], coords[c + 1], coords[c + 2], coords[c + 3], coords[c + 4], coords[c + 5]);
                    break;
                // Only CLOSE is left here.
                default:
                    result.closePath();
                    break;
            }
            // The coordinate cursor must advance by the verb's own size; a close adds 0.
            c += pointCount(verbs[i]) * 2;
        }
        return result;
    }

    /**
     * The path as a Java 2D path with the matrix applied; null stands for no transformation.
     */
    @Nonnull
    public Path2D.Double toPath2D(final AffineMatrix matrix) {
        final Path2D.Double result = toPath2D();
        if (matrix != null) {
            result.transform(matrix.toAffineTransform());
        }
        return result;
    }

    @Nonnull
    public Shape toShape(final AffineMatrix matrix) {
        return toPath2D(matrix);
    }

    /**
     * Replaces the segments of the target with those of this path, with the matrix applied (null
     * for none).
     */
    public void copyTo(@Nonnull final Path2D target, final AffineMatrix matrix) {
        target.reset();
        appendTransformed(target, matrix);
    }

    /**
     * Appends the segments of this path to the target, with the matrix applied (null for none).
     */
    public void appendTransformed(@Nonnull final Path2D target, final AffineMatrix matrix) {
        // A null transform makes getPathIterator return untransformed points. Passing false keeps
        // the appended first move as a move.
        target.append(toPath2D().getPathIterator(matrix != null ? matrix.toAffineTransform() : (AffineTransform) null),
                false);
    }

    /**
     * Cuts this path at the segment that its own iterator stands on, keeping the part the iterator
     * has not walked past: walking forward, that segment and the ones after it; walking backward
     * (see {@link PathIterator#hasNextFromStart()}), that segment and the ones before it.
     */
    public void appendSegment(@Nonnull final PathIterator iterator) {
        final int index = iterator.getIndex();
        if (iterator.backward) {
            // Walking backward, the path keeps segments 0..index, so coordCount is recomputed as
            // the sum of their sizes.
            int c = 0;
            for (int i = 0; i <= index; i++) {
                c += pointCount(verbs[i]) * 2;
            }
            verbCount = index + 1;
            coordCount = c;
        } else {
            // Walking forward, the segments from index on are copied into fresh arrays, which then
            // replace this path's arrays.
            final Path rest = new Path(Math.max(verbCount - index, 1));
            rest.appendRange(this, index, verbCount, false);
            verbs = rest.verbs;
            verbCount = rest.verbCount;
            coords = rest.coords;
            coordCount = rest.coordCount;
        }
    }

    /**
     * Appends the segments from index from (inclusive) to index to (exclusive) of the other path.
     * With connect, a first move becomes a line from the current end of this path.
     */
    public void appendRange(@Nonnull final Path other, final int from, final int to, final boolean connect) {
        int c = 0;
        // This finds the coordinate offset of segment from by summing the sizes of the segments
        // before it.
        for (int i = 0; i < from; i++) {
            c += pointCount(other.verbs[i]) * 2;
        }
        for (int i = from; i < to; i++) {
            final PathVerb verb = other.verbs[i];
            final int n = pointCount(verb) * 2;
            final double[] values = java.util.Arrays.copyOfRange(other.coords, c, c + n);
            c += n;
            // Only the first appended segment can become a connecting line, and only when this
            // path has an open figure.
            if (i == from && connect && verb == PathVerb.MOVE_TO && verbCount > 0 && verbs[verbCount - 1] != PathVerb.CLOSE) {
                add(PathVerb.LINE_TO, values);
            } else {
                add(verb, values);
            }
        }
    }

    /**
     * Drops the room that the path holds beyond its segments.
     */
    public void trimToSize() {
        // The floors of 1 verb and 2 coordinates keep later doubling from getting stuck at 0.
        verbs = java.util.Arrays.copyOf(verbs, Math.max(verbCount, 1));
        coords = java.util.Arrays.copyOf(coords, Math.max(coordCount, 2));
    }

    /**
     * A path of lines only that stays within the tolerance of this path.
     */
    @Nonnull
    public Path flatten(final double tolerance) {
        final Path result = new Path(Math.max(verbCount, 1));
        final double[] values = new double[6];
        // An iterator built with a flatness limit yields only moves, lines and closes, so the
        // default case is a close.
        for (java.awt.geom.PathIterator it = toPath2D().getPathIterator(null, tolerance); !it.isDone(); it.next()) {
            switch (it.currentSegment(values)) {
                case java.awt.geom.PathIterator.SEG_MOVETO:
                    result.moveTo(values[0], values[1]);
                    break;
                case java.awt.geom.PathIterator.SEG_LINETO:
                    result.lineTo(values[0], values[1]);
                    break;
                default:
                    result.close();
                    break;
            }
        }
        return result;
    }

    /**
     * True when the point lies in the area that the path fills.
     */
    public boolean containsPoint(@Nonnull final Point point) {
        return toPath2D().contains(point.x, point.y);
    }

    /**
     * True when the point lies in the filled area or within the tolerance of the outline.
     */
    public boolean containsPointWithin(@Nonnull final Point point, final double tolerance) {
        return containsPoint(point) || isNear(point, tolerance);
    }

    /**
     * True when the point lies within the tolerance of the outline.
     */
    public boolean isNear(@Nonnull final Point point, final double tolerance) {
        // Half the tolerance goes to flattening, so the error of the flattened outline stays small
        // next to the distance tested below.
        final double[] lines = flatLines(tolerance * 0.5);
        for (int i = 0; i < lines.length; i += 4) {
            if (segmentDistanceSquared(lines[i], lines[i + 1], lines[i + 2], lines[i + 3], point.x, point.y)
                    <= tolerance * tolerance) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the outline crosses the rectangle or the rectangle lies in the filled area.
     */
    public boolean intersectsRect(@Nonnull final Bounds rect) {
        if (rect.isEmpty() || isEmpty()) {
            return false;
        }
        final double[] lines = flatLines(0.5);
        for (int i = 0; i < lines.length; i += 4) {
            final Point p1 = new Point(lines[i], lines[i + 1]);
            final Point p2 = new Point(lines[i + 2], lines[i + 3]);
            if (rect.containsPoint(p1) || rect.intersectsSegment(p1, p2)) {
                return true;
            }
        }
        // When no edge meets the rectangle, the rectangle lies wholly inside or wholly outside the
        // area, so testing one of its points decides which.
        return containsPoint(rect.getFloored());
    }

    /**
     * The largest parameter t in [0, 1] at which the segment from start to end crosses the path,
     * flattened with the tolerance: the point where the segment last crosses the outline is
     * start + t * (end - start). POSITIVE_INFINITY when it doesn't cross.
     */
    public double maxDistanceFlat(@Nonnull final Point start, @Nonnull final Point end, final double tolerance) {
        final double[] lines = flatLines(tolerance);
        double result = Double.NEGATIVE_INFINITY;
        final double dx = end.x - start.x;
        final double dy = end.y - start.y;
        for (int i = 0; i < lines.length; i += 4) {
            final double ex = lines[i + 2] - lines[i];
            final double ey = lines[i + 3] - lines[i + 1];
            final double denom = dx * ey - dy * ex;
            // Parallel or zero-length lines give denom 0 and can't cross at a single point.
            if (denom == 0) {
                continue;
            }
            final double ox = lines[i] - start.x;
            final double oy = lines[i + 1] - start.y;
            // t runs along start to end, and u along the path line. For example, start (0,0), end
            // (10,0) and the line (5,-1) to (5,1) give denom 20, t = 0.5 and u = 0.5.
            final double t = (ox * ey - oy * ex) / denom;
            final double u = (ox * dy - oy * dx) / denom;
            if (t >= 0 && t <= 1 && u >= 0 && u <= 1 && t > result) {
                result = t;
            }
        }
        // NEGATIVE_INFINITY is left only when no line crossed.
        return result == Double.NEGATIVE_INFINITY ? Double.POSITIVE_INFINITY : result;
    }

    /**
     * The smallest parameter t in [0, 1] at which the segment from start to end crosses the
     * outline: the first crossing is start + t * (end - start). POSITIVE_INFINITY when it doesn't
     * cross. Curves are flattened with the tolerance eps, or 0.1 when eps is not positive.
     */
    public double findRayIntersection(@Nonnull final Point start, @Nonnull final Point end, final double eps) {
        final double[] lines = flatLines(eps > 0 ? eps : 0.1);
        double result = Double.POSITIVE_INFINITY;
        final double dx = end.x - start.x;
        final double dy = end.y - start.y;
        for (int i = 0; i < lines.length; i += 4) {
            final double ex = lines[i + 2] - lines[i];
            final double ey = lines[i + 3] - lines[i + 1];
            final double denom = dx * ey - dy * ex;
            if (denom == 0) {
                continue;
            }
            final double ox = lines[i] - start.x;
            final double oy = lines[i + 1] - start.y;
            final double t = (ox * ey - oy * ex) / denom;
            final double u = (ox * dy - oy * dx) / denom;
            if (t >= 0 && t <= 1 && u >= 0 && u <= 1 && t < result) {
                result = t;
            }
        }
        return result;
    }

    /**
     * The first point at which the segment from start to end crosses the outline, or null.
     */
    public Point findIntersection(@Nonnull final Point start, @Nonnull final Point end) {
        // eps 0 falls back to the 0.1 flattening tolerance.
        final double t = findRayIntersection(start, end, 0);
        return Double.isInfinite(t) ? null : new Point(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t);
    }

    /**
     * True when the outline or the filled area meets the rectangle grown by the tolerance.
     */
    public boolean intersectsPath(@Nonnull final PointView rect, final double tolerance) {
        return intersectsRect(new Bounds(rect.getX() - tolerance, rect.getY() - tolerance,
                rect.getWidth() + 2 * tolerance, rect.getHeight() + 2 * tolerance));
    }

    /**
     * True when the outline or the filled area meets the oriented rectangle grown by the tolerance.
     */
    public boolean intersects(@Nonnull final OrientedRect rect, final double tolerance) {
        // A rectangle with a negative size meets nothing.
        if (isEmpty() || rect.getWidth() < 0 || rect.getHeight() < 0) {
            return false;
        }
        // the four sides of the rectangle's outline
        final Path outline = new Path();
        outline.appendRectangle(rect, false);
        final double[] sides = outline.flatLines(0.5);
        final double[] lines = flatLines(0.5);
        for (int i = 0; i < lines.length; i += 4) {
            // A point of the path inside the rectangle, within the tolerance, is enough.
            if (OrientedRectUtils.containsPoint(rect, new Point(lines[i], lines[i + 1]), tolerance)) {
                return true;
            }
            for (int j = 0; j < sides.length; j += 4) {
                if (segmentsDistanceSquared(lines, i, sides, j) <= tolerance * tolerance) {
                    return true;
                }
            }
        }
        // When no outline comes near, the rectangle can still lie wholly inside the filled area;
        // its anchor decides that.
        return containsPoint(new Point(rect.getAnchorX(), rect.getAnchorY()));
    }

    /**
     * True when the two paths meet: an outline comes within the tolerance of the other outline, or
     * a point of one outline lies in the area of the other.
     */
    public boolean intersectsPath(@Nonnull final Path other, final double tolerance) {
        if (isEmpty() || other.isEmpty()) {
            return false;
        }
        final double[] mine = flatLines(0.5);
        final double[] theirs = other.flatLines(0.5);
        // When the outlines don't meet, one of them either lies wholly in the other's area or not
        // at all, so one point from each settles it. This check also runs before the quadratic
        // loop.
        if (mine.length > 0 && other.containsPoint(new Point(mine[0], mine[1]))
                || theirs.length > 0 && containsPoint(new Point(theirs[0], theirs[1]))) {
            return true;
        }
        for (int i = 0; i < mine.length; i += 4) {
            for (int j = 0; j < theirs.length; j += 4) {
                if (segmentsDistanceSquared(mine, i, theirs, j) <= tolerance * tolerance) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double segmentsDistanceSquared(final double[] a, final int i, final double[] b, final int j) {
        final double ax = a[i + 2] - a[i];
        final double ay = a[i + 3] - a[i + 1];
        final double bx = b[j + 2] - b[j];
        final double by = b[j + 3] - b[j + 1];
        final double denom = ax * by - ay * bx;
        // A zero denom means parallel segments, which can't cross at one point; only the end point
        // distances below apply to them.
        if (denom != 0) {
            final double ox = b[j] - a[i];
            final double oy = b[j + 1] - a[i + 1];
            final double t = (ox * by - oy * bx) / denom;
            final double u = (ox * ay - oy * ax) / denom;
            if (t >= 0 && t <= 1 && u >= 0 && u <= 1) {
                return 0;
            }
        }
        // Segments that don't cross are closest at an end point of one of them, so four
        // point-to-segment distances cover every case.
        return Math.min(Math.min(segmentDistanceSquared(a[i], a[i + 1], a[i + 2], a[i + 3], b[j], b[j + 1]),
                segmentDistanceSquared(a[i], a[i + 1], a[i + 2], a[i + 3], b[j + 2], b[j + 3])),
                Math.min(segmentDistanceSquared(b[j], b[j + 1], b[j + 2], b[j + 3], a[i], a[i + 1]),
                        segmentDistanceSquared(b[j], b[j + 1], b[j + 2], b[j + 3], a[i + 2], a[i + 3])));
    }

    /**
     * The length of the outline: the sum of the lengths of its lines, closing lines included;
     * curves count as their flattening with tolerance 0.1.
     */
    public double getLength() {
        final double[] lines = flatLines(0.1);
        double total = 0;
        for (int i = 0; i < lines.length; i += 4) {
            total += Math.hypot(lines[i + 2] - lines[i], lines[i + 3] - lines[i + 1]);
        }
        return total;
    }

    /**
     * A copy of the path in which every inner corner between two lines is rounded: the lines are
     * cut back by length on both sides of the corner and the cut points are joined by a quadratic
     * curve with the corner as its control point, or with mirrored by a cubic curve with both
     * control points at the corner. SYMMETRIC cuts both sides by the same amount, at most half of
     * the shorter line; ASYMMETRIC cuts each side by at most half of its own line. The ends of the
     * path stay; a length of 0 or less gives an unchanged copy.
     */
    @Nonnull
    public Path smooth(final double length, @Nonnull final SmoothingPolicy policy, final boolean mirrored) {
        if (length <= 0) {
            return clone();
        }
        // Each inner corner adds a line and a curve, which doubles the segment count. The
        // constructor raises 0 to 1.
        final Path result = new Path(verbCount * 2);
        int c = 0;
        int i = 0;
        while (i < verbCount) {
            final PathVerb verb = verbs[i];
            final int n = pointCount(verb) * 2;
            if (verb != PathVerb.LINE_TO) {
                add(result, verb, coords, c, n);
                c += n;
                i++;
                continue;
            }
            // a run of lines: round the corners between consecutive lines
            final java.util.List<Point> points = new java.util.ArrayList<>();
            // The run starts at the last point already written. When the path opens with a line,
            // its own end point is used instead, so the first corner gets in == 0 and stays sharp.
            points.add(result.coordCount >= 2 ? new Point(result.coords[result.coordCount - 2], result.coords[result.coordCount - 1])
                    : new Point(coords[c], coords[c + 1]));
            while (i < verbCount && verbs[i] == PathVerb.LINE_TO) {
                points.add(new Point(coords[c], coords[c + 1]));
                c += 2;
                i++;
            }
            for (int k = 1; k < points.size(); k++) {
                final Point corner = points.get(k);
                // The run's last point is an end, not a corner, and is kept as it is.
                if (k == points.size() - 1) {
                    result.lineTo(corner);
                    break;
                }
                final Point before = points.get(k - 1);
                final Point after = points.get(k + 1);
                final double in = before.distanceTo(corner);
                final double out = corner.distanceTo(after);
                // For example, length 5 with in = 4 and out = 20 gives cutIn 2 and cutOut 5 when
                // ASYMMETRIC, and 2 on both sides when SYMMETRIC. In both policies the ratios stay
                // at most 1/2, so the cuts of neighbouring corners never overlap.
                double cutIn = Math.min(length, in / 2);
                double cutOut = Math.min(length, out / 2);
                if (policy == SmoothingPolicy.SYMMETRIC) {
                    cutIn = cutOut = Math.min(length, Math.min(in, out) / 2);
                }
                // A zero-length side would divide by zero below, so that corner stays sharp.
                if (in == 0 || out == 0) {
                    result.lineTo(corner);
                    continue;
                }
                final Point start = Point.interpolate(corner, before, cutIn / in);
                final Point end = Point.interpolate(corner, after, cutOut / out);
                result.lineTo(start);
                if (mirrored) {
                    result.cubicTo(corner, corner, end);
                } else {
                    result.quadTo(corner, end);
                }
            }
        }
        return result;
    }

    private static void add(final Path target, final PathVerb verb, final double[] values, final int from, final int n) {
        target.add(verb, java.util.Arrays.copyOfRange(values, from, from + n));
    }

    /**
     * The number of segments that the segment-wise access ({@link #segmentPoint},
     * {@link #findParameter}) counts: lines, cubic curves and closes.
     */
    public int getNumTypes() {
        int count = 0;
        for (int i = 0; i < verbCount; i++) {
            // Moves and quadratic curves are skipped here and in segmentCurve, so both number
            // segments the same way.
            if (verbs[i] == PathVerb.LINE_TO || verbs[i] == PathVerb.CUBIC_TO || verbs[i] == PathVerb.CLOSE) {
                count++;
            }
        }
        return count;
    }

    /**
     * The control points (start point first) of the segment-th segment as counted by
     * {@link #getNumTypes()}, as a cubic curve (lines and closes with their ends as controls);
     * null when there is no such segment.
     */
    private double[] segmentCurve(final int segment) {
        int c = 0;
        int counted = -1;
        double lastX = 0;
        double lastY = 0;
        double startX = 0;
        double startY = 0;
        for (int i = 0; i < verbCount; i++) {
            final PathVerb verb = verbs[i];
            final int n = pointCount(verb) * 2;
            if (verb == PathVerb.LINE_TO || verb == PathVerb.CUBIC_TO || verb == PathVerb.CLOSE) {
                if (++counted == segment) {
                    if (verb == PathVerb.CUBIC_TO) {
                        return new double[] { lastX, lastY, coords[c], coords[c + 1], coords[c + 2], coords[c + 3], coords[c + 4], coords[c + 5] };
                    }
                    // A close runs back to the start of its figure.
                    final double x = verb == PathVerb.CLOSE ? startX : coords[c];
                    final double y = verb == PathVerb.CLOSE ? startY : coords[c + 1];
                    // A line becomes a cubic with its controls at the thirds, so t moves evenly
                    // along it. From (0,0) to (3,0) the controls are (1,0) and (2,0), and t = 0.5
                    // lands at (1.5,0).
                    return new double[] { lastX, lastY, lastX + (x - lastX) / 3, lastY + (y - lastY) / 3,
                            lastX + 2 * (x - lastX) / 3, lastY + 2 * (y - lastY) / 3, x, y };
                }
            }
            if (verb == PathVerb.MOVE_TO) {
                startX = coords[c];
                startY = coords[c + 1];
            }
            // After a close, the current point is the figure's start again.
            if (verb == PathVerb.CLOSE) {
                lastX = startX;
                lastY = startY;
            } else if (n > 0) {
                lastX = coords[c + n - 2];
                lastY = coords[c + n - 1];
            }
            c += n;
        }
        return null;
    }

    /**
     * The point at parameter t (0 to 1) of the segment-th segment (see {@link #getNumTypes()}) with
     * the tangent vector there: Sample(point, tangent); null when there is no such segment.
     */
    public Sample segmentPoint(final int segment, final double t) {
        final double[] curve = segmentCurve(segment);
        if (curve == null) {
            return null;
        }
        final double s = 1 - t;
        // This is the derivative of the cubic Bezier curve. Its length is not normalised.
        final double dx = 3 * s * s * (curve[2] - curve[0]) + 6 * s * t * (curve[4] - curve[2]) + 3 * t * t * (curve[6] - curve[4]);
        final double dy = 3 * s * s * (curve[3] - curve[1]) + 6 * s * t * (curve[5] - curve[3]) + 3 * t * t * (curve[7] - curve[5]);
        return new Sample(cubicPoint(curve, t), new Point(dx, dy));
    }

    /**
     * The parameter of the point of the segment-th segment (see {@link #getNumTypes()}) closest to
     * the point; null when there is no such segment.
     */
    public Double findParameter(@Nonnull final Point point, final int segment) {
        final double[] curve = segmentCurve(segment);
        if (curve == null) {
            return null;
        }
        double best = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        // The 257 evenly spaced samples find the right region before the local search, which alone
        // could settle on a wrong local minimum.
        for (int k = 0; k <= 256; k++) {
            final double t = k / 256.0;
            final double distance = point.distanceTo(cubicPoint(curve, t));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = t;
            }
        }
        // refine around the best sample
        double lo = Math.max(0, best - 1 / 256.0);
        double hi = Math.min(1, best + 1 / 256.0);
        // Each ternary step keeps 2/3 of the window. After 40 steps, (2/3)^40 is about 9e-8 of the
        // starting width of 2/256.
        for (int k = 0; k < 40; k++) {
            final double m1 = lo + (hi - lo) / 3;
            final double m2 = hi - (hi - lo) / 3;
            if (point.distanceTo(cubicPoint(curve, m1)) <= point.distanceTo(cubicPoint(curve, m2))) {
                hi = m2;
            } else {
                lo = m1;
            }
        }
        return (lo + hi) / 2;
    }

    /**
     * The point at the given ratio (0 start, 1 end) of the length of the path's lines, with the
     * direction of the line it lies on; null for a path without lines. Curves count as their
     * control polygon, so flatten the path first.
     */
    public Sample splitAt(final double ratio) {
        final double[] lines = flatLines(0.1);
        double total = 0;
        for (int i = 0; i < lines.length; i += 4) {
            total += Math.hypot(lines[i + 2] - lines[i], lines[i + 3] - lines[i + 1]);
        }
        // ratio is clamped, so values outside [0, 1] give the start or end point.
        double rest = Math.max(0, Math.min(1, ratio)) * total;
        for (int i = 0; i < lines.length; i += 4) {
            final double dx = lines[i + 2] - lines[i];
            final double dy = lines[i + 3] - lines[i + 1];
            final double length = Math.hypot(dx, dy);
            // Zero-length lines have no direction and are skipped. The last line takes any
            // rounding remainder, so a ratio of 1 still returns a point.
            if (length > 0 && (rest <= length || i + 4 >= lines.length)) {
                final double t = Math.min(1, rest / length);
                return new Sample(new Point(lines[i] + dx * t, lines[i + 1] + dy * t), new Point(dx / length, dy / length));
            }
            rest -= length;
        }
        return null;
    }

    /**
     * The parameter t in [0, 1] at which the cubic curve (x0, y0) (c1x, c1y) (c2x, c2y) (x3, y3)
     * crosses the outline of this path, or POSITIVE_INFINITY when it doesn't. The curve is cut into
     * pieces that stay within the tolerance; with last the crossing nearest to the curve's end is
     * taken, else the one nearest to its start; with exact the parameter is then narrowed down on
     * the curve itself, else it is read off the piece.
     */
    public double measureCubic(final double x0, final double y0, final double c1x, final double c1y, final double c2x,
            final double c2y, final double x3, final double y3, final double tolerance, final boolean exact,
            final boolean last) {
        final double[] curve = { x0, y0, c1x, c1y, c2x, c2y, x3, y3 };
        final double hull = Math.hypot(c1x - x0, c1y - y0) + Math.hypot(c2x - c1x, c2y - c1y) + Math.hypot(x3 - c2x, y3 - c2y);
        // More pieces are used for longer control polygons and finer tolerances: hull 100 with
        // tolerance 1 gives sqrt(100) * 2 = 20 pieces. The count is capped at 1024, and the
        // tolerance floor avoids division by zero.
        final int pieces = Math.max(1, Math.min(1024, (int) Math.ceil(Math.sqrt(hull / Math.max(tolerance, 1e-6)) * 2)));
        final double[] lines = flatLines(Math.max(tolerance, 1e-3));
        double best = Double.POSITIVE_INFINITY;
        double bestLast = Double.NEGATIVE_INFINITY;
        Point previous = cubicPoint(curve, 0);
        for (int k = 1; k <= pieces; k++) {
            final double t0 = (k - 1) / (double) pieces;
            final double t1 = k / (double) pieces;
            final Point next = cubicPoint(curve, t1);
            for (int i = 0; i < lines.length; i += 4) {
                final double u = crossing(previous, next, lines, i);
                // crossing returns -1 when there is no crossing.
                if (u >= 0) {
                    double t = t0 + u * (t1 - t0);
                    if (exact) {
                        t = narrow(curve, lines, i, t0, t1, t);
                    }
                    best = Math.min(best, t);
                    bestLast = Math.max(bestLast, t);
                }
            }
            previous = next;
        }
        if (Double.isInfinite(best)) {
            return Double.POSITIVE_INFINITY;
        }
        return last ? bestLast : best;
    }

    /**
     * The two halves of the cubic curve p0 c1 c2 p3 split at parameter t: with first, the part
     * from p0 to the split point, else the part from the split point to p3; each as its four
     * control points.
     */
    @Nonnull
    public static Point[] subdivideCubic(@Nonnull final Point p0, @Nonnull final Point c1, @Nonnull final Point c2,
            @Nonnull final Point p3, final boolean first, final double t) {
        final Point a = Point.interpolate(p0, c1, t);
        final Point b = Point.interpolate(c1, c2, t);
        final Point c = Point.interpolate(c2, p3, t);
        final Point d = Point.interpolate(a, b, t);
        final Point e = Point.interpolate(b, c, t);
        final Point split = Point.interpolate(d, e, t);
        return first ? new Point[] { p0, a, d, split } : new Point[] { split, e, c, p3 };
    }

    /**
     * The parameter of the point of the index-th line or curve segment (moves and closes not
     * counted) that lies closest to the given point; null when the path has no such segment.
     */
    public Double parameterOf(@Nonnull final Point point, final int index) {
        int c = 0;
        int drawn = -1;
        double lastX = 0;
        double lastY = 0;
        for (int i = 0; i < verbCount; i++) {
            final PathVerb verb = verbs[i];
            final int n = pointCount(verb) * 2;
            if (verb != PathVerb.MOVE_TO && verb != PathVerb.CLOSE && ++drawn == index) {
                final double[] curve;
                if (verb == PathVerb.CUBIC_TO) {
                    curve = new double[] { lastX, lastY, coords[c], coords[c + 1], coords[c + 2], coords[c + 3], coords[c + 4], coords[c + 5] };
                } else if (verb == PathVerb.QUAD_TO) {
                    // The quadratic is raised to an equivalent cubic whose controls sit 2/3 of the
                    // way from each end towards the quadratic's control point.
                    curve = new double[] { lastX, lastY, lastX + 2.0 / 3 * (coords[c] - lastX), lastY + 2.0 / 3 * (coords[c + 1] - lastY),
                            coords[c + 2] + 2.0 / 3 * (coords[c] - coords[c + 2]), coords[c + 3] + 2.0 / 3 * (coords[c + 1] - coords[c + 3]),
                            coords[c + 2], coords[c + 3] };
                } else {
                    // For a line this curve only feeds the sampling; the returned value comes from
                    // lineParameter below.
                    curve = new double[] { lastX, lastY, lastX, lastY, coords[c], coords[c + 1], coords[c], coords[c + 1] };
                }
                double bestT = 0;
                double bestDistance = Double.POSITIVE_INFINITY;
                for (int k = 0; k <= 256; k++) {
                    final double t = k / 256.0;
                    final double distance = point.distanceTo(cubicPoint(curve, t));
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestT = t;
                    }
                }
                return verb == PathVerb.LINE_TO ? lineParameter(lastX, lastY, coords[c], coords[c + 1], point) : bestT;
            }
            if (n > 0) {
                lastX = coords[c + n - 2];
                lastY = coords[c + n - 1];
            }
            c += n;
        }
        return null;
    }

    private static double lineParameter(final double x1, final double y1, final double x2, final double y2, final Point p) {
        final double dx = x2 - x1;
        final double dy = y2 - y1;
        final double lengthSquared = dx * dx + dy * dy;
        // The projection is clamped to the segment. A zero-length line gives 0.
        return lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - x1) * dx + (p.y - y1) * dy) / lengthSquared));
    }

    private static Point cubicPoint(final double[] c, final double t) {
        final double s = 1 - t;
        // These are the Bernstein weights, which always sum to 1.
        final double a = s * s * s;
        final double b = 3 * s * s * t;
        final double d = 3 * s * t * t;
        final double e = t * t * t;
        return new Point(a * c[0] + b * c[2] + d * c[4] + e * c[6], a * c[1] + b * c[3] + d * c[5] + e * c[7]);
    }

    /**
     * The parameter u in [0, 1] along p-q at which it crosses the line at index i, or -1.
     */
    private static double crossing(final Point p, final Point q, final double[] lines, final int i) {
        final double dx = q.x - p.x;
        final double dy = q.y - p.y;
        final double ex = lines[i + 2] - lines[i];
        final double ey = lines[i + 3] - lines[i + 1];
        final double denom = dx * ey - dy * ex;
        if (denom == 0) {
            return -1;
        }
        final double ox = lines[i] - p.x;
        final double oy = lines[i + 1] - p.y;
        final double u = (ox * ey - oy * ex) / denom;
        final double v = (ox * dy - oy * dx) / denom;
        // u is the position along p-q, and v the position along the path line.
        return u >= 0 && u <= 1 && v >= 0 && v <= 1 ? u : -1;
    }

    /**
     * Narrows the crossing of the curve with the line at index i down between t0 and t1 by
     * bisection on the side of the line the curve lies on; guess when the sides don't differ.
     */
    private static double narrow(final double[] curve, final double[] lines, final int i, double t0, double t1,
            final double guess) {
        final double ex = lines[i + 2] - lines[i];
        final double ey = lines[i + 3] - lines[i + 1];
        final Point start = cubicPoint(curve, t0);
        double side0 = (start.x - lines[i]) * ey - (start.y - lines[i + 1]) * ex;
        final Point end = cubicPoint(curve, t1);
        // Without a sign change between t0 and t1, bisection has nothing to narrow, so the piece's
        // guess stands.
        if (Math.signum(side0) == Math.signum((end.x - lines[i]) * ey - (end.y - lines[i + 1]) * ex)) {
            return guess;
        }
        // Fifty halvings shrink the window by 2^-50, which is about the precision of a double.
        for (int k = 0; k < 50; k++) {
            final double mid = (t0 + t1) / 2;
            final Point m = cubicPoint(curve, mid);
            final double side = (m.x - lines[i]) * ey - (m.y - lines[i + 1]) * ex;
            if (Math.signum(side) == Math.signum(side0)) {
                t0 = mid;
                side0 = side;
            } else {
                t1 = mid;
            }
        }
        return (t0 + t1) / 2;
    }

    /**
     * The line segments of the flattened outline, closing lines included, as x1, y1, x2, y2
     * quadruples.
     */
    private double[] flatLines(final double tolerance) {
        final java.util.List<double[]> lines = new java.util.ArrayList<>();
        final double[] values = new double[6];
        double startX = 0;
        double startY = 0;
        double lastX = 0;
        double lastY = 0;
        for (java.awt.geom.PathIterator it = toPath2D().getPathIterator(null, tolerance); !it.isDone(); it.next()) {
            switch (it.currentSegment(values)) {
                case java.awt.geom.PathIterator.SEG_MOVETO:
                    // Lines before the first move start from (0,0).
                    startX = lastX = values[0];
                    startY = lastY = values[1];
                    break;
                case java.awt.geom.PathIterator.SEG_LINETO:
                    lines.add(new double[] { lastX, lastY, values[0], values[1] });
                    lastX = values[0];
                    lastY = values[1];
                    break;
                default:
                    // A close always adds its line back, even one of zero length.
                    lines.add(new double[] { lastX, lastY, startX, startY });
                    lastX = startX;
                    lastY = startY;
                    break;
            }
        }
        final double[] result = new double[lines.size() * 4];
        for (int i = 0; i < lines.size(); i++) {
            System.arraycopy(lines.get(i), 0, result, i * 4, 4);
        }
        return result;
    }

    private static double segmentDistanceSquared(final double x1, final double y1, final double x2, final double y2,
            final double px, final double py) {
        final double dx = x2 - x1;
        final double dy = y2 - y1;
        final double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / lengthSquared;
        // Clamping measures the distance to the nearest end when the projection falls outside the
        // segment.
        t = Math.max(0, Math.min(1, t));
        final double ex = x1 + t * dx - px;
        final double ey = y1 + t * dy - py;
        return ex * ex + ey * ey;
    }

    private static int pointCount(final PathVerb verb) {
        switch (verb) {
            case MOVE_TO:
            case LINE_TO:
                return 1;
            case QUAD_TO:
                return 2;
            case CUBIC_TO:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Walks the points of the path: the end point of every segment but the close segments.
     */
    @Nonnull
    public Cursor createCursor() {
        return new Cursor();
    }

    /**
     * Walks the end points of the segments of a path.
     */
    public final class Cursor {
        /**
         * Each cursor owns its iterator, so cursors on one path don't affect each other.
         */
        private final PathIterator iterator = new PathIterator();
        private final double[] values = new double[6];
        private Point current;

        /**
         * Moves to the next point; false when there is none.
         */
        public boolean moveNext() {
            while (iterator.advance()) {
                final PathVerb verb = iterator.currentSegment(values);
                if (verb != PathVerb.CLOSE) {
                    // The end point is the last x, y pair: for a cubic, values[4] and values[5].
                    final int last = (pointCount(verb) - 1) * 2;
                    current = new Point(values[last], values[last + 1]);
                    return true;
                }
            }
            current = null;
            return false;
        }

        public Point getCurrent() {
            return current;
        }
    }

    /**
     * Walks the segments of the path.
     */
    @Nonnull
    public PathIterator getPathIterator() {
        return new PathIterator();
    }

    /**
     * Walks the segments of a path: {@link #advance()} moves to the next segment, and
     * {@link #currentSegment(double[])} copies its points and returns its verb.
     */
    public final class PathIterator {
        /**
         * -1 means before the first segment. currentSegment and current must not be called until
         * advance has returned true.
         */
        private int index = -1;
        /**
         * This is the offset of the current segment's first coordinate.
         */
        private int coordIndex;
        private boolean backward;

        /**
         * Moves to the next segment, or to the previous one after {@link #hasNextFromStart()}; false
         * when there is none.
         */
        public boolean advance() {
            if (backward) {
                if (index >= 0) {
                    index--;
                    if (index >= 0) {
                        // Stepping back subtracts the size of the segment being entered, which is
                        // now at index.
                        coordIndex -= pointCount(verbs[index]) * 2;
                    }
                }
                return index >= 0;
            }
            // Stepping forward adds the size of the segment being left. index stops at verbCount,
            // so calls past the end keep returning false.
            if (index >= 0 && index < verbCount) {
                coordIndex += pointCount(verbs[index]) * 2;
            }
            if (index < verbCount) {
                index++;
            }
            return index < verbCount;
        }

        /**
         * Turns the walk around: moves to the last segment, from which {@link #advance()} walks
         * back towards the first; false for a path without segments.
         */
        public boolean hasNextFromStart() {
            backward = true;
            index = verbCount - 1;
            // For move, line, close, coordCount is 4 and the close owns 0 values, so coordIndex is
            // 4.
            coordIndex = coordCount - (index >= 0 ? pointCount(verbs[index]) * 2 : 0);
            return index >= 0;
        }

        /**
         * The index of the current segment.
         */
        public int getIndex() {
            return index;
        }

        /**
         * Copies the points of the current segment (x, y pairs, the end point last) into the array
         * and returns its verb.
         */
        public PathVerb currentSegment(final double[] values) {
            // The iterator reads the path's current arrays on every call and holds no copy of
            // them.
            final PathVerb verb = verbs[index];
            System.arraycopy(coords, coordIndex, values, 0, pointCount(verb) * 2);
            return verb;
        }

        /**
         * The verb of the current segment.
         */
        public PathVerb currentType() {
            return verbs[index];
        }

        /**
         * The end point of the current segment; for a close segment, the point it closes from.
         */
        public Point current() {
            final int n = pointCount(verbs[index]) * 2;
            // A close owns no values, so the point read is the one just before it: the end of the
            // previous segment.
            final int end = n > 0 ? coordIndex + n : coordIndex;
            return new Point(coords[end - 2], coords[end - 1]);
        }
    }
}
