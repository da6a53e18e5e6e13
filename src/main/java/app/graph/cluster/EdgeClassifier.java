/*
 * Computes a layered planarization of a Diagram. planarize() layers the work graph and routes it
 * with PathRouter, using WeightComparator as the edge weights. It then links each node to its
 * incoming and outgoing segment edges, gives unlabeled edges a level, and may add edges between
 * consecutive segment nodes. Next it orders each node's edges and picks the outer face. Per-edge
 * levels 0, 1 and 2 live in the CrossingMinimizer set through setRoute(), which must be called
 * before planarize(); LabelFunction and processInputEdges read it. getEdges(), getFirstNode() and
 * getLastNode() throw until a planarize() run has completed.
 */
package app.graph.cluster;

import app.graph2.AbstractTypedMap;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Reader;

class EdgeClassifier extends Planarizer implements RouteResult
{
    /**
     * Private and never reassigned in the shown code, so the edge scan in addMissingEdges always
     * runs.
     */
    private boolean postProcess2 = true;
    /**
     * Holds each edge's level and each node's first incoming and outgoing edge; stays null until
     * setRoute() is called.
     */
    private CrossingMinimizer labeler = null;
    /**
     * Edges created by addMissingEdges; planarize() replaces it with an empty set on every call.
     */
    private ElementSet pendingEdges = new ElementSet();
    /**
     * Edges that had level 0 when collectBackEdges ran; stays null while cleanup is off, and an
     * empty-graph run does not reset it.
     */
    private ElementSet backEdges;
    /**
     * A LabelFunction built in planarize(); it exposes the labeler's levels as a Reader for the
     * layerer and for orderLayers.
     */
    private Reader classifier;
    private boolean postProcess;
    private boolean cleanup;
    /**
     * WeightComparator reads a boolean per edge from this; setCosts() replaces it, and planarize()
     * passes the current one to the layerer again.
     */
    protected Reader sourceFilter = null;

    /**
     * Post-processing and cleanup both end up enabled. The layerer starts with the NullFilter, so
     * no edge is flagged until setCosts() is called.
     */
    public EdgeClassifier()
    {
      super();
      this.postProcess = false;
      this.cleanup = false;
      this.setPostProcess(true);
      this.setCleanup(true);
      this.sourceFilter = new NullFilter();
      // planarize() casts layerer to PortConstraintSource, so assigning any other type here would
      // make it throw ClassCastException.
      this.layerer = new PortConstraintSource();
      ((PortConstraintSource)this.layerer).setFilter(this.sourceFilter);
    }

    public boolean getPostProcess(){
        return this.postProcess;
    }

    public void setPostProcess(boolean post_process){
        this.postProcess = post_process;
    }

    public boolean getCleanup(){
        return this.cleanup;
    }

    public void setCleanup(boolean cleanup){
        this.cleanup = cleanup;
    }

    @Override
    public ElementSet getEdges(){
      try {
        // laidOut is set only at the end of a successful planarize() or on its empty-graph
        // shortcut.
        if (!this.laidOut)
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
        return this.pendingEdges;
      } catch (RuntimeException error) {
        throw rethrow(error);
      }
    }

    @Override
    public app.graph2.Node2 getFirstNode(){
      try {
        if (!this.laidOut)
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
        return this.firstNode;
      } catch (RuntimeException error) {
        throw rethrow(error);
      }
    }

    @Override
    public app.graph2.Node2 getLastNode(){
      try {
        if (!this.laidOut)
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
        return this.lastNode;
      } catch (RuntimeException error) {
        throw rethrow(error);
      }
    }

    @Override
    public EdgeIterator getEdgeIterator(){
      try {
        // Not guarded by laidOut; returns null unless collectBackEdges has run at least once.
        if (this.backEdges != null)
            return this.backEdges.newIterator();
        else
            return null;
      } catch (RuntimeException error) {
        throw rethrow(error);
      }
    }

    /** Same as {@link #setReversed(boolean)}: whether layerings are tried again, keeping the best. */
    public void setKeepSearching(boolean keepSearching){
        setReversed(keepSearching);
    }

    /** Same as {@link #setIterationLimit(int)}: how many layerings are tried. */
    public void setThreshold(int threshold){
        setIterationLimit(threshold);
    }

    /** Same as {@link #planarize(Diagram)}. */
    public void setLayout(Diagram g){
        planarize(g);
    }

    /** Same as {@link #getEdges()}: the edges the planarizer added between consecutive layers. */
    public ElementSet getRoutedEdges(){
        return getEdges();
    }

