/*
 * Creates one canvas object that highlights an item's geometry, drawn with a template. The
 * template comes from up to three places. The first constructor call caches a shared default from
 * VisualTemplates under SELECTION_TEMPLATE_KEY. setSelectionTemplate overrides it. Otherwise the
 * first createStyle call reads templateKey once from the canvas client properties. createStyle
 * packs the template and the selected flag into a HighlightStyle, which records the item's bounds
 * and builds a RenderGroup painter from the template. That group holds a QuadPainter when a
 * RectangleStyle is drawn under a non-identity device transform.
 */
package app.view;

import app.util.Attributes;

import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Point;
import app.geometry.PointView;
import app.properties.DefaultValue;
import app.view.input.HitTester2;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds a highlight for the geometry of an item, painted with a template
 * that is looked up by key.
 */
@Attributes(required = true, deprecated = false, nullable = false)
public class Highlighter implements ViewItemMarker, ViewportListener, Chain
{
	/**
	 * Key under which the default template is registered.
	 */
	@Attributes(nullable = false, required = true)
	@javax.annotation.Nonnull
	public static final Anchor SELECTION_TEMPLATE_KEY = new Anchor(Highlighter.class, "SelectionTemplateKey");

	@Attributes(nullable = false, required = true)
	@javax.annotation.Nonnull
	public static final Anchor FOCUS_TEMPLATE_KEY = new Anchor(Highlighter.class, "FocusTemplateKey");

	@Attributes(nullable = false, required = true)
	@javax.annotation.Nonnull
	public static final Anchor HIGHLIGHT_TEMPLATE_KEY = new Anchor(Highlighter.class, "HighlightTemplateKey");

	/**
	 * Passed to HighlightStyle as its viewSpace argument, so true makes the highlight bounds count
	 * as view coordinates.
	 */
	private boolean selected;

	/**
	 * A fixed geometry for every item; when null, getDefaultGeometry decides per item.
	 */
	private PointView geometry;
	
