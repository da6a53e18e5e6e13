/*
 * Adapts a node view that implements Context into rendering, bounds, hit-testing and lookup
 * handlers, returning itself from each create method once it has stored the context and binding.
 * Each create method instead returns a fixed default handler when the view is not a Context. Most
 * create methods also cache the oriented label rectangle in bounds, which hit tests and
 * computeTransform later read. Rendering wraps the render context with Guard, asks the Context for
 * a Swing component and wraps that in a TemplateStyleRenderer. Measuring builds the same component
 * only to read its preferred size.
 */
package app.graph.style.node;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Lookup;
import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.OrientedRect;
import app.geometry.OrientedRectUtils;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.SizeD;
import app.util.Attributes;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.Factory;
import app.view.Viewport;
import app.view.ViewTransformContext;
import app.view.input.HitTester2;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;

public class ShapeNode2 implements VisualHandler, Brush, Geometry2, HitTester2, PopupFilter, Handler, Lookup {
	/**
	 * Holds the label position as of the last refreshBounds call; hit tests, resolve and
	 * computeTransform read this cached value.
	 */
	private OrientedRect bounds;
	private Binding placement;
	private Context context;

	@Nonnull
	protected final OrientedRect getBounds() {
		return bounds;
	}

	private final void setBounds(@Nonnull OrientedRect value) {
		bounds = value;
	}

	@Nonnull
	protected final Context getContext() {
		return context;
	}
	
	protected final void setContext(@Nonnull Context value) {
		context = value;
	}

	@Nonnull
	protected final Binding getPlacement() {
		return placement;
	}
	
	protected final void setPlacement(@Nonnull Binding value) {
		placement = value;
	}

	@Override
	@Attributes(required = false, exposed = true)
	public Brush createEditor(Binding placement, NodeView node) {
		// A non-Context view keeps the context and binding stored by the previous call and returns
		// the empty renderer.
		Context context = node instanceof Context ? (Context)node : null;

		if (context == null) {
			return EmptyRenderer.INSTANCE;
		}

		setContext(context);
		setPlacement(placement);

		refreshBounds();

		return this;
	}

	@Override
	@Attributes(required = false, exposed = true)
	public Geometry2 createHandle(Binding placement, NodeView node) {
		Context context = node instanceof Context ? (Context)node : null;

		if (context == null) {
			return Geometry2.defaultResolver;
		}

		setContext(context);
		setPlacement(placement);

		refreshBounds();

		return this;
	}

	@Override
	@Attributes(required = false, exposed = true)
	public HitTester2 createMove(Binding placement, NodeView node) {
		Context context = node instanceof Context ? (Context)node : null;

		if (context == null) {
			return HitTester2.ALWAYS;
		}

		setContext(context);
		setPlacement(placement);

		refreshBounds();

		return this;
	}

	@Override
	@Attributes(required = false, exposed = true)
	public PopupFilter createResize(Binding placement, NodeView node) {
		Context context = node instanceof Context ? (Context)node : null;

		if (context == null) {
			return PopupFilter.NEVER;
		}

		setContext(context);
		setPlacement(placement);

		refreshBounds();

		return this;
	}

	@Override
	@Attributes(required = false, exposed = true)
	public Handler createDrag(Binding placement, NodeView node) {
		Context context = node instanceof Context ? (Context)node : null;

		if (context == null) {
			return Handler.acceptNone;
		}

		setContext(context);
		setPlacement(placement);

		return this;
	}

	@Override
	@Attributes(required = false, exposed = true)
	public Lookup createSelect(Binding placement, NodeView node) {
		Context context = node instanceof Context ? (Context)node : null;

		if (context == null) {
			return Lookup.EMPTY;
		}

		setContext(context);
		setPlacement(placement);

		return this;
	}