    /** Same as {@link #getEdgeIterator()}: the edges that had no level and were given one. */
    public EdgeIterator getPorts(){
        return getEdgeIterator();
    }

    @Override
    public void setRoute(CrossingMinimizer route_planner){
        // Must be set before planarize(), which builds LabelFunction over this object and calls
        // its getLevel/setLevel.
        this.labeler = route_planner;
    }

    @Override
    public void setCosts(EdgeMap cost_function){
        // The EdgeMap is stored as the Reader that WeightComparator queries with readBoolean().
        this.sourceFilter = cost_function;
    }

    @Override
    public void planarize(Diagram g){
      try {
        this.inputGraph = g;
        this.workGraph = g.getGraph();
        // Per-run state is reset so results from an earlier call do not leak into this one.
        this.pendingEdges = new ElementSet();
        this.pivotEdge = null;
        // A graph with no nodes or no edges counts as laid out, with empty result sets;
        // afterLayout() is not called on this path.
        if (this.workGraph.nodeCount() == 0 || this.workGraph.edgeCount() == 0)
        {
            this.hiddenEdges = new ElementSet();
            this.laidOut = true;
            return;
        }

        this.classifier = new LabelFunction(this);
        // The classifier, direction and filter are set on the layerer after prepare(), before
        // createLayering uses it.
        this.layerer.prepare(this.workGraph);
        ((PortConstraintSource)this.layerer).setClassifier(this.classifier);
        this.layerer.setReversed(this.isReversed());
        ((PortConstraintSource)this.layerer).setFilter(this.sourceFilter);
        // Indexed by node.index(); createLayering fills in each node's layer.
        int[] vertex_to_layer = new int[this.workGraph.nodeCount()];
        WeightComparator comparator = new WeightComparator(this);
        PathRouter path_planner = new PathRouter(this.workGraph, comparator);
        NodeList2 segments = this.createLayering(vertex_to_layer, path_planner);
        path_planner.computeRoutes(segments, vertex_to_layer);
        this.hiddenEdges = path_planner.getUsedEdges();
        // assignSegments fills these with each node's incoming and outgoing segment edge;
        // addMissingEdges and orderLayers read and extend them.
        NodeMap incoming = this.workGraph.createNodeMap();
        NodeMap outgoing = this.workGraph.createNodeMap();
        try {
          this.assignSegments(incoming, outgoing, segments);
          // Runs before orderLayers so that edges with level 0 already have level 1 or 2 when
          // orderLayers picks in and out edges by level.
          if (this.cleanup) this.collectBackEdges(vertex_to_layer);
        } catch (RuntimeException error1) {
          throw rethrow(error1);
        }

        try {
          // Needs the incoming map filled by assignSegments to skip nodes that already have an
          // incoming segment edge.
          if (this.postProcess) this.addMissingEdges(incoming, outgoing, segments, vertex_to_layer);
        } catch (RuntimeException error1) {
          throw rethrow(error1);
        }
        ElementSet primary_edges = new ElementSet(path_planner.getPrimaryPaths().iterator());
        ElementSet secondary_edges = new ElementSet(path_planner.getSecondaryPaths().iterator());
        
        try {
          this.orderLayers(primary_edges, secondary_edges, incoming, outgoing, vertex_to_layer);
          // Both maps are disposed only after orderLayers, their last reader.
          this.workGraph.disposeNodeMap(incoming);
          this.workGraph.disposeNodeMap(outgoing);
          g.refresh();
          ((EditableDiagram)g).setOuterFace(g.getFace(this.pivotEdge));
          if (this.postProcess) {
            this.validateNodes(vertex_to_layer);
          }
        } catch (RuntimeException error1) {
          throw rethrow(error1);
        }
        // Set only after every step succeeds, so if any step throws, the result getters keep
        // refusing.
        this.laidOut = true;
        this.afterLayout();
      } catch (RuntimeException error1) {
        throw rethrow(error1);
      }
    }

    @Override
    protected void processInputEdges(){
        Edge edge;
        Edge original;
        ElementSet edges = new ElementSet(this.workGraph.edges());
        int[] flags = Diagram.flags();
        EdgeIterator ei = edges.newIterator();
        while (ei.hasMore())
        {
            edge = ei.currentEdge();
            original = ((EditableDiagram)this.inputGraph).prepareEdge(edge);
            try {
              // levels 1 and 2 are swapped on the original edge, 0 is kept
              switch (this.labeler.getLevel(edge))
              {
                  case 1:
                      this.labeler.setLevel(original, 2);
                      if (flags != null) break;
                  case 2:
                      this.labeler.setLevel(original, 1);
                      if (flags != null) break;
                  case 0:
                      this.labeler.setLevel(original, 0);
                      break;
              }
            } catch (RuntimeException error) {
              throw rethrow(error);
            }
            ei.advance();
            if (flags == null) return;
        }
    }

