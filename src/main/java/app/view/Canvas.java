package app.view;

import app.binding.Lookup;
import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.SizeD;
import app.geometry.Transform;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.QueryIterable;
import app.view.input.ConcurrencyController;
import app.view.input.InputMode;
import app.view.input.PendingOperation;
import app.view.input.ToolContext;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * The main view: a Swing component that shows the canvas objects of its render tree in world
 * coordinates, with zoom, scroll bars, animated viewport changes, mouse and key dispatch to its
 * input mode, and painting into any graphics for image export and printing.
 * <p>
 * World (model) coordinates map to view coordinates (the pixels of the inner canvas component)
 * by <code>view = (world - viewPoint) * zoom</code>, where the view point is the world location
 * shown at the top left corner.
 */
public class Canvas extends JPanel implements Lookup
{
  /**
   * The event handed to the viewport listeners when an animation moved the view.
   */
  public static final EventArgs VIEW_CHANGED = EventArgs.EMPTY;

  private static final double DEFAULT_MIN_ZOOM = 0.01;
  private static final double DEFAULT_MAX_ZOOM = 100.0;
  private static final int SCROLL_RANGE = 10000;

  /**
   * The flow flag behind the fixed flags that the view classes read under their own names; it
   * stays false.
   */
  private static boolean compatFlow;

  private final TooltipComponent canvasComponent;
  private final JPanel glassPane;
  private final JScrollBar horizontalScrollBar;
  private final JScrollBar verticalScrollBar;
  private final MouseInputHandler mouseHandler;
  private final PathFinder renderTree;
  private final TreePainter treePainter;
  private final CanvasObjectGroup backgroundGroup;
  private final CanvasObjectGroup contentGroup;
  private final CanvasObjectGroup highlightGroup;
  private final CanvasObjectGroup selectionGroup;
  private final CanvasObjectGroup focusGroup;
  private final CanvasObjectGroup inputModeGroup;
  private final CanvasObjectGroup overlayGroup;

  /** Smooth scrolling and zooming of the viewport. */
  final ViewportController2 scrollSupport;

  /** Set while an animation step moves the view, so the move is not taken as a user change. */
  boolean animating;

  /** The area the view may scroll over: the content bounds grown by the visible area. */
  Bounds viewBounds = Bounds.EMPTY;

  private double zoom = 1.0;
  private double minimumZoom = DEFAULT_MIN_ZOOM;
  private double maximumZoom = DEFAULT_MAX_ZOOM;
  private Point viewPoint = Point.ORIGIN;
  private Bounds contentBounds = new Bounds(0, 0, 0, 0);
  private AffineTransform projection = new AffineTransform();
  private int horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
  private int verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
  private int horizontalPrecision = 1;
  private int verticalPrecision = 1;
  private boolean updatingScrollBars;
  private WheelMode wheelMode = WheelMode.ZOOM;
  private double wheelZoomFactor = 1.2;
  private boolean boundsEnforced;
  private BoundsConstraint constrainer;
  private Insets autoDragInsets = new Insets(15, 15, 15, 15);
  private boolean autoDragEnabled = true;
  private Alignment2 animatedViewportChanges = Alignment2.ALL;
  private Duration animationDuration = Duration.ofMillis(300);
  private Duration dragDelay = Duration.ZERO;
  private SizeD dragThreshold = new SizeD(3, 3);
  private SizeD clickThreshold = new SizeD(3, 3);
  private Duration doubleClickTime = Duration.ofMillis(500);
  private double hitTestRadius = 3.0;
  private boolean keyTrackingEnabled = true;
  private ReferenceStrength cacheMode = ReferenceStrength.WEAK;
  private Object overlay;
  private Lookup lookupChain;
  private final TemplateComponentHost templateHost;
  private InputMode inputMode;
  private ToolContext inputModeContext;
  private KindHolder lastEvent;
  private final List<ChangeListener<?>> viewportListeners = new ArrayList<>();
  private final List<ChangeListener<?>> zoomListeners = new ArrayList<>();
  private final List<ChangeListener<?>> contentBoundsListeners = new ArrayList<>();
  private final List<ChangeListener<?>> prepareListeners = new ArrayList<>();
  private final List<ChangeListener<?>> hoverItemListeners = new ArrayList<>();
  private final Map<PointerEventType, List<ChangeListener<?>>> pointerListeners = new HashMap<>();

