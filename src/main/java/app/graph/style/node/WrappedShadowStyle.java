/*
 * Draws a blurred drop shadow behind whatever a wrapped node style renders, and forwards hit
 * testing, clipping and most lookups to that wrapped style. The style holds the shadow settings
 * and one ShadowPainter, which each factory method except createClipper binds to the current node
 * and style before returning itself. Rendering goes through ShadowImageState: the wrapped painter
 * draws into an offscreen buffer, those pixels are recoloured with the shadow colour and blurred,
 * and paint draws the image at the shadow offset before painting the wrapped visual on top.
 * updateNode rebuilds the image only when the settings, the wrapped style or the node size change.
 */
package app.graph.style.node;

import app.properties.DefaultValue;
import app.properties.Binding;
import app.binding.Lookup;
import app.binding.Node2;
import app.binding.Resolver;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.util.Errors;
import app.util.ImageFilters;
import app.util.Attributes;
import app.util.Symbol;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.Renderable;
import app.view.Factory;
import app.view.Viewport;
import app.view.input.AnchorProvider;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.ItemPositionProvider;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper style adding a shadow to the rendering of the wrapped style.
 * This instance of {@link NodeStyle} forwards all calls to its wrapped {@link #getWrapped() node style instance}.
 * A shadow will be drawn that matches the geometry of the wrapped node style.
 */
@Attributes(nullable = false, required = true, deprecated = false)
@Binding(name = "Wrapped")
public class WrappedShadowStyle
implements NodeStyle, Cloneable
{
	private NodeStyle wrapped;
	/**
	 * One painter per style instance; all factory calls for this style go through it and rebind it
	 * to the latest node.
	 */
	private final ShadowPainter painter;
	private boolean enabled;
	private int blurRadius;
	private Color color;
	private Point offset;

	/**
	 * Creates a new shadow style with the default shadow blur radius of 4 and a default wrapped
	 * style of an instance of {@link app.graph.style.node.BoxStyle}.
	 */
	public WrappedShadowStyle() {
		this(new BoxStyle());
	}

	/**
	 * Creates a new shadow style with the default shadow blur radius of 4.
	 * @param wrapped The node style to render with a drop shadow. 
	 */
	public WrappedShadowStyle(@Nonnull NodeStyle wrapped) {
		this.painter = new ShadowPainter();
		this.enabled = true;
		this.blurRadius = 4;
		// Defaults are black at alpha 0x80, which is about half opacity, and a shift of 2 units
		// right and down.
		this.color = new Color(0,0,0,0x80);
		this.offset = new Point(2, 2);

		// A null wrapped style aborts construction with the error from Errors.nullNamed.
		if (wrapped == null) {
			throw Errors.nullNamed("wrapped");
		}
		this.wrapped = wrapped;
	}

	/**
	 * Gets the style that is decorated with a shadow.
	 * @return The wrapped style
	 */
	@Attributes(nullable = false, required = true)
	public final @Nonnull NodeStyle getWrapped() {
		return this.wrapped;
	}

	@Attributes(nullable = false, required = true)
	public final void setWrapped(@Nonnull NodeStyle value) {
		if (value == null) {
			throw Errors.nullArgument();
		}
		this.wrapped = value;
	}

	@Override
	public final RenderState getViewState() {
		return this.painter;
	}

	@Override
	public WrappedShadowStyle clone() {
		try {
			// Shallow copy, so the clone shares the wrapped style, colour, offset and the painter
			// with its buffer.
			return (WrappedShadowStyle) super.clone();
		}
		catch(CloneNotSupportedException e) {
			throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
		}
	}

	/**
	 * Returns whether the shadow should be drawn, i.e., rendered in addition to the
	 * {@link #getWrapped() wrapped style}.
	 * @return <code>true</code> if a drop shadow should be rendered for the {@link #getWrapped() wrapped item style} instance,
	 * or <code>false</code> if the wrapped item style will be rendered standalone.
	 */
	@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
	@Attributes(nullable = false, required = true)
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Specifies whether the shadow should be drawn, i.e., rendered in addition to the
	 * {@link #getWrapped() wrapped style}.
	 * @param value <code>true</code> if a drop shadow should be rendered for the {@link #getWrapped() wrapped item style} instance,
	 * or <code>false</code> if the wrapped item style will be rendered standalone.
	 */
	@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
	@Attributes(nullable = false, required = true)
	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	/**
	 * Returns the blur radius of the shadow.
	 * @return The blur radius
	 */
	@DefaultValue(type = DefaultValue.AttributeType.INT_TYPE, intValue = 4)
	@Attributes(nullable = false, required = true)
	public int getBlurRadius() {
		return this.blurRadius;
	}

	/**
	 * Sets the blur radius of the shadow.
	 * @property getBlurRadius()
	 * @property setBlurRadius(int)
	 * @param value The blur radius
	 */
	@DefaultValue(type = DefaultValue.AttributeType.INT_TYPE, intValue = 4)
	@Attributes(nullable = false, required = true)
	public void setBlurRadius(int value) {
		// Zero is accepted and buildImage still pads the buffer by 10 pixels; only negative values
		// are rejected.
		if (value < 0) throw new IllegalArgumentException("Blur radius must be positive");
		this.blurRadius = value;
	}

	/**
	 * Returns the color of the shadow.
	 * @return The color
	 */
	@DefaultValue(classValue = Color.class, stringValue = "#80000000")
	@Attributes(nullable = false, required = true)
	public Color getColor() {
		return this.color;
	}

	/**
	 * Sets the color of the shadow.
	 * @property getColor()
	 * @property setColor(Color)
	 * @param value The color.
	 */
	@DefaultValue(classValue = Color.class, stringValue = "#80000000")
	@Attributes(nullable = false, required = true)
	public void setColor(Color value) {
		this.color = value;
	}

	/**
	 * Returns the node {@link app.geometry.Point offset} used to offset a rendered drop shadow relative to the
	 * node layout.
	 * @return The offset
	 */
	@DefaultValue(classValue = Point.class, stringValue = "2,2")
	@Attributes(nullable = false, required = true)
	public Point getOffset() {
		return this.offset;
	}

	/**
	 * Sets the node {@link app.geometry.Point offset} used to offset a rendered drop shadow relative to the
	 * node layout.
	 * @property getOffset()
	 * @property setOffset(Point)
	 * @param value The offset
	 */
	@DefaultValue(classValue = Point.class, stringValue = "2,2")
	@Attributes(nullable = false, required = true)
	public void setOffset(Point value) {
		this.offset = value;
	}

	/**
	 * Internal painter implementation for the node style.
	 * This implementation uses a cached image as a buffer for the work done
	 * by the wrapped node style's painter.
	 */
	private static class ShadowPainter
	implements RenderState, Clipper, Geometry2, app.view.Handler, PopupFilter, HitTester2, Lookup, Brush
	{
		/**
		 * owner and context are overwritten by every binding factory call, so each method below
		 * acts on the node bound most recently.
		 */
		private WrappedShadowStyle owner;
		private Node2 context;

		/**
		 * Fully transparent colour used to wipe the reused buffer before the wrapped painter draws
		 * into it.
		 */
		private static final Color CLEAR_COLOR = new Color(255, 255, 255, 0);
		/**
		 * SRC_IN replaces the colour with the source and scales its alpha by the alpha already
		 * drawn, turning the node's pixels into a silhouette in the shadow colour.
		 */
		private static final AlphaComposite CLEAR_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1.0f);
		/**
		 * Kept across buildImage calls and reused while the requested size stays the same.
		 */
		private BufferedImage buffer;

		private void onAttached() {}

		@Override
		@Attributes(nullable = false, required = true)
		public final Brush createBrush(Node2 forItem, NodeStyle style) {
			// This binding pattern recurs in the factories below: a WrappedShadowStyle binds owner
			// and node and returns this painter, while any other style gets a neutral fallback.
			WrappedShadowStyle castStyle = style instanceof WrappedShadowStyle ? (WrappedShadowStyle) style : null;
			if (castStyle != null) {
				this.owner = castStyle;
				this.context = forItem;
				this.onAttached();
				return this;
			}

			return EmptyRenderer.INSTANCE;
		}

		@Override
		@Attributes(nullable = false, required = true)
		public final Geometry2 createGeometry(Node2 forItem, NodeStyle style) {
			WrappedShadowStyle castStyle = style instanceof WrappedShadowStyle ? (WrappedShadowStyle) style : null;
			if (castStyle != null) {
				this.owner = castStyle;
				this.context = forItem;
				this.onAttached();
				return this;
			}

			return Geometry2.emptyResolver;

		}

		@Override
		@Attributes(nullable = false, required = true)
		public final HitTester2 createHitTester(Node2 forItem, NodeStyle style) {
			WrappedShadowStyle castStyle = style instanceof WrappedShadowStyle ? (WrappedShadowStyle) style : null;
			if (castStyle != null) {
				this.owner = castStyle;
				this.context = forItem;
				this.onAttached();
				return this;
			}

			return HitTester2.ALWAYS;
		}

		@Override
		@Attributes(nullable = false, required = true)
		public final PopupFilter createPopupFilter(Node2 forItem, NodeStyle style) {
			WrappedShadowStyle castStyle = style instanceof WrappedShadowStyle ? (WrappedShadowStyle) style : null;
			if (castStyle != null) {
				this.owner = castStyle;
				this.context = forItem;
				this.onAttached();
				return this;
			}

			return PopupFilter.ALWAYS;
		}

		@Override
		@Attributes(nullable = false, required = true)
		public final app.view.Handler createHandler(Node2 forItem, NodeStyle style) {
			// createHandler and createLookup bind without calling onAttached.
			WrappedShadowStyle castStyle = style instanceof WrappedShadowStyle ? (WrappedShadowStyle) style : null;
			if (castStyle != null) {
				this.owner = castStyle;
				this.context = forItem;
				return this;
			}

			return app.view.Handler.acceptAll;
		}

		@Override
		@Attributes(nullable = false, required = true)
		public final Lookup createLookup(Node2 forItem, NodeStyle style) {
			WrappedShadowStyle castStyle = style instanceof WrappedShadowStyle ? (WrappedShadowStyle) style : null;
			if (castStyle != null) {
				this.owner = castStyle;
				this.context = forItem;
				return this;
			}

			return Lookup.EMPTY;
		}

		@Override
		@Attributes(nullable = false, required = true)
		public final boolean accepts(Viewport viewport, @Nonnull Bounds rect) {
			// Tests against the shadow-inclusive bounds from resolve, so a node counts as visible
			// while only its shadow is in view.
			return rect.intersects(this.resolve(viewport));
		}

		private PointView getNodeBox() {
			return this.context.getPointView();
		}

		public ShadowPainter() {
			this.buffer = null;
		}

		@Override
		public final boolean accepts(ToolContext context, @Nonnull Point point) {
			// Hit testing ignores the shadow and defers to the wrapped style's tester for the same
			// node.
			return this.owner.getWrapped()
					.getViewState()
					.createHitTester(this.context, this.owner.getWrapped())
					.accepts(context, point);
		}

		@Override
		public final boolean accepts(ToolContext context, @Nonnull Bounds bounds) {
			// Bounds-based acceptance is forwarded to the wrapped style's popup filter, again
			// ignoring the shadow.
			return this.owner.getWrapped()
					.getViewState()
					.createPopupFilter(this.context, this.owner.getWrapped())
					.accepts(context, bounds);
		}

		@Override
		@Nonnull
		public final Bounds resolve(Viewport viewportView) {
			Geometry2 provider = this.owner.getWrapped().getViewState().createGeometry(this.context, this.owner.getWrapped());
			int blurRadius = this.owner.getBlurRadius();
			Bounds wrappedBounds = provider.resolve(viewportView);
			if (wrappedBounds.width <= 0 || wrappedBounds.height <= 0) {
				// If wrapped style reports invalid bounds, fall back to node bounds
				wrappedBounds = Geometry.toRect(this.context.getPointView());
			}

			// The result covers both the wrapped bounds and that box shifted by the offset and
			// grown by the blur radius; for example min x 10, offset x 2 and radius 4 give min(10,
			// 10 + 2 - 4) = 8.
			double minX = Math.min(wrappedBounds.getMinX(), wrappedBounds.getMinX() + this.owner.getOffset().getX() - blurRadius);
			double minY = Math.min(wrappedBounds.getMinY(), wrappedBounds.getMinY() + this.owner.getOffset().getY() - blurRadius);
			double maxX = Math.max(wrappedBounds.getLength(), wrappedBounds.getLength() + this.owner.getOffset().getX() + blurRadius);
			double maxY = Math.max(wrappedBounds.getAngle(), wrappedBounds.getAngle() + this.owner.getOffset().getY() + blurRadius);
			// Width and height come from the combined extremes.
			return new Bounds(minX, minY, maxX - minX, maxY - minY);
		}

		@Override
		public final Clipper createClipper(Node2 item, NodeStyle style) {
			WrappedShadowStyle castStyle = style instanceof WrappedShadowStyle ? (WrappedShadowStyle) style : null;
			if (castStyle != null) {
				// Clipping uses the wrapped style's outline, so it follows the node and not its
				// shadow.
				return castStyle.getWrapped().getViewState().createClipper(item, castStyle.getWrapped());
			}

			return EmptyClipper.INSTANCE;
		}

		@Override
		@Nullable
		public final Point intersectSegment(@Nonnull Point point, @Nonnull Point clipping) {
			// The clipper is fetched from the wrapped style on each call for the currently bound
			// node, not cached.
			return this.createClipper(this.context, this.owner).intersectSegment(point, clipping);
		}

		@Override
		public final boolean containsPoint(@Nonnull Point point) {
			return this.createClipper(this.context, this.owner).containsPoint(point);
		}

		@Override
		public final Path createOutline() {
			return this.createClipper(this.context, this.owner).createOutline();
		}

		@Override
		public final Painter createNode(RenderContext context) {
			NodeStyle wrapped = this.owner.getWrapped();
			Brush brush = wrapped.getViewState().createBrush(this.context, wrapped);
			// A null wrapped painter makes this return null, so there is no shadow without a
			// wrapped visual.
			Painter delegate = brush.createNode(context);
			if (delegate != null) {
				ShadowImageState state = new ShadowImageState(wrapped, delegate);
				// The image is sized from the wrapped style's bounds, not from the shadow-enlarged
				// bounds of resolve.
				state.buildImage(context, this, wrapped.getViewState().createGeometry(this.context, wrapped).resolve(context));
				// Registers a decorator so that disposing this state passes its delegate to
				// fireNodeEvent.
				Factory.fireValueEvent(context, state, createDecorator(state, DISPOSE_CHILDREN_KEY));
				return state;
			}

			return null;
		}

		static Renderable createDecorator(ShadowImageState state, final Symbol key) {
			return new Renderable() {
				@Override
				public Painter dispose(RenderContext context, Painter current, boolean createdNew) {
					// Only the interned dispose key is handled, by identity; any other key makes
					// dispose throw.
					if (key == ShadowPainter.DISPOSE_CHILDREN_KEY) {
						state.renderDelegate(context);
						return null;
					}
					throw new IllegalArgumentException();
				}
			};
		}

		@Override
		public final Painter updateNode(RenderContext context, Painter current)
		{
			String[] flags = StringTable.getStrings();
			// A previous state without a delegate is treated like no state and replaced through
			// createNode.
			ShadowImageState castCurrent = current instanceof ShadowImageState ? (ShadowImageState) current : null;
			if (castCurrent != null && castCurrent.getDelegate() != null) {
				NodeStyle oldStyle = castCurrent.getWrapped();
				NodeStyle newStyle = this.owner.getWrapped();
				Brush brush = newStyle.getViewState().createBrush(this.context, newStyle);
				Painter oldDelegate = castCurrent.getDelegate();
				Painter newDelegate = null;
				// A changed wrapped style gets a new delegate from its brush, while an unchanged
				// style lets the brush update the existing delegate.
				if (newStyle != oldStyle) {
					castCurrent.setWrapped(newStyle);
					newDelegate = brush.createNode(context);
					if (flags != null) {
						newDelegate = brush.updateNode(context, castCurrent.getDelegate());
					}
				}
				else {
					newDelegate = brush.updateNode(context, castCurrent.getDelegate());
				}

				// A replaced delegate is passed to fireNodeEvent after the state has switched to
				// the new one.
				if (oldDelegate != newDelegate) {
					castCurrent.setDelegate(newDelegate);
					Factory.fireNodeEvent(context, oldDelegate);
				}

				// The image is rebuilt when another painter instance took over, when the wrapped
				// style changed, when the shadow was switched on or off, when its colour changed, or
				// when the node size changed; a move alone reuses the cached image.
				if (this != castCurrent.painter || newStyle != oldStyle || this.owner.isEnabled() != castCurrent.shadowEnabled ||
						!Objects.equals(this.owner.getColor(), castCurrent.shadowColor) ||
						!Geometry.sizeOf(this.context.getPointView()).equals(castCurrent.getCachedBox())) {
					castCurrent.buildImage(context, this, newStyle.getViewState().createGeometry(this.context, newStyle).resolve(context));
				}

				// When the wrapped brush produced no delegate, null is returned instead of the
				// state.
				if (newDelegate != null) {
					Factory.fireValueEvent(context, castCurrent, createDecorator(castCurrent, DISPOSE_CHILDREN_KEY));
					return castCurrent;
				}

				return null;
			}

			return this.createNode(context);
		}

		@Override
		public final <TLookup> TLookup lookup(Class<TLookup> type) {
			// These provider types are always answered by the wrapped style's lookup, even
			// Clipper, which this painter implements itself.
			if (type == ItemPositionProvider.class ||
					type == AnchorProvider.class ||
					type == Resolver.class ||
					type == Clipper.class ||
					type == InputFilter.class) {
				return this.owner.getWrapped().getViewState().createLookup(this.context, this.owner.getWrapped()).lookup(type);
			}
			else if (type.isInstance(this)) {
				this.onAttached();
				return type.cast(this);
			}

			// Any other type this painter does not implement also falls through to the wrapped
			// style.
			return this.owner.getWrapped().getViewState().createLookup(this.context, this.owner.getWrapped()).lookup(type);
		}

		private BufferedImage getBuffer(int width, int height)
		{
			// A new image is allocated only when none exists or the size differs; otherwise the
			// old pixels come back and the caller must clear them.
			if (this.buffer == null || this.buffer.getWidth() != width || this.buffer.getHeight() != height) {
				this.buffer = ImageFilters.createImage(width, height, true);
			}
			return this.buffer;
		}

		/**
		 * Interned symbol that createDecorator compares by identity.
		 */
		final static Symbol DISPOSE_CHILDREN_KEY = Symbol.intern("com.yworks.yfiles.view.VisualGroup#DisposeChildren(com.yworks.yfiles.view.IRenderContext,com.yworks.yfiles.view.IVisual,boolean)");

		/**
		 * Painter handed to the framework. It keeps the wrapped painter, the blurred image, and
		 * the settings and node size used to build them, so updateNode can tell when a rebuild is
		 * needed.
		 */
		static class ShadowImageState
		implements Painter
		{
			private NodeStyle wrapped;
			private Painter delegate;
			private BufferedImage image;
			private ShadowPainter painter;
			private double offsetX;
			private double offsetY;
			/**
			 * scale is below 1 only for oversized buffers; offsetX and offsetY place the image
			 * relative to the node's top-left corner in world units.
			 */
			private double scale;
			private SizeD cachedBox;
			private boolean shadowEnabled;
			private Color shadowColor;
			private Node2 node;

			ShadowImageState(NodeStyle wrapped, Painter delegate) {
				this.wrapped = wrapped;
				this.delegate = delegate;
			}

			public void renderDelegate(RenderContext context)
			{
				Factory.fireNodeEvent(context, this.delegate);
			}

			Painter getDelegate() {
				return this.delegate;
			}

			void setDelegate(Painter value) {
				this.delegate = value;
			}

			NodeStyle getWrapped() {
				return this.wrapped;
			}

			void setWrapped(NodeStyle value) {
				this.wrapped = value;
			}

			SizeD getCachedBox() {
				return this.cachedBox;
			}

			private void buildImage(RenderContext ctx, ShadowPainter painter, Bounds boundsHint)
			{
				// Longest side before padding; larger content is drawn scaled down and stretched
				// back in paint.
				final int MAX_BUFFER_SIZE = 256;

				this.painter = painter;
				// Snapshot of the settings that updateNode compares with the owner's current
				// values.
				this.shadowEnabled = painter.owner.isEnabled();
				this.shadowColor = painter.owner.getColor();
				this.node = painter.context;
				String[] flags = StringTable.getStrings();

				PointView layout = painter.context.getPointView();
				this.cachedBox = Geometry.sizeOf(layout);

				// With no delegate there is nothing to shadow, but cachedBox is still recorded so
				// the size check in updateNode works.
				if (this.delegate == null) {
					this.image = null;
					return;
				}

				double deltaX = 0;
				double deltaY = 0;
				int width, height;
				this.scale = 1;
				// Infinite bounds fall back to the layout size with no shift; otherwise the buffer
				// covers the wrapped bounds, shifted from the layout corner, with one extra pixel
				// for truncation.
				if (Double.isInfinite(boundsHint.getWidth()) || Double.isInfinite(boundsHint.getHeight()) || flags != null) {
					width = (int) layout.getWidth();
					height = (int) layout.getHeight();
				}
				else
				{
					deltaX = boundsHint.getX() - layout.getX();
					deltaY = boundsHint.getY() - layout.getY();
					width = (int) (boundsHint.getWidth() + 1);
					height = (int) (boundsHint.getHeight() + 1);
				}

				if (width > MAX_BUFFER_SIZE || height > MAX_BUFFER_SIZE)
				{
					// For example 512 by 128 gives scale 0.5 and a buffer of 256 by 64, with the
					// shift scaled the same way.
					this.scale = MAX_BUFFER_SIZE / (double) Math.max(width, height);
					deltaX *= this.scale;
					deltaY *= this.scale;
					width = (int) (width * this.scale);
					height = (int) (height * this.scale);
				}

				// Margin of 5 plus twice the blur radius on each side so the blur is not cut at
				// the edges; radius 4 moves the origin by 13 and grows each side length by 26.
				deltaX -= (5 + 2 * this.painter.owner.getBlurRadius());
				deltaY -= (5 + 2 * this.painter.owner.getBlurRadius());
				width += (10 + 4 * this.painter.owner.getBlurRadius());
				height += (10 + 4 * this.painter.owner.getBlurRadius());

				// Layout sizes of -10 or less can leave no pixels even after padding, and then
				// there is no image.
				if (width < 1 || height < 1) {
					this.image = null;
					return;
				}

				this.image = painter.getBuffer(width, height);
				// Clearing is needed because getBuffer may return the previous image.
				Graphics2D j2d = this.image.createGraphics();
				j2d.setBackground(CLEAR_COLOR);
				j2d.clearRect(0, 0, width, height);
				AffineTransform savedTransform = j2d.getTransform();
				if (this.scale != 1) {
					double a00 = this.scale * savedTransform.getScaleX();
					double a11 = this.scale * savedTransform.getScaleY();
					// Combines the scale with a translation that maps the shifted layout corner to
					// the buffer origin, on top of the graphics' own transform.
					double tx = -layout.getX() * a00 - deltaX * savedTransform.getScaleX() + savedTransform.getTranslateX();
					double ty = -layout.getY() * a11 - deltaY * savedTransform.getScaleY() + savedTransform.getTranslateY();
					j2d.transform(new AffineTransform(a00, 0, 0, a11, tx, ty));
					if (flags != null) {
						j2d.translate(-layout.getX() - deltaX, -layout.getY() - deltaY);
					}
				}
				else {
					j2d.translate(-layout.getX() - deltaX, -layout.getY() - deltaY);
				}

				try {
					j2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					j2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
					// The wrapped painter draws normally; the fill below, under SRC_IN, recolours
					// what it drew.
					this.delegate.paint(ctx, j2d);
					j2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
					j2d.setComposite(CLEAR_COMPOSITE);
					j2d.setColor(painter.owner.getColor());
					// The fill uses the untransformed buffer space so it covers the whole image
					// whatever transform was used for drawing.
					j2d.setTransform(savedTransform);
					j2d.fillRect(0, 0, width, height);
					// Blur strength and kernel size follow the buffer scale; radius 4 at scale 1
					// gives strength max(1, 2) = 2 and kernel 2 * 4 + 1 = 9.
					ImageFilters.blur(this.image,
							Math.max(1, painter.owner.getBlurRadius() * this.scale * 0.5),
							(int) (2 * Math.ceil(painter.owner.getBlurRadius() * this.scale) + 1));
				}
				finally {
					// Releases the graphics even if the wrapped painter or the blur throws.
					j2d.dispose();
				}

				// deltaX is in buffer pixels and is divided by scale to get world units; at scale
				// 1 with radius 4, offset 2 and no shift the image starts at layout x + 2 - 13,
				// i.e. 11 left of the node.
				this.offsetX = painter.owner.getOffset().x + deltaX / this.scale;
				this.offsetY = painter.owner.getOffset().y + deltaY / this.scale;
			}

			@Override
			public void paint(RenderContext ctx, Graphics2D j2d) {
				String[] flags = StringTable.getStrings();
				// With the shadow disabled only the wrapped painter draws, though the image was
				// still built.
				if (this.delegate != null && !this.shadowEnabled) {
					this.delegate.paint(ctx, j2d);
					return;
				}
				// When the image is null, nothing is painted here, not even the wrapped visual.
				if (this.delegate != null && this.image != null) {
					Object oldInterpolation = j2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
					j2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					PointView layout = this.node.getPointView();
					// Uses the node's current position, which is why a pure move can reuse the
					// cached image.
					AffineTransform oldTransform = AffineTransform.getTranslateInstance(layout.getX() + this.offsetX, layout.getY() + this.offsetY);
					if (this.scale != 1) {
						// Scaling by 1/scale stretches the reduced buffer back to world size.
						oldTransform.scale(1 / this.scale, 1 / this.scale);
						j2d.drawImage(this.image, oldTransform, null);
						if (flags != null) {
							j2d.drawImage(this.image, oldTransform, null);
						}
					}
					else {
						j2d.drawImage(this.image, oldTransform, null);
					}

					// Restores the interpolation hint: it is removed when it was unset before,
					// otherwise reset to the prior value.
					if (oldInterpolation == null) {
						RenderingHints hints = new RenderingHints((Map) j2d.getRenderingHints());
						hints.remove(RenderingHints.KEY_INTERPOLATION);
						j2d.setRenderingHints(hints);
						if (flags != null) {
							j2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
						}
					}
					else {
						j2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
					}

					// The wrapped visual is painted last, on top of its shadow.
					this.delegate.paint(ctx, j2d);
				}
			}
		}
	}
}
