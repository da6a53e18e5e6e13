/*
 * A drop callback that proposes snap positions for a dragged point and adds them to the SnapHost;
 * it never applies a position itself. When snapping is on, guide lines near the point yield
 * candidates for the axes they are close to. When a grid snap type is set and the chain's flags
 * are zero, a MoveConstraint gives a grid position, which yields an XY, X or Y candidate. The
 * class holds no state, and one shared instance is created in the static initializer.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.GraphNode;
import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.SizeD;
import app.util.Marker;
import app.view.Brush;

@Marker
@Deprecated
public final class SnapBehavior implements ItemDropCallback {
    @Marker
    @Deprecated
    public static final ItemDropCallback instance;

    @Override
    public final void invoke(final DrawContext chain, final SnapHost snapHost, final @Nonnull Point draggedLocationModel, final GraphNode containerNode) {
        if (chain.isSnapEnabled()) {
            snapToGuides(chain, snapHost, draggedLocationModel, containerNode);
        }

        if (!GridLines.NONE.equals(chain.getSnapType()) && chain.getFlags() == 0) {
            applySnap(chain, snapHost, draggedLocationModel, containerNode);
        }
    }

    /**
     * Searches a square of side 2 * minExtent around the point; with minExtent 5 at (100,100) that
     * is 95 to 105 on both axes. Without tracing, only the first item of each of the four searches
     * is tested.
     */
    static final void snapToGuides(final DrawContext chain, final SnapHost snapHost, final @Nonnull Point point, final GraphNode containerNode) {
        final double pX = point.x;
        final double pY = point.y;

        final boolean traceEnabled = FeatureFlags.isTraceEnabled();
        final Bounds area = Bounds.fromCenter(point, new SizeD(2.0 * snapHost.getMinExtent(), 2.0 * snapHost.getMinExtent()));

        for (final BaseItem item : chain.findItems(Orientation.HORIZONTAL, GuideStyle.FORWARD, area)) {
            snapAgainstGuide(item, pX, pY, snapHost, containerNode);
            if (traceEnabled) {
                continue;
            }
            break;
        }

        for (final BaseItem item : chain.findItems(Orientation.VERTICAL, GuideStyle.BACKWARD, area)) {
            snapAgainstGuide(item, pX, pY, snapHost, containerNode);
            if (traceEnabled) {
                continue;
            }
            break;
        }

        for (final BaseItem item : chain.findOtherItems(Orientation.HORIZONTAL, GuideStyle.FORWARD, area)) {
            snapAgainstGuide(item, pX, pY, snapHost, containerNode);
            if (traceEnabled) {
                continue;
            }
            break;
        }

        for (final BaseItem item : chain.findOtherItems(Orientation.VERTICAL, GuideStyle.BACKWARD, area)) {
            snapAgainstGuide(item, pX, pY, snapHost, containerNode);
            if (traceEnabled) {
                continue;
            }
            break;
        }
    }

    /**
     * A horizontal guide applies only while pX is within its range; it then snaps y onto the guide
     * when the gap is under minExtent. Example: guide y=50, point (20,47), minExtent 5 gives dY=3
     * and a candidate at (20,50).
     */
    private static void snapAgainstGuide(final BaseItem item, final double pX, final double pY, final SnapHost snapHost, final GraphNode containerNode) {
        final double lower = item.getStartCoordinate();
        final double upper = item.getEndCoordinate();
        final boolean traceEnabled = FeatureFlags.isTraceEnabled();

        if (item.getOrientation() == Orientation.HORIZONTAL) {
            // Written with negations so that a NaN coordinate also fails the range test and
            // returns.
            if (!(lower <= pX) || !(upper >= pX)) {
                return;
            }
            final double dY = item.getAnchor().y - pY;
            if (Math.abs(dY) < snapHost.getMinExtent()) {
                snapHost.addCandidate(new EdgeLabelModelParameter(0.1, dY, item.getUserData(), item, new Point(pX, item.getAnchor().y), containerNode, SnapType.SNAPPED_Y));
            }
            // Unless tracing is on, a horizontal guide also goes through the x test below, which
            // checks pY against the guide's range.
            if (traceEnabled) {
                return;
            }
        }

        if (lower <= pY && upper >= pY) {
            final double dX = item.getAnchor().x - pX;
            if (Math.abs(dX) < snapHost.getMinExtent()) {
                snapHost.addCandidate(new EdgeLabelModelParameter(0.1, dX, item.getUserData(), item, new Point(item.getAnchor().x, pY), containerNode, SnapType.SNAPPED_X));
            }
        }
    }

    private void applySnap(final DrawContext chain, final SnapHost snapHost, final Point draggedLocationModel, final GraphNode containerNode) {
        snapToNearest(chain, snapHost, draggedLocationModel, containerNode);
    }

    private void snapToNearest(final DrawContext chain, final SnapHost snapHost, final @Nonnull Point draggedLocationModel, final GraphNode containerNode) {
        // Starts at the dragged location and is passed to isSatisfied as a mutable point;
        // candidates are built from its value afterwards, and only when that call returns true.
        final GeoPoint snapResult = new GeoPoint();
        final Point rectCenter = draggedLocationModel;
        PointUtils.setLocation(snapResult, rectCenter);

        MoveConstraint constraint;
        final MoveConstraint capturedConstraint = chain.getConstraint();
        // A constraint on the chain takes precedence; otherwise one is looked up from the snap
        // host's context, and with neither there is no grid snapping.
        if (capturedConstraint != null) {
            constraint = capturedConstraint;
        } else {
            constraint = snapHost.getContext().lookup(ModeEventListener.class);
        }

        if (null != constraint) {
            if (constraint.isSatisfied(snapHost.getContext(), containerNode, snapResult, SnappingPolicy.TO_NEAREST, SnappingPolicy.TO_NEAREST)) {
                snapToCandidates(snapResult, rectCenter, chain, snapHost, constraint, containerNode, this);
            }
        }
    }

    static final <T> void snapToCandidates(final GeoPoint snapResult, final @Nonnull Point rectCenter, final DrawContext chain, final SnapHost snapHost, final MoveConstraint<T> constraint, final T draggedItem, final Object segment) {
        final boolean strictMode = FeatureFlags.isStrictMode();
        // The adjustment is snapped minus dragged, and an axis qualifies only while it is below
        // maxExtent. Example: center (103,48), snapped (100,50), maxExtent 10 gives (-3,2), so
        // both axes qualify. Committed points add the adjustment to snapHost.getEnd(), not to the
        // center.
        final Point adjustment = Point.subtract(PointUtils.toPoint(snapResult), rectCenter);
        final boolean adjustedX = Math.abs(adjustment.x) < snapHost.getMaxExtent();
        final boolean adjustedY = Math.abs(adjustment.y) < snapHost.getMaxExtent();

        if (adjustedX && adjustedY && (GridLines.GRID_POINTS.equals(chain.getSnapType().and(GridLines.GRID_POINTS))
                || GridLines.LINES.equals(chain.getSnapType().and(GridLines.LINES)))) {
            final Point committed = new Point(snapHost.getEnd().x + adjustment.x, snapHost.getEnd().y + adjustment.y);
            final double distance = 1000.0;
            final Brush state = new SnapRegionBuilder(constraint, PointUtils.toPoint(snapResult));
            final PrioritizedOperation candidate = PrioritizedOperation.createSimple(committed, distance, draggedItem, state, SnapType.SNAPPED_XY);
            snapHost.addCandidate(candidate);
            // Outside strict mode the first matching case ends the method, so XY beats X and X
            // beats Y.
            if (!strictMode) {
                return;
            }
        }

        if (adjustedX && GridLines.VERTICAL_LINES.equals(chain.getSnapType().and(GridLines.VERTICAL_LINES))) {
            final Point commit = new Point(snapHost.getEnd().x + adjustment.x, snapHost.getEnd().y);
            final double distance = 1000.0;
            // The vertical guide runs from the snapped y away from the dragged point by
            // getMaximum. Snapped y 50, center y 55 and maximum 20 give 50 to 70; equal values
            // give a span on both sides.
            final double start = rectCenter.y > snapResult.getY() ? snapResult.getY() : snapResult.getY() - constraint.getMaximum();
            final double end = rectCenter.y < snapResult.getY() ? snapResult.getY() : snapResult.getY() + constraint.getMaximum();
            final ResizableItem segmentLine = new ResizableItem(snapResult, Orientation.VERTICAL, GuideStyle.BOTH, Candidate.fixedLineKey, PointUtils.toPoint(snapResult), start, end, segment, 500.0);
            final EdgeLabelModelParameter candidate = new EdgeLabelModelParameter(distance, adjustment.x, draggedItem, segmentLine, commit, draggedItem, SnapType.SNAPPED_X);
            snapHost.addCandidate(candidate);
            if (!strictMode) {
                return;
            }
        }

        if (adjustedY && GridLines.HORIZONTAL_LINES.equals(chain.getSnapType().and(GridLines.HORIZONTAL_LINES))) {
            final Point commit = new Point(snapHost.getEnd().x, snapHost.getEnd().y + adjustment.y);
            final double distance = 1000.0;
            // Same rule for the horizontal guide, but its length comes from getMinimum.
            final double start = rectCenter.x > snapResult.getX() ? snapResult.getX() : snapResult.getX() - constraint.getMinimum();
            final double end = rectCenter.x < snapResult.getX() ? snapResult.getX() : snapResult.getX() + constraint.getMinimum();
            final ResizableItem segmentLine = new ResizableItem(snapResult, Orientation.HORIZONTAL, GuideStyle.BOTH, Candidate.fixedLineKey, PointUtils.toPoint(snapResult), start, end, segment, 500.0);
            final EdgeLabelModelParameter candidate = new EdgeLabelModelParameter(distance, adjustment.y, draggedItem, segmentLine, commit, draggedItem, SnapType.SNAPPED_Y);
            snapHost.addCandidate(candidate);
        }
    }

    static {
        instance = new SnapBehavior();
    }
}