  public Canvas()
  {
    super(new CanvasLayout());
    renderTree = new PathFinder(this);
    treePainter = new TreePainter(renderTree);
    CanvasObjectGroup root = renderTree.getRoot();
    backgroundGroup = root.addGroup();
    contentGroup = root.addGroup();
    highlightGroup = root.addGroup();
    selectionGroup = root.addGroup();
    focusGroup = root.addGroup();
    inputModeGroup = root.addGroup();
    overlayGroup = root.addGroup();

    glassPane = new JPanel(null);
    glassPane.setOpaque(false);
    canvasComponent = new TooltipComponent(this);
    canvasComponent.setFocusable(true);
    horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, SCROLL_RANGE, 0, SCROLL_RANGE);
    verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, SCROLL_RANGE, 0, SCROLL_RANGE);
    horizontalScrollBar.addAdjustmentListener(e -> onScrollBarMoved());
    verticalScrollBar.addAdjustmentListener(e -> onScrollBarMoved());
    // Components added first lie on top: the glass pane covers the canvas component.
    add(glassPane, CanvasLayout.glassPaneKey);
    add(canvasComponent, CanvasLayout.canvasKey);
    add(horizontalScrollBar, CanvasLayout.horizontalScrollBarKey);
    add(verticalScrollBar, CanvasLayout.verticalScrollBarKey);
    JPanel corner = new JPanel();
    add(corner, CanvasLayout.cornerKey);
    templateHost = new TemplateComponentHost();
    add(templateHost, CanvasLayout.rendererPaneKey);

    scrollSupport = new ViewportController2(this);
    mouseHandler = new MouseInputHandler(this);
    MouseAdapter mouseAdapter = new MouseAdapter()
    {
      @Override public void mousePressed(MouseEvent e) { mouseHandler.mousePressed(e); }
      @Override public void mouseReleased(MouseEvent e) { mouseHandler.mouseReleased(e); }
      // Moves without a pressed button are reported as moves by the drag handler.
      @Override public void mouseMoved(MouseEvent e) { mouseHandler.mouseDragged(e); }
      @Override public void mouseDragged(MouseEvent e) { mouseHandler.mouseDragged(e); }
      @Override public void mouseEntered(MouseEvent e) { mouseHandler.mouseEntered(e); }
      @Override public void mouseExited(MouseEvent e) { mouseHandler.mouseExited(e); }
      @Override public void mouseWheelMoved(MouseWheelEvent e) { mouseHandler.mouseWheelMoved(e); }
    };
    canvasComponent.addMouseListener(mouseAdapter);
    canvasComponent.addMouseMotionListener(mouseAdapter);
    canvasComponent.addMouseWheelListener(mouseAdapter);
    canvasComponent.addKeyListener(new CanvasKeyForwarder(this));
    canvasComponent.addComponentListener(new CanvasResizeForwarder(this));
    updateViewBounds();
  }

  //region flow flags

  // The view classes read these fixed flow flags under their own names; the ones that hold
  // the negation of compatFlow are true.

  static boolean branchFlag() { return !compatFlow; }
  static boolean checkFlagA() { return compatFlow; }
  static boolean checkFlagB() { return !compatFlow; }
  static boolean earlyExit() { return !compatFlow; }
  static boolean flowFlag() { return compatFlow; }
  static boolean isActive() { return !compatFlow; }
  static boolean isAlternateFlow() { return compatFlow; }
  static boolean isBranchGuard() { return !compatFlow; }
  static boolean isCancelled() { return !compatFlow; }
  static boolean isCancelledFast() { return compatFlow; }
  static boolean isCompatMode() { return !compatFlow; }
  static boolean isDefaultFlow() { return !compatFlow; }
  static boolean isDeferredMode() { return !compatFlow; }
  static boolean isDevelopmentMode() { return compatFlow; }
  static boolean isFlowEnabled() { return !compatFlow; }
  static boolean isFlowInverted() { return compatFlow; }
  static boolean isGuardEnabled() { return !compatFlow; }
  static boolean isGuardSet() { return compatFlow; }
  static boolean isLegacyMode() { return !compatFlow; }
  static boolean isLenient() { return compatFlow; }
  static boolean isLocked() { return compatFlow; }
  static boolean isLoopGuard() { return compatFlow; }
  static boolean isMultiStep() { return !compatFlow; }
  static boolean isReady() { return !compatFlow; }
  static boolean isReducedEvents() { return compatFlow; }
  static boolean isReleaseMode() { return !compatFlow; }
  static boolean isRestricted() { return compatFlow; }
  static boolean isSafeMode() { return compatFlow; }
  static boolean isSingleStep() { return compatFlow; }
  static boolean isStrict() { return !compatFlow; }
  static boolean isTraceSet() { return compatFlow; }
  static boolean loopFlag() { return !compatFlow; }
  static boolean primaryGuard() { return compatFlow; }
  static boolean secondaryGuard() { return !compatFlow; }
  static boolean singlePass() { return compatFlow; }

  /**
   * Whether the transform moves no point by a constant offset, as a projection must not.
   */
  static boolean isTranslationFree(@Nonnull AffineTransform transform)
  {
    return transform.getTranslateX() == 0 && transform.getTranslateY() == 0;
  }

  //endregion

  //region zoom and view point

  public final double getZoom()
  {
    return zoom;
  }

  /**
   * Sets the zoom, limited to the minimum and maximum zoom, keeping the world point at the
   * center of the view in place.
   */
  public void setZoom(double value)
  {
    zoomTo(getCenter(), value);
  }

  public final double getMinimumZoom()
  {
    return minimumZoom;
  }

  public final void setMinimumZoom(double value)
  {
    minimumZoom = value;
    if (zoom < value) setZoom(value);
  }

  public final double getMaximumZoom()
  {
    return maximumZoom;
  }

  public final void setMaximumZoom(double value)
  {
    maximumZoom = value;
    if (zoom > value) setZoom(value);
  }

  /**
   * Limits a zoom value to the minimum and maximum zoom of this canvas.
   */
  public final double limitZoom(double value)
  {
    return Math.max(minimumZoom, Math.min(maximumZoom, value));
  }

  /**
   * The world location shown at the top left corner of the view.
   */
  @Nonnull
  public final Point getViewPoint()
  {
    return viewPoint;
  }

  public void setViewPoint(@Nonnull Point value)
  {
    applyViewState(value, zoom);
  }

  /**
   * The world location shown at the center of the view.
   */
  @Nonnull
  public final Point getCenter()
  {
    SizeD size = getViewSize();
    return toWorldCoordinates(new Point(size.width * 0.5, size.height * 0.5));
  }

  public final void setCenter(@Nonnull Point center)
  {
    zoomTo(center, zoom);
  }

  /**
   * Zooms to the given zoom (limited to the allowed range) so that the given world point lies at
   * the center of the view.
   */
  public final void zoomTo(@Nonnull Point center, double zoomValue)
  {
    double z = limitZoom(zoomValue);
    SizeD size = getViewSize();
    applyViewState(new Point(center.x - size.width * 0.5 / z, center.y - size.height * 0.5 / z), z);
  }

  /**
   * Zooms and scrolls so that the given world rectangle fills the view, centered.
   */
  public final void zoomTo(@Nonnull Bounds bounds)
  {
    SizeD size = getViewSize();
    double z = zoom;
    if (bounds.width > 0 && bounds.height > 0 && size.width > 0 && size.height > 0)
    {
      z = Math.min(size.width / bounds.width, size.height / bounds.height);
    }
    zoomTo(new Point(bounds.minX + bounds.width * 0.5, bounds.minY + bounds.height * 0.5), z);
  }

  /**
   * Zooms and scrolls so that the content bounds fill the view.
   */
  public final void fitContent()
  {
    zoomTo(getContentBounds());
  }

  /**
   * Centers the view on the given world point at the given zoom; the viewport controller ends its
   * moves here.
   */
  final void applyView(@Nonnull Point center, double zoomValue)
  {
    zoomTo(center, zoomValue);
  }

  /**
   * The offset of a view location at the given zoom: the world distance of the view location
   * from the top left corner, added to the given world offset when there is one.
   */
  @Nonnull
  final Point computeOffset(@Nonnull Point viewLocation, @Nullable Point offset, double zoomValue)
  {
    Point p = Point.divide(viewLocation, zoomValue);
    return offset != null ? Point.add(offset, p) : p;
  }

  /**
   * The duration of an animated viewport change: zero when the alignment type is not animated
   * or nothing would move, else the animation duration.
   */
  @Nonnull
  final Duration computeDuration(@Nonnull Point target, double zoomValue, @Nonnull Alignment2 alignment)
  {
    if (!isAnimated(alignment)) return Duration.ZERO;
    Point current = Point.multiply(Point.add(viewPoint, viewPoint), zoom);
    boolean moves = target.distance(current) >= 1.0 || Math.abs(zoomValue - zoom) * 100 >= zoom;
    return moves ? animationDuration : Duration.ZERO;
  }

  private void applyViewState(@Nonnull Point newViewPoint, double newZoom)
  {
    boolean zoomChanged = newZoom != zoom;
    if (!zoomChanged && Point.equalTo(newViewPoint, viewPoint))
    {
      return;
    }
    zoom = newZoom;
    viewPoint = newViewPoint;
    updateViewBounds();
    if (zoomChanged)
    {
      fire(zoomListeners, EventArgs.EMPTY);
    }
    fireViewChanged(EventArgs.EMPTY);
    revalidate();
    repaint();
  }

  /**
   * Tells the viewport listeners that the view moved or zoomed.
   */
  final void fireViewChanged(@Nonnull EventArgs args)
  {
    fire(viewportListeners, args);
  }

  //endregion

  //region coordinates

  /**
   * The transform from world to view coordinates (projection, then translation and zoom).
   */
  @Nonnull
  public final AffineTransform getViewTransform()
  {
    AffineTransform t = new AffineTransform(zoom, 0, 0, zoom, -viewPoint.x * zoom, -viewPoint.y * zoom);
    t.concatenate(projection);
    return t;
  }

  /**
   * The transform from view to device pixels; Swing paints in view pixels, so it is the
   * identity.
   */
  @Nonnull
  public final AffineTransform getDeviceTransform()
  {
    return new AffineTransform();
  }

  @Nonnull
  public final AffineTransform getProjection()
  {
    return new AffineTransform(projection);
  }

  public final void setProjection(@Nonnull AffineTransform value)
  {
    Point center = getCenter();
    projection = new AffineTransform(value);
    zoomTo(center, zoom);
    repaint();
  }

  @Nonnull
  public final Point toViewCoordinates(@Nonnull Point world)
  {
    return Transform.transform(getViewTransform(), world);
  }

  @Nonnull
  public final Point toWorldCoordinates(@Nonnull Point view)
  {
    return Transform.transform(Transform.invert(getViewTransform()), view);
  }

  @Nonnull
  public final Point toDeviceCoordinates(@Nonnull Point world)
  {
    return toViewCoordinates(world);
  }

  /**
   * World coordinates scaled by the zoom, without the translation of the view point.
   */
  @Nonnull
  public final Point worldToIntermediateCoordinates(@Nonnull Point world)
  {
    return Point.multiply(world, zoom);
  }

  @Nonnull
  public final Point viewToIntermediateCoordinates(@Nonnull Point view)
  {
    return worldToIntermediateCoordinates(toWorldCoordinates(view));
  }

  /**
   * Whether a world distance maps to the view by the zoom alone, that is the projection neither
   * rotates nor shears.
   */
  final boolean isAxisAligned()
  {
    return (projection.getType() & (AffineTransform.TYPE_GENERAL_ROTATION | AffineTransform.TYPE_QUADRANT_ROTATION
        | AffineTransform.TYPE_GENERAL_TRANSFORM)) == 0;
  }

  final double getDragScale()
  {
    return zoom;
  }

  @Nonnull
  final Point toModelDelta(@Nonnull Point world)
  {
    return toViewCoordinates(world);
  }

  /**
   * The size of the view in pixels.
   */
  @Nonnull
  public final SizeD getViewSize()
  {
    return new SizeD(canvasComponent.getWidth(), canvasComponent.getHeight());
  }

  /**
   * The visible world area.
   */
  @Nonnull
  public final Bounds getViewport()
  {
    SizeD size = getViewSize();
    Point p1 = toWorldCoordinates(Point.ORIGIN);
    Point p2 = toWorldCoordinates(new Point(size.width, size.height));
    return new Bounds(p1, p2);
  }

  @Nonnull
  public final Bounds getContentBounds()
  {
    return contentBounds;
  }

  /**
   * Sets the world area that the scroll bars cover.
   */
  public final void setContentBounds(@Nonnull Bounds value)
  {
    if (!value.equals(contentBounds))
    {
      contentBounds = value;
      updateViewBounds();
      fire(contentBoundsListeners, EventArgs.EMPTY);
      revalidate();
      prepareLayout();
    }
  }

  private void updateViewBounds()
  {
    Bounds viewport = getViewport();
    viewBounds = contentBounds.isEmpty() ? viewport : Bounds.unionOf(contentBounds, viewport);
  }

  /**
   * The constraint that keeps viewport moves inside the allowed area; by default it has no
   * limit and keeps every rectangle as it is.
   */
  @Nonnull
  public final BoundsConstraint getConstrainer()
  {
    if (constrainer == null) constrainer = new BoundsConstraint();
    return constrainer;
  }

  public final void setConstrainer(@Nonnull BoundsConstraint value)
  {
    constrainer = value;
  }

  /**
   * Whether the canvas itself keeps the view inside its bounds, so the constrainer is not asked.
   */
  public final boolean isBoundsEnforced()
  {
    return boundsEnforced;
  }

  public final void setBoundsEnforced(boolean value)
  {
    boundsEnforced = value;
  }

  /**
   * Clamps a world rectangle that is shown in a view of the given size at the given zoom to the
   * size that zoom allows, keeping its center; the insets are left free around it.
   */
  @Nonnull
  static Bounds clampBounds(@Nonnull Bounds rect, @Nonnull SizeD viewSize, @Nonnull Insets insets, double zoomValue)
  {
    if (zoomValue <= 0 || Double.isInfinite(zoomValue) || Double.isNaN(zoomValue)) return rect;
    double width = Math.max(rect.width, (viewSize.width - insets.left - insets.right) / zoomValue);
    double height = Math.max(rect.height, (viewSize.height - insets.top - insets.bottom) / zoomValue);
    return Bounds.fromCenter(new Point(rect.minX + rect.width * 0.5, rect.minY + rect.height * 0.5), new SizeD(width, height));
  }

  //endregion

  //region scroll bars and layout

  public final int getHorizontalScrollBarPolicy()
  {
    return horizontalScrollBarPolicy;
  }

  public final void setHorizontalScrollBarPolicy(int value)
  {
    horizontalScrollBarPolicy = value;
    revalidate();
  }

  public final int getVerticalScrollBarPolicy()
  {
    return verticalScrollBarPolicy;
  }

  public final void setVerticalScrollBarPolicy(int value)
  {
    verticalScrollBarPolicy = value;
    revalidate();
  }

  /**
   * The number of scroll bar units per view pixel along x.
   */
  public final int getHorizontalPrecision()
  {
    return horizontalPrecision;
  }

  public final void setHorizontalPrecision(int value)
  {
    horizontalPrecision = Math.max(1, value);
    prepareLayout();
  }

  public final int getVerticalPrecision()
  {
    return verticalPrecision;
  }

  public final void setVerticalPrecision(int value)
  {
    verticalPrecision = Math.max(1, value);
    prepareLayout();
  }

  /**
   * Brings the scroll bars in line with the scroll area and the visible area; the layout calls
   * it before it places the components.
   */
  final void prepareLayout()
  {
    updateViewBounds();
    Bounds viewport = getViewport();
    updatingScrollBars = true;
    try
    {
      double px = zoom * horizontalPrecision;
      double py = zoom * verticalPrecision;
      horizontalScrollBar.setValues((int) Math.round((viewport.minX - viewBounds.minX) * px),
          (int) Math.round(viewport.width * px), 0, (int) Math.round(viewBounds.width * px));
      verticalScrollBar.setValues((int) Math.round((viewport.minY - viewBounds.minY) * py),
          (int) Math.round(viewport.height * py), 0, (int) Math.round(viewBounds.height * py));
      horizontalScrollBar.setUnitIncrement(10 * horizontalPrecision);
      verticalScrollBar.setUnitIncrement(10 * verticalPrecision);
    }
    finally
    {
      updatingScrollBars = false;
    }
  }

  private void onScrollBarMoved()
  {
    if (updatingScrollBars) return;
    double x = viewBounds.minX + horizontalScrollBar.getValue() / (zoom * horizontalPrecision);
    double y = viewBounds.minY + verticalScrollBar.getValue() / (zoom * verticalPrecision);
    applyViewState(new Point(x, y), zoom);
  }

  /**
   * Called when the canvas component was resized.
   */
  void handleResize(@Nonnull EventArgs args)
  {
    updateViewBounds();
    prepareLayout();
    fireViewChanged(args);
  }

  //endregion

  //region render tree

  @Nonnull
  public final CanvasObjectGroup getRootGroup()
  {
    return renderTree.getRoot();
  }

  @Nonnull
  public final CanvasObjectGroup getBackgroundGroup()
  {
    return backgroundGroup;
  }

  @Nonnull
  public final CanvasObjectGroup getContentGroup()
  {
    return contentGroup;
  }

  @Nonnull
  public final CanvasObjectGroup getHighlightGroup()
  {
    return highlightGroup;
  }

  @Nonnull
  public final CanvasObjectGroup getSelectionGroup()
  {
    return selectionGroup;
  }

  @Nonnull
  public final CanvasObjectGroup getFocusGroup()
  {
    return focusGroup;
  }

  @Nonnull
  public final CanvasObjectGroup getInputModeGroup()
  {
    return inputModeGroup;
  }

  @Nonnull
  public final CanvasObjectGroup getOverlayGroup()
  {
    return overlayGroup;
  }

  @Nonnull
  final PathFinder getRenderTree()
  {
    return renderTree;
  }

  /**
   * Whether painters created for canvas objects are kept between paints, and how strongly.
   */
  @Nonnull
  public final ReferenceStrength getCacheMode()
  {
    return cacheMode;
  }

  public final void setCacheMode(@Nonnull ReferenceStrength value)
  {
    cacheMode = value;
  }

  /**
   * The render context of the current view: the zoom, the view transform and this canvas.
   */
  @Nonnull
  public final RenderContext createRenderContext()
  {
    return new ViewTransformContext(this);
  }

  /**
   * The scale context of the current view: its zoom and the device scale.
   */
  @Nonnull
  public final Viewport getRenderContext()
  {
    return new ScaleContext(this, zoom, 1.0);
  }

  /**
   * A painter that paints the visible objects of the render tree in the given context.
   */
  @Nonnull
  public final Painter getPainter(@Nonnull RenderContext context)
  {
    return (ctx, g) -> treePainter.paintTree(ctx, g);
  }

  /**
   * Paints the render tree into the graphics of the canvas component, in world coordinates.
   */
  final void paintContent(@Nonnull Graphics2D g)
  {
    onUpdate();
    // The canvas component paints nothing itself, so the background is filled here first.
    if (isOpaque() && getBackground() != null)
    {
      g.setColor(getBackground());
      g.fillRect(0, 0, canvasComponent.getWidth(), canvasComponent.getHeight());
    }
    // The prepare listeners may replace the context (a bridge renderer wraps it, for example).
    ContextHolder holder = new ContextHolder(createRenderContext());
    fire(prepareListeners, holder);
    RenderContext context = holder.getContext();
    g.transform(context.getPaintTransform());
    getPainter(context).paint(context, g);
  }

  /**
   * Called before each paint of the view; subclasses refresh what they show here.
   */
  protected void onUpdate()
  {
    renderTree.releasePending();
  }

  /**
   * A text shown over the content, or null.
   */
  @Nullable
  public final Object getOverlay()
  {
    return overlay;
  }

  public final void setOverlay(@Nullable Object value)
  {
    overlay = value;
    repaint();
  }

  //endregion

  //region lookup

  /**
   * Finds this canvas and its parts, then asks the lookup set by {@link #setLookup}.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <TLookup> TLookup lookup(@Nonnull Class<TLookup> type)
  {
    if (type.isInstance(this)) return (TLookup) this;
    if (type == TemplateComponentHost.class)
    {
      return (TLookup) templateHost;
    }
    if (type == ViewportController2.class) return (TLookup) scrollSupport;
    if (type == InputMode.class) return (TLookup) inputMode;
    return lookupChain != null ? lookupChain.lookup(type) : null;
  }

  public final void setLookup(@Nullable Lookup value)
  {
    lookupChain = value;
  }

  //endregion

  //region input

  @Nullable
  public final InputMode getCurrentInputMode()
  {
    return inputMode;
  }

  /**
   * Detaches the current input mode and attaches the given one, which may be null.
   */
  public void setCurrentInputMode(@Nullable InputMode value)
  {
    if (value == inputMode) return;
    InputMode old = inputMode;
    if (old != null)
    {
      old.detach(inputModeContext);
      inputMode = null;
      inputModeContext = null;
      onInputModeDetached(old);
    }
    inputMode = value;
    if (value != null)
    {
      inputModeContext = ToolContext.createForOwner(this, value);
      value.attach(inputModeContext, new ConcurrencyController(value));
      onInputModeAttached(value);
    }
  }

  /**
   * The context the current input mode works in; without an input mode, a context of this canvas
   * alone.
   */
  @Nonnull
  public final ToolContext getInputModeContext()
  {
    if (inputModeContext == null)
    {
      inputModeContext = ToolContext.createDefaultForOwner(this);
    }
    return inputModeContext;
  }

  /**
   * The visible canvas objects hit at the given world location, topmost first.
   */
  @Nonnull
  public final QueryIterable<CanvasObject> hitObjectsAt(@Nonnull Point location)
  {
    return treePainter.createIterator(location, getInputModeContext(), getRootGroup(), null);
  }

  /**
   * The visible canvas objects of the group hit at the given world location that pass the filter
   * (all when it is null), topmost first.
   */
  @Nonnull
  public final QueryIterable<CanvasObject> hitObjectsAt(@Nonnull Point location, @Nonnull CanvasObjectGroup group,
      @Nullable java.util.function.Predicate<CanvasObject> filter)
  {
    return treePainter.createIterator(location, getInputModeContext(), group, filter);
  }

  /** Called after an input mode was attached. */
  void onInputModeAttached(@Nonnull InputMode newMode)
  {
    repaint();
  }

  /** Called after an input mode was detached. */
  void onInputModeDetached(@Nonnull InputMode oldMode)
  {
    canvasComponent.setCursor(null);
    repaint();
  }

  /**
   * The cursor shown for the cursor an input mode asks for; subclasses may replace it.
   */
  @Nullable
  protected Cursor adjustCursor(@Nullable Cursor baseCursor)
  {
    return baseCursor;
  }

  @Override
  public void setCursor(Cursor cursor)
  {
    if (canvasComponent != null)
    {
      canvasComponent.setCursor(adjustCursor(cursor));
    }
  }

  @Nonnull
  public final WheelMode getWheelMode()
  {
    return wheelMode;
  }

  public final void setWheelMode(@Nonnull WheelMode value)
  {
    wheelMode = value;
  }

  private boolean hasWheelMode(@Nonnull WheelMode flag)
  {
    return (wheelMode.getValue() & flag.getValue()) == flag.getValue();
  }

  public final double getWheelZoomFactor()
  {
    return wheelZoomFactor;
  }

  public final void setWheelZoomFactor(double value)
  {
    wheelZoomFactor = value;
  }

  /**
   * The viewport change types (as flags) that run animated.
   */
  @Nonnull
  public final Alignment2 getAnimatedViewportChanges()
  {
    return animatedViewportChanges;
  }

  public final void setAnimatedViewportChanges(@Nonnull Alignment2 value)
  {
    animatedViewportChanges = value;
  }

  /**
   * Whether viewport changes of the given type run animated: the type is among the animated
   * changes and the animation duration is not zero.
   */
  public final boolean isAnimated(@Nonnull Alignment2 type)
  {
    return (animatedViewportChanges.getValue() & type.getValue()) != 0 && !animationDuration.isZero();
  }

  @Nonnull
  public final Duration getAnimationDuration()
  {
    return animationDuration;
  }

  public final void setAnimationDuration(@Nonnull Duration value)
  {
    animationDuration = value;
  }

  @Nonnull
  public final Insets getAutoDragInsets()
  {
    return autoDragInsets;
  }

  public final void setAutoDragInsets(@Nonnull Insets value)
  {
    autoDragInsets = value;
  }

  public final boolean isAutoDragEnabled()
  {
    return autoDragEnabled;
  }

  public final void setAutoDragEnabled(boolean value)
  {
    autoDragEnabled = value;
  }

  @Nonnull
  public final Duration getDragDelay()
  {
    return dragDelay;
  }

  public final void setDragDelay(@Nonnull Duration value)
  {
    dragDelay = value;
  }

  /** The distance in view pixels a pressed pointer moves before a drag starts. */
  @Nonnull
  public final SizeD getDragThreshold()
  {
    return dragThreshold;
  }

  public final void setDragThreshold(@Nonnull SizeD value)
  {
    dragThreshold = value;
  }

  /** The distance in view pixels a pointer may move between press and release of a click. */
  @Nonnull
  public final SizeD getClickThreshold()
  {
    return clickThreshold;
  }

  public final void setClickThreshold(@Nonnull SizeD value)
  {
    clickThreshold = value;
  }

  @Nonnull
  public final Duration getDoubleClickTime()
  {
    return doubleClickTime;
  }

  public final void setDoubleClickTime(@Nonnull Duration value)
  {
    doubleClickTime = value;
  }

  /** The radius in view pixels within which a pointer hits an item. */
  public final double getHitTestRadius()
  {
    return hitTestRadius;
  }

  public final void setHitTestRadius(double value)
  {
    hitTestRadius = value;
  }

  /**
   * Whether a held modifier key reaches the input mode once only while the key repeats (the
   * default), rather than with every repeat.
   */
  public final boolean isKeyTrackingEnabled()
  {
    return keyTrackingEnabled;
  }

  public final void setKeyTrackingEnabled(boolean value)
  {
    keyTrackingEnabled = value;
  }

  /** The last pointer event, or null before the first one. */
  @Nullable
  public final KindHolder getLastEventArgs()
  {
    return lastEvent;
  }

  /** The world location of the last pointer event. */
  @Nonnull
  public final Point getLastEventLocation()
  {
    return lastEvent != null ? lastEvent.getLocation() : getCenter();
  }

  public final void addPointerListener(@Nonnull PointerEventType type, @Nonnull ChangeListener<KindHolder> listener)
  {
    pointerListeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
  }

  public final void removePointerListener(@Nonnull PointerEventType type, @Nonnull ChangeListener<KindHolder> listener)
  {
    List<ChangeListener<?>> list = pointerListeners.get(type);
    if (list != null) list.remove(listener);
  }

  /**
   * Adds a listener that is asked for the tool tip of the item under the resting pointer; the
   * first one that sets a label on the operation gives the text.
   */
  public final void addHoverItemListener(@Nonnull ChangeListener<PendingOperation> listener)
  {
    hoverItemListeners.add(listener);
  }

  public final void removeHoverItemListener(@Nonnull ChangeListener<PendingOperation> listener)
  {
    hoverItemListeners.remove(listener);
  }

  /**
   * The tool tip where the pointer rests (event in view coordinates): the label the hover item
   * listeners set for that world location, else the component's own tool tip.
   */
  @Override
  public String getToolTipText(MouseEvent event)
  {
    if (!hoverItemListeners.isEmpty())
    {
      PendingOperation operation = new PendingOperation(getInputModeContext(), toWorldCoordinates(new Point(event.getX(), event.getY())));
      fire(hoverItemListeners, operation);
      if (operation.isDone())
      {
        return operation.getLabel();
      }
    }
    return super.getToolTipText(event);
  }

  public final void addViewportChangedListener(@Nonnull ChangeListener<?> listener)
  {
    viewportListeners.add(listener);
  }

  public final void removeViewportChangedListener(@Nonnull ChangeListener<?> listener)
  {
    viewportListeners.remove(listener);
  }

  public final void addZoomChangedListener(@Nonnull ChangeListener<?> listener)
  {
    zoomListeners.add(listener);
  }

  public final void removeZoomChangedListener(@Nonnull ChangeListener<?> listener)
  {
    zoomListeners.remove(listener);
  }

  /**
   * Adds a listener that is told before each paint, with the render context it may replace.
   */
  public final void addPrepareListener(@Nonnull ChangeListener<ContextHolder> listener)
  {
    prepareListeners.add(listener);
  }

  public final void removePrepareListener(@Nonnull ChangeListener<ContextHolder> listener)
  {
    prepareListeners.remove(listener);
  }

  public final void addContentBoundsChangedListener(@Nonnull ChangeListener<?> listener)
  {
    contentBoundsListeners.add(listener);
  }

  public final void removeContentBoundsChangedListener(@Nonnull ChangeListener<?> listener)
  {
    contentBoundsListeners.remove(listener);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void fire(@Nonnull List<ChangeListener<?>> listeners, @Nonnull EventArgs args)
  {
    for (ChangeListener listener : new ArrayList<>(listeners))
    {
      listener.onChanged(this, args);
    }
  }

  private void dispatch(@Nonnull PointerEventType type, @Nonnull KindHolder event)
  {
    lastEvent = event;
    List<ChangeListener<?>> list = pointerListeners.get(type);
    if (list != null) fire(list, event);
  }

  final void dispatchPressed(@Nonnull KindHolder event) { dispatch(PointerEventType.PRESSED, event); }

  final void dispatchReleased(@Nonnull KindHolder event) { dispatch(PointerEventType.RELEASED, event); }

  final void dispatchClicked(@Nonnull KindHolder event) { dispatch(PointerEventType.CLICKED, event); }

  final void dispatchMoved(@Nonnull KindHolder event) { dispatch(PointerEventType.MOVED, event); }

  final void dispatchDragged(@Nonnull KindHolder event) { dispatch(PointerEventType.DRAGGED, event); }

  final void dispatchEntered(@Nonnull KindHolder event) { dispatch(PointerEventType.ENTERED, event); }

  final void dispatchExited(@Nonnull KindHolder event) { dispatch(PointerEventType.EXITED, event); }

  final void dispatchCaptureLost(@Nonnull KindHolder event) { dispatch(PointerEventType.LOST_CAPTURE, event); }

  /**
   * Hands a wheel event to the wheel listeners; unless one of them handles the wheel, the wheel
   * mode zooms at the pointer or scrolls the view.
   */
  final void dispatchWheel(@Nonnull KindHolder event)
  {
    dispatch(PointerEventType.WHEEL_TURNED, event);
    if (hasWheelMode(WheelMode.ONLY_WHEN_FOCUSED) && !canvasComponent.hasFocus())
    {
      return;
    }
    double delta = event.getWheelDelta();
    if (delta == 0) return;
    if (hasWheelMode(WheelMode.ZOOM))
    {
      Point location = event.getLocation();
      double z = limitZoom(zoom * Math.pow(wheelZoomFactor, delta));
      // Keeps the world point under the pointer in place.
      Point view = toViewCoordinates(location);
      applyViewState(new Point(location.x - view.x / z, location.y - view.y / z), z);
    }
    else if (hasWheelMode(WheelMode.SCROLL))
    {
      scrollByWheel(event);
    }
  }

  /**
   * Scrolls the view up or down by the turn of a wheel event.
   */
  public final void scrollByWheel(@Nonnull KindHolder event)
  {
    double amount = -event.getWheelDelta() * 20 * Math.max(1, event.getScrollUnits()) / zoom;
    scrollSupport.scrollBy(0, amount, false, Alignment2.MOUSE_WHEEL_SCROLL);
  }

  /**
   * Called when a modifier key changed while the pointer rests; resends the pointer location.
   */
  final void onModifiersChanged(@Nonnull Key changed)
  {
    mouseHandler.onDragInput(changed);
  }

  void handleKeyTyped(@Nonnull KeyEvent e)
  {
    for (KeyListener l : getKeyListeners()) l.keyTyped(e);
  }

  void handleKeyPressed(@Nonnull KeyEvent e)
  {
    mouseHandler.keyPressed(e);
    for (KeyListener l : getKeyListeners()) l.keyPressed(e);
  }

  void handleKeyReleased(@Nonnull KeyEvent e)
  {
    mouseHandler.keyReleased(e);
    for (KeyListener l : getKeyListeners()) l.keyReleased(e);
  }

  /**
   * Asks for the keyboard focus for the canvas component, which receives the key events.
   */
  @Override
  public boolean requestFocusInWindow()
  {
    return canvasComponent.requestFocusInWindow();
  }

  @Override
  public boolean hasFocus()
  {
    return canvasComponent.hasFocus();
  }

  /**
   * The component that paints the view and receives the pointer and key events.
   */
  @Nonnull
  public final javax.swing.JComponent getCanvasComponent()
  {
    return canvasComponent;
  }

  /**
   * Repaints the part of the view that shows the given world area.
   */
  public final void repaint(@Nonnull Bounds world)
  {
    Point p1 = toViewCoordinates(world.getPoint());
    Point p2 = toViewCoordinates(new Point(world.minX + world.width, world.minY + world.height));
    Rectangle r = new Rectangle((int) Math.floor(Math.min(p1.x, p2.x)) - 1, (int) Math.floor(Math.min(p1.y, p2.y)) - 1,
        (int) Math.ceil(Math.abs(p2.x - p1.x)) + 2, (int) Math.ceil(Math.abs(p2.y - p1.y)) + 2);
    canvasComponent.repaint(r);
  }

  @Override
  public void repaint()
  {
    super.repaint();
    if (canvasComponent != null) canvasComponent.repaint();
  }

  //endregion

  //region drop targets

  private final List<java.awt.dnd.DropTargetListener> dropTargetListeners = new ArrayList<>();
  private java.awt.dnd.DropTarget dropTarget;

  /**
   * Adds a listener for drag and drop onto the view. The listeners share one drop target on the
   * view's component and are told in the order they were added.
   */
  public final void addDropTargetListener(@Nonnull java.awt.dnd.DropTargetListener listener)
  {
    dropTargetListeners.add(listener);
    if (dropTarget == null && !java.awt.GraphicsEnvironment.isHeadless())
    {
      dropTarget = new java.awt.dnd.DropTarget(canvasComponent, new DropTargetMulticaster());
    }
  }

  public final void removeDropTargetListener(@Nonnull java.awt.dnd.DropTargetListener listener)
  {
    dropTargetListeners.remove(listener);
  }

  /** The drop target listeners, in the order they were added (a copy). */
  @Nonnull
  public final java.awt.dnd.DropTargetListener[] getDropTargetListeners()
  {
    return dropTargetListeners.toArray(new java.awt.dnd.DropTargetListener[0]);
  }

  /** Forwards each drop target event to every listener of the view. */
  private final class DropTargetMulticaster implements java.awt.dnd.DropTargetListener
  {
    @Override
    public void dragEnter(java.awt.dnd.DropTargetDragEvent e)
    {
      for (java.awt.dnd.DropTargetListener l : getDropTargetListeners()) l.dragEnter(e);
    }

    @Override
    public void dragOver(java.awt.dnd.DropTargetDragEvent e)
    {
      for (java.awt.dnd.DropTargetListener l : getDropTargetListeners()) l.dragOver(e);
    }

    @Override
    public void dropActionChanged(java.awt.dnd.DropTargetDragEvent e)
    {
      for (java.awt.dnd.DropTargetListener l : getDropTargetListeners()) l.dropActionChanged(e);
    }

    @Override
    public void dragExit(java.awt.dnd.DropTargetEvent e)
    {
      for (java.awt.dnd.DropTargetListener l : getDropTargetListeners()) l.dragExit(e);
    }

    @Override
    public void drop(java.awt.dnd.DropTargetDropEvent e)
    {
      for (java.awt.dnd.DropTargetListener l : getDropTargetListeners()) l.drop(e);
    }
  }

  //endregion

  @Override
  public String toString()
  {
    return "Canvas[zoom=" + zoom + ", viewPoint=" + viewPoint + "]";
  }
}
