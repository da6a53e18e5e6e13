package app.view;

import app.geometry.Bounds;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;

public class RectangleStyle				// A style for painting a rectangle with a given outline and fill
		implements ViewportLimiter
{	
	protected Colour stroke;			// The pen for the outline
	protected Paint fill;				// The paint for the filling

	public void setStroke(Colour colour) {
		this.stroke = colour;
	}

	public Colour getStroke() {
		return this.stroke;
	}

	public void setFill(Paint colour) {
		this.fill = colour;
	}

	public Paint getFill() {
		return this.fill;
	}

	@Override
	public Painter route (
			RenderContext context,
			Bounds bounds,
			Object item) {
		return new RectanglePainter(bounds);
	}

	@Override
	public Painter routeFrom(
			RenderContext context,
			Painter painter,
			Bounds bounds,
			Object item) {
		// An existing RectanglePainter is moved to the new bounds and reused. Any other painter is
		// replaced by a fresh one.
		if (painter instanceof RectanglePainter) {
			((RectanglePainter) painter).bounds = bounds;
			return painter;
		} else {
			return route(context, bounds, item);
		}
	}

	class RectanglePainter                              // The Painter created by this style
		implements Painter
	{	
		/**
		 * Not final, because routeFrom rewrites it when the painter is reused.
		 */
		Bounds bounds;                                  // we need to keep track of the location of the rectangle

		public RectanglePainter(Bounds bounds) {
			this.bounds = bounds;
		}

		@Override
		public void paint(                              // In this method the actual drawing is performed
				RenderContext context,
				Graphics2D graphics) {
			Paint paint = graphics.getPaint();		// save old fill colour;
			Stroke stroke = graphics.getStroke();		// save old stroke;

			// Saved together with the paint and the stroke so that the finally block can put all
			// three back.
			Object antiAliasing = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

			try {
				// Antialiasing is switched off only for this rectangle; the previous hint is
				// restored below.
				graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				if (getFill() != null) {
					graphics.setPaint(getFill());           // set the fill colour
					// Coordinates are rounded, not truncated: x 2.6 starts at pixel 3, and width
					// 10.4 becomes 10.
					graphics.fillRect((int) Math.round(bounds.getX()), (int) Math.round(bounds.getY()),
							(int) Math.round(bounds.getWidth()), (int) Math.round(bounds.getHeight()));	// draw the actual filled rect
				}
				if (getStroke() != null) {
					// The pen sets its own paint, if it has one, and its stroke. So the outline
					// does not reuse the fill paint.
					getStroke().apply(graphics);
					graphics.drawRect((int) Math.round(bounds.getX()), (int) Math.round(bounds.getY()),
							(int) Math.round(bounds.getWidth()), (int) Math.round(bounds.getHeight()));	// draw the outline
				}
			} finally {
				// This runs even if painting throws, so later painters see the original paint,
				// stroke and hint.
				graphics.setPaint(paint);			// restore the old fill colour
				graphics.setStroke(stroke);			// restore the old stroke

				graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasing);
			}
		}


	}
}
