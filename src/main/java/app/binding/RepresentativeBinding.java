/*
 * Presents a master SnapPoint from a source graph in terms of view items. The owner node and port
 * are mapped through getViewItem, while validity, parameter and candidate tag pass through
 * unchanged. atLocation and createPort forward to the master with a RemappedContext, which answers
 * graph lookups with the manager's graph and hides the editor context and element model. Once a
 * representative port exists, set either at construction or by createPort, atLocation keeps
 * returning this instance.
 */
package app.binding;

import app.diagram.ports.location.Constants;
import app.diagram.ports.location.Overlay;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Point;
import app.util.Holder;
import app.view.Canvas;
import app.view.ElementModel;
import app.view.input.InputMode;
import app.view.input.SnapPoint;
import app.view.input.ToolContext;
import app.view.input.ValidityState;

import javax.annotation.Nonnull;

final class RepresentativeBinding implements SnapPoint {

  public RepresentativeBinding(GraphEditorContext sourceGraph, SnapPoint master) {
    this.sourceGraph = sourceGraph;
    Holder holder = new Holder<>();
    
    try {
      // The master's owner is cast to Node2, so a master whose owner is not a Node2 fails here
      // with ClassCastException.
      holder.value = sourceGraph.getViewItem((Node2)master.getOwner());
      this.target = (Node2)holder.value;
      this.master = master;

      Endpoint2 port;
      // A master without a port leaves no representative port here. createPort fills it in later.
      if (master.getPort()  != null)
        port = sourceGraph.getViewItem(master.getPort());   else
        port = null;

      this.representative = port;
    
    } catch(UnsupportedOperationException e) { throw rethrow(e);}
    
  }

  private final GraphEditorContext sourceGraph;
  private final SnapPoint master;
  private Node2 target;
  private Endpoint2 representative;


  @Override
  @Nonnull
  public final ValidityState getValidity() {
    return this.master.getValidity();
  }

  @Override
  public final SnapPoint atLocation(ToolContext context, @Nonnull Point location) {
    
    try {
      // A candidate that already has a port stays fixed and ignores the requested location.
      if (this.representative != null) 
      return this;
    
    } catch(UnsupportedOperationException e) { throw rethrow(e);}
    
    // The location is first translated onto the master's node. The master then snaps it, and the
    // snapped result is wrapped in a new representative.
    Point adjusted = adjustedLocation(this.target, location, this.master);
    SnapPoint snapped = this.master.atLocation(new RepresentativeBinding.RemappedContext(this.sourceGraph, context), adjusted);
    return new RepresentativeBinding(this.sourceGraph, snapped);
  
  }

  @Override
  public final Overlay getParameter() {
    return this.master.getParameter();
  }

  @Override
  public final Endpoint getOwner() {
    return this.target;
  }

  @Override
  public final Endpoint2 getPort() {
    return this.representative;
  }

  @Override
  public final Endpoint2 createPort(ToolContext context) {
    Endpoint2 masterPort = this.master.createPort(new RepresentativeBinding.RemappedContext(this.sourceGraph, context));
    Endpoint2 mapped = this.sourceGraph.getViewItem(masterPort);
    
    try {
      // A master port without a view counterpart throws here, before representative is
      // overwritten, so the cached port stays as it was.
      if (mapped == null) 
      throw new UnsupportedOperationException("Could not map master port to representative.");
    
    } catch(UnsupportedOperationException e) { throw rethrow(e);}
    
    // Caches the port, so later atLocation calls return this.
    this.representative = mapped;
    return mapped;
  
  }

  @Override
  public final Object getCandidateTag() {
    return this.master.getCandidateTag();
  }

  private static UnsupportedOperationException rethrow(UnsupportedOperationException it) {return it;}

  @Nonnull
  static final Point adjustedLocation(Node2 node, @Nonnull Point location, SnapPoint master) {
    String guard = ControlFlags.getGuardToken();
    Point result;
    
    Overlay overlay;
    
    // When the view node and the master node cover the same rectangle, the location needs no
    // translation and is returned as is, unless a guard token is set.
    if (Bounds.isSame(Geometry.toRect(node.getPointView()), Geometry.toRect(((Node2)master.getOwner()).getPointView()))) {
      result = location;
      
      if (guard == null) {
        return result;
      }
    }

    // Otherwise the location becomes a port parameter on the view node, and that parameter is then
    // evaluated against the master's owner. This places the point at the matching spot on the
    // master node.
    overlay = Constants.DEFAULT_MODEL.createParameter(node, location);
    result = ControlFlags.getPortLocation(new Segment(master.getOwner(), overlay));
    
    return result;
  }

  static final class RemappedContext implements ToolContext {

    public RemappedContext(GraphEditorContext graph, ToolContext inner) {
      this.graph = graph;
      this.inner = inner;
    }

    private final GraphEditorContext graph;
    private final ToolContext inner;


    @Override
    public final double getZoom() {
      return this.inner.getZoom();
    }

    @Override
    public final double getScale() {
      return this.inner.getScale();
    }

    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> type) {
      // Graph requests get the manager's graph, so the master works on its own graph rather than
      // the view.
      if (type == Graph.class) 
      return (TLookup)this.graph.getManager().getGraph();
      // GraphEditorContext and ElementModel are answered with null, so the master's code cannot
      // reach the view's editor context or element model through this context.
      if (type == GraphEditorContext.class) 
      return null;
      // The graph context is taken from the manager's graph, not from the inner context.
      if (type == DefaultGraphContext.class) 
      return this.graph.getManager().getGraph().lookup(type);
      if (type == ElementModel.class) 
      return null;
      return this.inner.lookup(type);
    }

    @Override
    public final Canvas getCanvas() {
      return this.inner.getCanvas();
    }

    @Override
    public final InputMode getState() {
      return this.inner.getState();
    }
  }
}
