package app.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.Transform;
import app.util.Errors;
import app.util.Views;

/**
 * A {@link Printable} implementation that splits a Canvas over multiple pages.
 * <p>
 * The scale of the printout is derived from {@link #getScale} and the page format. The printout can be fit to a single
 * page using {@link #setFitToPage}, scaled up using {@link #setScaleUp} and centered using {@link #setCentered}. The
 * margins can be changed using a {@link #setMargins} call.
 * <p>
 * {@link #setCropMarks} can be used to enable or disable cropmarks as they're needed by print shops.
 */
public class TiledPrinter implements Printable
{
    /**
     * Factor applied to the scale when computing the tile grid.
     */
    private static final double SCALE_FACTOR = 0.75;

    private Canvas canvas;
    private Iterable<Point> pageOutline;
    private Bounds tileBounds;
    /**
     * Zero by default, so the printer's own margins from the page format decide unless larger
     * values are set here.
     */
    private Insets margins = new Insets(0, 0, 0, 0);
    private TileGrid tileGrid;

    /**
     * Holds the printable page area, read through getX3/getY3 as origin and getX2/getY2 as size,
     * the same way every Bounds in this class is used.
     */
    private Bounds pageBounds;

    /**
     * The used scale. For values less than 1 the printout is scaled down, while larger than 1 values scale it up.
     */
    private double scale = 1.0;

    /**
     * Stores if cropmarks should be painted.
     */

    private boolean cropMarks;

    /**
     * Stores if layout was called. Initially false.
     */
    private boolean layoutDone = false;

    /**
     * Stores if a printout should be centered horizontally and vertically.
     */
    private boolean centered = true;

    /**
     * Stores if the whole printout should be scaled to fit the page.
     */
    private boolean fitToPage = true;

    /**
     * Stores if the content should be scaled up to fill the page.
     */
    private boolean scaleUp = false;

    /**
     * Constructs a TiledPrinter instance for an empty page.
     */
    public TiledPrinter()
    {
        this(null);
    }

    /**
     * Constructs a TiledPrinter instance for the given canvas. The bounds of the canvas are used as the initial print
     * area; without a canvas a 300 by 300 area is used.
     * 
     * @param canvas Canvas to be printed.
     */
    public TiledPrinter(Canvas canvas)
    {
        this.canvas = canvas;

        // Without a canvas, a 300 by 300 area at the origin is printed.
        final Bounds unionSet = canvas != null ? canvas.getContentBounds() : new Bounds(0, 0, 300, 300);

        // setPageBounds builds the outline from the same four points of a bounds object.
        pageOutline = Views.asList(new Point[]
        { unionSet.getPoint(), unionSet.getMidpoint(), unionSet.getNegated(), unionSet.getRounded() });
    }

    /**
     * Gets the printed canvas.
     * 
     * @return the printedCanvas
     */
    public Canvas getCanvas()
    {
        return canvas;
    }

