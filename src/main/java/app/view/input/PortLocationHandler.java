/*
 * Moves a port during a pointer gesture within its current location model. attach records the
 * port's original model parameter and, when a graph is found, swaps in a point-based parameter
 * built from snapOffset. Each updateBounds moves snapOffset to the location of the model's closest
 * parameter for the pointer. attachBounds puts the original parameter and bends back, while
 * transformBounds applies the last parameter found and commits the bends; both clear the gesture
 * state, so attach must run again before the next update. When the input mode is an initializing
 * DrawContext, a listener forwards snap results to the port's ResizeListener.
 */
package app.view.input;

import java.awt.Cursor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.ControlFlags;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.PortBendAdjuster;
import app.diagram.ports.location.Constants;
import app.diagram.ports.location.Overlay;
import app.diagram.ports.location.OverlayFactory;
import app.diagram.ports.location.PointLocationModel;
import app.geometry.AnchorLocation;
import app.geometry.GeoPoint;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.ChangeListener;
import app.util.Symbol;

public class PortLocationHandler implements Handle {

  @Nonnull
  private final Endpoint2 endpoint;

  @Nullable
  private Graph graph;
  private Constraint mode = Constraint.DEFAULT.combine(Constraint.VARIANT);
  private Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
  private OverlayFactory hitInfo;
  private Overlay startContext;
  /**
   * Non-null only between attach and the end of a gesture, and only when a graph was found. The
   * temporary parameter is created from this object, and updateBounds writes new locations into it
   * rather than replacing it.
   */
  private GeoPoint snapOffset;

  private Overlay currentContext;
  @Nullable
  private ResizeListener snapService;
  @Nullable
  private PortBendAdjuster snapState;

  @Nullable
  private DrawContext collector;
  /**
   * Holds the port location at gesture start (set in setupSnap) or after transformBounds;
   * onSnapResult offsets it by each event's span.
   */
  private Point lastPoint = new Point();
  static final Symbol COLLECT_SNAP_RESULTS =
      Symbol.intern("com.yworks.yfiles.view.input.PortLocationModelParameterHandle#"
          + "CollectSnapResults(java.lang.Object,com.yworks.yfiles.view.input."
          + "CollectSnapResultsEventArgs)yWorks.Controls.Input.CollectSnapResultsEventArgs");

  public PortLocationHandler(@Nonnull Endpoint2 port) {
    this.endpoint = port;
  }

  /**
   * Gets the location of the port.
   */
  @Override
  public final AnchorLocation getLayout() {
    // During a gesture with a graph this returns the moving snapOffset; otherwise it builds a
    // vector from the port's current location on each call.
    return snapOffset != null ? snapOffset : Point.vectorOf(ControlFlags.getPortLocation(endpoint));
  }

  /**
   * Gets the port this handle is for.
   * @see #getLayout()
   */
  @Nonnull
  protected final Endpoint2 getTarget() {
    return endpoint;
  }

  @Override
  public void attach(ToolContext context) {
    // The model comes from the original parameter, so closest-parameter searches stay within that
    // model even after the port is switched to a point-based parameter.
    this.hitInfo = endpoint.getLocationParameter().getModel();
    graph = createRenderer(context);
    this.startContext = endpoint.getLocationParameter();
    this.currentContext = this.startContext;
    ItemVisitor visitor = context.lookup(ItemVisitor.class);
    if (visitor != null) {
      visitor.visit(endpoint);
    }
    // setupSnap must run before the swap below, because getCollectKind inspects the port's
    // location parameter, which afterward would be the temporary point parameter.
    this.setupSnap(context);
    if (graph != null) {
      // The port is put on a point-based parameter at its current location, so updateBounds can
      // position it by writing into snapOffset.
      this.snapOffset = new GeoPoint(0.0, 0.0);
      PointUtils.setLocation(snapOffset, ControlFlags.getPortLocation(endpoint));
      detach(graph, endpoint, PointLocationModel.INSTANCE.createParameter(this.snapOffset));
    } else {
      this.snapOffset = null;
    }
    this.snapState = PortBendAdjuster.createForEdge(context, endpoint, true);
  }

  /**
   * Gets the graph from the context.
   * @param context the tool context
   * @return the graph
   */
  @Nullable
  protected Graph createRenderer(@Nonnull ToolContext context) {
    return ControlFlags.findGraph(context);
  }

  @Override
  public void updateBounds(ToolContext context, @Nonnull Point dx, @Nonnull Point abs) {
    try {
      if (graph != null) {
        // Finds the original model's parameter closest to the absolute pointer location abs, then
        // copies the location that parameter yields into snapOffset; dx is not used.
        currentContext = computeState(endpoint, hitInfo, abs);
        PointUtils.setLocation(this.snapOffset,
            currentContext.getModel().getLocation(endpoint, currentContext));
      }
    } finally {
      // Bends are updated in finally, so they follow the port even if the parameter search throws.
      if (this.snapState != null) {
        this.snapState.updateBends();
      }
    }
  }

  protected void detach(@Nonnull Graph renderer, @Nonnull Endpoint2 endpoint,
      @Nonnull Overlay context) {
    renderer.setPortLocationModelParameter(endpoint, context);
  }

