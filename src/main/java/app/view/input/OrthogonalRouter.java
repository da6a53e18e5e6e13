package app.view.input;

import javax.annotation.Nonnull;

import app.binding.ControlFlags;
import app.binding.Component2;
import app.binding.Graph;
import app.binding.GraphNode;
import app.binding.SlotNode;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.Marker;

/**
 * Keeps a route orthogonal by dropping bends that either coincide with a neighbour or sit between
 * two segments of the same orientation.
 */
public class OrthogonalRouter implements RouteVisitor {
    /**
     * Tolerance for alignment
     */
    private final static double ALIGN_TOLERANCE = 0.01;

    /**
     * Shared router instance.
     */
    @Marker
    @Deprecated
    public static final RouteVisitor INSTANCE = new OrthogonalRouter();

    /**
     * Calculates line orientation at the given route line.
     *
     * @param context route context
     * @param route   route to calculate orientation
     * @param index   path segment index
     * @return line orientation at the given segment
     */
    @Override
    @Nonnull
    public LineOrientation lookup(ToolContext context, Component2 route, int index) {
        // The tool context is ignored; orientation depends only on the route geometry.
        return computeOrientationAt(route, index);
    }

    /**
     * Calculates line orientation at the given segment.
     * A zero-length segment takes its orientation from the nearest neighbouring segment.
     *
     * @param route   route to calculate orientation
     * @param segment segment index
     * @return line orientation
     */
    @Nonnull
    static final LineOrientation computeOrientationAt(Component2 route, int segment) {
        // The node list runs head port, then the bends, then the tail port, so segment i spans
        // nodes i and i+1.
        SlotNode nodes = new SlotNode(route.getChildren(),
                ControlFlags.getPortLocation(route.getHead()),
                ControlFlags.getPortLocation(route.getTail()));
        Point r2 = Point.subtract(PointUtils.toPoint(nodes.getAt(segment + 1)), PointUtils.toPoint(nodes.getAt(segment)));
        boolean checkAlignments = FeatureFlags.isCheckAlignments();
        // For example, (0.005, 3) gives VERTICAL, (4, 0.002) gives HORIZONTAL and (2, 3) gives
        // NON_ORTHOGONAL.
        int dir = directionCodeOf(r2);
        if (dir != 0) {
            return LineOrientation.fromValue(dir);
        }
        int index;
        int count = 1;
        index = segment + 1;
        int base;
        int step;
        // walk forward to the first segment that is not degenerate
        while (true) {
            if (index < nodes.size() - 1) {
                dir = directionCodeOf(Point.subtract(PointUtils.toPoint(nodes.getAt(index + 1)), PointUtils.toPoint(nodes.getAt(index))));
                base = dir;
                step = LineOrientation.NON_ORTHOGONAL.getValue();
                if (checkAlignments) {
                    break;
                }
                if (base != step) {
                    if (dir != 0) {
                        // Orthogonal segments alternate, so an odd count flips the neighbour's
                        // orientation: a vertical segment one step away makes this one horizontal,
                        // and two steps away makes it vertical.
                        return (dir == LineOrientation.VERTICAL.getValue()) == (count % 2 == 0) ? LineOrientation.VERTICAL : LineOrientation.HORIZONTAL;
                    }
                    count++;
                    index++;
                    continue;
                }
            }
            // Reached at the end of the route or at a non-orthogonal neighbour; the backward walk
            // restarts its count at 1.
            count = 1;
            base = segment;
            step = 1;
            break;
        }
        index = base - step;
        int dividend;
        int divisor;
        // then walk backward
        while (true) {
            // The walk examines every segment down to and including segment 0.
            if (index >= 0) {
                dir = directionCodeOf(Point.subtract(PointUtils.toPoint(nodes.getAt(index + 1)), PointUtils.toPoint(nodes.getAt(index))));
                dividend = dir;
                divisor = LineOrientation.NON_ORTHOGONAL.getValue();
                if (checkAlignments) {
                    break;
                }
                if (dividend == divisor) {
                    return LineOrientation.NON_ORTHOGONAL;
                }
                if (dir != 0) {
                    return (dir == LineOrientation.VERTICAL.getValue()) == (count % 2 == 0) ? LineOrientation.VERTICAL : LineOrientation.HORIZONTAL;
                }
                count++;
                index--;
                continue;
            }
            // The segment is shorter than the tolerance but not of zero length, so it is reported
            // as non-orthogonal.
            if (r2.lengthSquared() != 0) {
                return LineOrientation.NON_ORTHOGONAL;
            }
            dividend = segment;
            divisor = 2;
            break;
        }
        // With no usable neighbour, the segment's parity decides the orientation: even segments
        // are vertical and odd ones are horizontal.
        return dividend % divisor == 0 ? LineOrientation.VERTICAL : LineOrientation.HORIZONTAL;
    }