    @Override
    protected void orderLayers(ElementSet primary_edges, ElementSet secondary_edges, NodeMap incoming, NodeMap outgoing, int[] vertex_to_layer){
      // Each map holds, per node, an ElementSet of that node's edges from the primary or secondary
      // paths; both are disposed at the end.
      NodeMap branches = this.workGraph.createNodeMap();
      NodeMap convergences = this.workGraph.createNodeMap();
      this.indexEdgesByEndpoint(primary_edges, branches);
      this.indexEdgesByEndpoint(secondary_edges, convergences);
      int[] flags = Diagram.flags();
      this.processInputEdges();
      // The left and right comparators sort by layer position relative to the node passed to
      // setNode() just before each sort.
      this.leftOrder.setPositions(vertex_to_layer);
      this.rightOrder.setPositions(vertex_to_layer);
      NodeIterator it = this.workGraph.nodes();
      while (it.hasMore())
      {
        Node2 node = it.current2();
        // sinks collects the node's edges, each oriented so the node is its source. The order is
        // incoming segment edge, sorted primary edges, outgoing segment edge, then sorted
        // secondary edges, and node.sortPrimary() applies that order at the end.
        ElementSet sinks = new ElementSet();
        Edge inEdge = null;
        Edge outEdge = null;
        boolean out = false;
        ElementSet left = (ElementSet)branches.read(node);
        try {
          if (flags == null) return;
          if (left != null)
          {
              this.leftOrder.setNode(node);
              left.sort(this.leftOrder);
          }
        } catch (RuntimeException error) {
          throw rethrow(error);
        }
        ElementSet right = (ElementSet)convergences.read(node);
        if (right != null)
        {
            this.rightOrder.setNode(node);
            right.sort(this.rightOrder);
        }
        Edge e = (Edge)incoming.read(node);
        try {
          if (e != null)
          {
              // A segment edge stored with the node as target is added as its reverse.
              if (e.source() == node) sinks.add(e);
              else sinks.add(this.inputGraph.getReverse(e));
              // Level 1 treats an edge as pointing from source to target, and level 2 as pointing
              // from target to source, hence the reverse.
              if (this.classifier.readInt(e) == 1)
                  inEdge = e;
              else if (this.classifier.readInt(e) == 2)
                  inEdge = this.inputGraph.getReverse(e);
          }
        } catch (RuntimeException error) {
          throw rethrow(error);
        }

        try {
          if (left != null)
          {
              EdgeIterator lei = left.newIterator();
              while (lei.hasMore())
              {
                  Edge f = lei.currentEdge();
                  if (f.source() == node)
                      sinks.add(f);
                  else
                      sinks.add(this.inputGraph.getReverse(f));
                  // pivotEdge is chosen once per run, at the first non-empty sinks list built at
                  // sinkNode; planarize() resets it before each run.
                  if (node == this.sinkNode && this.pivotEdge == null)
                      this.pivotEdge = sinks.first();
                  if (this.classifier.readInt(f) == 1)
                  {
                    // Only the first match fills inEdge or outEdge, so the incoming segment edge
                    // keeps priority over primary edges.
                    if (node == f.target() && inEdge == null)
                        inEdge = f;
                    if (node == f.source() && outEdge == null)
                        outEdge = f;
                  }
                  else if (this.classifier.readInt(f) == 2)
                  {
                      if (node == f.source() && inEdge == null)
                          inEdge = this.inputGraph.getReverse(f);
                      if (node == f.target() && outEdge == null)
                          outEdge = this.inputGraph.getReverse(f);
                  }
                  lei.advance();
              }
          }
        } catch (RuntimeException error) {
          throw rethrow(error);
        }

        Edge next = (Edge)outgoing.read(node);
        try {
          if (next != null)
          {
              if (next.source() == node)
              {
                  sinks.add(next);
                  if (this.classifier.readInt(next) == 1 && outEdge == null)
                      outEdge = next;
              } else
              {
                  sinks.add(this.inputGraph.getReverse(next));
                  if (this.classifier.readInt(next) == 2 && outEdge == null)
                      outEdge = this.inputGraph.getReverse(next);
              }
              if (node == this.sinkNode && this.pivotEdge == null)
                  this.pivotEdge = sinks.first();
          }
        } catch (RuntimeException error) {
          throw rethrow(error);
        }

        if (right != null)
        {
            EdgeIterator rei = right.newIterator();
            while (rei.hasMore())
            {
                Edge f = rei.currentEdge();
                if (f.source() == node)
                    sinks.add(f);
                else
                    sinks.add(this.inputGraph.getReverse(f));
                if (node == this.sinkNode && this.pivotEdge == null)
                    this.pivotEdge = sinks.first();
                if (this.classifier.readInt(f) == 1)
                {
                    if (outEdge == null && node == f.source())
                        outEdge = f;
                    // In the secondary list, the first matching edge replaces inEdge even if it
                    // was already set. The out flag stops any later secondary edge from replacing
                    // it again; for example, a level-1 secondary edge whose target is the node
                    // overrides the incoming segment edge.
                    if (out == false && node == f.target())
                    {
                        inEdge = f;
                        out = true;
                    }
                }
                else if (this.classifier.readInt(f) == 2)
                {
                    if (outEdge == null && node == f.target())
                        outEdge = this.inputGraph.getReverse(f);
                    if (out == false && node == f.source())
                    {
                        inEdge = this.inputGraph.getReverse(f);
                        out = true;
                    }
                }
                rei.advance();
            }
        }
        // The labeler receives the reverse of inEdge, or null when no in edge was found.
        this.labeler.setFirstIncoming(node, inEdge == null ? (Edge)null : this.inputGraph.getReverse(inEdge));
        this.labeler.setFirstOutgoing(node, outEdge);

        this.ordering.setEdgeList(sinks);
        node.sortPrimary(this.ordering);
        it.advance();
      }
      this.workGraph.disposeNodeMap(branches);
      this.workGraph.disposeNodeMap(convergences);
    }

