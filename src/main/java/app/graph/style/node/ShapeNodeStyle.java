/*
 * Draws, measures and hit-tests nodes whose style object is an ImageNodeStyle, with one instance
 * taking every role through its interfaces. Each create and measure method stores the node and
 * binding context in shared fields, and most of them then call refresh. refresh derives three
 * rectangles from the extent, label data, insets and appearance: the node layout, the label
 * placement in transform and the icon rectangle in transformedLayout. createNode and updateNode
 * turn those rectangles into a RenderGroup tree, while resolve, the accepts overloads and accept
 * test against the same rectangles. Rendering and hit tests therefore need a refresh for the
 * current node first, and createDrag and createSelect store the node without one.
 */
package app.graph.style.node;

import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRectUtils;

import app.geometry.Point;
import app.geometry.Size;
import app.geometry.SizeD;
import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.LabelVisual;
import app.binding.Lookup;
import app.geometry.Path;
import app.graph.labels.Appearance;
import app.graph.labels.NodeLayoutBuilder;
import app.util.Attributes;
import app.util.Symbol;
import app.view.Brush;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.Renderable;
import app.view.Factory;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.Image;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ShapeNodeStyle implements VisualHandler, Geometry2, Handler, PopupFilter, InputFilter, HitTester2, Lookup, Brush {
	/**
	 * Node extent in world coordinates, copied from the context on each refresh; null until the
	 * first refresh.
	 */
	private OrientedRect layout;
	/**
	 * Shape geometry whose point model refresh resizes to the layout's width and height at the
	 * origin.
	 */
	private final app.binding.Path path;
	/**
	 * Sized to the node style's size on refresh and handed to the appearance model to compute the
	 * icon rectangle.
	 */
	private final LabelVisual shapeVisual;
	/**
	 * Label data passed to the inner style's renderer; its placement is built from transform, so
	 * changes to transform move the label.
	 */
	private final LabelVisual labelVisual;
	/**
	 * Icon rectangle in the node's local frame, as computed by the appearance model in refresh.
	 */
	private OrientedRect transformedLayout;
	/**
	 * Label rectangle in the node's local frame, rewritten in place by refresh from the layout
	 * size minus the insets.
	 */
	private final OrientedRect2 transform = new OrientedRect2(0, 0, 0, 0, 0, -1);
	private NodeView node;
	private Binding context;
	/**
	 * Compared by identity in the decorator's dispose, so only this interned instance routes to
	 * disposeChildren.
	 */
	static final Symbol disposeChildrenKey = Symbol
			.intern("com.yworks.yfiles.graph.styles.IconLabelStyleRenderer#DisposeChildren(com.yworks.yfiles.view.IRenderContext,com.yworks.yfiles.view.IVisual,boolean)");

	public ShapeNodeStyle() {
		app.binding.Path newPath = new app.binding.Path();
		// Starts at 30 by 30 at the origin; refresh later overwrites these bounds with the layout
		// size.
		newPath.setGraphModel(new Accumulator(0, 0, 30, 30));
		path = newPath;

		LabelVisual visual = new LabelVisual(path, "", NodeLayoutBuilder.center);
		visual.setLayout(new SizeD(10, 10));
		shapeVisual = visual;
		// Placement is derived from the transform object itself, which refresh mutates in place
		// rather than replacing.
		labelVisual = new LabelVisual(null, "", app.graph.labels.Painter.INSTANCE.createLayoutPlacement(transform));
	}

	@Nonnull
	protected final NodeView getNode() {
		return this.node;
	}

	protected final void setNode(@Nonnull NodeView node) {
		this.node = node;
	}

	@Nonnull
	protected final Binding getContext() {
		return this.context;
	}

	protected final void setContext(@Nonnull Binding context) {
		this.context = context;
	}

	@Override
	public @Attributes(nullable = false, required = true) Brush createEditor(Binding context, NodeView node) {
		// Only ImageNodeStyle and ImageNodeStyle are handled. Any other node gets the empty renderer.
		// This method and its siblings overwrite the shared node and context fields, so the
		// returned object reflects the most recent call.
		NodeView tmp = (node instanceof ImageNodeStyle || node instanceof ImageNodeStyle ? node : null);
		if (tmp != null) {
			this.setNode(tmp);
			this.setContext(context);
			this.refresh();
			return this;
		}

		return EmptyRenderer.INSTANCE;
	}

	@Override
	public @Attributes(nullable = false, required = true) Geometry2 createHandle(Binding context, NodeView node) {
		NodeView tmp = (node instanceof ImageNodeStyle || node instanceof ImageNodeStyle ? node : null);
		if (tmp != null) {
			this.setNode(tmp);
			this.setContext(context);
			this.refresh();
			return this;
		}

		return Geometry2.emptyResolver;
	}

	@Override
	public @Attributes(nullable = false, required = true) HitTester2 createMove(Binding context, NodeView node) {
		NodeView tmp = (node instanceof ImageNodeStyle || node instanceof ImageNodeStyle ? node : null);
		if (tmp != null) {
			this.setNode(tmp);
			this.setContext(context);
			this.refresh();
			return this;
		}

		return HitTester2.ALWAYS;
	}

	@Override
	public @Attributes(nullable = false, required = true) PopupFilter createResize(Binding context, NodeView node) {
		NodeView tmp = (node instanceof ImageNodeStyle || node instanceof ImageNodeStyle ? node : null);
		if (tmp != null) {
			this.setNode(tmp);
			this.setContext(context);
			this.refresh();
			return this;
		}

		return PopupFilter.ALWAYS;
	}

	/**
	 * Unlike most of the other create methods, no refresh runs here, so layout and the rectangles
	 * keep values from the last refreshed node until lookup or another call refreshes them.
	 */
	@Override
	public @Attributes(nullable = false, required = true) Handler createDrag(Binding context, NodeView node) {
		NodeView tmp = (node instanceof ImageNodeStyle || node instanceof ImageNodeStyle ? node : null);
		if (tmp != null) {
			this.setNode(tmp);
			this.setContext(context);
			return this;
		}

		return Handler.acceptNone;
	}

	@Override
	public @Attributes(nullable = false, required = true) Lookup createSelect(Binding context, NodeView node) {
		NodeView tmp = (node instanceof ImageNodeStyle || node instanceof ImageNodeStyle ? node : null);
		if (tmp != null) {
			this.setNode(tmp);
			this.setContext(context);
			return this;
		}

		return Lookup.EMPTY;
	}

	/**
	 * Refreshes before handing itself out, so a caller receiving this sees fields matching the
	 * most recently stored node; types this object does not implement give null.
	 */
	@Override
	public <TLookup> TLookup lookup(Class<TLookup> type) {
		if (type.isInstance(this)) {
			this.refresh();
			return (TLookup) this;
		}

		return null;
	}

	/**
	 * Viewport visibility test: true when bounds overlap the union of layout and icon bounds
	 * computed by resolve.
	 */
	@Override
	public @Attributes(nullable = false, required = true) boolean accepts(Viewport viewport,
			@Nonnull Bounds bounds) {
		this.refresh();
		return bounds.intersects(resolve(viewport));
	}

	/**
	 * Builds myGroup with the label group at child 0 and, only when the size is not negative, the
	 * icon group at child 1; updateNode reads children by these indexes.
	 */
	@Override
	public Painter createNode(RenderContext ctx) {
		RenderGroup myGroup = new RenderGroup();
		NodeView node = this.getNodeInfo();
		// The renderer obtained from the inner node's getArrowHead draws labelVisual, and that
		// painter becomes the label group's only child.
		Painter painter = node.getArrowHead().createEditor(this.labelVisual, node).createNode(ctx);
		RenderGroup group = new RenderGroup();
		group.getChildren().add(painter);
		myGroup.getChildren().add(group);
		group.setTransform(Helper.createTransform(ctx, this.transform, false));

		SizeD size = this.getSize();
		// A negative size means the icon is omitted, leaving myGroup with one child.
		if (!size.isNegative()) {
			ImagePainter table = new ImagePainter(getIcon());
			table.setTargetSize(size);
			RenderGroup group2 = new RenderGroup();
			group2.getChildren().add(table);
			myGroup.getChildren().add(group2);
			group2.setTransform(Helper.createTransform(ctx, this.transformedLayout, false));
		}

		boolean isMirrored = isMirrored();
		// Child transforms are local to the layout; the outer transform positions the whole tree
		// and mirrors it when isMirrored is true.
		myGroup.setTransform(Helper.createTransform(ctx, this.layout, isMirrored));
		// Attaches a decorator so that disposing myGroup calls disposeChildren for the label
		// painter.
		Factory.fireValueEvent(ctx, myGroup, createDecorator(this, disposeChildrenKey));

		return myGroup;
	}

	/**
	 * Wraps owner in a Renderable whose dispose forwards only when key is disposeChildrenKey; any
	 * other key throws IllegalArgumentException.
	 */
	static Renderable createDecorator(final ShapeNodeStyle owner, final Symbol key) {
		return new Renderable() {
			@Override
			public Painter dispose(RenderContext ctx, Painter ward, boolean reuse) {
				try {
					if (key == disposeChildrenKey) {
						return owner.disposeChildren(ctx, ward, reuse);
					}
				} catch (IllegalArgumentException e) {
					throw rethrow(e);
				}

				throw new IllegalArgumentException();
			}

			private static IllegalArgumentException rethrow(IllegalArgumentException e) {
				return e;
			}
		};
	}

	protected @Nonnull SizeD getSize() {
		// Every node accessor assumes the node is ImageNodeStyle or ImageNodeStyle. The
		// configure-style methods only ever store nodes of those two types.
		return this.node instanceof ImageNodeStyle ? ((ImageNodeStyle) this.node).getSize()
				: ((ImageNodeStyle) this.node).getSize();
	}

	/**
	 * Reuses the existing tree when its shape still fits, otherwise rebuilds. For example, a group
	 * with two children whose size has turned negative no longer matches and goes through
	 * createNode; so does any painter that is not a RenderGroup.
	 */
	@Override
	public Painter updateNode(RenderContext ctx, Painter painter) {
		final RenderGroup group = painter instanceof RenderGroup ? (RenderGroup) painter : null;

		if (group == null) {
			return this.createNode(ctx);
		}

		int numGroups = group.getChildren().size();
		SizeD size = this.getSize();
		boolean hasIcon = !size.isNegative();
		if (hasIcon == false && numGroups == 2 || hasIcon == true && numGroups == 1) {
			return this.createNode(ctx);
		}
		RenderGroup labelGroup = (RenderGroup) group.getChildren().get(0);
		Painter labelVisual = labelGroup.getChildren().get(0);
		NodeView node = this.getNodeInfo();
		Painter newLabelVisual = node.getArrowHead().createEditor(this.labelVisual, node).updateNode(ctx,
				labelVisual);
		// A new painter from the inner renderer replaces child 0, and the old one gets a node
		// event as it leaves the tree.
		if ((newLabelVisual != labelVisual)) {
			labelGroup.getChildren().set(0, newLabelVisual);
			Factory.fireNodeEvent(ctx, labelVisual);
		}
		labelGroup.setTransform(Helper.createTransform(ctx, this.transform, false));

		if (hasIcon) {
			RenderGroup tmp = (RenderGroup) group.getChildren().get(1);
			ImagePainter table = (ImagePainter) tmp.getChildren().get(0);
			// Target size and image are set only when they differ from the current values.
			if (!(table.getTargetSize().equals(size))) {
				table.setTargetSize(size);
			}

			if (!(imageEquals(table.getImage(), getIcon()))) {
				table.setImage(getIcon());
			}

			tmp.setTransform(Helper.createTransform(ctx, this.transformedLayout, false));
		}

		boolean isMirrored = isMirrored();
		group.setTransform(Helper.createTransform(ctx, this.layout, isMirrored));
		Factory.fireValueEvent(ctx, group, createDecorator(this, disposeChildrenKey));

		return group;
	}

	/**
	 * Fires a node event for the label painter at child 0 of a disposed group; anything else, or
	 * an empty group, is ignored, and the result is always null.
	 */
	private Painter disposeChildren(RenderContext ctx, Painter ward, boolean reuse) {
		RenderGroup rp = (ward instanceof RenderGroup) ? (RenderGroup) ward : null;
		if (rp != null && rp.getChildren().size() > 0) {
			Painter label = rp.getChildren().get(0);
			Factory.fireNodeEvent(ctx, label);
		}

		return null;
	}

	@Override
	public final @Nonnull SizeD measure(Binding context, NodeView node) {
		// Returns the inner style's measured size grown by the insets via getContentLocation;
		// other nodes measure as SizeD.EMPTY.
		NodeView tmp = (node instanceof ImageNodeStyle || node instanceof ImageNodeStyle ? node : null);

		if (tmp != null) {
			this.setNode(tmp);
			this.setContext(context);
			this.refresh();
			return this.getContentLocation();
		}

		return SizeD.EMPTY;
	}

	/**
	 * A point hits when it lies in the layout or, since hasExtraBounds returns true here, in the
	 * icon rectangle mapped to world coordinates; the context's scale goes to each containment
	 * test.
	 */
	@Override
	public boolean accepts(ToolContext context, @Nonnull Point location) {
		boolean result = OrientedRectUtils.containsPoint(this.layout, location, context.getScale());
		if (!(this.hasExtraBounds())) {
			return result;
		}

		return result
				|| OrientedRectUtils.containsPoint(this.getTransformedLayout(), location, context.getScale());
	}

	/**
	 * Same two-rectangle rule as the point test, using bounds.intersectsLine for each rectangle.
	 */
	@Override
	public boolean accepts(ToolContext context, @Nonnull Bounds bounds) {
		boolean result = bounds.intersectsLine(this.layout, context.getScale());
		if (!(this.hasExtraBounds())) {
			return result;
		}

		return result
				|| bounds.intersectsLine(this.getTransformedLayout(), context.getScale());
	}

	/**
	 * Path test with the same layout-then-icon rule.
	 */
	@Override
	public final boolean accept(ToolContext context, Path path) {
		boolean result = path.intersects(this.layout, context.getScale());
		if (!(this.hasExtraBounds())) {
			return result;
		}

		return result || path.intersects(this.getTransformedLayout(), context.getScale());
	}

	// Maps the icon layout from the node's local frame into world coordinates.
	private OrientedRect getTransformedLayout() {
		// a and b form the icon's up vector combined with the layout's sin and cos; x and y rotate
		// the icon anchor by the layout orientation and add the layout anchor plus the layout
		// height along (cos, sin).
		double a = -this.transformedLayout.getCos() * this.layout.getSin()
				- this.transformedLayout.getSin() * this.layout.getCos();
		double b = this.transformedLayout.getCos()
				* this.layout.getCos()
				- this.transformedLayout.getSin() * this.layout.getSin(), x = -this.transformedLayout.getAnchorX()
				* this.layout.getSin()
				- this.transformedLayout.getAnchorY() * this.layout.getCos()
				+ this.layout.getAnchorX()
				+ this.layout.getCos() * this.layout.getHeight(), y = -this.transformedLayout.getAnchorY() * this.layout
				.getSin()
				+ this.transformedLayout.getAnchorX() * this.layout.getCos() + this.layout.getAnchorY() + this.layout.getSin()
						* this.layout.getHeight();

		// For a mirrored node with positive sin the up vector is negated and the anchor X is
		// measured from the layout's far edge, as width minus the icon anchor X.
		if (isMirrored() && this.layout.getSin() > 0) {
			b = -b;
			a = -a;

			x = (transformedLayout.getAnchorX() - layout.getWidth()) * layout.getSin()
					+ transformedLayout.getAnchorY() * layout.getCos() + layout.getAnchorX();
			y = transformedLayout.getAnchorY() * layout.getSin()
					+ (layout.getWidth() - transformedLayout.getAnchorX()) * layout.getCos() + layout.getAnchorY();
		}

		return new OrientedRect2(x, y, this.transformedLayout.getWidth(), this.transformedLayout.getHeight(), a, b);
	}

	@Override
	public @Nonnull Bounds resolve(Viewport viewport) {
		// A negative width or height means no extent, so the node has empty bounds.
		if (this.layout.getWidth() < 0 || this.layout.getHeight() < 0) {
			return Bounds.EMPTY;
		}

		// Icon bounds start in the local frame and move into world space by the layout transform,
		// or, for a mirrored node with positive sin, by a rectangle anchored at the layout center;
		// the result is unioned with the layout bounds.
		Bounds transformedLayoutBounds = OrientedRectUtils.getBounds(this.transformedLayout);
		if (isMirrored() && this.layout.getSin() > 0) {
			Point hotspot = OrientedRectUtils.getCenterPoint(this.layout);
			SizeD size = OrientedRectUtils.getSize(this.layout);
			OrientedRect2 rect = new OrientedRect2(0, 0, size.width, size.height, -hotspot.x, -hotspot.y);
			Point center = OrientedRectUtils.getCenter(this.layout);
			rect.setAnchorX(center.x);
			rect.setAnchorY(center.y);
			transformedLayoutBounds = transformedLayoutBounds.transform(OrientedRectUtils.toTransform(rect));
		}
		else {
			transformedLayoutBounds = transformedLayoutBounds.transform(OrientedRectUtils
					.toTransform(this.layout));
		}

		return Bounds.unionOf(OrientedRectUtils.getBounds(this.layout), transformedLayoutBounds);
	}

	/**
	 * Needs context and node set first; recomputes every derived field from them, so a change in
	 * the context is only seen after the next call.
	 */
	protected void refresh() {
		this.layout = this.context.getExtent();

		this.labelVisual.setLabel(this.context.getName());
		this.labelVisual.setStyle(this.getNodeInfo());
		this.labelVisual.setLayout(this.context.getPreferredSize());
		this.labelVisual.setLayoutParameter(this.context.getLayoutParameter());

		Appearance appd = this.getAppearance();
		SizeD stdSize = this.getSize();
		this.shapeVisual.setLayout(stdSize);

		Insets insets = this.getInsets();
		// stdSize is reused here for the layout size, no longer the style size.
		stdSize = OrientedRectUtils.getSize(this.layout);
		Geometry.setBounds((Accumulator) this.path.getPointView(), 0, 0, stdSize.width, stdSize.height);
		this.transform.setX(insets.left);
		// The anchor is measured from the bottom because the orientation's up vector is (0, -1).
		// For example, a layout height of 50 and a bottom inset of 5 give Y = 45.
		this.transform.setY(this.layout.getHeight() - insets.bottom);
		// The label gets the layout size minus total insets; for example a 100 by 50 layout with
		// insets summing to 10 across and 6 down gives 90 by 44.
		this.transform.setWidth(stdSize.width - insets.getWidth());
		this.transform.setHeight(stdSize.height - insets.getHeight());
		// Computed last, after shapeVisual got the style size, since the appearance model reads
		// that visual.
		this.transformedLayout = appd.getModel().computeBounds(this.shapeVisual, appd);
	}

	/**
	 * Inner style used both to draw the label and, in getContentLocation, to measure it.
	 */
	@Nonnull
	protected NodeView getNodeInfo() {
		return this.node instanceof ImageNodeStyle ? ((ImageNodeStyle) this.node).getInnerStyle()
				: ((ImageNodeStyle) this.node).getInnerStyle();
	}

	@Nullable
	protected Image getIcon() {
		return this.node instanceof ImageNodeStyle ? ((ImageNodeStyle) this.node).getImage()
				: ((ImageNodeStyle) this.node).getImage();
	}

	@Nonnull
	protected Insets getInsets() {
		return this.node instanceof ImageNodeStyle ? ((ImageNodeStyle) this.node).getInsets()
				: ((ImageNodeStyle) this.node).getInsets();
	}

	/**
	 * Returns the node's isVisible value, which mirrors the render transform and switches the icon
	 * math in getTransformedLayout and resolve.
	 */
	protected boolean isMirrored() {
		return this.node instanceof ImageNodeStyle ? ((ImageNodeStyle) this.node).isVisible()
				: ((ImageNodeStyle) this.node).isVisible();
	}

	@Nonnull
	protected Appearance getAppearance() {
		return this.node instanceof ImageNodeStyle ? ((ImageNodeStyle) this.node).getShape()
				: ((ImageNodeStyle) this.node).getShape();
	}

	/**
	 * Always true here, so hit tests include the icon rectangle; an override returning false
	 * limits them to layout.
	 */
	protected boolean hasExtraBounds() {
		return true;
	}

	/**
	 * Inner style size plus insets: a 40 by 20 label with insets summing to 10 across and 6 down
	 * measures 50 by 26.
	 */
	@Nonnull
	protected SizeD getContentLocation() {
		NodeView node = this.getNodeInfo();
		SizeD size = node.getArrowHead().measure(this.context, node);
		Insets insets = this.getInsets();
		return new SizeD(size.width + insets.getWidth(), size.height + insets.getHeight());
	}

	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null are not.
	 */
	private static boolean imageEquals(Image first, Image second) {
		return first == null ? second == null : first.equals(second);
	}
}
