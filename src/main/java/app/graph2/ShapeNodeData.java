/*
 * Assigns an integer rank (layer) to every node of a directed graph by network simplex: an initial
 * feasible ranking and a spanning tree of tight edges are built, cut values are computed for the
 * tree edges, and then tree edges with negative cut value are repeatedly swapped for the
 * least-slack non-tree edge crossing the same cut. Tree shape is kept in parent edges, per-node
 * child link lists and postorder ranges, which the exchange step and pushRange keep in step with
 * each other and with the ranks. Cut values are plain ints, or (high, low) int pairs when the
 * summed edge weights overflow int. Iteration stops when no tree edge has a negative cut value,
 * when the time budget runs out, or when the cached graph state reports a stop request; the ranks
 * are then shifted to start at zero and written back.
 */
package app.graph2;

import java.util.ArrayList;

class ShapeNodeData {
  /**
   * Number of nextCandidate calls in each cycle; only the first call of a cycle scans the whole
   * tree-edge list without stopping early.
   */
  private static int maxSteps = 100;
  /**
   * Fraction of the best cut value found that becomes the threshold for stopping later scans
   * early, e.g. a best of -50 gives a threshold of -35.
   */
  private static double slackScale = 0.7;
  /**
   * Scales the number of exchange iterations between clock reads; larger graphs read the clock
   * more often.
   */
  private static float sizeFactor = 30000.0F;
  private int stepCounter = 0;
  /**
   * Intrusive list node tied to one edge; primary links sit in their parent's child list,
   * secondary links in the list of tree edges scanned for candidates.
   */
  static final class ListLink {
    ListLink next;
    ListLink prev;
    final int index;
    final Edge edge;
    /**
     * For a primary link, index of the child node that this tree edge leads to from the list's
     * owner.
     */
    int side;

     ListLink(int i, Edge e) {
      this.index = i;
      this.edge = e;
    }
  }
  /**
   * Doubly linked list of ListLinks; a link may be in at most one list at a time.
   */
  static final class NodeList2 {
    /**
     * Clears the link's own pointers first, so a link taken from another list can be appended
     * without stale neighbours.
     */
    public final void append(ListLink link) {
      link.prev = null;
      link.next = null;
      if (last == null) {
        last = link;
        first = link;
        return;
      }
      last.next = link;
      link.prev = last;
      last = link;
    }

    /**
     * The link must currently be in this list; its own next and prev are left as they are and are
     * overwritten by the next append.
     */
    public final void unlink(ListLink link) {
      if (link != first) {
        link.prev.next = link.next;
      }
      else first = link.next;
      if (link != last) {
        link.next.prev = link.prev;
      }
      else last = link.prev;
    }

    public final void clear() {
      last = null;
      first = null;
    }

    public ListLink first;
    public ListLink last;

    
  }
  /**
   * Runs without a time limit, computing the initial ranking and tree from scratch.
   */
  public int solve(Graph graph, NodeMap domain, Reader costMeasure, Reader mandatoryConstraints) {
    return this.solveCore(graph, domain, costMeasure, mandatoryConstraints, null, null, false, Long.MAX_VALUE);
  }
  /**
   * Same as solve, but stops exchanging edges once t milliseconds have passed since the call
   * began.
   */
  public int solveWithin(Graph graph, NodeMap domain, Reader costMeasure, Reader mandatoryConstraints, long t) {
    return this.solveCore(graph, domain, costMeasure, mandatoryConstraints, null, null, false, t);
  }
  /**
   * When useHeuristic is set, starting ranks are read from domain; feasibilityConstraints, if
   * given, selects the initial tree edges; root, if given, roots the tree.
   */
  public int solveWithSeed(Graph graph, NodeMap domain, Reader costMeasure, Reader mandatoryConstraints, Reader feasibilityConstraints, Node2 root, boolean useHeuristic) {
    return this.solveCore(graph, domain, costMeasure, mandatoryConstraints, feasibilityConstraints, root, useHeuristic, Long.MAX_VALUE);
  }

