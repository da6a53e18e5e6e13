/*
 * Renders a ShapeNodeStyle3 node as a box, rounded when the clamped radius is positive, with an
 * optional raised tab on one side, a shadow, a tab layer, an inner content layer and an arrow/icon
 * overlay. It also answers hit, marquee, lasso, clip, segment-intersection, size and inset queries
 * for that same shape. Each create method casts the style, stores it and the node as the current
 * model and context, usually runs updateLayout, and returns this instance, so later calls read
 * whatever was bound last. updateLayout derives radius, tab height and tab width in a frame where
 * the tab sits on top; layoutTab places the slope and its bends, buildPath draws the outline with
 * the tab at the top trailing edge, and sideTransform moves it onto the real side. createNode
 * builds a BoxNode with ordered children and a LayoutCache, and updateNode compares against that
 * cache to rebuild only stale children.
 */
package app.graph.style.node;

import app.view.input.MoveInputMode;
import app.view.input.PopupFilter;
import app.view.input.ItemPositionProvider;
import app.view.input.HitTester2;
import app.view.input.ContextUtil;
import app.view.input.Selectable;
import app.view.input.AnchorProvider;
import app.view.input.InputFilter;
import app.view.input.InputMode;
import app.view.input.ToolContext;
import app.view.input.TextTool;
import app.view.input.ClickHandler;
import app.view.RenderGroup;
import app.view.Brush;
import app.view.Colour;
import app.view.RenderContext;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.ShapeRenderer;
import app.view.Viewport;
import app.binding.GraphEditorContext;
import app.binding.Lookup;
import app.binding.Node2;
import app.binding.EditableItem;
import app.geometry.AffineMatrix;
import app.geometry.ConcatOrder;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRect;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.util.Attributes;
import app.util.ImageFilters;
import app.util.Marker;

import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders a node as a box with an optional tab on one of its sides, an optional shadow,
 * an outline and an arrow/icon overlay, and provides the matching hit tests, bounds and sizes.
 */
public class BoxRenderer implements RenderState, Clipper, Geometry2, Handler, PopupFilter, HitTester2, InputFilter, Lookup, Brush {

	/**
	 * Static, so every BoxRenderer and every BoxNode it builds share one IconCache of shadow
	 * painters, looked up by corner radius in BoxNode.strokeFill.
	 */
	private static IconCache sharedCache = new IconCache();
	/**
	 * Corner radius after updateLayout has clamped the model's value to fit the box and tab;
	 * shapes, hit tests and layout read this rather than getBorderRadius.
	 */
	private double cornerRadius;
	/**
	 * Radius of the two bends at the tab's slope: equal to cornerRadius, or at most half the tab
	 * height when a tab exists.
	 */
	private double tabRadius;
	/**
	 * Width and height in the tab-on-top frame: updateLayout swaps them for sides that
	 * isVerticalSide reports, so they can differ from the node bounds.
	 */
	private double width;
	private double height;
	/**
	 * Holds the tab height from updateLayout, clamped to 0..height and 0 for side NONE; layoutTab
	 * lays out the slope only while it is positive.
	 */
	private double arrowSize;
	/**
	 * Holds the tab width along its edge; for NONE and cardinal sides it equals the full width.
	 */
	private double contentInset;
	/**
	 * Slope endpoints written by layoutTab: x where the slope meets the outer edge, and x and y of
	 * its foot on the lower edge, in the coordinates layoutTab was given.
	 */
	private double slopeTopX;
	private double slopeBottomX;
	private double tabBottomY;
	/**
	 * Start and end points of the lower and upper bend arcs from layoutRoundedCorners;
	 * layoutPlainCorners zeroes them.
	 */
	private double lowerArcStartX;
	private double lowerArcStartY;
	private double lowerArcEndX;
	private double lowerArcEndY;
	private double upperArcStartX;
	private double upperArcStartY;
	private double upperArcEndX;
	private double upperArcEndY;
	/**
	 * Side carrying the tab, refreshed by updateLayout and by handlePress.
	 */
	private Edge arrowSide = Edge.NONE;
	/**
	 * Scratch path that buildPath refills on every call: getPathCache fills it at the node's world
	 * position and createFillPath at the origin, so its contents last only until the next rebuild.
	 */
	private final Path pathBuffer = new Path(16);
	/**
	 * Model and node from the latest create, measure, getInsetsFor or getTabBounds call; every
	 * accessor and layout step reads them.
	 */
	private ShapeNodeStyle3 model;
	private Node2 context;

	@Nonnull
	protected final ShapeNodeStyle3 getModel() {
		return model;
	}

	protected final void setModel(@Nonnull ShapeNodeStyle3 model) {
		this.model = model;
	}

	@Nonnull
	protected final Node2 getContext() {
		return context;
	}

	protected final void setContext(@Nonnull Node2 context) {
		this.context = context;
	}

	/**
	 * Snapshot of the values a {@link BoxNode}'s children were built from, so that
	 * {@link #updatePainter} only rebuilds the children whose inputs changed.
	 */
	private static final class LayoutCache {
		/**
		 * Values from the last build. As createNode and updateNode pass them to update,
		 * cachedArrow receives the tab width (contentInset), cachedInset the tab height,
		 * cachedSpacing the getMaxArrowOffset slope limit and cachedOffset the border width.
		 */
		private double cachedWidth;
		private double cachedHeight;
		private double cachedRadius;
		private Edge cachedSide = Edge.NONE;
		private double cachedArrow;
		private double cachedInset;
		private double cachedSpacing;
		private double cachedOffset;
		/**
		 * cachedFlagA records isSimpleShape, cachedFlagB whether the outline layer was wanted and
		 * cachedFlagC whether the shadow was enabled.
		 */
		private boolean cachedFlagA;
		private boolean cachedFlagB;
		private boolean cachedFlagC;

		/**
		 * Called after each full or partial build so the next updateNode compares against what the
		 * BoxNode now holds; d1 is the tab width, d2 the tab height, d3 the slope limit, d4 the
		 * border width.
		 */
		final void update(PointView p1, double d, @Nonnull Edge a, double d1, double d2,
				double d3, double d4, boolean z, boolean z1, boolean z2) {
			this.cachedWidth = p1.getWidth();
			this.cachedHeight = p1.getHeight();
			this.cachedRadius = d;
			this.cachedSide = a;
			this.cachedArrow = d1;
			this.cachedInset = d2;
			this.cachedSpacing = d3;
			this.cachedOffset = d4;
			this.cachedFlagA = z;
			this.cachedFlagB = z1;
			this.cachedFlagC = z2;
		}

		/**
		 * Decides whether the full-box fill needs a new shape: only size and corner radius shape
		 * it, while a paint change is applied in place.
		 */
		final boolean isStaleSize(PointView p1, double d) {
			return this.cachedWidth != p1.getWidth() || this.cachedHeight != p1.getHeight() || this.cachedRadius != d;
		}

		/**
		 * Staleness of the outline layer; d1 is the tab height, d2 the border width and z whether
		 * the outline is wanted now.
		 */
		final boolean isStaleOffset(PointView p1, double d, @Nonnull Edge a, double d1,
				double d2, boolean z) {
			// With no outline wanted, a rebuild is needed only to remove one built before.
			if(!z) {
				return this.cachedFlagB;
			}
			// Otherwise rebuild if the layer was absent, size, radius or border width changed, the
			// tab moved to another edge (leading, trailing and centred variants of one edge count
			// as the same), or a tab exists and its height changed.
			return !this.cachedFlagB || this.cachedWidth != p1.getWidth() || this.cachedHeight != p1.getHeight()
					|| this.cachedRadius != d || this.cachedOffset != d2 || !isSameSide(this.cachedSide, a)
					|| !isNoSide(a) && this.cachedInset != d1;
		}

		/**
		 * Staleness of the shadow layer; d1 is the tab height, z isSimpleShape and z1 whether the
		 * shadow is enabled. Any exact side change counts, because layoutShadow offsets only for
		 * TOP_* and LEFT_* leading and trailing tabs.
		 */
		final boolean isStaleInset(PointView p1, double d, @Nonnull Edge a, double d1,
				boolean z, boolean z1) {
			if(!z1) {
				return this.cachedFlagC;
			}
			// For NONE and cardinal sides the tab height and the simple-shape flag don't affect
			// the shadow, so they only count for other sides.
			return !this.cachedFlagC || this.cachedWidth != p1.getWidth() || this.cachedHeight != p1.getHeight()
					|| this.cachedRadius != d || this.cachedSide != a
					|| !isCardinal(a) && (this.cachedInset != d1 || this.cachedFlagA != z);
		}

		/**
		 * Staleness of the tab layer; d1 is the tab width, d2 the tab height, d3 the slope limit.
		 * With side NONE there is no tab layer, so only a formerly present tab forces an update,
		 * which removes it.
		 */
		final boolean isStaleArrow(PointView p1, double d, @Nonnull Edge a, double d1,
				double d2, double d3) {
			if(Edge.NONE == a) {
				return Edge.NONE != this.cachedSide;
			}
			// Cardinal sides draw the tab layer as a plain box, so tab width, height and slope
			// only matter for the other sides, whose path depends on them.
			return this.cachedSide != a || this.cachedWidth != p1.getWidth() || this.cachedHeight != p1.getHeight()
					|| this.cachedRadius != d
					|| !BoxRenderer.isCardinalSide(a)
					&& (this.cachedArrow != d1 || this.cachedInset != d2 || this.cachedSpacing != d3);
		}

		private static boolean isNoSide(@Nonnull Edge a) {
			return Edge.NONE == a;
		}

		private static boolean isCardinal(@Nonnull Edge a) {
			return isNoSide(a) || BoxRenderer.isCardinalSide(a);
		}

		/**
		 * True when both sides are NONE or both lie on the same edge in any variant; TOP_LEADING
		 * and TOP match, TOP and LEFT don't.
		 */
		private static boolean isSameSide(@Nonnull Edge a, @Nonnull Edge a1) {
			return isNoSide(a) && isNoSide(a1) || isTopSide(a) && isTopSide(a1) || isBottomSide(a) && isBottomSide(a1)
					|| isLeftSide(a) && isLeftSide(a1) || isRightSide(a) && isRightSide(a1);
		}

		/**
		 * Edge-group tests for isSameSide; each accepts the leading, trailing and centred variant
		 * of one edge.
		 */
		private static boolean isTopSide(@Nonnull Edge a) {
			switch(a) {
			case TOP_LEADING:
			case TOP_TRAILING:
			case TOP:
				return true;
			default:
				return false;
			}
		}

		private static boolean isBottomSide(@Nonnull Edge a) {
			switch(a) {
			case BOTTOM_LEADING:
			case BOTTOM_TRAILING:
			case BOTTOM:
				return true;
			default:
				return false;
			}
		}

		private static boolean isLeftSide(@Nonnull Edge a) {
			switch(a) {
			case LEFT_LEADING:
			case LEFT_TRAILING:
			case LEFT:
				return true;
			default:
				return false;
			}
		}

		private static boolean isRightSide(@Nonnull Edge a) {
			switch(a) {
			case RIGHT_LEADING:
			case RIGHT_TRAILING:
			case RIGHT:
				return true;
			default:
				return false;
			}
		}
	}