	@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE)
	@Attributes(nullable = false, required = true)
	public final boolean isSelected()
	{
		return this.selected;
	}
	
	@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE)
	@Attributes(nullable = false, required = true)
	public final void setSelected(boolean value)
	{
		selected = value;
	}
	
	/**
	 * Shared by all instances. A constructor retries the registry lookup while this is still null,
	 * for example when the registered value was not a ViewportLimiter.
	 */
	private static ViewportLimiter defaultTemplate;

	private Anchor templateKey;
	
	/**
	 * The template currently used for painting.
	 */
	ViewportLimiter template;
	/**
	 * Makes the client-property lookup run at most once per instance; later changes to that
	 * property are not seen.
	 */
	private boolean templateLookedUp;
	
	@Nullable
	@Attributes(nullable = false, required = true)
	public final ViewportLimiter getSelectionTemplate()
	{
		return this.selectionTemplate;
	}
	
	/**
	 * Sets both the stored and the active template and marks it as explicit, so the key lookup in
	 * createStyle never replaces it, even when value is null.
	 */
	@Attributes(nullable = false, required = true)
	public final void setSelectionTemplate(@Nullable ViewportLimiter value)
	{
		this.selectionTemplate = value;
		this.template = value;
		this.templateSet = true;
	}
	private ViewportLimiter selectionTemplate;
	
	private boolean templateSet;
	
	final ViewportLimiter getTemplate()
	{
		return this.template;
	}
	
	/**
	 * Example: with templateKey set and no explicit template, the first call reads the canvas
	 * client property. A value that is not a ViewportLimiter, including null, falls back to
	 * defaultTemplate. Returns null without adding anything when no geometry resolves.
	 */
	@Override
	public final CanvasObject createStyle(Viewport context, CanvasObjectGroup builder, Object geometry)
	{
		// look the template up once by key, unless one was set explicitly
		if (!this.templateSet && !this.templateLookedUp && this.templateKey != null)
		{
			Object obj = context.getCanvas().getClientProperty(this.templateKey);
			this.template = obj instanceof ViewportLimiter
							? (ViewportLimiter) obj
							: defaultTemplate;
			this.templateLookedUp = true;
		}
		PointView p = this.resolveGeometry(geometry);
		if (p == null) {
			return null;
		}
		return builder.addObject(p,
				new HighlightStyle(
						this.template, this.isSelected()));
	}

	/**
	 * An explicit geometry wins; otherwise the protected hook is asked, which subclasses can
	 * override to supply geometry per item.
	 */
	private PointView resolveGeometry(Object item)
	{
		return this.geometry != null ? this.geometry : this.getDefaultGeometry(item);
	}

	/**
	 * Returns the geometry to highlight for the given item.
	 */
	@Nullable
	protected PointView getDefaultGeometry(@Nullable Object item)
	{
		return this.geometry;
	}

	/**
	 * Creates a new instance that paints with the template registered for {@link #SELECTION_TEMPLATE_KEY}.
	 */
	public Highlighter()
	{
		// Only the first successful lookup fills the static field; after that, every constructor
		// reuses it.
		if (defaultTemplate == null)
		{
			Object obj = VisualTemplates.getVisualTemplates().get(SELECTION_TEMPLATE_KEY);
			defaultTemplate = obj instanceof ViewportLimiter
							  ? (ViewportLimiter) obj
							  : null;
		}
		this.template = defaultTemplate;
	}
	
	/**
	 * Creates a new instance that highlights the given geometry.
	 */
	public Highlighter(@Nullable PointView geometry)
	{
		this(geometry, (Anchor) null);
	}

	/**
	 * Creates a new instance that highlights the given geometry, optionally using
	 * the template registered under {@code templateKey} on the canvas.
	 */
	public Highlighter(@Nullable PointView geometry, @Nullable Anchor templateKey)
	{
		// Chains to the no-argument constructor first, so the default template is in place before
		// the key is stored.
		this();
		this.geometry = geometry;
		this.templateKey = templateKey;
	}

	/**
	 * Each factory method stores the bounds of the geometry it receives and returns this one
	 * object, so the bounds always match the most recent call. Hit testing always reports a hit,
	 * and the visibility accept with a canvas object is always true.
	 */
	private static class HighlightStyle implements BrushFactory, Brush, Geometry2, Handler {
		private final ViewportLimiter template;
		private Bounds bounds = new Bounds();
		private boolean viewSpace;
		/**
		 * The default of 1 gives computeBounds an inset of 1.5.
		 */
		private double strokeWidth = 1;

		public HighlightStyle(ViewportLimiter template, boolean viewSpace) {
			this.template = template;
			this.viewSpace = viewSpace;
		}

		@Override
		public Brush wrapBrush(Object geometry) {
			bounds = Geometry.toRect((PointView)geometry);
			return this;
		}

		@Override
		public Geometry2 createGradient(Object geometry) {
			bounds = Geometry.toRect((PointView)geometry);
			return this;
		}

		@Override
		public Handler createPattern(Object geometry) {
			bounds = Geometry.toRect((PointView)geometry);
			return this;
		}

		@Override
		public HitTester2 createTexture(Object geometry) {
			return HitTester2.ALWAYS;
		}

		@Override
		public boolean accepts(Viewport context, CanvasObject canvasItem) {
			return true;
		}

		@Override
		public Painter createNode(RenderContext renderContext) {
			// Returns no painter while there is no template.
			final boolean shouldDrawAsImmediate = Canvas.isDeferredMode();
			if (this.template == null) {
				return null;
			}

			// a plain rectangle template under a non-identity device transform is painted directly as a quad
			boolean viewSpaceRect = this.template.getClass().equals(RectangleStyle.class) && !this.viewSpace && !renderContext.getDeviceTransform().isIdentity();

			RenderGroup root = new RenderGroup();
			// A view-space highlight, or a rectangle under a non-identity device transform, gets
			// the view transform; outside deferred mode that is overwritten with the model
			// transform. Every other case uses the model transform.
			if (this.viewSpace || viewSpaceRect) {
				root.setTransform(renderContext.getViewTransform());
				if (!shouldDrawAsImmediate)
				{
					root.setTransform(renderContext.getModelTransform());
				}
			} else {
				root.setTransform(renderContext.getModelTransform());
			}

			Bounds finalBounds2 = this.computeBounds(renderContext);

			// The template routes its own child painter. In deferred mode the group is returned
			// with just that child; otherwise a QuadPainter built from the RectangleStyle fill and
			// stroke is added as well.
			if (!viewSpaceRect) {
				Painter child = this.template.route(renderContext, finalBounds2, this.bounds);
				root.getChildren().add(child);
				if (shouldDrawAsImmediate) {
					return root;
				}
			}

			root.addChild(new QuadPainter(finalBounds2, ((RectangleStyle) this.template).getFill(), ((RectangleStyle) this.template).getStroke()));
			return root;
		}

		@Override
		public Painter updateNode(RenderContext renderContext, Painter painter) {
			final boolean shouldDrawAsImmediate = Canvas.isDeferredMode();
			RenderGroup root = painter instanceof RenderGroup ? (RenderGroup) painter : null;
			if (this.template == null
					|| root == null || root.getChildren().size() != 1) {
				return this.createNode(renderContext);
			}

			boolean viewSpaceRect = this.template.getClass().equals(RectangleStyle.class) && !this.viewSpace && !renderContext.getDeviceTransform().isIdentity();

			if (this.viewSpace || viewSpaceRect) {
				root.setTransform(renderContext.getViewTransform());
				if (!shouldDrawAsImmediate)
				{
					root.setTransform(renderContext.getModelTransform());
				}
			} else {
				root.setTransform(renderContext.getModelTransform());
			}
			Bounds finalBounds2 = this.computeBounds(renderContext);
			Painter first = root.getChildren().get(0);
			if (!viewSpaceRect) {
				Painter old = first;
				// When the template returns a different painter, the old child is swapped for it;
				// a null result just removes the old one.
				Painter updated = this.template.routeFrom(renderContext, old, finalBounds2, this.bounds);
				if (old != updated) {
					root.getChildren().remove(old);
					if (updated != null) root.getChildren().add(updated);
				}

				if (shouldDrawAsImmediate) {
					return root;
				}
			}

			// first still refers to the child taken before routeFrom ran, and it must be a
			// QuadPainter to be updated in place.
			if (!(first instanceof QuadPainter)) {
				return this.createNode(renderContext);
			}
			QuadPainter quad = (QuadPainter) first;
			quad.setOutline(((RectangleStyle) this.template).getStroke());
			quad.setFillPaint(((RectangleStyle) this.template).getFill());
			quad.geometry = finalBounds2;
			return root;
		}

		@Nonnull
		private Bounds computeBounds(RenderContext renderContext) {
			// Example: with strokeWidth 1, the inset is 1.5, so the mapped rectangle grows by 1.5
			// on each side.
			double inset = this.getStrokeWidth() + 0.5;
			Bounds finalBounds2;
			if (this.viewSpace) {
				finalBounds2 = transformRect(this.bounds, renderContext::toModelPoint).inflate(inset);
			} else {
				finalBounds2 = transformRect(this.bounds, renderContext::toViewPoint).inflate(inset);
			}
			return finalBounds2;
		}

		@Override
		@Nonnull
		public Bounds resolve(Viewport context) {
			if (this.viewSpace) {
				return transformRect(transformRect(this.bounds, context.getCanvas()::toViewCoordinates).inflate(INSET), context.getCanvas()::toWorldCoordinates);
			} else {
				return this.bounds.inflate(INSET / context.getZoom());
			}
		}

		@Override
		public boolean accepts(Viewport context, @Nonnull Bounds rect) {
			return this.resolve(context).intersects(rect);
		}


		/**
		 * Margin used by resolve, applied in view units.
		 */
		private static final int INSET = 10;

		public double getStrokeWidth() {
			return strokeWidth;
		}

		public void setStrokeWidth(double strokeWidth) {
			this.strokeWidth = strokeWidth;
		}
	}

	// bounds of the four transformed corner points
	@Nonnull
	private static Bounds transformRect(@Nonnull Bounds rect, @Nonnull Function<Point, Point> function) {
		// Starting from Bounds.EMPTY and taking the union of each mapped point gives an
		// axis-aligned box around all four, so a rotating mapping still yields an enclosing
		// rectangle.
		Bounds finalBounds = Bounds.EMPTY;
		finalBounds = Bounds.unionPoint(finalBounds, function.apply(rect.getPoint()));
		finalBounds = Bounds.unionPoint(finalBounds, function.apply(rect.getMidpoint()));
		finalBounds = Bounds.unionPoint(finalBounds, function.apply(rect.getRounded()));
		finalBounds = Bounds.unionPoint(finalBounds, function.apply(rect.getNegated()));
		return finalBounds;
	}
}
