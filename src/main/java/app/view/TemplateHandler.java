package app.view;

import app.util.Attributes;

import app.geometry.Bounds;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.graph.style.node.Helper;
import app.util.Marker;
import app.util.Symbol;
import app.view.input.HitTester2;
import app.view.input.ToolContext;

import java.awt.geom.AffineTransform;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Attributes(nullable = false, required = true, inherited = false)
public class TemplateHandler implements ViewItemMarker, ViewportListener, Chain {
  // Public Static Fields
  /**
   * A resource key that is made available by the canvas view renderer. Can be used to override the default selection rendering.
   * A {@link #customTemplate} set directly overrides this key's template.
   */
  @Nonnull 
  @Attributes(nullable = false, required = true)
  public static final Anchor selectionTemplateKey = new Anchor(TemplateHandler.class, "SelectionTemplateKey");
  
  /**
   * A resource key that is made available by the canvas view renderer. Can be used to override the default focus rendering.
   * A {@link #customTemplate} set directly overrides this key's template.
   */
  @Nonnull 
  @Attributes(nullable = false, required = true)
  public static final Anchor focusTemplateKey = new Anchor(TemplateHandler.class, "FocusTemplateKey");
  
  /**
   * A resource key that is made available by the canvas view renderer. Can be used to override the default highlight rendering.
   * A {@link #customTemplate} set directly overrides this key's template.
   */
  @Nonnull 
  @Attributes(nullable = false, required = true)
  public static final Anchor highlightTemplateKey = new Anchor(TemplateHandler.class, "HighlightTemplateKey");
  
  // Private Fields
  private OrientedRect locator;  
  private static ViewportLimiter defaultTemplate;
  private Anchor templateKey;
  ViewportLimiter template;
  private boolean templateResolved;
  private ViewportLimiter customTemplate;
  private boolean customTemplateSet;
  /**
   * This symbol is the only key that wrapLocator resolves; any other key throws
   * IllegalArgumentException.
   */
  static final Symbol installItemRef = Symbol.intern("com.yworks.yfiles.view.OrientedRectangleIndicatorInstaller#GetInstallItem(java.lang.Object)objectyWorks.Geometry.IOrientedRectangle");
  
  public TemplateHandler() {
    // The default template is cached in a static field and looked up once for all instances. If
    // the lookup yields nothing it remains null and is looked up again by the next constructor.
    if (defaultTemplate == null) {
      Object temp = VisualTemplates.getVisualTemplates().get(selectionTemplateKey);
      defaultTemplate = temp instanceof ViewportLimiter ? (ViewportLimiter)temp : null;
    }
    template = defaultTemplate; // use the selection template by default
  }
  
  /**
   * Initializes a new instance of the TemplateHandler class using the selection indicator template.
   */
  public TemplateHandler(@Nullable OrientedRect locator){
    this(locator, (Anchor)null);
  }
  
  /**
   * Initializes a new instance of the TemplateHandler class using the template specified by the given key.
   * @param locator The oriented rectangle to decorate.
   * @param templateKey The resource key for an {@link ViewportLimiter}.
   */
  public TemplateHandler(@Nullable OrientedRect locator, @Nullable Anchor templateKey){
    this();
    this.locator = locator;
    this.templateKey = templateKey;
  }

  @Override
  public final CanvasObject createStyle(final Viewport context, CanvasObjectGroup parent, Object forContext) {
    // The template key is resolved once, on first use; a custom template, even a null one, stops
    // the lookup completely.
    if (!customTemplateSet && !templateResolved && templateKey != null) {
      Object temp = context.getCanvas().getClientProperty(templateKey);
      // only resolve once
      template = temp instanceof ViewportLimiter ? (ViewportLimiter)temp : defaultTemplate;
      templateResolved = true;
    }

    // Without a locator for the item nothing is added and null is returned.
    if (getLocator(forContext) != null) {
      TemplateVisualCreator templateVisualCreator = new TemplateVisualCreator(template, wrapLocator(this, installItemRef));
      return parent.addObject(forContext, templateVisualCreator);
    }

    return null;
  }
  
  static Function<Object, OrientedRect> wrapLocator(final TemplateHandler target, final Symbol key) {
    return new Function<Object, OrientedRect>() {
      @Override
      public OrientedRect apply(Object item) {
        try {
          if (key == TemplateHandler.installItemRef) {
            return target.getLocator(item);
          }
        } catch (IllegalArgumentException ex) {
          throw passThrough(ex);
        }

        throw new IllegalArgumentException();
      }
      
      private static IllegalArgumentException passThrough(IllegalArgumentException passMe) {
        return passMe;
      }
    };
  }
  
  private OrientedRect getLocator(Object forItem) {
    return locator != null ? locator : computeLocator(forItem);
  }
  
  /**
   * Gets a custom template that overrides the default template provided by the
   * {@link Canvas} for the current status.
   */
  @Nullable
  @Attributes(nullable = false, required = true)
  public final ViewportLimiter getCustomTemplate(){
    return customTemplate;
  }
  
  /**
   * Sets a custom template that overrides the default template provided by the
   * {@link Canvas} for the current status.
   */
  @Attributes(nullable = false, required = true)
  public final void setCustomTemplate(@Nullable ViewportLimiter value){
    this.customTemplate = value;
    // This also replaces any template resolved from the key, and createStyle will not look it up
    // again.
    this.template = value;
    this.customTemplateSet = true;
  }
  
  final ViewportLimiter getTemplate() {
    return template;
  }
  