	/**
	 * Snapshot of inputs used to decide whether the cached arrow/icon overlay
	 * children can be updated in place (fill paints only) instead of being recreated.
	 */
	private static final class ShapeState {
		/**
		 * Overlay inputs at build time; for paints only their presence is kept, because a changed
		 * paint can be set in place while a paint appearing or vanishing changes how many children
		 * the group has.
		 */
		DecorationType arrowKind = DecorationType.NONE;
		ShapeType2 iconKind = ShapeType2.NONE;
		double stateWidth;
		double stateHeight;
		boolean hasFill;
		boolean hasShadow;

		final void capture(@Nonnull DecorationType arrowKind, @Nonnull ShapeType2 iconKind,
				@Nonnull Bounds bounds, Paint background, Paint arrow) {
			this.arrowKind = arrowKind;
			this.iconKind = iconKind;
			this.stateWidth = bounds.width;
			this.stateHeight = bounds.height;
			this.hasFill = isPresent(background);
			this.hasShadow = isPresent(arrow);
		}

		/**
		 * With no arrow kind there is no overlay to keep, so it counts as changed only if one
		 * existed before. Position isn't compared because updateArrowOverlay re-translates the
		 * group anyway.
		 */
		final boolean isChanged(@Nonnull DecorationType arrowKind, @Nonnull ShapeType2 iconKind, @Nonnull Bounds bounds,
				Paint background, Paint arrow) {
			if(DecorationType.NONE == arrowKind) {
				return DecorationType.NONE != this.arrowKind;
			}
			return this.arrowKind != arrowKind || this.iconKind != iconKind || this.stateWidth != bounds.width
					|| this.stateHeight != bounds.height || this.hasFill != isPresent(background)
					|| this.hasShadow != isPresent(arrow);
		}

		private static boolean isPresent(Paint paint) {
			return paint != null;
		}
	}

	/**
	 * The node's layout rectangle in world coordinates; every size, radius and tab computation
	 * starts from it.
	 */
	@Nonnull
	public final PointView getNodeBounds() {
		return getContext().getPointView();
	}

	@Override
	@Attributes(nullable = false, required = true)
	public Brush createBrush(Node2 context, NodeStyle node) {
		// Binding pattern shared by the create methods: any other style type gets a no-op
		// fallback, while a ShapeNodeStyle3 rebinds this instance and lays it out before it is
		// returned.
		ShapeNodeStyle3 model = node instanceof ShapeNodeStyle3 ? (ShapeNodeStyle3)node : null;
		if(model != null) {
			setModel(model);
			setContext(context);
			updateLayout();
			return this;
		}
		return EmptyRenderer.INSTANCE;
	}

	@Override
	@Attributes(nullable = false, required = true)
	public Geometry2 createGeometry(Node2 context, NodeStyle node) {
		ShapeNodeStyle3 model = node instanceof ShapeNodeStyle3 ? (ShapeNodeStyle3)node : null;
		if(model != null) {
			setModel(model);
			setContext(context);
			updateLayout();
			return this;
		}
		return Geometry2.emptyResolver;
	}

	@Override
	@Attributes(nullable = false, required = true)
	public HitTester2 createHitTester(Node2 context, NodeStyle node) {
		ShapeNodeStyle3 model = node instanceof ShapeNodeStyle3 ? (ShapeNodeStyle3)node : null;
		if(model != null) {
			setModel(model);
			setContext(context);
			updateLayout();
			return this;
		}
		return HitTester2.ALWAYS;
	}

	@Override
	@Attributes(nullable = false, required = true)
	public PopupFilter createPopupFilter(Node2 context, NodeStyle node) {
		ShapeNodeStyle3 model = node instanceof ShapeNodeStyle3 ? (ShapeNodeStyle3)node : null;
		if(model != null) {
			setModel(model);
			setContext(context);
			updateLayout();
			return this;
		}
		return PopupFilter.ALWAYS;
	}

	@Override
	@Attributes(nullable = false, required = true)
	public Handler createHandler(Node2 context, NodeStyle node) {
		// Unlike most create methods this binding skips updateLayout, so the layout fields keep
		// values from an earlier layout until something recomputes them.
		ShapeNodeStyle3 model = node instanceof ShapeNodeStyle3 ? (ShapeNodeStyle3)node : null;
		if(model != null) {
			setModel(model);
			setContext(context);
			return this;
		}
		return Handler.acceptAll;
	}

	@Override
	public Clipper createClipper(Node2 context, NodeStyle node) {
		ShapeNodeStyle3 model = node instanceof ShapeNodeStyle3 ? (ShapeNodeStyle3)node : null;
		if(model != null) {
			setModel(model);
			setContext(context);
			updateLayout();
			return this;
		}
		return EmptyClipper.INSTANCE;
	}