  @Nonnull
  protected Overlay computeState(@Nonnull Endpoint2 port, @Nonnull OverlayFactory model,
      @Nonnull Point abs) {
    return model.findClosestParameter(port.getOwner(), abs);
  }

  @Override
  public void attachBounds(ToolContext context, @Nonnull Point dx) {
    if (this.graph != null) {
      // Putting the original parameter back undoes the swap made in attach. The fields are then
      // cleared, so a later updateBounds does nothing until attach runs again.
      this.detach(this.graph, this.endpoint, this.startContext);
    }
    clearSnap();
    if (this.snapState != null) {
      this.snapState.restoreBends();
      this.snapState = null;
    }
    this.currentContext = this.startContext = null;
    this.snapOffset = null;
    this.graph = null;
    this.hitInfo = null;
  }

  @Override
  public void transformBounds(ToolContext context, @Nonnull Point oldX, @Nonnull Point dx) {
    if (this.graph != null) {
      // Applies the last parameter found by updateBounds, or the original one if no update ran,
      // then commits the bends and records the resulting port location in lastPoint.
      this.detach(this.graph, this.endpoint, this.currentContext);
    }
    clearSnap();
    if (this.snapState != null) {
      this.snapState.commitBends();
      this.snapState = null;
    }
    this.lastPoint = ControlFlags.getPortLocation(this.endpoint);
    this.currentContext = this.startContext = null;
    this.snapOffset = null;
    this.graph = null;
    this.hitInfo = null;
  }

  @Override
  @Nonnull
  public final Constraint getCursorItem() {
    return mode;
  }

  public final void setMode(@Nonnull Constraint mode) {
    this.mode = mode;
  }

  @Override
  public final Cursor getCursor() {
    return this.cursor;
  }

  public final void setCursor(Cursor value) {
    this.cursor = value;
  }

  @Override
  public void handleHit(HitEvent tool) {}

  private void setupSnap(final ToolContext context) {
    this.collector = null;
    this.lastPoint = ControlFlags.getPortLocation(endpoint);
    final AbstractInputMode2 mode = context.lookup(AbstractInputMode2.class);

    final DrawContext mm = mode instanceof DrawContext ? (DrawContext) mode : null;
    if (mm != null) {
      // Collectables are added only while the mode reports it is initializing. The snap listener
      // is registered, and collector set, only if the port supplies a ResizeListener; clearSnap
      // checks collector.
      if (mm.isInitializing()) {
        final MoveConstraint2 kind = getCollectKind(this.endpoint);
        mm.addCollectable(new ModelItemAdapter(endpoint, kind));
        this.snapService = this.endpoint.lookup(ResizeListener.class);
        if (this.snapService != null) {
          this.collector = mm;
          mm.addMovedListener(createCollector(this, COLLECT_SNAP_RESULTS));
        }
      }
    }
  }

  static ChangeListener.ListenerChain<SnapHost> createCollector(PortLocationHandler owner, Symbol key) {
    return new ChangeListener.ListenerChain<SnapHost>(owner, key, new ChangeListener<SnapHost>() {
      @Override
      public void onChanged(Object sender, SnapHost arg) {
        try {
          // Only the COLLECT_SNAP_RESULTS symbol, compared by identity, reaches onSnapResult. Any
          // other key throws IllegalArgumentException, and one thrown by onSnapResult passes
          // through unchanged.
          if (key == PortLocationHandler.COLLECT_SNAP_RESULTS) {
            owner.onSnapResult(sender, arg);
            return;
          }
        } catch (IllegalArgumentException e) {

          throw rethrow(e);
        }

        throw new IllegalArgumentException();
      }

      private static IllegalArgumentException rethrow(IllegalArgumentException item) {
        return item;
      }


    });
  }

  /**
   * Returns the move constraint to use depending on the {@link #getTarget() port}.
   * <p>
   * This implementation returns {@link MoveConstraint2#FIXED} if the port stands at the shared
   * default location ({@link Constants#DEFAULT}) and {@link MoveConstraint2#LINEAR_MOVE} otherwise.
   * </p>
   * @param port the port currently being modified
   * @return the {@link MoveConstraint2} for the port
   */
  @Nonnull
  protected MoveConstraint2 getCollectKind(@Nonnull Endpoint2 port) {
    // Compares by reference, so only the shared Constants.DEFAULT instance yields FIXED.
    return port.getLocationParameter() == Constants.DEFAULT ? MoveConstraint2.FIXED
        : MoveConstraint2.LINEAR_MOVE;
  }

  /**
   * Unregisters the snap result listener from the collector.
   */
  private void clearSnap() {
    if (this.collector != null) {
      final ChangeListener.ListenerChain<SnapHost> listener = createCollector(this, COLLECT_SNAP_RESULTS);
      this.collector.removeMovedListener(listener);
      // Clearing collector makes a repeated call a no-op, and clearing snapService stops
      // onSnapResult from forwarding.
      this.snapService = null;
      this.collector = null;
    }
  }

  protected void onSnapResult(@Nonnull Object sender, @Nonnull SnapHost args) {
    if (this.snapService != null) {
      // The candidate location handed to the ResizeListener is the gesture-start location in
      // lastPoint plus the event's span.
      this.snapService.onResize((DrawContext) sender, args,
          Point.add(this.lastPoint, args.getSpan()), this.endpoint);
    }
  }

}