  /**
   * Returns the number of rank levels used (highest rank plus one after shifting the minimum to
   * zero), or 0 for an empty graph.
   */
  public int solveCore(Graph graph, NodeMap domain, Reader costMeasure, Reader mandatoryConstraints, Reader feasibilityConstraints, Node2 root, boolean useHeuristic, long t) {
    if (graph.nodeCount() < 1)
      return 0;
    // A single node needs no tree; it gets rank 0 and one level.
    if (graph.nodeCount() == 1) { 
      domain.setInt(graph.firstNode(),0); 
      return 1;
    }
    long t0 = System.currentTimeMillis();
    ignoreTime(t0);
    CachedState paralGraph = CachedState.create(graph); 
    this.graph = graph;
    initState(domain, costMeasure, mandatoryConstraints, useHeuristic, root, feasibilityConstraints, t, t0);
    boolean hasTimeLimit = t != Long.MAX_VALUE;
    int substepsLimit;


// With a limit of 100 ms or less the clock is read every iteration; otherwise, e.g. 1000 nodes
// gives 1 + 100*30000/1000 = 3001 iterations between reads, and 100 nodes is capped at 1 + 10000.
if (!hasTimeLimit) {
  substepsLimit = Integer.MAX_VALUE;
} else { 	
  if (t <= 100) substepsLimit = 1; else {  
    substepsLimit = 1 + Math.min(10000, (int)(100 * sizeFactor / nodeCount));
  }
}
    // Starting at zero forces a clock read before the first exchange, so an already spent budget
    // ends the loop at once.
    int substepsLeft = 0 ;
    while (!paralGraph.isStopRequested()) {
      // the clock is only checked every substepsLimit iterations
      if (substepsLeft-- < 1) {
        if (System.currentTimeMillis()-t0  >= t) break;
        substepsLeft= substepsLimit;
      }
      Edge edgeOut;
      // A null candidate means no tree edge has a negative cut value, so the tree is optimal.
      if ((edgeOut = nextCandidate()) == null) break;
      Edge edgeIn = findReplacementEdge(edgeOut);
      exchangeEdges(edgeOut, edgeIn);		
    } 
    // Ranks are shifted so the smallest is 0 before they are copied to domain.
    int maxRank = normalizeRanks();
    NodeIterator it = graph.nodes();
    while (it.ok()) {
      domain.setInt(it.node(), this.rank[it.node().index()]);
      it.next();
    } 
    return maxRank;
  } 
  /**
   * Builds every array the exchange loop depends on; order matters because ranks must exist before
   * the tight tree is found, the tree before postorder numbering, and numbering before cut values.
   */
  private void initState(NodeMap domain, Reader arcCost, Reader arcLength, boolean costOptimal, Node2 root, Reader allowedArcs, long t, long t0) {
    this.nodeCount = this.graph.nodeCount();
    this.edgeCount = this.graph.edgeCount();
    this.edgeWeights = new int[this.edgeCount];
    if (arcCost != null) {
      for (EdgeIterator i = this.graph.edges(); i.ok(); i.next()) {
        Edge arc = i.edge();
        this.edgeWeights[arc.index()] = arcCost.getInt(arc);
      } 
    } else {
      // Edges default to weight 1 and minimum length 1 when no reader is given.
      for (int i = 0; i < this.edgeWeights.length; i++)
        this.edgeWeights[i] = 1;
    } 
    this.minLengths = new int[this.edgeCount];
    if (arcLength != null) {
      for (EdgeIterator i = this.graph.edges(); i.ok(); i.next()) {
        Edge arc = i.edge();
        this.minLengths[arc.index()] = arcLength.getInt(arc);
      } 
    } else {
      for (int i = 0; i < this.edgeWeights.length; i++)
        this.minLengths[i] = 1;
    } 
    this.rank = new int[this.nodeCount];
    // Either trusts caller-supplied ranks or computes longest-path ranks from scratch.
    if (costOptimal) {
      for (NodeIterator i = this.graph.nodes(); i.ok(); i.next()) {
        Node2 node = i.node();
        this.rank[node.index()] = domain.getInt(node);
      } 
    } else {
      relaxLevels();
    } 
    this.lowBound = new int[this.nodeCount];
    this.highBound = new int[this.nodeCount];
    this.depth = new int[this.nodeCount];
    this.parentEdge = new Edge[this.nodeCount];
    this.slack = new int[this.edgeCount];
    // The wide (high, low) cut-value form is chosen once, from the total edge weight.
    this.altSlack = hasOddSum()? new int[this.edgeCount] : null;
    this.listPool = new NodeList2();
    if (root == null) {
      this.root = this.graph.nodes().node();
    } else {
      this.root = root;
    } 
    this.primaryLinks = new ListLink[this.edgeCount];
    this.secondaryLinks = new ListLink[this.edgeCount];
    for (EdgeIterator i = this.graph.edges(); i.ok(); i.next()) {
      Edge arc = i.edge();
      int idx = arc.index();
      this.primaryLinks[idx] = new ListLink(idx, arc);
      this.secondaryLinks[idx] = new ListLink(idx, arc);
    } 
    this.nodeLists = new NodeList2[this.nodeCount];
    for (int i = 0; i < this.nodeLists.length; i++) {
      this.nodeLists[i] = new NodeList2();
    }
    this.inTree = new boolean[this.edgeCount];
    // A caller-supplied edge set replaces the tight-tree search; buildTightForest below then links
    // whatever edges are marked.
    if (allowedArcs != null) {
      for (EdgeIterator it = this.graph.edges(); it.ok(); it.next()) {
        Edge arc = it.edge();
        if (allowedArcs.getBool(arc))
          this.inTree[arc.index()] = true;
      } 
    } else {
      buildTightForestWithin(t);
    } 
    // Turns the inTree marks into parent edges, child lists and the list of tree edges.
    buildTightForest();
    // The candidate scan starts at the first tree edge.
    this.searchCursor = this.listPool.first;
    this.flipped = new boolean[this.edgeCount];
    this.subtreeSize = new int[this.nodeCount];
    this.visitDist = new int[this.nodeCount];
    this.tailIds = new int[this.edgeCount];
    this.headIds = new int[this.edgeCount];
    this.allEdges = this.graph.edgeArray();
    for (int k = 0; k < this.edgeCount; k++) {
      Edge a = this.allEdges[k];
      this.tailIds[k] = a.source().index();
      this.headIds[k] = a.target().index();
    } 
    this.changedEdges = new ArrayList(this.nodeCount);
    this.pathEdges = new ArrayList(this.nodeCount);
    // Two slots per node, enough for findReplacementEdge's (arc, node) pairs and for
    // propagateRange's node stack.
    this.stackBuffer = new int[2 * this.nodeCount];
    this.adjacency = new int[this.nodeCount][];
    for (NodeIterator i = this.graph.nodes(); i.ok(); i.next()) {
      Node2 node = i.node();
      int id = node.index();
      this.adjacency[id] = new int[node.degree()];
      int k = 0;
      for (EdgeIterator j = node.edges(); j.ok(); j.next()) {
        Edge arc = j.edge();
        this.adjacency[id][k] = arc.index();
        k++;
      } 
    } 
    this.scanState = new CostPair();
    this.bestStep = new CostPair();
    this.stepCounter = 0;
    // Cut values are computed only while the time budget still has room, which holds when now - t0
    // < t.
    if (t - System.currentTimeMillis() + t0 > 0L) {
      rebalance();
    }
  }

