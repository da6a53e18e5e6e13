/*
 * Builds the decorations drawn at the ends of edges. `create` maps an `ArrowType` and a stroke
 * thickness to a `ShapedArrowHead`, or returns a `NoArrowHead` for NONE. A `ShapedArrowHead` holds
 * a fixed outline in a small local frame, an integer length, an anchor offset and local bounds.
 * `createRenderer` and `createGeometry` place that outline with one transform built from the edge
 * end's position, its direction and the scale. On the Swing event dispatch thread, each head
 * reuses and overwrites a single painter and a single bounds holder. Off that thread, every call
 * allocates fresh ones.
 */
package app.graph.style.node;

import app.binding.Component2;
import app.geometry.AffineMatrix;
import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.ConcatOrder;
import app.paint.wrap.PaintStyle;
import app.util.Errors;
import app.util.Attributes;
import app.view.Brush;
import app.view.Colour;
import app.view.Defaults;
import app.view.Geometry2;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ShapeRenderer;
import app.view.Viewport;
import app.properties.Binding;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import javax.annotation.Nonnull;
import javax.swing.SwingUtilities;

/**
 * Shared base for arrowheads: it stores the line width, which it also reports as the inset,
 * together with the scaled length and the scale, and leaves renderer and geometry creation to
 * subclasses.
 */
@Attributes(nullable = false, required = true, inherited = false)
abstract class AbstractArrowHead implements Arrow
{
	@Attributes(nullable = false, required = true)
	@Override
	public double getInset()
	{
		// The inset is the unscaled line width given at construction, not the length.
		return this.lineWidth;
	}

	@Override
	public abstract Brush createRenderer(Component2 edge, boolean start, @Nonnull Point localEnd1, @Nonnull Point localEnd2);

	@Override
	public abstract Geometry2 createGeometry(Component2 edge, boolean start, @Nonnull Point localEnd1, @Nonnull Point
			localEnd2);

	protected final double lineWidth;
	/**
	 * Already multiplied by the scale in the constructor.
	 */
	protected final double length;
	/**
	 * Always positive once construction succeeds.
	 */
	protected final double scale;

	@Attributes(nullable = false, required = true)
	@Override
	public final double getLength()
	{
		return this.length;
	}

	/**
	 * Construct an arrowhead with the specified kind.
	 * <p>This version of the method uses some default values for rendering the arrowhead.</p>
	 *
	 * @param kind The arrowhead type to create.
	 * @return A new arrowhead instance of the specified kind.
	 */
	public static final Arrow forKind(@Nonnull final ArrowType kind)
	{
		// Uses a preset stroke colour, black paint, zero line width and scale 1.
		return AbstractArrowHead.create(kind, Colour.preset08(), Defaults.BLACK, 0d, 1d);
	}

