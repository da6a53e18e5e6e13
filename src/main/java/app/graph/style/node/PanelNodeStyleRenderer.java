package app.graph.style.node;

import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.util.ImageFilters;
import app.util.Attributes;
import app.binding.Binding;
import app.binding.Lookup;
import app.binding.Node2;
import app.view.Brush;
import app.view.Colour;
import app.view.Defaults;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ShapeRenderer;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.ItemPositionProvider;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renderer for {@link PanelNodeStyle}.
 * <p>
 * It is bound to a node and its style and then serves as painter, hit tester, clipper and lookup for that node.
 * Subclasses may override {@link #isFilled()}, {@link #getFillColor()} and {@link #onStyleBound()}.
 * </p>
 */
@Deprecated
public class PanelNodeStyleRenderer
        implements RenderState, Geometry2, Handler, PopupFilter, HitTester2, Lookup, Brush, Clipper {

  /**
   * Gets the style this renderer is bound to.
   */
  @Nonnull
  protected final PanelNodeStyle getStyle() {
    return style;
  }

  protected final void setStyle(@Nonnull PanelNodeStyle value) {
    style = value;
  }

  private PanelNodeStyle style;

  /**
   * Gets the Node2 on which this renderer is used.
   */
  @Nonnull
  protected final Node2 getContext() {
    return context;
  }

  protected final void setContext(@Nonnull Node2 value) {
    context = value;
  }

  private Node2 context;

  public PanelNodeStyleRenderer() {

  }

  /**
   * Binds the given node and style and returns this renderer as {@link Brush}.
   * @param context The node to visualize.
   * @param style The style of the node.
   * @return This instance, or {@link EmptyRenderer#INSTANCE} if the style is no {@link PanelNodeStyle}.
   */
  @Override
  @Attributes(nullable = false, required = true)
  public Brush createBrush(Node2 context, NodeStyle style) {
    // Each bind overwrites the style and node held by this renderer, so the returned object
    // answers only for the most recent binding. A style of any other type leaves the previous
    // binding untouched.
    PanelNodeStyle myStyle = style instanceof PanelNodeStyle ? (PanelNodeStyle) style : null;
    if (myStyle != null) {
      setStyle(myStyle);
      setContext(context);
      // Style and node are both set before the hook runs, so overrides can read either of them.
      onStyleBound();

      return this;
    } else {
      return EmptyRenderer.INSTANCE;
    }
  }

  protected void onStyleBound() {

  }

  /**
   * Binds the given node and style and returns this renderer as {@link Geometry2}.
   * @param context The node to visualize.
   * @param style The style of the node.
   * @return This instance, or {@link Geometry2#DEFAULT_RESOLVER} if the style is no {@link PanelNodeStyle}.
   */
  @Override
  @Attributes(nullable = false, required = true)
  public Geometry2 createGeometry(Node2 context, NodeStyle style) {
    PanelNodeStyle myStyle = style instanceof PanelNodeStyle ? (PanelNodeStyle) style : null;
    if (myStyle != null) {
      setStyle(myStyle);
      setContext(context);
      onStyleBound();

      return this;
    } else {
      return Geometry2.defaultResolver;
    }
  }

  /**
   * Binds the given node and style and returns this renderer as {@link HitTester2}.
   * @param context The node to visualize.
   * @param style The style of the node.
   * @return This instance, or {@link HitTester2#ALWAYS ALWAYS} if the style is no {@link PanelNodeStyle}.
   */
  @Override
  @Attributes(nullable = false, required = true)
  public HitTester2 createHitTester(Node2 context, NodeStyle style) {
    PanelNodeStyle myStyle = style instanceof PanelNodeStyle ? (PanelNodeStyle) style : null;
    if (myStyle != null) {
      setStyle(myStyle);
      setContext(context);
      onStyleBound();

      return this;
    } else {
      return HitTester2.ALWAYS;
    }
  }

  /**
   * Binds the given node and style and returns this renderer as {@link PopupFilter}.
   * @param context The node to visualize.
   * @param style The style of the node.
   * @return This instance, or {@link PopupFilter#NONE} if the style is no {@link PanelNodeStyle}.
   */
  @Override
  @Attributes(nullable = false, required = true)
  public PopupFilter createPopupFilter(Node2 context, NodeStyle style) {
    PanelNodeStyle myStyle = style instanceof PanelNodeStyle ? (PanelNodeStyle) style : null;
    if (myStyle != null) {
      setStyle(myStyle);
      setContext(context);
      onStyleBound();

      return this;
    } else {
      return PopupFilter.NEVER;
    }
  }

  /**
   * Binds the given node and style and returns this renderer as {@link Handler}.
   * @param context The node to visualize.
   * @param style The style of the node.
   * @return This instance, or {@link Handler#acceptNone acceptNone} if the style is no {@link PanelNodeStyle}.
   */
  @Override
  @Attributes(nullable = false, required = true)
  public Handler createHandler(Node2 context, NodeStyle style) {
    PanelNodeStyle myStyle = style instanceof PanelNodeStyle ? (PanelNodeStyle) style : null;
    if (myStyle != null) {
      setStyle(myStyle);
      setContext(context);

      return this;
    } else {
      return Handler.acceptNone;
    }
  }

  /**
   * Binds the given node and style and returns this renderer as {@link Lookup}.
   * @param context The node to visualize.
   * @param style The style of the node.
   * @return This instance, or {@link Lookup#EMPTY EMPTY} if the style is no {@link PanelNodeStyle}.
   */
  @Override
  @Attributes(nullable = false, required = true)
  public Lookup createLookup(Node2 context, NodeStyle style) {
    PanelNodeStyle myStyle = style instanceof PanelNodeStyle ? (PanelNodeStyle) style : null;
    if (myStyle != null) {
      setStyle(myStyle);
      setContext(context);

      return this;
    } else {
      return Lookup.EMPTY;
    }
  }

  /**
   * Determines whether the node layout is hit at the given location, using the hit test radius of the context.
   */
  @Override
  @Attributes(nullable = false, required = true)
  public boolean accepts(ToolContext toolContext, @Nonnull Point location) {
    // The context's hit test radius is passed to the containment test as a tolerance around the
    // layout rectangle.
    return Geometry.isPointNear(getBounds().getX(), getBounds().getY(), getBounds().getWidth(),
        getBounds().getHeight(), location.x, location.y, toolContext.getScale());
  }

  /**
   * Determines whether the node layout intersects the given box.
   */
  @Override
  @Attributes(nullable = false, required = true)
  public boolean accepts(ToolContext toolContext, @Nonnull Bounds box) {
    return box.intersects(new Bounds(getBounds()));
  }

  /**
   * Binds the given node and style and returns this renderer as {@link Clipper}.
   * @param context The node to visualize.
   * @param style The style of the node.
   * @return This instance, or {@link EmptyClipper#INSTANCE} if the style is no {@link PanelNodeStyle}.
   */
  @Override
  public Clipper createClipper(Node2 context, NodeStyle style) {
    PanelNodeStyle myStyle = style instanceof PanelNodeStyle ? (PanelNodeStyle) style : null;
    if (myStyle != null) {
      setStyle(myStyle);
      setContext(context);
      onStyleBound();

      return this;
    } else {
      return EmptyClipper.INSTANCE;
    }
  }

  /**
   * Clips the segment from <code>inner</code> to <code>outer</code> at the node layout.
   *
   * @param inner The inner of the two points.
   * @param outer The outer of the two points.
   * @return <code>inner</code> if it lies outside the layout, <code>null</code> if both points lie inside,
   *   otherwise the intersection of the segment with the layout border.
   */
  @Override
  @Nullable
  public Point intersectSegment(@Nonnull Point inner, @Nonnull Point outer) {
    // A zero-radius circle test is a plain check of whether the point lies inside the rectangle.
    Bounds rect = Geometry.toRect(getBounds());
    // If the inner point is already outside the layout, there is nothing to clip, so it is
    // returned unchanged.
    if (!rect.intersectsCircle(inner, 0)) {
      return inner;
    }

    // If both ends are inside, the segment never reaches the border and there is no crossing to
    // report.
    if (rect.intersectsCircle(outer, 0)) {
      return null;
    }

    // Here inner is inside and outer is outside, so the segment crosses the border of the convex
    // rectangle exactly once.
    return rect.clipSegment(inner, outer);
  }

  /**
   * Determines whether the node layout contains the given point.
   * @param p The point to check for.
   * @return <b>true</b> if the point lies within the layout; <b>false</b> otherwise.
   */
  @Override
  public boolean containsPoint(@Nonnull Point p) {
    return Geometry.toRect(getBounds()).intersectsCircle(p, 0);
  }


  /**
   * Creates a rectangular path around the node layout.
   * @return A path that describes the border of the node.
   */
  @Override
  public Path createOutline() {
    Path path = new Path(4);
    path.appendRectangle(context.getPointView(), false);
    return path;
  }

  /**
   * Gets the layout of the bound node.
   */
  @Nonnull
  public final PointView getBounds() {
    // No geometry query caches the layout. Each one reads it from the bound node again.
    return context.getPointView();
  }

  /**
   * This hook is for subclasses. When it returns false, the painter gets no header shadow and
   * visibility uses the unpadded layout.
   */
  protected boolean isFilled() {
    return true;
  }

  /**
   * This hook is for subclasses. By default it returns the style's background color, which is the
   * bottom end of the gradient fill.
   */
  protected Color getFillColor() {
    return style.getBackgroundColor();
  }


  /**
   * Determines whether the node's bounds intersect the given clip bounds.
   * When the node is filled, the bounds are padded by the shared cache first.
   * @param viewport The viewport.
   * @param clipBounds The bounds to check for.
   * @return <b>true</b> if the node intersects the clip bounds; <b>false</b> otherwise.
   */
  @Override
  public boolean accepts(Viewport viewport, @Nonnull Bounds clipBounds) {
    // A filled node paints a cached shadow that may reach past its layout, so culling tests the
    // padded bounds. Keep this in step with resolve, which pads the same way.
    if (isFilled()) {
      return clipBounds.intersects(sharedCache.padBounds(Geometry.toRect(getBounds())));
    } else {
      return clipBounds.intersects(new Bounds(getBounds()));
    }
  }

  /**
   * Creates the painter for the bound node.
   * @param renderContext The render context.
   * @return A new {@link PanelPainter}, or <code>null</code> if the node has no positive width and height.
   */
  @Override
  public Painter createNode(RenderContext renderContext) {
    String[] strings = StringTable.getStrings();

    // A node with zero or negative width or height gets no painter and draws nothing.
    if (getBounds().getWidth() <= 0 || getBounds().getHeight() <= 0) {
      return null;
    }

    Insets insets = Insets.EMPTY;
    // The insets grow to cover every item's reported insets. If the border is fully transparent,
    // they stay empty and no items are queried.
    if (context.getItems().size() > 0 && style.getBorderColor().getAlpha() != 0) {
      for (Binding label : context.getItems()) {
        ItemPositionProvider lookup = label.getLayoutParameter().getModel().lookup(ItemPositionProvider.class);
        if (lookup != null) {
          insets = insets.max(lookup.provide(context));
        }
        if (strings != null) {
          break;
        }
      }
    }

    return new PanelPainter().update(getFillColor(), style.getBorderColor(),
                                     getBounds(), insets, isFilled());
  }

  /**
   * Updates the given painter if it is a {@link PanelPainter}, otherwise creates a new one.
   * @param renderContext The render context.
   * @param painter The painter created before.
   * @return The updated painter, or <code>null</code> if the node has no positive width and height.
   */
  @Override
  public Painter updateNode(RenderContext renderContext, Painter painter) {
    String[] strings = StringTable.getStrings();

    if (getBounds().getWidth() <= 0.0 || getBounds().getHeight() <= 0.0) {
      return null;
    }

    // A painter of any other type cannot be reused, so a fresh one is created.
    PanelPainter container = painter instanceof PanelPainter ? (PanelPainter) painter : null;
    if (container != null) {
      Insets insets = Insets.EMPTY;
      if (context.getItems().size() > 0 && style.getBorderColor() != Defaults.TRANSPARENT_WHITE) {
        for (Binding label : context.getItems()) {
          ItemPositionProvider lookup = label.getLayoutParameter().getModel().lookup(ItemPositionProvider.class);
          if (lookup != null) {
            insets = insets.max(lookup.provide(context));
          }
          if (strings != null) {
            break;
          }
        }
      }

      return container.update(getFillColor(), style.getBorderColor(),
                              getBounds(), insets, isFilled());
    } else {
      return createNode(renderContext);
    }
  }

  /**
   * This lookup reports the insets of the style it captured, whatever node it is asked about.
   */
  private static class StyleInsetsLookup implements ItemPositionProvider {

    private final PanelNodeStyle style;

    StyleInsetsLookup(PanelNodeStyle style) {
      this.style = style;
    }

    @Nonnull
    @Override
    public final Insets provide(Node2 context) {
      return style.getInsets();
    }
  }

  /**
   * Returns an insets provider for the style, or this instance if it has the requested type.
   */
  @Override
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    // A new provider is created on each call, capturing the style that is bound at that moment.
    // This class is not a provider itself, so this branch has to come first.
    if (type == ItemPositionProvider.class) {
      return (TLookup) new StyleInsetsLookup(style);
    } else if (type.isInstance(this)) {
      onStyleBound();
      return (TLookup) this;
    } else {
      // null tells the caller that the requested type is not supported.
      return null;
    }
  }

  /**
   * Gets the bounds of this node, padded by the shared cache when the node is filled.
   * @param viewport The viewport.
   */
  @Nonnull
  @Override
  public Bounds resolve(Viewport viewport) {
    // This must match the padding used in accepts, or visible parts could be culled.
    if (isFilled()) {
      return sharedCache.padBounds(Geometry.toRect(getBounds()));
    } else {
      return new Bounds(getBounds());
    }
  }

  /**
   * One cache is shared by all renderers and painters. It hands out shadow painters by radius.
   */
  private static IconCache sharedCache = new IconCache();


  /**
   * This is the retained visual for one node. Its children are built in node-local coordinates and
   * shifted to the layout position when painted.
   */
  static final class PanelPainter extends RenderGroup {

    private Color fillColor;
    private Bounds size = new Bounds();
    private boolean showHeader;


    private ShadowPainter cachedPainter;
    private Insets insets = new Insets();
    private Color borderColor;

    public PanelPainter() {

    }


    final PanelPainter update(Color fillColor, Color borderColor, PointView size, Insets insets, boolean showHeader) {
      // A transparent border draws no stripes, so its insets are treated as empty. This also stops
      // the change check below from triggering a rebuild for insets that are never shown.
      if (borderColor.getAlpha() == 0) {
        insets = Insets.EMPTY;
      }

      // Only size affects the children. When the node only moves, the stored rectangle is
      // refreshed for paint and the shapes are kept.
      if (showHeader == this.showHeader &&
          Objects.equals(fillColor, this.fillColor) &&
          Objects.equals(borderColor, this.borderColor) &&
          this.size.width == size.getWidth() &&
          this.size.height == size.getHeight() &&
          Insets.equalsInsets(this.insets, insets)) {
        this.size = Geometry.toRect(size);
        return this;
      }

      this.fillColor = fillColor;
      this.borderColor = borderColor;
      this.size = Geometry.toRect(size);
      this.insets = insets;
      this.showHeader = showHeader;

      // Children are rebuilt from scratch. The order they are added in determines what lies on
      // top.
      getChildren().clear();
      rebuildShapes();

      return this;
    }

    private final ArrowSettings headerPainter = new ArrowSettings();

    private void rebuildShapes() {
      final double width = this.size.getWidth();
      final double height = this.size.getHeight();

      // The header shadow is added first so the panel shapes cover it.
      if (showHeader) {

        renderCached(headerPainter, 0d, 0d, width, height, 0);
        getChildren().add(headerPainter);
      }

      // The fill is a vertical gradient from white at the top to the fill color at the bottom.
      GradientPaint myFill = new GradientPaint(0f, 0f, Color.WHITE, 0f, (float) height, fillColor);
      // The stroke is a diagonal gradient from a dark blend of the fill color at the top left to
      // the plain fill color at the bottom right.
      GradientPaint myStroke = new GradientPaint(0f, 0f, ImageFilters.blendColors(fillColor, Color.BLACK, 0.8f), (float) width, (float) height, fillColor);

      Colour stroke = new Colour(myStroke);
      // One stroke object is reused by the outline and by every divider line below.
      stroke.freeze();

      Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, width, height);
      ShapeRenderer geometry = new ShapeRenderer(rect);
      geometry.setStrokeStyle(stroke);
      geometry.setFillPaint(myFill);
      getChildren().add(geometry);

      if (!insets.isEmpty() && borderColor.getAlpha() != 0) {
        double insetsTop = 0;
        double insetsBottom = height;
        Color insetsColor = this.borderColor;

        // The top and bottom stripes span the full width. The side stripes fill only the height
        // between them, so the corners are painted once. Example: height 40 with top 5 and bottom
        // 5 gives side stripes from y 5 to 35, a height of 30.
        if (insets.top > 0) {
          insetsTop = insets.top;
          rect = new Rectangle2D.Double(0, 0, width, insets.top);
          geometry = new ShapeRenderer(rect);
          geometry.setFillPaint(insetsColor);
          getChildren().add(geometry);
        }

        if (insets.bottom > 0) {
          insetsBottom = height - insets.bottom;
          rect = new Rectangle2D.Double(0, insetsBottom, width, insets.bottom);
          geometry = new ShapeRenderer(rect);
          geometry.setFillPaint(insetsColor);
          getChildren().add(geometry);
        }

        // When the top and bottom stripes meet or overlap, no height is left over for the side
        // stripes.
        if (insets.left > 0 && insetsBottom - insetsTop > 0) {
          rect = new Rectangle2D.Double(0, insetsTop, insets.left, insetsBottom - insetsTop);
          geometry = new ShapeRenderer(rect);
          geometry.setFillPaint(insetsColor);
          getChildren().add(geometry);
        }

        if (insets.right > 0 && insetsBottom - insetsTop > 0) {
          rect = new Rectangle2D.Double(width - insets.right, insetsTop, insets.right, insetsBottom - insetsTop);
          geometry = new ShapeRenderer(rect);
          geometry.setFillPaint(insetsColor);
          getChildren().add(geometry);
        }

        // Divider lines are drawn along the inner edge of each stripe.
        if (insets.top > 0) {
          Line2D.Double line = new Line2D.Double(0, insetsTop, width, insetsTop);
          ShapeRenderer lineGeometry = new ShapeRenderer(line);
          lineGeometry.setStrokeStyle(stroke);
          getChildren().add(lineGeometry);
        }

        if (insets.bottom > 0) {
          Line2D.Double line = new Line2D.Double(0, insetsBottom, width, insetsBottom);
          ShapeRenderer lineGeometry = new ShapeRenderer(line);
          lineGeometry.setStrokeStyle(stroke);
          getChildren().add(lineGeometry);
        }

        if (insets.left > 0) {
          Line2D.Double line = new Line2D.Double(insets.left, insetsTop, insets.left, insetsBottom);
          ShapeRenderer lineGeometry = new ShapeRenderer(line);
          lineGeometry.setStrokeStyle(stroke);
          getChildren().add(lineGeometry);
        }

        if (insets.right > 0) {
          Line2D.Double line = new Line2D.Double(width - insets.right, insetsTop, width - insets.right, insetsBottom);
          ShapeRenderer lineGeometry = new ShapeRenderer(line);
          lineGeometry.setStrokeStyle(stroke);
          getChildren().add(lineGeometry);
        }

        // outline stroked again on top of the border stripes
        rect = new Rectangle2D.Double(0, 0, width, height);
        geometry = new ShapeRenderer(rect);
        geometry.setStrokeStyle(stroke);
        geometry.setFillPaint(new Color(0, 0, 0, 0));
        getChildren().add(geometry);
      }
    }

    /**
     * A shadow painter is fetched and painted into the group only when none exists yet or its
     * radius differs. Otherwise the existing shadow is resized.
     */
    private void renderCached(ArrowSettings cache, double left, double top, double width, double height, double radius) {
      String[] strings = StringTable.getStrings();
      if (cachedPainter == null || !cachedPainter.matchesSize(radius)) {
        cachedPainter = sharedCache.getIcon(radius);

        cache.getChildren().clear();
        cachedPainter.paintShadow(cache, left, top, width, height);
        if (strings == null) {
          return;
        }
      }
      cachedPainter.updateShadow(cache, left, top, width, height);
    }


    @Override
    public void paint(RenderContext renderContext, Graphics2D gc) {
      // The transform is restored in finally, so a failing child cannot leave the graphics
      // translated for later painters.
      AffineTransform defaultTransform = gc.getTransform();


      try {
        // Children use local coordinates, so the origin moves to the layout's top left corner.
        gc.translate(size.getX(), size.getY());
        super.paint(renderContext, gc);
      } finally {
        gc.setTransform(defaultTransform);
      }
    }

  }
}
