/*
 * Renders and edits a node drawn as a rounded box with a gradient fill, for styles that are
 * OutlineOptions. Each create factory stores the style and tool in the shared model and tool
 * fields and returns this same object, or a fallback for any other style, so every role handed out
 * sees whichever style was set last. Geometry, hit tests and outline all read the frame live from
 * the tool and take the corner radius from the style's miter limit. Painting goes through
 * ShadowPainter, which rebuilds its child shapes only when a size or style value changes and
 * otherwise just moves them.
 */
package app.graph.style.node;

import app.binding.Lookup;
import app.binding.Node2;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.Interactive;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.util.ImageFilters;
import app.util.Attributes;
import app.util.SingleValueBase;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ShapeRenderer;
import app.view.Viewport;
import app.view.Colour;
import app.view.EmptyRenderer;
import app.view.input.AnchorProvider;
import app.view.input.Constraint;
import app.binding.SnapDragHandler;
import app.view.input.Handle;
import app.view.input.HandleSource;
import app.view.input.HitTester2;
import app.view.input.ItemPositionProvider;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;
import app.properties.DefaultValue;


import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
public class BoxFigure
  implements RenderState, Clipper, Geometry2, Handler, PopupFilter, HitTester2, Lookup, Brush
{
  /**
   * Shared by every BoxFigure: supplies blur painters per corner radius and pads bounds for dashed
   * styles.
   */
  private static IconCache renderer = new IconCache();
  private OutlineOptions model;
  private Node2 tool;
  /**
   * Outline built lazily by createOutline; resetCache clears it so the next call rebuilds it from
   * the current frame and radius.
   */
  private Path cachedBounds;
  /**
   * Gates the HandleSource lookup; defaults to false.
   */
  private boolean selectable;
  
  @Nonnull
  protected final OutlineOptions getModel()
  {
    return this.model;
  }
  
  protected final void setModel(@Nonnull OutlineOptions model)
  {
    this.model = model;
  }
  
  @Nonnull
  protected final Node2 getTool()
  {
    return this.tool;
  }
  
  protected final void setTool(@Nonnull Node2 tool)
  {
    this.tool = tool;
  }
  
  @Override
  @Attributes(
    nullable=false, 
    required=true
  )
  public Brush createBrush(Node2 tool, NodeStyle model)
  {
    // Any style that is not an OutlineOptions gets an empty brush instead of this figure.
    OutlineOptions style = (model instanceof OutlineOptions) ? (OutlineOptions)model : null;
    // The match reconfigures and returns this instance rather than a new one, so results from
    // earlier calls switch to the new style too; resetCache drops an outline built for the
    // previous frame.
    if (style != null) {
      setModel(style);
      setTool(tool);
      resetCache();
      return this;
    }
    return EmptyRenderer.INSTANCE;
  }
  
  @Override
  @Attributes(
    nullable=false, 
    required=true
  )
  public Geometry2 createGeometry(Node2 tool, NodeStyle model)
  {
    OutlineOptions style = (model instanceof OutlineOptions) ? (OutlineOptions)model : null;
    if (style != null) {
      setModel(style);
      setTool(tool);
      resetCache();
      return this;
    }
    return Geometry2.emptyResolver;
  }
  
  @Override
  @Attributes(
    nullable=false, 
    required=true
  )
  public HitTester2 createHitTester(Node2 tool, NodeStyle model)
  {
    OutlineOptions style = (model instanceof OutlineOptions) ? (OutlineOptions)model : null;
    if (style != null) {
      setModel(style);
      setTool(tool);
      resetCache();
      return this;
    }
    // A non-OutlineOptions style yields a tester that reports every point as a hit.
    return HitTester2.ALWAYS;
  }
  
  @Override
  @Attributes(
    nullable=false, 
    required=true
  )
  public PopupFilter createPopupFilter(Node2 tool, NodeStyle model)
  {
    OutlineOptions style = (model instanceof OutlineOptions) ? (OutlineOptions)model : null;
    if (style != null) {
      setModel(style);
      setTool(tool);
      resetCache();
      return this;
    }
    return PopupFilter.NEVER;
  }
  
  @Override
  @Attributes(
    nullable=false, 
    required=true
  )
  public Handler createHandler(Node2 tool, NodeStyle model)
  {
    OutlineOptions style = (model instanceof OutlineOptions) ? (OutlineOptions)model : null;
    if (style != null)
    {
      setModel(style);
      setTool(tool);
      // Unlike the brush, geometry, hit-tester, popup and clipper factories, this path leaves the
      // cached outline in place.
      return this;
    }
    return Handler.acceptNone;
  }
  
  @Override
  @Attributes(
    nullable=false, 
    required=true
  )
  public Lookup createLookup(Node2 tool, NodeStyle model)
  {
    OutlineOptions style = (model instanceof OutlineOptions) ? (OutlineOptions)model : null;
    if (style != null)
    {
      setModel(style);
      setTool(tool);
      // Also leaves the cached outline in place; lookup resets it when it hands back this
      // instance.
      return this;
    }
    return Lookup.EMPTY;
  }
  
  @Override
  @Attributes(
    nullable=false, 
    required=true
  )
  public boolean accepts(ToolContext context, @Nonnull Bounds region)
  {
    // Always tests the plain frame rectangle, even for dashed styles, unlike the Viewport overload
    // below.
    return region.intersects(new Bounds(getFrame()));
  }
  
  @Override
  @Attributes(
    nullable=false, 
    required=true
  )
  public boolean accepts(Viewport viewport, @Nonnull Bounds region)
  {
    // A dashed style makes ShadowPainter draw the blurred layer (hasBorder), which reaches past
    // the frame, so the frame is padded before the test.
    if (this.model.isDashed())
    {
      return region.intersects(renderer.padBounds(Geometry.toRect(getFrame())));
    }
    return region.intersects(new Bounds(getFrame()));
  }
  
  @Override
  @Nonnull
  @Attributes(
    nullable=false, 
    required=true
  )
  public Bounds resolve(Viewport viewport)
  {
    // Returns the same padded or plain area that the Viewport visibility test uses.
    if (this.model.isDashed())
    {
      return renderer.padBounds(Geometry.toRect(getFrame()));
    }
    return new Bounds(getFrame());
  }
  
  @Override
  public Clipper createClipper(Node2 tool, NodeStyle model)
  {
    OutlineOptions style = (model instanceof OutlineOptions) ? (OutlineOptions)model : null;
    if (style != null) {
      setModel(style);
      setTool(tool);
      resetCache();
      return this;
    }
    return EmptyClipper.INSTANCE;
  }
  
  @Nonnull
  public final PointView getFrame()
  {
    // Read from the tool on each call, so moving the node needs no reset here.
    return this.tool.getPointView();
  }
  
  protected Color getColor()
  {
    return this.model.getColor();
  }
  
  protected double getStrokeWidth()
  {
    return this.model.getLineWidth();
  }
  
  @Override
  public Painter createNode(RenderContext dc)
  {
    // A fresh painter has zero sizes and a null colour, so configure builds its layers on this
    // first call.
    ShadowPainter shadow = new ShadowPainter();
    return shadow.configure(
      getColor(), 
      getStrokeWidth(), 
      getFrame(), 
      getCornerRadius(), 
      this.model.isDashed());
  }
  
  @Override
  public Painter updateNode(RenderContext dc, Painter renderer)
  {
    // Reusing an existing ShadowPainter lets configure skip the rebuild when only the position
    // changed; any other painter is replaced.
    ShadowPainter shadow = (renderer instanceof ShadowPainter) ? (ShadowPainter)renderer : null;
    if (shadow != null)
    {
      return shadow.configure(
        getColor(), 
        getStrokeWidth(), 
        getFrame(), 
        getCornerRadius(), 
        this.model.isDashed());
    }
    return createNode(dc);
  }
  
  protected void resetCache()
  {
    this.cachedBounds = null;
  }
  
  protected double getCornerRadius()
  {
    // The corner radius is the style's miter limit value, the same value the drag handle writes.
    return this.model.getMiterLimit();
  }
  
  @Override
  @Nullable
  public Point intersectSegment(@Nonnull Point origin, @Nonnull Point candidate)
  {
    return app.geometry.Geometry2.roundedRectHit(origin, candidate, getFrame(), getCornerRadius());
  }
  
  @Override
  public boolean containsPoint(@Nonnull Point origin)
  {
    return app.geometry.Geometry2.pointNearRect(origin, getFrame(), getCornerRadius());
  }
  
  @Override
  public boolean accepts(ToolContext context, @Nonnull Point p)
  {
    // The context scale is passed on to the helper as its tolerance input.
    return app.geometry.Geometry2.pointNearRectTolerance(
      p, 
      getFrame(), 
      getCornerRadius(), 
      context.getScale());
  }
  
  @Override
  public Path createOutline()
  {
    // A cached path is returned as is; it only reflects a later frame after resetCache.
    if (this.cachedBounds != null) {
      return this.cachedBounds;
    }
    PointView frame = getFrame();
    this.cachedBounds = Path.createRoundRect(
      frame.getX(), 
      frame.getY(), 
      frame.getWidth(), 
      frame.getHeight(), 
      getCornerRadius());
    return this.cachedBounds;
  }
  
  @Override
  public <TLookup> TLookup lookup(Class<TLookup> lookupClass)
  {
    // Checked in order: the two provider types get fresh helpers, HandleSource needs a selectable
    // figure with a style, and any other type this object implements returns this after clearing
    // the outline cache. Anything else yields null.
    if (lookupClass == ItemPositionProvider.class) {
      return (TLookup)new OffsetAnchor(this.model);
    }
    if (lookupClass == AnchorProvider.class) {
      return (TLookup)new SizeAnchor(this.model);
    }
    if ((lookupClass == HandleSource.class) && 
      (isSelectable()) && 
      (this.model != null)) {
      return (TLookup)new DragHandle(this.model, this.tool);
    }
    if (lookupClass.isInstance(this))
    {
      resetCache();
      return (TLookup)this;
    }
    return null;
  }
  
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
  public final boolean isSelectable()
  {
    return this.selectable;
  }
  
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
  public final void setSelectable(boolean selectable)
  {
    this.selectable = selectable;
  }
  
  /**
   * Single handle that edits the corner radius: it sits on the frame's top edge at left plus
   * radius, and dragging it sideways changes the miter limit.
   */
  private static class DragHandle
    implements HandleSource, Interactive
  {
    private final OutlineOptions node;
    private final Node2 tool;
    
    DragHandle(OutlineOptions node, Node2 tool)
    {
      this.node = node;
      this.tool = tool;
    }
    
    @Override
    public final double getX()
    {
      return this.tool.getPointView().getX() + this.node.getMiterLimit();
    }
    
    @Override
    public final void setX(double value)
    {
      // New radius is the distance from the frame's left edge, never below the line width; with
      // left 100 and line width 2, a drag to 101 gives radius 2 and a drag to 110 gives 10.
      double d1 = value - this.tool.getPointView().getX();
      if (d1 < this.node.getLineWidth()) {
        d1 = this.node.getLineWidth();
      }
      this.node.setMiterLimit(d1);
    }
    
    @Override
    public final double getY()
    {
      return this.tool.getPointView().getY();
    }
    
    @Override
    public final void setY(double value) {}
    
    @Override
    public final Iterable<Handle> getHandles(ToolContext context)
    {
      // One hand-cursor handle, limited to horizontal moves, wrapped as a one-item iterable.
      Handle handle = new SnapDragHandler<>(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR), this, Constraint.HORIZONTAL, this.node);
      return new SingleValueBase<>(handle);
    }
  }
  
  private static class SizeAnchor
    implements AnchorProvider
  {
    private final OutlineOptions node;
    
    SizeAnchor(OutlineOptions node)
    {
      this.node = node;
    }
    
    @Override
    @Nonnull
    public final SizeD createStartAnchor(Node2 tool)
    {
      // Square of twice the radius plus 2, room for both corner arcs on each side; radius 5 gives
      // 12 by 12.
      double dim = 2.0D * this.node.getMiterLimit() + 2.0D;
      return new SizeD(dim, dim);
    }
    
    @Override
    @Nonnull
    public final SizeD createEndAnchor(Node2 tool)
    {
      // Upper size is unbounded and no bounds are imposed.
      return SizeD.INFINITE;
    }
    
    @Override
    @Nonnull
    public final Bounds createBounds(Node2 tool)
    {
      return Bounds.EMPTY;
    }
  }
  
  private static class OffsetAnchor
    implements ItemPositionProvider
  {
    private final OutlineOptions node;
    
    OffsetAnchor(OutlineOptions node)
    {
      this.node = node;
    }
    
    @Override
    @Nonnull
    public final Insets provide(Node2 tool)
    {
      // Inset built from one value, the radius plus 1; radius 5 gives 6.
      double d = 1.0D + this.node.getMiterLimit();
      return new Insets(d);
    }
  }
  
  /**
   * Holds the box's shapes drawn at the origin; paint shifts them by the frame's position, so a
   * move only changes the offsets.
   */
  static final class ShadowPainter
    extends RenderGroup
  {
    /**
     * Colours are paired with these stops: two blends of white with the colour across the top
     * half, then the plain colour from the midpoint down, with a sharp step at 0.5.
     */
    private static final float[] gradientStops = { 0.0F, 0.49999F, 0.5F, 1.0F };
    /**
     * The blur layer is kept across rebuilds so its children can be updated rather than recreated.
     */
    private final ArrowSettings cachedLayer;
    private Color color;
    private double strokeWidth;
    private double cornerRadius;
    private double width;
    private double height;
    private double offsetX;
    private double offsetY;
    /**
     * Blur painter taken from the shared cache for the current radius; it is replaced when the
     * radius changes.
     */
    private app.graph.style.node.ShadowPainter blurCache;
    private boolean hasBorder;
    
    public ShadowPainter()
    {
      this.cachedLayer = new ArrowSettings();
    }
    
    public Painter configure(Color color, double strokeWidth, PointView frame, double cornerRadius, boolean hasBorder)
    {
      // When only x or y changed, the children stay and only the offsets move. A change in size,
      // colour, stroke, radius or border flag falls through to a full rebuild.
      if ((this.strokeWidth == strokeWidth) && 
        (this.cornerRadius == cornerRadius) && 
        (this.hasBorder == hasBorder) && 
        (Objects.equals(this.color, color)) && 
        (this.width == frame.getWidth()) && 
        (this.height == frame.getHeight()))
      {
        this.offsetX = frame.getX();
        this.offsetY = frame.getY();
        return this;
      }
      this.color = color;
      this.strokeWidth = strokeWidth;
      this.cornerRadius = cornerRadius;
      this.hasBorder = hasBorder;
      this.offsetX = frame.getX();
      this.offsetY = frame.getY();
      this.height = frame.getHeight();
      this.width = frame.getWidth();
      // The old children must be cleared, because rebuildLayers only appends.
      this.getChildren().clear();
      rebuildLayers();
      return this;
    }
    
    private void rebuildLayers()
    {
      String[] strings = StringTable.getEntries();
      // The blur layer is added as the first child, ahead of the fill and strokes.
      if (this.hasBorder)
      {
        paintBlurred(this.cachedLayer, 0.0D, 0.0D, this.width, this.height, this.cornerRadius);
        addChild(this.cachedLayer);
        if (strings != null) {
          this.cachedLayer.getChildren().clear();
        }
      }
      else
      {
        this.cachedLayer.getChildren().clear();
      }
      // RoundRectangle2D takes arc width and height, so the radius is doubled.
      RoundRectangle2D.Double poly = new RoundRectangle2D.Double(0.0D, 0.0D, this.width, this.height, 2.0D * this.cornerRadius, 2.0D * this.cornerRadius);
      Color[] colors = { ImageFilters.blendColors(Color.WHITE, this.color, 0.75D), ImageFilters.blendColors(Color.WHITE, this.color, 0.20000000298023224D), this.color, this.color };
      LinearGradientPaint paint = new LinearGradientPaint(0.0F, 0.0F, 0.0F, (float)this.height, gradientStops, colors);
      addChild(new ShapeRenderer(poly, null, paint));
      // Inset by the stroke width on every side: width 100 with stroke 2 gives a 96-wide shape at
      // (2, 2), stroked 2 units wide in a pale blend.
      RoundRectangle2D.Double border = new RoundRectangle2D.Double(this.strokeWidth, this.strokeWidth, this.width - this.strokeWidth * 2.0D, this.height - this.strokeWidth * 2.0D, 2.0D * this.cornerRadius, 2.0D * this.cornerRadius);
      Colour highlightStroke = new Colour(ImageFilters.blendColors(Color.WHITE, this.color, 0.85D), 2.0D);
      highlightStroke.freeze();
      addChild(new ShapeRenderer(border, highlightStroke, null));
      // Same inset shape stroked again 1 unit wide in the plain colour, on top of the highlight.
      RoundRectangle2D.Double poly2 = new RoundRectangle2D.Double(this.strokeWidth, this.strokeWidth, this.width - this.strokeWidth * 2.0D, this.height - this.strokeWidth * 2.0D, 2.0D * this.cornerRadius, 2.0D * this.cornerRadius);
      Colour outlineStroke = new Colour(this.color, 1.0D);
      outlineStroke.freeze();
      addChild(new ShapeRenderer(poly2, outlineStroke, null));
    }
    
    private void paintBlurred(ArrowSettings layer, double x, double y, double w, double h, double radius)
    {
      String[] strings = StringTable.getEntries();
      
      // The blur painter is fetched again when none exists or its radius differs; otherwise the
      // existing layer is just resized.
      boolean createCache = (this.blurCache == null) || (!this.blurCache.matchesSize(radius));
      if (createCache)
      {
        this.blurCache = BoxFigure.renderer.getIcon(radius);
        layer.getChildren().clear();
        this.blurCache.paintShadow(layer, x, y, w, h);
        if (strings == null) {
          return;
        }
      }
      this.blurCache.updateShadow(layer, x, y, w, h);
    }
    
    @Override
    public void paint(RenderContext context, Graphics2D graphics)
    {
      // The transform is saved and restored in finally, so the translation never leaks into later
      // painting, even if a child throws.
      AffineTransform transform = graphics.getTransform();
      try
      {
        graphics.translate(this.offsetX, this.offsetY);
        
        super.paint(context, graphics);
      }
      finally
      {
        graphics.setTransform(transform);
      }
    }
  }
}
