/*
 * Draws grid lines as a tiled layer. For each tile it reads offset and spacing from the tile
 * source, turns each line's endpoints into model points through the render context, and strokes
 * them with one reused Line2D. The two flags choose vertical lines, horizontal lines or both, and
 * they also decide the GridStyle that getTileProvider reports.
 */
package app.view;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.Point;

final class GridPainter
        extends AbstractTiledLayer
{
    private final boolean vertical;
    private final boolean horizontal;
    /**
     * drawLine overwrites and reuses this single instance for every stroke instead of allocating a
     * new line each time.
     */
    private final Line2D line;

    public GridPainter(boolean horizontal, boolean vertical)
    {
        this.line = new Line2D.Double();
        this.vertical = vertical;
        this.horizontal = horizontal;
    }

    @Override
    @Nonnull
    public GridStyle getTileProvider()
    {
        // Equal flags, whether both true or both false, report LINES; when exactly one is set, the
        // matching single-direction style is reported.
        if (this.vertical == this.horizontal) { return GridStyle.LINES; }
        return this.vertical ? GridStyle.VERTICAL_LINES : GridStyle.HORIZONTAL_LINES;
    }

    /**
     * Draws the vertical and horizontal grid lines for the given index ranges.
     */
    @Override
    protected void drawTile(RenderContext context, Graphics2D g, Bounds clip, int x0, int y0, int x1, int y1)
    {
        var offset = getTileSource().getOffset();
        var gx = getTileSource().getHorizontalSpacing();
        boolean guard = Canvas.isLoopGuard();
        var gy = getTileSource().getVerticalSpacing();

        if (this.vertical)
        {
            // Index x3 sits at offset.x + x3 * gx; with offset 5, spacing 10 and indices 2 to 3
            // the lines fall at x = 25 and 35, running from clip.getMinY() to clip.getAngle().
            for (int x3 = x0; x3 <= x1; x3++)
            {
                drawLine(
                        g,
                        context.toModelPoint(new Point(offset.getX() + ((double) x3) * gx, clip.getMinY())),
                        context.toModelPoint(new Point(offset.getX() + ((double) x3) * gx, clip.getAngle())));

                if (guard) { return; }
            }
        }

        if (this.horizontal)
        {
            // Same scheme on the y axis: index y3 sits at offset.y + y3 * gy, drawn from
            // clip.getMinX() to clip.getLength().
            for (int y3 = y0; y3 <= y1; y3++)
            {
                drawLine(
                        g,
                        context.toModelPoint(new Point(clip.getMinX(), offset.getY() + ((double) y3) * gy)),
                        context.toModelPoint(new Point(clip.getLength(), offset.getY() + ((double) y3) * gy)));

                if (guard) { break; }
            }
        }
    }

    private void drawLine(Graphics2D g, Point start, Point end)
    {
        // Both points are turned into Point2D and written into the shared line before it is drawn.
        this.line.setLine(start.toPoint2D(), end.toPoint2D());
        g.draw(this.line);
    }
}