  /**
   * Computes the OrientedRectangle that should be decorated when no
   * {@link #locator} is set. Returns {@code null} by default.
   * @param forItem The item for which the OrientedRectangle should be retrieved.
   * @return The OrientedRectangle of the item.
   */
  @Nullable
  protected OrientedRect computeLocator(@Nullable Object forItem) {
    return null;
  }
  
  @Marker
  @Deprecated
  public static class TemplateVisualCreator implements 
      BrushFactory, Brush, Geometry2,
      Handler, HitTester2
  {
    private final ViewportLimiter template;
    private final OrientedRect2 shape;
    private final Function<Object, OrientedRect> locatorFunction;
    
    public TemplateVisualCreator(ViewportLimiter template, Function<Object, OrientedRect> locatorFunction) {
      this.template = template;
      this.shape = new OrientedRect2();
      this.locatorFunction = locatorFunction;
    }

    @Override
    public final Brush wrapBrush(Object forContext) {
      this.shape.set(locatorFunction.apply(forContext));
      return this;
    }

    @Override
    public final boolean accepts(Viewport viewport, CanvasObject item) {
      return true;
    }

    @Override
    public final Geometry2 createGradient(Object forContext) {
      this.shape.set(locatorFunction.apply(forContext));
      return this;
    }

    @Override
    public final Handler createPattern(Object forContext) {
      this.shape.set(locatorFunction.apply(forContext));
      return this;
    }

    @Override
    public final HitTester2 createTexture(Object forContext) {
      this.shape.set(locatorFunction.apply(forContext));
      return this;
    }

    @Override
    public final Painter createNode(RenderContext context) {
      if (this.template == null) {
        return null;
      }
      
      RenderGroup container = new RenderGroup();
      
      Bounds bounds = computeBounds(context, container);
      Painter original = this.template.route(context, bounds, shape);
      if(original != null) container.getChildren().add(original);
      
      return container;
    }

    @Override
    public final Painter updateNode(final RenderContext context, Painter oldRenderer) {
      RenderGroup container = oldRenderer instanceof RenderGroup ? (RenderGroup)oldRenderer : null;

      // Anything other than a group with exactly one child is rebuilt from scratch.
      if (this.template == null || container == null || container.getChildren().size() != 1) {
        return createNode(context);
      }

      Bounds bounds = computeBounds(context, container);
      Painter oldRenderable, original;
      oldRenderable = container.getChildren().get(0);
      original     = oldRenderable instanceof Painter ? oldRenderable : null;
      
      // ensure children are kept
      Painter newRenderable = template.routeFrom(context, original, bounds, shape);
      // Only a replaced visual swaps the child; a null visual leaves the container empty.
      if(original != newRenderable) {
        container.getChildren().remove(original);
        if(newRenderable != null) container.getChildren().add(newRenderable);
      }
      return container;
    }
    
    @Nonnull
    private Bounds computeBounds(final RenderContext context, RenderGroup parentRenderer) {
      final Point anchor = new Point(this.shape.getAnchor());
      Point direction = new Point(shape.getCos(), shape.getSin());
      // Rotating the up vector by 90 degrees gives the width direction: up (0,-1) gives (1,0).
      Point directionRight = new Point(-direction.y, direction.x);
      Point bRight = Point.add(anchor, Point.scale(this.shape.getHeight(), direction));
      Point bUp = Point.add(anchor, Point.scale(this.shape.getWidth(), directionRight));
      // transform the oriented rectangle coordinates into WCS coordinates
      Point transformedAnchor = context.toViewPoint(anchor);
      Point transformedBRight = context.toViewPoint(bRight);
      Point transformedBUp = context.toViewPoint(bUp);
      
      // create an oriented rectangle again in WCS coordinates
      OrientedRect2 orientedRect = new OrientedRect2();
      // Mapping the corners to view coordinates keeps rotation and any non-uniform scale; width
      // and height are then measured in view units.
      { Point up = Point.subtract(transformedBRight, transformedAnchor).normalize(); orientedRect.setDimensions(up.x, up.y); }
      OrientedRectUtils.setPosition(orientedRect, transformedAnchor);
      orientedRect.setWidth(transformedAnchor.distanceTo(transformedBUp));
      orientedRect.setHeight(transformedAnchor.distanceTo(transformedBRight));
      
      // transform the result to local WCS/ICS coordinates
      AffineTransform ics = context.getViewTransform();
      if (ics != null) {
        // calculate the transform matrix to transform from local to WCS coordinates
        AffineTransform invICS = Helper.createTransform(context, orientedRect, false);
        AffineTransform transform = (AffineTransform)ics.clone();
        transform.concatenate(invICS);
        // The transform goes onto the parent group, so the template draws in local coordinates
        // from (0,0).
        parentRenderer.setTransform(transform);
      }
      // create updated orientedRect
      Bounds result = new Bounds(0, 0, orientedRect.getWidth(), orientedRect.getHeight());

      return result;
    }

    @Override
    public final boolean accepts(ToolContext context, @Nonnull Point p) {
      // The hit tolerance is widened by one view pixel, converted to world units by dividing by
      // zoom.
      return OrientedRectUtils.containsPoint(this.shape, p,
          context.getHitTestRadius() + 1.0/context.getZoom());
    }

    @Override
    @Nonnull
    public final Bounds resolve(Viewport context) {
      return OrientedRectUtils.getBounds(shape);
    }

    @Override
    public final boolean accepts(Viewport context, @Nonnull Bounds bounds) {
      return bounds.intersectsLine(shape, 1.0d/context.getZoom());
    }
  }
}
