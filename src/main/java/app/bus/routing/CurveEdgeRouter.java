package app.bus.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.Reader;
import app.layout.ChainLink;
import app.layout.ContextConfig;
import app.layout.CurveRoutingAlgorithm;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.Keys;
import app.layout.LayoutAlgorithm;
import app.layout.Layouter;
import app.layout.PreparedDataKeys;
import app.layout.RoutingPreparationStage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layout stage that routes edges as curves. It can be configured to route all
 * edges in the graph, the edges marked as affected, or all edges at affected
 * nodes.
 * The edge layout descriptors with the individual settings for the edges are
 * read from the data provider registered on {@link CurveEdgeRouter#KEY}. If
 * there is no such data provider, or if it holds no descriptor for an edge,
 * the default edge layout descriptor is used.
 */
public class CurveEdgeRouter
    extends ChainLink {

  
    /**
   * The key for the dynamic property which contains curve edge layout descriptor
   * instances with individual routing settings for edges.
   */
  @Nonnull
  public static final Key<EdgeRouteSettings> KEY =
      new Key<EdgeRouteSettings>(EdgeRouteSettings.class,
          CurveEdgeRouter.class, "CurveRoutingStage",
          "EdgeRouteSettingsDpKey");

  /** The scope to use during routing. */
  private byte routingScope = (byte) RoutingScope.ROUTE_ALL_EDGES.code();
  
  /**
   * The data provider key for the edge-related delta information.
   */
  private Object edgeDataProviderKey;

  /**
   * The data provider key for the node-related delta information.
   */
  private Object nodeDataProviderKey;
  
  /**
   * The default edge layout descriptor.
   */
  private EdgeRouteSettings defaultEdgeLayoutDescriptor;
  
  /**
   * Whether edges are rerouted.
   */
  private boolean rerouteEdges = true;
  
  /**
   * Whether bends are allowed.
   */
  private boolean bendsAllowed = true;

  /** 
   * Creates a new instance of CurveEdgeRouter that routes all edges.
   */
  public CurveEdgeRouter() {
    // Passing null leaves this stage without a core layouter, so routeNext has nothing to run
    // before the curve routing.
    this(null);
  }

  /**
   * Creates a new instance of CurveEdgeRouter that can be configured to
   * route all edges in the graph, all edges affected by changes, or all edges
   * at affected nodes.
   * @param coreLayouter the core layouter of this stage
   */
  public CurveEdgeRouter(@Nullable final Layouter coreLayouter) {
    // Both delta keys default to the filter mode keys, and the default descriptor covers every
    // edge without its own descriptor, so none of these fields is null after construction.
    super(coreLayouter);
    this.edgeDataProviderKey = FilterMode.affectedEdgesKey;
    this.nodeDataProviderKey = FilterMode.affectedNodesKey;
    this.defaultEdgeLayoutDescriptor = new EdgeRouteSettings();
  }
  
  /**
   * Returns the scope to use during routing.
   * @return the scope to use during routing
   */
  @Nonnull
  public RoutingScope getRoutingScope() {
    // The scope is kept as its byte code, so getRoutingScope always rebuilds the enum from that
    // code.
    return RoutingScope.fromCode(this.routingScope);
  }

  /**
   * Sets the scope to use during routing.
   * @param routingScope the scope to use during routing
   */
  public void setRoutingScope(@Nonnull final RoutingScope routingScope) {
    // Only the three listed scopes are stored, and any other value throws before the field
    // changes, so the routing pass only ever sees one of these codes.
    switch (routingScope) {
      case ROUTE_ALL_EDGES:
      case ROUTE_AFFECTED_EDGES:
      case ROUTE_EDGES_AT_AFFECTED_NODES:
        this.routingScope = (byte) routingScope.code();
        break;
        
      default:
        throw new IllegalArgumentException("Not a valid scope: " 
                + (byte) routingScope.code());        
    }
  }
  
  /**
   * Returns the data provider key used to obtain edge-related delta
   * information during the scope {@link RoutingScope#ROUTE_AFFECTED_EDGES}.
   * @return the data provider key for the edge-related delta information
   */
  @Nonnull
  public Object getEdgeDataProviderKey() {
    return this.edgeDataProviderKey;
  }

  /**
   * Sets the data provider key used to obtain edge-related delta
   * information during the scope {@link RoutingScope#ROUTE_AFFECTED_EDGES}.
   * The default key is FilterMode.affectedEdgesKey.
   * @param edgeDataProviderKey the data provider key for the edge-related delta
   * information
   */
  public void setEdgeDataProviderKey(@Nonnull final Object edgeDataProviderKey) {
    // A null key is refused here, which lets the getter keep its @Nonnull promise.
    if (edgeDataProviderKey == null) {
      throw new IllegalArgumentException("The given data provider key is null.");
    }
    this.edgeDataProviderKey = edgeDataProviderKey;
  }

  /**
   * Returns the data provider key used to obtain node-related delta
   * information during the scope
   * {@link RoutingScope#ROUTE_EDGES_AT_AFFECTED_NODES}.
   * @return the data provider key for the node-related delta information
   */
  @Nonnull
  public Object getNodeDataProviderKey() {
    return this.nodeDataProviderKey;
  }

  /**
   * Sets the data provider key used to obtain node-related delta
   * information during the scope
   * {@link RoutingScope#ROUTE_EDGES_AT_AFFECTED_NODES}. The default key is
   * FilterMode.affectedNodesKey.
   * @param nodeDataProviderKey the data provider key for the node-related delta
   * information
   */
  public void setNodeDataProviderKey(
      @Nonnull final Object nodeDataProviderKey) {
    if (nodeDataProviderKey == null) {
      throw new IllegalArgumentException("The given data provider key is null.");
    }
    this.nodeDataProviderKey = nodeDataProviderKey;
  }

  /**
   * Returns the default curve edge layout descriptor.
   * @return the default curve edge layout descriptor
   */
  @Nonnull
  public EdgeRouteSettings getDefaultEdgeLayoutDescriptor() {
    return this.defaultEdgeLayoutDescriptor;
  }

  /**
   * Sets the default curve edge layout descriptor.
   * @param defaultEdgeLayoutDescriptor the default curve edge layout descriptor
   */
  public void setDefaultEdgeLayoutDescriptor(
      @Nonnull final EdgeRouteSettings defaultEdgeLayoutDescriptor) {
    // A null default is refused here because lookupLayout hands this descriptor out for every edge
    // without its own.
    if (defaultEdgeLayoutDescriptor == null) {
      throw new IllegalArgumentException("The given default curve edge layout"
                                        + " descriptor is null.");
    }
    this.defaultEdgeLayoutDescriptor = defaultEdgeLayoutDescriptor;
  }
  
  /**
   * Returns whether edges will be rerouted by the stage.
   * @return whether edges will be rerouted by the stage
   */
  public boolean isRerouteEdges() {
    return rerouteEdges;
  }

  /**
   * Determines whether edges will be rerouted by the stage.
   * @param rerouteEdges determines whether edges will be rerouted by the stage
   */
  public void setRerouteEdges(final boolean rerouteEdges) {
    this.rerouteEdges = rerouteEdges;
  }
  
  /**
   * Returns whether edges may be bent during routing.
   * @return whether edges may be bent during routing
   */
  public boolean isBendsAllowed() {
    return bendsAllowed;
  }

  /**
   * Determines whether edges may be bent during routing.
   * @param bendsAllowed determines whether edges may be bent during routing
   */
  public void setBendsAllowed(final boolean bendsAllowed) {
    this.bendsAllowed = bendsAllowed;
  }
  
  /** {@inheritDoc} */
  @Override
  public void layout(@Nonnull final Graph graph) {
    // The core layouter runs first, so the curves are routed on the positions it produced.
    propagate(graph);
    // A graph without edges has nothing to route, so neither the preparation stage nor the routing
    // pass is built.
    if (graph.edgeCount() == 0) {
      return;
    }

    CurveEdgeRoutingPass sAlgorithm =
        new CurveEdgeRoutingPass(this, graph);
    // without the prepared data, the routing runs behind a preparation stage
    if (graph.getDataProvider(PreparedDataKeys.PRIMARY) == null
        || graph.getDataProvider(PreparedDataKeys.SECONDARY) == null) {
      // The preparation stage takes its reroute, edge end and bend settings from this stage, and
      // straightening and smoothing stay off. It then routes the graph and passes it on to the
      // routing pass, so the pass runs only once on either branch.
      RoutingPreparationStage sllAlgorithm = new RoutingPreparationStage();
      sllAlgorithm.setRerouteEdges(isRerouteEdges());
      sllAlgorithm.setRerouteEdgeEnds(isRerouteEdges());
      sllAlgorithm.setBendsAllowed(isBendsAllowed());
      sllAlgorithm.setStraightenEdges(false);
      sllAlgorithm.setSmoothEdges(false);
      sllAlgorithm.setNext(sAlgorithm);
      sllAlgorithm.layout(graph);
      return;
    } else {
      sAlgorithm.layout(graph);
    }
  }
  
  /**
   * The curve routing algorithm that takes its settings from the owning
   * CurveEdgeRouter.
   */
  private static class CurveEdgeRoutingPass
      extends CurveRoutingAlgorithm implements LayoutAlgorithm {
    
    /** The CurveEdgeRouter to which this object belongs. */
    private final CurveEdgeRouter owner;
    
    /** The edge layout descriptors. */
    private final Reader edgeLayouts;
    
    
    /**
     * Creates a new instance of CurveEdgeRoutingPass.
     * @param owner the CurveEdgeRouter to which this object belongs
     * @param graph the graph to route
     */
    public CurveEdgeRoutingPass(final CurveEdgeRouter owner, final Graph graph) {
      // The descriptor provider is read once here, so a provider registered on KEY after
      // construction is not seen by this pass.
      super(graph);
      this.owner = owner;
      this.edgeLayouts = graph.getDataProvider(KEY);
    }

    /** {@inheritDoc} */
    @Override
    public void applyRouting() {
      // The edges in the scope are marked before rerouting and before node data is passed on,
      // since both steps work on markedEdges.
      initialize();

      // mark the edges in the routing scope
      Edge e;
      Reader dpkAffectedEdges = graph.getDataProvider(
              this.owner.getEdgeDataProviderKey());
      Reader dpkAffectedNodes = graph.getDataProvider(
              this.owner.getNodeDataProviderKey());
      
      ElementSet markedEdges = new ElementSet();
      for (final EdgeIterator edgeIterator = graph.edges();
           edgeIterator.ok();
           edgeIterator.next()) {
        e = edgeIterator.edge();
        
        // Only the one branch that matches the scope can apply. If its delta provider is missing,
        // no edge is marked and markedEdges stays empty.
        if (owner.routingScope == (byte) RoutingScope.ROUTE_ALL_EDGES.code()) {
          markEdge(e);
          markedEdges.add(e);
        } else if (owner.routingScope
                == (byte) RoutingScope.ROUTE_AFFECTED_EDGES.code()
            && dpkAffectedEdges != null
            && dpkAffectedEdges.readBoolean(e)) {
          markEdge(e);
          markedEdges.add(e);
        } else if (owner.routingScope
                == (byte) RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES.code()
            && dpkAffectedNodes != null
            && (dpkAffectedNodes.readBoolean(e.source())
            || dpkAffectedNodes.readBoolean(e.target()))) {
          markEdge(e);
          markedEdges.add(e);
        }
      }
      // The marked edges are rerouted only when rerouting is switched on; otherwise they are only
      // marked.
      if (this.owner.isRerouteEdges()) {
        prepareRerouting();
        reroute(markedEdges);
      }
      
      // pass node bounds and node costs on if any of them is available
      final Reader nodeBounds = graph.getDataProvider(Keys.NODE_BOUNDS);
      final Reader nodeCosts = graph.getDataProvider(Keys.NODE_COSTS);
      // Node data is passed on when either provider exists, so applyNodeData can receive one null
      // reader.
      if (nodeBounds != null || nodeCosts != null) {
        applyNodeData(markedEdges,
                        nodeBounds, nodeCosts);
      }
      
      super.applyRouting();
    }

    /** {@inheritDoc} */
    @Override
    protected double getStartCost(final Edge e) {
      return lookupLayout(e).getFirstSegmentLength();
    }

    /** {@inheritDoc} */
    @Override
    protected double getEndCost(final Edge e) {
      return lookupLayout(e).getLastSegmentLength();
    }

    /** {@inheritDoc} */
    @Override
    protected double getCenterCost(final Edge e) {
      return lookupLayout(e).getEdgeToEdgeDistance();
    }

    /** {@inheritDoc} */
    @Override
    protected double getFixedCost(final Node2 n) {
      // Nodes never add a fixed cost in this pass.
      return 0;
    }

    /** {@inheritDoc} */
    @Override
    protected double getMinCost(final Edge e) {
      return lookupLayout(e).getNodeToEdgeDistance();
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean isBlocked(final Edge e) {
      return lookupLayout(e).isAutoRoute();
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean isRoutable(final Edge e) {
      return isRoutableEdge(e);
    }

    @Override
    protected boolean isPreferredSide(final Edge e, final boolean source) {
      // Only the target end takes the preferred side from the descriptor; the source end never has
      // a preferred side.
      if (source) {
        return false;
      } else {
        return lookupLayout(e).isFlipped();
      }
    }

    @Override
    protected double getWeight(final Edge e) {
      return lookupLayout(e).getCurveUTurnSymmetry();
    }

    /** {@inheritDoc} */
    @Override
    protected byte getSide(final Edge e, final boolean source) {
      // find out on which side the given edge is stored in the edge layout
      final EdgeRouteSettings descriptor = lookupLayout(e);
      if (source) {
        // The side enum is passed on as its byte code, in the same way as the routing scope.
        return (byte) descriptor.getStartConnectionStyle().getValue();
      } else {
        return (byte) descriptor.getEndConnectionStyle().getValue();
      }
    }

    /**
     * Looks up the curve edge layout descriptor for the given edge in the
     * internal data map. If there is no descriptor in the map, the default
     * descriptor is returned.
     * @param e the edge
     * @return the curve edge layout descriptor for the given edge in the
     * internal data map
     */
    private EdgeRouteSettings lookupLayout(final Edge e) {
      // If there is no provider on KEY, or it has no descriptor for the edge, the owner's current
      // default is used. A later change to that default therefore affects edges without their own
      // descriptor.
      if (this.edgeLayouts == null) {
        return owner.getDefaultEdgeLayoutDescriptor();
      } else {
        final EdgeRouteSettings descriptor =
            (EdgeRouteSettings) this.edgeLayouts.read(e);
        if (descriptor == null) {
          return owner.getDefaultEdgeLayoutDescriptor();
        } else {
          return descriptor;
        }
      }
    }
    
    /**
     * Returns <code>null</code> if the edge layouts have to be ignored, which
     * means that bends are not allowed.
     * @param node the node
     * @return <code>null</code> if the edge layouts have to be ignored, which
     * means that bends are not allowed
     */
    @Override
    protected ContextConfig[] getEdgeLayouts(final Node2 node) {
      // Returning null tells the base algorithm to ignore the edge layouts when bends are not
      // allowed.
      if (owner.isBendsAllowed()) {
        return super.getEdgeLayouts(node);
      } else {
        return null;
        
      }
    }

    /**
     * Returns <code>null</code> if the node layouts have to be ignored, which
     * means that rerouting is not allowed.
     * @param edge the edge
     * @return <code>null</code> if the node layouts have to be ignored, which
     * means that rerouting is not allowed
     */
    @Override
    protected ContextConfig[] getNodeLayouts(final Edge edge) {
      // Returning null tells the base algorithm to ignore the node layouts when rerouting is off.
      if (owner.isRerouteEdges()) {
        return super.getNodeLayouts(edge);
      } else {
        return null;
      }
    }

    /** {@inheritDoc} */
    @Override
    public Layouter getParent() {
      return parentLayouter;
    }

    /** {@inheritDoc} */
    @Override
    public void setParent(final Layouter coreLayouterAlgorithm) {
      this.parentLayouter = coreLayouterAlgorithm;
    }
    
    /** {@inheritDoc} */
    @Override
    public void layout(final Graph graph) {
      // Any graph passed in is ignored, and the pass routes the graph given to its constructor.
      applyRouting();
    }
    
    private Layouter parentLayouter;
  }

}
