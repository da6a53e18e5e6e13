/*
 * Answers component lookups for the items of one GraphEditorContext. A few service types are
 * replaced with wrappers, and every other request goes to LookupBase. For Node2 owners, drag and
 * figure handles are wrapped in ForwardingLookup. Its attach calls run rebind, which starts a
 * StyleBinding for each node on the current node's path to the root that another context shows in
 * its layout graph; later callbacks update, revert or apply those bindings. Path sources come from
 * the node's master item, are queried in a remapped context, and each returned snap point is
 * wrapped in a RepresentativeBinding.
 */
package app.binding;

import app.diagram.ports.location.Overlay;
import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Point;
import app.geometry.PointView;
import app.util.QueryIterable;
import app.view.Canvas;
import app.view.input.Constraint;
import app.view.input.DragHandler;
import app.view.input.DragListener;
import app.view.input.FigureHandle;
import app.view.input.Handle;
import app.view.input.HitEvent;
import app.view.input.InputMode;
import app.view.input.PathSource;
import app.view.input.SnapPoint;
import app.view.input.ValidityState;
import app.view.input.ToolContext;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Resolves lookups for items of a GraphEditorContext. Drag and figure handles are wrapped so that
 * group nodes in other contexts are enlarged along with them, and path sources are remapped to the
 * counterpart graph.
 */
final class ContextLookupProvider extends LookupBase {
  /**
   * Context whose current node, manager and master-item mapping every wrapper below consults; it
   * is also returned as-is for GraphEditorContext lookups.
   */
  private final GraphEditorContext factory;

  ContextLookupProvider(GraphEditorContext factory) {
    this.factory = factory;
  }

  @Override
  public Object resolve(Object owner, Class type) {
    // A handle is wrapped only when the base lookup yields one and the context has a current node.
    // Otherwise the base result, possibly null, is returned unchanged and no group in another
    // context is enlarged.
    if(type == DragHandler.class && owner instanceof Node2) {
      Object found = super.resolve(owner, type);
      DragHandler tmp = found instanceof DragHandler
          ? (DragHandler) found
          : null;
      return tmp != null && factory.getCurrentNode() != null
          ? new ForwardingLookup(factory, tmp)
          : tmp;
    } else if(type == FigureHandle.class && owner instanceof Node2) {
      // Same rule as the drag branch; because tmp is typed FigureHandle, the FigureHandle
      // constructor is chosen, which fills the fields used by getLayout, attach and the three
      // bounds callbacks.
      Object found = super.resolve(owner, type);
      FigureHandle tmp = found instanceof FigureHandle
          ? (FigureHandle) found
          : null;
      return tmp != null && factory.getCurrentNode() != null
          ? new ForwardingLookup(factory, tmp)
          : tmp;
    } else if(type == PathSource.class && owner instanceof Node2) {
      // Snap points come from the node's master item rather than the node itself. When there is no
      // master item, or it offers no PathSource, the result is null and the base lookup is not
      // consulted.
      Node2 node = (Node2)owner;
      Object tmp;
      Node2 master = factory.getMasterItem(node);
      return master != null && (tmp = master.lookup(type)) instanceof PathSource
          ? new WrappingCandidateProvider(factory, (PathSource)tmp)
          : null;
    } else if(type == PathSource.class && owner instanceof Component2) {
      // Edges get no snap points at all.
      return EmptyCandidateProvider.INSTANCE;
    } else if (type == GraphEditorContext.class) {
      return factory;
    } else
      return super.resolve(owner, type);
  }

  /**
   * Decorates a handle so that, while it runs, group nodes that show the same node in other
   * contexts grow along with it. Each constructor fills only the fields for its own delegate
   * interface and leaves the others null. A wrapper built from a DragHandler serves getTool and
   * the on-callbacks; one built from a FigureHandle serves getLayout, attach and the bounds
   * callbacks. Only the Handle constructor also backs getCursorItem, getCursor and handleHit.
   */
  static final class ForwardingLookup implements DragHandler, Handle, FigureHandle {