	@Override
	public <TLookup> TLookup lookup(Class<TLookup> hint) {
		Object inner = lookupIn(context, placement, hint);

		if (inner != null) {
			return (TLookup)inner;
		}

		if (hint.isInstance(this)) {
			refreshBounds();

			return (TLookup)this;
		}

		return null;
	}

	@Override
	public boolean accepts(ToolContext context, @Nonnull Point point) {
		OrientedRect localBounds = getBounds();
		
		// Without a clip shape the oriented rectangle decides alone; with one, the rectangle is a
		// first filter and the shape makes the final decision.
		Path shape = getClipPath(this.context);
		if (shape == null) {
			return OrientedRectUtils.intersects(localBounds, point, context.getScale());
		} else {
			if (!OrientedRectUtils.intersects(localBounds, point, context.getScale())) {
				return false;
			}

			// Fits the clip shape to a box at the origin with the rectangle's width and height,
			// placing it in local coordinates.
			Path localShape = TransformUtil.transformOrCreate(shape, new Accumulator(0, 0, localBounds.getWidth(), localBounds.getHeight()));

			double anchorX = localBounds.getAnchorX();
			double anchorY = localBounds.getAnchorY();
			double relWidth = localBounds.getWidth();
			double relHeight = localBounds.getHeight();

			// A negative width or height gives no valid area, so nothing is hit.
			if (relWidth < 0 || relHeight < 0) {
				return false;
			}

			Point topLeftToPoint = Point.subtract(point, new Point(anchorX, anchorY));

			// Coarse reject: width 10, height 20 and scale 1 give a tolerance of 31, so an offset
			// of (40, 0) from the anchor fails before the shape test.
			double tolerance = relWidth + relHeight + context.getScale();

			if (topLeftToPoint.x < -tolerance || topLeftToPoint.x > tolerance ||
					topLeftToPoint.y < -tolerance || topLeftToPoint.y > tolerance) {
				return false;
			}
			
			// rotate the offset into the rectangle's local coordinates
			double xc = localBounds.getCos();
			double xs = localBounds.getSin();

			// Example: with cos 0 and sin -1, an offset of (3, 4) becomes (3, -4).
			double relX = -xs * topLeftToPoint.x + xc * topLeftToPoint.y;
			double relY = xc * topLeftToPoint.x + xs * topLeftToPoint.y;

			// A point inside the shape, or near its outline within the scale, counts as a hit.
			return localShape.containsPointWithin(new Point(relX, relY), context.getScale()) || localShape.isNear(new Point(relX, relY), context.getScale());
		}
	}

	@Override
	public boolean accepts(ToolContext context, @Nonnull Bounds bounds) {
		OrientedRect localBounds = getBounds();

		return bounds.intersectsLine(localBounds, context.getScale());
	}

	@Override
	@Nonnull
	public Bounds resolve(Viewport viewport) {
		// Uses the cached bounds rather than the binding, so the result reflects the last refresh.
		return OrientedRectUtils.getBounds(getBounds());
	}

	@Override
	public boolean accepts(Viewport viewport, @Nonnull Bounds bounds) {
		// Reads the label position from the binding directly rather than from the cached bounds,
		// with a fixed tolerance of 2.
		OrientedRect labelPos = ControlFlags.getLabelPosition(placement);
		return bounds.intersectsLine(labelPos, 2);
	}

	@Override
	@Nonnull
	public SizeD measure(@Nonnull Binding placement, @Nonnull NodeView node) {
		// Passes a null render context, which createSize replaces with a new ViewTransformContext.
		return measure(null, placement, node);
	}

	@Nonnull
	public SizeD measure(@Nullable RenderContext ctx, @Nonnull Binding placement, @Nonnull NodeView node) {
		setPlacement(placement);
		// Casts without a check, so a view that is not a Context throws ClassCastException here,
		// unlike the create methods, which fall back to defaults.
		setContext((Context)node);

		refreshBounds();

		return createSize(ctx);
	}

	protected void refreshBounds() {
		setBounds(ControlFlags.getLabelPosition(placement));
	}

