/*
 * A Brush that paints a grid-shaped snap region centred on position, drawn by a ViewportLimiter
 * stored as a client property on the canvas component. createNode builds a RenderGroup carrying
 * the model transform with one child from route. updateNode reuses that group and lets routeFrom
 * update the child, and falls back to createNode when the limiter is missing or the painter has
 * another shape.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.SizeD;
import app.view.Brush;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ViewportLimiter;

/**
 * Builds snap-region around the node.
 *
 * @param <T> data model type
 */
final class SnapRegionBuilder<T> implements Brush {
    private final MoveConstraint<T> nodeBounds;
    private Point position;
    /**
     * Target total extent in model units, from which the number of grid cells is derived.
     */
    private double maxCellSize = 80;

    public SnapRegionBuilder(MoveConstraint<T> nodeBounds, @Nonnull Point position) {
        this.nodeBounds = nodeBounds;
        this.position = position;
    }

    @Override
    public final Painter createNode(RenderContext context) {
        ViewportLimiter linker = (ViewportLimiter) context.getCanvas().getCanvasComponent().getClientProperty(Candidate.snapToGridKey);
        if (linker == null) {
            // With no limiter registered on the canvas nothing is painted.
            return null;
        }
        RenderGroup group = new RenderGroup();
        Bounds bounds = computeCellRect(context);
        applyViewBounds(context, group);
        Painter painter = linker.route(context, bounds, position);
        group.getChildren().add(painter);
        return group;
    }

    @Override
    public final Painter updateNode(RenderContext context, Painter painter) {
        ViewportLimiter linker = (ViewportLimiter) context.getCanvas().getCanvasComponent().getClientProperty(Candidate.snapToGridKey);
        if (linker == null || !(painter instanceof RenderGroup) || ((RenderGroup) painter).getChildren().size() != 1) {
            return createNode(context);
        }
        RenderGroup group = (RenderGroup) painter;
        Painter child = group.getChildren().get(0);
        Bounds bounds = computeCellRect(context);
        applyViewBounds(context, group);
        Painter replacement = linker.routeFrom(context, child, bounds, position);
        // The group is changed only when routeFrom returns a different painter than the one it was
        // given.
        if (child != replacement) {
            group.getChildren().remove(child);
            group.getChildren().add(replacement);
        }
        return group;
    }

    // calculates cell rect
    private Bounds computeCellRect(RenderContext context) {
        double originX = position.getX();
        double originY = position.getY();
        // The constraint's minimum serves as the half-width and its maximum as the half-height of
        // one cell, measured in view units before conversion.
        double width = nodeBounds.getMinimum();
        double height = nodeBounds.getMaximum();
        Point p1 = context.toModelPoint(new Point(originX - width, originY - height));
        Point p2 = context.toModelPoint(new Point(originX + width, originY + height));
        double cellWidth = p2.getX() - p1.getX();
        double cellHeight = p2.getY() - p1.getY();
        double minCellSize = Math.min(cellWidth, cellHeight);
        // Example with an identity transform: position (100,100), minimum 5, maximum 10 gives p1
        // (95,90), p2 (105,110), a 10 by 20 cell, gridCount 1 + 80/10 = 9, so the result starts at
        // (55,10) with size 90 by 180, centred on the single cell.
        int gridCount = 1 + (int) (maxCellSize / minCellSize);
        return new Bounds(new Point(p1.getX() - (gridCount - 1) * cellWidth / 2, p1.getY() - (gridCount - 1) * cellHeight / 2),
                new SizeD(gridCount * cellWidth, gridCount * cellHeight));
    }

    private static void applyViewBounds(RenderContext context, RenderGroup group) {
        group.setTransform(context.getModelTransform());
    }
}