	@Override
	@Attributes(nullable = false, required = true)
	public Lookup createLookup(Node2 context, NodeStyle node) {
		// Also skips updateLayout; lookup runs it itself only when it returns this instance.
		ShapeNodeStyle3 model = node instanceof ShapeNodeStyle3 ? (ShapeNodeStyle3)node : null;
		if(model != null) {
			setModel(model);
			setContext(context);
			return this;
		}
		return Lookup.EMPTY;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <TLookup> TLookup lookup(Class<TLookup> c) {
		// Service types get new helper objects holding the current model and this renderer, the
		// style type yields the model, any type this class implements yields this after a fresh
		// layout, and anything else yields null.
		if(c == AnchorProvider.class) {
			return (TLookup)(new ShapeProvider(getModel(), this));
		}
		if(c == ItemPositionProvider.class) {
			return (TLookup)(new InsetsProvider(getModel(), this));
		}
		if(c == ClickHandler.class) {
			return (TLookup)(new HitFilter(this));
		}
		if(c == ShapeNodeStyle3.class) {
			return (TLookup)getModel();
		}
		if(c.isInstance(this)) {
			updateLayout();
			return (TLookup)this;
		}
		return null;
	}

	/**
	 * Builds all children from scratch. Also the fallback of
	 * {@link #updatePainter(RenderContext, Painter)} when the given painter can't be reused.
	 */
	@Override
	public Painter createNode(RenderContext renderContext) {
		// Returns null for a node with zero or negative width or height. Otherwise each layer is
		// created in node-local coordinates; BoxNode's setters keep them in the order shadow,
		// fill, tab layer, outline layer, overlay whatever order they are set in.
		Painter painter;
		PointView nodeBounds = getNodeBounds();
		double cx = nodeBounds.getX();
		double cy = nodeBounds.getY();
		double cw = nodeBounds.getWidth();
		double ch = nodeBounds.getHeight();
		if(cw <= 0.0 || ch <= 0.0) {
			painter = null;
		}
		else {
			double radius = cornerRadius;
			Edge side = arrowSide;
			double inset = arrowSize;
			boolean isVisibleState = isVisibleState(getContext());
			BoxNode boxNode = new BoxNode();
			// Children sit at the origin and this translation places them on the node, so
			// updateNode only has to reset it when the node moves.
			boxNode.setTransform(new AffineTransform(1.0, 0.0, 0.0, 1.0, cx, cy));

			boolean shadow = isShadowEnabled();
			if(shadow) {
				ArrowSettings options = new ArrowSettings();
				// A new ArrowSettings has no children, so layoutShadow takes its strokeFill branch
				// here.
				layoutShadow(boxNode, options, cw, ch, radius);
				boxNode.setArrowNode(options);
			}

			Paint storageState = getResolvedFill();
			if(storageState != null) {
				// The fill layer always covers the whole bounding rectangle, not the tab outline,
				// which is why isSimpleShape treats every filled node as a rectangle.
				boxNode.setTopPaint(createBoxShape(cw, ch, radius, storageState));
			}

			// Cardinal tabs span their whole edge, so the tab layer is a full box in the tab
			// paint; other sides get the slope path, and only while the tab has height.
			if(isCardinalSide(side)) {
				boxNode.setMiddlePaint(createBoxShape(cw, ch, radius, getResolvedShadow()));
			}
			else if(arrowSize > 0.0) {
				boxNode.setMiddlePaint(createFillPath());
			}

			// The outline layer is also built for every node isVisibleState accepts, even when the
			// style's isOutlined is false.
			boolean hasBorder = isOutlined() || isVisibleState;
			if(hasBorder) {
				boxNode.setBottomPaint(createOutlineRenderer());
			}

			// createArrowOverlay returns null when there is nothing to draw, which leaves the
			// overlay slot empty.
			boxNode.setOverlay(createArrowOverlay(renderContext, isVisibleState,
					getArrowBounds(pickArrowKind(isVisibleState), getArrowAlign())));

			// Record the inputs just used so updateNode can tell which layers went stale; the
			// argument order must match updateNode's call to update.
			LayoutCache layoutCache = new LayoutCache();
			layoutCache.update(nodeBounds, radius, side, contentInset, inset, getMaxArrowOffset(), getBorderWidth(),
					isSimpleShape(), hasBorder, shadow);
			boxNode.layoutCache = layoutCache;
			painter = boxNode;
		}
		return painter;
	}

	/**
	 * Shadow geometry: when the node isn't a simple shape and the tab is TOP_LEADING or
	 * TOP_TRAILING, the shadow starts below the tab, and for LEFT_LEADING or LEFT_TRAILING right
	 * of it, shrunk by the tab height; all other cases shadow the full box. Example: a 100x60
	 * unfilled node with a 20-high top-trailing tab gets a shadow at (0,20) sized 100x40.
	 */
	private void layoutShadow(BoxNode boxNode, ArrowSettings options, double cw, double ch, double radius) {
		double offsetX = 0.0;
		double offsetY = 0.0;
		double width = cw;
		double height = ch;
		if(!isSimpleShape()) {
			double arrowInset = arrowSize;
			switch(arrowSide) {
			case TOP_LEADING:
			case TOP_TRAILING:
				offsetY = arrowInset;
				height = ch - arrowInset;
				break;
			case LEFT_LEADING:
			case LEFT_TRAILING:
				offsetX = arrowInset;
				width = cw - arrowInset;
				break;
			default:
				break;
			}
		}

		// Existing shadow children can be moved in place when the cached painter still fits the
		// radius; an empty group is painted from scratch.
		if(options.getChildren().size() > 0) {
			boxNode.strokeFillOrRefresh(options, offsetX, offsetY, width, height, radius);
		}
		else {
			boxNode.strokeFill(options, offsetX, offsetY, width, height, radius);
		}
	}

	/**
	 * Outline of the content area inside the border, or null if that area collapses.
	 */
	private ShapeRenderer createOutlineRenderer() {
		// Negative border widths count as zero. Example: a 100x60 node without tab, border 3 and
		// radius 10 gives an inner rectangle (3,3,94,54) with radius 7; a collapsed inner area
		// yields null and no outline layer.
		double bw = Math.max(getBorderWidth(), 0.0);
		Bounds inner = computeContentBounds(bw);
		if(inner.width > 0.0 && inner.height > 0.0) {
			double r = cornerRadiusFor(bw);
			// RoundRectangle2D takes arc width and height as diameters, hence the doubled radius.
			RoundRectangle2D.Double rect = new RoundRectangle2D.Double(
					inner.minX, inner.minY, inner.width, inner.height, r * 2.0, r * 2.0);
			// The resolved stroke paint takes the position the fill paint has in createBoxShape,
			// and updateNode refreshes it through setFillPaint.
			return new ShapeRenderer(rect, null, getResolvedStroke());
		}
		return null;
	}

	/**
	 * Inner corner radius for a border of the given width: outer radius minus the border, but not
	 * below 2 when the outer radius exceeds 2, else not below half the outer radius. Examples:
	 * r=10, width 3 gives 7; r=10, width 9 gives 2; r=1.5, width 5 gives 0.75; r=0 gives 0.
	 */
	private double cornerRadiusFor(double strokeWidth) {
		double r = cornerRadius;
		double inset = Math.max(r - strokeWidth, 0.0);
		if(r > 2.0) {
			inset = Math.max(inset, 2.0);
		}
		else {
			inset = Math.max(inset, r * 0.5);
		}
		return inset;
	}

	/**
	 * Box at the origin, rounded only for a positive radius; a null paint is passed on as is.
	 */
	private ShapeRenderer createBoxShape(double w, double h, double radius, Paint paint) {
		Path path;
		if(radius > 0.0) {
			path = Path.createRoundRect(0.0, 0.0, w, h, radius);
		}
		else {
			path = new Path(4);
			path.moveTo(0.0, 0.0);
			path.lineTo(w, 0.0);
			path.lineTo(w, h);
			path.lineTo(0.0, h);
			path.close();
		}

		return new ShapeRenderer(path.toPath2D((AffineMatrix)null), getShapeStyle(), paint);
	}

	/**
	 * Glyphs are built in a box at the origin and the group is translated to the bounds, so a
	 * moved overlay can be reused by re-translating it. Returns null for empty bounds or when
	 * neither glyph has both a kind and a non-null paint.
	 */
	@Nullable
	protected Painter createArrowOverlay(@Nonnull RenderContext renderContext, boolean isVisibleState, @Nonnull Bounds bounds) {
		if(bounds.isEmpty()) {
			return null;
		}
		else {
			DecorationType pick = pickArrowKind(isVisibleState);
			Bounds size = new Bounds(0.0, 0.0, bounds.width, bounds.height);
			ShapeRenderer iconRenderer = createIconPath(size);
			ShapeRenderer arrowRenderer = createArrowPath(pick, size);
			ArrowGroup container = new ArrowGroup();
			// Icon first, then arrow, so the arrow lies above the icon; updateArrowOverlay relies
			// on this order when it repaints a group.
			if(iconRenderer != null && arrowRenderer != null) {
				container.getChildren().add(iconRenderer);
				container.getChildren().add(arrowRenderer);
			}
			else if(iconRenderer != null) {
				container.getChildren().add(iconRenderer);
			}
			else if(arrowRenderer != null) {
				container.getChildren().add(arrowRenderer);
			}

			if(container.getChildren().size() > 0) {
				container.setTransform(AffineTransform.getTranslateInstance(bounds.getX(), bounds.getY()));
				// The snapshot lets updateArrowOverlay decide later whether refreshing paints is
				// enough.
				ShapeState state = new ShapeState();
				state.capture(pick, getIconKind(), bounds, getResolvedBackground(), getResolvedArrow());
				container.arrowState = state;
				return container;
			}
			else {
				return null;
			}
		}
	}

	@Nonnull
	private DecorationType pickArrowKind(boolean isVisibleState) {
		return isVisibleState ? getLeadingArrow() : getTrailingArrow();
	}

	private ShapeRenderer createArrowPath(@Nonnull DecorationType arrowKind, @Nonnull Bounds contentBounds) {
		Paint paint = getResolvedArrow();
		// Needs a decoration kind and a non-null resolved paint; otherwise there is no arrow
		// glyph.
		if(arrowKind != DecorationType.NONE && paint != null) {
			// The glyphs are defined in a 20x20 box: the glyph is centred on (10,10), scaled to
			// the icon width, rotated, then moved to the centre of the icon box at its floored top-left.
			Point half = new Point(10.0, 10.0);
			// Example: a 16-wide box gives scale 0.8, so the 20-unit glyph becomes 16 units and,
			// with the box at the origin, is centred at (8,8). Width alone sets the scale on both
			// axes.
			double scale = contentBounds.width / 20.0;
			double angle = arrowAngle(arrowKind);

			// rotate and scale the glyph about its centre, then move it into place
			AffineMatrix transform = new AffineMatrix();
			transform.translate(Point.negate(half), ConcatOrder.APPEND);
			transform.scale(scale, scale, ConcatOrder.APPEND);
			transform.rotate(angle, ConcatOrder.APPEND);
			transform.translate(Point.add(contentBounds.getFloored(),
					new Point(contentBounds.width * 0.5, contentBounds.height * 0.5)), ConcatOrder.APPEND);

			ShapeRenderer fill = new ShapeRenderer();
			fill.setShape(ShapeGeometries.getDecorationPath(arrowKind).createTransformed(transform).toPath2D());
			fill.setFillPaint(paint);
			return fill;
		}
		return null;
	}

	/**
	 * Down kinds rotate a quarter turn, left kinds a half turn, up kinds a negative quarter turn,
	 * and every other kind keeps angle 0.
	 */
	private static double arrowAngle(@Nonnull DecorationType kind) {
		switch(kind) {
		case CHEVRON_DOWN:
		case TRIANGLE_DOWN:
			return Math.PI / 2;
		case CHEVRON_LEFT:
		case TRIANGLE_LEFT:
			return Math.PI;
		case CHEVRON_UP:
		case TRIANGLE_UP:
			return -Math.PI / 2;
		default:
			return 0.0;
		}
	}

	private ShapeRenderer createIconPath(@Nonnull Bounds contentBounds) {
		ShapeType2 iconKind = getIconKind();
		Paint paint = getResolvedBackground();
		if(iconKind != ShapeType2.NONE && paint != null) {
			// Scale is width/20, matching the 20-unit glyph box of the arrow, but the icon is only
			// scaled from its origin, neither centred nor rotated. Example: a 16-wide box gives
			// 0.8.
			double scale = contentBounds.width * 0.05;
			AffineMatrix transform = new AffineMatrix();
			transform.scale(scale, scale);

			ShapeRenderer fill = new ShapeRenderer();
			Path2D path = ShapeGeometries.getShapePath(iconKind).createTransformed(transform).toPath2D();
			// Even-odd winding lets nested subpaths of the icon cut holes instead of filling
			// solid.
			path.setWindingRule(Path2D.WIND_EVEN_ODD);
			fill.setShape(path);
			fill.setFillPaint(paint);
			return fill;
		}
		return null;
	}

	/**
	 * Box of the arrow icon, relative to the node's top-left corner.
	 */
	@Nonnull
	private Bounds getArrowBounds(@Nonnull DecorationType kind, @Nonnull Anchor anchor) {
		// Arrow spacing serves as both the inset along the edge and the offset from it; anchor
		// LEADING puts the icon at the start of its edge, any other anchor at the end. Example: a
		// 100x60 node, border 1, spacing 4, size 12, top or NONE side, trailing anchor: x =
		// 100-1-4-12 = 83, y = 1+4 = 5, giving (83,5,12,12).
		double x;
		double y;
		// No decoration kind or a non-positive size yields empty bounds, for which
		// createArrowOverlay returns null and getTabBounds sees no arrow.
		if(kind == DecorationType.NONE) {
			return Bounds.EMPTY;
		}
		double size = getArrowSize();
		if(size <= 0.0) {
			return Bounds.EMPTY;
		}
		double arrowSpacing = getArrowSpacing();
		double arrowOffset = arrowSpacing;
		double inset = arrowSpacing;
		boolean leadAlign = Anchor.LEADING == anchor;
		PointView nodeBounds = getNodeBounds();
		double cw = nodeBounds.getWidth();
		double ch = nodeBounds.getHeight();
		double borderWidth = getBorderWidth();
		// Left and right sides put the icon against that vertical edge and let the anchor pick top
		// or bottom; bottom sides use the lower edge; top, NONE and any other side use the upper
		// edge.
		switch(arrowSide) {
		case LEFT_LEADING:
		case LEFT_TRAILING:
		case LEFT:
			x = borderWidth + inset;
			y = leadAlign ? borderWidth + arrowOffset : ch - borderWidth - arrowOffset - size;
			break;
		case BOTTOM_LEADING:
		case BOTTOM_TRAILING:
		case BOTTOM:
			x = leadAlign ? borderWidth + inset : cw - borderWidth - inset - size;
			y = ch - borderWidth - arrowOffset - size;
			break;
		case RIGHT_LEADING:
		case RIGHT_TRAILING:
		case RIGHT:
			x = cw - borderWidth - inset - size;
			y = leadAlign ? borderWidth + arrowOffset : ch - borderWidth - arrowOffset - size;
			break;
		default:
			x = leadAlign ? borderWidth + inset : cw - borderWidth - inset - size;
			y = borderWidth + arrowOffset;
		}

		return new Bounds(x, y, size, size);
	}

	/**
	 * Node-local rectangle inset on all sides by insetBy and, when a tab exists, cut by the tab
	 * height on the tab's edge; only top and left tabs move the origin, bottom and right tabs just
	 * shorten the size. Example: 100x60, a 20-high TOP tab taken as horizontal by isVerticalSide,
	 * inset 1: (1,21,98,38).
	 */
	@Nonnull
	private Bounds computeContentBounds(double insetBy) {
		PointView bounds = getNodeBounds();
		double cw = bounds.getWidth();
		double ch = bounds.getHeight();
		double tabHeight = arrowSize;
		double left = insetBy;
		double top = insetBy;
		double innerWidth = cw - 2.0 * insetBy;
		double innerHeight = ch - 2.0 * insetBy;
		Edge side = arrowSide;
		if(Edge.NONE != side) {
			if(isVerticalSide(side)) {
				innerWidth -= tabHeight;
			}
			else {
				innerHeight -= tabHeight;
			}
		}
		switch(side) {
		case TOP_LEADING:
		case TOP_TRAILING:
		case TOP:
			top += tabHeight;
			break;
		case LEFT_LEADING:
		case LEFT_TRAILING:
		case LEFT:
			left += tabHeight;
			break;
		default:
			break;
		}
		return new Bounds(left, top, innerWidth, innerHeight);
	}

	/**
	 * Reuses the children of a painter made by this renderer and rebuilds only those whose
	 * inputs changed, as recorded in its {@link LayoutCache}.
	 */
	@Override
	public Painter updateNode(RenderContext renderContext, Painter pr) {
		// Only a BoxNode carrying a LayoutCache, as createNode makes, is updated in place;
		// anything else is replaced by a fresh build. Each layer is checked against the cache on
		// its own, and the cache is refreshed after all of them.
		BoxNode boxNode = pr instanceof BoxNode ? (BoxNode)pr : null;
		if(boxNode != null) {
			LayoutCache layout = boxNode.layoutCache;
			if(layout != null) {
				PointView nodeBounds = getNodeBounds();
				double cw = nodeBounds.getWidth();
				double ch = nodeBounds.getHeight();
				boolean isVisibleState = isVisibleState(getContext());
				// Children are node-local, so moving the node only needs the group's translation
				// reset.
				boxNode.getTransform().setToTranslation(nodeBounds.getX(), nodeBounds.getY());
				double radius = cornerRadius;
				Edge side = getArrowSide();
				double contentInset = this.contentInset;
				double inset = this.arrowSize;
				boolean isSimpleShape = isSimpleShape();
				boolean hasShadow = isShadowEnabled();
				// Shadow layer: rebuilt or dropped when stale; an existing ArrowSettings is reused
				// so layoutShadow can move its children in place.
				if(layout.isStaleInset(nodeBounds, radius, side, inset, isSimpleShape, hasShadow)) {
					if(hasShadow) {
						ArrowSettings existing = boxNode.getArrowNode();
						ArrowSettings shapeNode = existing != null ? existing : new ArrowSettings();
						layoutShadow(boxNode, shapeNode, cw, ch, radius);
						boxNode.setArrowNode(shapeNode);
					}
					else {
						boxNode.setArrowNode(null);
					}
				}

				Paint paint = getResolvedFill();
				Colour updatedStyle = getShapeStyle();
				if(paint == null) {
					boxNode.setTopPaint(null);
				}
				else {
					ShapeRenderer alphaRenderer = boxNode.getTopPaint();
					// A missing fill layer or a new size or radius needs a new shape; otherwise
					// only paint and shape colour are pushed into the existing renderer.
					if(alphaRenderer == null || layout.isStaleSize(nodeBounds, radius)) {
						boxNode.setTopPaint(createBoxShape(cw, ch, radius, paint));
					}
					else {
						alphaRenderer.setFillPaint(paint);
						alphaRenderer.setStrokeStyle(updatedStyle);
					}
				}

				double maxArrowOffset = getMaxArrowOffset();
				// Same choice as createNode: a box for cardinal tabs, the slope path when the tab
				// has height, nothing otherwise.
				if(layout.isStaleArrow(nodeBounds, radius, side, contentInset, inset, maxArrowOffset)) {
					if(isCardinalSide(side)) {
						boxNode.setMiddlePaint(createBoxShape(cw, ch, radius, getResolvedShadow()));
					}
					else if(arrowSize > 0.0) {
						boxNode.setMiddlePaint(createFillPath());
					}
					else {
						boxNode.setMiddlePaint(null);
					}
				}
				else {
					// Geometry unchanged, so only the tab paint and shape colour are refreshed,
					// for box and slope layers alike.
					ShapeRenderer alphaRenderer = boxNode.getMiddlePaint();
					if(alphaRenderer != null) {
						alphaRenderer.setFillPaint(getResolvedShadow());
						alphaRenderer.setStrokeStyle(updatedStyle);
					}
				}

				boolean isOutlined = isOutlined() || isVisibleState;
				double borderWidth = getBorderWidth();
				// Outline layer: rebuilt or removed when stale, otherwise only its stroke paint is
				// pushed in again.
				if(layout.isStaleOffset(nodeBounds, radius, side, inset, borderWidth, isOutlined)) {
					if(isOutlined) {
						boxNode.setBottomPaint(createOutlineRenderer());
					}
					else {
						boxNode.setBottomPaint((ShapeRenderer)null);
					}
				}
				else {
					ShapeRenderer alphaRenderer = boxNode.getBottomPaint();
					if(alphaRenderer != null) {
						alphaRenderer.setFillPaint(getResolvedStroke());
					}
				}

				// The overlay always goes through updateArrowOverlay, which reuses or rebuilds it;
				// setOverlay does nothing when it gets the same instance back.
				boxNode.setOverlay(updateArrowOverlay(renderContext, isVisibleState,
						getArrowBounds(pickArrowKind(isVisibleState), getArrowAlign()), boxNode.getOverlay()));
				// Must follow every staleness check, since they compare against the previous
				// values.
				layout.update(nodeBounds, radius, side, contentInset, inset, maxArrowOffset, borderWidth, isSimpleShape,
						isOutlined, hasShadow);
				return boxNode;
			}
		}
		return createNode(renderContext);
	}

	/**
	 * Re-styles an existing arrow/icon overlay in place, or rebuilds it via
	 * {@link #createArrowOverlay(RenderContext, boolean, Bounds)} when its shape inputs changed.
	 */
	@Nullable
	protected Painter updateArrowOverlay(@Nonnull RenderContext renderContext, boolean isVisibleState, @Nonnull Bounds bounds, @Nullable Painter existing) {
		// The group is reused only when it came from createArrowOverlay and its ShapeState reports
		// no change in kinds, size or paint presence; then only its translation and fill paints
		// are updated.
		ArrowGroup container = existing instanceof ArrowGroup ? (ArrowGroup)existing : null;
		if(container != null) {
			ShapeState arrowState = container.arrowState;
			if(arrowState != null) {
				DecorationType arrowKind = pickArrowKind(isVisibleState);
				ShapeType2 iconKind = getIconKind();
				Paint bgPaint = getResolvedBackground();
				Paint arrowPaint = getResolvedArrow();
				if(!arrowState.isChanged(arrowKind, iconKind, bounds, bgPaint, arrowPaint)) {
					container.setTransform(AffineTransform.getTranslateInstance(bounds.getX(), bounds.getY()));
					// Two children are icon then arrow; a single child is the arrow when there is
					// no icon kind or no background paint, otherwise the icon.
					if(container.getChildren().size() == 2) {
						((ShapeRenderer)container.getChildren().get(0)).setFillPaint(bgPaint);
						((ShapeRenderer)container.getChildren().get(1)).setFillPaint(arrowPaint);
					}
					else if(iconKind == ShapeType2.NONE || bgPaint == null) {
						((ShapeRenderer)container.getChildren().get(0)).setFillPaint(arrowPaint);
					}
					else {
						((ShapeRenderer)container.getChildren().get(0)).setFillPaint(bgPaint);
					}
					return existing;
				}
			}
		}
		return createArrowOverlay(renderContext, isVisibleState, bounds);
	}

	@Override
	public boolean accepts(ToolContext input, @Nonnull Point point) {
		// For an interactive style (isInteractive) on a node isVisibleState accepts, an input
		// state that is neither a selected Selectable, an active MoveInputMode nor a TextTool hits
		// only the frame, tab and arrow, not the inner content area; all other cases use the full
		// hit test.
		if(isInteractive() && isVisibleState(getContext())) {
			InputMode inputMode = input.getState();
			if(!isBorderOpaque(inputMode) && !isShadowTarget(inputMode) && !(inputMode instanceof TextTool)) {
				return !isInsideContent(point, input.getScale()) && hitTestFull(point, input.getScale());
			}
			return hitTestFull(point, input.getScale());
		}
		return hitTestFull(point, input.getScale());
	}

	/**
	 * True only for an input state that is a Selectable whose isSelected is true.
	 */
	private static boolean isBorderOpaque(InputMode b) {
		Selectable selectable = b instanceof Selectable ? (Selectable)b : null;
		return selectable != null && selectable.isSelected();
	}

	/**
	 * True only for a MoveInputMode whose isActive is true.
	 */
	private static boolean isShadowTarget(InputMode b) {
		MoveInputMode tmp = b instanceof MoveInputMode ? (MoveInputMode)b : null;
		return tmp != null && tmp.isActive();
	}

	private boolean isInsideContent(@Nonnull Point point, double tolerance) {
		// The point is made node-local and tested against the inner content rectangle with its
		// inner radius, using the negated tolerance.
		double bw = Math.max(getBorderWidth(), 0.0);
		return containsPoint(computeContentBounds(bw), cornerRadiusFor(bw),
				Point.subtract(point, Geometry.topLeft(getNodeBounds())), -tolerance);
	}

	@Override
	@Nullable
	public Point intersectSegment(@Nonnull Point start, @Nonnull Point end) {
		// Simple shapes use the rounded or plain rectangle; other shapes intersect the tab
		// outline, whose hit comes back as a parameter along start to end. Example: parameter 0.25
		// from (0,0) to (40,0) gives (10,0); an infinite parameter means no hit and yields null.
		if(isSimpleShape()) {
			if(cornerRadius > 0.0) {
				return app.geometry.Geometry2.roundedRectHit(start, end, getNodeBounds(), cornerRadius);
			}
			return Geometry.toRectPath(getNodeBounds()).findIntersection(start, end);
		}
		double hit = getPathCache().findRayIntersection(start, end, 0.0);
		return Double.isInfinite(hit) ? (Point)null : Point.add(start, Point.multiply(Point.subtract(end, start), hit));
	}

	@Override
	public boolean containsPoint(@Nonnull Point point) {
		// Full hit test with zero tolerance, so a point on the arrow icon also counts as
		// contained.
		return hitTestFull(point, 0.0);
	}

	@Override
	@Attributes(nullable = false, required = true)
	public boolean accepts(ToolContext inputMode, @Nonnull Bounds shape) {
		// Marquee selection of an interactive node that isVisibleState accepts requires both
		// corners of its rectangle inside the box; otherwise the box need only touch the shape,
		// with the view scale as slop.
		if(isInteractive() && isVisibleState(getContext())) {
			PointView nodeBounds = getNodeBounds();
			return shape.inflate(0.0).containsPoint(Geometry.topLeft(nodeBounds)) && shape.inflate(0.0).containsPoint(Geometry.bottomRight(nodeBounds));
		}
		return intersectsBox(shape, inputMode.getScale());
	}

	private boolean intersectsBox(@Nonnull Bounds shape, double slop) {
		// Bounding rectangle test first; the tab path is consulted only when the shape isn't
		// simple.
		return intersectsWithSlop(getNodeBounds(), shape, slop) && (isSimpleShape() || pathIntersectsBox(shape, slop));
	}

	private boolean pathIntersectsBox(@Nonnull Bounds shape, double slop) {
		return getPathCache().intersectsPath((PointView)shape, slop);
	}

	/**
	 * Whether the node lies within the given lasso path.
	 */
	@Override
	@Attributes(nullable = false, required = true)
	public final boolean accept(ToolContext hit, Path shape) {
		// Lasso for an interactive node that isVisibleState accepts: the path must enclose the
		// top-left corner and not cross the node rectangle, which together put the rectangle
		// inside; otherwise touching within the view scale suffices.
		if(isInteractive() && isVisibleState(getContext())) {
			PointView nodeBounds = getNodeBounds();
			return shape.containsPointWithin(Geometry.topLeft(nodeBounds), 0.5)
					&& !shape.intersectsPath(Geometry.toRectPath(nodeBounds), 0.5);
		}
		return intersectsPath(shape, hit.getScale());
	}

	private boolean intersectsPath(Path shape, double slop) {
		return shape.intersectsPath(getNodeBounds(), slop) && (isSimpleShape() || pathIntersectsPath(shape, slop));
	}

	private boolean pathIntersectsPath(Path shape, double slop) {
		return getPathCache().intersectsPath(shape, slop);
	}

	private Path getPathCache() {
		// Rebuilds the shared pathBuffer at the node's world position on each call, so callers
		// must use the result before anything else calls buildPath.
		PointView nodeBounds = getNodeBounds();
		buildPath(pathBuffer, nodeBounds.getX(), nodeBounds.getY());
		return pathBuffer;
	}

	@Override
	@Attributes(nullable = false, required = true)
	public boolean accepts(Viewport clip, @Nonnull Bounds shape) {
		// Clip test against the region that includes the shadow margin, not the bare node bounds.
		return intersectsWithSlop(getRegionBounds(), shape, 0.0);
	}

	@Override
	@Nonnull
	@Attributes(nullable = false, required = true)
	public Bounds resolve(Viewport clip) {
		return getRegionBounds();
	}

	@Nonnull
	private Bounds getRegionBounds() {
		// A shadow widens the painted region by 16 to the right and below while the origin stays
		// put. Example: a 100x60 node at (10,10) with shadow gives (10,10,116,76).
		double s = isShadowEnabled() ? 16.0 : 0.0;
		PointView nodeBounds = getNodeBounds();
		return new Bounds(
				nodeBounds.getX(),
				nodeBounds.getY(),
				nodeBounds.getWidth() + s,
				nodeBounds.getHeight() + s);
	}

	@Override
	public Path createOutline() {
		// Returns a new Path each call, unlike getPathCache's shared buffer; simple shapes give a
		// rounded or plain rectangle, others the tab outline.
		PointView nodeBounds = getNodeBounds();
		if(isSimpleShape()) {
			if(cornerRadius > 0.0) {
				return Path.createRoundRect(nodeBounds.getX(), nodeBounds.getY(), nodeBounds.getWidth(), nodeBounds.getHeight(), cornerRadius);
			}
			Path path = new Path(4);
			path.appendRectangle(nodeBounds, false);
			return path;
		}
		Path path = new Path(16);
		buildPath(path, nodeBounds.getX(), nodeBounds.getY());
		return path;
	}

	/**
	 * Returned for ClickHandler: it accepts presses near the arrow icon and toggles expansion on
	 * dispatch, reading state through the wrapped renderer, so it sees whatever model and node
	 * that renderer holds at that moment.
	 */
	private static class HitFilter implements ClickHandler, HitTester2 {
		private final BoxRenderer renderer;

		public HitFilter(BoxRenderer renderer) {
			this.renderer = renderer;
		}

		@Override
		public HitTester2 getHandler() {
			return this;
		}

		@Override
		public boolean accepts(@Nonnull ToolContext input, @Nonnull Point point) {
			return this.renderer.handlePress(input, point);
		}

		@Override
		public void dispatchEvent(@Nonnull ToolContext input, @Nonnull Point point) {
			this.renderer.handleArrowClick(input, point);
		}
	}

	private void handleArrowClick(@Nonnull ToolContext input, @Nonnull Point point) {
		// The point is ignored; the command runs for the current context node on the input's
		// canvas.
		ContextUtil.TOGGLE_EXPANSION_STATE.execute(getContext(), input.getCanvas());
	}

	/**
	 * Returned for AnchorProvider: the start size is measure's result for the item, the end is
	 * SizeD.INFINITE and the bounds are empty.
	 */
	private static final class ShapeProvider implements AnchorProvider {
		private final ShapeNodeStyle3 model;
		private final BoxRenderer renderer;

		public ShapeProvider(ShapeNodeStyle3 model, BoxRenderer renderer) {
			this.model = model;
			this.renderer = renderer;
		}

		@Override
		@Nonnull
		public final SizeD createStartAnchor(Node2 item) {
			return this.renderer.measure(item, this.model);
		}

		@Override
		@Nonnull
		public final SizeD createEndAnchor(Node2 item) {
			return SizeD.INFINITE;
		}

		@Override
		@Nonnull
		public final Bounds createBounds(Node2 item) {
			return Bounds.EMPTY;
		}
	}

	/**
	 * Returned for ItemPositionProvider; insets come from getInsetsFor, which rebinds the renderer
	 * to the item and model.
	 */
	private static final class InsetsProvider implements ItemPositionProvider {
		private final ShapeNodeStyle3 model;
		private final BoxRenderer renderer;

		InsetsProvider(ShapeNodeStyle3 model, BoxRenderer renderer) {
			this.model = model;
			this.renderer = renderer;
		}

		@Override
		@Nonnull
		public final Insets provide(Node2 item) {
			return this.renderer.getInsetsFor(item, this.model);
		}
	}

	/**
	 * Returns the part of the tab that is free for a label, as an oriented rectangle in world coordinates.
	 */
	@Deprecated
	@Marker
	public final OrientedRect getTabBounds(Node2 context, ShapeNodeStyle3 model, boolean isIncludingStrokeIn, boolean includeInset) {
		// Rebinds and lays out, then lays out the tab at (0,0) so slopeBottomX is node-local. With
		// includeInset the span covers the raised tab, tabWidth long at the tab's end of the edge;
		// without it the span covers the lower part beside the slope, slopeBottomX long at the
		// other end. An arrow at the leading or trailing end moves that span end past the icon.
		this.setModel(model);
		this.setContext(context);
		this.updateLayout();
		this.layoutTab(0.0, 0.0);
		PointView bounds = getNodeBounds();
		double stroke = isIncludingStrokeIn ? getBorderWidth() : 0.0;
		double tabWidth = contentInset;
		double tabHeight = arrowSize;
		// slopeX and slopeY are both slopeBottomX, the slope's foot measured along the tab's edge
		// in the tab-on-top frame; vertical sides use it as a y distance.
		double slopeX = slopeBottomX;
		double slopeY = slopeX;
		Anchor align = getArrowAlign();
		boolean hasLead = Anchor.LEADING == align;
		boolean hasTrail = Anchor.TRAILING == align;
		Bounds arrowBox = getArrowBounds(isVisibleState(context) ? getLeadingArrow() : getTrailingArrow(), align);
		boolean hasArrow = !arrowBox.isEmpty();
		// An arrow box affects the span only when it exists; cornerA applies for a LEADING anchor
		// and cornerB for TRAILING.
		boolean cornerA = hasLead & hasArrow;
		boolean cornerB = hasTrail & hasArrow;
		// Span thickness is the tab height, less the border width when isIncludingStrokeIn is set.
		double depth = tabHeight - stroke;

		switch(arrowSide) {
		case TOP_LEADING: {
			double startX;
			double endX;
			if(includeInset) {
				startX = (cornerA ? arrowBox.getLength() : 0.0) + stroke;
				endX = (cornerB ? Math.min(arrowBox.minX, tabWidth) : tabWidth) - stroke;
			}
			else {
				startX = (cornerA ? Math.max(arrowBox.getLength(), bounds.getWidth() - slopeX) : bounds.getWidth() - slopeX) + stroke;
				endX = (cornerB ? arrowBox.minX : bounds.getWidth()) - stroke;
			}
			double x = bounds.getX() + startX;
			double y = bounds.getY() + tabHeight;
			return new OrientedRect2(x, y, Math.max(endX - startX, 0.0), depth, 0.0, -1.0);
		}
		case TOP_TRAILING: {
			double startX;
			double endX;
			if(includeInset) {
				startX = (cornerA ? Math.max(arrowBox.getLength(), bounds.getWidth() - tabWidth) : bounds.getWidth() - tabWidth) + stroke;
				endX = (cornerB ? arrowBox.minX : bounds.getWidth()) - stroke;
			}
			else {
				startX = (cornerA ? arrowBox.getLength() : 0.0) + stroke;
				endX = (cornerB ? Math.min(arrowBox.minX, slopeX) : slopeX) - stroke;
			}
			double x = bounds.getX() + startX;
			double y = bounds.getY() + tabHeight;
			return new OrientedRect2(x, y, Math.max(endX - startX, 0.0), depth, 0.0, -1.0);
		}
		case LEFT_LEADING: {
			double startY;
			double endY;
			if(includeInset) {
				startY = (cornerA ? arrowBox.getAngle() : 0.0) + stroke;
				endY = (cornerB ? Math.min(arrowBox.minY, tabWidth) : tabWidth) - stroke;
			}
			else {
				startY = (cornerA ? Math.max(arrowBox.getAngle(), bounds.getHeight() - slopeY) : bounds.getHeight() - slopeY) + stroke;
				endY = (cornerB ? arrowBox.minY : bounds.getHeight()) - stroke;
			}
			double x = bounds.getX() + tabHeight;
			// Left sides anchor the rectangle at the span's lower end and right sides at its upper
			// end; the last two arguments are (0,-1) for top and bottom sides, (-1,0) for left and
			// (1,0) for right.
			double y = bounds.getY() + endY;
			return new OrientedRect2(x, y, Math.max(endY - startY, 0.0), depth, -1.0, 0.0);
		}
		case LEFT_TRAILING: {
			double startY;
			double endY;
			if(includeInset) {
				startY = (cornerA ? Math.max(arrowBox.getAngle(), bounds.getHeight() - tabWidth) : bounds.getHeight() - tabWidth) + stroke;
				endY = (cornerB ? arrowBox.minY : bounds.getHeight()) - stroke;
			}
			else {
				startY = (cornerA ? arrowBox.getAngle() : 0.0) + stroke;
				endY = (cornerB ? Math.min(arrowBox.minY, slopeY) : slopeY) - stroke;
			}
			double x = bounds.getX() + tabHeight;
			double y = bounds.getY() + endY;
			return new OrientedRect2(x, y, Math.max(endY - startY, 0.0), depth, -1.0, 0.0);
		}
		case BOTTOM_LEADING: {
			double startX;
			double endX;
			if(includeInset) {
				startX = (cornerA ? arrowBox.getLength() : 0.0) + stroke;
				endX = (cornerB ? Math.min(arrowBox.minX, tabWidth) : tabWidth) - stroke;
			}
			else {
				startX = (cornerA ? Math.max(arrowBox.getLength(), bounds.getWidth() - slopeX) : bounds.getWidth() - slopeX) + stroke;
				endX = (cornerB ? arrowBox.minX : bounds.getWidth()) - stroke;
			}
			double x = bounds.getX() + startX;
			double y = bounds.getY() + bounds.getHeight() - stroke;
			return new OrientedRect2(x, y, Math.max(endX - startX, 0.0), depth, 0.0, -1.0);
		}
		case BOTTOM_TRAILING: {
			double startX;
			double endX;
			if(includeInset) {
				startX = (cornerA ? Math.max(arrowBox.getLength(), bounds.getWidth() - tabWidth) : bounds.getWidth() - tabWidth) + stroke;
				endX = (cornerB ? arrowBox.minX : bounds.getWidth()) - stroke;
			}
			else {
				startX = (cornerA ? arrowBox.getLength() : 0.0) + stroke;
				endX = (cornerB ? Math.min(arrowBox.minX, slopeX) : slopeX) - stroke;
			}
			double x = bounds.getX() + startX;
			double y = bounds.getY() + bounds.getHeight() - stroke;
			return new OrientedRect2(x, y, Math.max(endX - startX, 0.0), depth, 0.0, -1.0);
		}
		case BOTTOM: {
			double startX = (cornerA ? arrowBox.getLength() : 0.0) + stroke;
			double endX = (cornerB ? arrowBox.minX : bounds.getWidth()) - stroke;
			double x = bounds.getX() + startX;
			double y = bounds.getY() + bounds.getHeight() - stroke;
			return new OrientedRect2(x, y, Math.max(endX - startX, 0.0), depth, 0.0, -1.0);
		}
		case LEFT: {
			double topY = (cornerA ? arrowBox.getAngle() : 0.0) + stroke;
			double bottomY = (cornerB ? arrowBox.minY : bounds.getHeight()) - stroke;
			double x = bounds.getX() + tabHeight;
			double y = bounds.getY() + bottomY;
			return new OrientedRect2(x, y, Math.max(bottomY - topY, 0.0), depth, -1.0, 0.0);
		}
		case RIGHT_LEADING: {
			double startY;
			double endY;
			if(includeInset) {
				startY = (cornerA ? arrowBox.getAngle() : 0.0) + stroke;
				endY = (cornerB ? Math.min(arrowBox.minY, tabWidth) : tabWidth) - stroke;
			}
			else {
				startY = (cornerA ? Math.max(arrowBox.getAngle(), bounds.getHeight() - slopeY) : bounds.getHeight() - slopeY) + stroke;
				endY = (cornerB ? arrowBox.minY : bounds.getHeight()) - stroke;
			}
			double x = bounds.getX() + bounds.getWidth() - tabHeight;
			double y = bounds.getY() + startY;
			return new OrientedRect2(x, y, Math.max(endY - startY, 0.0), depth, 1.0, 0.0);
		}
		case RIGHT_TRAILING: {
			double startY;
			double endY;
			if(includeInset) {
				startY = (cornerA ? Math.max(arrowBox.getAngle(), bounds.getHeight() - tabWidth) : bounds.getHeight() - tabWidth) + stroke;
				endY = (cornerB ? arrowBox.minY : bounds.getHeight()) - stroke;
			}
			else {
				startY = (cornerA ? arrowBox.getAngle() : 0.0) + stroke;
				endY = (cornerB ? Math.min(arrowBox.minY, slopeY) : slopeY) - stroke;
			}
			double x = bounds.getX() + bounds.getWidth() - tabHeight;
			double y = bounds.getY() + startY;
			return new OrientedRect2(x, y, Math.max(endY - startY, 0.0), depth, 1.0, 0.0);
		}
		case RIGHT: {
			double topY = (cornerA ? arrowBox.getAngle() : 0.0) + stroke;
			double bottomY = (cornerB ? arrowBox.minY : bounds.getHeight()) - stroke;
			double x = bounds.getX() + bounds.getWidth() - tabHeight;
			double y = bounds.getY() + topY;
			return new OrientedRect2(x, y, Math.max(bottomY - topY, 0.0), depth, 1.0, 0.0);
		}
		case TOP: {
			double startX = (cornerA ? arrowBox.getLength() : 0.0) + stroke;
			double endX = (cornerB ? arrowBox.minX : bounds.getWidth()) - stroke;
			double x = bounds.getX() + startX;
			double y = bounds.getY() + tabHeight;
			return new OrientedRect2(x, y, Math.max(endX - startX, 0.0), depth, 0.0, -1.0);
		}
		// Sides without a case above, such as NONE, span the full width at the bottom edge with
		// the full height less two strokes as thickness.
		default: {
			double startX = (cornerA ? arrowBox.getLength() : 0.0) + stroke;
			double endX = (cornerB ? arrowBox.minX : bounds.getWidth()) - stroke;
			double x = bounds.getX() + startX;
			double y = bounds.getY() + bounds.getHeight() - stroke;
			return new OrientedRect2(x, y, Math.max(endX - startX, 0.0), bounds.getHeight() - stroke * 2.0, 0.0, -1.0);
		}
		}
	}

	@Nonnull
	private SizeD measure(Node2 context, ShapeNodeStyle3 model) {
		// Rebinds and lays out first; side NONE sizes only the arrow icon, other sides the tab
		// plus icon.
		this.setModel(model);
		this.setContext(context);
		this.updateLayout();
		Edge side = arrowSide;
		if(side == Edge.NONE) {
			return measureDefault(context);
		}
		return measureForSide(context, side);
	}

	@Nonnull
	private SizeD measureDefault(Node2 context) {
		double arrowSize = Math.max(getArrowSize(), 0.0);
		if(pickArrowKind(isVisibleState(context)) != DecorationType.NONE && arrowSize > 0.0) {
			double border = Math.max(getBorderWidth(), 0.0);
			// Example: icon 12, spacing 4, border 1 gives an 18x18 square. Without a decoration
			// kind or with a non-positive icon size the result is 0x0.
			double size = Math.max(arrowSize + getArrowSpacing(), 0.0) + 2.0 * border;
			return new SizeD(size, size);
		}
		return new SizeD(0.0, 0.0);
	}

	@Nonnull
	private SizeD measureForSide(Node2 context, @Nonnull Edge side) {
		// Example for a non-cardinal tab 40 wide and 20 high, slope limit 1, border 1, radius 10:
		// cornerExtent = max(1, 10+10) = 20, width = 40 + 20 + 20 = 80, height = 22; a cardinal
		// side needs only width 2.
		double slope = Math.max(getMaxArrowOffset(), 0.0);
		double border = Math.max(getBorderWidth(), 0.0);
		double tabWidth = contentInset;
		double tabHeight = this.arrowSize;
		// Uses the model's radius rather than the clamped cornerRadius, and the slope limit itself
		// rather than the slope layoutTab computes.
		double radius = Math.max(getBorderRadius(), 0.0);
		double cornerExtent = Math.max(border, radius + Math.min(radius, tabHeight * 0.5));
		boolean edge = isCardinalSide(side);
		double width = edge ? 2.0 * border : Math.max(tabWidth, border) + slope * tabHeight + cornerExtent;
		double height = tabHeight + border * 2.0;
		double iconSize = getArrowSize();
		if(pickArrowKind(isVisibleState(context)) != DecorationType.NONE && iconSize > 0.0) {
			// the icon shares the tab's length unless it sits on the opposite end of the tab
			boolean orderA = edge || isLeadingSide(side) == (getArrowAlign() == Anchor.LEADING);
			double iconExtent = Math.max(iconSize + getArrowSpacing(), 0.0);
			double iconBox = iconExtent + 2.0 * border;
			// Continuing the example with icon 12 and spacing 4: the icon box is 18, so sharing
			// the tab keeps width 80, an icon at the opposite end makes it 80 + 16 = 96, and
			// height stays max(22, 18) = 22.
			width = orderA ? Math.max(width, iconBox) : Math.max(width, 2.0 * border) + iconExtent;
			height = Math.max(height, iconBox);
		}

		// Sizes are computed along the tab's edge, so vertical sides swap them back.
		if(isVerticalSide(side)) {
			return new SizeD(height, width);
		}
		return new SizeD(width, height);
	}

	@Nonnull
	private Insets getInsetsFor(Node2 context, ShapeNodeStyle3 model) {
		// Adds the border width on every side, plus the tab length on the tab's edge, to the model
		// insets; it skips updateLayout and takes the length unclamped. Example: insets 5 all
		// round, border 1, a 20-long TOP tab give left 6, top 26, right 6, bottom 6.
		this.setModel(model);
		this.setContext(context);
		Insets baseInsets = getInsets();
		double border = getBorderWidth();
		Edge arrowSide = getArrowSide();
		double tabSize = Edge.NONE == arrowSide ? 0.0 : Math.max(getArrowLength(), 0.0);
		switch(arrowSide) {
		// North
		case TOP_LEADING:
		case TOP_TRAILING:
		case TOP:
			return Insets.create(
					baseInsets.left + border,
					baseInsets.top + border + tabSize,
					baseInsets.right + border,
					baseInsets.bottom + border);
		// West
		case LEFT_LEADING:
		case LEFT_TRAILING:
		case LEFT:
			return Insets.create(
					baseInsets.left + border + tabSize,
					baseInsets.top + border,
					baseInsets.right + border,
					baseInsets.bottom + border);
		// South
		case BOTTOM_LEADING:
		case BOTTOM_TRAILING:
		case BOTTOM:
			return Insets.create(
					baseInsets.left + border,
					baseInsets.top + border,
					baseInsets.right + border,
					baseInsets.bottom + border + tabSize);
		// East
		case RIGHT_LEADING:
		case RIGHT_TRAILING:
		case RIGHT:
			return Insets.create(
					baseInsets.left + border,
					baseInsets.top + border,
					baseInsets.right + border + tabSize,
					baseInsets.bottom + border);
		default:
			return Insets.create(
					baseInsets.left + border,
					baseInsets.top + border,
					baseInsets.right + border,
					baseInsets.bottom + border);
		}
	}

	private boolean handlePress(@Nonnull ToolContext input, @Nonnull Point point) {
		// This refreshes arrowSide without a full updateLayout, because lookup(ClickHandler)
		// does not run updateLayout.
		arrowSide = getArrowSide();
		return isOnArrowNear(point, input.getScale());
	}

	private boolean isOnArrowNear(@Nonnull Point point, double tolerance) {
		// The arrow area counts only when an icon or arrow paint resolves to non-null; the point
		// is made node-local and tested against the icon box grown by the tolerance.
		boolean hasPainted = getResolvedBackground() != null || getResolvedArrow() != null;
		return hasPainted
				&& getArrowBounds(pickArrowKind(isVisibleState(getContext())), getArrowAlign())
						.inflate(tolerance).containsPoint(Point.subtract(point, Geometry.topLeft(getNodeBounds())));
	}

	/**
	 * These protected accessors are the only reads of the model, mapping each role used here onto
	 * a model property; subclasses can override them to supply other values.
	 */
	@Nonnull
	protected Insets getInsets() {
		return getModel().getInsets();
	}

	protected double getBorderRadius() {
		return getModel().getSpacing();
	}

	protected double getBorderWidth() {
		return getModel().getMargin();
	}

	protected double getMinSpacing() {
		return getModel().getMaxLength();
	}

	protected double getArrowLength() {
		return getModel().getLabelHeight();
	}

	protected double getMaxArrowOffset() {
		return getModel().getOpacity();
	}

	@Nonnull
	protected Edge getArrowSide() {
		return getModel().getLabelPlacement();
	}

	@Nullable
	protected Paint getFillPaint() {
		return getModel().getFill();
	}

	@Nullable
	private Paint getResolvedFill() {
		// Fill, tab and overlay paints go through resolvePaint, which may refit a gradient to a
		// local box.
		return resolvePaint(getFillPaint(), false);
	}

	@Nullable
	protected Paint getStrokePaint() {
		return getModel().getOutline();
	}

	@Nullable
	private Paint getResolvedStroke() {
		Paint paint = getStrokePaint();
		if(isGradientEnabled() && paint instanceof MultipleGradientPaint) {
			// A stroke gradient is fitted to the inner content rectangle, the area
			// createOutlineRenderer covers, rather than to the whole node.
			Bounds size = computeContentBounds(Math.max(getBorderWidth(), 0.0));
			return ImageFilters.transformGradient((MultipleGradientPaint)paint, size);
		}
		return paint;
	}

	@Nullable
	protected Paint getShadowPaint() {
		return getModel().getTabFill();
	}

	@Nullable
	private Paint getResolvedShadow() {
		return resolvePaint(getShadowPaint(), false);
	}

	@Nullable
	protected Colour getShapeStyle() {
		return getModel().getBrush();
	}

	protected boolean isShadowEnabled() {
		// Turns on both the shadow layer and the 16-unit region margin in getRegionBounds.
		return getModel().isCentered();
	}

	@Nullable
	protected Paint getBackgroundPaint() {
		return getModel().getGroupFill();
	}

	@Nullable
	private Paint getResolvedBackground() {
		return resolvePaint(getBackgroundPaint(), true);
	}

	@Nullable
	protected Paint getArrowPaint() {
		return getModel().getBorderFill();
	}

	@Nullable
	private Paint getResolvedArrow() {
		return resolvePaint(getArrowPaint(), true);
	}

	@Nonnull
	protected ShapeType2 getIconKind() {
		return getModel().getShapeType();
	}

	@Nonnull
	protected DecorationType getLeadingArrow() {
		return getModel().getTopDecoration();
	}

	@Nonnull
	protected DecorationType getTrailingArrow() {
		return getModel().getBottomDecoration();
	}

	@Nonnull
	protected Anchor getArrowAlign() {
		return getModel().getLabelAlignment();
	}

	protected double getArrowSize() {
		return getModel().getTabWidth();
	}

	protected double getArrowSpacing() {
		return getModel().getLabelOffset();
	}

	protected boolean isInteractive() {
		return getModel().isLabelVisible();
	}

	protected boolean isOutlined() {
		return getModel().isVisible();
	}

	/**
	 * Hit test on the node's body or on the arrow icon.
	 */
	private boolean hitTestFull(@Nonnull Point point, double tolerance) {
		// The body hit needs the point within tolerance of the rectangle and, for non-simple
		// shapes, of the tab outline too; the arrow box is tested separately, so it hits even
		// outside the body.
		return containsPoint(getNodeBounds(), cornerRadius, point, tolerance) && (isSimpleShape() || hitTestPath(point,
				tolerance)) || isOnArrowNear(point, tolerance);
	}

	private static boolean containsPoint(PointView bounds, double radius, @Nonnull Point point, double tolerance) {
		// Rounded rectangle test for a positive radius, else a plain rectangle test, both with the
		// given tolerance.
		if(radius > 0.0) {
			return app.geometry.Geometry2.pointNearRectTolerance(point, bounds, radius, tolerance);
		}
		return Geometry.isPointNear(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), point.x, point.y,
				tolerance);
	}