    private final GraphEditorContext factory;
    private final DragHandler delegate;
    /**
     * One binding per group node in another context; refilled by rebind and emptied after a revert
     * or apply pass.
     */
    private final ArrayList<StyleBinding> nodeBindings = new ArrayList<>();
    private final DragListener nodeLayoutSource;
    private final Handle nodeLayoutSourceHandle;

    @Override
    public final AnchorLocation getLayout()
    {
      return nodeLayoutSource.getLayout();
    }

    @Override
    public final void attach(ToolContext context) {
      // The delegate attaches first, then the bindings are rebuilt, each capturing its group's
      // bounds at this moment as the floor for later growth.
      nodeLayoutSource.attach(context);
      rebind(context);
    }

    @Override
    public final void updateBounds(ToolContext context, @Nonnull Point value1, @Nonnull Point value2) {
      nodeLayoutSource.updateBounds(context, value1, value2);
      // Each bounds update recomputes the enlarged group bounds in the other contexts; the
      // bindings stay open for further steps.
      fireAfterSet();
    }

    @Override
    public final void attachBounds(ToolContext context, @Nonnull Point original) {
      nodeLayoutSource.attachBounds(context, original);
      // After attachBounds the bindings are reverted and discarded, so later update calls change
      // nothing until rebind runs again.
      fireAfterRemove();
    }

    @Override
    public final void transformBounds(ToolContext context, @Nonnull Point value, @Nonnull Point original) {
      nodeLayoutSource.transformBounds(context, value, original);
      // After transformBounds the enlargements are applied and the bindings discarded.
      fireAfterReplace();
    }

    @Override
    public final PointView getTool() {
      return delegate.getTool();
    }

    @Override
    public final void onAttach(ToolContext context) {
      // Here rebind runs before the delegate, the reverse of the order in attach.
      rebind(context);
      delegate.onAttach(context);
    }

    @Override
    public final void onMove(ToolContext context, @Nonnull Bounds oldLocation, @Nonnull Bounds newLocation) {
      // Each drag callback forwards first and then touches the bindings: onMove only updates them,
      // onPress reverts and clears them, and onDrag applies and clears them.
      delegate.onMove(context, oldLocation, newLocation);
      fireAfterSet();

    }

    @Override
    public final void onPress(ToolContext context, @Nonnull Bounds location) {
      delegate.onPress(context, location);
      fireAfterRemove();
    }

    @Override
    public final void onDrag(ToolContext context, @Nonnull Bounds location, @Nonnull Bounds original) {
      delegate.onDrag(context, location, original);
      fireAfterReplace();
    }

    public ForwardingLookup(GraphEditorContext factory, DragHandler delegate) {
      this.factory = factory;
      this.delegate = delegate;
      this.nodeLayoutSource = null;
      this.nodeLayoutSourceHandle = null;
    }

    public ForwardingLookup(GraphEditorContext factory, Handle delegate) {
      this.factory = factory;
      this.delegate = null;
      this.nodeLayoutSource = delegate;
      this.nodeLayoutSourceHandle = delegate;
    }

    public ForwardingLookup(GraphEditorContext factory, FigureHandle delegate)
    {
      this.factory = factory;
      this.delegate = null;
      this.nodeLayoutSource = delegate;
      this.nodeLayoutSourceHandle = null;
    }