	/**
	 * Create an arrowhead with the specified kind.
	 * <p>The following {@link ArrowType}s use the {@code paint} parameter:</p>
	 * <ul>
	 * <li>DEFAULT</li>
	 * <li>SHORT</li>
	 * <li>DIAMOND</li>
	 * <li>CIRCLE</li>
	 * <li>TRIANGLE</li>
	 * </ul>
	 * <p>The {@code NONE} ArrowType creates a {@link NoArrowHead}.</p>
	 * <p>All other types ignore the {@code paint} parameter.</p>
	 *
	 * @param kind       The desired arrowhead type.
	 * @param stroke     The stroke to render with, or <code>null</code>.
	 * @param paint      The paint to render with, or <code>null</code>.
	 * @param lineWidth  The width of the line from which the arrowhead will be built.
	 * @param proportion the proportional scale to render at in the range (0, inf).
	 * @return A new arrow head instance as described.
	 */
	public static final Arrow create(@Nonnull final ArrowType kind,
									 final Colour stroke,
									 final Paint paint,
									 final double lineWidth,
									 final double proportion)
	{
		// NONE returns before the stroke is read, so a null stroke does not matter for it.
		if (kind == ArrowType.NONE)
		{
			return new NoArrowHead(0d, lineWidth);
		}
		// With a null stroke d is 0, so every shape falls back to its bare outline size; for
		// example, the default length becomes floor(5.5) = 5. With thickness 2: h = 1 and j = h·√2
		// ≈ 1.414.
		final double d = stroke != null ? stroke.getThickness() : 0.0;
		final double h = d / 2d;
		final double j = h * Math.sqrt(2d);
		final double k = j / 2d;
		// Each outline touches the local origin and extends toward positive x, and each length is
		// floored to an int before construction.
		switch (kind)
		{
			case SIMPLE:
			{
				// SIMPLE is an open chevron with a null paint, so it is only stroked. With d = 2:
				// sHeight = 3.5, length floor(7) = 7, anchor (3.5, 0).
				final double sHeight = d * 1.75d;
				final Path2D s = new Path2D.Double();
				s.moveTo(10d, -3d);
				s.lineTo(0d, 0d);
				s.lineTo(10d, 3d);

				return new ShapedArrowHead(
						stroke,
						null,
						lineWidth,
						proportion,
						s,
						(int) Math.floor(sHeight * 2d),
						new Point(sHeight, 0d),
						new Bounds(0, -5, 10, 10),
						kind);
			}
			case SHORT:
			{
				// With d = 2: i = 1.54, length floor(2.5 + 1.54 + 1) = 5, anchor (1.54, 0).
				final double i = d * 0.77d;
				final Path2D i1 = new Path2D.Double();
				i1.moveTo(2.5d, 0d);
				i1.lineTo(3.5d, 3d);
				i1.lineTo(0d, 0d);
				i1.lineTo(3.5d, -3d);
				i1.closePath();

				final int iHeight = (int) Math.floor(2.5d + i + h);
				final Bounds iBounds = new Bounds(0, -5, 5, 10);
				final Point point = new Point(i, 0d);
				return new ShapedArrowHead(stroke, paint, lineWidth, proportion, i1, iHeight, point, iBounds, kind);
			}
			case DIAMOND:
			{
				// With d = 2: widthAndHeight = 1.94, length floor(11.94) = 11.
				final double widthAndHeight = d * 0.97d;
				final Path2D diaPath = new Path2D.Double();
				diaPath.moveTo(0d, 0d);
				diaPath.lineTo(5d, 3d);
				diaPath.lineTo(10d, 0d);
				diaPath.lineTo(5d, -3d);
				diaPath.closePath();

				final int height = (int) Math.floor(10d + widthAndHeight);
				final Point logicalCenter = new Point(widthAndHeight, 0);
				final Bounds bounds = new Bounds(0, -3, 10, 6);
				return new ShapedArrowHead(stroke, paint, lineWidth, proportion, diaPath, height, logicalCenter, bounds, kind);
			}
			case NONE:
			{
				return new NoArrowHead(0d, lineWidth * proportion);
			}
			case CIRCLE:
			{
				// dia * 2 equals d, so with d = 2 the length is floor(6 + 2) = 8. The anchor's y
				// of -3 is half of the circle's 6-unit height.
				final double dia = d * 0.5d;
				final Ellipse2D.Double circle = new Ellipse2D.Double(0d, 0d, 6d, 6d);

				final int height = (int) Math.floor(6d + (dia * 2d));
				final Point logicalCenter = new Point(d * 0.5d, -3d);
				final Bounds bounds = new Bounds(0d, 0d, 6d, 6d);
				return new ShapedArrowHead(stroke, paint, lineWidth, proportion, circle, height, logicalCenter, bounds, kind);
			}
			case CROSS:
			{
				double plusShift = 0d;
				// The shift of half the thickness applies only when a stroke exists and its cap
				// code is nonzero.
				if (stroke != null && stroke.getCap() != 0)
				{
					plusShift = d * 0.5d;
				}
				final double dimension = 10d;
				final double median = dimension / 2d;
				final Path2D plus = new Path2D.Double();
				plus.moveTo(0d, 0d);
				plus.lineTo(dimension, 0d);
				// The second moveTo starts a separate subpath, so the two bars are never joined.
				// The cross gets length 0 and no paint.
				plus.moveTo(median, -median);
				plus.lineTo(median, median);
				return new ShapedArrowHead(stroke, null, lineWidth, proportion, plus, 0, new Point(plusShift, 0d), new Bounds(0, -5, 10, 10), kind);
			}
			case TRIANGLE:
			{
				// With d = 2: tWidth = 3.5, length floor(10 + 3.5 + 1) = 14.
				final double tWidth = d * 1.75d;
				final Path2D triPath = new Path2D.Double();
				triPath.moveTo(10d, -3d);
				triPath.lineTo(0d, 0d);
				triPath.lineTo(10d, 3d);
				triPath.closePath();

				final int triHeight = (int) Math.floor(10d + tWidth + h);
				final Point point = new Point(tWidth, 0d);
				final Bounds triBounds = new Bounds(0d, -5d, 10d, 10d);
				return new ShapedArrowHead(stroke, paint, lineWidth, proportion, triPath, triHeight, point, triBounds, kind);
			}
			default:
			{
				// Covers DEFAULT and any kind not listed above. With d = 2: width = 3, length
				// floor(5.5 + 3 + 1.414) = 9, anchor (3, 0).
				final double width = d * 1.5d;
				final Path2D path = new Path2D.Double();
				path.moveTo(5.5d, 0d);
				path.lineTo(8.5d, 3d);
				path.lineTo(0d, 0d);
				path.lineTo(8.5d, -3d);
				path.closePath();

				final int height = (int) Math.floor(5.5d + width + j);
				final Point point = new Point(width, 0d);
				final Bounds bounds = new Bounds(0d, -5d, 10d, 10d);
				return new ShapedArrowHead(stroke, paint, lineWidth, proportion, path, height, point, bounds, kind);
			}
		}
	}

