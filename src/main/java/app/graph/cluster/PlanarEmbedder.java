/*
 * Computes a planar embedding of the diagram's graph in phases. It keeps per-edge levels (0, 1 or
 * 2) and each node's first outgoing and first incoming edge in the shared CrossingMinimizer. embed
 * first peels degree-one nodes whose edge has level 1, then splits edges into tree and co-tree
 * sets with an EdgeClassifier and routes each co-tree edge with EdgeRouter4. It then repairs the
 * per-node first-edge markers, puts the peeled nodes back and builds shape data. An optional timed
 * pass with ProgressReporter runs before the diagram is committed and the temporary maps are
 * dropped; setPlanarInfo and setState must be called before embed, and prune later removes the
 * edges the shaper built.
 */
package app.graph.cluster;

import app.graph2.AbstractTypedMap;
import app.graph2.CachedState;
import app.graph2.Edge;
import app.graph2.EdgeClassification;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Graphs;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.PropertyMaps;
import app.graph2.Sorting;
import app.graph2.Stopwatch;
import java.util.Comparator;

class PlanarEmbedder
  implements
    Embedder, Routable
{

  /**
   * Diagram being embedded; embed throws a RuntimeException while this is still null.
   */
  private Diagram planarInfo;

  /**
   * Holds edge levels and per-node first outgoing and incoming edges; every phase and helper reads
   * and writes it, so it must be set before embed.
   */
  private CrossingMinimizer state;

  private EdgeMap sourceSet;

  private EdgeMap targetSet;

  private EdgeMap faceSet;

  private NodeMap labelling;

  private EdgeMap boundarySet;

  /**
   * Edges returned by ShapeNodeData.build during embed; prune deletes those the graph still
   * contains.
   */
  private ElementSet routes;

  private boolean compact = false;

  private boolean quickMode = false;

  /**
   * Passed to ProgressReporter.run; stays -1 unless setMark changes it.
   */
  private int mark = -1;

  /**
   * Handed to the EdgeClassifier only when hasTimeLeft is true at the start of phase 1.
   */
  private int threshold = 50;

  private Stopwatch timer;

  /**
   * Filled in by each embed call with timer readings and edge counts, exposed through the getters.
   */
  private int phaseOneCount = 0;
  private int insertedCount = 0;
  private int removedCount = 0;
  private int finalCount = 0;
  private int reusedCount = 0;

  /**
   * Wall-clock time at which embed began; deadline is measured from here.
   */
  private long startTime;

  /**
   * Budget created afresh for the graph on each embed call; once it is exhausted hasTimeLeft
   * reports false.
   */
  private CachedState budget;

  private long deadline = Long.MAX_VALUE;

  public PlanarEmbedder()
  {
    timer = new Stopwatch();
  }

  public long getDeadline() {
    return deadline;
  }

  /**
   * Allowance in milliseconds counted from the start of embed; Long.MAX_VALUE means no limit, and
   * hasTimeLeft and the remaining time given to ProgressReporter both derive from it.
   */
  @Override
  public void setDeadline(long deadline) {
    this.deadline = deadline;
  }

  /**
   * Sets graph information for which to compute embedding.
   * 
   * @param info
   *        the information.
   */
  @Override
  public void setPlanarInfo( Diagram info )
  {
    planarInfo = info;
  }

  /**
   * Sets whether the final re-insertion pass is run when time allows.
   * 
   * @param flag
   *        <code>true</code> to run the final pass.
   */
  public void setQuickMode( boolean flag )
  {
    quickMode = flag;
  }

  /**
   * Returns the mark handed to the final re-insertion pass.
   * 
   * @return <code>int</code> value.
   */
  public int getMark()
  {
    return mark;
  }

  /**
   * Sets the mark handed to the final re-insertion pass.
   * 
   * @param group
   *        <code>int</code> value.
   */
  public void setMark( int group )
  {
    mark = group;
  }

  /**
   * Returns <code>true</code> if the edge classifier keeps searching when time allows.
   *@return <code>boolean</code> value.
   */
  public boolean isCompact()
  {
    return compact;
  }

  /**
   * Sets whether the edge classifier keeps searching when time allows.
   * 
   * @param val
   *        <code>boolean</code> true to keep searching.
   */
  public void setCompact( boolean val )
  {
    compact = val;
  }

  public int getThreshold() {
    return threshold;
  }

  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  @Override
  public void setState( CrossingMinimizer state )
  {
    this.state = state;
  }

  /**
   * Sets the target edge map.
   * 
   * @param targetSet
   *        <code>EdgeMap</code> target map.
   */
  public void setTargetSet( EdgeMap targetSet )
  {
    this.targetSet = targetSet;
  }

  /**
   * Sets the node labelling.
   * 
   * @param labelling
   *        <code>NodeMap</code> node labels.
   */
  public void setLabelling( NodeMap labelling )
  {
    this.labelling = labelling;
  }

  /**
   * Sets the source edge map.
   * 
   * @param sourceSet
   *        <code>EdgeMap</code> source map.
   */
  public void setSourceSet( EdgeMap sourceSet )
  {
    this.sourceSet = sourceSet;
  }

  /**
   * Sets the face edge map.
   * 
   * @param faceSet
   *        <code>EdgeMap</code> face map.
   */
  public void setFaceSet( EdgeMap faceSet )
  {
    this.faceSet = faceSet;
  }

  /**
   * Sets the boundary edge map.
   * 
   * @param boundarySet
   *        <code>EdgeMap</code> boundary map.
   */
  public void setBoundarySet( EdgeMap boundarySet )
  {
    this.boundarySet = boundarySet;
  }

  /**
   * Returns the timer value recorded once the edge classifier of phase 1 was set up.
   * 
   * @return <code>int</code> elapsed timer value.
   */
  public int getPhaseOneCount()
  {
    return phaseOneCount;
  }

  /**
   * Returns the timer value recorded for phase 2.
   * 
   * @return <code>int</code> elapsed timer value.
   */
  public int getInsertedCount()
  {
    return insertedCount;
  }

  /**
   * Returns the timer value recorded for the final re-insertion pass.
   * 
   * @return <code>int</code> elapsed timer value.
   */
  public int getRemovedCount()
  {
    return removedCount;
  }

  /**
   * Returns the number of co-tree edges routed in phase 2.
   * 
   * @return <code>int</code> number of routed edges.
   */
  public int getFinalCount()
  {
    return finalCount;
  }

  /**
   * Number of tree edges handed to ProgressReporter in the last embed call.
   */
  public int getReusedCount() {
    return reusedCount;
  }

  @Override
  public void embed()
  {
    RunTracker tracker;
    Graph graph;
    CrossingMinimizer info;
    ElementSet cosetEdges;
    NodeList2 nodes;
    NodeList2 removed;
    Node2 node;
    Edge edge;
    Node2 node2;
    EdgeMap nodePorts;
    Heuristic heuristic;
    EdgeClassifier check;
    ElementSet treeEdges;
    Node2 source;
    Node2 target;
    EdgeRouter4 router;
    ShapeNodeData shaper;
    EdgeRouter5 edgeRouter;
    NodeGroup group;
    EdgeIterator edges2;
    EdgeIterator edges3;
    int classification;
    long executionTime;
    long dt;
    ProgressReporter pr;
    if( planarInfo == null ) {
      throw new RuntimeException( "Forgot to set PlanarInformation!" );
    }
    // info and the state field refer to the same minimizer; embed uses the local, the helpers use
    // the field.
    info = state;
    info.setLayout( planarInfo );
    graph = planarInfo.getGraph();
    startTime = System.currentTimeMillis();
    budget = CachedState.of( graph );
    // Allocated on the graph before the early exits, so each return path removes it again.
    nodePorts = graph.newEdgeMap();
    EdgeClassification cls = info.createEdgeClassification();
    tracker = new RunTracker( planarInfo );
    tracker.start();
    // Level-0 edges are collected before any phase changes levels, so the final pass receives the
    // original set.
    cosetEdges = new ElementSet();
    for( edges3 = graph.edges(); edges3.hasMore(); edges3.advance()) {
      edge = edges3.currentEdge();
      if( info.getLevel( edge ) == 0 ) {
        cosetEdges.add( edge );
      }
    }
    // Empty graph: only the node count is stored before returning.
    if( graph.nodeCount() == 0 ) {
      tracker.finish();
      ( (EditableDiagram) planarInfo ).setNodeCount( planarInfo.nodes()
          .nodeCount() );
      graph.removeMap( nodePorts );
      return;
    }
    // TRIVIALITY
    if( Graphs.isTrivial(graph) ){
      // A trivial graph gets its levels and first-edge markers directly from assignLabels and
      // skips all phases.
      assignLabels( graph, info );
      tracker.finish();
      graph.removeMap( nodePorts );
      return;
    }
    // INITIALIZATION
    group = new NodeGroup( graph );
    // Leaf peeling: a degree-one node whose edge has level 1 is removed from the group and
    // remembered. If its neighbour then has degree one, the neighbour is queued too, so hanging
    // chains shrink from the tip, e.g. a path b-c attached to the core loses c, then b.
    nodes = collectEdges( graph );
    removed = new NodeList2();
    for( ; !nodes.isEmpty(); ) {
      node = nodes.head2();
      edge = node.firstEdge();
      if( info.getLevel( edge ) == 1 ) {
        removed.add( node );
        node2 = edge.opposite( node );
        group.removeNode( node );
        if( node2.degree() == 1 ) {
          nodes.add( node2 );
        }
      }
    }
    // Built before phase 1, but only completed by place and finish once the tree/co-tree split is
    // known.
    heuristic = new Heuristic( graph, cls, this.targetSet );
    heuristic.run();
    // PHASE 1
    timer.reset();
    check = new EdgeClassifier();
    // Keep-searching and the threshold are applied only when time remains; otherwise
    // keep-searching is switched off and no threshold is set.
    if( hasTimeLeft( graph ) ) {
      check.setKeepSearching( compact );
      check.setThreshold(threshold);
    } else {
      check.setKeepSearching( false );
    }
    check.setRoute( info );
    check.setCosts( this.targetSet );
    check.setLayout( planarInfo );
    // Covers only the classifier setup, since the timer was reset just above.
    phaseOneCount = (int) timer.elapsed();
    ElementSet initialTree = new ElementSet();
    ElementSet initialCoTree = new ElementSet();
    // Edges of the classifier's embedding are split by class: class 0 goes to the tree set, any
    // other class to the co-tree set.
    for(EdgeIterator edges4 = check.getEmbedding().edges(); edges4.hasMore(); edges4.advance()) {
      edges2 = edges4;
      edge = edges2.currentEdge();
      classification = cls.getClass(edge);
      if( classification == 0 ) {
        initialTree.add( edge );
      } else {
        initialCoTree.add( edge );
      }
    }
    heuristic.place(planarInfo, initialTree, initialCoTree );
    heuristic.finish();
    // Routed tree edges and their reverses are flagged true in nodePorts; the same map later
    // serves as the router's end port, as updateFaces' boundary set and as the phase 3 cost basis.
    treeEdges = check.getRoutedEdges();
    for( edges2 = treeEdges.edges(); edges2.hasMore(); edges2.advance()) {
      edge = edges2.currentEdge();
      nodePorts.set( edge, true );
      nodePorts.set( planarInfo.getReverse( edge ), true );
    }
    // PHASE 2
    edgeRouter = new EdgeRouter5( planarInfo, targetSet, faceSet, nodePorts, sourceSet,
        boundarySet );
    planarInfo.setEdgeRouter( edgeRouter );
    source = check.getFirstNode();
    target = check.getLastNode();
    timer.reset();
    router = new EdgeRouter4( planarInfo, info, target, source );
    router.setStartPort( targetSet );
    router.setEndPort( nodePorts );
    // Recorded before the loop below empties initialCoTree.
    finalCount = initialCoTree.size();
    // Each polled edge is routed against the still-pending co-tree set and the tree edges; route
    // gets the live set, so it sees it shrink.
    for( ; !initialCoTree.isEmpty(); ) {
      budget.isExhausted();
      edge = (Edge) initialCoTree.pollFirst();
      router.route(edge, initialCoTree, treeEdges );
    }
    // Markers are repaired on the graph without the peeled leaves; reinsertEdges then hooks each
    // leaf edge next to those markers.
    updateFaces( info, nodePorts, target, source );
    reinsertEdges( removed, group );
    shaper = new ShapeNodeData( labelling, info, this.sourceSet );
    shaper.setLayout( planarInfo );
    tracker.finish();
    clearMarks( check.getPorts() );
    routes = shaper.build( planarInfo );
    executionTime = System.currentTimeMillis();
    // Remaining milliseconds, e.g. a deadline of 2000 with 700 ms elapsed gives dt 1300 for
    // ProgressReporter.
    dt = deadline - ( executionTime - startTime );
    // PHASE 3
    pr =
        new ProgressReporter( planarInfo, dt );
    EdgeCostFunction weights =
        new EdgeCostFunction( nodePorts, planarInfo );
    pr.setCostFunction( weights );
    pr.setEdges( initialTree );
    reusedCount = initialTree.size();
    // The timer was reset before routing, so this covers routing, marker repair, reinsertion and
    // shaping.
    insertedCount = (int)timer.elapsed();
    timer.reset();
    // The final pass runs only when quickMode is set and time remains; otherwise removedCount
    // measures just this check.
    if( hasTimeLeft( graph ) && quickMode ) {
      pr.run( mark, cosetEdges );
    }
    removedCount = (int)timer.elapsed();
    planarInfo.commit();
    // Runs after the commit and clears every nodePorts flag before the map is removed from the
    // graph.
    processFaces( treeEdges, nodePorts );
    graph.removeMap( nodePorts );
    planarInfo.removeEdgeRouter( edgeRouter );
  }

  /**
   * Puts peeled leaves back so each leaf's neighbour is present first. The leaf's own marker
   * becomes its edge, which is laid out beside the neighbour's first incoming when the leaf is the
   * source, or its first outgoing otherwise. If only the other marker exists, its sibling is used
   * and the neighbour's marker is set to the leaf edge. With neither marker, removeEdge is called
   * and the neighbour's marker points at it; the reverse edge always ends at level 2.
   */
  private void reinsertEdges( NodeList2 nodeList,
      NodeGroup group )
  {
    NodeIterator nodes;
    Node2 node;
    Edge edge;
    Node2 node2;
    boolean element;
    Edge edges;
    // Reversal restores the last-peeled node first, whose neighbour was still in the group when it
    // was peeled.
    nodeList.reverse();
    for( nodes = nodeList.nodes(); nodes.hasMore(); nodes.advance()) {
      node = nodes.node();
      group.removeNode( node, true );
      edge = node.firstEdge();
      // element is true when the leaf is the edge's source, so the edge leaves the leaf.
      if(edge.source() == node){
        element = true;
      } else {
        element = false;
      }
      node2 = element ? edge.target() : edge.source();
      if( element ) {
        state.setFirstOutgoing( node, edge );
        edges = state.getFirstIncoming( node2 );
        Edge edges2 = state.getFirstOutgoing( node2 );
        if( edges != null ) {
          planarInfo.relayout(edge, null, planarInfo.getReverse(edges) );
        } else if( edges2 != null ) {
          edges = ( (EditableDiagram) planarInfo ).getSibling( edges2 );
          planarInfo.relayout(edge, null, planarInfo.getReverse(edges) );
          state.setFirstIncoming( node2, planarInfo.getReverse(edge) );
        } else {
          planarInfo.removeEdge( edge );
          state.setFirstIncoming( node2, planarInfo.getReverse(edge) );
        }
      } else {
        edges = state.getFirstOutgoing( node2 );
        Edge edges2 = state.getFirstIncoming( node2 );
        if( edges != null ) {
          planarInfo.relayout(edge, planarInfo.getReverse(edges), null );
        } else if( edges2 != null ) {
          edges = ( (EditableDiagram) planarInfo ).getSibling( edges2 );
          planarInfo.relayout(edge, planarInfo.getReverse(edges), null );
          state.setFirstOutgoing( node2, edge );
        } else {
          planarInfo.removeEdge( edge );
          state.setFirstOutgoing( node2, edge );
        }
        state.setFirstIncoming(node, planarInfo.getReverse(edge));
      }
      state.setLevel(planarInfo.getReverse(edge), 2);
    }
  }

  /**
   * Returns every node of degree one in node-iteration order; these seed the leaf-peeling queue in
   * embed.
   */
  private static NodeList2 collectEdges( Graph graph )
  {
    NodeList2 nodeList;
    NodeIterator nodes;
    Node2 node;
    nodeList = new NodeList2();
    for( nodes = graph.nodes(); nodes.hasMore(); nodes.advance()) {
      node = nodes.node();
      if( node.degree() == 1 ) {
        nodeList.add( node );
      }
    }
    return nodeList;
  }

  /**
   * An exhausted budget always gives false; graphs under 20 nodes or without a deadline always
   * pass; otherwise the time since startTime is compared, e.g. deadline 500 with 320 ms elapsed on
   * a 40-node graph gives true.
   */
  private boolean hasTimeLeft(Graph graph) {
    if (this.budget.isExhausted()) {
      return false;
    }
    if (graph.nodeCount() < 20 || deadline == Long.MAX_VALUE) {
      return true;
    }
    long executionTime = System.currentTimeMillis();
    return deadline > (executionTime - startTime);
  }

  /**
   * Maps level 0 to 1, level 1 to 0 and any other level to 2, so an ascending sort puts level-1
   * edges first, then level-0 edges, then the rest.
   */
  private static int classify( Edge edge, CrossingMinimizer state )
  {
    int level = state.getLevel( edge );
    if( level == 0 ) {
      return 1;
    } else if( level == 1 ) {
      return 0;
    } else {
      return 2;
    }
  }

  /**
   * Handles trivial graphs: copies each edge's level, converted by getLength, onto the layout's
   * slot edge, then orders every node's out-edges by classify and sets the markers.
   */
  private void assignLabels( Graph graph, CrossingMinimizer info )
  {
    boolean element;
    Diagram graph2;
    EdgeMap classes;
    NodeIterator nodes;
    Node2 node;
    EdgeIterator edges;
    Edge edge;
    int length;
    graph2 = info.getLayout();
    Edge[] edgeArray = graph.edgeArray();
    for( length = 0; length < edgeArray.length; ++length ) {
      edge = edgeArray[length];
      info.setLevel(((EditableDiagram) graph2).getSlot(edge ),CrossingMinimizer.getLength( info.getLevel( edge ) ) );
    }
    classes = PropertyMaps.createEdgeMap();
    for(nodes = graph.nodes(); nodes.hasMore(); nodes.advance()){
      node = nodes.node();
      for(edges = node.outEdges(null); edges.hasMore(); edges.advance()){
        edge = edges.currentEdge();
                classes.set( edge, classify( edge, info ) );
      }
      // After sorting, the first class-0 (level-1) edge becomes first outgoing and the first
      // class-2 edge first incoming; the scan stops there because class-2 edges sort last.
      node.sortPrimary(new ElementComparator(classes));
      element = false;
      for(edges = node.outEdges(null); edges.hasMore(); edges.advance()){
        edge = edges.currentEdge();
        if( ( classes.readInt( edge ) == 0 ) && !element ) {
          info.setFirstOutgoing(node, edge);
          element = true;
        } else if( classes.readInt( edge ) == 2 ) {
          info.setFirstIncoming(node, edge);
          break;
        }
      }
    }
    graph2.clearEdgeMarks();
    ( (EditableDiagram) graph2 ).setNodeCount( graph2.nodes().nodeCount() );
  }

  /**
   * Moves each node's markers to where the edge level changes when stepping around the node with
   * rewind, then pushes them past edges flagged in boundarySet, then sets the flagged edges to
   * level 0. faceStart and faceEnd are skipped in the first step only.
   */
  public void updateFaces( CrossingMinimizer state, EdgeMap boundarySet, Node2 faceStart,
      Node2 faceEnd )
  {
    boolean element;
    boolean element2;
    Graph graph;
    NodeIterator nodes;
    Node2 node;
    EdgeIterator edges;
    Edge edge;
    int firstClass;
    int treeClass;
    Edge edge2;
    graph = planarInfo.getGraph();
    for( nodes = graph.nodes(); nodes.hasMore(); nodes.advance()) {
      node = nodes.node();
      if( faceStart.equals( node ) ) {
        continue;
      }
      if( faceEnd.equals( node ) ) {
        continue;
      }
      // walk around the node to the first edge with a non-zero level
      for( edges = node.outEdges( null ); edges.hasMore(); edges.rewind()) {
        edge = edges.currentEdge();
        if( state.getLevel( edge ) != 0 ) {
          break;
        }
      }
      edge = edges.currentEdge();
      firstClass = state.getLevel( edge );
      // treeClass is the level opposite the first non-zero one: 2 gives 1, and 1 or any other
      // value gives 2.
      if( firstClass == 2 ) {
        treeClass = 1;
      } else {
        treeClass = 2;
      }
      for( ; edges.hasMore(); edges.rewind()) {
        edge = edges.currentEdge();
        if( state.getLevel( edge ) == treeClass ) {
          break;
        }
      }
      // The first edge of the other class starts a run; level 2 makes it the first incoming, any
      // other level the first outgoing.
      edge = edges.currentEdge();
      if( state.getLevel( edge ) == 2 ) {
        state.setFirstIncoming(node, edges.currentEdge());
      } else {
        state.setFirstOutgoing(node, edges.currentEdge());
      }
      for( ; edges.hasMore(); edges.rewind()) {
        edge = edges.currentEdge();
        if( state.getLevel( edge ) == firstClass ) {
          break;
        }
      }
      // Stepping on to the next edge of firstClass marks where that class's run begins again.
      edge = edges.currentEdge();
      if( state.getLevel( edge ) == 2 ) {
        state.setFirstIncoming(node, edges.currentEdge());
      } else {
        state.setFirstOutgoing(node, edges.currentEdge());
      }
    }
    // From each marker, step while edges keep the marker's level (1 for outgoing, 2 for incoming)
    // and are flagged; the first unflagged one becomes the marker. The marker is nulled first, so
    // it stays null if the walk meets another level or returns to its start.
    for( nodes = graph.nodes(); nodes.hasMore(); nodes.advance()) {
      node = nodes.node();
      edge = this.state.getFirstOutgoing( node );
      if( edge != null ) {
        EdgeIterator outgoing = node.outEdges( edge );
        this.state.setFirstOutgoing(node, null);
        Edge next = edge;
        while( true ) {
          edge2 = outgoing.currentEdge();
          if( this.state.getLevel( edge2 ) != 1 ) {
            break;
          }
          element2 = boundarySet.readBoolean( edge2 );
          if( !element2 ) {
            this.state.setFirstOutgoing(node, edge2);
            break;
          }
          outgoing.rewind();
          if( outgoing.currentEdge() == next ) {
            break;
          }
        }
      }
      edge = this.state.getFirstIncoming( node );
      if( edge != null ) {
        EdgeIterator outgoing = node.outEdges( edge );
        this.state.setFirstIncoming(node, null);
        Edge next = edge;
        while( true ) {
          edge2 = outgoing.currentEdge();
          if( this.state.getLevel( edge2 ) != 2 ) {
            break;
          }
          element = boundarySet.readBoolean( edge2 );
          if( !element ) {
            this.state.setFirstIncoming(node, edge2);
            break;
          }
          outgoing.rewind();
          if( outgoing.currentEdge() == next ) {
            break;
          }
        }
      }
    }
    // Flagged edges drop to level 0 only after both passes, so the walks above still see their
    // earlier levels.
    for( EdgeIterator edges1 = graph.edges(); edges1.hasMore(); edges1.advance()) {
      edge = edges1.currentEdge();
      if( boundarySet.readBoolean( edge ) ) {
        this.state.setLevel(edge, 0);
      }
    }
  }

  /**
   * Only when tree edges exist: removes the faces starting at them, resets every edge's flag in
   * boundarySet to false and commits again.
   */
  private void processFaces( ElementSet faceStarts, EdgeMap boundarySet )
  {
    Edge faceStart;
    EdgeIterator edges;
    if( !faceStarts.isEmpty() ) {
      planarInfo.removeFaces(faceStarts);
      for( edges = planarInfo.getGraph().edges(); edges.hasMore(); edges.advance()) {
        faceStart = edges.currentEdge();
        boundarySet.set( faceStart, false );
      }
      planarInfo.commit();
    }
  }

  /**
   * Zeroes the level of each port edge and of every edge incident to it along with its reverse.
   * Then each marker is revalidated: walking from the current first incoming, itself included, the
   * first level-2 edge is kept, else null; the same is done with level 1 for first outgoing.
   */
  private void clearMarks( EdgeIterator edges )
  {
    Edge edge;
    EdgeIterator list;
    Edge e2;
    Node2 node;
    NodeIterator nodes;
    Edge first;
    Edge e3;
    EdgeIterator around;
    Edge edge2;
    for( ; edges.hasMore(); edges.advance()) {
      edge = edges.currentEdge();
      state.setLevel(edge, 0);
      for( list = planarInfo.incidentEdges( edge ); list.hasMore(); list.advance()) {
        e2 = list.currentEdge();
        state.setLevel(e2, 0);
        state.setLevel(planarInfo.getReverse( e2 ), 0);
      }
    }
    for( nodes =
        planarInfo.getGraph().nodes(); nodes.hasMore(); nodes.advance()) {
      node = nodes.node();
      edge2 = null;
      first = state.getFirstIncoming( node );
      if( first != null ) {
        // walk around the node until a level-2 edge is found or the start is reached again
        around = node.outEdges( first );
        while( true ) {
          e3 = around.currentEdge();
          if( state.getLevel( e3 ) == 2 ) {
            edge2 = e3;
          }
          around.rewind();
          if( around.currentEdge() == first || edge2 != null ) {
            break;
          }
        }
      }
      state.setFirstIncoming(node, edge2);
      edge2 = null;
      first = state.getFirstOutgoing( node );
      if( first != null ) {
        around = node.outEdges( first );
        while( true ) {
          e3 = around.currentEdge();
          if( state.getLevel( e3 ) == 1 ) {
            edge2 = e3;
          }
          around.rewind();
          if( around.currentEdge() == first || edge2 != null ) {
            break;
          }
        }
      }
      state.setFirstOutgoing(node, edge2);
    }
  }

  /**
   * Resets and refreshes the diagram, then deletes route edges from the last embed that the graph
   * still holds; stops after the refresh if no routes were built.
   */
  @Override
  public void prune() {
    planarInfo.reset();
    planarInfo.refresh();
    Graph graph = planarInfo.getGraph();
    if (graph == null || routes == null) {
      return;
    }

    for (EdgeIterator it = routes.edges(); it.hasMore(); it.advance()) {
      Edge routeEdge = it.currentEdge();
      if (graph.hasEdge(routeEdge)) {
        graph.removeEdge(routeEdge);
      }
    }
  }

  /**
   * Orders keys ascending by their int value in the given edge map; assignLabels uses it to sort
   * out-edges by classify.
   */
  private final static class ElementComparator
      implements
        Comparator<Object>
  {

    private final EdgeMap labeller;

    public ElementComparator( EdgeMap labeller )
    {
      this.labeller = labeller;
    }

    @Override
    public final int compare( Object edge1, Object edge2 )
    {
      return Sorting.compareInts( labeller.readInt( edge1 ),
          labeller.readInt( edge2 ) );
    }
  }

  /**
   * Edge cost for phase 3: edges flagged in the map cost 1, others 10 plus their diagram weight,
   * e.g. weight 3 gives 13, so flagged tree edges are cheaper whenever weights are non-negative.
   */
  static class EdgeCostFunction
      extends
        AbstractTypedMap
  {

    private final EdgeMap target;

    private final Diagram info;

    public EdgeCostFunction( EdgeMap target, Diagram info )
    {
      this.target = target;
      this.info = info;
    }

    @Override
    public int readInt( Object key )
    {
      if( target.readBoolean( key ) ) {
        return 1;
      }
      return 10 + info.getWeight( (Edge) key );
    }
  }
}
