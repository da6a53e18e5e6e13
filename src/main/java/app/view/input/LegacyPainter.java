package app.view.input;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import app.geometry.Point;
import app.util.Marker;
import app.util.Attributes;
import app.view.Colour;
import app.view.Painter;
import app.view.RenderContext;

/**
 * Layer responsible for drawing shapes which represent a specific style of snap lines.
 *
 */
@Deprecated
@Marker
public abstract class LegacyPainter implements Painter
{
    /**
     * Paints shapes associated with this style.
     *
     * @param transform
     *            transform handler.
     * @param visitor
     *            Visitor responsible for collecting new shapes that are then painted.
     */
    public abstract void paint(@Nonnull final RenderContext transform, @Nonnull final PrioritizedOperation visitor);

    /**
     * Transforms a geometry coordinate to view coordinate.
     *
     * @param model
     *            Host which version of transform to use.
     * @param x
     *            Horizontal coordinate, which will be transformed and returned.
     * @param y
     *            Vertical coordinate, which will be transformed and returned.
     * @return A transformed point.
     */
    @Nonnull
    final Point pointOf(@Nonnull final RenderContext model, final double x, final double y)
    {
        // Builds the model point from raw coordinates and lets the render context map it to view
        // space.
        return model.toViewPoint(new Point(x, y));
    }

    private Colour override;

    /**
     * Color used to draw representants of snap lines.
     *
     * @return Color used to draw affinity.
     */
    @Attributes(nullable = false, required = true)
    public final Colour getOverride()
    {
        return this.override;
    }

    /**
     * Color used to draw representants of snap lines.
     *
     * @param value
     *            Color used to draw affinity.
     */
    @Attributes(nullable = false, required = true)
    public final void setOverride(final Colour value)
    {
        this.override = value;
    }

    /**
     * Resolves the colour used for painting: the override if set, otherwise the component's client property.
     *
     * @param owner
     *            Owner that will query for colour.
     * @return The colour to paint shapes with, or null if none is available.
     */
    public Colour resolveHandler(final RenderContext owner)
    {
        // A set override always wins over the component's client property.
        if (this.getOverride() != null)
        {
            return this.getOverride();
        }

        // Only a Colour stored under Candidate.snapLinePenKey is used; a value of any other type
        // is treated as absent.
        final Object value = owner.getCanvas().getCanvasComponent().getClientProperty(Candidate.snapLinePenKey);
        if (value instanceof Colour)
        {
            return (Colour) value;
        }

        // Null makes paint draw nothing.
        return null;
    }

    /**
     * Creates shape of the line between two points.
     *
     * @param a
     *            Starting point of the line.
     * @param b
     *            End point of the line.
     * @return The line connecting specified points.
     */
    public static Shape line(final Point a, final Point b)
    {
        return new Line2D.Double(a.getX(), a.getY(), b.getX(), b.getY());
    }

    /**
     * Creates shape of the cross around the point.
     *
     * @param location
     *            Center of the cross shape.
     * @param radius
     *            Size of the cross.
     * @return Shape of the cross having desired size.
     */
    public static Shape cross(final Point location, final double radius)
    {
        // The arms run half the radius each way, so the cross spans the full radius. Location (10,
        // 10) with radius 8 gives diagonals (6, 6)-(14, 14) and (14, 6)-(6, 14).
        final double margin = 0.5 * radius;
        final Path2D.Double path = new Path2D.Double();
        path.moveTo(location.getX() - margin, location.getY() - margin);
        path.lineTo(location.getX() + margin, location.getY() + margin);
        path.moveTo(location.getX() + margin, location.getY() - margin);
        path.lineTo(location.getX() - margin, location.getY() + margin);
        return path;
    }

    /**
     * Creates shape of the plus near the point (like "+" character but having length provided by radius).
     *
     * @param location
     *            Center of the plus shape.
     * @param radius
     *            Size of the plus.
     * @return Shape of the plus having desired size.
     */
    public static Shape plus(final Point location, final double radius)
    {
        // Location (10, 10) with radius 8 gives segments (6, 10)-(14, 10) and (10, 6)-(10, 14).
        final double margin = 0.5 * radius;
        final Path2D.Double path = new Path2D.Double();
        path.moveTo(location.getX() - margin, location.getY());
        path.lineTo(location.getX() + margin, location.getY());
        path.moveTo(location.getX(), location.getY() - margin);
        path.lineTo(location.getX(), location.getY() + margin);
        return path;
    }