	protected AbstractArrowHead(final double l, final double lineWidth, final double s)
	{
		// The scale is checked before any field is set. For l = 12 and s = 2, the length is 24.
		if (s <= 0)
		{
			throw Errors.illegalNamed("scale", "The scale must be positive.");
		}
		this.lineWidth = lineWidth;
		this.length = l * s;
		this.scale = s;
	}

	/**
	 * An outline-based arrowhead that also acts as a Validator, turning itself into a PaintStyle.
	 */
	@Binding(mapper = Arrow.class)
	final static class ShapedArrowHead extends AbstractArrowHead implements Validator
	{
		@Override
		public final boolean accepts(final ViewContext context, final Object parms)
		{
			// Accepts any ShapedArrowHead passed as parms, whatever its fields.
			return parms instanceof ShapedArrowHead;
		}

		@Override
		public final ValueConverter createValue(final ViewContext context, final Object parms)
		{
			// Every call returns a new PaintStyle built from this head's current fields.
			final PaintStyle style = new PaintStyle();
			style.setPaint(this.paint);
			style.setOpacity(this.getInset());
			style.setScale(this.scale);
			style.setHints(this.kind);
			style.setFill(this.stroke);
			return style;
		}

		private final Colour stroke;
		private final Paint paint;
		private Point fromPoint = new Point(), toPoint = new Point();
		private final Shape outline;
		private final Point anchor;
		private final Bounds bounds;
		private final ArrowType kind;
		/**
		 * Overwritten and returned by createGeometry on the event dispatch thread.
		 */
		private ArrowHeadBounds boundsCache = new ArrowHeadBounds();
		/**
		 * Built once in the constructor and reused by createRenderer on the event dispatch thread.
		 */
		private AbstractArrowHead.ShapedArrowHead.ArrowHeadPainter painter;

		private static class ArrowHeadBounds implements Geometry2
		{
			Bounds bounds;

			public ArrowHeadBounds()
			{
			}

			public ArrowHeadBounds(final Bounds bounds)
			{
				this.bounds = bounds;
			}

			@Override
			public Bounds resolve(final Viewport viewport)
			{
				return this.bounds;
			}
		}

		/**
		 * point1 supplies the translation (where the tip lands) and localEnd supplies the
		 * direction, scaled by scale. With direction (1, 0) and scale 1, the linear part is (-1,
		 * 0, 0, -1), a half turn, so the outline's +x side points back along -x.
		 */
		private static AffineMatrix buildTransform(final Point anchor, final Point point1, final Point localEnd, final double scale)
		{
			final AffineMatrix m;
			// Both branches build the same matrix; only a non-origin anchor adds a translation.
			if (Point.equalTo(anchor, Point.ORIGIN))
			{
				m = new AffineMatrix(-localEnd.x * scale, localEnd.y * scale, -localEnd.y * scale, -localEnd.x * scale,
						point1.x,
						point1.y);
			}
			else
			{
				m = new AffineMatrix(-localEnd.x * scale, localEnd.y * scale, -localEnd.y * scale, -localEnd.x * scale, point1.x,
						point1.y);
				// The anchor shift is joined with ConcatOrder.PREPEND, so it is given in the
				// outline's local frame.
				m.translate(anchor, ConcatOrder.PREPEND);
			}
			return m;
		}

		public ShapedArrowHead(final Colour stroke,
							   final Paint paint1, final double lineWidth,
							   final double scale,
							   final Shape outline,
							   final int length,
							   @Nonnull final Point anchor,
							   @Nonnull final Bounds bounds,
							   @Nonnull final ArrowType kind)
		{
			// The integer length goes to the base, which multiplies it by the scale.
			super(length, lineWidth, scale);
			this.stroke = stroke;
			this.bounds = bounds;
			this.kind = kind;
			this.anchor = anchor;
			this.paint = paint1;
			this.outline = outline;
			// The painter starts with default end points; createRenderer sets them before it is
			// used.
			this.painter = new ArrowHeadPainter(stroke, this.paint, this.scale, this.outline, this.anchor, this.bounds);
		}