  // true if summing the edge weights overflows int, so cut values need the (high, low) form
  private boolean hasOddSum() {
// Any running sum below zero, whether from overflow or from a negative weight, selects the wide
// form.
int sum = 0;

for (int i = 0;; i++) {
  if (i >= this.edgeWeights.length) {
    return false;
  }
  sum += this.edgeWeights[i];
  if (sum < 0) { 
    return true;
  }
}
}
  /**
   * Longest-path layering: nodes are visited in the topological order from ForestFactory, and each
   * out-edge raises its target to at least source rank plus minimum length, starting from rank 0.
   */
  private void relaxLevels() {
    app.graph2.NodeList2 areaList = ForestFactory.topologicalSort(this.graph);
    for (NodeIterator i = areaList.nodes(); i.ok(); i.next()) {
      Node2 node = i.node();
      int nodeRank = this.rank[node.index()];
      for (EdgeIterator j = node.outEdges((Edge)null); j.ok(); j.next()) {
        Edge arc = j.edge();
        if (nodeRank + this.minLengths[arc.index()] > this.rank[arc.target().index()]) {
          this.rank[arc.target().index()] = nodeRank + this.minLengths[arc.index()];
        }
      } 
    } 
  }
  /**
   * LabelOptions2.compute is given the ranks and lengths with the time budget before the tight
   * search; the iterative DFS then marks tree edges whose rank difference equals their minimum
   * length, in either direction.
   */
  private void buildTightForestWithin(long t) {
    LabelOptions2 domain = new LabelOptions2();
    domain.compute(this.graph, this.rank, this.minLengths, t);
    ArrayList stack = new ArrayList();
    stack.add(this.root);
    boolean[] visited = new boolean[this.nodeCount];
    EdgeIterator[] tmpout = new EdgeIterator[this.nodeCount];
    for (NodeIterator i = this.graph.nodes(); i.ok(); i.next())
      tmpout[i.node().index()] = i.node().edges(); 
    // Each node keeps its own edge iterator in tmpout, so returning to a node resumes its edge
    // scan where it stopped instead of restarting.
    while (!stack.isEmpty()) {
      Node2 v = (Node2) stack.get(stack.size() - 1);
      visited[v.index()] = true;
      EdgeIterator it = tmpout[v.index()];
      while (it.ok()) {
        Edge e = it.edge();
        Node2 w = e.opposite(v);
        // follow only tight edges (length equals the rank difference)
        if (!visited[w.index()] && this.rank[e.target().index()] - this.rank[e.source().index()] - this.minLengths[e.index()] == 0) {
          this.inTree[e.index()] = true;
          stack.add(w);
          break;
        } 
        it.next();
      } 
      // A node is popped only after its iterator is exhausted without pushing a child.
      if (stack.get(stack.size() - 1) == v) {
        stack.remove(stack.size() - 1);
      }
    } 
  }
  /**
   * Iterative DFS from the root over edges marked inTree; each tree edge is recorded once, from
   * the endpoint reached first.
   */
  private void buildTightForest() {
    ArrayList stack = new ArrayList();
    stack.add(this.root);
    boolean[] visited = new boolean[this.nodeCount];
    EdgeIterator[] tmpout = new EdgeIterator[this.nodeCount];
    for (NodeIterator i = this.graph.nodes(); i.ok(); i.next())
      tmpout[i.node().index()] = i.node().edges(); 
    while (!stack.isEmpty()) {
      Node2 v = (Node2) stack.get(stack.size() - 1);
      visited[v.index()] = true;
      EdgeIterator it = tmpout[v.index()];
      while (it.ok()) {
        Edge e = it.edge();
        Node2 w = e.opposite(v);
        if (!visited[w.index()] && this.inTree[e.index()]) {

          // The edge becomes a child link of v pointing at w, and w's parent edge, so each
          // non-root reached node gets exactly one parent.
          ListLink link = this.primaryLinks[e.index()];
          link.side = w.index();
          this.nodeLists[v.index()].append(link);
          this.parentEdge[w.index()] = e;
          // The secondary link enrolls the edge in the list that nextCandidate scans.
          this.listPool.append(this.secondaryLinks[e.index()]);
          stack.add(w);
          break;
        } 
        it.next();
      } 
      if (stack.get(stack.size() - 1) == v) {
        stack.remove(stack.size() - 1);
      }
    } 
  }