    private void addMissingEdges(NodeMap prev, NodeMap next, NodeList2 segments, int[] vertex_to_layer){
      // Starting at true, new_in[v] stays true only if no edge enters v, and new_out[v] stays true
      // only if no edge leaves v. An edge enters the endpoint in the higher layer; when the
      // source's layer is not lower, the edge counts as running from target to source.
      boolean[] new_in = new boolean[this.workGraph.nodeCount()];
      boolean[] new_out = new boolean[this.workGraph.nodeCount()];
      int[] flags = Diagram.flags();
      init:
      {
        for (int i = 0; i < this.workGraph.nodeCount(); ++i)
        {
            try {
              new_in[i] = true;
              new_out[i] = true;
              if (flags == null) break init;
            } catch (RuntimeException error) {
              throw rethrow(error);
            }
        }

        if (this.postProcess2 == true)
        {
            EdgeIterator ei = this.workGraph.edges();
            while (ei.hasMore())
            {
                Edge f = ei.currentEdge();
                try {
                  // Example: source in layer 2 and target in layer 4 clears new_in of the target
                  // and new_out of the source; with equal layers the else branch clears new_in of
                  // the source and new_out of the target.
                  if (vertex_to_layer[f.source().index()] < vertex_to_layer[f.target().index()])
                  {
                      new_in[f.target().index()] = false;
                      new_out[f.source().index()] = false;
                      if (flags == null)
                      {
                          new_in[f.source().index()] = false;
                          new_out[f.target().index()] = false;
                      }
                  } else
                  {
                      new_in[f.source().index()] = false;
                      new_out[f.target().index()] = false;
                  }
                } catch (RuntimeException error) {
                  throw rethrow(error);
                }
                ei.advance();
                if (flags == null) break;
            }
        }
      }
      // link consecutive segment nodes that have no incoming edge yet
      NodeIterator it = segments.nodeIterator();
      Node2 previous_node;
      Node2 current_node = it.current2();
      it.advance();
      while (it.hasMore())
      {
        previous_node = current_node;
        current_node = it.current2();
        try {
          // A pair is skipped when the current node already has an incoming segment edge, or when
          // the previous node has an outgoing edge and the current node has an incoming one.
          // Otherwise a link is made, so a previous node with no outgoing edge is always linked to
          // its successor unless that successor has a segment edge.
          if (prev.read(current_node) != null || (new_out[previous_node.index()] ? false : (new_in[current_node.index()] ? false : true)))
          {
            it.advance();
            if (flags == null) break;
            continue;
          }
        } catch (RuntimeException error) {
          throw rethrow(error);
        }

        // The new edge is registered in the input graph and both segment maps, given level 1, and
        // reported through getEdges().
        Edge f = this.workGraph.createEdge(previous_node, current_node);
        this.inputGraph.prepareEdge(f);
        prev.set(current_node, f);
        next.set(previous_node, f);
        this.labeler.setLevel(f, 1);
        this.pendingEdges.add(f);
        it.advance();
        if (flags == null) break;
      }
    }

