package app.graph.style.node;

import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.GraphEditorContext;
import app.binding.LabelVisual;
import app.binding.Lookup;
import app.binding.Node2;
import app.binding.Resolver;
import app.graph.labels.Appearance;
import app.graph.labels.NodeLayoutBuilder;
import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Box;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.OrientedRect;
import app.geometry.OrientedRectUtils;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.util.Attributes;
import app.util.ImageFilters;
import app.util.Symbol;
import app.view.Brush;
import app.view.Canvas;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.Renderable;
import app.view.Viewport;
import app.view.Factory;
import app.view.input.AnchorProvider;
import app.view.input.ClickHandler;
import app.view.input.ContextUtil;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.ItemPositionProvider;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders a node by delegating to the style wrapped by a {@link WrappingBlock} and adding the visual of its
 * {@link Border}.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public class VisualGroup
		implements RenderState, Clipper, Geometry2, Handler, PopupFilter, HitTester2, Lookup, Brush {

	/**
	 * Set by every bindAs* method before it returns this; all other members read it without a null
	 * check, so they must only run on a bound instance.
	 */
	private WrappingBlock wrappingBlock;
	private Node2 node;

	private final LabelVisual sceneGraph;

	@Nonnull
	protected final WrappingBlock getContext()
	{
		return wrappingBlock;
	}

	protected final void setContext(@Nonnull WrappingBlock value)
	{
		wrappingBlock = value;
	}

	@Nonnull
	protected final Node2 getNode()
	{
		return node;
	}

	protected final void setNode(@Nonnull Node2 value)
	{
		node = value;
	}

	/**
	 * Gets called after context and node have been set.
	 */
	protected void onAttached()
	{
	}

	/**
	 * Binds this instance to the specified arguments.
	 *
	 * @param item The item.
	 * @param context The context.
	 * @return This instance, or a default if the context is no {@link WrappingBlock}.
	 */
	@Override
	@Attributes(nullable = false, required = true)
	public Brush createBrush(Node2 item, NodeStyle context)
	{
		// Every bindAs* method follows this pattern: with a WrappingBlock context it rebinds this
		// shared instance and returns it, otherwise it returns a neutral default of the requested
		// type and leaves the bound state unchanged.
		WrappingBlock d = context instanceof WrappingBlock ? (WrappingBlock) context : null;

		if(d != null)
		{
			setContext(d);
			setNode(item);
			onAttached();
			return this;
		}
		else
		{
			return EmptyRenderer.INSTANCE;
		}
	}

	/**
	 * Binds this instance to the specified arguments.
	 *
	 * @param item The item.
	 * @param context The context.
	 * @return This instance, or a default if the context is no {@link WrappingBlock}.
	 */
	@Override
	@Attributes(nullable = false, required = true)
	public Geometry2 createGeometry(Node2 item, NodeStyle context)
	{
		WrappingBlock d = context instanceof WrappingBlock ? (WrappingBlock) context : null;

		if(d != null)
		{
			setContext(d);
			setNode(item);
			onAttached();
			return this;
		}
		else
		{
			return Geometry2.emptyResolver;
		}
	}

	/**
	 * Binds this instance to the specified arguments.
	 *
	 * @param item The item.
	 * @param context The context.
	 * @return This instance, or a default if the context is no {@link WrappingBlock}.
	 */
	@Override
	@Attributes(nullable = false, required = true)
	public HitTester2 createHitTester(Node2 item, NodeStyle context)
	{
		WrappingBlock d = context instanceof WrappingBlock ? (WrappingBlock) context : null;

		if(d != null)
		{
			setContext(d);
			setNode(item);
			onAttached();
			return this;
		}
		else
		{
			return HitTester2.ALWAYS;
		}
	}

	/**
	 * Binds this instance to the specified arguments.
	 *
	 * @param item The item.
	 * @param context The context.
	 * @return This instance, or a default if the context is no {@link WrappingBlock}.
	 */
	@Override
	@Attributes(nullable = false, required = true)
	public PopupFilter createPopupFilter(Node2 item, NodeStyle context)
	{
		WrappingBlock d = context instanceof WrappingBlock ? (WrappingBlock) context : null;

		if(d != null)
		{
			setContext(d);
			setNode(item);
			onAttached();
			return this;
		}
		else
		{
			return PopupFilter.ALWAYS;
		}
	}

	/**
	 * Binds this instance to the specified arguments.
	 *
	 * @param item The item.
	 * @param context The context.
	 * @return This instance, or a default if the context is no {@link WrappingBlock}.
	 */
	@Override
	@Attributes(nullable = false, required = true)
	public Handler createHandler(Node2 item, NodeStyle context)
	{
		// Unlike most other bind methods, this one and bindAsDecorator do not call onAttached.
		WrappingBlock d = context instanceof WrappingBlock ? (WrappingBlock) context : null;

		if(d != null)
		{
			setContext(d);
			setNode(item);
			return this;
		}
		else
		{
			return Handler.acceptAll;
		}
	}

	/**
	 * Binds this instance to the specified arguments.
	 *
	 * @param item The item.
	 * @param context The context.
	 * @return This instance, or a default if the context is no {@link WrappingBlock}.
	 */
	@Override
	@Attributes(nullable = false, required = true)
	public Lookup createLookup(Node2 item, NodeStyle context)
	{
		WrappingBlock d = context instanceof WrappingBlock ? (WrappingBlock) context : null;

		if(d != null)
		{
			setContext(d);
			setNode(item);
			return this;
		}
		else
		{
			return Lookup.EMPTY;
		}
	}

	/**
	 * Binds this instance to the specified arguments.
	 *
	 * @param item The item.
	 * @param context The context.
	 * @return This instance, or a default if the context is no {@link WrappingBlock}.
	 */
	@Override
	public Clipper createClipper(Node2 item, NodeStyle context)
	{
		WrappingBlock d = context instanceof WrappingBlock ? (WrappingBlock) context : null;

		if(d != null)
		{
			setContext(d);
			setNode(item);
			onAttached();
			return this;
		}
		else
		{
			return EmptyClipper.INSTANCE;
		}
	}

	/**
	 * Gets the rectangle taken up by the rendering of this node.
	 */
	@Nonnull
	public final PointView getRenderBounds()
	{
		return node.getPointView();
	}

	/**
	 * Initializes a new instance of the {@link VisualGroup} class.
	 */
	public VisualGroup()
	{
		// Wires the label into the node's label list and gives it an Accumulator layout, so later
		// calls can cast the owner's layout to Box or Accumulator and copy the node bounds into
		// it.
		final VoidLabelStyle style = VoidLabelStyle.INSTANCE;

		final LabelList labels = new LabelList();
		final app.binding.Path path = new app.binding.Path();
		path.setGraphModel(new Accumulator());
		path.setActions(labels);

		sceneGraph = new LabelVisual(path, "", NodeLayoutBuilder.center);
		labels.add2(sceneGraph);
		sceneGraph.setStyle(style);
	}

	/**
	 * Creates the visual for the node.
	 * <br/>
	 * This implementation delegates the responsibility to create the visual to the wrapped node style.
	 *
	 * @param context The render context.
	 * @return A visual object that will be displayed as the node's representation.
	 */
	@Override
	public Painter createNode(RenderContext context)
	{
		// Both visuals are created from the same wrapped style, which is stored in savedContext so
		// updateVisual can tell whether the wrapped style has since been replaced.
		final NodeStyle rc = getViewContext();
		final Brush brush = rc.getViewState().createBrush(node, rc);
		final Painter inner = brush != null ? brush.createNode(context) : null;

		final Border border = createContext(context);
		final Painter outer = border.createNode(context);

		// Placement and preferred size must be set before the node bounds are copied in, because
		// the oriented bounds read below depend on all three.
		sceneGraph.setLayoutParameter(getLayoutSettings());
		sceneGraph.setLayout(border.getPreferredSize());
		Geometry.setFromBounds(((Box)((app.binding.Path)sceneGraph.getOwner()).getPointView()), getRenderBounds());
		final OrientedRect orientedBounds = sceneGraph.getExtent();

		final RenderGroup text = new RenderGroup();
		text.getChildren().add(outer);
		// The border visual is positioned through this transform rather than in its own
		// coordinates.
		text.setTransform(Helper.createTransform(context, orientedBounds, true));

		final PaintState result = new PaintState();
		// Child order is relied on by updateVisual: index 0 is the wrapped style's visual and
		// index 1 is the border group.
		result.getChildren().add(inner);
		result.getChildren().add(text);
		result.savedContext = rc;

		// Registers the dispose callback so the children of the group are disposed together with
		// it.
		final Renderable renderable = wrapWithKey(result, DISPOSE_CHILDREN_KEY);
		Factory.fireValueEvent(context, result, renderable);

		return result;
	}

	/**
	 * The identity of this interned symbol is the only key that wrapWithKey's callback accepts.
	 */
	static final Symbol DISPOSE_CHILDREN_KEY = Symbol.intern(
			"com.yworks.yfiles.view.VisualGroup#DisposeChildren(com.yworks.yfiles.view.IRenderContext,com.yworks.yfiles.view.IVisual,boolean)");

	private static class PaintState
			extends RenderGroup
	{
		NodeStyle savedContext;
	}

	/**
	 * The returned callback throws IllegalArgumentException for any key other than
	 * DISPOSE_CHILDREN_KEY.
	 */
	static Renderable wrapWithKey(final RenderGroup group, final Symbol key)
	{
		return new Renderable()
		{
			@Override
			public Painter dispose(RenderContext context, Painter painter, boolean b)
			{
				if(key == DISPOSE_CHILDREN_KEY)
				{
					return group.disposeChildren(context, painter, b);
				}
				else
				{
					throw new IllegalArgumentException();
				}
			}
		};
	}

	/**
	 * Returns the border shared by the WrappingBlock and changes its visibility for this viewport,
	 * so every caller sees the visibility from the most recent call.
	 */
	@Nonnull
	protected Border createContext(Viewport viewport)
	{
		final Border border = wrappingBlock.getBorder();
		border.setVisible(isVisibleIn(viewport));

		return border;
	}

	@Nonnull
	protected Appearance getLayoutSettings()
	{
		return wrappingBlock.getPlacement();
	}

	/**
	 * Returns an interface of the given type that the master item might support.
	 *
	 * @param type The type of interface that is requested.
	 * @param <TLookup> The type of interface that is requested.
	 * @return An instance of the requested interface, or null if the lookup cannot be satisfied.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <TLookup> TLookup lookup(Class<TLookup> type)
	{
		// Position insets come from the wrapped style's provider, merged with the wrapper's
		// padding by BoundsLookup. This works even when the wrapped style offers no provider.
		if(type == ItemPositionProvider.class)
		{
			final NodeStyle rc = getViewContext();
			final Object found = rc.getViewState().createLookup(node, rc).lookup(type);
			final ItemPositionProvider p = found instanceof ItemPositionProvider ? (ItemPositionProvider) found : null;
			return (TLookup)(new BoundsLookup(wrappingBlock, p));
		}
		else if(type == Resolver.class || type == AnchorProvider.class || type == Clipper.class || type == InputFilter.class)
		{
			final NodeStyle rc = getViewContext();
			return rc.getViewState().createLookup(node, rc).lookup(type);
		}
		else if(type == ClickHandler.class)
		{
			return (TLookup)(new ChildVisualHandler(node, wrappingBlock));
		}
		else if(type.isInstance(this))
		{
			onAttached();
			return (TLookup)this;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Updates the visual representation of the node.
	 * <br/>
	 * This implementation delegates the responsibility to update the visual to the wrapped node style.
	 *
	 * @param context The render context.
	 * @param oldVisual The visual instance previously returned.
	 * @return null, oldVisual or a new visual instance of the node.
	 */
	@Override
	public Painter updateNode(RenderContext context, Painter oldVisual)
	{
		final String[] expressionResult = StringTable.getStrings();
		final PaintState oldGroup = oldVisual instanceof PaintState ? (PaintState)oldVisual : null;
		if(oldGroup != null)
		{
			// Index 1 is the border group built in createVisual.
			RenderGroup oldTextGroup = (RenderGroup)oldGroup.getChildren().get(1);
			if(context.getCanvas() != null)
			{
				final Graph graph = context.getCanvas().lookup(Graph.class);
				if(graph != null)
				{
					final GraphEditorContext geContext = graph.lookup(GraphEditorContext.class);
					if(geContext != null)
					{
						// The border visual is updated in place only while the node is among the
						// graph editor context's items.
						if(geContext.getLayoutContext().containsItem((EditableItem) node))
						{
							final Painter highlights = oldTextGroup.getChildren().get(0);
							final Border oldContext = createContext(context);
							oldTextGroup.getChildren().set(0, oldContext.updateNode(context, highlights));
						}
					}
				}
			}

			// The label geometry is always refreshed, so the transform below tracks node moves and
			// size changes.
			sceneGraph.setLayoutParameter(wrappingBlock.getPlacement());
			final Border newContext = createContext(context);
			sceneGraph.setLayout(newContext.getPreferredSize());

			Geometry.setFromBounds(((Box)((app.binding.Path)sceneGraph.getOwner()).getPointView()), getRenderBounds());
			oldTextGroup.setTransform(Helper.createTransform(context, sceneGraph.getExtent(), true));

			final NodeStyle rc = oldGroup.savedContext;
			final NodeStyle currentContext = getViewContext();
			final Brush inner = currentContext.getViewState().createBrush(node, currentContext);

			Painter newInner;
			final Painter oldInner = oldGroup.getChildren().get(0);
			// If the wrapped style was swapped since the last update, the old inner visual cannot
			// be reused, so a new one is created and the stored style is updated.
			if(currentContext != rc)
			{
				oldGroup.savedContext = currentContext;
				newInner = inner != null ? inner.createNode(context) : null;
				if(expressionResult != null)
				{
					newInner = inner != null ? inner.updateNode(context, oldInner) : null;
				}
			}
			else
			{
				newInner = inner != null ? inner.updateNode(context, oldInner) : null;

			}
			// The old inner visual is disposed only when it was actually replaced, so a visual
			// that updated itself in place stays alive.
			if(newInner != oldInner)
			{
				oldGroup.getChildren().set(0, newInner);
				Factory.fireNodeEvent(context, oldInner);
			}

			final Renderable renderable = wrapWithKey(oldGroup, DISPOSE_CHILDREN_KEY);
			Factory.fireValueEvent(context, oldGroup, renderable);
			return oldGroup;

		}
		else
		{
			// Anything not built by createVisual is discarded and a fresh visual is built.
			return createNode(context);
		}
	}

	/**
	 * Determines whether this item can be hit by the pointer. This can be used to restrict the item's
	 * interactivity to certain parts.
	 *
	 * @param context Current pointer information.
	 * @param location The location to test.
	 * @return True if this item can be hit by the pointer using the given location in world coordinates.
	 */
	@Override
	public boolean accepts(ToolContext context, @Nonnull Point location)
	{
		// The wrapped style is tested first, and the border area is the fallback.
		final NodeStyle rc = getViewContext();
		final HitTester2 handler = rc.getViewState().createHitTester(node, rc);
		if(handler != null && handler.accepts(context, location))
		{
			return true;
		}
		final Bounds bounds = measureBounds(context);
		// The hit test radius widens the border bounds, so points just outside them still count as
		// hits.
		if(Geometry.isPointNear(bounds.minX, bounds.minY, bounds.width, bounds.height, location.x, location.y, context.getScale()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Mutates the shared label and border state as a side effect. It returns axis-aligned bounds
	 * around the possibly rotated border rectangle.
	 */
	@Nonnull
	private Bounds measureBounds(Viewport viewport)
	{
		sceneGraph.setLayoutParameter(getLayoutSettings());
		Border border = createContext(viewport);
		sceneGraph.setLayout(border.getPreferredSize());
		Geometry.setFromBounds(((Accumulator)((app.binding.Path)sceneGraph.getOwner()).getPointView()), getRenderBounds());

		final OrientedRect r = sceneGraph.getExtent();
		return OrientedRectUtils.getBounds(r);
	}

	/**
	 * Tests whether or not the given {@link Bounds} intersect with this item.
	 *
	 * @param context Current pointer information.
	 * @param clip The Bounds in world coordinates.
	 * @return True if the given Bounds intersect with this item.
	 */
	@Override
	public boolean accepts(ToolContext context, @Nonnull Bounds clip)
	{
		// Only the wrapped style decides this; the border is not considered.
		final NodeStyle rc = getViewContext();
		final PopupFilter r = rc.getViewState().createPopupFilter(node, rc);
		return r.accepts(context, clip);
	}

	/**
	 * Gets a value indicating whether the given point is inside of the shape.
	 *
	 * @param point The point to test.
	 * @return True if the given point is inside of the shape, false otherwise.
	 */
	@Override
	public boolean containsPoint(@Nonnull Point point)
	{
		final NodeStyle rc = getViewContext();
		return rc.getViewState().createClipper(node, rc).containsPoint(point);
	}

	/**
	 * Gets the outline of the shape.
	 */
	@Override
	public Path createOutline()
	{
		final NodeStyle rc = getViewContext();
		return rc.getViewState().createClipper(node, rc).createOutline();
	}

	/**
	 * Calculates the actual bounds of the shape.
	 *
	 * @param viewport The viewport to use for level of detail calculations.
	 * @return The box that encloses the geometry.
	 */
	@Override
	@Nonnull
	public Bounds resolve(Viewport viewport)
	{
		final NodeStyle rc = getViewContext();

		final Bounds measuredBounds = rc.getViewState().createGeometry(node, rc).resolve(viewport);
		// Union, so the visible area covers both the wrapped style and the border.
		return Bounds.unionOf(measureBounds(viewport), measuredBounds);
	}

	/**
	 * Tests whether this item is visible within the given bounds.
	 *
	 * @param viewport The viewport to use for level of detail calculations.
	 * @param bounds The bounds to test against.
	 * @return True if the wrapped style reports the item as visible or the visual bounds intersect the given bounds.
	 */
	@Override
	public boolean accepts(Viewport viewport, @Nonnull Bounds bounds)
	{
		final NodeStyle rc = getViewContext();

		final boolean b1 = rc.getViewState().createHandler(node, rc).accepts(viewport, bounds);
		// The full bounds are measured only when the wrapped style reports false.
		return b1 || bounds.intersects(resolve(viewport));
	}

	/**
	 * Implements a ray to geometry intersection test with this item.
	 *
	 * @param inner A interior point of this shape.
	 * @param outer An exterior point of this shape.
	 * @return The intersection point, or null if the calculation failed.
	 */
	@Override
	@Nullable
	public Point intersectSegment(@Nonnull Point inner, @Nonnull Point outer)
	{
		final NodeStyle rc = getViewContext();
		final Clipper r = rc.getViewState().createClipper(node, rc);
		return r.intersectSegment(inner, outer);
	}

	/**
	 * Gets the style wrapped by the {@link WrappingBlock}.
	 */
	@Nonnull
	protected NodeStyle getViewContext()
	{
		return wrappingBlock.getWrapped();
	}

	/**
	 * While the node is part of the graph editor context's items, that context decides the visibility;
	 * otherwise it is visible.
	 */
	private boolean isVisibleIn(Viewport viewport)
	{
		// Casting assumes the bound node is also an EditableItem whenever an editor context
		// exists.
		final Node2 current = getNode();
		final Canvas canvas = viewport.getCanvas();
		if(canvas != null)
		{
			final Graph graph = canvas.lookup(Graph.class);
			if(graph != null)
			{
				final GraphEditorContext geContext = graph.lookup(GraphEditorContext.class);
				if(geContext != null && geContext.getLayoutContext().containsItem((EditableItem) current))
				{
					return geContext.isExpanded(current);
				}
			}
		}
		return true;
	}

	/**
	 * Merges insets from the wrapped style's provider with the wrapper's padding.
	 */
	private static class BoundsLookup
		implements ItemPositionProvider
	{
		private final WrappingBlock wrapper;
		private final ItemPositionProvider inner;

		public BoundsLookup(WrappingBlock wrapper, ItemPositionProvider inner)
		{
			this.wrapper = wrapper;
			this.inner = inner;
		}

		/**
		 * Gets the insets around the node, combining the wrapper's padding with the insets of the wrapped provider.
		 *
		 * @param node The node to query.
		 *
		 * @return The insets around the node.
		 */
		@Override
		@Nonnull
		public final Insets provide(Node2 node)
		{
			final Insets margins = wrapper.getPadding();
			if(inner != null)
			{
				final Insets result = inner.provide(node);
				// Takes the larger value on each side. Example: wrapped left 4 and padding left 10
				// give 10; wrapped top 8 and padding top 2 give 8.
				return Insets.create(
						Math.max(result.left, margins.left),
						Math.max(result.top, margins.top),
						Math.max(result.right, margins.right),
						Math.max(result.bottom, margins.bottom));
			}
			else
			{
				// With no wrapped provider, the padding alone is used, copied into a new Insets.
				return Insets.create(margins.left, margins.top, margins.right, margins.bottom);
			}
		}

	}

	/**
	 * Click handling that checks the border first and then falls back to the wrapped style's own
	 * ClickHandler.
	 */
	private class ChildVisualHandler implements ClickHandler, HitTester2
	{
		private final Node2 node;
		private final WrappingBlock context;

		public ChildVisualHandler(Node2 node, WrappingBlock context)
		{
			this.node = node;
			this.context = context;
		}

		/**
		 * Gets the {@link HitTester2} instance.
		 *
		 * @return The HitTester2 instance.
		 */
		@Override
		public HitTester2 getHandler()
		{
			return this;
		}

		/**
		 * Dispatches the given event to the current item, or to the wrapped style's handler if that one is hit.
		 *
		 * @param context Current pointer information.
		 * @param location The location of the event in world coordinates.
		 */
		@Override
		public void dispatchEvent(ToolContext context, Point location)
		{
			final String[] expressionResult = StringTable.getStrings();
			final ClickHandler handler = this.context.getWrapped().getViewState().createLookup(node, this.context.getWrapped()).lookup(ClickHandler.class);
			// The node itself takes the click when there is no canvas, when the wrapped style has
			// no ClickHandler, or when the border is hit.
			if(context.getCanvas() == null || handler == null || renderAndHitTest(context, location))
			{
				ContextUtil.TOGGLE_EXPANSION_STATE.execute(node, context.getCanvas());
				if(expressionResult == null)
				{
					return;
				}
			}

			HitTester2 geometry = handler.getHandler();
			if(geometry.accepts(context, location))
				handler.dispatchEvent(context, location);
		}

		/**
		 * Determines whether this item can be hit by the pointer. This can be used to restrict the items interactivity to
		 * certain parts.
		 *
		 * @param context Current pointer information.
		 * @param location The location to test.
		 * @return True if this item can be hit by the pointer using the given location in world coordinates.
		 */
		@Override
		public boolean accepts(ToolContext context, Point location)
		{
			if(renderAndHitTest(context, location))
			{
				return true;
			}

			ClickHandler handler = this.context.getWrapped().getViewState().createLookup(node,this.context.getWrapped()).lookup(ClickHandler.class);
			if (handler != null) {
				HitTester2 geometry = handler.getHandler();
				return geometry.accepts(context, location);
			}
			return false;
		}

		/**
		 * Builds a throwaway label carrying a rendered image of the border, then hit-tests it
		 * through the label renderer. This does not touch the shared sceneGraph.
		 */
		private boolean renderAndHitTest(ToolContext context, Point location)
		{
			boolean visible = isVisibleIn(context);
			ImageNodeStyle path = new ImageNodeStyle();

			final LabelList labels = new LabelList();
			final app.binding.Path pathView = new app.binding.Path();
			pathView.setGraphModel(new Accumulator());
			pathView.setActions(labels);
			final LabelVisual sg = new LabelVisual(pathView, "", NodeLayoutBuilder.center);
			final String[] expressionResult = StringTable.getStrings();
			labels.add2(sg);

			Geometry.setFromBounds(((Accumulator)((app.binding.Path)sg.getOwner()).getPointView()), node.getPointView());

			path.setShape(NodeLayoutBuilder.center);
			sg.setStyle(path);

			Border outerContext = this.context.getBorder();
			outerContext.setVisible(visible);
			SizeD size;
			BufferedImage image;
			Graphics2D g;
			if (visible)
			{
				Painter painter = outerContext.createNode(null);
				size = outerContext.getPreferredSize();

				// Width and height are truncated to int. For example, 12.7 × 30.2 yields a 12 × 30
				// image.
				image = ImageFilters.createImage((int) size.getWidth(), (int) size.getHeight(), true);
				g = image.createGraphics();

				painter.paint(null, g);
				if(expressionResult != null)
				{

					Painter painter2 = outerContext.createNode(null);
					size = outerContext.getPreferredSize();
					image = ImageFilters.createImage((int) size.getWidth(), (int) size.getHeight(), true);
					g = image.createGraphics();

					painter2.paint(null, g);
				}
			}
			else
			{
				Painter painter = outerContext.createNode(null);
				size = outerContext.getPreferredSize();
				image = ImageFilters.createImage((int) size.getWidth(), (int) size.getHeight(), true);
				g = image.createGraphics();

				painter.paint(null, g);
			}

			// The image is handed over before the graphics are disposed. The preferred size and
			// placement are set afterwards, before the hit test.
			path.setImage(image);
			g.dispose();
			sg.setLayout(size);
			sg.setLayoutParameter(this.context.getPlacement());

			HitTester2 geo = sg.getStyle().getArrowHead().createMove(sg, sg.getStyle());
			if (geo.accepts(context, location))
			{
				return true;
			}
			return false;
		}

	}

}
