/*
 * Extends MoveInputMode so that, while a drag runs, the snap handler is swapped for the
 * FigureHandle of the route found under the last event location. The previous handler is kept in
 * routeHelper and restored when the drag is cancelled or aborted. An abort also clears any
 * DualListModel in the context and, for a CanvasLike view, resets its content bounds with empty
 * Insets.
 */
package app.view.input;

import java.util.function.Function;

import javax.annotation.Nonnull;

import app.binding.Node2;
import app.geometry.Insets;
import app.geometry.Point;
import app.util.Stream2;
import app.view.CanvasLike;
import app.view.DualListModel;

public class RouteEditTool extends MoveInputMode {
    /**
     * Helper for route tool.
     */
    private FigureHandle routeHelper;

    @Override
    protected void fireDragCancelled(ContextHolder holder) {
        super.fireDragCancelled(holder);
        setSnapHandler(routeHelper);
    }

    @Override
    protected void fireDragStarted(ContextHolder holder) {
        // find the route at the view location and use its helper while dragging
        NodeLink link = findRouteAt(getContextView().getLastEventLocation());
        if (link != null) {
            FigureHandle handle = link.getNode().lookup(FigureHandle.class);
            if (handle != null) {
                // Saves the current handler before replacing it, so the cancel and abort paths can
                // put it back.
                this.routeHelper = getSnapHandler();
                setSnapHandler(handle);
            }
        }
        super.fireDragStarted(holder);
    }

    @Override
    protected void fireDragAborted(ContextHolder holder) {
        super.fireDragAborted(holder);
        boolean chkSegment = FeatureFlags.isCheckAlignments();
        setSnapHandler(routeHelper);
        DualListModel focus = holder.getContext().lookup(DualListModel.class);
        if (focus != null) {
            focus.clear();
            // With the check-alignments flag on and a selection model present, the method returns
            // before the canvas content bounds are reset.
            if (chkSegment) {
                return;
            }
        }
        if (getContextView() instanceof CanvasLike) {
            ((CanvasLike) getContextView()).updateContentBounds(new Insets());
        }
    }

    private NodeLink findRouteAt(@Nonnull Point caretView0) {
        // Null when no handler node lies under the point, in which case no route is found.
        Node2 node = TableEditorInputMode.findHandler(getContextView(), getContext(), caretView0);
        if (node != null) {
            CellIterable provider = node.lookup(CellIterable.class);
            ToolContext ec = createSnapContext();
            if (provider != null) {
                // Picks the first link whose owner flags share the HEADER bit; null when none
                // match or the provider yields no cells.
                return Stream2.firstMatchOrNull(provider.cells(ec, caretView0, node), new Function<NodeLink, Boolean>() {
                    @Override
                    public Boolean apply(NodeLink link) {
                        return !CellFlag.NONE.equals(link.getOwner().and(CellFlag.HEADER));
                    }
                });
            }
        }
        return null;
    }
}