	@Override
	public Painter createNode(RenderContext ctx) {
		Binding place = getPlacement();
		
		// The negated test also rejects NaN sizes, since comparisons with NaN are false; in that
		// case nothing is drawn.
		if (!(place.getExtent().getWidth() >= 0 && place.getExtent().getHeight() >= 0)) {
			return null;
		}
		
		// The same holder goes both to the wrapped canvas and to the renderer.
		Guard.ShadowHolder shadow = new Guard.ShadowHolder();
		RenderContext canvas = prepareCanvas(ctx, shadow);

		JComponent component = getContext().createComponent(canvas, place);

		TemplateStyleRenderer view = new TemplateStyleRenderer(shadow, component, place);
		// Uses the original context rather than the wrapped canvas, together with the bounds
		// cached by the last refresh.
		AffineTransform transform = computeTransform(ctx);
		view.updateFromTransform(ctx, transform, OrientedRectUtils.getSize(place.getExtent()), getContext());

		// Registers a callback that calls disposeFromCanvas on the renderer with the canvas
		// context and disposing flag it receives.
		Factory.fireValueEvent(ctx, view, (canvasCtx, visual, disposing) -> {
			((TemplateStyleRenderer)visual).disposeFromCanvas(canvasCtx, disposing);
			return visual;
		});

		return view;
	}

	@Override
	public Painter updateNode(RenderContext ctx, Painter node) {
		Binding place = getPlacement();
		OrientedRect extent = place.getExtent();

		if (!(extent.getWidth() >= 0 && extent.getHeight() >= 0)) {
			return null;
		}

		// An existing TemplateStyleRenderer is updated in place; any other painter is reported
		// through fireNodeEvent and replaced by a newly created one.
		TemplateStyleRenderer view = node instanceof TemplateStyleRenderer ? (TemplateStyleRenderer)node : null;
		if (view != null) {
			AffineTransform transform = computeTransform(ctx);
			view.updateFromTransform(ctx, transform, OrientedRectUtils.getSize(extent), getContext());

			return view;
		} else {
			Factory.fireNodeEvent(ctx, node);

			return createNode(ctx);
		}
	}

	@Nullable
	protected Object lookupIn(@Nonnull Context context, @Nonnull Binding placement, @Nonnull Class hint) {
		// Overridable hook for lookups; the default asks the context's descriptor.
		return context.getDescriptor().resolve(placement, hint);
	}

	@Nullable
	protected Path getClipPath(@Nonnull Context context) {
		return context.getClipShape();
	}

	@Nonnull
	protected SizeD createSize(@Nullable RenderContext ctx) {
		RenderContext renderCtx = ctx == null ? new ViewTransformContext(null) : ctx;

		Guard.ShadowHolder shadow = new Guard.ShadowHolder();
		RenderContext canvas = prepareCanvas(renderCtx, shadow);
		Binding place = getPlacement();

		JComponent component = getContext().createComponent(canvas, place);

		// Template properties are applied first so that the preferred size reflects them.
		TemplateStyleRenderer.applyTemplateProperties(renderCtx, component, place, getContext());
		
		Dimension size = component.getPreferredSize();

		// Released only after the preferred size has been read.
		shadow.dispose(renderCtx, component);

		// Converts Swing's integer preferred size to doubles.
		return new SizeD(size.getWidth(), size.getHeight());
	}

	protected boolean hasClip(@Nonnull Context context) {
		return context.isClipEnabled();
	}

	protected AffineTransform computeTransform(RenderContext ctx) {
		boolean hasClip = hasClip(context);
		// Relies on bounds having been refreshed; createDrag and createSelect leave it as an
		// earlier call set it.
		return TransformUtil.createAffineTransform(ctx, bounds, hasClip);
	}

	private static RenderContext prepareCanvas(@Nonnull RenderContext ctx, @Nonnull Guard.ShadowHolder shadow) {
		return Guard.wrap(ctx, shadow);
	}
}