  /**
   * Sums, over edges whose rank difference is at least the minimum length, the excess times the
   * weight; e.g. difference 3, length 1, weight 2 adds 4.
   */
  private double totalCost() {
    int[] tails = this.tailIds;
    int[] heads = this.headIds;
    int[] potentials = this.rank;
    int[] lengths = this.minLengths;
    int[] weights = this.edgeWeights;
    double total = 0.0D;

    for (int idx = 0; idx < this.edgeCount; idx++) {
      double cost;
      int tail = tails[idx];
      cost = potentials[heads[idx]] - potentials[tail];
      if (cost < lengths[idx]) {
        continue;
      }

      total += (cost - lengths[idx]) * weights[idx];
    } 

    return total;
  }

  /**
   * First numbers the whole tree in postorder from 1 with depths, then computes each tree edge's
   * cut value.
   */
  private void rebalance() {
    pushRange(this.root, null, 1, 0);
    int nNodes = this.graph.nodeCount();
    IndexedPriorityQueue2 queue = new IndexedPriorityQueue2(this.graph);
    for (NodeIterator nodeIter = this.graph.nodes(); nodeIter.ok(); nodeIter.next()) {
      Node2 node = nodeIter.node();
      queue.add(node, nNodes - this.depth[node.index()]);
    } 
    // deepest nodes first, so each subtree is done before its parent edge
    while (!queue.isEmpty()) {
      Node2 node = queue.poll();
      updatePotentials(node);
    } 

    queue.clear();
  }
  /**
   * Computes the cut value of node2's parent edge from the edges at node2 alone: non-tree edges
   * add or subtract their weight, and child tree edges add or subtract their already computed cut
   * value and weight, so children must be done first.
   */
  private void updatePotentials(Node2 node2) {
    if (node2 == this.root)
      return; 
    Edge parent = this.parentEdge[node2.index()];
    // Starts from the parent edge's own weight.
    int slk = this.edgeWeights[parent.index()];

    int altSlk = 0;
    if (this.altSlack == null) {
      for (EdgeIterator it = node2.edges(); it.ok(); it.next()) {
        Edge e0 = it.edge();
        int idx = e0.index();

        // Edges oriented the same way through node2 as the parent edge (one entering, one leaving)
        // count with the opposite sign from those oriented against it.
        if (this.inTree[idx]) {

          if (e0 == parent) {
            // the parent edge itself contributes nothing
          } else if (isAdjacentEdge(e0, parent)) {
            slk += this.slack[idx] - this.edgeWeights[idx];
          } else {
            slk += this.edgeWeights[idx] - this.slack[idx];
          } 

          continue;
        } 
        if (isAdjacentEdge(parent, e0)) {
          slk -= this.edgeWeights[idx];
          continue;
        } 
        slk += this.edgeWeights[idx];
      } 
    } else {

      // Same sums as above, carried out on (high, low) pairs so totals beyond int range stay
      // exact.
      CostPair sum = new CostPair();
      for (EdgeIterator it = node2.edges(); it.ok(); it.next()) {
        Edge v = it.edge();
        int i = v.index();

        if (this.inTree[i]) {

          if (v == parent) {
            // the parent edge itself contributes nothing
          } else if (isAdjacentEdge(v, parent)) {

            subSaturating(this.altSlack[i], this.slack[i], 0, this.edgeWeights[i], sum);
            addSaturating(altSlk, slk, sum.primary, sum.secondary, sum);
          } else {

            subSaturating(0, this.edgeWeights[i], this.altSlack[i], this.slack[i], sum);
            addSaturating(altSlk, slk, sum.primary, sum.secondary, sum);
          } 

          altSlk = sum.primary;
          slk = sum.secondary;
          continue;
        } 
        if (isAdjacentEdge(v, parent)) {

          subSaturating(altSlk, slk, 0, this.edgeWeights[i], sum);
        } else {

          addSaturating(altSlk, slk, 0, this.edgeWeights[i], sum);
        } 

        altSlk = sum.primary;
        slk = sum.secondary;
      } 
    } 
    // The result is stored on the parent edge, the tree edge this cut value belongs to.
    this.slack[parent.index()] = slk;
    if (this.altSlack != null)
      this.altSlack[parent.index()] = altSlk;
  }

  /**
   * True when one edge ends where the other starts, i.e. at a shared node one enters and the other
   * leaves; the test is symmetric in its arguments.
   */
  private boolean isAdjacentEdge(Edge e1, Edge e2) {
    return (e1.source() == e2.target() || e1.target() == e2.source());
  }
  /**
   * True when w stays on the root's side of tree edge e.
   */
  private boolean isNonTreeEdge(Edge e, Node2 w) {
    return !crossesEdge(e, w, this.root);
  }

