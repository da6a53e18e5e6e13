/*
 * Paints a dot grid: for each index pair in a tile's inclusive range it places a point at the
 * source offset plus index times spacing, maps it to view coordinates and fills a small square
 * centred there.
 */
package app.view;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.Point;

final class DotGridPainter extends AbstractTiledLayer
{
   /**
    * Reused by every fillDot call to avoid allocating a rectangle per dot.
    */
   private final Rectangle2D rect = new Rectangle2D.Double();

   @Override
   public @Nonnull GridStyle getTileProvider()
   {
      return GridStyle.DOTS;
   }

   @Override
   protected void drawTile(RenderContext ctx, Graphics2D g, Bounds tileBounds, int tXFrom, int tYFrom, int tXTo,
         int tYTo)
   {
      final double dx = getTileSource().getHorizontalSpacing();
      final double dy = getTileSource().getVerticalSpacing();
      final Point start = getTileSource().getOffset();
      // Both index bounds are inclusive, so tXFrom 2 and tXTo 4 draw three columns.
      for (int tx = tXFrom; tx <= tXTo; tx++)
      {
         for (int ty = tYFrom; ty <= tYTo; ty++)
         {
            Point point = new Point(start.getX() + tx * dx, start.getY() + ty * dy);
            fillDot(g, ctx.toViewPoint(point));
         }
      }
   }

   private void fillDot(Graphics2D g, Point point2)
   {
      // Shifting the corner by one centres the 2 by 2 square, e.g. view point (10, 20) fills 9..11
      // by 19..21.
      rect.setRect(point2.getX() - 1, point2.getY() - 1, 2, 2);
      g.fill(rect);
   }
}