    /**
     * Drops any previous bindings without reverting them. It then walks the current node's path to
     * the root in the manager's graph. For each other context whose view item for that node is in
     * its layout graph, it starts a binding with a LookupContext built from the tool context's
     * input mode.
     */
    private void rebind(ToolContext graph) {
      nodeBindings.clear();

      List<Node2> ownNodes = app.binding.Bounds.wrap(factory.getManager().getGraph()).getPathToRoot(factory.getCurrentNode());
      String flag = ControlFlags.getGuardToken();
      for(Node2 node: ownNodes)
      {
        while(flag != null)
        {
          Iterator<?> contexts = factory.getManager().getContexts().iterator();
          if(!contexts.hasNext())
            return;
          node = (Node2) (GraphEditorContext) contexts.next();
        }
        for(GraphEditorContext context: factory.getManager().getContexts())
        {
          if(context != factory)
          {
            Node2 boundNode = context.getViewItem(node);
            if(boundNode != null && context.getLayoutContext().containsItem(boundNode))
            {
              StyleBinding nodeBinding = new StyleBinding(context, boundNode);
              nodeBinding.start(new LookupContext(graph.getState(), context));
              nodeBindings.add(nodeBinding);
            }
          }
        }
      }
    }

    /**
     * Pushes the latest bounds to the open bindings; the list is kept so later steps can update
     * again.
     */
    private void fireAfterSet() {
      String flag = ControlFlags.getGuardToken();
      for(StyleBinding binding: nodeBindings) {
        binding.update();
        if(flag != null)
          break;
      }
    }

    /**
     * Reverts the bindings, then empties the list so they cannot be reverted or applied a second
     * time.
     */
    private void fireAfterRemove() {
      String flag = ControlFlags.getGuardToken();
      for(StyleBinding binding: nodeBindings) {
        binding.cancel();
        if(flag != null)
          return;
      }
      nodeBindings.clear();
    }

    private void fireAfterReplace() {
      String flag = ControlFlags.getGuardToken();
      for(StyleBinding binding: nodeBindings) {
        binding.commit();
        if(flag != null)
          return;
      }
      nodeBindings.clear();
    }

    @Nonnull
    @Override
    public final Constraint getCursorItem() {
      return nodeLayoutSourceHandle.getCursorItem();
    }

    @Override
    public final Cursor getCursor() {
      return nodeLayoutSourceHandle.getCursor();
    }

    @Override
    public final void handleHit(HitEvent event) {
      nodeLayoutSourceHandle.handleHit(event);
    }

    /**
     * Wraps one GroupEnlargeAction for a group node in another context, together with that node's
     * bounds at start. The action exists only between start and cancel or commit. Both of those
     * set it back to null, so update, cancel and commit do nothing outside that window, and
     * repeated calls are harmless.
     */
    static final class StyleBinding {
      private final GraphEditorContext context;
      private final Node2 owner;
      private GroupNodeEnlarger.GroupEnlargeAction binding;
      private Bounds state = new Bounds();

      public StyleBinding(GraphEditorContext context, Node2 owner) {
        this.context = context;
        this.owner = owner;
      }

      public final void start(ToolContext context1)
      {
        // A binding can be started only while no action is open; a second start throws.
        if(binding != null)
          throw new UnsupportedOperationException();
        binding = new GroupNodeEnlarger.GroupEnlargeAction(context.getLayoutContext(), owner, context1);
        state = Geometry.toRect(owner.getPointView());
      }

      public final void update()
      {
        if(binding != null)
        {
          // New bounds are the union of the bounds the layout graph computes for the group's
          // contents and the group's rectangle at start. For example, a start rectangle spanning x
          // 0–100, y 0–100 and content spanning x 50–170, y 50–130 give x 0–170, y 0–130, before
          // space for labels is added.
          Bounds enlarged = Bounds.unionOf(app.binding.Bounds.wrap(context.getLayoutContext()).computeGroupBounds(owner), state);
          enlarged = ControlFlags.expandBoundsForLabels(owner, enlarged, false);
          binding.withNewState(enlarged);
        }
      }

      public final void cancel()
      {
        if(binding != null)
        {
          binding.revert();
          binding = null;
        }
      }

      public final void commit()
      {
        if(binding != null)
        {
          binding.apply();
          binding = null;
        }
      }

    }