    /**
     * Classifies the vector direction. Returns a {@link LineOrientation#getValue()}, or 0 if the vector is too short.
     *
     * @param r2 route or segment vector to classify
     * @return orientation value, or 0 for a degenerate vector
     */
    private static int directionCodeOf(@Nonnull Point r2) {
        // The tolerance comparisons are strict, so a component of exactly 0.01 counts as neither
        // aligned nor long enough.
        if (Math.abs(r2.x) < ALIGN_TOLERANCE) {
            if (Math.abs(r2.y) > ALIGN_TOLERANCE) {
                return LineOrientation.VERTICAL.getValue();
            } else {
                return 0;
            }
        } else if (Math.abs(r2.y) < ALIGN_TOLERANCE) {
            if (Math.abs(r2.x) > ALIGN_TOLERANCE) {
                return LineOrientation.HORIZONTAL.getValue();
            } else {
                return 0;
            }
        }
        return LineOrientation.NON_ORTHOGONAL.getValue();
    }

    @Override
    public boolean check(ToolContext context, Component2 route, boolean checkBends) {
        return false;
    }

    @Override
    public boolean accepts(ToolContext context, Component2 route) {
        return true;
    }

    @Override
    public void apply(ToolContext context, Graph graph, Component2 route) {
        applyToSegments(context, route, graph);
    }

    private void applyToSegments(ToolContext context, Component2 route, Graph graph) {
        // A null graph is looked up from the context; with none found, nothing is removed.
        if (graph == null) {
            graph = ControlFlags.findGraph(context);
        }
        ItemFlags item = context.lookup(ItemFlags.class);
        if (graph != null) {
            int count;
            // Removing one bend can make its neighbours degenerate or collinear, so passes repeat
            // until a pass removes nothing. Each repeat needs the bend list to shrink, which
            // guarantees termination.
            do {
                count = route.getChildren().size();
                // remove bends that coincide with their neighbours
                removeDegenerateBends(context, route, graph);
                // remove bends between segments of the same orientation
                removeMatchingBends(context, item, route, graph);
                count -= route.getChildren().size();
            } while (count > 0);
        }
    }

    private void removeMatchingBends(ToolContext context, ItemFlags flags, Component2 route, @Nonnull Graph graph) {
        boolean checkSegments = FeatureFlags.isCheckSegments();
        if (route.getChildren().size() == 0) {
            // single edge
            return;
        }
        int i = 0;
        while (i < route.getChildren().size()) {
            LineOrientation s0;
            LineOrientation s1;
            if (flags != null) {
                // Orientations come from the item flags when they are available. When segment
                // checking is on, they are recomputed from the geometry instead.
                s0 = flags.getOrientation(route, i);
                s1 = flags.getOrientation(route, i + 1);
                if (checkSegments) {
                    s0 = lookup(context, route, i);
                    s1 = lookup(context, route, i + 1);
                }
            } else {
                s0 = lookup(context, route, i);
                s1 = lookup(context, route, i + 1);
            }
            // Bend i joins segments i and i+1, so two equal orientations make it redundant.
            if ((s0 == LineOrientation.HORIZONTAL && s1 == LineOrientation.HORIZONTAL) ||
                    (s0 == LineOrientation.VERTICAL && s1 == LineOrientation.VERTICAL)) {
                GraphNode bend = route.getChildren().getAt(i);
                if (shouldRemoveBend(context, bend)) {
                    graph.removeItem(bend);
                    // After a removal the list shifts, so index i already points at the next bend;
                    // it advances only when segment checking is on.
                    if (checkSegments) {
                        i++;
                    }
                } else {
                    i++;
                }
                if (checkSegments) {
                    i++;
                }
            } else {
                i++;
            }
            // When segment checking is on, at most one bend is handled per call.
            if (checkSegments) {
                return;
            }
        }
    }

    private void removeDegenerateBends(ToolContext context, Component2 route, @Nonnull Graph graph) {
        boolean checkSegments = FeatureFlags.isCheckSegments();
        int i;
        if (route.getChildren().size() == 0) {
            // single edge
            return;
        }
        i = 0;
        // The loop bound is inclusive because a route with n bends has n + 1 segments.
        while (i <= route.getChildren().size()) {
            // Earlier removals in this loop can empty the bend list.
            if (route.getChildren().size() <= 0) {
                return;
            }
            Point delta = Point.subtract(i == 0 ? ControlFlags.getPortLocation(route.getHead()) : PointUtils.toPoint(route.getChildren().getAt(i - 1).getLocation()),
                    i == route.getChildren().size() ? ControlFlags.getPortLocation(route.getTail()) : PointUtils.toPoint(route.getChildren().getAt(i).getLocation()));
            if (Math.abs(delta.x) < ALIGN_TOLERANCE && Math.abs(delta.y) < ALIGN_TOLERANCE) {
                // The last segment ends at the tail port, which cannot be removed, so the bend
                // before it is removed instead.
                GraphNode bend = i < route.getChildren().size() ? route.getChildren().getAt(i) : route.getChildren().getAt(i - 1);
                if (shouldRemoveBend(context, bend)) {
                    graph.removeItem(bend);
                    if (checkSegments) {
                        i++;
                    }
                } else {
                    i++;
                }
                if (checkSegments) {
                    i++;
                }
            } else {
                i++;
            }
            if (checkSegments) {
                return;
            }
        }
    }

    /**
     * Allows to check aligned bend model in order to determine if it can be
     * removed.
     *
     * @param context tool context
     * @param bend    bend model to check
     * @return true if bend model can be removed, false otherwise.
     */
    protected boolean shouldRemoveBend(@Nonnull ToolContext context, @Nonnull GraphNode bend) {
        // Subclasses can override this to keep particular bends. The default removes every
        // candidate.
        return true;
    }
}