  private void pushRange(Node2 node1, Node2 node2, int i, int j) {
    propagateRange(node1, node2, i, j);
  }
  // depth-first walk of the subtree: assigns entry/exit numbers and depths and shifts ranks
  private void propagateRange(Node2 node1, Node2 node2, int i, int j) {
    // node2, if given, is the node whose parent edge has just been made part of the tree; its
    // subtree gets shifted so that edge becomes tight.
    int v0 = (node2 == null) ? -1 : node2.index();
    int v1 = node1.index();
    this.stackBuffer[0] = v1;
    this.visitDist[v1] = 0;
    int[] lengths = this.minLengths;
    NodeList2[] lists = this.nodeLists;
    int[] ranks = this.rank;
    Edge[] treeEdges = this.parentEdge;
    int[] subSizes = this.subtreeSize;
    int[] intervals = this.highBound;
    int[] depths = this.depth;
    int[] orders = this.lowBound;
    int[] arcTails = this.tailIds;
    int[] arcHeads = this.headIds;
    int level = 0;
    int time = i;
    while (level >= 0) {
      int v = this.stackBuffer[level];
      // subtreeSize serves only as a parity flag: every pass adds 2 per node, so even means not
      // yet entered and odd means entered but not finished.
      if (subSizes[v] % 2 == 0) {
        int diff = this.visitDist[v];
        subSizes[v] = subSizes[v] + 1;
        intervals[v] = time;
        depths[v] = j++;
        // For node2, the shift sets its rank to the other endpoint's rank plus or minus the edge
        // length, e.g. tail rank 5, length 1 gives head rank 6.
        if (v == v0) {
          int edgeId = treeEdges[v0].index();
          int w = arcTails[edgeId];
          int u = arcHeads[edgeId];
          int len = lengths[edgeId];
          diff = (w == v0) ? (-len - ranks[w] + ranks[u]) : (len + ranks[w] - ranks[u]);
        } 
        ranks[v] = ranks[v] + diff;

        // Children inherit the parent's shift through visitDist and are all pushed at once;
        // siblings are entered one after another as the stack unwinds.
        for (ListLink link = lists[v].first; link != null; link = link.next) {
          int w = link.side;
          this.visitDist[w] = diff;
          this.stackBuffer[++level] = w;
        } 
        continue;
      } 
      // Second visit: the node is finished, so it gets its postorder number and the depth counter
      // steps back for its sibling.
      subSizes[v] = subSizes[v] + 1;
      orders[v] = time++;
      level--;
      j--;
    } 
  }