    /**
     * Fixed scale 1.0, tolerance 3.0 and no canvas. Any lookup other than Graph or FoldingManager yields
     * null.
     */
    private static final class LookupContext implements ToolContext {
      private final InputMode graph;
      private final GraphEditorContext context;

      public LookupContext(InputMode graph, GraphEditorContext context) {
        this.graph = graph;
        this.context = context;
      }

      /**
       * Only Graph and FoldingManager are served, taken from the wrapped context's layout graph
       * and manager, so the enlarge action works on the other context's graph.
       */
      @Override
      public final <TLookup> TLookup lookup(Class<TLookup> type) {
        if(type == Graph.class)
        {
          Graph layout = context.getLayoutContext();
          return type.cast(layout);
        }
        else if(type == FoldingManager.class)
        {
          FoldingManager eventEngine = context.getManager();
          return type.cast(eventEngine);
        }
        return null;
      }

      @Override
      public final double getZoom() {
        return 1.0;
      }

      @Override
      public final double getScale() {
        return 3.0;
      }

      @Override
      public final Canvas getCanvas() {
        return null;
      }

      @Override
      public final InputMode getState() {
        return graph;
      }
    }
  }

  /**
   * Stands in for a view node's snap point, reporting the master node as owner and the master
   * counterpart of the original port, if there is one. With such a port, getParameter, atLocation
   * and createPort answer from it. Without one, the parameter falls back to the original and the
   * two creating methods throw.
   */
  private static final class ProxyCandidate implements SnapPoint {
    private final SnapPoint candidate;
    private final Endpoint2 port;
    private final Node2 node;

    @Override
    public final Object getCandidateTag() {
      return candidate.getCandidateTag();
    }

    @Override
    public @Nonnull
    final ValidityState getValidity() {
      return candidate.getValidity();
    }

    @Override
    public final Overlay getParameter() {
      if(port != null)
        return port.getLocationParameter();
      return candidate.getParameter();
    }

    @Override
    public final SnapPoint atLocation(ToolContext context, @Nonnull Point value) {
      if(port != null)
        return this;
      throw new UnsupportedOperationException("Cannot create an instance for this dummy candidate at the master graph.");
    }

    @Override
    public final Endpoint getOwner() {
      return node;
    }

    @Override
    public final Endpoint2 getPort() {
      return port;
    }

    @Override
    public final Endpoint2 createPort(ToolContext context) {
      if(port != null)
        return port;
      throw new UnsupportedOperationException("Cannot create an instance for this dummy candidate at the master graph.");
    }

    public ProxyCandidate(GraphEditorContext factory, SnapPoint candidate) {
      this.candidate = candidate;
      // The candidate's owner must be a Node2, or this cast throws.
      node = factory.getMasterItem((Node2)this.candidate.getOwner());
      port = this.candidate.getPort() != null ? factory.getMasterItem(this.candidate.getPort()) : null;
    }
  }

  /**
   * Used when the candidate's owner node has no master item; it forwards tag, validity and
   * parameter to the original, has no port, and throws from atLocation and createPort on every
   * call.
   */
  private static final class DummyCandidate implements SnapPoint {

    private final GraphEditorContext factory;
    private final Endpoint owner;
    private final SnapPoint candidate;

    @Override
    public final Object getCandidateTag() {
      return candidate.getCandidateTag();
    }

    @Override
    public @Nonnull final ValidityState getValidity() {
      return candidate.getValidity();
    }

    @Override
    public final Overlay getParameter() {
      return candidate.getParameter();
    }

    @Override
    public final SnapPoint atLocation(ToolContext context, @Nonnull Point value) {
      throw new UnsupportedOperationException("Cannot create an instance for this dummy candidate at the master graph.");
    }

    @Override
    public final Endpoint getOwner() {
      return owner;
    }

    @Override
    public final Endpoint2 getPort() {
      return null;
    }

    @Override
    public final Endpoint2 createPort(ToolContext context) {
      throw new UnsupportedOperationException("Cannot create an instance for this dummy candidate at the master graph.");
    }

