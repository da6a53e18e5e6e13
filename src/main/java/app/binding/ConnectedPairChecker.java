/*
 * Input filter that accepts a path when it reaches the source component's edge. The edge points
 * come in order from a SlotNode built from the children and the head and tail port locations. A
 * point within the path at the context's scale, or a segment between consecutive points with a
 * finite flat distance to the path, accepts at once. With no points, the path is rejected.
 */
package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.Path;
import app.geometry.PointUtils;
import app.util.NumberUtils;
import app.view.input.InputFilter;
import app.view.input.ToolContext;

import javax.annotation.Nonnull;

final class ConnectedPairChecker implements InputFilter
{
    private final Component2 source;

    public ConnectedPairChecker(final Component2 component)
    {
        this.source = component;
    }

    @Override
    public final boolean accept(@Nonnull ToolContext context, Path path)
    {
        final SlotNode slotNode = new SlotNode(source.getChildren(), ControlFlags.getPortLocation(source.getHead()), ControlFlags.getPortLocation(source.getTail()));
        final String guardToken = ControlFlags.getGuardToken();
        // Previous point; null on the first pass, so no segment is tested before a second point
        // exists.
        AnchorLocation cursorLocation = null;
        boolean result;

        // region compute

        // checks every point of the edge and every segment between two consecutive points against the path
        for (final AnchorLocation currentLocation : slotNode)
        {
            result = path.containsPointWithin(PointUtils.toPoint(currentLocation), context.getScale());
            // With a guard token set, only the first point is tested and its result returned.
            if(guardToken!=null){
                return result;
            }

            if(result){
                return true;
            }

            if(cursorLocation!=null && !NumberUtils.isPositiveInfinity(path.maxDistanceFlat(PointUtils.toPoint(cursorLocation),PointUtils.toPoint(currentLocation),context.getScale()))){
                return true;
            }

            cursorLocation = currentLocation;
            if(guardToken!=null){
                break;
            }
        }
        // endregion

        result = false;
        return result;
    }
}
