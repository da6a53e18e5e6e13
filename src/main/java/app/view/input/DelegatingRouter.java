package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.PointView;

/**
 * Updates tool bounds before applying to target tool.
 */
public abstract class DelegatingRouter implements DragHandler {
    private final DragHandler inner;
    // bounds last passed to the inner handler
    private Bounds cachedRect = new Bounds();

    protected DelegatingRouter(@Nonnull DragHandler inner) {
        this.inner = inner;
    }

    @Nonnull
    protected final DragHandler getInner() {
        return inner;
    }

    @Override
    public final PointView getTool() {
        return inner.getTool();
    }

    @Override
    public final void onAttach(ToolContext context) {
        // The inner handler is attached first so that its tool reports current bounds to the
        // cache.
        inner.onAttach(context);
        cachedRect = Geometry.toRect(inner.getTool());
        onStageInit(context, cachedRect);
    }

    @Override
    public final void onMove(ToolContext context, @Nonnull Bounds oldBounds, @Nonnull Bounds newBounds) {
        // let the subclass adjust the bounds before passing them on
        Bounds r2 = computeRoute(context, oldBounds, newBounds);
        inner.onMove(context, oldBounds, r2);
        cachedRect = r2;
        afterRouteUpdate(context, oldBounds, cachedRect);
    }

    /**
     * Builds or updates route.
     *
     * @param context    tool context
     * @param oldBounds  initial rect of the figure
     * @param inputBounds input moved rect
     * @return calculated bounds
     */
    @Nonnull
    protected abstract Bounds computeRoute(@Nonnull ToolContext context, @Nonnull Bounds oldBounds, @Nonnull Bounds inputBounds);

    /**
     * These entry points are final so that subclasses cannot skip delegation to the inner handler.
     */
    @Override
    public final void onPress(ToolContext context, @Nonnull Bounds bounds) {
        inner.onPress(context, bounds);
        onStageRefresh(context, bounds);
    }

    /**
     * Called after the inner handler has been moved.
     *
     * @param context    tool context
     * @param oldBounds  original bounds
     * @param routeBounds effective bounds
     */
    protected void afterRouteUpdate(@Nonnull ToolContext context, @Nonnull Bounds oldBounds, @Nonnull Bounds routeBounds) {
    }

    /**
     * Called from {@link #onAttach(ToolContext)}.
     *
     * @param context tool context
     * @param bounds  initial start-edit bounds
     */
    protected void onStageInit(@Nonnull ToolContext context, @Nonnull Bounds bounds) {
    }

    /**
     * Called after the inner handler's press.
     *
     * @param context     tool context
     * @param refreshRect refresh rect
     */
    protected void onStageRefresh(@Nonnull ToolContext context, @Nonnull Bounds refreshRect) {
    }

    /**
     * Called after the inner handler's drag.
     *
     * @param context        tool context
     * @param initialBounds   initial bounds
     * @param newBounds effective bounds
     */
    protected void onStageCompleted(@Nonnull ToolContext context, @Nonnull Bounds initialBounds, @Nonnull Bounds newBounds) {
    }

    @Override
    public final void onDrag(ToolContext context, @Nonnull Bounds initialBounds, @Nonnull Bounds newBounds) {
        // The incoming new bounds are ignored in favour of the cached adjusted bounds.
        inner.onDrag(context, initialBounds, cachedRect);
        onStageCompleted(context, initialBounds, cachedRect);
    }
}
