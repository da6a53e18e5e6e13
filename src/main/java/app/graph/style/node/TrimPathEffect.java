/*
 * Trims the two ends of a connector path so that it stops where it leaves the node it starts or
 * ends at, then shortens it further by a set distance plus any arrow's length and inset. adjust is
 * the entry point. With closed set it goes straight to applyClipped. Otherwise it walks the path
 * forward against the source node or backward against the target node, cuts the first segment that
 * leaves the node's clipper or bounding rectangle, and then calls truncateToDistance. Cubic
 * segments are cut by subdividing the curve at a found crossing, and straight segments by linear
 * interpolation. Several branches edit the passed Path in place, so callers should expect their
 * argument to change.
 */
package app.graph.style.node;

import app.binding.Bounds;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Endpoint2;
import app.binding.GroupGraph;
import app.binding.Node2;
import app.geometry.Geometry;
import app.geometry.Path;
import app.geometry.Path.PathIterator;
import app.geometry.PathVerb;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.Stream2;
import app.util.Views;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TrimPathEffect implements PathEffect {
    /**
     * Approximates half of the square root of two, so each diagonal entry of DIRECTIONS has a
     * length of about one.
     */
    private static final double HALF_SQRT2 = 0.70711;
    /**
     * Eight unit vectors at 45 degree steps, starting at +x. createCircle scales them into an
     * octagon that stands in for a circle of a given radius.
     */
    private static final Point[] DIRECTIONS = { new Point(1, 0), new Point(HALF_SQRT2, -HALF_SQRT2),
            new Point(0, -1), new Point(-HALF_SQRT2, -HALF_SQRT2), new Point(-1, 0),
            new Point(-HALF_SQRT2, HALF_SQRT2), new Point(0, 1), new Point(HALF_SQRT2, HALF_SQRT2) };

    /**
     * Extra trim length beyond the node border. computeLength adds it to any arrow's length and
     * inset.
     */
    private double distance;
    /**
     * When true, adjust skips the node-bounds walk and goes straight to applyClipped.
     */
    private boolean closed;

    /**
     * Shared instance with distance 0 and closed false. It only forwards to a private
     * TrimPathEffect, so its settings cannot be changed through it.
     */
    @Nonnull
    public static final PathEffect DEFAULT = new ForwardingEffect();

    @Nonnull
    public Path truncateToDistance(boolean forward, @Nullable Arrow arrow, @Nonnull Path path) {
        final double length = computeLength(arrow, forward);
        if (length > 0) {
            if (forward) {
                final PathIterator it = path.getPathIterator();
                final double[] coords = new double[6];
                // The forward walk needs the path to open with MOVE_TO; any other shape is
                // returned unchanged.
                if (it.advance() && it.currentSegment(coords) == PathVerb.MOVE_TO) {
                    double lx = coords[0], ly = coords[1];
                    double distance = 0;
                    while (it.advance()) {
                        final PathVerb verb = it.currentSegment(coords);
                        // Circle detection is only done on cubics, not on lines
                        if (verb == PathVerb.CUBIC_TO) {
                            // The octagon of radius length is centred on the current segment's
                            // start point. solveCubicPoints then looks for where the cubic crosses
                            // it, which puts the cut point about length units from that start.
                            final Path circle = createCircle(length, lx, ly);
                            final Path result = new Path(path.size() + 1);
                            it.currentSegment(coords);
                            // The last argument is false, so subdivideCubic keeps the part of the
                            // curve after the crossing. That part becomes the new first segment,
                            // and everything after the cubic is copied behind it.
                            final Point[] points = solveCubicPoints(circle, new Point(lx, ly),
                                    new Point(coords[0], coords[1]), new Point(coords[2], coords[3]), new Point(coords[4], coords[5]), false);
                            if (points != null) {
                                result.moveTo(points[0]);
                                result.cubicTo(points[1], points[2], points[3]);
                                // Add the remaining segments
                                if (path.size() > it.getIndex() + 1) {
                                    result.appendRange(path, it.getIndex() + 1, path.size(), false);
                                }
                                return result;
                            } else {
                                // If the curve never meets the octagon, the walk moves on from the
                                // cubic's end point. The distance total is not increased here.
                                lx = coords[4];
                                ly = coords[5];
                                continue;
                            }
                        }
                        // Straight segments take their end point from coords[0] and coords[1].
                        double cx = coords[0], cy = coords[1];
                        double dx = cx - lx, dy = cy - ly;
                        final double segmentLength = Math.sqrt(dx * dx + dy * dy);
                        // Example: with length 10, a first line from (0,0) to (6,0) adds 6. A
                        // second line to (6,8) has length 8, and 6 + 8 exceeds 10, so partial is 4
                        // and the cut lands at (6,4).
                        if (distance + segmentLength > length) {
                            path.appendSegment(it);
                            final double partial = length - distance;
                            cx = lx + partial * dx / segmentLength;
                            cy = ly + partial * dy / segmentLength;
                            final Path result = new Path(path.size() + 1);
                            result.moveTo(cx, cy);
                            result.append(path, true);
                            return result;
                        }
                        lx = cx;
                        ly = cy;
                        distance += segmentLength;
                    }
                }
                return path;
            }
            // The backward walk keeps two buffers. coords2 and verb hold the segment read one step
            // earlier, and coords holds the point read next.
            final PathIterator it = path.getPathIterator();
            final double[] coords = new double[6];
            final double[] coords2 = new double[6];
            if (it.hasNextFromStart()) {
                PathVerb verb = it.currentSegment(coords);
                it.currentSegment(coords2);
                // Only LINE_TO or CUBIC_TO is accepted as the first segment read here; anything
                // else returns the path unchanged.
                if (verb == PathVerb.LINE_TO || verb == PathVerb.CUBIC_TO) {
                    double lx = coords[0], ly = coords[1];
                    double distance = 0;
                    while (it.advance()) {
                        it.currentSegment(coords);
                        // The earlier-read cubic is rebuilt with its start taken from the point
                        // just read, and its controls and end taken from coords2. Passing true
                        // keeps the part before the crossing with the octagon.
                        if (verb == PathVerb.CUBIC_TO) {
                            final Path circle = createCircle(length, lx, ly);
                            final Point[] points = solveCubicPoints(circle,
                                    new Point(coords[0], coords[1]), new Point(coords2[0], coords2[1]), new Point(coords2[2], coords2[3]), new Point(coords2[4], coords2[5]),
                                    true);
                            if (points != null) {
                                path.appendSegment(it);
                                path.cubicTo(points[1], points[2], points[3]);
                                return path;
                            } else {
                                // On a miss, the point just read becomes the new centre, and
                                // coords2 is refreshed so the trailing segment stays one step
                                // behind.
                                lx = coords[0];
                                ly = coords[1];
                                verb = it.currentSegment(coords2);
                                continue;
                            }
                        }
                        double cx = coords[0], cy = coords[1];
                        double dx = cx - lx, dy = cy - ly;
                        final double segmentLength = Math.sqrt(dx * dx + dy * dy);
                        // Uses the same cumulative-length rule as the forward walk, but the cut
                        // point is added with lineTo at the end of the path instead of being
                        // opened with a moveTo.
                        if (distance + segmentLength > length) {
                            path.appendSegment(it);
                            final double partial = length - distance;
                            cx = lx + partial * dx / segmentLength;
                            cy = ly + partial * dy / segmentLength;
                            path.lineTo(cx, cy);
                            return path;
                        }
                        lx = cx;
                        ly = cy;
                        distance += segmentLength;
                        verb = it.currentSegment(coords2);
                    }
                }
            }
        }
        return path;
    }

    /**
     * Builds an open polygon: the first point is placed with moveTo and the other seven with
     * lineTo, and no closing segment is added. Example: radius 10 around (5,5) starts at (15,5)
     * and then goes to about (12.07,-2.07).
     */
    private static Path createCircle(final double radius, final double x0, final double y0) {
        final Path circle = new Path(8);
        boolean first = true;
        final Point center = new Point(x0, y0);
        // Each direction vector is scaled by the radius and shifted by the centre.
        for(final Point point : Stream2.select(Views.asList(DIRECTIONS), new Function<Point, Point>() {
            @Override
            public Point apply(Point direction) {
                return Point.add(Point.scale(radius, direction), center);
            }
        })) {
            if (first) {
                circle.moveTo(point);
                first = false;
            } else {
                circle.lineTo(point);
            }
        }
        // The polygon always holds exactly eight points, so spare capacity is released.
        circle.trimToSize();
        return circle;
    }

    /**
     * With closed set, the node-bounds walk is skipped. Otherwise the path is cut where it first
     * leaves the source node (forward) or target node (backward). If the walk finds no exit, the
     * path goes to applyWithinBounds, which can clear it.
     */
    @Override
    @Nonnull
    public Path adjust(@Nonnull Component2 component, boolean forward, @Nullable Arrow arrow, @Nonnull Path path) {
        if (isClosed()) {
            return applyClipped(component, forward, arrow, path);
        } else if (forward) {
            // The clipper comes from a lookup on the node and may be null. In that case isInside
            // and findBoundaryPoint fall back to the node's rectangle.
            final Node2 source = ControlFlags.getSourceNode(component);
            if (source != null) {
                final Clipper clipper = createClipper(source);
                final PathIterator it = path.getPathIterator();
                final double[] coords = new double[6];
                // Anything that does not begin with MOVE_TO is returned untouched.
                if (!it.advance() || it.currentSegment(coords) != PathVerb.MOVE_TO) {
                    return path;
                }
                Point last = new Point(coords[0], coords[1]);
                // If the path already starts outside the source, no border cut is possible, so
                // only the distance trim is applied.
                if (!isInside(last, source, clipper, component)) {
                    return truncateToDistance(true, arrow, path);
                }
                boolean changed = false;
                while (it.advance()) {
                    final PathVerb verb = it.currentSegment(coords);
                    // For a cubic, the end point is at index 4; for a line, it is at index 0.
                    final int end = verb == PathVerb.CUBIC_TO ? 4 : 0;
                    final double x = coords[end], y = coords[end + 1];
                    final Point point = new Point(x, y);
                    if (verb == PathVerb.CUBIC_TO) {
                        it.currentSegment(coords);
                        final Point control1 = new Point(coords[0], coords[1]);
                        final Point control2 = new Point(coords[2], coords[3]);
                        final Point last2 = new Point(coords[4], coords[5]);
                        // A cubic counts as inside only if its end point and both control points
                        // are inside. The start point was checked on the previous step.
                        final boolean inside = isInside(point, source, clipper, component) &&
                                        isInside(control1, source, clipper, component) &&
                                        isInside(control2, source, clipper, component);
                        // This assignment overwrites, not accumulates, and that is safe because
                        // every cut below breaks out of the loop.
                        changed = !inside;
                        if (!inside)
                        {
                            // When a cubic cut is found, the new path opens with the outer part of
                            // the curve and keeps the rest of the path.
                            final Point[] points = findCubicBoundaryPoints(source, component, clipper, last, control1, control2, last2, forward);
                            if (points != null) {
                                // Adjust last points to point on bounds
                                final Path result = new Path(path.size() + 1);
                                result.moveTo(points[0]);
                                result.cubicTo(points[1], points[2], points[3]);
                                // Add the remaining segments
                                if (path.size() > it.getIndex() + 1) {
                                    result.appendRange(path, it.getIndex() + 1, path.size(), false);
                                }
                                path = result;
                                break;
                            }
                        }
                    }

                    // Also reached when a cubic leaves the node but findCubicBoundaryPoints
                    // returns null. The cubic is then handled by its end point, like a straight
                    // segment.
                    if (!isInside(point, source, clipper, component)) {
                        changed = true;
                        path.appendSegment(it);
                        // If no crossing is found, a midpoint test picks a start: the end point if
                        // the midpoint is inside, otherwise the previous point.
                        final Point intersection = findBoundaryPoint(source, clipper, component, last, point);
                        final Path result = new Path(path.size() + 1);
                        if (intersection != null) {
                            result.moveTo(intersection);
                        } else if (isInside(new Point(0.5 * (last.x + point.x), 0.5 * (last.y + point.y)), source, clipper, component)) {
                            result.moveTo(x, y);
                        } else {
                            result.moveTo(last);
                        }
                        result.append(path, true);
                        path = result;
                        break;
                    }
                    last = point;
                }
                // If the walk never left the node, the whole path lies inside the source.
                // applyWithinBounds decides whether it is clipped or cleared.
                if (changed) {
                    path = truncateToDistance(true, arrow, path);
                } else {
                    path = applyWithinBounds(component, forward, arrow, path);
                }
            } else  {
                // A path with no source node is trimmed only when its head endpoint is owned by
                // another Component2.
                if (component.getHead().getOwner() instanceof Component2) {
                    path = truncateToDistance(true, arrow, path);
                }
            }
        } else {
            // This mirrors the forward branch against the target node, using the same trailing
            // coords2 and verb buffers as the backward walk in truncateToDistance.
            final Node2 target = ControlFlags.getTargetNode(component);
            if (target != null) {
                final Clipper clipper = createClipper(target);
                final PathIterator it = path.getPathIterator();
                final double[] coords = new double[6];
                final double[] coords2 = new double[6];
                if (it.hasNextFromStart()) {
                    PathVerb verb = it.currentSegment(coords);
                    it.currentSegment(coords2);
                    if (verb == PathVerb.LINE_TO || verb == PathVerb.CUBIC_TO) {
                        // If the first point read is already outside the target, only the distance
                        // trim is applied.
                        Point last = new Point(coords[0], coords[1]);
                        if (!isInside(last, target, clipper, component)) {
                            return truncateToDistance(false, arrow, path);
                        }
                        boolean changed = false;
                        while (it.advance()) {
                            it.currentSegment(coords);
                            final double x = coords[0], y = coords[1];
                            final Point point = new Point(x, y);
                            // The cubic being tested is the earlier-read segment in coords2, with
                            // the point just read passed as its start.
                            if (verb == PathVerb.CUBIC_TO) {
                                final Point control1 = new Point(coords2[0], coords2[1]);
                                final Point control2 = new Point(coords2[2], coords2[3]);
                                final Point last2 = new Point(coords2[4], coords2[5]);
                                final boolean inside = isInside(point, target, clipper, component) &&
                                        isInside(control1, target, clipper, component) &&
                                        isInside(control2, target, clipper, component);
                                changed = !inside;
                                // On a hit, the outer part of the curve is appended to the end of
                                // the path and the walk stops.
                                if (!inside) {
                                    // Adjust last point to point on bounds
                                    final Point[] points = findCubicBoundaryPoints(target, component, clipper, point, control1, control2, last2, forward);
                                    if (points != null) {
                                        path.appendSegment(it);
                                        path.cubicTo(points[1], points[2], points[3]);
                                        break;
                                    }
                                }
                            }
                            // The end of the path is cut at the crossing found on the straight
                            // step from last to point, or at a point chosen by the midpoint test
                            // when no crossing is found.
                            if (!isInside(point, target, clipper, component)) {
                                changed = true;
                                path.appendSegment(it);
                                final Point intersection = findBoundaryPoint(target, clipper, component, last, point);
                                if (intersection != null) {
                                    path.lineTo(intersection);
                                } else if (isInside(new Point(0.5 * (last.x + point.x), 0.5 * (last.y + point.y)), target, clipper, component)) {
                                    path.lineTo(x, y);
                                }  else {
                                    path.lineTo(last);
                                }
                                break;
                            }
                            // Advances the trailing buffer so the next step sees this segment as
                            // the one behind.
                            verb = it.currentSegment(coords2);
                            last = point;
                        }
                        // As in the forward branch, a path that never leaves the target is passed
                        // to applyWithinBounds.
                        if (changed) {
                            path = truncateToDistance(false, arrow, path);
                        } else {
                            path = applyWithinBounds(component, forward, arrow, path);
                        }
                    }
                }
            } else {
                if (component.getTail().getOwner() instanceof Component2) {
                    path = truncateToDistance(false, arrow, path);
                }
            }
        }
        return path;
    }

    /**
     * A path that lies wholly inside its end node is kept only when the nodes are nested in a
     * GroupGraph. Going forward, the target must be an ancestor of the source; going backward, the
     * source must be an ancestor of the target. In that case the path is clipped against the
     * enclosing endpoint; otherwise it is cleared.
     */
    @Nonnull
    protected Path applyWithinBounds(@Nonnull Component2 component, boolean forward, @Nullable Arrow arrow, @Nonnull Path path) {
        // The GroupGraph is looked up through the head endpoint. With none found, the path is
        // cleared.
        final GroupGraph groupGraph = component.getHead().lookup(GroupGraph.class);
        if (groupGraph != null &&
                groupGraph.getGraph().containsItem(ControlFlags.getSourceNode(component)) &&
                groupGraph.getGraph().containsItem(ControlFlags.getTargetNode(component)) &&
                ((forward && isAncestor(groupGraph, ControlFlags.getTargetNode(component), ControlFlags.getSourceNode(component))) ||
                        (!forward && isAncestor(groupGraph, ControlFlags.getSourceNode(component), ControlFlags.getTargetNode(component))))) {
            return applyClipped(component, forward, arrow, path);
        } else {
            path.clear();
        }
        return path;
    }

    /**
     * Adds the arrow's length and inset to the trim distance. For example, distance 2 with an
     * arrow of length 8 and inset 1 gives 11. The forward flag does not change the result.
     */
    protected double computeLength(@Nullable Arrow arrow, boolean forward) {
        final double length;
        if (arrow != null) {
            length = getDistance() + arrow.getLength() + arrow.getInset();
        } else {
            length = getDistance();
        }
        return length;
    }

    /**
     * Returns the point where the segment from last to current crosses the node's border. A
     * clipper answers directly; without one, the node's rectangle is searched by bisection.
     */
    @Nullable
    protected Point findBoundaryPoint(@Nonnull Node2 boundary, @Nullable Clipper clipper, @Nonnull Component2 component, @Nonnull Point last, @Nonnull Point current) {
        if (clipper != null) {
            return clipper.intersectSegment(last, current);
        } else {
            // If both ends are inside, current is returned; if both are outside, last is returned.
            // Only the mixed cases reach the bisection.
            if (isInside(last, boundary, null, component)) {
                if (isInside(current, boundary, null, component)) {
                    return current;
                }
            } else if (!isInside(current, boundary, null, component)) {
                return last;
            }
            // Now start bisect
            double length = Point.subtract(current, last).length();
            // A non-finite length would keep the halving loop from reaching the 0.1 limit, so last
            // is returned.
            if (Double.isNaN(length) || Double.isInfinite(length)) {
                return last;
            } else {
                // The probe starts at the midpoint. Each round halves the step, moving toward
                // current while the probe is inside and back toward last when it is outside.
                double dx = (current.x - last.x) / 2;
                double dy = (current.y - last.y) / 2;
                double x = last.x + dx;
                double y = last.y + dy;
                // Example: last (0,0) and current (10,0) give length 10. It halves seven times (5,
                // 2.5, 1.25, 0.625, 0.3125, 0.156, 0.078), so the final step is 5/128, about 0.04.
                while (length > 0.1) {
                    length = length / 2;
                    dx = dx / 2;
                    dy = dy / 2;
                    if (isInside(new Point(x, y), boundary, null, component)) {
                        x += dx;
                        y += dy;
                    } else {
                        x -= dx;
                        y -= dy;
                    }
                }
                return new Point(x, y);
            }
        }
    }

    /**
     * Returns the four control points of the part of the cubic beyond the node border, or null.
     * The !forward argument makes the forward case keep the tail of the curve and the backward
     * case keep its head.
     */
    private Point[] findCubicBoundaryPoints(@Nonnull Node2 boundary, @Nonnull Component2 component, @Nullable Clipper clipper, @Nonnull Point last, @Nonnull Point control1, @Nonnull Point control2, @Nonnull Point current, boolean forward) {
        if (clipper != null) {
            // A clipper with an outline is flattened at tolerance 1 and intersected with the curve
            // directly.
            final Path clipPath = clipper.createOutline();
            if (clipPath != null) {
                return solveCubicPoints(clipPath.flatten(1), last, control1, control2, current, !forward);
            }
        }
        // Without an outline, the crossing is found on a flattened copy of the curve. parameterOf
        // then maps that point back to a curve parameter used to subdivide.
        final Path path = new Path(4);
        path.moveTo(last);
        path.cubicTo(control1, control2, current);
        final Point exit = findBoundaryOnPath(boundary, component, clipper, path, forward);
        if (exit != null) {
            final Double parameter = path.parameterOf(PointUtils.toPoint(exit), 0);
            if (parameter != null) {
                return Path.subdivideCubic(last, control1, control2, current, !forward, parameter);
            }
        }
        return null;
    }

    /**
     * Walks the flattened path from its starting point and returns the first border crossing. It
     * returns null if the path starts outside, never leaves the node, or does not open with the
     * expected verb.
     */
    @Nullable
    private Point findBoundaryOnPath(@Nonnull Node2 boundary, @Nonnull Component2 component, @Nullable Clipper clipper, @Nonnull Path path, boolean forward) {
        // The tolerance of 1 turns curves into polylines, so a point-by-point inside test can find
        // the exit.
        path = path.flatten(1);
        final PathIterator it = path.getPathIterator();
        final double[] coords = new double[6];
        if ((forward && !it.advance()) || (!forward && !it.hasNextFromStart())) {
            return null;
        }
        PathVerb verb = it.currentSegment(coords);
        // The forward walk expects MOVE_TO first; the backward walk expects LINE_TO.
        if ((forward && verb != PathVerb.MOVE_TO) || (!forward && verb != PathVerb.LINE_TO)) {
            return null;
        }
        Point last = new Point(coords[0], coords[1]);
        if (!isInside(last, boundary, clipper, component)) {
            return null;
        }
        while ((forward && it.advance()) || (!forward && it.advance())) {
            it.currentSegment(coords);
            final Point current = new Point(coords[0], coords[1]);
            // At the first outside vertex, the crossing is refined on that single polyline step.
            if (!isInside(current, boundary, clipper, component)) {
                // Look closer
                final Point result = findBoundaryPoint(boundary, clipper, component, last, current);
                // When refinement gives nothing, the midpoint decides: if it is inside, current is
                // closer to the border; otherwise last is.
                if (result != null) {
                    return result;
                } else if (isInside(Point.interpolate(last, current, 0.5), boundary, clipper, component)) {
                    return current;
                } else {
                    return last;
                }
            } else {
                last = current;
            }
        }
        return null;
    }

    /**
     * Returns the control points of one part of the cubic, split where it meets the polyline path,
     * or null if there is no crossing. The forward flag selects which part subdivideCubic keeps.
     */
    private static Point[] solveCubicPoints(Path path, @Nonnull Point last, @Nonnull Point control1, @Nonnull Point control2, @Nonnull Point current, boolean forward) {
        final double tolerance1 = 5;
        final double tolerance2 = 0.5;
        // This coarse pass at tolerance 5 only checks for a crossing; an infinite result means
        // none was found.
        final double result = path.measureCubic(last.x, last.y, control1.x, control1.y, control2.x, control2.y, current.x, current.y,
                tolerance1, false, false);
        if (!Double.isInfinite(result)) {
            // This finer pass at tolerance 0.5 gives the split parameter. If it also fails, the
            // coarse result is used instead.
            final double result2 = path.measureCubic(last.x, last.y, control1.x, control1.y, control2.x, control2.y, current.x, current.y,
                    tolerance2, true, forward);
            return Path.subdivideCubic(last, control1, control2, current, forward, !Double.isInfinite(result2) ? result2 : result);
        } else {
            return null;
        }
    }

    /**
     * Uses the clipper's shape when one is given. Otherwise it uses the rectangle built from the
     * node's point view.
     */
    protected boolean isInside(@Nonnull Point point, @Nonnull Node2 node, @Nullable Clipper clipper, @Nonnull Component2 component) {
        if (clipper != null) {
            return clipper.containsPoint(point);
        }
        return Geometry.toRect(node.getPointView()).containsPoint(point);
    }

    /**
     * Returns the Clipper registered on the node, or null, which makes the rectangle tests apply.
     */
    @Nullable
    protected Clipper createClipper(@Nonnull Node2 node) {
        return node.lookup(Clipper.class);
    }

    /**
     * Whether the first node is a group that contains the second one, directly or further down.
     */
    private static boolean isAncestor(@Nonnull GroupGraph groupGraph, @Nonnull Node2 ancestor, @Nonnull Node2 node) {
        // The walk starts at the node's parent, so a node is never its own ancestor. It ends when
        // getParent returns null.
        Node2 parent = groupGraph.getParent(node);
        while (parent != null) {
            if (parent == ancestor) {
                return true;
            }
            parent = groupGraph.getParent(parent);
        }
        return false;
    }

    /**
     * Cuts the path where it first leaves the clipper of the head endpoint (forward) or tail
     * endpoint (backward), then applies the distance trim. A path that never leaves is cleared,
     * and with no clipper only the distance trim runs.
     */
    @Nonnull
    protected Path applyClipped(@Nonnull Component2 component, boolean forward, @Nullable Arrow arrow, @Nonnull Path path) {
        // createClipperFor returns null in this class, so the no-clipper branch at the end runs
        // unless an override supplies a clipper.
        final Clipper clipper = createClipperFor(forward ? component.getHead() : component.getTail());
        if (clipper != null) {
            if (forward) {
                final PathIterator it = path.getPathIterator();
                final double[] coords = new double[6];
                // Only a path opening with MOVE_TO is clipped; anything else is returned
                // unchanged.
                if (!it.advance() || it.currentSegment(coords) != PathVerb.MOVE_TO) {
                    return path;
                }
                Point last = new Point(coords[0], coords[1]);
                boolean changed = false;
                while (it.advance()) {
                    it.currentSegment(coords);
                    final double x = coords[0], y = coords[1];
                    final Point point = new Point(x, y);

                    // Only coords[0] and coords[1] are tested, which is a segment's end point for
                    // straight segments.
                    if (!clipper.containsPoint(point)) {
                        // Clip
                        changed = true;
                        path.appendSegment(it);
                        final Point intersection = clipper.intersectSegment(last, point);
                        final Path result = new Path(path.size() + 1);
                        if (intersection != null) {
                            result.moveTo(intersection);
                        } else {
                            result.moveTo(x, y);
                        }
                        result.append(path, true);
                        path = result;
                        break;
                    }
                    last = point;
                }
                // A path that stays inside the clipper has nothing visible outside the endpoint,
                // so it is emptied.
                if (changed) {
                    path = truncateToDistance(true, arrow, path);
                } else {
                    path.clear();
                }
            } else {
                final PathIterator it = path.getPathIterator();
                final double[] coords = new double[6];
                // The backward walk needs LINE_TO as the first segment read; anything else is
                // returned unchanged.
                if (it.hasNextFromStart() && it.currentSegment(coords) == PathVerb.LINE_TO) {
                    Point last = new Point(coords[0], coords[1]);
                    boolean changed = false;
                    while (it.advance()) {
                        it.currentSegment(coords);
                        final double x = coords[0], y = coords[1];
                        final Point point = new Point(x, y);

                        if (!clipper.containsPoint(point)) {
                            // Clip
                            changed = true;
                            path.appendSegment(it);
                            final Point intersection = clipper.intersectSegment(last, point);
                            if (intersection != null) {
                                path.lineTo(intersection);
                            } else {
                                path.lineTo(x, y);
                            }
                            break;
                        }
                        last = point;
                    }
                    // Same rule as going forward: trim after a cut, clear if the path never left.
                    if (changed) {
                        path = truncateToDistance(false, arrow, path);
                    } else {
                        path.clear();
                    }
                }
            }
        } else {
            // With no clipper there is no border to cut against, so only the length from
            // computeLength is removed.
            path = truncateToDistance(forward, arrow, path);
        }
        return path;
    }

    /**
     * Supplies the clipper used by applyClipped for an endpoint. Returning null here always sends
     * applyClipped to the distance-only trim.
     */
    @Nullable
    protected Clipper createClipperFor(@Nonnull Endpoint2 endpoint) {
        return null;
    }

    public final double getDistance() {
        return distance;
    }

    /**
     * Takes effect on the next adjust call, through computeLength.
     */
    public final void setDistance(double distance) {
        this.distance = distance;
    }

    public final boolean isClosed() {
        return closed;
    }

    /**
     * Switches adjust between the node-bounds walk and applyClipped.
     */
    public final void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Wraps a private TrimPathEffect so that DEFAULT cannot be cast back and reconfigured.
     */
    private static final class ForwardingEffect implements PathEffect {
        private final TrimPathEffect delegate;

        /**
         * The wrapped effect keeps its default settings: distance 0 and closed false.
         */
        private ForwardingEffect() {
            delegate = new TrimPathEffect();
        }

        @Override
        public final Path adjust(Component2 component, boolean forward, Arrow arrow, Path path) {
            return delegate.adjust(component, forward, arrow, path);
        }
    }
}
