/*
 * Shows a client canvas in a small overview canvas and lets the user steer the client from it. The
 * client's viewport is copied into overviewBounds, which OverviewHandler draws and
 * OverviewHitTester and OverviewZoomHandler test against. Dragging inside that rectangle pans the
 * client through OverviewDragHandler, and dragging its lower right handle zooms it. Clicks, wheel
 * turns and keyboard commands are forwarded to the client. setClientCanvas wires client events to
 * onContentRectChanged, onViewportChanged and a 300 ms refresh timer, and each of these refits the
 * overview through updateViewport. install saves canvas settings that uninstall restores, so the
 * two calls must come in pairs.
 */
package app.view.input;

import app.util.Attributes;
import app.properties.DefaultValue;

import app.geometry.Accumulator;
import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.geometry.Transform;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.ItemEvent;
import app.util.ObservableCollection;
import app.util.Symbol;
import app.view.Alignment2;
import app.view.Anchor;
import app.view.Brush;
import app.view.BrushFactory;
import app.view.Canvas;
import app.view.CanvasObject;
import app.view.CanvasObjectGroup;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Key;
import app.view.KindHolder;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.Timer;
import app.view.Viewport;
import app.view.ViewportLimiter;
import app.view.WheelMode;

import java.awt.Cursor;
import java.awt.Dimension;
import app.view.PointerEventType;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Input mode for an overview canvas that pans and zooms the {@link #setClientCanvas(Canvas) client canvas}.
 * <p>
 * Panning is performed by dragging the view port representative to the desired position, while zooming is performed
 * by dragging the zoom handle located in the lower right corner of the view port representative.
 * </p>
 */
@Attributes(nullable = false, required = true)
public class OverviewInputMode extends FeatureFlags{
  private static final int DEFAULT_PADDING = 1;
  @Nullable
  private Canvas clientCanvas;
  private CanvasObjectGroup overviewRenderer;
  /**
   * The one rectangle, in world coordinates, that stands for the client viewport. install adds
   * this same instance to the renderer, so onContentRectChanged updates what the renderer, the hit
   * tester and the zoom handle see. It holds 0,0,100,100 until a client viewport is first copied
   * in.
   */
  private final Accumulator overviewBounds = new Accumulator(0,0,100,100);
  /**
   * Kept in a field so that setClientCanvas can remove the very instance it added. It carries the
   * viewport-changed key, so it routes client viewport changes to onContentRectChanged.
   */
  private ChangeListener<EventArgs> projectionListener;
  private MoveInputMode dragInputMode;
  /**
   * Filled by install from the overview canvas and written back by uninstall: the wheel mode, the
   * minimum size and the focusable flag.
   */
  private WheelMode savedViewportMode = WheelMode.NONE; 
  private int savedWidth;
  private int savedHeight;
  private boolean savedEnabled;
  /**
   * Lower bound for the overview zoom in updateViewport, so a zero-sized content rectangle cannot
   * produce a zoom of zero.
   */
  private static final double MIN_SCALE = 1e-7; // Defines the minimum scale.
  /**
   * Delays overview refreshes after client invalidations. onClientCanvasInvalidated starts it, and
   * onInvalidationTimerTick does the refresh.
   */
  private Timer invalidationTimer;
  private boolean enabled = true;

  /**
   * Returns whether invalidations of the client canvas trigger a delayed refresh of the overview.
   */
  public final boolean isEnabled() {
    // Only onClientCanvasInvalidated reads this flag. Viewport and content changes refresh the
    // overview whatever its value.
    return this.enabled;
  }

  public final void setEnabled(boolean value) {
    this.enabled = value;
  }

  /**
   * Client property key under which a fallback {@link ViewportLimiter} can be registered on the overview canvas.
   */
  @Nonnull
  @Attributes(nullable = false, required = true)
  public static final Anchor viewportTemplateKey = new Anchor(OverviewInputMode.class, "ViewportTemplateKey");
  
  /**
   * Interned identity tag. The listener chains compare it with == to choose which handler to call,
   * and its text is never parsed.
   */
  static final Symbol clientCanvasViewportChangedKey = Symbol.intern("com.yworks.yfiles.view.input.OverviewInputMode#clientCanvas_ViewPortChanged(java.lang.Object,com.yworks.yfiles.utils.PropertyChangedEventArgs)System.ComponentModel.PropertyChangedEventArgs"); //$NON-NLS-1$
  
  /**
   * Builds a listener chain whose key picks the handler: the projection key calls
   * onClientCanvasProjectionChanged, the viewport key calls onContentRectChanged. Any other key is
   * not rejected when the chain is built; it throws IllegalArgumentException the first time an
   * event arrives.
   */
  static ChangeListener.ListenerChain<EventArgs> createProjectionListener(final OverviewInputMode owner,final Symbol key) {
   return new ChangeListener.ListenerChain<EventArgs>(owner,key,new ChangeListener<EventArgs>() {
      @Override
      public void onChanged(Object source,EventArgs evt) {
        if(key == clientCanvasProjectionChangedKey)
          owner.onClientCanvasProjectionChanged(source, evt); 
        else if(key == clientCanvasViewportChangedKey)
          owner.onContentRectChanged(source, evt);
        else
          throw new IllegalArgumentException();
      }
    });
  }
  
  /**
   * Refits the overview whenever the overview component is resized, passing the client as sender.
   * install registers it and uninstall removes it.
   */
  class CanvasResizeListener extends ComponentAdapter {
    @Override
    public void componentResized(ComponentEvent e) {
      onViewportChanged(clientCanvas, null);
    }
  }
  /**
   * One instance for the life of the mode, so uninstall removes the same listener object that
   * install added.
   */
  private final CanvasResizeListener canvasResizeListener = new CanvasResizeListener() ;

  static final Symbol invalidationTimerTickKey = Symbol.intern("com.yworks.yfiles.view.input.OverviewInputMode#invalidationTimer_Tick(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs"); //$NON-NLS-1$
  
  /**
   * The only accepted key is the timer tick key, which leads to onInvalidationTimerTick. Other
   * keys throw when the timer fires.
   */
  static ChangeListener.ListenerChain<EventArgs> createTimerTickListener(final OverviewInputMode owner, final Symbol key) {
   return new ChangeListener.ListenerChain<EventArgs>(owner,key, new ChangeListener<EventArgs>() {
      @Override
      public void onChanged(Object source,EventArgs evt) {
        if(key == invalidationTimerTickKey)
          owner.onInvalidationTimerTick(source, evt); 
        else
          throw new IllegalArgumentException();
      }
    });
  }
  
  static final Symbol availableCommandsAddedKey = Symbol.intern("com.yworks.yfiles.view.input.OverviewInputMode#AvailableCommandsOnItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Controls.Input.ICommand>"); //$NON-NLS-1$
  
  static final Symbol availableCommandsRemovedKey = Symbol.intern("com.yworks.yfiles.view.input.OverviewInputMode#AvailableCommandsOnItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Controls.Input.ICommand>"); //$NON-NLS-1$
  
  /**
   * Routes item-added events of availableCommands to onCommandItemAdded and item-removed events to
   * onCommandItemRemoved. An unknown key throws when an event is delivered.
   */
  static ChangeListener.ListenerChain<ItemEvent<ContextUtil>> createCommandChangeListener(final OverviewInputMode owner, final Symbol key) {
   return new ChangeListener.ListenerChain<ItemEvent<ContextUtil>>(owner,key, new ChangeListener<ItemEvent<ContextUtil>>() {
      @Override
      public void onChanged(Object source,ItemEvent<ContextUtil> evt) {
        if(key == availableCommandsAddedKey)
          owner.onCommandItemAdded(source, evt); 
        else if(key == availableCommandsRemovedKey)
          owner.onCommandItemRemoved(source, evt);
        else
          throw new IllegalArgumentException();
      }
    });
  }

  private HandleInputMode moveInputMode;
  @Nonnull
  @Attributes(nullable = false, required = true)
  public final HandleInputMode getMoveInputMode() {
    // Created on first access and cached after that, so an override of createMoveInputMode must be
    // in place before this getter is first called.
    return (moveInputMode != null) ? moveInputMode : (moveInputMode = createMoveInputMode());
  }

  @Nonnull
  protected HandleInputMode createMoveInputMode() {
    // The handle mode holds only the zoom handle. Its priority of 10 and the drag mode's priority
    // of 20 fix how the two modes are ordered against each other.
    final HandleInputMode d=new HandleInputMode();
    d.setPriority(10);
    d.setHandlesEnabled(true);
    d.getHandles().add(new OverviewZoomHandler(this));
    return d;
  }


  @Nonnull
  @Attributes(nullable = false, required = true)
  public final MoveInputMode getDragInputMode() {
    // Lazily created and cached, in the same way as getMoveInputMode.
    return (dragInputMode != null) ? dragInputMode : (dragInputMode = createDragInputMode());
  }

  @Nonnull
  protected MoveInputMode createDragInputMode() {
    final MoveInputMode c=new MoveInputMode();
    // The hit tester decides where a drag may start, and the drag handler then moves the client as
    // the pointer moves.
    c.setSnapPolicy(new OverviewHitTester(this));
    c.setSnapHandler(new OverviewDragHandler(this));
    c.setPriority(20);
    return c;
  }


  /**
   * Decides whether a pointer location lies on the viewport rectangle, so that a drag started
   * there pans the client.
   */
  private final static class OverviewHitTester implements HitTester2 {
    private final OverviewInputMode owner;

    public OverviewHitTester(OverviewInputMode owner) {
      this.owner = owner;
    }

    @Override
    public final boolean accepts(final ToolContext context, @Nonnull final Point location) {
      // Without a projection, the test runs against overviewBounds, widened by a tolerance taken
      // from the context scale. With a projection, the point is converted into client world
      // coordinates and tested against the client view size with zero tolerance.
      if (owner.getCanvas().getProjection().isIdentity()) {
        return OrientedRectUtils.containsPoint(owner.overviewBounds, location, context.getScale());
      }

      // Under a projection, the hit is tested against the client's visible view area, not against
      // overviewBounds. Without a client nothing is hit.
      final Canvas c = owner.clientCanvas;
      if (c != null) {
        final Point viewLocation = c.toViewCoordinates(location);
        return new Bounds(Point.ORIGIN, c.getViewSize()).containsPoint(viewLocation);
      }
      return false;
    }
  }

  /**
   * Pans the client while the viewport rectangle is dragged. attach records the client's zoom, its
   * center and its world-space view center. updateBounds moves the view from these recorded values
   * by the drag offset, and attachBounds puts back the recorded zoom and center.
   */
  private static class OverviewDragHandler implements FigureHandle {
    private final OverviewInputMode owner;
    private double savedZoom;
    private Point savedCenter = new Point();
    private Point startCenter = new Point();

    public OverviewDragHandler(OverviewInputMode owner) {
      this.owner = owner;
    }

    @Override
    public final AnchorLocation getLayout() {
      if (owner.clientCanvas != null) {
        // Reports the world point under the client's pixel center as the handle location, or the
        // origin when there is no client.
        return owner.clientCanvas.toWorldCoordinates(new Point(owner.clientCanvas.getWidth() / 2, owner.clientCanvas.getHeight() / 2));
      } else {
        return Point.ORIGIN;
      }
    }

    @Override
    public final void attach(ToolContext context) {
      if (owner.clientCanvas == null) {
        return;
      }
      // These three values must be captured before updateBounds runs. Each drag step is measured
      // from them, not from the previous step, so errors do not build up.
      savedZoom = owner.clientCanvas.getZoom();
      savedCenter = owner.clientCanvas.getCenter();
      startCenter = owner.clientCanvas.toWorldCoordinates(new Point(owner.clientCanvas.getWidth() / 2, owner.clientCanvas.getHeight() / 2));
    }

    @Override
    public final void updateBounds(ToolContext context, @Nonnull Point firstPoint, @Nonnull Point eventPoint) {
      final boolean guard = FeatureFlags.isGuardSet();
      if (owner.clientCanvas == null) {
        return;
      }
      // New world center = starting center + pointer offset. For example, a start center of
      // (500,300) and a drag from (10,10) to (30,15) gives (520,305). Overview and client share
      // world coordinates, so the offset needs no scaling.
      final Point newLocation = Point.add(startCenter, Point.subtract(eventPoint, firstPoint));
      if(!owner.clientCanvas.getProjection().isIdentity()){
        // With a projection, the raw center is set directly from the saved center.
        owner.clientCanvas.setCenter(Point.add(savedCenter, Point.subtract(eventPoint, firstPoint)));
        if (guard) return;
      }
      // halfView is the world vector from the view's top left corner to its center. Subtracting it
      // from the new center gives the top left corner of the proposed viewport, which keeps the
      // current viewport size.
      final Point halfView = Point.subtract(owner.clientCanvas.toWorldCoordinates(new Point(owner.clientCanvas.getWidth() / 2, owner.clientCanvas.getHeight() / 2)), owner.clientCanvas.toWorldCoordinates(Point.ORIGIN));
      final Bounds proposedBounds = new Bounds(Point.subtract(newLocation, halfView), owner.clientCanvas.getViewport().getSize());
      // The client's constrainer may shift or resize the proposed viewport. When its result
      // differs, the client zooms to the constrained rectangle and stays there for this step, so
      // it never shows an area the constrainer refuses.
      final Bounds constrainedBounds = owner.clientCanvas.getConstrainer().constrain(owner.clientCanvas,proposedBounds,false);
      if (Bounds.isNotSame(constrainedBounds, proposedBounds)) {
        owner.clientCanvas.zoomTo(constrainedBounds);
        return;
      }
      owner.clientCanvas.setCenter(newLocation);
    }

    @Override
    public final void transformBounds(ToolContext context, @Nonnull Point center, @Nonnull Point offset) {
    }

    @Override
    public final void attachBounds(ToolContext context, @Nonnull Point eventPoint) {
      // Without a client, attach recorded nothing, so there is nothing to restore.
      if (owner.clientCanvas == null) {
        return;
      }
      owner.clientCanvas.setZoom(savedZoom);
      owner.clientCanvas.setCenter(savedCenter);
    }
  }

  /**
   * Visual and hit-test support for overviewBounds, joined into one object. wrapBrush,
   * createGradient and createPattern each record the item's rectangle and return this same
   * instance. createNode and updateNode build and refresh a one-child RenderGroup drawn by a
   * ViewportLimiter, and resolve and accepts supply bounds with a 10 pixel margin.
   */
  private static final class OverviewHandler implements BrushFactory, Brush, Geometry2, Handler{
    private static final int HANDLE_SIZE = 10;
    private final OverviewInputMode owner;
    private ViewportLimiter limiter = null;
    private Bounds bounds = new Bounds();
    private boolean limiterResolved = false;

    public OverviewHandler(final OverviewInputMode owner){
      this.owner = owner;
    }

    @Override
    public final Brush wrapBrush(final Object brush) {
        // The item must be a PointView, or the cast throws ClassCastException. The rectangle is
        // copied into bounds here and used by later rendering and bounds queries.
        this.bounds = Geometry.toRect((PointView)brush);
        return this;
    }

    @Override
    public final Geometry2 createGradient(final Object gradient) {
        this.bounds = Geometry.toRect((PointView)gradient);
        return this;
    }

    @Override
    public final Handler createPattern(final Object pattern) {
        this.bounds = Geometry.toRect((PointView)pattern);
        return this;
    }

    @Override
    public final HitTester2 createTexture(final Object texture) {
        // Hit tests on the rectangle always succeed here. The real drag hit test is done by
        // OverviewHitTester.
        return HitTester2.ALWAYS;
    }

    @Override
    public final boolean accepts(final Viewport viewport, final CanvasObject item) {
      // The rectangle is shown in every viewport, whatever its position.
      return true;
    }

    @Override
    public final Painter createNode(final RenderContext context) {
      // Returns no painter when neither the owner nor the canvas supplies a limiter, so nothing is
      // drawn.
      final ViewportLimiter viewportTemplate = resolveLimiter(context);
      final RenderGroup result = new RenderGroup();
      if(viewportTemplate == null) return null;
      // The group gets exactly one child, which is the shape updateNode expects before it will
      // reuse the group.
      final Painter limit = viewportTemplate.route(context, bounds, bounds);
      result.getChildren().add(limit);
      return updateNode(context,result);
    }

    private ViewportLimiter resolveLimiter(final RenderContext context) {
      // Runs once per handler. The owner's limiter wins over a ViewportLimiter stored under
      // viewportTemplateKey on the overview canvas. The outcome is cached, even when it is null,
      // so a later setViewportLimiter call does not reach a handler that has already rendered.
      if(!limiterResolved){
        limiterResolved = true;
        final ViewportLimiter template = owner.getViewportLimiter();
        final Object clientProperty;
        limiter = (template != null) ? template : (clientProperty = context.getCanvas().getClientProperty(viewportTemplateKey)) instanceof ViewportLimiter ? (ViewportLimiter) clientProperty : null;
      }
      return limiter;
    }

    @Override
    public final Painter updateNode(final RenderContext context, final Painter painter) {
      final RenderGroup group = (painter instanceof RenderGroup) ? (RenderGroup) painter : null;
      // Anything other than a RenderGroup with a single child is rebuilt from scratch instead of
      // patched.
      if(group == null || group.getChildren().size() != 1){
        return createNode(context);
      }
      // The group follows the current view transform, so the child can work in world coordinates.
      group.setTransform(context.getViewTransform());
      final Painter p = group.getChildren().get(0) instanceof Painter ? group.getChildren().get(0) : null;
      if(p != null) {
        // The limiter receives the device-space rectangle from computeBounds and the world
        // rectangle. The child is replaced only when the limiter returns a different painter.
        final Painter newPainter = limiter.routeFrom(context,p, computeBounds(context), bounds);
        if ( p != newPainter) {
          group.getChildren().set(0, newPainter);
        }
      }
      return group;
    }

    @Override
    @Nonnull
    public final Bounds resolve(final Viewport viewport) {
      // A margin of 10 divided by the zoom is 10 pixels at any zoom. For example, at zoom 0.5 the
      // rectangle grows by 20 world units on each side.
      return bounds.inflate(10.0 / viewport.getZoom());
    }

    @Override
    public final boolean accepts(final Viewport viewport, @Nonnull final Bounds box) {
      // Uses the same 10 pixel margin as resolve, so a box is accepted only when it fits inside
      // the inflated rectangle.
      return bounds.inflate(10.0 / viewport.getZoom()).contains(box);
    }

    private Bounds computeBounds(final RenderContext context) {
        if(context.getDeviceTransform().isIdentity())
          // fast path
          return toViewBounds(context, bounds.getPoint(), bounds.getNegated());
      
        // Without a client, a fixed world square from (0,0) to (100,100) is mapped to the device
        // instead.
        final Canvas canvas=owner.getClientCanvas();
        if (canvas == null) {
            Point p1Coordinate = Point.ORIGIN;
            Point p2Coordinate = new Point(100, 100);

            return toViewBounds(context, p1Coordinate, p2Coordinate);
        }
        // use proper projection
        final SizeD size=canvas.getViewSize();
        // Maps the two corners of the client's visible view area to world coordinates.
        // toViewBounds then takes them on into device coordinates.
        return toViewBounds(context, canvas.toWorldCoordinates(Point.ORIGIN), canvas.toWorldCoordinates(toPoint(size)));
    }
  
    /**
     * Converts both corners to device coordinates and spans a rectangle between them, so the
     * result covers the same area in device space.
     */
    private static Bounds toViewBounds(final RenderContext c, final Point p1VC, final Point p2VC) {
        final Point p1DC = c.toDevicePoint(p1VC);
        final Point p2DC = c.toDevicePoint(p2VC);
        return new Bounds(p1DC, p2DC);
    }
  }

  /**
   * Turns a size into the coordinates of the lower right corner of a rectangle that starts at the
   * origin.
   */
  static Point toPoint(SizeD s) {
    return new Point(s.getWidth(),s.getHeight());
  }

  
  /**
   * The zoom grip at the lower right corner of the viewport rectangle. It is its own layout: getX
   * and getY give the corner. updateBounds sets the client zoom so that a view mirrored around the
   * current center reaches the pointer.
   */
  private static class OverviewZoomHandler implements Handle, AnchorLocation {
    private final OverviewInputMode owner;

    public OverviewZoomHandler(OverviewInputMode owner) {
      this.owner = owner;
    }

    @Override
    public final AnchorLocation getLayout() {
      // Returning itself makes the handle follow the rectangle's corner, since getX and getY are
      // read again each time.
      return this;
    }

    @Override
    @Nonnull
    public final Constraint getCursorItem() {
      return Constraint.ANY;
    }

    @Override
    public final Cursor getCursor() {
      // The diagonal resize cursor marks the grip as a zoom control.
      return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
    }

    @Override
    public final void handleHit(HitEvent click) {
    }

    @Override
    public final void attach(ToolContext context) {
    }

    @Override
    public final void updateBounds(ToolContext context, @Nonnull Point firstPoint, @Nonnull Point eventPoint) {
      final boolean guard = FeatureFlags.isGuardSet();
      if (owner.clientCanvas != null) {

        if (owner.clientCanvas.getProjection().isIdentity()) {
          // zoom so that the dragged corner, mirrored around the view center, spans the client canvas
          final Point p11 = owner.clientCanvas.toWorldCoordinates(new Point(owner.clientCanvas.getWidth() / 2.0, owner.clientCanvas.getHeight() / 2.0));
          // The world view center to the pointer, doubled on each axis, is the size the client
          // should show. For example, an 800 by 600 client with center (400,300) and the pointer
          // at (600,400) gives spans of 400 and 200, and a zoom of min(800/400, 600/200) = 2.
          // Taking the smaller ratio keeps both spans visible.
          final double scaleyFactor = Math.abs((eventPoint.x - p11.x)) * 2.0;
          final double scaleyFactor1 = Math.abs((eventPoint.y - p11.y)) * 2.0;
          final double zoom = Math.min(owner.clientCanvas.getWidth() / scaleyFactor, owner.clientCanvas.getHeight() / scaleyFactor1);
          owner.clientCanvas.setZoom(zoom);
          if (guard) return;
        }

        // With a projection, the center and corner are first taken through the client
        // view transform, and the spans are measured in that transformed space.
        final AffineTransform transform = owner.clientCanvas.getProjection();
        final Point p12 = Transform.transform(transform, owner.clientCanvas.toWorldCoordinates(new Point(owner.clientCanvas.getWidth() / 2.0, owner.clientCanvas.getHeight() / 2.0)));
        final Point p13 = Transform.transform(transform, eventPoint);
        final double scaleyFactor2 = Math.abs((p12.x - p13.x) * 2.0);
        final double scaleyFactor3 = Math.abs((p12.y - p13.y) * 2.0);
        // Takes the smaller of the two ratios, as the unprojected branch does, so both spans stay
        // within the client.
        final double zoom1 = Math.min(owner.clientCanvas.getWidth() / scaleyFactor2, owner.clientCanvas.getHeight() / scaleyFactor3);
        owner.clientCanvas.setZoom(zoom1);
      }
    }

    @Override
    public final void transformBounds(ToolContext context, @Nonnull Point center, @Nonnull Point offset) {
    }

    @Override
    public final void attachBounds(ToolContext context, @Nonnull Point eventPoint) {
    }

    @Override
    public final double getX() {
      // The anchor is the projected lower right corner of the client view size under
      // a projection; otherwise it is the lower right corner of overviewBounds.
      if (owner.clientCanvas != null && !owner.clientCanvas.getProjection().isIdentity()) {
        // Under a projection, the corner is the world point under the client's lower right view
        // corner, so the grip sits where the projected view ends.
        Point size = sizeAsPoint(owner.clientCanvas);
        return owner.clientCanvas.toWorldCoordinates(size).x;
      } else {
        // Without a projection, the corner is read from overviewBounds, so it moves as soon as
        // onContentRectChanged copies in the client viewport.
        return owner.overviewBounds.getX() + owner.overviewBounds.getWidth();
      }
    }

    @Override
    public final double getY() {
      if (owner.clientCanvas != null && !owner.clientCanvas.getProjection().isIdentity()) {
        Point size = sizeAsPoint(owner.clientCanvas);
        return owner.clientCanvas.toWorldCoordinates(size).y;
      } else {
        return owner.overviewBounds.getY() + owner.overviewBounds.getHeight();
      }
    }

    private static Point sizeAsPoint(Canvas c) {
      return toPoint(c.getViewSize());
    }
  }



  private static final int NONE = 0;
  private KeyboardInputMode commandInputMode;
  @Nonnull
  @Attributes(nullable = false, required = true)
  public final KeyboardInputMode getCommandInputMode() {
    // Lazily created and cached. Building it reads availableCommands, which the constructor fills.
    return (commandInputMode != null) ? commandInputMode : (commandInputMode = createCommandInputMode());
  }

  @Nonnull
  protected KeyboardInputMode createCommandInputMode() {
    KeyboardInputMode hc = new KeyboardInputMode();
    final boolean guard = FeatureFlags.isGuardSet();
    // Adds an executed handler and a can-execute handler for each available command that passes
    // isAvailable. Commands added afterwards are registered by onCommandItemAdded.
    for (ContextUtil c : availableCommands) {
      if(isAvailable(c))
        hc.addHandlers(c, createMoveExecutedListener(this, executedMoveCommandKey), createCanExecuteListener(this, canExecuteMoveCommandKey));
      if (guard) break;
    }
    return hc;
  }

  

  static final Symbol executedMoveCommandKey = Symbol.intern("com.yworks.yfiles.view.input.OverviewInputMode#ExecutedMoveCommand(java.lang.Object,com.yworks.yfiles.view.input.ExecutedRoutedEventArgs)yWorks.Controls.Input.ExecutedRoutedEventArgs");
  
  static ChangeListener.ListenerChain<SnapEvent> createMoveExecutedListener(final OverviewInputMode owner, final Symbol key) {
   return new ChangeListener.ListenerChain<SnapEvent>(owner,key, new ChangeListener<SnapEvent>() {
      @Override
      public void onChanged(Object source,SnapEvent evt) {
        if(key == executedMoveCommandKey)
          owner.onExecutedMove(source, evt); 
        else
          throw new IllegalArgumentException();
      }
    });
  }
  

  static final Symbol canExecuteMoveCommandKey = Symbol.intern("com.yworks.yfiles.view.input.OverviewInputMode#CanExecuteMoveCommand(java.lang.Object,com.yworks.yfiles.view.input.CanExecuteRoutedEventArgs)yWorks.Controls.Input.CanExecuteRoutedEventArgs");

  
  static ChangeListener.ListenerChain<SnapResult> createCanExecuteListener(final OverviewInputMode owner, final Symbol key) {
   return new ChangeListener.ListenerChain<SnapResult>(owner,key, new ChangeListener<SnapResult>() {
      @Override
      public void onChanged(Object source,SnapResult evt) {
        if(key == canExecuteMoveCommandKey)
          owner.onCanExecuteMove(source, evt); 
        else
          throw new IllegalArgumentException();
      }
    });
  }
  

  /**
   * The fixed set of thirteen commands that the overview forwards to the client.
   * onCommandItemAdded and onCommandItemRemoved ignore any command not in this list. The value 20
   * is only the initial capacity.
   */
  private static final ArrayList<ContextUtil> overviewCommands = new ArrayList<>(20);
  static {
    overviewCommands.add(ContextUtil.SCROLL_UP);
    overviewCommands.add(ContextUtil.PAGE_UP);
    overviewCommands.add(ContextUtil.HOME);
    overviewCommands.add(ContextUtil.SCROLL_LEFT);
    overviewCommands.add(ContextUtil.CLICK);
    overviewCommands.add(ContextUtil.ZOOM_IN);
    overviewCommands.add(ContextUtil.ZOOM_OUT);
    overviewCommands.add(ContextUtil.SCROLL_RIGHT);
    overviewCommands.add(ContextUtil.END);
    overviewCommands.add(ContextUtil.SCROLL_DOWN);
    overviewCommands.add(ContextUtil.PAGE_DOWN);
    overviewCommands.add(ContextUtil.SELECT_ALL);
    overviewCommands.add(ContextUtil.DELETE);
  }


  /**
   * Observable, so that changes register or remove command handlers. The constructor fills it
   * before it attaches those handlers, so the first thirteen adds fire no events, and
   * createCommandInputMode registers them instead.
   */
  private ObservableCollection<ContextUtil> availableCommands;
  @Nonnull
  public final Collection<ContextUtil> getAvailableCommands() {
    return availableCommands;
  }


  /**
   * Hook used only by createCommandInputMode to leave commands out. It does not apply to commands
   * added later through availableCommands.
   */
  protected boolean isAvailable(@Nonnull ContextUtil c) {
    return true;
  }

  private void onCommandItemAdded(Object source, ItemEvent<ContextUtil> evt) {
    ContextUtil c = evt.getValue();
    if (overviewCommands.contains(c)) {
      // This call may create the command mode first, and that creation registers every command
      // already in the collection.
      getCommandInputMode().addHandlers(c,createMoveExecutedListener(this, executedMoveCommandKey), createCanExecuteListener(this, canExecuteMoveCommandKey));
    }
  }

  private void onCommandItemRemoved(Object source, ItemEvent<ContextUtil> evt) {
    ContextUtil c = evt.getValue();
    if (overviewCommands.contains(c)) {
      // Removal passes newly created listener chains, so the handlers are found again only as far
      // as the command mode treats those chains as equal to the ones it stored.
      getCommandInputMode().removeHandlers(c, createMoveExecutedListener(this, executedMoveCommandKey), createCanExecuteListener(this, canExecuteMoveCommandKey));
    }
  }

  /**
   * Answers whether a command may run by asking the mapped command against the client canvas, and
   * marks the query handled. Without a client the query is left unhandled, so other handlers can
   * answer it.
   */
  private void onCanExecuteMove(Object source, SnapResult args) {
    final boolean guard = FeatureFlags.isGuardSet();
    if (getClientCanvas() != null) {
      ContextUtil c = args.getCommand();
      // commands are redirected to their counterparts on the client canvas
      mapCommand: {
        // Each command in this group is swapped for its opposite before it is checked on the
        // client: scroll up becomes scroll down, scroll left becomes scroll right, page up becomes
        // page down, and home becomes end.
        if (c == ContextUtil.SCROLL_UP) {
          c = ContextUtil.SCROLL_DOWN;
          if (!guard) {break mapCommand;}
        }
        if (c == ContextUtil.SCROLL_LEFT) {
          c = ContextUtil.SCROLL_RIGHT;
          if (!guard) {break mapCommand;}
        }
        if (c == ContextUtil.PAGE_UP) {
          c = ContextUtil.PAGE_DOWN;
          if (!guard) {break mapCommand;}
        }
        if (c == ContextUtil.HOME) {
          c = ContextUtil.END;
        }
      }
      // The command's argument is passed unchanged. Only the command itself is remapped.
      args.setCanExecute(c.canExecute(args.getArgument(), getClientCanvas()));
      args.setHandled(true);
    }
  }

  /**
   * Runs the remapped command on the client canvas. The event is marked handled only when the
   * client accepts the command.
   */
  private void onExecutedMove(Object source, SnapEvent c) {
    final boolean guard = FeatureFlags.isGuardSet();
    if (getClientCanvas() != null) {
      // Uses the same opposite-command mapping as onCanExecuteMove, so the check and the execution
      // act on the same command.
      ContextUtil cmd = c.getTarget();
      // commands are redirected to their counterparts on the client canvas
      mapCommand: {
        if (cmd == ContextUtil.SCROLL_UP) {
          cmd = ContextUtil.SCROLL_DOWN;
          if (guard) {break mapCommand;}
        }
        if (cmd == ContextUtil.SCROLL_LEFT) {
          cmd = ContextUtil.SCROLL_RIGHT;
          if (guard) {break mapCommand;}
        }
        if (cmd == ContextUtil.PAGE_UP) {
          cmd = ContextUtil.PAGE_DOWN;
          if (guard) {break mapCommand;}
        }
        if (cmd == ContextUtil.HOME) {
          cmd = ContextUtil.END;
        }
      }

      if (cmd.canExecute(c.getPayload(), getClientCanvas())) {
        cmd.execute(c.getPayload(), getClientCanvas());
        c.setHandled(true);
      }
    }
  }



  static final Symbol clientCanvasContentRectChangedKey = Symbol.intern("com.yworks.yfiles.view.input.OverviewInputMode#clientCanvas_ContentRectChanged(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)"); //$NON-NLS-1$
  static final Symbol clientCanvasInvalidatedKey = Symbol.intern("com.yworks.yfiles.view.input.OverviewInputMode#clientCanvas_Invalidated(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)"); //$NON-NLS-1$
  static final Symbol clientCanvasProjectionChangedKey = Symbol.intern("com.yworks.yfiles.view.input.OverviewInputMode#ClientCanvasProjectionChanged(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.ComponentModel.PropertyChangedEventArgs"); //$NON-NLS-1$

  /**
   * The invalidated key leads to the refresh timer, and the content-bounds key leads to
   * onViewportChanged, which refits at once. Any other key throws when an event arrives.
   */
  static ChangeListener.ListenerChain createContentRectListener(final OverviewInputMode owner, final Symbol key) {
   return new ChangeListener.ListenerChain<EventArgs>(owner,key, new ChangeListener<EventArgs>() {
      @Override
      public void onChanged(Object source,EventArgs evt) {
        if(key == clientCanvasInvalidatedKey)
          owner.onClientCanvasInvalidated(source, evt); 
        else if(key == clientCanvasContentRectChangedKey)
          owner.onViewportChanged(source, evt);
        else
          throw new IllegalArgumentException();
      }
    });
  }

  /**
   * A running timer is not restarted, so repeated invalidations do not delay the pending refresh
   * any further.
   */
  private void onClientCanvasInvalidated(Object source, EventArgs evt) {
    if (isEnabled()) {
      if (!invalidationTimer.isRunning()) {
        invalidationTimer.start();
      }
    }
  }

  private void onInvalidationTimerTick(Object source, EventArgs evt) {
    // The timer is reset on both sides of the refresh. A refresh only happens while the mode is
    // installed and a client is set.
    invalidationTimer.reset();
    if (getContext() != null && clientCanvas != null) {
      refreshOverview();
    }
    invalidationTimer.reset();
  }

  /**
   * Gets the canvas whose content and viewport this overview shows.
   */

  @Nullable
  public final Canvas getClientCanvas() {
    return clientCanvas;
  }

  /**
   * Sets the canvas whose content and viewport this overview shows.
   */
  public final void setClientCanvas(@Nullable Canvas clientCanvas) {
    // Setting the same canvas again does nothing. Otherwise the four listeners are moved from the
    // old client to the new one.
    if(this.clientCanvas != clientCanvas){
      if(this.clientCanvas != null){
        this.clientCanvas.removeContentBoundsChangedListener(createContentRectListener(this,clientCanvasContentRectChangedKey));
        this.clientCanvas.removeViewportChangedListener(projectionListener);
        this.clientCanvas.removePrepareListener(createContentRectListener(this,clientCanvasInvalidatedKey));
        this.clientCanvas.removeViewportChangedListener(createProjectionListener(this,clientCanvasProjectionChangedKey));
      }
      this.clientCanvas = clientCanvas;
      if(this.clientCanvas != null){
        if (getCanvas() != null) {
          // The overview canvas takes on the client's projection, so both canvases use the same
          // world coordinates.
          getCanvas().setProjection(this.clientCanvas.getProjection());
        }
        this.clientCanvas.addContentBoundsChangedListener(createContentRectListener(this,clientCanvasContentRectChangedKey));
        this.clientCanvas.addViewportChangedListener(projectionListener);
        this.clientCanvas.addPrepareListener(createContentRectListener(this,clientCanvasInvalidatedKey));
        // Refits the overview to the new content, then copies the client viewport into
        // overviewBounds. Before install, both calls do no more than reset the timer.
        onViewportChanged(this.clientCanvas, null);
        onContentRectChanged(this.clientCanvas, null);
        // Added after the initial sync, so the sync calls above are not answered by a projection
        // update of their own.
        this.clientCanvas.addViewportChangedListener(createProjectionListener(this,clientCanvasProjectionChangedKey));
      }
    }
  }

  /**
   * Wired to client viewport changes through projectionListener. It copies the client viewport
   * into the shared rectangle and refreshes, but only while installed and while a client is set.
   */
  private void onContentRectChanged(Object sender, EventArgs e) {
    if (getContext() != null && clientCanvas != null) {
      Geometry.setFromRect(overviewBounds, clientCanvas.getViewport());
      refreshOverview();
    }
  }

  private void onClientCanvasProjectionChanged(Object sender, EventArgs e) {
    if (getCanvas() != null) {
      // Reads clientCanvas without a check, since this listener is only registered while a client
      // is set.
      getCanvas().setProjection(clientCanvas.getProjection());
      updateViewport();
    }
  }

  public OverviewInputMode() {
    final boolean guard = FeatureFlags.isGuardSet();
    // Start values for the minimum size that uninstall writes back, in case uninstall runs without
    // a matching install.
    savedWidth = DEFAULT_MIN_WIDTH;
    savedHeight = DEFAULT_MIN_HEIGHT;
    setViewportMode(WheelMode.ZOOM);
    setOverviewInsets(new Insets(5.0));
    projectionListener = createProjectionListener( this, clientCanvasViewportChangedKey);
    invalidationTimer = new Timer();
    invalidationTimer.reset();
    // A 300 ms delay for the refresh that follows client invalidations.
    invalidationTimer.setDelay(Duration.ofMillis(300));
    invalidationTimer.addListener(createTimerTickListener(this, invalidationTimerTickKey));

    availableCommands = new ObservableCollection<>();
    // Copies the thirteen default commands before the add and remove handlers are attached, so
    // filling the collection does not register any handlers.
    for (ContextUtil c : overviewCommands) {
      availableCommands.add(c);
      if (guard) {
        return;
      }
      if (guard) break;
    }
    availableCommands.addItemAddedHandler(createCommandChangeListener(this, availableCommandsAddedKey));
    availableCommands.addItemRemovedHandler(createCommandChangeListener(this, availableCommandsRemovedKey));
  }

  @Override
  protected void installModes() {
    // The order of the sub-modes added here is moving, dragging, clicking, then commands.
    super.installModes();
    addInputMode(getMoveInputMode());
    addInputMode(getDragInputMode());
    addInputMode(getClickInputMode());
    addInputMode(getCommandInputMode());
  }

  @Nonnull
  @Attributes(nullable = false, required = true)
  public final ClickInputMode getClickInputMode() {
    return (clickInputMode != null) ? clickInputMode : (clickInputMode = createClickInputMode());
  }

  private ClickInputMode clickInputMode;
  
  static final Symbol canvasMouse2DClickedKey = Symbol.intern("com.yworks.yfiles.view.input.OverviewInputMode#canvas_Mouse2DClicked(java.lang.Object,com.yworks.yfiles.view.input.ClickEventArgs)yWorks.Controls.Input.ClickEventArgs"); //$NON-NLS-1$
  
  static ChangeListener.ListenerChain<ClickEvent> createClickListener(final OverviewInputMode owner, final Symbol key) {
   return new ChangeListener.ListenerChain<ClickEvent>(owner,key, new ChangeListener<ClickEvent>() {
      @Override
      public void onChanged(Object source,ClickEvent evt) {
        if(key == canvasMouse2DClickedKey)
          owner.onClick(source, evt); 
        else
          throw new IllegalArgumentException();
      }
    });
  }
  

  @Nonnull
  protected ClickInputMode createClickInputMode() {
    // Each click on the overview is handled by onClick, which forwards it to the client.
    final ClickInputMode l=new ClickInputMode();
    l.addClickedListener(createClickListener( this, canvasMouse2DClickedKey));
    return l;
  }
  

  private void onClick(Object sender, ClickEvent evt) {
    if (clientCanvas != null) {
      // The click location is passed as it is. It is in world coordinates, which the overview and
      // the client share, so the client acts on the point the user clicked.
      ContextUtil.CLICK.execute(evt.getLocation(), getClientCanvas());
    }
  }

  static final Symbol canvasMouseWheelKey = Symbol.intern("com.yworks.yfiles.view.input.OverviewInputMode#CanvasMouseWheel(java.lang.Object,com.yworks.yfiles.view.Mouse2DEventArgs)yWorks.Controls.Mouse2DEventArgs"); //$NON-NLS-1$
  
  /**
   * Routes wheel events from the overview canvas to onCanvasMouseWheel. Any other key throws when
   * an event arrives.
   */
  static ChangeListener.ListenerChain<KindHolder> createCanvasWheelListener(final OverviewInputMode owner, final Symbol key) {
   return new ChangeListener.ListenerChain<KindHolder>(owner,key, new ChangeListener<KindHolder>() {
      @Override
      public void onChanged(Object source,KindHolder evt) {
        if(key == canvasMouseWheelKey)
          owner.onCanvasMouseWheel(source, evt); 
        else
          throw new IllegalArgumentException();
      }
    });
  }
 

  private void onCanvasMouseWheel(Object sender, KindHolder e) {
    final boolean guard = FeatureFlags.isGuardSet();
    if (getClientCanvas() == null) {return;}

    // The ZOOM and SCROLL bits of the wheel mode are tested one at a time, so a mode can set both.
    final boolean zoom = WheelMode.ZOOM.equals(getViewportMode().and(WheelMode.ZOOM));
    final boolean scroll = WheelMode.SCROLL.equals(getViewportMode().and(WheelMode.SCROLL));
    if (scroll || zoom) {
      // With ONLY_WHEN_FOCUSED set, the wheel is ignored unless the overview canvas has focus.
      if (WheelMode.ONLY_WHEN_FOCUSED.equals(getViewportMode().and(WheelMode.ONLY_WHEN_FOCUSED)) && !getCanvas().hasFocus()) {
        return;
      }
      //first check if we should zoom
      if (zoom && (!scroll || Key.CONTROL.equals(e.getModifiers().and(Key.CONTROL)))) {
        final double wheelAmount = e.getWheelDelta();
        applyZoom: {
          if (wheelAmount > 0) {
            // The factor is the client's wheel zoom factor raised to the wheel amount. For
            // example, a factor of 1.2 and a delta of 2 zoom in by 1.44. Negative amounts use the
            // absolute value with ZOOM_OUT.
            double factor = Math.pow(getClientCanvas().getWheelZoomFactor(), wheelAmount);
            ContextUtil.ZOOM_IN.execute(factor, getClientCanvas());
            if (guard) {break applyZoom;}
          }
          if (wheelAmount < 0) {
            double factor = Math.pow(getClientCanvas().getWheelZoomFactor(), -wheelAmount);
            ContextUtil.ZOOM_OUT.execute(factor, getClientCanvas());
          }
        }
        if (guard) {return;}
      }
      //otherwise just scroll
      getClientCanvas().scrollByWheel(e);
    }
  }

  @Nullable
  public final ViewportLimiter getViewportLimiter() {
    // OverviewHandler reads this only once and then caches the result, so a change made after the
    // first render has no effect on the rectangle already drawn.
    return viewportLimiter;
  }

  public final void setViewportLimiter(@Nullable ViewportLimiter viewportLimiter) {
    this.viewportLimiter = viewportLimiter;
  }

  private ViewportLimiter viewportLimiter;


  /**
   * Determines how mouse wheel events on the overview are applied to the client canvas.
   * The default is {@link WheelMode#ZOOM}.
   */
  @Nonnull
  @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = WheelMode.class, stringValue = "ZOOM")
  public final WheelMode getViewportMode() {
    return viewportMode;
  }

  /**
   * Determines how mouse wheel events on the overview are applied to the client canvas.
   * @see #getViewportMode()
   */
  @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = WheelMode.class, stringValue = "ZOOM")
  public final void setViewportMode(@Nonnull WheelMode viewportMode) {
    this.viewportMode = viewportMode;
  }

  /**
   * The constructor replaces NONE with ZOOM.
   */
  private WheelMode viewportMode = WheelMode.NONE; 

  @Override
  public void install(ToolContext context, ConcurrencyController controller) {
    super.install(context, controller);
    // Adds a group of its own for the rectangle, copies the client projection, and listens to
    // wheel turns. It then saves the wheel mode, the minimum size and the focusable flag, and
    // replaces them. The canvas wheel mode is set to NONE, so the overview canvas does not move
    // itself on wheel turns, and onCanvasMouseWheel handles them instead.
    Canvas c = context.getCanvas();
    // A group of its own in the input mode group shows the viewport representative, which is
    // drawn from the shared overviewBounds instance.
    overviewRenderer = c.getInputModeGroup().addGroup();
    overviewRenderer.addObject(overviewBounds, new OverviewHandler(this));
    if (getClientCanvas() != null) {
      c.setProjection(getClientCanvas().getProjection());
    }

    c.addPointerListener(PointerEventType.WHEEL_TURNED, createCanvasWheelListener(this, canvasMouseWheelKey));

    savedViewportMode = c.getWheelMode();
    savedWidth = c.getMinimumSize().width;
    savedHeight = c.getMinimumSize().height;
    // A minimum size of 31 by 21 pixels lets the overview component shrink below its previous
    // minimum.
    c.setMinimumSize(new Dimension(DEFAULT_MIN_WIDTH, DEFAULT_MIN_HEIGHT));
    c.addComponentListener(canvasResizeListener);
    c.setWheelMode(WheelMode.NONE);
    savedEnabled = c.isFocusable();
    c.setFocusable(false);
  }
  private static final int DEFAULT_MIN_HEIGHT = 21;
  private static final int DEFAULT_MIN_WIDTH = 31;

  @Override
  public void uninstall(ToolContext context) {
    // Must follow install: it discards the renderer group that install created and writes back the
    // three saved canvas settings.
    super.uninstall(context);
    overviewRenderer.removeFromTree();
    overviewRenderer = null;

    Canvas c = context.getCanvas();
    c.setWheelMode(savedViewportMode);
    // Removes a newly created chain, which only matches the one added in install as far as the
    // canvas treats the two chains as equal.
    c.removePointerListener(PointerEventType.WHEEL_TURNED, createCanvasWheelListener(this,canvasMouseWheelKey));
    c.setMinimumSize(new Dimension(savedWidth, savedHeight));
    c.removeComponentListener(canvasResizeListener);
    c.setFocusable(savedEnabled);
  }
  

  /**
   * Refits the overview when both canvases exist. The invalidation timer is reset in every case.
   */
  private void onViewportChanged(Object sender, EventArgs eventArgs) {
    if (getCanvas() != null && clientCanvas != null) {
      updateViewport();
    }
    invalidationTimer.reset();
  }

  /**
   * Gets the insets kept free around the client canvas content in the overview (in view coordinates).
   */
  @Nonnull
  public final Insets getOverviewInsets() {
    // Insets are in view pixels. updateViewport divides them by the zoom when it converts them to
    // world units.
    return overviewInsets;
  }

  /**
   * Sets the insets kept free around the client canvas content in the overview (in view coordinates).
   */
  public final void setOverviewInsets(@Nonnull Insets overviewInsets) {
    this.overviewInsets = overviewInsets;
  }

  private Insets overviewInsets = new Insets();

  /**
   * Brings the overview up to date with the client: its zoom and center follow the client's
   * content, and it repaints.
   */
  private void refreshOverview() {
    // The overview is refitted before it repaints, so the repaint uses the new zoom and center.
    updateViewport();
    getCanvas().repaint();
  }

  /**
   * Fits the overview canvas to the client's content bounds and respects the insets. Without a
   * projection the center is computed directly. Under a projection the inset offsets are measured
   * along projected unit vectors.
   */
  protected void updateViewport() {
        final boolean guard = FeatureFlags.isGuardSet();
        SizeD componentSize = getCanvas().getViewSize();

        final Canvas client = clientCanvas;
        if (client != null && getCanvas() != null) {
            final double leftInset = getOverviewInsets().left;
            final double rightInset = getOverviewInsets().right;
            final double topInset = getOverviewInsets().top;
            final double bottomInset = getOverviewInsets().bottom;
            // Without a projection, the content rect is fitted into the overview minus the
            // insets. The zoom is capped at 1 and floored at MIN_SCALE; the floor stops an empty
            // or zero-sized region from producing a zero or infinite zoom. For example, a 200 by
            // 100 component with insets of 5, showing a 1000 by 400 rect, gives min(190/1000,
            // 90/400) = 0.19.
            if (client.getProjection().isIdentity()) {
                Bounds contentRect=client.getContentBounds();
                final double regionWidth = contentRect.width;
                final double regionHeight = contentRect.height;

                // zoom so that we fill the viewport
                final double zoom = Math.min(1,
                    Math.max(MIN_SCALE, Math.min((componentSize.getWidth() - leftInset - rightInset) / regionWidth,
                            (componentSize.getHeight() - topInset - bottomInset) / regionHeight)));
                getCanvas().setZoom(zoom);
                // set center such that region fills view port
                getCanvas().setCenter(new Point(contentRect.minX + (contentRect.width + (rightInset - leftInset) / zoom) * 0.5d,
                contentRect.minY + (contentRect.height + (bottomInset - topInset) / zoom) * 0.5d));
                if (guard) return;
            }
            Bounds modelBounds = client.getContentBounds();
            final double modelWidth = modelBounds.width;
            final double modelHeight = modelBounds.height;
            // zoom so that we fill the viewport
            double zoom = Math.min(1,
                Math.max(MIN_SCALE, Math.min((componentSize.getWidth() - leftInset - rightInset) / modelWidth,
                        (componentSize.getHeight() - topInset - bottomInset) / modelHeight)));

            // unitX and unitY are the projected world axes per view pixel, obtained by dividing by
            // the zoom. Multiplying them by inset differences gives the world offsets needed to
            // keep the insets on screen.
            Point unitX = Point.divide(Point.subtract(Transform.transform(getCanvas().getProjection(), new Point(1, 0)), Transform.transform(getCanvas().getProjection(), new Point(0, 0))), zoom);
            Point unitY = Point.divide(Point.subtract(Transform.transform(getCanvas().getProjection(), new Point(0, 1)), Transform.transform(getCanvas().getProjection(), new Point(0, 0))), zoom);
            // The projected content center, moved by half the horizontal and half the vertical
            // inset difference, becomes the overview center.
            Point p = Point.subtract(Transform.transform(getCanvas().getProjection(), new Point(modelBounds.minX + modelBounds.width * 0.5d, modelBounds.minY + modelBounds.height * 0.5d)),
                  Point.add(Point.multiply(Point.multiply(unitX, leftInset - rightInset), 0.5d),
                  Point.multiply(Point.multiply(unitY, topInset - bottomInset), 0.5d)));

            getCanvas().setZoom(zoom);
            getCanvas().setCenter(p);
        }
    }



}
