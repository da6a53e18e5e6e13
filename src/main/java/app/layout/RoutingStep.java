package app.layout;

import app.graph2.Key;
import app.graph2.Reader;
import app.graph2.EdgeIterator;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.NodeList2;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.DefaultReader;
import app.graph2.NodeIterator;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts the bends of edges into chains of bend nodes before the core layout runs
 * and turns them back into bend points afterwards.
 */
public class RoutingStep implements LayoutAlgorithm {
  /**
   * {@link Key} for boolean value that specifies which {@link Edge edges}
   * are affected by this routing step.
   */
  @Nonnull
  public static final Key<Boolean> bendConverterDpKey = new Key<Boolean>(Boolean.class,
      RoutingStep.class, "BendConverter", "DefaultAffectedEdgesDpKey");
  
  private Layouter coreLayouter;
  private double bendSize;
  
  /**
   * For each added bend edge, this stores the original edge it was created for.
   */
  private HashMap bendOwnerMap;
  /**
   * For each processed edge, this stores the node list of bends.
   */
  private HashMap edgeChainMap;
  
  /**
   * The source mapper registered prior to layout.
   */
  private Reader sourceMapper;
  /**
   * The target mapper registered prior to layout.
   */
  private Reader targetMapper;
  /**
   * The offset mapper registered prior to layout.
   */
  private Reader offsetMapper;
  /**
   * The location mapper registered prior to layout.
   */
  private Reader locationMapper;
  
  /**
   * The node filter registered prior to layout.
   */
  private Reader nodeMapper;
  
  private boolean sourceMapperEnabled;
  private boolean targetMapperEnabled;
  private boolean nodeMapperEnabled;
  
  private ElementSet edgeList;
  Object nodeKey;

  public RoutingStep() {
    this(1);
  }
  
  /**
   * The default constructor runs first, so the bend size is 1 and all mapper flags are on before
   * the parent is set.
   */
  public RoutingStep(@Nullable Layouter parentLayouter) {
    this();
  coreLayouter = parentLayouter;
  }
  
  public RoutingStep(double bendSize) {
    // Zero is allowed and gives bend nodes with no extent.
    if (bendSize < 0) {
      throw new IllegalArgumentException("Size must be non-negative");
    }
    this.bendSize = bendSize;
    this.targetMapperEnabled = true;
    this.sourceMapperEnabled = true;
    nodeMapperEnabled = true;
    this.nodeKey = FilterMode.affectedEdgesKey;
  }
  
  @Override
  public void layout(@Nonnull Graph graph) {
    // Without a core layouter nothing happens: no bend nodes are created and no mapper is
    // replaced.
    if (coreLayouter != null) {
      // The order matters. restoreBendRoutes reads the maps and the saved mappers that
      // prepareMappings fills, and the core layout must see the bend chains.
      prepareMappings(graph);
      coreLayouter.layout(graph);
      restoreBendRoutes(graph);
    }
  }
  