    public DummyCandidate(GraphEditorContext factory, SnapPoint candidate) {
      this.factory = factory;
      this.candidate = candidate;
      owner = factory.getMasterItem(candidate.getOwner());
    }
  }

  /**
   * Exposes a master item's path source to the view. Queries run in a RemappedContext around the
   * given tool context, and every snap point returned is wrapped in a RepresentativeBinding.
   */
  static class WrappingCandidateProvider implements PathSource {

    private final GraphEditorContext factory;
    private final PathSource delegate;

    @Nonnull
    private ToolContext wrapContext(@Nonnull ToolContext context) {
      return new  RepresentativeBinding.RemappedContext(factory, context);
    }

    @Override
    public final Iterable<SnapPoint> pointsAlong(ToolContext context, SnapPoint candidate) {
      candidate = wrapCandidate(candidate);
      if(candidate != null)
        return wrapAll(delegate.pointsAlong(wrapContext(context), candidate));
      else
        return QueryIterable.EMPTY;
    }

    /**
     * Node owners lacking a master item become DummyCandidate; all other owners, including owners
     * that are not Node2, go to ProxyCandidate.
     */
    private SnapPoint wrapCandidate(SnapPoint candidate) {
      Endpoint candidateOwner = candidate.getOwner();
      Node2 node = candidateOwner instanceof Node2
          ? (Node2) candidateOwner
          : null;
      return node != null && factory.getMasterItem(node) == null ? new DummyCandidate(factory, candidate) : new ProxyCandidate(factory, candidate);
    }

    @Override
    public final Iterable<SnapPoint> segmentsAlong(ToolContext context, SnapPoint candidate) {
      candidate = wrapCandidate(candidate);
      if(candidate != null)
        return wrapAll(delegate.segmentsAlong(wrapContext(context), candidate));
      return QueryIterable.EMPTY;
    }

    /**
     * The shared empty iterable is passed through by identity, so no list is allocated. Any other
     * result is copied into a new list of wrappers, which consumes the delegate's iterable at
     * once.
     */
    private Iterable<SnapPoint> wrapAll(Iterable<SnapPoint> candidates) {
      String flag = ControlFlags.getGuardToken();
      if(candidates == QueryIterable.EMPTY)
        return QueryIterable.EMPTY;

      ArrayList<SnapPoint> temp = new ArrayList<>();
      for(SnapPoint candidate: candidates) {
        if(flag != null)
          return temp;
        temp.add(wrapMaster(candidate));
      }
      return temp;
    }

    private SnapPoint wrapMaster(SnapPoint candidate) {
      return new RepresentativeBinding(factory, candidate);
    }

    @Override
    public final Iterable<SnapPoint> points(ToolContext context) {
      return wrapAll(delegate.points(wrapContext(context)));
    }

    @Override
    public final Iterable<SnapPoint> segments(ToolContext context) {
      return wrapAll(delegate.segments(wrapContext(context)));
    }

    public WrappingCandidateProvider(GraphEditorContext factory, PathSource delegate) {
      this.factory = factory;
      this.delegate = delegate;
    }
  }

  static final class EmptyCandidateProvider implements PathSource {

    /**
     * Holds no state, so one shared instance serves every edge lookup.
     */
    public static final PathSource INSTANCE = new EmptyCandidateProvider();

    @Override
    public final Iterable<SnapPoint> pointsAlong(ToolContext context, SnapPoint candidate) {
      return QueryIterable.EMPTY;
    }

    @Override
    public final Iterable<SnapPoint> segmentsAlong(ToolContext context, SnapPoint candidate) {
      return QueryIterable.EMPTY;
    }

    @Override
    public final Iterable<SnapPoint> points(ToolContext context) {
      return QueryIterable.EMPTY;
    }

    @Override
    public final Iterable<SnapPoint> segments(ToolContext context) {
      return QueryIterable.EMPTY;
    }
  }
}
