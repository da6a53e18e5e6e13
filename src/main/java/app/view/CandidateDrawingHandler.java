package app.view;

import app.util.Attributes;

import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.SizeD;
import app.binding.ControlFlags;
import app.binding.Endpoint2;
import app.binding.Segment;
import app.properties.DefaultValue;
import app.util.Errors;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;
import app.view.input.SnapPoint;
import app.view.input.ToolContext;
import app.view.input.ValidityState;

import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Displays a candidate indicator at a snap location using templates.
 */
@Attributes(nullable = false, required = true, inherited = false)
public class CandidateDrawingHandler implements 
    BrushFactory, Brush, Geometry2, 
    HitTester2, Handler, 
    PopupFilter, InputFilter {
  // Private Fields  
  private final GeoPoint location;
  
  // Public Static Fields
  /**
   * Resource key used to retrieve the custom visual template for a valid connector candidate when this is not focused.
   * This key can be overridden in the <see cref="Canvas"/>'s resources to customize the visualization.
   * The template will be applied if target realization candidate is valid and this CandidateDrawingHandler is not focused.
   */
  @Nonnull 
  @Attributes(nullable = false, required = true)
  public static final Anchor validNonFocusedKey = new Anchor(CandidateDrawingHandler.class, "CandidateDrawingValidNonFocusedKey");
  @Nonnull
  @Attributes(nullable = false, required = true)
  public static final Anchor validFocusedKey = new Anchor(CandidateDrawingHandler.class, "CandidateDrawingValidFocusedKey");
  @Nonnull 
  @Attributes(nullable = false, required = true)
  public static final Anchor invalidNonFocusedKey = new Anchor(CandidateDrawingHandler.class, "CandidateDrawingInvalidNonFocusedKey");
  @Nonnull 
  @Attributes(nullable = false, required = true)
  public static final Anchor invalidFocusedKey = new Anchor(CandidateDrawingHandler.class, "CandidateDrawingInvalidFocusedKey");
  
  // Private Fields
  private boolean focused;
  private boolean snapToGrid = false;
  private double size;
  private boolean valid;
  private Object data;
  private ViewportLimiter[] templates;

  public CandidateDrawingHandler() {
    this.location = new GeoPoint(0, 0);
    this.setSize(3);
  }
  
  /**
   * Gets the current state of whether this representation is focused.
   */
  @Attributes(nullable = false, required = true)
  public final boolean isFocused() {
    return focused;
  }
  
  /**
   * Sets the current state of whether this representation is focused.
   */
  @Attributes(nullable = false, required = true)
  public final void setFocused(boolean focused) {
    this.focused = focused;
  }
  
  /**
   * Gets whether this representation should snap to grid.
   */
  @DefaultValue(booleanValue = false, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  public final boolean isSnapToGrid() {
    return snapToGrid;
  }
  
  /**
   * Sets whether this representation should snap to grid.
   */
  @DefaultValue(booleanValue = false, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  public final void setSnapToGrid(boolean snapToGrid) {
    this.snapToGrid = snapToGrid;
  }
  
  /**
   * Gets the current size of this representation.
   */
  @Attributes(nullable = false, required = true)
  public final double getSize(){
    return size;
  }
  
  /**
   * Sets the current size of this representation.
   */
  @Attributes(nullable = false, required = true)
  public final void setSize(double value){
    this.size = value;
  }
  
  @Nullable
  private <T> T resolveAs(Class<T> desiredType, Object forCtx) {
    // The context must be a SnapPoint, or the cast throws ClassCastException.
    SnapPoint result = (SnapPoint) forCtx;
    Endpoint2 endpoint = result.getPort();

    // Validity and data are recorded even when null is returned, so the next painter update
    // reflects this snap.
    valid = result.getValidity() == ValidityState.VALID;
    data = result.getCandidateTag();
    if (endpoint != null) {
      // snapping to endpoint of an object
      PointUtils.setLocation(this.location, ControlFlags.getPortLocation(endpoint));
      return desiredType.isInstance(this) ? (T) this : null;
    } else if (result.getValidity() != ValidityState.DYNAMIC) {
      // display the handler where the candidate places a port on its owner
      PointUtils.setLocation(this.location, ControlFlags.getPortLocation(new Segment(result.getOwner(), result.getParameter())));
      return desiredType.isInstance(this) ? (T) this : null;
    }

    // A dynamic snap with no endpoint yields null, and callers then fall back to their defaults.
    return null;
  }
  
  /**
   * Sets the template for the CandidateDrawingHandler.
   * The key specifies for which this template should be applied.
   * To specify one of the templates used by this handler, use one of the keys: 
   * {@link #invalidFocusedKey}, {@link #invalidNonFocusedKey}, {@link #validFocusedKey} or {@link #validNonFocusedKey}.
   * @param key The key to match the <see cref="ViewportLimiter"/> to.
   * @param template The <see cref="ViewportLimiter"/> to be matched.
   */
  public final void setTemplate(@Nonnull Anchor key, @Nullable ViewportLimiter template){
    boolean branch = Canvas.branchFlag();
    if (templates == null) {
      // Five slots mark templates that were set explicitly; ensureTemplates treats length 5 as not
      // yet resolved and rebuilds the array with four slots.
      templates = new ViewportLimiter[5];
    }
    
    int index;
    if (key == validFocusedKey) {
      index = 0;
      if (!branch) {
        templates[index] = template;
        return;
      }
    }
    
    if (key == validNonFocusedKey) {
      index = 1;
      if (!branch) {
        templates[index] = template;
        return;
      }
    }
    
    if (key == invalidFocusedKey) {
      index = 2;
      if (!branch) {
        templates[index] = template;
        return;
      }
    }
    
    if (key == invalidNonFocusedKey) {
      index = 3;
      if (!branch) {
        templates[index] = template;
        return;
      }
    }
    
    // Keys are compared by identity, so only the four static Anchor instances are accepted here.
    throw Errors.invalidArgument("Unknown resource key " + key, "resourceKey");
  }
  
  private void ensureTemplates(RenderContext context){
    // Resolution happens only when nothing has been resolved yet; after that the array has length
    // 4 and is left alone.
    if (templates == null || templates.length == 5) {
      ViewportLimiter[] oldTemplates = templates;
      final int m = 4;
      templates = new ViewportLimiter[m];
      
      // resolve templates from the canvas client properties
      ViewportLimiter customTemplate = null;
      Canvas canvas = context.getCanvas();
      if (canvas != null) {
        Object temp = canvas.getClientProperty(validFocusedKey);
        customTemplate = temp instanceof ViewportLimiter ? (ViewportLimiter)temp : null;
      }
      
      if (customTemplate == null) {
        customTemplate = getDefaultTemplate();
      }
      
      // An explicitly set template wins, then a canvas client property, then the shared default.
      // This order is repeated for each of the four slots.
      templates[0] = oldTemplates != null
        ? ( // copy from previously used template if available
          oldTemplates[0] != null ? oldTemplates[0] : customTemplate
        )
        : customTemplate; // resolved template
      
      if (canvas != null) {
        Object temp = canvas.getClientProperty(validNonFocusedKey);
        customTemplate = temp instanceof ViewportLimiter ? (ViewportLimiter)temp : null;
      }
      
      if (customTemplate == null) {
        customTemplate = getDefaultTemplate();
      }
      
      templates[1] = oldTemplates != null
        ? (
          // copy from previously used template
          oldTemplates[1] != null ? oldTemplates[1] : customTemplate
        )
        : customTemplate; // resolved template
      
      if (canvas != null) {
        Object temp = canvas.getClientProperty(invalidFocusedKey);
        customTemplate = temp instanceof ViewportLimiter ? (ViewportLimiter)temp : null;
      }
      
      if (customTemplate == null) {
        customTemplate = getDefaultTemplate();
      }
      
      templates[2] = oldTemplates != null
        ? (
          // copy from previously used template
          oldTemplates[2] != null ? oldTemplates[2] : customTemplate
        )
        : customTemplate; // resolved template
      
      if (canvas != null) {
        Object temp = canvas.getClientProperty(invalidNonFocusedKey);
        customTemplate = temp instanceof ViewportLimiter ? (ViewportLimiter)temp : null;
      }
      
      if (customTemplate == null) {
        customTemplate = getDefaultTemplate();
      }
      
      templates[3] = oldTemplates != null
        ? (
          // copy from previously used template
          oldTemplates[3] != null ? oldTemplates[3] : customTemplate
        )
        : customTemplate; // resolved template
    }
  }

  private ViewportLimiter getDefaultTemplate() {
    Object temp = VisualTemplates.getVisualTemplates().get(new Anchor(CandidateDrawingHandler.class, "CandidateDrawing"));
    return temp instanceof ViewportLimiter ? (ViewportLimiter) temp : null;
  }

  @Override
  public final Painter updateNode(RenderContext context, Painter oldRenderer) {
    ensureTemplates(context);
    // A previous painter of this type is reused so that its visual can be updated rather than
    // rebuilt.
    CandidateDrawingPainter aPainter = oldRenderer instanceof CandidateDrawingPainter ? (CandidateDrawingPainter)oldRenderer : null;
    if (aPainter != null) {
      // honor template changes
      return aPainter.updateTemplate(
          context, 
          this, 
          valid
            ? (isFocused() ? templates[0] : templates[1])
            : (isFocused() ? templates[2] : templates[3]), 
          location.getX(), 
          location.getY(), 
          data
      );
    } else {
      return createNode(context);
    }
  }

  @Override
  public final Brush wrapBrush(Object forContext) {
    Brush aBrush = resolveAs(Brush.class, forContext);
    return aBrush != null ? aBrush : EmptyRenderer.INSTANCE;
  }

  @Override
  public final boolean accepts(Viewport context, CanvasObject span) {
    return true;
  }

  @Override
  public final Geometry2 createGradient(Object forContext) {
    Geometry2 aGeometry = resolveAs(Geometry2.class, forContext);
    return aGeometry != null ? aGeometry : Geometry2.defaultResolver;
  }

  @Override
  public final Handler createPattern(Object forContext) {
    Handler aHandles = resolveAs(Handler.class, forContext);
    return aHandles != null ? aHandles : Handler.acceptAll;
  }

  @Override
  public final HitTester2 createTexture(Object forContext) {
    HitTester2 aTester = resolveAs(HitTester2.class, forContext);
    return aTester != null ? aTester : HitTester2.ALWAYS;
  }

  @Override
  @Nonnull
  public final Bounds resolve(Viewport context) {
    // ensure this Handler covers some area that is valid in world coordinates
    double size = Math.max(30.0, getSize()) / context.getZoom();
    return new Bounds(location.getX() - size / 2, location.getY() - size / 2, size, size);
  }

  @Override
  public final boolean accepts(ToolContext context, @Nonnull Point p) {
    double dx = p.x - location.getX();
    double dy = p.y - location.getY();
    double w = Math.max(30.0, getSize());
    // The hit box reaches the full width on each side of the location, so it is twice as wide as
    // the bounds.
    return Math.abs(dx) < w / context.getZoom() && Math.abs(dy) < w / context.getZoom();
  }

  @Override
  public final boolean accepts(Viewport context, @Nonnull Bounds bounds) {
    double size = (Math.max(30.0, getSize()) + 1) / context.getZoom();
    // Unlike getBounds, this box begins size units up and left of the location rather than being
    // centred on it.
    return bounds.intersects(new Bounds(location.getX() - size, location.getY() - size, size, size));
  }

  @Override
  public final boolean accepts(ToolContext context, @Nonnull Bounds rect) {
    return rect.containsPoint(new Point(this.location));
  }

  @Override
  public final boolean accept(ToolContext context, Path path) {
    return path.containsPointWithin(new Point(location), context.getHitTestRadius());
  }
  
  @Override
  public final Painter createNode(RenderContext context) {
    ensureTemplates(context);
    return new CandidateDrawingPainter().updateTemplate(
        context, 
        this, 
        valid ? (isFocused() ? templates[0] : templates[1]) : (isFocused() ? templates[2] : templates[3]), 
        location.getX(),
        location.getY(),
        data
    );
  }

  private static class CandidateDrawingPainter extends RenderGroup {
    private ViewportLimiter currentTemplate;
    private Painter currentNode;

    public final Painter updateTemplate(RenderContext context, CandidateDrawingHandler renderable, ViewportLimiter template, double logicalX, double logicalY, Object dataContext){
      boolean branch = Canvas.branchFlag();
      // Drawing is in intermediate coordinates when snapping to the grid and in view coordinates
      // otherwise; the translation then moves the local origin to the location.
      AffineTransform newTransform = new AffineTransform(renderable.isSnapToGrid() ? context.getIntermediateTransform() : context.getViewTransform()); 
      // renders in local coordinates
      Point temp = renderable.isSnapToGrid() ? context.toIntermediateCoordinates(new Point(logicalX, logicalY)) : context.toViewPoint(new Point(logicalX, logicalY));
      newTransform.translate(temp.getX(), temp.getY());
      
      // A new transform object is built on every call, so this reference comparison is always true
      // and the transform is always set.
      if(super.getTransform() != newTransform) {
        super.setTransform(newTransform);
      }
      if(currentTemplate != template){
        // template changed
        if(currentNode != null){
          super.getChildren().remove(currentNode);
        }
        currentTemplate = template;
        if (currentTemplate != null) {
          currentNode = template.route(context, new Bounds(temp, SizeD.EMPTY), dataContext);
          if (branch) { currentNode = null; }
        } else {
          currentNode = null;
        }
        
        if(currentNode == null) {
          return this;
        }
        super.addChild(currentNode);
        if (!branch) { return this; }
      }
      
      if(currentNode != null && template != null){
        // An unchanged template updates the existing visual in place.
        currentNode = template.routeFrom(context, currentNode, new Bounds(temp, SizeD.EMPTY), dataContext);
      }
      return this;
    }
  }
}
