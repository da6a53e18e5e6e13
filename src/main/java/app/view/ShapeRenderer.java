/*
 * Paints one shape: it fills the shape first when a fill paint is set, then draws the outline over
 * it when a stroke style is set, and paints nothing when the shape is null.
 */
package app.view;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

public class ShapeRenderer implements Painter {

    public ShapeRenderer() {
    }

    public ShapeRenderer(Shape shape) {
        this.shape = shape;
    }

    /**
     * Either style may be null to skip filling or outlining.
     */
    public ShapeRenderer(Shape shape, Colour strokeStyle, Paint fillPaint) {
        this(shape);
        this.strokeStyle = strokeStyle;
        this.fillPaint = fillPaint;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public Shape getShape() {
        return shape;
    }

    private Shape shape;

    public void setStrokeStyle(Colour value) {
        strokeStyle = value;
    }

    public Colour getStrokeStyle() {
        return strokeStyle;
    }

    private Colour strokeStyle;

    public void setFillPaint(Paint value) {
        fillPaint = value;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    private Paint fillPaint;

    @Override
    public void paint(RenderContext context, Graphics2D gr) {
        if (shape != null) {
            drawShape(context, gr, shape);
        }
    }

    /**
     * Paint and stroke are saved first and restored in the finally block, so the caller's graphics
     * keep their state whatever the fill or the stroke style's apply changed, even if drawing
     * throws.
     */
    protected void drawShape(RenderContext context, Graphics2D gr, Shape shape) {
        Paint paint = gr.getPaint();
        Stroke stroke = gr.getStroke();
        try {
            if (getFillPaint() != null) {
                gr.setPaint(getFillPaint());
                gr.fill(shape);
            }
            if (getStrokeStyle() != null) {
                getStrokeStyle().apply(gr);
                gr.draw(shape);
            }
        } finally {
            gr.setPaint(paint);
            gr.setStroke(stroke);

        }
    }
}
