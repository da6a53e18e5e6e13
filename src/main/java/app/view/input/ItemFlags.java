package app.view.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;

/**
 * The context of editing edges orthogonally while items are dragged: an edge is edited
 * orthogonally when its {@link RouteVisitor} accepts it, and the orientations of its segments are
 * those of the drag start, so that the handles keep horizontal segments horizontal and vertical
 * ones vertical. A drag session starts with {@link #attach(ToolContext)}, is initialized by the
 * first {@link #refresh()}, and ends with {@link #detach()} (the edges of the session are cleaned
 * up by their visitors) or {@link #release()} (canceled).
 */
public class ItemFlags {
  private boolean enabled = true;
  private ToolContext context;
  private boolean initializing;
  private boolean initialized;
  /**
   * The LinkedHashMap keeps edges in the order they were prepared, and detach visits them in that
   * order.
   */
  private final Map<Component2, LineOrientation[]> orientations = new LinkedHashMap<>();
  private ListenerChain<ContextHolder> initializedListeners;
  /** The movement infos of the items of the session, by item. */
  private final Map<EditableItem, ChainNode> infos = new HashMap<>();

  public final boolean isEnabled() {
    return enabled;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /** Whether a drag session has started and is not initialized yet. */
  public final boolean isInitializing() {
    return initializing;
  }

  /** Whether a drag session is initialized and runs. */
  public final boolean isInitialized() {
    return initialized;
  }

  /** Whether a drag session has started and has not ended. */
  public final boolean isActive() {
    return initializing || initialized;
  }

  @Nullable
  public final ToolContext getContext() {
    return context;
  }

  public final void addListener(@Nonnull ChangeListener<ContextHolder> listener) {
    initializedListeners = ArrayUtil.add(initializedListeners, ListenerChain.of(listener));
  }

  public final void removeListener(@Nonnull ChangeListener<ContextHolder> listener) {
    initializedListeners = ArrayUtil.remove(initializedListeners, ListenerChain.of(listener));
  }

  /** Starts a drag session in the context. */
  public void attach(@Nonnull ToolContext context) {
    // Only one session runs at a time. detach or release must end the current one before another
    // attach.
    if (isActive()) {
      throw new IllegalStateException("A drag is already being edited.");
    }
    this.context = context;
    this.orientations.clear();
    this.initializing = true;
  }

  /**
   * Called for each move of the drag: the first call ends the initialization of the session and
   * tells the listeners about it.
   */
  public void refresh() {
    // Only the first refresh after attach fires the listeners. Later calls, and calls outside a
    // session, do nothing.
    if (initializing) {
      initializing = false;
      initialized = true;
      if (initializedListeners != null) {
        initializedListeners.onChanged(this, new ContextHolder(context));
      }
    }
  }

  /** Ends the drag session: the visitors of the edited edges clean them up. */
  public void detach() {
    if (isActive()) {
      final ToolContext ctx = context;
      final Graph graph = ControlFlags.findGraph(ctx);
      // Without a graph no edge is cleaned up, but end() still ends the session.
      if (graph != null) {
        // The loop runs over a copy, so the map can change while the visitors run without a
        // ConcurrentModificationException.
        for (Component2 edge : new ArrayList<>(orientations.keySet())) {
          final RouteVisitor visitor = visitorOf(edge);
          if (visitor.accepts(ctx, edge)) {
            visitor.apply(ctx, graph, edge);
          }
        }
      }
    }
    // Runs even when no session is active, so a second detach only clears again.
    end();
  }

  /** Cancels the drag session. */
  public void release() {
    end();
  }

  private void end() {
    orientations.clear();
    infos.clear();
    initializing = false;
    initialized = false;
    context = null;
  }

  /** Registers how an item of the session moves. */
  public final void register(@Nonnull ChainNode info) {
    // Infos are keyed by their item, so a later info for the same item replaces the earlier one.
    infos.put(info.getLayout(), info);
  }

  /** Starts the session's part for a dragged edge end that moves the given way. */
  public final void begin(@Nonnull BoundsHandler edgeEnd, @Nonnull MoveConstraint2 kind) {
    edgeEnd.setState(kind);
    register(edgeEnd);
  }

  /** Registers a port whose adjacent bends follow it. */
  public final void beginEdge(@Nonnull ModelItemAdapter port) {
    register(port);
  }

  /**
   * The movement info of a bend or port of the session (a fixed one when it has none yet), linked
   * after {@code before} and before {@code after} where they are given.
   */
  @Nonnull
  public final ChainNode link(@Nonnull EditableItem owner, @Nullable ChainNode before, @Nullable ChainNode after) {
    ChainNode info = infos.get(owner);
    if (info == null) {
      // An item the session does not know yet gets a fixed info. It is registered so that later
      // calls return the same object.
      info = DrawContext.infoOrFixed(null, owner);
      register(info);
    }
    // Links both ways and overwrites any earlier neighbours of info, before and after.
    if (before != null) {
      info.setPrevious(before);
      before.setNext(info);
    }
    if (after != null) {
      info.setNext(after);
      after.setPrevious(info);
    }
    return info;
  }

  /** The ports of the owner move with it: their movement infos follow the owner's moves. */
  public final void commit(@Nonnull Endpoint owner) {
    for (Endpoint2 port : owner.getBindings()) {
      final ChainNode info = infos.get(port);
      if (info != null) {
        // An existing info is switched to linear move rather than replaced, which keeps the links
        // made through link().
        info.setState(MoveConstraint2.LINEAR_MOVE);
      } else {
        register(new ModelItemAdapter(port, MoveConstraint2.LINEAR_MOVE));
      }
    }
  }

  /** Reads the orientations of the edge's segments again (its bends changed). */
  public final void refresh(@Nonnull Component2 edge) {
    orientations.remove(edge);
    // Outside a session the graph is null and the orientations come from the default router.
    prepare(context != null ? ControlFlags.findGraph(context) : null, edge);
  }

  /**
   * Links the movement infos of an edge's route in order from its source end and registers them;
   * the returned task takes them out of the session again once the moves are committed.
   */
  @Nonnull
  public final Runnable prepare(@Nonnull ToolContext context, @Nonnull Component2 edge, @Nonnull final ChainNode[] route) {
    prepare(ControlFlags.findGraph(context), edge);
    ChainNode previous = null;
    for (ChainNode info : route) {
      if (info == null) {
        continue;
      }
      // An info that already has a predecessor keeps it. Null entries are skipped, so the entries
      // on either side of a null are linked to each other.
      if (previous != null && info.getPrevious() == null) {
        info.setPrevious(previous);
        previous.setNext(info);
      }
      register(info);
      previous = info;
    }
    return new Runnable() {
      @Override
      public void run() {
        for (ChainNode info : route) {
          // Removes an info only while it is still the one registered for its item; an info that
          // has since replaced it stays.
          if (info != null && infos.get(info.getLayout()) == info) {
            infos.remove(info.getLayout());
          }
        }
      }
    };
  }

  /** Whether the edge is edited orthogonally in the context. */
  public final boolean isOrthogonallyEditedEdge(@Nonnull ToolContext context, @Nonnull Component2 edge) {
    // While disabled, no edge is edited orthogonally.
    return enabled && visitorOf(edge).accepts(context, edge);
  }

  /** Whether the source (true) or target end of the edge moves with the segment next to it. */
  public final boolean canMove(@Nonnull Component2 edge, boolean sourceEnd) {
    // False outside a session.
    return context != null && visitorOf(edge).check(context, edge, sourceEnd);
  }

  /**
   * The orientation of the segment of the edge at the index (0 is the segment at the source): as
   * it was when the edge was {@link #prepare prepared}, else as it is now.
   */
  @Nonnull
  public final LineOrientation getOrientation(@Nonnull Component2 edge, int index) {
    final LineOrientation[] known = orientations.get(edge);
    // An index past the kept array, or an edge that was never prepared, falls back to the
    // orientation it has now.
    if (known != null && index >= 0 && index < known.length) {
      return known[index];
    }
    return orientationNow(edge, index);
  }

  /** Keeps the orientations that the segments of the edge have now for the rest of the session. */
  public final void prepare(@Nullable Graph graph, @Nonnull Component2 edge) {
    // One entry more than the edge has children: 2 children give 3 entries, indices 0 to 2.
    final LineOrientation[] known = new LineOrientation[edge.getChildren().size() + 1];
    for (int i = 0; i < known.length; i++) {
      known[i] = orientationNow(edge, i);
    }
    orientations.put(edge, known);
  }

  /** Forgets the kept orientations of the edge. */
  public final void invalidate(@Nonnull Component2 edge) {
    orientations.remove(edge);
  }

  private LineOrientation orientationNow(Component2 edge, int index) {
    final ToolContext ctx = context;
    // Outside a session the default router computes the orientation; inside a session the edge's
    // own visitor does.
    if (ctx == null) {
      return OrthogonalRouter.computeOrientationAt(edge, index);
    }
    return visitorOf(edge).lookup(ctx, edge, index);
  }

  @Nonnull
  private static RouteVisitor visitorOf(@Nonnull Component2 edge) {
    final RouteVisitor visitor = edge.lookup(RouteVisitor.class);
    // Edges without their own RouteVisitor use the shared OrthogonalRouter.
    return visitor != null ? visitor : OrthogonalRouter.INSTANCE;
  }
}
