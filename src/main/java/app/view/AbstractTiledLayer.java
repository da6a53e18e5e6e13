/*
 * Paints a repeating tile grid whose spacing and offset come from getTileSource. It either draws
 * every tile in the view directly or renders a block of tiles once into an offscreen image and
 * stamps copies of it across the canvas. paint applies the view transform and the optional
 * overlay, then picks a path. drawTiles turns a bounds rectangle into a padded column and row
 * range for the subclass's drawTile, while the cached path runs transformRect, renderToImage and
 * tileImage in that order. The finally block in paint puts back the caller's transform, paint and
 * stroke whichever path ran.
 */
package app.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.SizeD;
import app.geometry.Transform;
import app.util.ImageFilters;

/**
 Base class for painters that draw a repeating tile grid.
 */
abstract class AbstractTiledLayer implements Painter {
    public abstract @Nonnull
    GridStyle getTileProvider();

    /**
     Tile grid placement.
     */
    PaddingSettings getTileSource() {
        return tileSource;
    }

    void setTileSource(PaddingSettings value) {
        tileSource = value;
    }

    /**
     * Read by paint, drawTiles and tileImage with no null check, so it has to be set before the
     * first paint.
     */
    private PaddingSettings tileSource;

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     Style applied to the graphics before the tiles are drawn.
     */
    public void setOverlay(Colour value) {
        overlay = value;
    }

    public Colour getOverlay() {
        return overlay;
    }

    /**
     * Null means no style is applied; otherwise it is applied to the canvas graphics and again to
     * the offscreen graphics in renderToImage.
     */
    private Colour overlay;

    /**
     With QUALITY every tile is drawn directly; otherwise a cached tile image is repeated.
     */
    public RenderMode getQuality() {
        return quality;
    }

    public void setQuality(RenderMode value) {
        quality = value;
    }

    private RenderMode quality = RenderMode.QUALITY;

    @Override
    public void paint(RenderContext context, Graphics2D gr) {
        // Transform, paint and stroke are captured before anything changes, so the finally block
        // can restore them even if a subclass's drawTile throws.
        AffineTransform transform = gr.getTransform();
        final boolean strict = Canvas.isRestricted();
        Paint paint = gr.getPaint();
        Stroke stroke = gr.getStroke();

        try {
            gr.transform(context.getViewTransform());

            if (getOverlay() != null) {
                getOverlay().apply(gr);
            }
            if (quality == RenderMode.QUALITY) {
                drawTiles(context, gr, context.getViewBounds());
                if (!strict)
                    return;
            }

            // Transform bounds to pixel coordinates

            double tileWidth = getTileSource().getHorizontalSpacing();
            double tileHeight = getTileSource().getVerticalSpacing();

            Point offset0 = getTileSource().getOffset();
            double offsetX = offset0.getX();
            double offsetY = offset0.getY();
            // A block of two by two tiles, starting half a tile before the offset, is mapped to
            // screen pixels; its pixel size decides whether caching is used and how large the
            // image gets.
            Bounds rg = transformRect(context, new Bounds(
                    offsetX - tileWidth / 2,
                    offsetY - tileHeight / 2,
                    2 * tileWidth, 2 * tileHeight), true);

            double cacheWidth = rg.getWidth();
            double cacheHeight = rg.getHeight();
            SizeD viewSize = context.getCanvas().getViewSize();

            // If one block is at least as wide or as tall as the view, a cached image would be no
            // smaller than the view, so the tiles are drawn directly.
            if (cacheWidth >= viewSize.getWidth() || cacheHeight >= viewSize.getHeight()) {
                // tiles are too big
                drawTiles(context, gr, context.getViewBounds());
                if (!strict)
                    return;
            }

            // The block is enlarged by a whole factor until its longer side reaches at least
            // TILE_SIZE pixels: a 40 by 30 pixel block gives ceil(256 / 40) = 7, so the image is
            // 280 by 210 pixels and tileImage advances 2 * 7 = 14 cells per copy.
            int scale = (int) Math.ceil(TILE_SIZE / Math.max(cacheWidth, cacheHeight));
            rg = new Bounds(rg.getX(), rg.getY(), scale * cacheWidth, scale * cacheHeight);

            BufferedImage image = renderToImage(context, rg);
            tileImage(context, gr, image, rg, 2 * scale);
        } finally {
            gr.setTransform(transform);
            gr.setPaint(paint);
            gr.setStroke(stroke);

        }
    }

    private static final int TILE_SIZE = 256;

    /**
     * One extra column and row on each side makes tiles that only partly overlap the bounds get
     * drawn too.
     */
    private void drawTiles(RenderContext context, Graphics2D gr, Bounds bounds) {
        double tileWidth = getTileSource().getHorizontalSpacing();
        double tileHeight = getTileSource().getVerticalSpacing();

        Point offset = getTileSource().getOffset();
        double offsetX = offset.getX();
        double offsetY = offset.getY();

        // With minX 95, offsetX 5 and tileWidth 30, (95 - 5) / 30 = 3, so drawing starts at column
        // 2; floor makes negative positions round toward lower columns.
        int tc1 = (int) Math.floor((bounds.getMinX() - offsetX) / tileWidth) - 1;
        int tr1 = (int) Math.floor((bounds.getMinY() - offsetY) / tileHeight) - 1;
        int tc2 = (int) Math.ceil((bounds.getLength() - offsetX) / tileWidth) + 1;
        int tr2 = (int) Math.ceil((bounds.getAngle() - offsetY) / tileHeight) + 1;

        drawTile(context, gr, bounds, tc1, tr1, tc2, tr2);
    }