  /**
   * Collects into edges the tree path from v up to the common ancestor and down to w; flip[p] is
   * set when tree edge p points against that direction of travel. The deeper node climbs first
   * until both are at the same depth, then both climb together.
   */
  private Node2 walkToCommonAncestor(Node2 v, Node2 w, ArrayList edges, boolean[] flip) {
    int vId = v.index();
    int wId = w.index();
    this.pathEdges.clear();
    while (this.depth[vId] < this.depth[wId]) {
      Edge p = this.parentEdge[wId];
      this.pathEdges.add(p);
      flip[p.index()] = (p.target() != w);
      w = p.opposite(w);
      wId = w.index();
    } 
    while (this.depth[vId] > this.depth[wId]) {
      Edge p = this.parentEdge[vId];
      edges.add(p);
      flip[p.index()] = (p.source() != v);
      v = p.opposite(v);
      vId = v.index();
    } 
    while (v != w) {
      Edge p = this.parentEdge[vId];
      edges.add(p);
      flip[p.index()] = (p.source() != v);
      v = p.opposite(v);
      vId = v.index();
      p = this.parentEdge[wId];
      this.pathEdges.add(p);
      flip[p.index()] = (p.target() != w);
      w = p.opposite(w);
      wId = w.index();
    } 
    // The w-side edges were gathered from w upward and are appended reversed so the path reads
    // from v to w.
    for (int i = this.pathEdges.size() - 1; i >= 0; i--) {
      edges.add(this.pathEdges.get(i));
    }
    return v;
  }
  // scans the tree edges round-robin from the last position for one with a negative cut value
  private Edge nextCandidate() {
    boolean resetSteps = false;
    // Counter runs 100, 99, ... 0; the call that finds it at 0 does a full scan, so one full scan
    // happens every 100 calls.
    if (this.stepCounter == 0) {
      this.stepCounter = maxSteps;

      resetSteps = true;
    } 

    this.stepCounter--;


    CostPair best = this.scanState;

    best.primary = 0;
    best.secondary = 0;
    Edge bestEdge = null;

    int[] levels = this.slack, altLevels = this.altSlack;
    boolean singleLevel = (this.altSlack == null);
    ListLink cursor = this.searchCursor;
    ListLink bestLink = null;
    int rep = 0;
    // The cursor wraps to the list head when it runs off the end.
    while (rep++ < this.nodeCount) {
      if (cursor == null) {

        cursor = this.listPool.first;
      }

      int id = cursor.index;
      boolean improved = false;
      if (singleLevel) {

        if (levels[id] < best.secondary) {
          best.secondary = levels[id];
          improved = true;
        } 
      } else {
        int lhs = levels[id], lha = altLevels[id];
        // In the wide form only a negative high word means a negative value; pairs are compared
        // high word first.
        if (lha < 0 && (lha < best.primary || (lha <= best.primary && lhs < best.secondary))) {
          best.primary = lha;
          best.secondary = lhs;
          improved = true;
        } 
      } 

      if (improved) {
        bestEdge = cursor.edge;
        bestLink = cursor;
        // Outside full scans, the scan stops as soon as the running best falls below the threshold
        // from the last success.
        if (!resetSteps && compareCosts(best, this.bestStep, !singleLevel) < 0)
          break; 
      } 
      cursor = cursor.next;
    } 
    // The threshold becomes 0.7 of the chosen value, and the next scan resumes just after the
    // chosen edge.
    if (bestEdge != null) {
      if (singleLevel) {
        this.bestStep.secondary = (int)(best.secondary * slackScale);
      } else {
        this.bestStep.primary = (int)(best.primary * slackScale);
      } 

      this.searchCursor = bestLink.next;
    } else this.searchCursor = cursor; 
    return bestEdge;
  }
  /**
   * Returns the non-tree edge of least slack (rank difference minus minimum length) that crosses
   * the cut made by removing the leaving tree edge, in the direction opposite to it; a slack of 0
   * ends the search early.
   */
  private Edge findReplacementEdge(Edge edge) {
    int bestId = -1;
    int minLength = 2147483647;
    int v0 = edge.source().index();
    int w = edge.target().index();
    int[] orders = this.lowBound;
    int[] intervals = this.highBound;
    int rw = orders[w], rv = orders[v0];
    int[] ranks = this.rank;
    int[] lengths = this.minLengths;
    int[][] adjArcs = this.adjacency;
    int[] arcTails = this.tailIds;
    int[] arcHeads = this.headIds;
    boolean[] arcIntree = this.inTree;
    int sa = 0, sb = 0;
    int a = 0, b = 0;
    // The endpoint with the smaller postorder number is the child; [b, a] is its subtree's
    // postorder range, and sa and sb are the sizes of the source side and target side, e.g. 10
    // nodes numbered 1..10 with a child subtree of 3 give 3 and 7.
    if (rv > rw) {
      sb = rw - intervals[w] + 1;
      sa = orders[this.root.index()] - intervals[this.root.index()] + 1 - sb;
      a = orders[w];
      b = intervals[w];
    } else {
      sa = rv - intervals[v0] + 1;
      sb = orders[this.root.index()] - intervals[this.root.index()] + 1 - sa;
      a = orders[v0];
      b = intervals[v0];
    } 
    // search from the side with the smaller component
    int start = (sa > sb) ? w : v0;
    // Every crossing edge touches both sides, so walking only the smaller side's nodes still sees
    // them all.
    int exclude = edge.index();
    // The stack holds (arriving arc, node) pairs; -1 marks the start node, which arrives by no
    // arc.
    this.stackBuffer[0] = -1;
    this.stackBuffer[1] = start;
    int level = 1;
    search: while (level >= 0) {
      int u = this.stackBuffer[level];
      level--;
      int parent = this.stackBuffer[level];
      level--;
      int[] arcs = adjArcs[u];
      for (int arcIdx = arcs.length - 1; arcIdx >= 0; arcIdx--) {
        int arc = arcs[arcIdx];
        // Skips the arc just walked and the leaving edge, so the walk stays inside one side of the
        // cut.
        if (arc != parent && arc != exclude) {

          if (arcIntree[arc]) {

            this.stackBuffer[++level] = arc;
            int x = arcTails[arc];
            if (x != u) {

              this.stackBuffer[++level] = x;
              continue;
            } 
            this.stackBuffer[++level] = arcHeads[arc];

            continue;
          } 
          int tail = arcTails[arc];
          int head = arcHeads[arc];
          int rHead = orders[head];
          int rTail = orders[tail];
          // With head inside the child subtree, the tail must be outside and the leaving edge must
          // point out of the subtree; with head outside, the tail and the leaving edge's target
          // must both be inside.
          if ((b > rHead || a < rHead || (b > rTail || a < rTail) && (b > rw || a < rw))
              && (b <= rHead && a >= rHead || b <= rTail && a >= rTail && b <= rw && a >= rw)) {

            int slack = ranks[head] - ranks[tail] - lengths[arc];
            if (slack < minLength) {
              minLength = slack;
              bestId = arc;

              if (minLength == 0) {

                break search;
              } 
            } 
          } 
        } 
      } 
    } 
    return this.allEdges[bestId];
  }
  /**
   * Removes edgeOut from the tree and adds replacement: cut values on the tree cycle are updated,
   * parent pointers are reversed from the subtree side up to edgeOut, and the affected subtree is
   * renumbered and its ranks shifted.
   */
  private void exchangeEdges(Edge edgeOut, Edge replacement) {
    int f_old = edgeOut.index();
    this.changedEdges.clear();
    int f_new = replacement.index();
    Node2 source = replacement.source();
    Node2 target = replacement.target();
    Node2 w;
    Node2 a;
    boolean intree = true;
    // w is set to the endpoint of the entering edge that lies in the subtree cut off by edgeOut;
    // the path is walked starting from it.
    if (isNonTreeEdge(edgeOut, target)) {
      w = source;
      this.flipped[f_new] = true;
      a = walkToCommonAncestor(source, target, this.changedEdges, this.flipped);
    } else {
      w = target;
      this.flipped[f_new] = false;
      a = walkToCommonAncestor(target, source, this.changedEdges, this.flipped);
    } 
    Edge parent = replacement;
    // The leaving edge's cut value is added to or subtracted from each cycle edge, according to
    // whether it points the same way around the cycle.
    int slk = this.slack[f_old];
    int altSlk = (this.altSlack == null) ? 0 : this.altSlack[f_old];
    boolean flipped_ = this.flipped[f_old];
    int v = w.index();
    CostPair sum = this.scanState;
    sum.primary = 0;
    sum.secondary = 0;
    if (this.altSlack == null) {
      for (int i = 0; i < this.changedEdges.size(); i++) {
        Edge e = (Edge) this.changedEdges.get(i);
        int f = e.index();
        if (this.flipped[f] == flipped_) {
          this.slack[f] = this.slack[f] - slk;
        } else {
          this.slack[f] = this.slack[f] + slk;
        } 
        // Until edgeOut is reached, each step reverses one parent link: the node just left becomes
        // the child of the node reached.
        if (intree) {

          this.parentEdge[v] = parent;
          int prev = v;
          w = e.opposite(w);
          v = w.index();
          ListLink link = this.primaryLinks[f];
          this.nodeLists[v].unlink(link);
          // The leaving edge's link is dropped from its old parent and not re-added, which
          // detaches it from the tree.
          if (e != edgeOut) {
            this.nodeLists[prev].append(link);
            link.side = v;
          } else {
            intree = false;
          } 
          parent = e;
        } 
      } 
    } else {

      for (int i = 0; i < this.changedEdges.size(); i++) {
        Edge e = (Edge) this.changedEdges.get(i);
        int f = e.index();
        if (this.flipped[f] == flipped_) {

          subSaturating(this.altSlack[f], this.slack[f], altSlk, slk, sum);
        } else {

          addSaturating(this.altSlack[f], this.slack[f], altSlk, slk, sum);
        } 

        this.altSlack[f] = sum.primary;
        this.slack[f] = sum.secondary;
        if (intree) {

          this.parentEdge[v] = parent;
          int prev = v;
          w = e.opposite(w);
          v = w.index();
          ListLink link = this.primaryLinks[f];
          this.nodeLists[v].unlink(link);
          if (e != edgeOut) {
            this.nodeLists[prev].append(link);
            link.side = v;
          } else {
            intree = false;
          } 
          parent = e;
        } 
      } 
    } 

    if (this.altSlack == null) {
      // The entering edge takes the leaving edge's cut value, negated when both point the same way
      // around the cycle.
      this.slack[f_new] = (this.flipped[f_old] == this.flipped[f_new]) ? -slk : slk;
    } else if (this.flipped[f_old] == this.flipped[f_new]) {
      negateWide(altSlk, slk, sum);
      this.altSlack[f_new] = sum.primary;
      this.slack[f_new] = sum.secondary;
    } else {
      this.altSlack[f_new] = altSlk;
      this.slack[f_new] = slk;
    } 
    this.inTree[f_old] = false;
    this.inTree[f_new] = true;
    // Keeps the scanned tree-edge list equal to the set of tree edges.
    this.listPool.unlink(this.secondaryLinks[f_old]);
    this.listPool.append(this.secondaryLinks[f_new]);

    // The common ancestor's subtree holds the same nodes before and after the swap, so it is
    // renumbered in place starting from its old smallest number and depth.
    int aId = a.index();
    int lo = this.highBound[aId];
    int d = this.depth[aId];
    ListLink inLink = this.primaryLinks[f_new];
    // The endpoint on the root side becomes the parent, and its child gets shifted so the new tree
    // edge is tight.
    if (isNonTreeEdge(edgeOut, source)) {
      inLink.side = target.index();
      this.nodeLists[source.index()].append(inLink);
      pushRange(a, target, lo, d);
    } else {
      inLink.side = source.index();
      this.nodeLists[target.index()].append(inLink);
      pushRange(a, source, lo, d);
    } 
  }
  private static void ignoreTime(long l) {}
  // adds two values held as (high, low) int pairs, carrying from the low word
  private static void addSaturating(int m1, int m2, int p1, int p2, CostPair out) {
    // The carry is the unsigned carry out of bit 31, e.g. low words -1 and 1 give low 0 and carry
    // 1, so (0, -1) + (0, 1) = (1, 0).
    int lo = m2 + p2;
    int cf = (m2 & p2 | (m2 | p2) & ~lo) >>> 31;
    out.primary = m1 + p1 + cf;
    out.secondary = lo;
  }
  // subtracts two values held as (high, low) int pairs, borrowing from the high word
  private static void subSaturating(int m1, int m2, int s1, int s2, CostPair out) {
    int lo = m2 - s2;
    // The borrow is the unsigned borrow out of bit 31, e.g. (1, 0) - (0, 1) gives low -1 and
    // borrow 1, so the result is (0, -1).
    int br = (~m2 & s2 | ~(m2 ^ s2) & lo) >>> 31;
    out.primary = m1 - s1 - br;
    out.secondary = lo;
  }
  /**
   * Negates a (high, low) pair as one 64-bit two's-complement value, e.g. (0, 1) becomes (-1, -1).
   */
  private static void negateWide(int hi, int lo, CostPair out) {
    int nlo = ~lo + 1; 
    // Set only when lo is 0, the one case where adding 1 to ~lo carries into the high word.
    int carry = (~lo & ~nlo) >>> 31;
    int nhi = ~hi;
    out.primary = nhi + carry;
    out.secondary = nlo;
  }
  /**
   * Lexicographic on (primary, secondary) when primary is true, otherwise compares secondary
   * alone.
   */
  private static int compareCosts(CostPair a, CostPair b, boolean primary) {
    if (primary) {
      if (a.primary < b.primary)return -1;

      if (a.primary > b.primary)return 1;

      if (a.secondary < b.secondary)return -1;

      if (a.secondary > b.secondary)return 1;

      return 0;
    } 
    if (a.secondary < b.secondary)
      return -1; 
    if (a.secondary > b.secondary)
      return 1; 
    return 0;
  }
  /**
   * True when tree edge a separates start from target, i.e. exactly one of them lies in the
   * subtree below a.
   */
  private boolean crossesEdge(Edge a, Node2 start, Node2 target) {
    int x1 = a.target().index();
    int x2 = a.source().index();
    int w_1 = start.index();
    int w_2 = target.index();
    return intervalsOverlap(x1, x2, w_1, w_2);
  }