  protected void prepareMappings(@Nonnull Graph graph) {
    
    // We transform bend points into a chain of bends.
    edgeChainMap = new HashMap();
    bendOwnerMap = new HashMap();
    edgeList = new ElementSet();
    Reader bendMapper = graph.getReader(bendConverterDpKey);
    for (EdgeIterator ec = graph.edgeIterator(); ec.hasMore(); ec.advance()) {
      Edge edge = ec.currentEdge();
      // If no value is registered under bendConverterDpKey, every edge is converted.
      if (bendMapper == null || bendMapper.readBoolean(edge)) {
        PointList bends = graph.getPadding(edge);
        // Edges without bends stay in the graph and are not put in edgeList, so restoreBendRoutes
        // never touches them.
        if (bends.getCount() > 0) {
          NodeList2 chain = new NodeList2();
          edgeChainMap.put(edge, chain);
          edgeList.add(edge);
          Node2 lastBend = edge.sourceNode();
          for (int i=0; i < bends.getCount(); i++) {
            Point point = bends.getPoint(i);
            Node2 node = graph.createNode();
            NodeBounds bounds = graph.getNodeBounds(node);            
            chain.add(node);
            bounds.setSize(bendSize, bendSize);
            // The node is centred on the bend. With bendSize 1, a bend at (10, 20) gives bounds at
            // (9.5, 19.5) of size 1 x 1.
            bounds.setLocation(point.x-bendSize*.5, point.y-bendSize*.5);
            // Each bend edge is mapped to its original edge so the wrapping mappers can answer for
            // it. n bends give n + 1 bend edges.
            Edge bendEdge = graph.createEdge(lastBend, node);
            bendOwnerMap.put(bendEdge, edge);
            lastBend = node;
          }
          Edge bendEdge = graph.createEdge(lastBend, edge.targetNode());
          bendOwnerMap.put(bendEdge, edge);
          
          // Do the initial alignment:   
          Point first = bends.getTargetOffset();
          graph.getPadding(bendEdge).setTargetOffset(first);
          Point last = bends.getSourceOffset();
          graph.getPadding(chain.first().getSecondHead()).setSourceOffset(last);
          // Notify subclasses:
          onBendsCreated(graph, edge, chain);
          
          // The original edge is removed only after onBendsCreated, so the callback still sees it
          // in the graph. edgeList and edgeChainMap keep it for restoring.
          graph.removeEdge(edge);
        }
      }
    }
    // Install all mappers:
    locationMapper = graph.getReader(Keys.SOURCE_PORT_CONSTRAINT_KEY);
    // A wrapper is installed only when a mapper is already registered, because every wrapper
    // delegates to the saved one.
    if (locationMapper != null && isSourceMapperEnabled()) {
      BendLocationMapper mapper = new BendLocationMapper(this);
      graph.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, mapper);
    }
    sourceMapper = graph.getReader(Keys.SOURCE_GROUP_KEY);
    if (sourceMapper != null && isSourceMapperEnabled()) {
      BendSourceMapper mapper = new BendSourceMapper(this);
      graph.addDataProvider(Keys.SOURCE_GROUP_KEY, mapper);
    }
    targetMapper = graph.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY);
    if (targetMapper != null && isTargetMapperEnabled()) {
      BendTargetMapper mapper = new BendTargetMapper(this);
      graph.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, mapper);
    }
    offsetMapper = graph.getReader(Keys.TARGET_GROUP_KEY);
    if (offsetMapper != null && isTargetMapperEnabled()) {
      BendOffsetMapper mapper = new BendOffsetMapper(this);
      graph.addDataProvider(Keys.TARGET_GROUP_KEY, mapper);
    }
    nodeMapper = graph.getReader(getNodeKey());
    if (nodeMapper != null && isNodeMapperEnabled()) {
      BendFilter filter = new BendFilter(this);
      graph.addDataProvider(getNodeKey(), filter);
    }
  }
  
  protected void restoreBendRoutes(@Nonnull Graph graph) {
    // Only converted edges are visited, and each has a chain with at least one node, so first()
    // and last() below have a value.
    for (EdgeIterator ec = edgeList.newIterator(); ec.hasMore(); ec.advance()) {
      Edge edge = ec.currentEdge();
      graph.reinsertEdge(edge);
      
      PointList bends = graph.getPadding(edge);
      NodeList2 chain = (NodeList2) edgeChainMap.get(edge);
      // Set end points of bend point chain, edge may bend too.
      
      Guard newList = new Guard();
      
      Node2 sourceNode = chain.first();
      Node2 targetNode = chain.last();
      Edge sourceBendEdge = sourceNode.getSecondHead();
      Point first = graph.getPadding(targetNode.getHead()).getTargetOffset();
      Point last = graph.getPadding(sourceNode.getSecondHead()).getSourceOffset();
      // The path begins with the points routed on the first bend edge, before the first bend node.
      newList.appendList(graph.getBendPointChain(sourceBendEdge));
      for (NodeIterator nc = chain.iterator4(); nc.hasMore(); nc.advance()) {
        Node2 node = nc.current2();
        NodeBounds bounds = graph.getNodeBounds(node);
        // The centre is taken from the bounds after layout, so a bend node moved by the core
        // layouter moves the bend. Bounds (9.5, 19.5) of size 1 x 1 give (10, 20).
        newList.add(new Point(
            bounds.getX() + bounds.getWidth() * 0.5,
            bounds.getY() + bounds.getHeight() * 0.5));
        Edge bendEdge = node.getHead();
        Guard subChain = graph.getBendPointChain(bendEdge);
        newList.appendList(subChain);
        graph.removeNode(node);
      } 
      bends.setSourceOffset(last);
      bends.setTargetOffset(first);
      // The assembled list becomes the edge's bend points.
      graph.setBendPoints(edge, newList);
    }
    // Restore all previous mappings of removed nodes:
    Object nodeKey = getNodeKey();
    // Each key is cleared first and the saved mapper put back only if one existed, so a key that
    // had no mapper before ends up unset.
    graph.removeDataProvider(nodeKey);
    if (nodeMapper != null) {
      graph.addDataProvider(nodeKey, nodeMapper);
    }
    // Clearing the saved references stops a later run from reusing stale mappers.
    nodeMapper = null;
    graph.removeDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
    if (locationMapper != null) {
      graph.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, locationMapper);
    }
    locationMapper = null;
    graph.removeDataProvider(Keys.SOURCE_GROUP_KEY);
    if (sourceMapper != null) {
      graph.addDataProvider(Keys.SOURCE_GROUP_KEY, sourceMapper);
    }
    sourceMapper = null;
    graph.removeDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
    if (targetMapper != null) {
      graph.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, targetMapper);
    }
    targetMapper = null;
    graph.removeDataProvider(Keys.TARGET_GROUP_KEY);
    if (offsetMapper != null) {
      graph.addDataProvider(Keys.TARGET_GROUP_KEY, offsetMapper);
    }
    offsetMapper = null;
    // Remove internal links:
    bendOwnerMap = null;
    edgeChainMap = null;
    edgeList = null;
  }
  
  /**
   * Returns {@code false} if the source node of the given bend edge has exactly one
   * second head edge and that edge is a bend edge of the same original edge.
   * @param bendEdge the component edge.
   * @param map the table of owner edges.
   */
  private boolean isBendTargetSafe(Edge bendEdge, HashMap map) {
    // Only edges found in the map count, so an edge that is not a bend edge never makes this
    // false.
    if (bendEdge.sourceNode().getSecondSize() == 1 && map.get(bendEdge.sourceNode().getSecondHead()) == map.get(bendEdge)) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns {@code false} if the target node of the given bend edge has exactly one
   * second head edge and its head edge is a bend edge of the same original edge.
   * @param bendEdge the component edge.
   * @param map the table of owner edges.
   */
  private boolean isBendSourceSafe(Edge bendEdge, HashMap map) {
    if (bendEdge.targetNode().getSecondSize() == 1 && map.get(bendEdge.targetNode().getHead()) == map.get(bendEdge)) {
      return false;
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public Layouter getParent() {
    return coreLayouter;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setParent(@Nullable Layouter allocator) {
    this.coreLayouter = allocator;
  }
  
  public boolean isTargetMapperEnabled() {
    return targetMapperEnabled;
  }

  public void setTargetMapperEnabled(boolean targetMapperEnabled) {
    this.targetMapperEnabled = targetMapperEnabled;
  }

  public boolean isSourceMapperEnabled() {
    return sourceMapperEnabled;
  }
  
  public void setSourceMapperEnabled(boolean sourceMapperEnabled) {
    this.sourceMapperEnabled = sourceMapperEnabled;
  }

  public boolean isNodeMapperEnabled() {
    return nodeMapperEnabled;
  }
  
  public void setNodeMapperEnabled(boolean nodeMapperEnabled) {
    this.nodeMapperEnabled = nodeMapperEnabled;
  }
  
  /**
   * This method is invoked for each edge whose bends have been converted into a node chain.
   * Subclasses may use it to configure the bend nodes.
   * @param graph the current graph.
   * @param originalEdge the edge whose bends have been converted. 
   * @param nodes the list of bend nodes that represent the original bends.
   */  
  protected void onBendsCreated(@Nonnull Graph graph, @Nonnull Edge originalEdge, @Nonnull NodeList2 nodes) {
  }

  /**
   * Returns the key for the node selection.
   */
  @Nonnull
  public Object getNodeKey() {
    return nodeKey;
  }

  /**
   * Sets the key for the node selection. The default is {@link FilterMode#affectedEdgesKey}.
   * @throws IllegalArgumentException when {@code key} is {@code null}
   */
  public void setNodeKey(@Nonnull Object key) {
    // Null is rejected here at run time too, because getNodeKey is declared non-null.
    if (key == null) {
      throw new IllegalArgumentException("null");
    }
    this.nodeKey = key;
  }
  
  /**
   * Allows modification of affected edges.
   */  
  private final static class BendFilter extends DefaultReader {
    private final RoutingStep owner;
    
    public BendFilter(RoutingStep owner) {
      this.owner = owner;
    }
    
    @Override
    public boolean readBoolean(Object dataHolder) {
      // A bend edge takes the selection state of its original edge, so the whole chain is selected
      // together with that edge. Other elements keep their own state.
      Object owningEdge = owner.bendOwnerMap.get(dataHolder);
      if (owningEdge != null) {
        return owner.nodeMapper.readBoolean(owningEdge);
      } else {
        return owner.nodeMapper.readBoolean(dataHolder);
      }
    }
  }
  
  /**
   * Passes the offset of the original edge on to its bend edges.
   */  
  private final static class BendOffsetMapper extends DefaultReader {
    private final RoutingStep owner;
    
    public BendOffsetMapper(RoutingStep owner) {
      this.owner = owner;
    }
    
    @Override
    public Object read(Object anEdge) {
      Object owningEdge = owner.bendOwnerMap.get(anEdge);
      // Edges not created by this step get the saved mapper's value unchanged. Bend edges get
      // their owner's value, or null when isBendSourceSafe fails.
      if (owningEdge == null) {
        return owner.offsetMapper.read(anEdge);
      } else {
        if (owner.isBendSourceSafe((Edge) anEdge, owner.bendOwnerMap)) {
          return owner.offsetMapper.read(owningEdge);
        } else {
          return null;
        }
      }
    }
  }
  
  /**
   * Passes the target value of the original edge on to its bend edges.
   */  
  private final static class BendTargetMapper extends DefaultReader {
    private final RoutingStep owner;
    
    public BendTargetMapper(RoutingStep owner) {
      this.owner = owner;
    }
    
    @Override
    public Object read(Object anEdge) {
      Object owningEdge = owner.bendOwnerMap.get(anEdge);
      // Bend edges get their owner's target value only while isBendSourceSafe holds; otherwise
      // null.
      if (owningEdge == null) {
        return owner.targetMapper.read(anEdge);
      } else {
        if (owner.isBendSourceSafe((Edge) anEdge, owner.bendOwnerMap)) {
          return owner.targetMapper.read(owningEdge);
        } else {
          return null;
        }
      }
    }
  }

  /**
   * Passes the source value of the original edge on to its bend edges.
   */  
  private final static class BendSourceMapper extends DefaultReader {
    private final RoutingStep owner;
    
    public BendSourceMapper(RoutingStep owner) {
      this.owner = owner;
    }
    
    @Override
    public Object read(Object anEdge) {
      Object owningEdge = owner.bendOwnerMap.get(anEdge);
      // Bend edges get their owner's source value only while isBendTargetSafe holds; otherwise
      // null.
      if (owningEdge == null) {
        return owner.sourceMapper.read(anEdge);
      } else {
        if (owner.isBendTargetSafe((Edge) anEdge, owner.bendOwnerMap)) {
          return owner.sourceMapper.read(owningEdge);
        } else {
          return null;
        }
      }
    }
  }
  
  /**
   * Passes the location value of the original edge on to its bend edges.
   */  
  private final static class BendLocationMapper extends DefaultReader {
    private final RoutingStep owner;
    
    public BendLocationMapper(RoutingStep owner) {
      this.owner = owner;
    }
    
    @Override
    public Object read(Object anEdge) {
      Object owningEdge = owner.bendOwnerMap.get(anEdge);
      // Bend edges get their owner's location value only while isBendTargetSafe holds; otherwise
      // null.
      if (owningEdge == null) {
        return owner.locationMapper.read(anEdge);
      } else {
        if (owner.isBendTargetSafe((Edge) anEdge, owner.bendOwnerMap)) {
          return owner.locationMapper.read(owningEdge);
        } else {
          return null;
        }
      }
    }
  }
}