	private boolean isSimpleShape() {
		// A filled node, or one without a tab or with a full-edge cardinal tab, behaves as a
		// rectangle; only unfilled nodes with leading or trailing tabs need the tab path.
		if(getResolvedFill() == null) {
			switch(arrowSide) {
			case BOTTOM:
			case LEFT:
			case RIGHT:
			case TOP:
			case NONE:
				return true;
			default:
				return false;
			}
		}
		return true;
	}

	private boolean hitTestPath(@Nonnull Point point, double tolerance) {
		// Inside the tab outline or within tolerance of it.
		Path path = getPathCache();
		return path.containsPointWithin(point, tolerance) || path.isNear(point, tolerance);
	}

	private static boolean intersectsWithSlop(PointView bounds, @Nonnull Bounds other, double slop) {
		// Grows the other rectangle by slop on all sides before the overlap test. Example: slop 2
		// turns (10,10,5,5) into (8,8,9,9).
		return Geometry.rectIntersectsRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), other.minX - slop,
				other.minY - slop, other.width + 2.0 * slop, other.height + 2.0 * slop);
	}

	private ShapeRenderer createFillPath() {
		Colour innerLine = getShapeStyle();
		// Fills the shared buffer at the origin and converts it at once, so later reuse of
		// pathBuffer leaves the renderer's shape alone.
		buildPath(pathBuffer, 0.0, 0.0);
		return new ShapeRenderer(pathBuffer.toPath2D((AffineMatrix)null), innerLine, getResolvedShadow());
	}

	/**
	 * Outline of the node including its tab.
	 *
	 * @param fill Reused path that receives the outline.
	 * @param ox   Origin X of the node.
	 * @param oy   Origin Y of the node.
	 */
	private void buildPath(Path fill, double ox, double oy) {
		// Uses width and height from updateLayout, already swapped for vertical sides; layoutTab
		// runs first because both builders read the slope and arc fields it writes for this
		// origin.
		double cw = width;
		double ch = height;
		layoutTab(ox, oy);
		if(cornerRadius > 0.0) {
			buildRounded(fill, ox, oy, cw, ch);
		}
		else {
			buildPlain(fill, ox, oy, cw, ch);
		}
		// Moves the outline from the top-trailing frame onto the actual side.
		AffineMatrix xform = sideTransform(arrowSide, ox, oy);
		if(xform != null) {
			fill.transform(xform);
		}
	}

	/**
	 * The outline is built with the tab at the top trailing edge; this matrix mirrors
	 * and rotates it onto the actual side, or is null when no change is needed.
	 */
	private AffineMatrix sideTransform(@Nonnull Edge side, double ox, double oy) {
		if(Edge.TOP_TRAILING != side && Edge.TOP != side) {
			// Leading sides mirror horizontally and bottom and left sides mirror vertically, both
			// before any rotation.
			double sx = isLeadingSide(side) ? -1.0 : 1.0;
			double sy = isFlipped(side) ? -1.0 : 1.0;
			PointView bounds = getNodeBounds();
			double halfUnitsW = bounds.getWidth() * 0.5;
			double halfUnitsH = bounds.getHeight() * 0.5;
			AffineMatrix result = new AffineMatrix();
			// The path was built with swapped size, so its centre is half the node height across
			// and half the width down; it is moved to the origin, mirrored, turned a quarter turn,
			// then moved to the node's real centre.
			if(isVerticalSide(side)) {
				result.translate(new Point(-ox - halfUnitsH, -oy - halfUnitsW), ConcatOrder.APPEND);
				result.scale(sx, sy, ConcatOrder.APPEND);
				result.rotate(Math.PI / 2, ConcatOrder.APPEND);
			}
			else {
				result.translate(new Point(-ox - halfUnitsW, -oy - halfUnitsH), ConcatOrder.APPEND);
				result.scale(sx, sy, ConcatOrder.APPEND);
			}
			result.translate(new Point(ox + halfUnitsW, oy + halfUnitsH), ConcatOrder.APPEND);
			return result;
		}
		return null;
	}

	private void buildPlain(Path dest, double x, double y, double width, double height) {
		// Polygon from the bottom-left up to the lower edge at tabBottomY, along it to the slope
		// foot, up the slope to the outer edge, then to the right edge and down. Example: width
		// 100, height 60, foot (40,20), top (60,0) give (0,60), (0,20), (40,20), (60,0), (100,0),
		// (100,60).
		double minx = x;
		double miny = y;
		double maxx = x + width;
		double maxy = y + height;
		double topX = slopeTopX;
		double bottomX = slopeBottomX;
		double bottomY = tabBottomY;
		dest.clear();
		dest.moveTo(minx, maxy);
		dest.lineTo(minx, bottomY);
		dest.lineTo(bottomX, bottomY);
		dest.lineTo(topX, miny);
		dest.lineTo(maxx, miny);
		dest.lineTo(maxx, maxy);
		dest.close();
	}

	private void buildRounded(Path dest, double x, double y, double width, double height) {
		// Same outline as buildPlain but starting mid-bottom; the two bottom corners and the
		// body's top-left corner round with cornerRadius, the two slope bends with tabRadius at
		// the arc points from layoutRoundedCorners.
		double radius = cornerRadius;
		double minx = x;
		double miny = y;
		double maxx = x + width;
		double maxy = y + height;
		double topX = slopeTopX;
		double upperStartX = upperArcStartX;
		double upperStartY = upperArcStartY;
		double upperEndX = upperArcEndX;
		double upperEndY = upperArcEndY;
		double bottomX = slopeBottomX;
		double bottomY = tabBottomY;
		double lowerStartX = lowerArcStartX;
		double lowerStartY = lowerArcStartY;
		double lowerEndX = lowerArcEndX;
		double lowerEndY = lowerArcEndY;
		double bendRadius = tabRadius;
		dest.clear();
		dest.moveTo(x + width * 0.5, maxy);

		dest.lineTo(minx + radius, maxy);
		appendCorner(dest, minx + radius, maxy, minx, maxy - radius);

		dest.lineTo(minx, bottomY + radius);
		appendCorner(dest, minx, bottomY + radius, minx + radius, bottomY);

		dest.lineTo(lowerStartX, lowerStartY);
		Corners.addArc(dest, bendRadius, lowerStartX, lowerStartY, bottomX, bottomY, lowerEndX, lowerEndY);

		dest.lineTo(upperStartX, upperStartY);
		Corners.addArc(dest, bendRadius, upperStartX, upperStartY, topX, miny, upperEndX, upperEndY);

		dest.lineTo(maxx - radius, miny);
		appendCorner(dest, maxx - radius, miny, maxx, miny + radius);

		dest.lineTo(maxx, maxy - radius);
		appendCorner(dest, maxx, maxy - radius, maxx - radius, maxy);

		dest.close();
	}

	private void layoutTab(double ox, double oy) {
		// Leaves the slope fields as they were when the tab has no height; otherwise picks rounded
		// or plain layout by cornerRadius, matching buildPath's choice of builder.
		if(arrowSize > 0.0) {
			if(cornerRadius > 0.0) {
				layoutRoundedCorners(ox, oy);
				return;
			}
			layoutPlainCorners(ox, oy);
		}
	}

	private void layoutPlainCorners(double ox, double oy) {
		double cw = width;
		double tabWidth = contentInset;
		double tabHeight = arrowSize;
		// Example at origin (0,0): width 100, tab width 40, tab height 20, slope limit 1; the
		// slope could be (100-40)/20 = 3 but is capped to 1, so topX = 60, bottomX = 60 - 20 = 40
		// and bottomY = 20. A negative limit gives slope 0, a vertical step.
		double slope = Math.max(Math.min((cw - tabWidth) / tabHeight, getMaxArrowOffset()), 0.0);
		double freeWidth = cw - tabWidth;
		double topX = ox + freeWidth;
		double bottomX = ox + (freeWidth - tabHeight * slope);
		double bottomY = oy + tabHeight;
		slopeTopX = topX;
		slopeBottomX = bottomX;
		tabBottomY = bottomY;
		// Arc points are zeroed because buildPlain never reads them.
		lowerArcStartX = 0.0;
		lowerArcStartY = 0.0;
		lowerArcEndX = 0.0;
		lowerArcEndY = 0.0;
		upperArcStartX = 0.0;
		upperArcStartY = 0.0;
		upperArcEndX = 0.0;
		upperArcEndY = 0.0;
	}

	/**
	 * Positions the tab's slope and the two arcs that round its bends, each arc touching
	 * the slope and the adjoining horizontal edge.
	 */
	private void layoutRoundedCorners(double ox, double oy) {
		double radius = cornerRadius;
		double cw = width;
		double maxx = ox + cw;
		double bendRadius = tabRadius;
		double tabWidth = contentInset;
		double tabHeight = arrowSize;
		// Room for the slope excludes the right corner and one bend plus the larger of a corner
		// and bend or the tab width. Example: width 100, radius 10, bend 10, tab width 40, tab
		// height 20 gives (100-10-10-40)/20 = 2 before the limit.
		double slope = Math.max(Math.min((cw - radius - bendRadius - Math.max(radius + bendRadius, tabWidth)) / tabHeight,
				getMaxArrowOffset()), 0.0);
		double freeWidth = cw - tabWidth;
		double topX = ox + freeWidth;
		double bottomX = ox + (freeWidth - tabHeight * slope);
		double bottomY = oy + tabHeight;
		// The upper bend circle touches the outer edge, so its centre lies one bend radius inside
		// it.
		double centreLineY = oy + bendRadius;
		double x1 = topX;
		double y1 = oy;
		double x2 = bottomX;
		double y2 = bottomY;
		double dx = x1 - x2;
		// The normal (tab height, topX - bottomX) points right of the slope and downward; scaled
		// to the bend radius it shifts the slope line onto the locus of centres, whose crossing
		// with the centre line is the circle centre.
		double normalX = -(y1 - y2);
		double normalY = dx;
		double scale = bendRadius / length(normalX, normalY);
		Point centre = intersectLines(ox, centreLineY, maxx, centreLineY, x1 + scale * normalX, y1 + scale * normalY,
				x2 + scale * normalX, y2 + scale * normalY);
		double cx = centre.x;
		double cy = centre.y;
		// Tangent points are the feet of perpendiculars from the centre: on the slope along the
		// normal, and on the outer edge straight along y.
		Point slopeTouch = intersectLines(x1, y1, x2, y2, cx, cy, cx + normalX, cy + normalY);
		double slopeTouchX = slopeTouch.x;
		double slopeTouchY = slopeTouch.y;
		Point edgeTouch = intersectLines(ox, oy, ox + cw, oy, cx, cy, cx, cy + 1.0);
		double edgeTouchX = edgeTouch.x;
		double edgeTouchY = edgeTouch.y;
		// the lower bend mirrors the upper one through the middle of the slope
		double lowerStartX = x2 - edgeTouchX + topX;
		double lowerStartY = y2;
		double lowerEndX = x2 + topX - slopeTouchX;
		double lowerEndY = y2 + oy - slopeTouchY;
		// keep the lower bend clear of the top-left corner
		double shift = Math.max(ox + radius - lowerStartX, 0.0);
		// Example: ox 0, radius 10 and a lower start at 6 give shift 4, moving every slope and arc
		// point 4 to the right.
		slopeTopX = topX + shift;
		slopeBottomX = bottomX + shift;
		tabBottomY = bottomY;
		lowerArcStartX = lowerStartX + shift;
		lowerArcStartY = lowerStartY;
		lowerArcEndX = lowerEndX + shift;
		lowerArcEndY = lowerEndY;
		upperArcStartX = slopeTouchX + shift;
		upperArcStartY = slopeTouchY;
		upperArcEndX = edgeTouchX + shift;
		upperArcEndY = edgeTouchY;
	}

	private static void appendCorner(Path path, double originX, double originY, double tangentX, double tangentY) {
		Corners.addCorner(path, originX, originY, tangentX, tangentY);
	}

	@Nonnull
	private static Point intersectLines(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
		// Point on line C-D at the parameter lineParamCore returns for its crossing with line A-B.
		double t = app.geometry.Geometry2.lineParamCore(ax, ay, bx, by, cx, cy, dx, dy);
		return new Point(cx + t * (dx - cx), cy + t * (dy - cy));
	}

	private static double length(double dx, double dy) {
		return Math.sqrt(dx * dx + dy * dy);
	}

	private static boolean isVisibleState(Node2 context) {
		// True when no GraphEditorContext is found, when the node isn't in its layout context, or
		// when that context reports the node expanded.
		GraphEditorContext view = context.lookup(GraphEditorContext.class);
		if(view != null && view.getLayoutContext().containsItem((EditableItem)context)) {
			return view.isExpanded(context);
		}
		return true;
	}

	private static boolean isVerticalSide(@Nonnull Edge a) {
		// Depends on Edge's numeric values: sides valued above BOTTOM count as vertical, so
		// reordering Edge changes the layout.
		return a.getValue() > Edge.BOTTOM.getValue();
	}

	private static boolean isLeadingSide(@Nonnull Edge a) {
		switch(a) {
		case TOP_LEADING:
		case LEFT_LEADING:
		case BOTTOM_LEADING:
		case RIGHT_LEADING:
			return true;
		default:
			return false;
		}
	}

	private static boolean isFlipped(@Nonnull Edge a) {
		// Sides whose outline is mirrored vertically in sideTransform.
		switch(a) {
		case LEFT_LEADING:
		case LEFT_TRAILING:
		case BOTTOM_LEADING:
		case BOTTOM_TRAILING:
		case BOTTOM:
		case LEFT:
			return true;
		default:
			return false;
		}
	}

	private static boolean isCardinalSide(@Nonnull Edge a) {
		// Centred tabs span their whole edge, unlike leading and trailing ones.
		switch(a) {
		case BOTTOM:
		case LEFT:
		case RIGHT:
		case TOP:
			return true;
		default:
			return false;
		}
	}

	protected boolean isGradientEnabled() {
		// Gate for refitting gradient paints in resolvePaint and getResolvedStroke.
		return getModel().isFlipped();
	}

	private Paint resolvePaint(Paint stateIsOutside, boolean isContentArea) {
		Paint paint;
		// Paints that aren't MultipleGradientPaint, and all paints while the gate is off, pass
		// through; gradients are refitted by ImageFilters.transformGradient to the box from
		// getGradientBounds.
		if(!isGradientEnabled() || !(stateIsOutside instanceof MultipleGradientPaint)) {
			paint = stateIsOutside;
		}
		else {
			MultipleGradientPaint mgp = (MultipleGradientPaint)stateIsOutside;
			paint = ImageFilters.transformGradient(mgp, getGradientBounds(isContentArea));
		}
		return paint;
	}

	private PointView getGradientBounds(boolean isContentArea) {
		// Overlay paints fit a square of the icon size at the origin, e.g. 12x12; node paints fit
		// the node's size at the origin, matching the local coordinates their renderers use.
		if(isContentArea) {
			double size = Math.max(0.0, getArrowSize());
			return new Bounds(0.0, 0.0, size, size);
		}
		return new Bounds(Point.ORIGIN, getNodeBounds().getSize());
	}

	private static final class BoxNode extends RenderGroup {
		/**
		 * Group with five optional slots kept in the order shadow, fill, tab layer, outline layer,
		 * overlay; each setter removes the old child and inserts the new one at the count of
		 * non-null slots before it. Example: with a shadow and a fill present, the tab layer goes
		 * in at index 2.
		 */
		private ArrowSettings arrowNode;
		private ShapeRenderer topPaint;
		private ShapeRenderer middlePaint;
		private ShapeRenderer bottomPaint;
		private Painter overlayNode;
		/**
		 * Shadow painter from sharedCache, kept while it matches the corner radius.
		 */
		private ShadowPainter strokeCache;
		/**
		 * Set by createNode; updateNode rebuilds from scratch when it is null.
		 */
		public LayoutCache layoutCache;

		public final ArrowSettings getArrowNode() {
			return this.arrowNode;
		}

		public final void setArrowNode(ArrowSettings arrowNode) {
			// Setting the same instance again changes nothing; null just empties the slot.
			if(this.arrowNode == arrowNode) {
				return;
			}
			if(this.arrowNode != null) {
				this.getChildren().remove(this.arrowNode);
			}
			this.arrowNode = arrowNode;
			if(this.arrowNode != null) {
				this.getChildren().add(0, this.arrowNode);
			}
		}

		public final ShapeRenderer getTopPaint() {
			return this.topPaint;
		}

		public final void setTopPaint(ShapeRenderer topFill) {
			if(this.topPaint == topFill) {
				return;
			}
			if(this.topPaint != null) {
				this.getChildren().remove(this.topPaint);
			}
			this.topPaint = topFill;
			if(this.topPaint != null) {
				int i = this.arrowNode != null ? 1 : 0;
				this.getChildren().add(i, this.topPaint);
			}
		}

		public final ShapeRenderer getMiddlePaint() {
			return this.middlePaint;
		}

		public final void setMiddlePaint(ShapeRenderer bottomFill) {
			if(this.middlePaint == bottomFill) {
				return;
			}
			if(this.middlePaint != null) {
				this.getChildren().remove(this.middlePaint);
			}
			this.middlePaint = bottomFill;
			if(this.middlePaint != null) {
				int i = 0;
				if(this.arrowNode != null) {
					i++;
				}
				if(this.topPaint != null) {
					i++;
				}
				this.getChildren().add(i, this.middlePaint);
			}
		}

		public final ShapeRenderer getBottomPaint() {
			return this.bottomPaint;
		}

		public final void setBottomPaint(ShapeRenderer overlayFill) {
			if(this.bottomPaint == overlayFill) {
				return;
			}
			if(this.bottomPaint != null) {
				this.getChildren().remove(this.bottomPaint);
			}
			this.bottomPaint = overlayFill;
			if(this.bottomPaint != null) {
				int i = 0;
				if(this.arrowNode != null) {
					i++;
				}
				if(this.topPaint != null) {
					i++;
				}
				if(this.middlePaint != null) {
					i++;
				}
				this.getChildren().add(i, this.bottomPaint);
			}
		}

		public final Painter getOverlay() {
			return this.overlayNode;
		}

		public final void setOverlay(Painter value) {
			if(this.overlayNode == value) {
				return;
			}
			if(this.overlayNode != null) {
				this.getChildren().remove(this.overlayNode);
			}
			this.overlayNode = value;
			if(this.overlayNode != null) {
				int i = 0;
				if(this.arrowNode != null) {
					i++;
				}
				if(this.topPaint != null) {
					i++;
				}
				if(this.middlePaint != null) {
					i++;
				}
				if(this.bottomPaint != null) {
					i++;
				}
				this.getChildren().add(i, this.overlayNode);
			}
		}

		public final void strokeFill(ArrowSettings options, double x, double y, double cw, double ch, double radius) {
			// Fetches a painter when none is held or it was made for another radius, then clears
			// the group and paints every shadow part anew.
			if(null == this.strokeCache) {
				this.strokeCache = BoxRenderer.sharedCache.getIcon(radius);
			}
			else if(!this.strokeCache.matchesSize(radius)) {
				this.strokeCache = BoxRenderer.sharedCache.getIcon(radius);
			}

			options.getChildren().clear();
			this.strokeCache.paintShadow(options, x, y, cw, ch);
		}

		public final void strokeFillOrRefresh(ArrowSettings options, double x, double y, double w, double h, double radius) {
			// Keeps the existing shadow children and only repositions and resizes them while the
			// painter still matches the radius.
			if(null == this.strokeCache || !this.strokeCache.matchesSize(radius)) {
				this.strokeFill(options, x, y, w, h, radius);
			}
			else {
				this.strokeCache.updateShadow(options, x, y, w, h);
			}
		}
	}

	private static class ArrowGroup extends RenderGroup {
		/**
		 * Overlay group from createArrowOverlay; arrowState is the snapshot updateArrowOverlay
		 * checks.
		 */
		public ShapeState arrowState;
	}

	/**
	 * Derives the layout fields from the bound model and node bounds; painters, buildPath,
	 * layoutTab and computeContentBounds read them afterwards. Example for a 100x60 node whose
	 * TOP_TRAILING side isVerticalSide rejects, getBorderRadius 10, getArrowLength 20,
	 * getMinSpacing 40: tab height 20, radius min(10, 20, 25, 20) = 10, bend min(10, 10) = 10, tab
	 * width min(max(40, 20), 80) = 40.
	 */
	protected void updateLayout() {
		PointView bounds = getNodeBounds();
		double cw = bounds.getWidth();
		double ch = bounds.getHeight();
		Edge side = getArrowSide();
		// vertical tabs are laid out as if on top, with width and height swapped
		if(isVerticalSide(side)) {
			double swap = cw;
			cw = ch;
			ch = swap;
		}
		boolean noSide = Edge.NONE == side;
		boolean cardinal = isCardinalSide(side);
		double minTabWidth = Math.max(getMinSpacing(), 0.0);
		// Tab height clamps to 0..height; NONE has no tab.
		double tabHeight = noSide ? 0.0 : Math.max(Math.min(getArrowLength(), ch), 0.0);
		double radius = getBorderRadius();
		// NONE and cardinal sides only cap the radius at half the shorter side; e.g. 100x60 with
		// radius 40 gives 30.
		if(cardinal || noSide) {
			radius = Math.max(Math.min(radius, Math.min(cw, ch) * 0.5), 0.0);
		}
		else {
			// Leading and trailing tabs also cap it at half the body height below the tab, a
			// quarter of the width and half the minimum tab width.
			radius = Math.max(Math.min(Math.min(Math.min(radius, (ch - tabHeight) * 0.5), cw * 0.25), minTabWidth * 0.5), 0.0);
		}
		double bendRadius = radius;
		if(tabHeight > 0.0) {
			// With a tab, each bend is at most half the tab height, so both bends fit on one
			// slope.
			bendRadius = Math.min(radius, tabHeight * 0.5);
		}
		// The tab is at least the minimum width and room for a corner plus a bend, yet leaves room
		// for the other corner and bend; NONE and cardinal sides use the full width.
		double tabWidth = !noSide && !cardinal ? Math.min(Math.max(minTabWidth, radius + bendRadius), cw - radius - bendRadius) : cw;
		cornerRadius = radius;
		tabRadius = bendRadius;
		arrowSize = tabHeight;
		contentInset = tabWidth;
		arrowSide = side;
		width = cw;
		height = ch;
	}
}