		@Override
		public Brush createRenderer(final Component2 edge, final boolean start, @Nonnull final Point localEnd1, @Nonnull final Point localEnd2)
		{
			// On the event dispatch thread, the shared painter is mutated, so any Brush handed out
			// earlier by this head now sees the new points and must be used before the next call.
			// Other threads each get their own painter.
			if (SwingUtilities.isEventDispatchThread())
			{
				this.painter.fromPoint = localEnd1;
				this.painter.toPoint = localEnd2;
				return this.painter;
			}
			return new AbstractArrowHead.ShapedArrowHead.ArrowHeadPainter(
					this.stroke,
					this.paint,
					this.scale,
					this.outline,
					this.anchor,
					this.bounds,
					localEnd1,
					localEnd2);
		}

		@Override
		public Geometry2 createGeometry(final Component2 edge, final boolean start, @Nonnull final Point localEnd1, @Nonnull final Point localEnd2)
		{
			// The bounds are transformed on every call with the same matrix the painter uses, so
			// hit bounds and drawing stay aligned.
			final Bounds transformed = this.bounds.transform(ShapedArrowHead.buildTransform(this.anchor, localEnd1, localEnd2, this.scale));
			if (SwingUtilities.isEventDispatchThread())
			{
				// The same sharing rule as createRenderer: the cached holder is overwritten for
				// each call on the event dispatch thread.
				this.boundsCache.bounds = transformed;
				return this.boundsCache;
			}
			return new AbstractArrowHead.ShapedArrowHead.ArrowHeadBounds(transformed);
		}

		/**
		 * Draws the outline filled with paint and stroked with stroke, placed by buildTransform
		 * from fromPoint and toPoint.
		 */
		private static class ArrowHeadPainter implements Brush
		{
			private final Colour stroke;
			private final Paint paint;
			private final Shape outline;
			private final Point anchor;
			private final Bounds bounds;
			private final double scale;

			/**
			 * Written directly by createRenderer. fromPoint is the translation and toPoint is the
			 * direction.
			 */
			Point fromPoint = new Point();
			Point toPoint = new Point();

			public ArrowHeadPainter(final Colour stroke1, final Paint paint1, final double scale, final Shape outline, final Point anchor, final Bounds bounds)
			{
				this.stroke = stroke1;
				this.paint = paint1;
				this.scale = scale;
				this.outline = outline;
				this.anchor = anchor;
				this.bounds = bounds;
			}

			public ArrowHeadPainter(final Colour stroke1, final Paint paint1, final double scale, final Shape outline, final Point anchor, final Bounds bounds,
									final Point localEnd1, final Point localEnd2)
			{
				this.stroke = stroke1;
				this.paint = paint1;
				this.scale = scale;
				this.outline = outline;
				this.anchor = anchor;
				this.bounds = bounds;
				this.fromPoint = localEnd1;
				this.toPoint = localEnd2;
			}

			@Override
			public final Painter createNode(final RenderContext context)
			{
				// Builds a group holding a single shape child, the layout that updateNode
				// recognises for reuse.
				final RenderGroup group = new RenderGroup();
				final ShapeRenderer sr = new ShapeRenderer(this.outline);
				sr.setFillPaint(this.paint);
				sr.setStrokeStyle(this.stroke);
				group.addChild(sr);
				final AffineMatrix m = ShapedArrowHead.buildTransform(this.anchor, this.fromPoint, this.toPoint, this.scale);
				group.setTransform(m.toAffineTransform());
				return group;
			}

			@Override
			public final Painter updateNode(final RenderContext context, final Painter node)
			{
				// Reuses the node only if it is a RenderGroup whose only child is a ShapeRenderer.
				if (node instanceof RenderGroup)
				{
					if (((RenderGroup) node).getChildren().size() == 1)
					{
						if (((RenderGroup) node).getChildren().get(0) instanceof ShapeRenderer)
						{
							final RenderGroup group = (RenderGroup) node;
							final AffineMatrix m = ShapedArrowHead.buildTransform(this.anchor, this.fromPoint, this.toPoint, this.scale);
							// Only the transform, fill and stroke are refreshed; the child keeps
							// the outline it was created with.
							group.setTransform(m.toAffineTransform());
							final ShapeRenderer sr = (ShapeRenderer) group.getChildren().get(0);
							sr.setFillPaint(this.paint);
							sr.setStrokeStyle(this.stroke);
							return group;
						}
					}
				}
				// Any other node is replaced by a newly built one.
				return this.createNode(context);
			}
		}
	}
}