    /**
     * Checks the layering after post-processing. A node outside layer 1 must have a nonzero
     * getSecondSize(), and a node outside layer n, where n is the node count, must have a nonzero
     * getSize(); otherwise it throws, naming the node.
     */
    public void validateNodes(int[] vertex_to_layer){
      Node2 node;
      int n = this.workGraph.nodeCount();
      int[] flags = Diagram.flags();
      NodeIterator it = this.workGraph.nodes();
      try {
        if (it.position() == 1) return;
      } catch (RuntimeException error) {
        throw rethrow(error);
      }
      while (it.hasMore())
      {
          node = it.current2();
          try {
            if (!(vertex_to_layer[node.index()] == 1 || node.getSecondSize() != 0))
                throw new RuntimeException("Node " + node + " is an invalid source!");
          } catch (RuntimeException error) {
            throw rethrow(error);
          }
          try {
            if (!(vertex_to_layer[node.index()] == n || node.getSize() != 0))
                throw new RuntimeException("Node " + node + " is an invalid sink!");
          } catch (RuntimeException error) {
            throw rethrow(error);
          }
          it.advance();
          if (flags == null) break;
      }
    }

    /**
     * Records every level-0 edge in backEdges and gives it a level from the layering: 1 when the
     * source's layer is lower than the target's, else 2. For example, layers 3 and 5 give 1, and
     * layers 5 and 3 or equal layers give 2.
     */
    private void collectBackEdges(int[] vertex_to_layer){
        this.backEdges = new ElementSet();
        int[] flags = Diagram.flags();
        EdgeIterator ei = this.workGraph.edges();
        while (ei.hasMore())
        {
            Edge e = ei.currentEdge();
            try {
              if (this.labeler.getLevel(e) == 0)
              {
                  this.backEdges.add(e);
                  if (vertex_to_layer[e.source().index()] < vertex_to_layer[e.target().index()])
                  {
                      this.labeler.setLevel(e, 1);
                      if (flags == null)
                          this.labeler.setLevel(e, 2);
                  }
                  else
                      this.labeler.setLevel(e, 2);
              }
            } catch (RuntimeException error) {
              throw rethrow(error);
            }
            ei.advance();
            if (flags == null) return;
        }
    }

    @Override
    public void afterLayout(){
    }

    /**
     * Returns its argument unchanged, so every catch that throws rethrow(error) rethrows the same
     * exception object.
     */
    private static RuntimeException rethrow(RuntimeException error){
        return error;
    }

    /**
     * Supplies PathRouter with edge costs. An edge's input-graph weight passes through unchanged
     * unless it is 1; a weight-1 edge costs 1000 when sourceFilter flags it and 1 otherwise. For
     * example, weight 4 gives 4, and weight 1 under the default NullFilter gives 1.
     */
    private final static class WeightComparator extends AbstractTypedMap
    {
        private final EdgeClassifier owner;

        public WeightComparator(EdgeClassifier owner){
            super();
            this.owner = owner;
        }

        @Override
        public int readInt(Object value){
            int layer_weight = this.owner.inputGraph.getWeight((Edge)value);
            if (layer_weight == 1)
            {
                if (this.owner.sourceFilter.readBoolean(value))
                    return 1000;
                else
                    return 1;
            }
            else
                return layer_weight;
        }

    }

    /**
     * Reads levels through the owner's labeler on each call, so levels changed later, for example
     * by collectBackEdges, are seen at once.
     */
    private final static class LabelFunction extends DefaultReader
    {
        private final EdgeClassifier owner;

        public LabelFunction(EdgeClassifier owner){
            super();
            this.owner = owner;
        }

        @Override
        public int readInt(Object value){
            return this.owner.labeler.getLevel((Edge)value);
        }

    }

    /**
     * Default filter that flags no edge, which leaves WeightComparator costs equal to the input
     * weights.
     */
    private final static class NullFilter extends DefaultReader
    {

        public NullFilter(){
            super();
        }

        @Override
        public boolean readBoolean(Object value){
            return false;
        }

    }

}