    private double strokeWidth = 10;

    /** Width of strokes used to paint items. */
    public final double getStrokeWidth()
    {
        return this.strokeWidth;
    }

    public final void setStrokeWidth(final double value)
    {
        this.strokeWidth = value;
    }

    /**
     * Creates a double-headed arrow with bars at both ends between two points. The arrow is vertical when both points share
     * the same x coordinate, horizontal otherwise.
     *
     * @param a
     *            Origin point of the line.
     * @param b
     *            Destination point of the line.
     * @param c
     *            Size of the arrow heads and end bars.
     * @return The arrow between a and b endpoints.
     */
    public static Shape connector(final Point a, final Point b, final double c)
    {
        // Exact double comparison. Any x difference gives a horizontal arrow drawn at a.y, and b.y
        // is ignored.
        if (a.x == b.x)
        {
            // Vertical arrow.
            return verticalArrow(a.y, a.x, b.y, c);
        }
        else
        {
            // The vertical variant takes (start y, x, end y); the horizontal one takes (start x,
            // y, end x).
            return horizontalArrow(a.x, a.y, b.x, c);
        }
    }

    static private Shape horizontalArrow(final double a, final double b, final double e, final double height)
    {
        // With a = 0, b = 0, e = 20 and height 8: the bars span y -4..4 at x 0 and x 20, and the
        // heads reach back to (4, ±4) and (16, ±4).
        final double c = height / 2;

        // Draw the following shape: '|<---->|'.
        final Path2D.Double path = new Path2D.Double();

        // Bar at the start
        path.moveTo(a, b - c);
        path.lineTo(a, b + c);

        // Arrow head at the start
        path.moveTo(a, b);
        path.lineTo(a + c, b - c);
        path.moveTo(a, b);
        path.lineTo(a + c, b + c);

        // Shaft and first half of the arrow head at the end
        path.moveTo(a, b);
        path.lineTo(e, b);
        // Continues from the shaft end without moveTo. The second barb at the end needs the moveTo
        // that follows.
        path.lineTo(e - c, b - c);

        // Second half of the arrow head and bar at the end
        path.moveTo(e, b);
        path.lineTo(e - c, b + c);
        path.moveTo(e, b - c);
        path.lineTo(e, b + c);

        return path;
    }

    /**
     * The parameter roles are swapped relative to horizontalArrow: a is the start y, b the shared
     * x, e the end y.
     */
    static private Shape verticalArrow(final double a, final double b, final double e, final double height)
    {
        final double c = height / 2;

        // Draw the same shape as the horizontal arrow, turned upright.
        final Path2D.Double path = new Path2D.Double();

        // Bar at the start
        path.moveTo(b - c, a);
        path.lineTo(b + c, a);

        // Arrow head at the start
        path.moveTo(b, a);
        path.lineTo(b - c, a + c);
        path.moveTo(b, a);
        path.lineTo(b + c, a + c);

        // Shaft and first half of the arrow head at the end
        path.moveTo(b, a);
        path.lineTo(b, e);
        path.lineTo(b - c, e - c);

        // Second half of the arrow head and bar at the end
        path.moveTo(b, e);
        path.lineTo(b + c, e - c);
        path.moveTo(b - c, e);
        path.lineTo(b + c, e);

        return path;
    }

    /**
     * Subclasses fill this list through getShapes. paint draws every entry, and this class never
     * clears it.
     */
    private List<Shape> shapes = new ArrayList<Shape>();

    protected final List<Shape> getShapes()
    {
        return this.shapes;
    }

    @Override
    public void paint(final RenderContext model, final Graphics2D canvas)
    {
        // Only the stroke is saved, and it is restored in finally even if drawing throws.
        final Stroke pen = canvas.getStroke();
        try
        {
            final Colour affinity = this.resolveHandler(model);
            if (affinity != null)
            {
                affinity.apply(canvas);
                // Shapes are drawn only when a colour resolves.
                this.shapes.forEach(canvas::draw);
            }
        }
        finally
        {
            canvas.setStroke(pen);
        }
    }

    /**
     * Each style factory returns a new instance on every call.
     */
    public static LegacyPainter plainStyle()
    {
        return new SegmentHandleTool();
    }

    public static LegacyPainter arrowStyle()
    {
        return new EdgeLayout();
    }

    public static LegacyPainter dashedStyle()
    {
        return new ConnectorRouter();
    }

    public static LegacyPainter boldStyle()
    {
        return new EdgeSegmentHandler();
    }
}
