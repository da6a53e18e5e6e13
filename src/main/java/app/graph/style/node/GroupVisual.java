package app.graph.style.node;

import app.binding.ControlFlags;
import app.binding.Endpoint2;
import app.binding.Lookup;
import app.binding.Node2;
import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Box;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.SizeD;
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
import app.view.Viewport;
import app.view.Factory;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.Graphics2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders a node style on a stand-in node placed relative to the endpoint's location
 * and delegates clipping and outline queries to that style.
 */
class GroupVisual implements
  Tool,
  Clipper,
  Geometry2,
  Handler,
  PopupFilter,
  InputFilter,
  HitTester2,
  Lookup,
  Brush
{
  private final app.binding.Path node;
  /**
   * Box from the last updateBounds call. The hit tests and resolve read it directly, so they
   * answer for whichever endpoint was bound last.
   */
  private Bounds bounds = new Bounds();
  private ShapeNodeStyle2 owner;
  private Endpoint2 layoutInfo;

  GroupVisual()
  {
    app.binding.Path node = new app.binding.Path();

    node.setGraphModel(new Accumulator());

    this.node = node;
  }

  protected final ShapeNodeStyle2 getOwner() {
    return owner;
  }
  protected final void setOwner(ShapeNodeStyle2 owner) {
    this.owner = owner;
  }

  protected final Endpoint2 getLayoutInfo() {
    return layoutInfo;
  }
  protected final void setLayoutInfo(Endpoint2 layoutInfo) {
    this.layoutInfo = layoutInfo;
  }

  /**
   * A port that is not a ShapeNodeStyle2 gets the shared empty renderer and leaves owner,
   * layoutInfo and bounds untouched. Otherwise this instance is rebound to the port and the
   * endpoint and returned.
   */
  @Override
  @Attributes(nullable = false, required = true)
  public Brush createBrush(Endpoint2 endpoint, ShapeHolder port) {
    ShapeNodeStyle2 abstractStyle = port instanceof ShapeNodeStyle2
      ? (ShapeNodeStyle2) port
      : null;
    if (abstractStyle != null) {
      setOwner(abstractStyle);
      setLayoutInfo(endpoint);
      updateBounds();
      return this;
    } else {
      return EmptyRenderer.INSTANCE;
    }
  }

  @Override
  @Attributes(nullable = false, required = true)
  public Geometry2 createGeometry(Endpoint2 context, ShapeHolder port)
  {
    ShapeNodeStyle2 abstractStyle = port instanceof ShapeNodeStyle2
      ? (ShapeNodeStyle2) port
      : null;
    if (abstractStyle != null) {
      setOwner(abstractStyle);
      setLayoutInfo(context);
      updateBounds();
      return this;
    } else {
      // Non-ShapeNodeStyle2 ports fall back to the default geometry resolver without touching this
      // instance's state.
      return Geometry2.defaultResolver;
    }
  }

  @Override
  @Attributes(nullable = false, required = true)
  public HitTester2 createHitTester(Endpoint2 context, ShapeHolder port)
  {
    ShapeNodeStyle2 abstractStyle = port instanceof ShapeNodeStyle2
      ? (ShapeNodeStyle2) port
      : null;
    if (abstractStyle != null) {
      setOwner(abstractStyle);
      setLayoutInfo(context);
      updateBounds();
      return this;
    } else {
      // Non-ShapeNodeStyle2 ports get the ALWAYS hit tester, and the stored state stays as it was.
      return HitTester2.ALWAYS;
    }
  }

  @Override
  @Attributes(nullable = false, required = true)
  public PopupFilter createPopupFilter(Endpoint2 context, ShapeHolder port)
  {
    ShapeNodeStyle2 abstractStyle = port instanceof ShapeNodeStyle2
      ? (ShapeNodeStyle2) port
      : null;
    if (abstractStyle != null) {
      setOwner(abstractStyle);
      setLayoutInfo(context);
      updateBounds();
      return this;
    } else {
      // Non-ShapeNodeStyle2 ports get the NEVER popup filter.
      return PopupFilter.NEVER;
    }
  }

  /**
   * Unlike the brush, geometry, hit-test and popup factories, this method and resolve do not call
   * updateBounds. The bounds are refreshed later by lookup or by the viewport visibility test.
   */
  @Override
  @Attributes(nullable = false, required = true)
  public Handler createHandler(Endpoint2 context, ShapeHolder port)
  {
    ShapeNodeStyle2 abstractStyle = port instanceof ShapeNodeStyle2
      ? (ShapeNodeStyle2) port
      : null;
    if (abstractStyle != null) {
      setOwner(abstractStyle);
      setLayoutInfo(context);
      return this;
    } else {
      return Handler.acceptNone;
    }
  }

  @Override
  @Attributes(nullable = false, required = true)
  public Lookup resolve(Endpoint2 context, ShapeHolder port)
  {
    ShapeNodeStyle2 abstractStyle = port instanceof ShapeNodeStyle2
      ? (ShapeNodeStyle2) port
      : null;
    if (abstractStyle != null) {
      setOwner(abstractStyle);
      setLayoutInfo(context);
      return this;
    } else {
      return Lookup.EMPTY;
    }
  }

  /**
   * Returns this only when the requested type is one of the implemented interfaces, and recomputes
   * the bounds first so the caller sees the current endpoint. Any other type yields null.
   */
  @Override
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    if (type.isInstance(this)) {
      updateBounds();
      return (TLookup)this;
    } else {
      return null;
    }
  }

  @Override
  @Attributes(nullable = false, required = true)
  public boolean accepts(Viewport viewport, @Nonnull Bounds rect)
  {
    // Recomputes the bounds first, because the handler and lookup factories bind a new endpoint
    // without doing so.
    updateBounds();
    return rect.intersects(resolve(viewport));
  }

  @Override
  public final boolean accepts(ToolContext toolContext, @Nonnull Point point)
  {
    // A circle of radius scale around the point is a cheap test against the cached box before the
    // outline is built.
    if (bounds.intersectsCircle(point, toolContext.getScale())) {
      Path outline = createOutline();
      if (outline != null) {
        return outline.containsPointWithin(point, toolContext.getScale()) || outline.isNear(point, toolContext.getScale());
      }
      // When the style's clipper has no outline, any point that passed the box test counts as a
      // hit.
      return true;
    }

    return false;
  }

  private static Clipper clipperOf(Node2 node, NodeStyle style) {
    return style.getViewState().createClipper(node, style);
  }
  @Nullable
  @Override
  public final Point intersectSegment(@Nonnull Point start, @Nonnull Point end) {
    return clipperOf(node, owner.getNodeStyle()).intersectSegment(start, end);
  }
  @Override
  public final boolean containsPoint(@Nonnull Point point) {
    return clipperOf(node, owner.getNodeStyle()).containsPoint(point);
  }
  @Override
  public final Path createOutline() {
    return clipperOf(node, owner.getNodeStyle()).createOutline();
  }

  @Override
  public final boolean accepts(ToolContext toolContext, @Nonnull Bounds rect) {
    // Rectangle selection only compares boxes; the outline is not consulted.
    return bounds.intersects(rect);
  }

  @Override
  public final boolean accept(ToolContext toolContext, Path path) {
    return path.intersectsPath(bounds, toolContext.getScale());
  }
  @Override
  @Nonnull
  public final Bounds resolve(Viewport viewport) {
    return bounds;
  }

  protected final void updateBounds()
  {
    // Example: a port at (100, 50), a size of 40×20 and an offset of (5, 0) give x = 100 − 20 + 5
    // = 85 and y = 50 − 10 + 0 = 40, so the box is 85,40 with size 40×20.
    Point location = ControlFlags.getPortLocation(layoutInfo);
    SizeD size = getPreferredSize();
    Point preferredLocation = getPreferredLocation();
    bounds = new Bounds(location.getX() - size.width * 0.5 + preferredLocation.getX(), location.getY() - size.height * 0.5 + preferredLocation.getY(), size.width, size.height);

    node.setViewModel(owner.getNodeStyle());
    Geometry.setFromRect((Box) node.getPointView(), bounds);
  }

  @Nonnull
  protected SizeD getPreferredSize() {
    return owner.getSize();
  }

  @Nonnull
  protected Point getPreferredLocation() {
    return owner.getOffset();
  }

  @Override
  public final Painter createNode(RenderContext context) {
    String[] tags = StringTable.getStrings();
    if (bounds.height < 0 || bounds.width < 0)
      return null;

    NodeStyle style = owner.getNodeStyle();
    ChildList result = new ChildList();
    app.binding.Path group = new app.binding.Path();
    group.setGraphModel(new Accumulator());
    group.setViewModel(owner.getNodeStyle());

    // Copies the endpoint's value onto the group so the node style's brush sees the same value as
    // the endpoint.
    group.setValue(layoutInfo.getValue());
    Geometry.setFromRect((Box) group.getPointView(), bounds);

    Brush groupRenderer = style.getViewState().createBrush(group, style);
    Painter childVisual = groupRenderer.createNode(context);

    // If the style's brush makes no painter, a NullVisual placeholder keeps a child in the group
    // for updateNode to replace later.
    if (childVisual != null) {
      result.addChild(childVisual);

      if (tags != null) {
        result.addChild(NullVisual.EMPTY);
      }
    } else {
      result.addChild(NullVisual.EMPTY);
    }

    result.setNode(group);
    // Registers a cleanup callback tagged DISPOSE_CHILDREN; when it runs, it fires a node event
    // for this group.
    Factory.fireNodeValueEvent(context, result, createCleanup(result, DISPOSE_CHILDREN));

    return result;
  }

  /**
   * Interned tag passed to createCleanup, where it is compared by identity.
   */
  static final Symbol DISPOSE_CHILDREN = Symbol.intern("com.yworks.yfiles.view.VisualGroup#DisposeChildren(com.yworks.yfiles.view.IRenderContext,com.yworks.yfiles.view.IVisual,boolean)");
  /**
   * The returned callback fires a node event for the captured painter and returns null when the
   * code is DISPOSE_CHILDREN; for any other symbol it throws IllegalArgumentException.
   */
  static Renderable createCleanup(Painter node, Symbol code) {
    return (context, painter, forNodeChange) -> {
      if (code == DISPOSE_CHILDREN) {
        Factory.fireNodeEvent(context, node);
        return null;
      }
      throw new IllegalArgumentException();
    };
  }

  /**
   * Negative bounds dispose the current painter and return null. Reuse requires a ChildList
   * holding exactly one child and an app.binding.Path. Anything else is disposed and rebuilt.
   */
  @Override
  public final Painter updateNode(RenderContext context, Painter current) {
    String[] tags = StringTable.getStrings();
    if (bounds.height < 0 || bounds.width < 0) {
      if (current != null) {
        Factory.fireNodeEvent(context, current);
      }
      return null;
    }

    // A ChildList with one child and a Path node is reused: its node moves to the new box and its
    // child is updated in place.
    ChildList result = current instanceof ChildList
      ? (ChildList) current
      : null;
    if (result != null
      && result.getChildren().size() == 1
      && result.getNode() instanceof app.binding.Path) {
      NodeStyle style = owner.getNodeStyle();
      app.binding.Path group = result.getNode();

      Geometry.setFromRect((Box) group.getPointView(), bounds);

      group.setValue(layoutInfo.getValue());

      Brush groupRenderer = style.getViewState().createBrush(group, style);
      Painter child = result.getChildren().get(0);
      Painter updatedChild = null;

      // A changed node style, or a placeholder child, means the style's brush must make a new
      // painter instead of updating the old one.
      if (style != group.getNodeStyle() || child instanceof NullVisual) {
        group.setViewModel(style);
        updatedChild = groupRenderer.createNode(context);

        if (tags != null) {
          updatedChild = groupRenderer.updateNode(context, child);
        }
      } else {
        updatedChild = groupRenderer.updateNode(context, child);
      }

      // A null result from the style's brush becomes the placeholder, so the group keeps exactly
      // one child.
      if (updatedChild == null) {
        updatedChild = NullVisual.EMPTY;
      }

      // When the child was replaced, the old one is swapped out of the group and a node event is
      // fired for it.
      if (updatedChild != child) {
        result.getChildren().remove(child);
        result.addChild(updatedChild);
        Factory.fireNodeEvent(context, child);
      }
      Factory.fireNodeValueEvent(context, result, createCleanup(result, DISPOSE_CHILDREN));
      return result;
    } else {
      // A painter that cannot be reused gets a node event and is replaced by a freshly built
      // group.
      Factory.fireNodeEvent(context, current);
      return createNode(context);
    }
  }

  /**
   * Painter that draws nothing. Its one shared instance marks an empty child slot.
   */
  private static final class NullVisual implements Painter {
    public static final NullVisual EMPTY = new NullVisual();

    @Override
    public void paint(RenderContext context, Graphics2D graphics) {
    }
  }

  /**
   * RenderGroup that also remembers the Path node it was built with, so updateNode can move that
   * node to the new box instead of allocating another.
   */
  private static final class ChildList extends RenderGroup
  {
    private app.binding.Path node;

    public app.binding.Path getNode() {
      return node;
    }
    public void setNode(app.binding.Path node) {
      this.node = node;
    }
  }
}