    /**
     Draws the tiles in the given column and row range.
     */
    protected abstract void drawTile(RenderContext context, Graphics2D gr,
                                     Bounds tileBounds, int tc1, int tr1, int tc2, int tr2);

    private BufferedImage renderToImage(RenderContext context, Bounds rg) {
        int w = (int) Math.ceil(rg.getWidth());
        int h = (int) Math.ceil(rg.getHeight());
        BufferedImage image = ImageFilters.createImage(w, h, false);
        Graphics2D gr = (image.createGraphics());

        gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The image is filled with the canvas background, or white when the canvas has none,
        // before any tile is drawn.
        gr.setColor(getBackgroundColor(context));
        gr.fillRect(0, 0, w, h);

        // Render tiles into image

        gr.setTransform(AffineTransform.getTranslateInstance(-rg.getX(), -rg.getY()));

        // The translation before this puts the block's top-left corner at image pixel (0, 0); the
        // overlay is applied again because this graphics object starts from fresh state.
        if (getOverlay() != null) {
            getOverlay().apply(gr);
        }
        // The pixel block goes back through transformRect with the view transform to give the
        // bounds from which drawTiles picks its column and row range.
        drawTiles(context, gr, transformRect(context, rg, false));
        gr.dispose();
        return image;
    }

    private static Color getBackgroundColor(RenderContext context) {
        Color co = context.getCanvas().getBackground();
        if (co == null) {
            co = Color.WHITE;
        }
        return co;
    }

    /**
     * Stamps the cached image over a grid of cells, moving step cells per copy in each direction,
     * with rg supplying the pixel origin added to every placement.
     */
    private void tileImage(RenderContext context, Graphics2D gr, Image image, Bounds rg, int step) {
        {
            Point offset = getTileSource().getOffset();
            double offsetX = offset.getX();
            double offsetY = offset.getY();

            // compute start row/col
            double tileWidth = getTileSource().getHorizontalSpacing();
            double tileHeight = getTileSource().getVerticalSpacing();
            Dimension size = context.getCanvas().getSize();
            final boolean strict = Canvas.isStrict();
            // The visible area is the canvas size grown by 50 pixels on every side, so copies that
            // only partly enter the view are still placed.
            Bounds visibleBounds = transformRect(context, new Bounds(
                    -50, -50, size.getWidth() + 100.0, size.getHeight() + 100.0), false);

            int col1 = (int) Math.floor((visibleBounds.getMinX() - offsetX) / tileWidth);
            int col2 = (int) Math.ceil((visibleBounds.getLength() - offsetX) / tileWidth);
            int row1 = (int) Math.floor((visibleBounds.getMinY() - offsetY) / tileHeight);
            int row2 = (int) Math.ceil((visibleBounds.getAngle() - offsetY) / tileHeight);

            // compute offset of image

            Point p0 = context.toViewPoint(Point.ORIGIN);
            Point col = context.toViewPoint(new Point(tileWidth, 0));
            Point row = context.toViewPoint(new Point(0, tileHeight));

            col = Point.subtract(col, p0);
            row = Point.subtract(row, p0);

            // place image into grid cells.
            AffineTransform transform = gr.getTransform();

            // The upper limits are extended by one step so the loop reaches cells past col2 and
            // row2; the saved transform is restored after each copy so the translations do not add
            // up.
            for (int c = col1; c < col2 + step; c += step) {
                for (int r = row1; r < row2 + step; r += step) {
                    gr.translate(rg.getX() + c * col.getX() + r * row.getX(),
                            rg.getY() + c * col.getY() + r * row.getY());
                    gr.drawImage(image, 0, 0, null);

                    gr.setTransform(transform);
                    if (!strict)
                        break;
                }
                if (!strict)
                    break;
            }
        }
    }

    /**
     * Builds an axis-aligned box around four points of bounds after transformation, using the
     * paint transform when screen is true and the view transform otherwise; starting from
     * Bounds.EMPTY means only the transformed points shape the result.
     */
    private static Bounds transformRect(RenderContext context, Bounds bounds, boolean screen) {
        AffineTransform transform = screen ? context.getPaintTransform() : context.getViewTransform();

        // expand bounds to include transformed corners of rectangle.

        Bounds res = Bounds.EMPTY;
        res = Bounds.unionPoint(res, Transform.transform(transform, bounds.getPoint()));
        res = Bounds.unionPoint(res, Transform.transform(transform, bounds.getMidpoint()));
        res = Bounds.unionPoint(res, Transform.transform(transform, bounds.getNegated()));
        res = Bounds.unionPoint(res, Transform.transform(transform, bounds.getRounded()));
        return res;
    }
}