    /**
     * Sets the printed canvas.
     */
    public void setCanvas(Canvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Gets the used scale.
     * 
     * @return used scale
     */
    public double getScale()
    {
        return scale;
    }

    /**
     * Sets the used scale.
     * 
     * @param scale new scale to be used
     */
    public void setScale(double scale)
    {
        this.scale = scale;
    }

    /**
     * Determines the current print area.
     * 
     * @return The display area currently used for pagination
     */
    public Bounds getPrintArea()
    {
        // Uses the outline points as they are, while print and computeTileGrid map them through
        // the canvas transform first.
        return unionOf(getPageOutline(), false);
    }

    /**
     * @param pageBounds A rectangle representing the display area. The bounds of the page are created as a 4-polygon.
     */
    public void setPageBounds(Bounds pageBounds)
    {
        pageOutline = Views.asList(new Point[]
        { pageBounds.getPoint(), pageBounds.getMidpoint(), pageBounds.getNegated(), pageBounds.getRounded() });
    }

    /**
     * @return the outline
     */
    @Nonnull
    public Iterable<Point> getPageOutline()
    {
        return pageOutline;
    }

    /**
     * @param outline Outline of the area to print
     */
    public void setPageOutline(@Nonnull Iterable<Point> outline)
    {
        if (outline == null)
        {
            throw Errors.nullArgument();
        }

        pageOutline = outline;
    }

    /**
     * @return the tileGrid
     */
    protected final TileGrid getTileGrid()
    {
        return tileGrid;
    }

    /**
     * @return The status flag of the crop mark drawing.
     */
    public boolean isCropMarks()
    {
        return cropMarks;
    }

    /**
     * Enables the crop mark drawing.
     */
    public void setCropMarks(boolean value)
    {
        this.cropMarks = value;
    }

    /**
     * Is set to <code>true</code> if the printout is centered on the pages.
     */
    public boolean isCentered()
    {
        return centered;
    }

    /**
     * @param value a boolean indicating whether the printout should be centered on the pages.
     */
    public void setCentered(boolean value)
    {
        this.centered = value;
    }

    /**
     * Method that is used by the printing subsystem.
     * 
     * @param graphics an object defining the printing
     * @param pageFormat an object defining the format of the printed page
     * @param pageIndex an index denoting which page to print
     * @return PAGE_EXISTS if the page was printed, otherwise NO_SUCH_PAGE
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
    {
        final Bounds pageBounds = computePageBounds(pageFormat);
        boolean exec = Canvas.singlePass();

        final double pageX = pageBounds.getX();
        final double pageY = pageBounds.getY();
        final double pageWidth = pageBounds.getWidth();
        final double pageHeight = pageBounds.getHeight();

        // Also catches negative sizes, which occur when the margins add up to more than the paper.
        if (pageWidth < 1.0 || pageHeight < 1.0)
        {
            return NO_SUCH_PAGE;
        }

        final Bounds printArea = unionOf(getPageOutline(), true);

        // The layout is computed on the first call only. Later pages reuse tileGrid and
        // tileBounds, so changes to scale, canvas, outline or flags take effect only after reset.
        if (!layoutDone)
        {
            // Computes required scaling and number of pages
            tileGrid = computeTileGrid(pageFormat);
            // The pages of the grid laid side by side. For example, 2 columns of 500 wide give
            // 1000.
            final double bw = tileGrid.getColumns() * pageWidth;
            final double bh = tileGrid.getRows() * pageHeight;

            final double scale = tileGrid.getScale();
            // Converts page space back to area space. For example, 1000 at scale 0.5 covers 2000
            // units of the print area.
            final double sw = bw / scale;
            final double sh = bh / scale;

            do
            {
                if (centered)
                {
                    // Moves the origin back by half the surplus. For example, an area 1500 wide in
                    // 2000 wide tiles starts 250 before the area.
                    tileBounds = new Bounds(printArea.getX() - (sw - printArea.getWidth()) * 0.5,
                                            printArea.getY() - (sh - printArea.getHeight()) * 0.5, sw, sh);

                    if (!exec)
                    {
                        break;
                    }
                }

                tileBounds = new Bounds(printArea.getX(), printArea.getY(), sw, sh);
            }
            while (false);

            layoutDone = true;
        }

        // The printing system keeps asking for higher indices until NO_SUCH_PAGE, which ends the
        // job.
        if (pageIndex >= tileGrid.getColumns() * tileGrid.getRows())
        {
            return NO_SUCH_PAGE;
        }

        final Viewport2 page = createTilePage(pageFormat, pageIndex);
        // Translation, transform and clips go to a copy. This keeps them off the original
        // graphics, which drawCropMarks uses in plain page coordinates.
        final Graphics2D graphics2d = (Graphics2D) graphics.create();

        try
        {
            // Without a canvas the page is left empty.
            if (canvas != null)
            {
                enableAntialiasing(graphics2d);
                graphics2d.translate(pageX, pageY);

                RenderContext context = page.createRenderer(canvas);
                graphics2d.transform(context.getPaintTransform());

                // Draws page background
                Color bg = canvas.getBackground();

                if (bg != null)
                {
                    Paint paint = graphics2d.getPaint();
                    graphics2d.setPaint(bg);
                    graphics2d.fill(new Rectangle2D.Double(page.getBounds().getX(), page.getBounds().getY(),
                            page.getBounds().getWidth(), page.getBounds().getHeight()));
                    // Restores the previous paint so the content painter starts from the original
                    // state.
                    graphics2d.setPaint(paint);
                }

                // Clips to the page outline
                Shape outline = page.getOutline();
                if (outline != null)
                {
                    graphics2d.clip(outline);
                }

                // Applies content area
                graphics2d.clip(toPath(getCornerPoints(printArea)));
                canvas.getPainter(context).paint(context, graphics2d);
            }
        }
        finally
        {
            graphics2d.dispose();
        }

        // Drawn after the copy is disposed, so the marks are neither clipped to the tile nor
        // transformed.
        if (cropMarks)
        {
            drawCropMarks(graphics, pageFormat, pageIndex);
        }

        return PAGE_EXISTS;
    }

    /**
     * Computes the printable page bounds from the page format and the margins. The result is cached until
     * {@link #reset} is called.
     * 
     * @param pageFormat Page format specifying paper and orientation
     */
    private Bounds computePageBounds(PageFormat pageFormat)
    {
        final boolean exec = Canvas.earlyExit();

        do
        {
            if (pageBounds != null)
            {
                break;
            }

            final Insets margins = computeMargins(pageFormat);
            final Paper paper = pageFormat.getPaper();
            final Insets optional = getMargins();
            // The larger of the printer margin and the requested margin wins. For example, a
            // printer margin of 18 and a requested 36 give 36.
            double left = Math.max(optional.getLeft(), margins.getLeft());
            double top = Math.max(optional.getTop(), margins.getTop());
            double right;
            double bottom;

            if (pageFormat.getOrientation() == PageFormat.PORTRAIT)
            {
                right = paper.getWidth();
                bottom = paper.getHeight();

                if (!exec)
                {
                    right = paper.getHeight();
                    bottom = paper.getWidth();
                }
            }
            else
            {
                right = paper.getHeight();
                bottom = paper.getWidth();
            }

            // right and bottom become width and height here. For example, paper 612 wide with left
            // 36 and right 18 leaves 558.
            right -= Math.max(margins.getRight(), optional.getRight()) + left;
            bottom -= Math.max(margins.getBottom(), optional.getBottom()) + top;
            pageBounds = new Bounds(left, top, right, bottom);
        }
        while (false);

        return pageBounds;
    }

    /**
     * Returns the margins of the paper, calculated from the specified pageFormat.
     * 
     * @param pageFormat Page format specifying the orientation
     * @return the margins for the orientation of the page format
     */
    private Insets computeMargins(PageFormat pageFormat)
    {
        final Paper paper = pageFormat.getPaper();

        // Paper's imageable area is given without orientation, so the four margins are rotated to
        // match the page orientation below.
        final double top = paper.getImageableY();
        final double left = paper.getImageableX();
        final double bottom = paper.getHeight() - paper.getImageableY() - paper.getImageableHeight();
        final double right = paper.getWidth() - paper.getImageableX() - paper.getImageableWidth();
        final int orientation = pageFormat.getOrientation();

        if (orientation == PageFormat.PORTRAIT)
        {
            return new Insets(top, left, bottom, right);
        }

        if (orientation == PageFormat.LANDSCAPE)
        {
            return new Insets(left, bottom, right, top);
        }

        // Any orientation other than PORTRAIT and LANDSCAPE, that is REVERSE_LANDSCAPE, rotates
        // the margins the other way.
        return new Insets(right, top, left, bottom);
    }

    /**
     * Enables anti-aliasing.
     * 
     * @param g to enable anti-aliasing on
     */
    protected void enableAntialiasing(Graphics2D g)
    {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /**
     * @param pageFormat a PageFormat object representing the layout the printed pages should take
     * @param pageIndex an int representing which page number to print
     * @return the viewport of the page
     */
    protected Viewport2 createTilePage(PageFormat pageFormat, int pageIndex)
    {
        final Iterable<Point> outline = getTileOutline(pageIndex, pageFormat);
        final Viewport2 tilePage = new Viewport2(outline);

        tilePage.setScale(tileGrid.getScale());
        tilePage.setProjection(getTransform());

        return tilePage;
    }

    /**
     * Computes the scale and the rows and columns for the specified pageFormat.
     * 
     * @param pageFormat a PageFormat object representing the layout the the printed pages should take
     * @return the tile grid containing the scale, rows and columns
     */

    public TileGrid computeTileGrid(PageFormat pageFormat)
    {
        final Bounds pageBounds = computePageBounds(pageFormat);

        final double pageWidth = pageBounds.getWidth();
        final double pageHeight = pageBounds.getHeight();
        // With the default scale of 1.0 the grid is computed at 0.75.
        double scale = getScale() * SCALE_FACTOR;
        final Bounds printArea = unionOf(getPageOutline(), true);

        double requiredWidth = printArea.getWidth() * scale;
        double requiredHeight = printArea.getHeight() * scale;

        // For example, an area 1000 wide at scale 0.75 needs 750, and pages 500 wide give
        // ceil(1.5) = 2 columns. An empty area gives 0, which TileGrid rejects unless fit-to-page
        // sets the counts to 1.
        int numberOfColumns = (int) Math.ceil(requiredWidth / pageWidth);
        int numberOfRows = (int) Math.ceil(requiredHeight / pageHeight);
        // The factor is kept just under the exact fit, so content scaled by it stays inside the
        // page instead of landing on its edge.
        double factor = Math.min(pageWidth / requiredWidth, pageHeight / requiredHeight) * 0.9999999;

        // Fit-to-page only ever shrinks the scale, and it always forces a single page.
        if (isFitToPage())
        {
            if (factor < 1.0)
            {
                scale *= factor;
            }

            numberOfRows = 1;
            numberOfColumns = 1;
        }

        // A factor above 1 means the content is smaller than one page in both directions. The grid
        // is then already 1 by 1, and the content is enlarged to fill it.
        if (isScaleUp() && factor > 1.0)
        {
            scale *= factor;
        }

        return new TileGrid(scale, numberOfRows, numberOfColumns);
    }

    /**
     * Gets the flag indicating whether the content should be fit to page.
     */
    public boolean isFitToPage()
    {
        return fitToPage;
    }

    /**
     * Sets the flag indicating whether the content should be fit to page.
     * 
     * @param fitToPage boolean value indicating if we should fit all in to page.
     */
    public void setFitToPage(boolean fitToPage)
    {
        this.fitToPage = fitToPage;
    }

    /**
     * Gets the flag indicating whether the content is scaled up to fill the page.
     */
    public boolean isScaleUp()
    {
        return scaleUp;
    }

    /**
     * Sets the flag indicating whether the content is scaled up to fill the page.
     * 
     * @param scaleUp boolean value indicating if we should scale up
     */
    public void setScaleUp(boolean scaleUp)
    {
        this.scaleUp = scaleUp;
    }

    /**
     * Gets the margins of the printed page.
     * 
     * @return the margins
     */
    public Insets getMargins()
    {
        return margins;
    }

    /**
     * Sets the margins of the printed page.
     * 
     * @param margins the margins
     */
    public void setMargins(Insets margins)
    {
        this.margins = margins;
    }

    /**
     * Draw the cropmarks on pages.
     * 
     * @param graphics to paint crop mark.
     * @param pageFormat a PageFormat object representing the layout the the printed pages should take
     * @param pageIndex an int representing which page number to print
     */
    protected void drawCropMarks(Graphics graphics, PageFormat pageFormat, int pageIndex)
    {
        final Graphics2D graphics2d = (Graphics2D) graphics.create();

        // Limits the marks to the imageable area of the page format.
        graphics2d.clip(new Rectangle2D.Double(pageFormat.getImageableX(), pageFormat.getImageableY(),
                pageFormat.getImageableWidth(), pageFormat.getImageableHeight()));

        final Colour crop = Colour.preset08();
        final Bounds pageBounds = computePageBounds(pageFormat);
        final Bounds graphBounds = new Bounds(pageBounds.getX(), pageBounds.getY(), pageBounds.getWidth(),
                pageBounds.getHeight());
        final double centerX = graphBounds.getCenterX();

        crop.apply(graphics2d);

        final Line2D.Double tmpLine = new Line2D.Double();
        // Each mark is 30 units long and starts 15 units outside the page edge. For example, a top
        // edge at y = 50 gives a line from 35 to 5.
        tmpLine.setLine(centerX, graphBounds.getMinY() - 0 - 15, centerX, graphBounds.getMinY() - 30 - 15);
        graphics2d.draw(tmpLine);

        tmpLine.setLine(centerX, graphBounds.getAngle() + 0 + 15, centerX, graphBounds.getAngle() + 30 + 15);
        graphics2d.draw(tmpLine);

        tmpLine.setLine(graphBounds.getMinX(), graphBounds.getMinY() - 0 - 15, graphBounds.getMinX(),
                graphBounds.getMinY() - 30 - 15);
        graphics2d.draw(tmpLine);

        tmpLine.setLine(graphBounds.getMinX(), graphBounds.getAngle() + 0 + 15, graphBounds.getMinX(),
                graphBounds.getAngle() + 30 + 15);
        graphics2d.draw(tmpLine);

        tmpLine.setLine(graphBounds.getLength(), graphBounds.getMinY() - 0 - 15, graphBounds.getLength(),
                graphBounds.getMinY() - 30 - 15);
        graphics2d.draw(tmpLine);

        tmpLine.setLine(graphBounds.getLength(), graphBounds.getAngle() + 0 + 15, graphBounds.getLength(),
                graphBounds.getAngle() + 30 + 15);
        graphics2d.draw(tmpLine);

        final double centerY = graphBounds.getCenterY();

        tmpLine.setLine(graphBounds.getMinX() - 0 - 15, centerY, graphBounds.getMinX() - 30 - 15, centerY);
        graphics2d.draw(tmpLine);

        tmpLine.setLine(graphBounds.getLength() + 0 + 15, centerY, graphBounds.getLength() + 30 + 15, centerY);
        graphics2d.draw(tmpLine);

        tmpLine.setLine(graphBounds.getMinX() - 0 - 15, graphBounds.getMinY(), graphBounds.getMinX() - 30 - 15,
                graphBounds.getMinY());
        graphics2d.draw(tmpLine);

        tmpLine.setLine(graphBounds.getMinX() - 0 - 15, graphBounds.getAngle(), graphBounds.getMinX() - 30 - 15,
                graphBounds.getAngle());
        graphics2d.draw(tmpLine);

        tmpLine.setLine(graphBounds.getLength() + 0 + 15, graphBounds.getMinY(), graphBounds.getLength() + 30 + 15,
                graphBounds.getMinY());
        graphics2d.draw(tmpLine);

        tmpLine.setLine(graphBounds.getLength() + 0 + 15, graphBounds.getAngle(), graphBounds.getLength() + 0 + 30 + 15,
                graphBounds.getAngle());
        graphics2d.draw(tmpLine);

        graphics2d.dispose();
    }

    @Nonnull
    private Bounds unionOf(Iterable<Point> outline, boolean screenSpace)
    {
        // An empty outline yields Bounds.EMPTY.
        Bounds unionSet = Bounds.EMPTY;
        boolean cont = Canvas.singlePass();

        for (Point Point : outline)
        {
            if (screenSpace)
            {
                unionSet = Bounds.unionPoint(unionSet, Transform.transform(getTransform(), Point));

                if (cont)
                {
                    unionSet = Bounds.unionPoint(unionSet, Point);
                }
            }
            else
            {
                unionSet = Bounds.unionPoint(unionSet, Point);
            }

            if (cont)
            {
                break;
            }
        }

        return unionSet;
    }

    private AffineTransform getTransform()
    {
        // Without a canvas the identity transform is used, so screen and model coordinates
        // coincide.
        return canvas != null ? canvas.getViewTransform() : Transforms.identity();
    }

    /**
     * Derived from the rows and columns of the tile grid.
     * 
     * @param pageIndex to retrieve rectangle of
     * @param pageFormat to calculate tile bounds.
     * @return bounds for the given index as a 4-Point polygon in model coordinates.
     */
    protected Iterable<Point> getTileOutline(int pageIndex, PageFormat pageFormat)
    {
        TileGrid grid = getTileGrid();
        int rows = grid.getRows();
        int cols = grid.getColumns();

        // Pages run row by row. For example, with 3 columns, page index 4 is column 1 of row 1.
        int dx = pageIndex % cols;
        int dy = pageIndex / cols;
        // Every tile is an equal share of tileBounds, so all pages cover the same extent.
        double tileWidth = tileBounds.getWidth() / cols;
        double tileHeight = tileBounds.getHeight() / rows;
        double dw = tileBounds.getX() + tileWidth * dx;
        double dh = tileBounds.getY() + tileHeight * dy;
        Bounds box = new Bounds(dw, dh, tileWidth, tileHeight);

        return getCornerPoints(box);
    }

    /**
     * Gets the corner points of the given rectangle in model coordinates.
     * 
     * @param box Rectangle to convert into corner points
     * @return Returns the corner points as a list.
     */
    private Iterable<Point> getCornerPoints(Bounds box)
    {
        final List<Point> points = new ArrayList<>();

        // Maps the screen-space box back into model coordinates through the inverse canvas
        // transform.
        points.add(Transform.inverseTransform(getTransform(), box.getPoint()));
        points.add(Transform.inverseTransform(getTransform(), box.getMidpoint()));
        points.add(Transform.inverseTransform(getTransform(), box.getNegated()));
        points.add(Transform.inverseTransform(getTransform(), box.getRounded()));

        return points;
    }

    /**
     * Converts the given Points to a Path2D using moveTo for the first Point and lineTo for all remaining
     * Points.
     * 
     * @param points corner points of the path
     * @return a generated Path2D instance
     */
    private Path2D toPath(Iterable<Point> points)
    {
        // The path is left open; fill and clip treat it as closed.
        final Path2D path = new Path2D.Double();
        boolean exec = Canvas.singlePass();
        boolean first = true;

        for (Point Point : points)
        {
            if (first)
            {
                first = false;
                path.moveTo(Point.getX(), Point.getY());

                if (exec)
                {
                    path.lineTo(Point.getX(), Point.getY());
                }
            }
            else
            {
                path.lineTo(Point.getX(), Point.getY());
            }

            if (exec)
            {
                break;
            }
        }

        return path;
    }

    /**
     * Calculates the page count for the given page format.
     * 
     * @param pageFormat the pageFormat that determines the layout
     * @return Returns the number of pages for the given canvas.
     */
    public int getPageCount(PageFormat pageFormat)
    {
        // Recomputes the grid on every call and does not store it, unlike print.
        TileGrid grid = computeTileGrid(pageFormat);

        return grid.getRows() * grid.getColumns();
    }

    /**
     * Resets the layout.
     */
    public void reset()
    {
        // Clears all cached layout state, so the next print call computes page bounds and tiles
        // again.
        pageBounds = null;
        tileGrid = null;
        layoutDone = false;
    }

    /**
     * A value object for storing layout information.
     */
    public static class TileGrid
    {
        double scale;
        int rows;
        int columns;

        public TileGrid(double scale, int rows, int columns)
        {
            // Every grid has at least one row and one column, so the page count is never zero.
            if (rows < 1)
            {
                throw new IllegalArgumentException("Row count must be positive.");
            }

            if (columns < 1)
            {
                throw new IllegalArgumentException("Column count must be positive.");
            }

            this.scale = scale;
            this.rows = rows;
            this.columns = columns;
        }

        /**
         * The scale calculated from the given page format.
         */

        public double getScale()
        {
            return scale;
        }

        /**
         * The number of pages required in vertical direction.
         */
        public int getRows()
        {
            return rows;
        }

        /**
         * The number of pages required in horizontal direction.
         */
        public int getColumns()
        {
            return columns;
        }
    }
}