  /**
   * The endpoint of edge (a1, a2) with the smaller postorder number is the child; its subtree
   * range is tested against the postorder numbers of b1 and b2.
   */
  private boolean intervalsOverlap(int a1, int a2, int b1, int b2) {
    int ra1, ra2;
    if (this.lowBound[a1] > this.lowBound[a2]) {
      ra1 = this.lowBound[a2];
      ra2 = this.highBound[a2];
    } else {
      ra1 = this.lowBound[a1];
      ra2 = this.highBound[a1];
    } 
    int rb1 = this.lowBound[b1], rb2 = this.lowBound[b2];
    // False when both nodes fall inside the range or both fall outside it.
    return !(ra2 <= rb1 && ra2 <= rb2 && ra1 >= rb1 && ra1 >= rb2 || ((ra2 > rb1 || ra1 < rb1)) && ((ra2 > rb2 || ra1 < rb2)));
  }

  /**
   * Example: ranks {3, 5, 4} become {0, 2, 1} and the method returns 3.
   */
  private int normalizeRanks() {
    int minRank = Integer.MAX_VALUE;
    int maxRank = Integer.MIN_VALUE + 1;
    for (int i = 0; i < this.rank.length; i++) {
      int r = this.rank[i];
      if (r < minRank)
        minRank = r; 
      if (r > maxRank)
        maxRank = r; 
    } 
    if (minRank != 0) {
      for (int j = 0; j < this.rank.length; j++)
        this.rank[j] = this.rank[j] - minRank; 
      maxRank -= minRank;
    } 
    return maxRank + 1;
  }
  private Graph graph;
  private int[] edgeWeights;
  private int[] minLengths;
  private int[] rank;
  private Node2 root;
  /**
   * Postorder number of each node from propagateRange.
   */
  private int[] lowBound;
  /**
   * Smallest postorder number within each node's subtree.
   */
  private int[] highBound;
  private Edge[] parentEdge;
  private int[] depth;
  /**
   * Per node, the primary links of its child tree edges.
   */
  private NodeList2[] nodeLists;
  /**
   * Scan position kept between nextCandidate calls; null means restart from the head.
   */
  private ListLink searchCursor;
  private boolean[] inTree;
  /**
   * Secondary links of all current tree edges.
   */
  private NodeList2 listPool;
  /**
   * Cut value of each tree edge, or its low word in the wide form.
   */
  private int[] slack;
  /**
   * High word of each cut value, or null when plain ints suffice.
   */
  private int[] altSlack;
  private int nodeCount;
  private int edgeCount;
  private boolean[] flipped;
  /**
   * Used only for its parity as a visit flag in propagateRange.
   */
  private int[] subtreeSize;
  private int[] stackBuffer;
  private int[] visitDist;
  private Edge[] allEdges;
  private int[] tailIds;
  private int[] headIds;
  private ArrayList changedEdges;
  private ArrayList pathEdges;
  private ListLink[] primaryLinks;
  private ListLink[] secondaryLinks;
  private int[][] adjacency;
  /**
   * Scratch pair shared by nextCandidate and exchangeEdges; each resets it before use.
   */
  private CostPair scanState;
  /**
   * Threshold pair that lets later candidate scans stop early.
   */
  private CostPair bestStep;
  private static final class CostPair {
    int primary;
    int secondary;
     CostPair() {}
  }
}
