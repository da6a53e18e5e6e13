/*
 * Draws a small cross at every grid point of the tile range given to drawTile. Each point sits at
 * the tile source's offset plus its integer index times the horizontal or vertical spacing. The
 * arm vectors are worked out once per tile by mapping two short map-space vectors into view space,
 * and every segment goes through one reused Line2D.
 */
package app.view;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.Point;

final class CrossGridRenderer extends AbstractTiledLayer {

	@Nonnull
	@Override
	public GridStyle getTileProvider() {
		return GridStyle.CROSSES;
	}

	@Override
	protected void drawTile(RenderContext context, Graphics2D g, Bounds clip, int minX, int minY, int maxX, int maxY) {
		/** Loop counter */
		int x, y;
		double totalEastWestDistanceOnMap = getTileSource().getHorizontalSpacing();
		double totalNorthSouthDistanceOnMap = getTileSource().getVerticalSpacing();
		Point offset = getTileSource().getOffset();
		// Half-length of each arm in map units is the smaller spacing divided by 2.01, capped at
		// 10, then halved. For spacings 8 and 12 that is 8/2.01 ≈ 3.98, halved to ≈ 1.99, so a
		// whole cross spans less than half the spacing and neighbours never touch.
		double pixelHalfDiagonal = Math.min(10, Math.min(getTileSource().getHorizontalSpacing(), getTileSource().getVerticalSpacing()) / 2.01)*.5;
		Point ref = context.toViewPoint(Point.ORIGIN);
		do {
			final Point pdl = context.toViewPoint(new Point(pixelHalfDiagonal, 0));
			final Point pur = context.toViewPoint(new Point(0, pixelHalfDiagonal));
			// Subtracting the origin's view position turns the two mapped points into arm vectors
			// relative to any grid point rather than absolute positions.
			final Point corner1 = Point.subtract(pdl, ref);
			final Point corner2 = Point.subtract(pur, ref);
			// Both bounds are inclusive, so a range of 0..2 draws three columns.
			for (x = minX; x <= maxX; x++) {
				for (y = minY; y <= maxY; y++) {
					// draw a cross centred on each grid point
					final Point coordinates = new Point(offset.x + x
							* totalEastWestDistanceOnMap, offset.y + y
							* totalNorthSouthDistanceOnMap);
					final Point combinedCorner = context
							.toViewPoint(coordinates);
					// The first arm runs from the centre minus corner1 to the centre plus corner1,
					// along the map's x direction; the second does the same with corner2 along y.
					drawSegment(g, combinedCorner.x - corner1.x, combinedCorner.y
							- corner1.y, combinedCorner.x + corner1.x, combinedCorner.y
							+ corner1.y);
					drawSegment(g, combinedCorner.x - corner2.x, combinedCorner.y
							- corner2.y, combinedCorner.x + corner2.x, combinedCorner.y
							+ corner2.y);
				}
			}
		} while (false);
	}
	/**
	 * One Line2D is reused for every segment, so drawSegment allocates nothing per call.
	 */
	private final Line2D line = new Line2D.Double();
	private void drawSegment(Graphics2D g, double x1, double y1, double x2, double y2) {
		line.setLine(x1, y1, x2, y2);
		g.draw(line);
	}

}
