/*
 * Paints a closed four-corner polygon whose corners come from the geometry bounds, converted to
 * view coordinates through the render context, then filled and outlined with antialiasing off. The
 * fill paint and the outline can be swapped between paint calls.
 */
package app.view;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;

import app.geometry.Bounds;
import app.geometry.Point;

/**
 * Simple implementation of {@link Painter} that paints a quad.
 */
class QuadPainter implements Painter {
    Bounds geometry;
    private Paint fillPaint;
	private Colour outline;

	QuadPainter(Bounds geometry, Paint fillPaint, Colour outline) {
		this.geometry = geometry;
		this.fillPaint = fillPaint;
		this.outline = outline;
	}

	@Override
	public void paint(RenderContext context, Graphics2D g) {
		// Saves paint, stroke and the antialiasing hint so the finally block restores them even if
		// filling or drawing throws.
		final Paint paint = g.getPaint();
		final Stroke stroke = g.getStroke();
		final Object renderingHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        // The corners are joined in this order, so reordering these four calls changes the
        // polygon's shape.
        Point point1 = context.toViewPoint(geometry.getPoint());
        Point point2 = context.toViewPoint(geometry.getMidpoint());
        Point point3 = context.toViewPoint(geometry.getNegated());
        Point point4 = context.toViewPoint(geometry.getRounded());

        Path2D path = new Path2D.Double();
		path.moveTo(point1.x, point1.y);
		path.lineTo(point2.x, point2.y);
		path.lineTo(point3.x, point3.y);
		path.lineTo(point4.x, point4.y);
		path.closePath();

		try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			// Each step is skipped when its property is null; with both null nothing is drawn, but
			// the saved settings are still restored.
			if (getFillPaint() != null) {
				g.setPaint(getFillPaint());
				g.fill(path);
			}
			if (getOutline() != null) {
				getOutline().apply(g);
				g.draw(path);
			}
		} finally {
			g.setPaint(paint);
			g.setStroke(stroke);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, renderingHint);
		}
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public void setFillPaint(Paint fillPaint) {
		this.fillPaint = fillPaint;
	}

	public Colour getOutline() {
		return outline;
	}

	public void setOutline(Colour outline) {
		this.outline = outline;
	}
}
