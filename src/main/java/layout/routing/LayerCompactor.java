/*
 * Recomputes the layer of every node in a layering that has group nodes, so that each group spans
 * as few layers as the edges and annotations allow. compact records the current node and edge
 * order, then fills one ConstraintBuilder.Constraints object in fixed stages: group subtrees, edge
 * segments, group edges, a chain of layer nodes and port annotations. The stages share the fields
 * topNodes, bottomNodes and nodePositions, which compactSubtree fills first and the later stages
 * read. A ConstraintBuilder then turns the constraints into a node order, and an Optimizer turns
 * that order into layer indices. Finally the layering is rebuilt, the temporary nodes and edges
 * are removed and the saved order is restored.
 */
package layout.routing;

import app.layout.Analysis;
import app.layout.CollisionIndex;
import app.layout.Connector;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.graph2.Cursor2;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.graph2.Sorting;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

class LayerCompactor
{

  /**
   * Layer lookup passed to compact; stateOf(node).getIndex() gives a node's current layer index,
   * and every range check below is based on it.
   */
  private Lookup layerInfo;
  /**
   * Graph being compacted; it is set by compact and reset to null at its end, so the private
   * helpers only work during a compact call.
   */
  private Graph graph;
  /**
   * For each group node, the node that stands for its upper boundary: a created support node
   * (placeChildren) or the topmost descendant (computeNodeRange).
   */
  private NodeMap topNodes;
  /**
   * For each group node, the node that stands for its lower boundary, filled alongside topNodes.
   */
  private NodeMap bottomNodes;
  /**
   * Layer index recorded for each boundary node in topNodes and bottomNodes; constrainEdges and
   * rangeOf read group ranges from it.
   */
  private NodeMap nodePositions;
  /**
   * Reader for keep-layers marks; it is null when the graph has none, and then isLayerKept is
   * false for every node.
   */
  private Reader keepLayersProvider;
  /**
   * Returns every object unchanged; nodes pass through it into the constraint calls, and it serves
   * as the FilterMode.nodeIdKey provider while the builder runs.
   */
  private Reader identityMap;

  public LayerCompactor()
  {
  }

  /**
   *  Compacts the layering by building layer constraints and assigning
   *  new layers via the class <code>Optimizer</code>.
   *
   *  @see Optimizer
   */
  public void compact(Graph graph, EdgeSection layering, Lookup layers)
  {
    // When this switch is set, most loops below stop after their first element.
    boolean flag = LayoutFlags.isSet();
    NodeList2[] layerNodes = null;
    // Without a group-order provider the layering stays as it is, and no field of this object is
    // touched.
    Reader reader = graph.getDataProvider(LayoutConstants.GROUP_ORDER_KEY);
    if (reader == null) {
      return;
    }
    identityMap = new IdentityMapping();
    
    this.graph = graph;
    this.layerInfo = layers;
    // The Probe is read with the graph as key; every path after start() reaches finish(), both on
    // the early return and after constraint building.
    Probe state = (Probe) reader.read(graph);
    state.start();
    // A graph that CollisionIndex reports as trivial, or a probe that is not ready, leaves the
    // layering unchanged.
    if (!state.isReady() || CollisionIndex.isTrivial(graph)) {
      state.finish();
      return;
    }
    // nodes whose layers are kept, if any
    keepLayersProvider =
        graph
            .getDataProvider("y.layout.hierarchic.incremental.LayerCompactor.KEEP_LAYERS_DPKEY");

    topNodes = graph.createNodeMap();
    bottomNodes = graph.createNodeMap();
    NodeMap dummyNodeMap = graph.createNodeMap();
    EdgeMap leftMap = graph.createEdgeMap();
    EdgeMap rightMap = graph.createEdgeMap();
    
    // The node list of each layer is kept so that, after the layering is emptied, every node can
    // be put into its new layer.
    layerNodes = new NodeList2[layering.getLayerIndex()];
    for (int i = 0; i < layering.getLayerIndex(); i++) {
      NodeList2 nodes = layering.getNode(i).getPlacement();
      layerNodes[i] = nodes;
      NodeIterator nodeIt = nodes.nodes();
      while (nodeIt.valid()) {
        Node2 v = nodeIt.node();
        // Saves the node's index so that sortNodes can restore the graph's node order at the end.
        dummyNodeMap.setInt(v, v.index());
        // Numbers each node's out-edges 0,1,2,… in their current order (leftMap) and its in-edges
        // likewise (rightMap); sortPrimary and sortSecondary restore these orders later.
        int j = 0;
        Edge edge = v.firstOutEdge();
        while (edge != null) {
          leftMap.setInt(edge, j++);
          edge = edge.nextOutEdge();
          if (flag) break;
        }
        j = 0;
        edge = v.firstInEdge();
        while (edge != null) {
          rightMap.setInt(edge, j++);
          edge = edge.nextInEdge();
          if (flag) break;
        }
        nodeIt.next();
        if (flag) break;
      }
      if (flag) break;
    }

    // create and configure the ConstraintBuilder
    ConstraintBuilder constraintBuilder = new ConstraintBuilder();
    ConstraintBuilder.Constraints con = ConstraintBuilder.createConstraints(graph);
    NodeList2 supportNodes = new NodeList2();
    // Created before compactSubtree, because placeChildren and computeNodeRange write boundary
    // layers into it.
    nodePositions = graph.createNodeMap();

    // map nodes to their original ids while the constraints are built
    Reader nodeIDDP = this.graph.getDataProvider(GroupingDataKeys.NODE_ID_KEY);
    // FallbackMapping returns a node's existing id, or the node itself when it has none, so the
    // support nodes created below also get an id; the previous provider is put back right after
    // the constraint stages.
    FallbackMapping fallbackMapping = new FallbackMapping(nodeIDDP);

    graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, fallbackMapping);

    // A null root covers the whole grouping hierarchy; this stage must run first, since it fills
    // topNodes, bottomNodes and nodePositions for the later stages.
    compactSubtree(con, null, supportNodes);

    constrainSegments(con);

    constrainEdges(con);

    // real holds the layer chain nodes, or null when the graph has no Analysis; they are removed
    // in the cleanup below.
    Node2[] real = createLayerNodes(con);
    constrainPorts(con);

    graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, nodeIDDP);
    // we don't need the probe anymore
    state.finish();

    // compute the node order
    NodeMap newOrder = graph.createNodeMap();
    {
      // edges created by the builder
      ElementSet edgeList = new ElementSet();

      constraintBuilder.setEnabled(true);

      Reader fdp = graph.getDataProvider(FilterMode.nodeIdKey);

      // The builder sees the identity provider; the finally block removes it and puts the previous
      // one back, even when build throws.
      graph.addDataProvider(FilterMode.nodeIdKey, identityMap);
      try {
        constraintBuilder.build(graph, newOrder, edgeList);
      } finally {
        graph.removeDataProvider(FilterMode.nodeIdKey);
        if (fdp != null) {
          graph.addDataProvider(FilterMode.nodeIdKey, fdp);
        }
      }
      

      // cleanup
      for (EdgeIterator eIter = edgeList.newIterator(); eIter.valid(); eIter.next()) {
        graph.removeEdge(eIter.edge());
        if (flag) break;
      }
      for (NodeIterator nIter = supportNodes.nodes(); nIter.valid(); nIter.next()) {
        graph.removeNode(nIter.node());
        if (flag) break;
      }
      if (real != null) {
        for (int i = 0; i < real.length; i++) {
          graph.removeNode(real[i]);
          if (flag) break;
        }
      }
    }

    // compute the new layers
    NodeMap layerMap = graph.createNodeMap();
    Optimizer opt = new Optimizer();
    // assignLayers writes a layer index for each node into layerMap and returns how many layers it
    // used.
    int layerCount = opt.assignLayers(graph, newOrder, layerMap);

    // set the new layering
    for (int i = 0, n = layering.getLayerIndex(); i < n; i++) {
      // Removing index 0 n times empties the layering, because each removal moves the remaining
      // layers down by one.
      layering.removeNode(0);
    }
    for (int i = 0; i < layerCount; i++) {
      layering.addNode(LayoutKey.NORMAL, 0);
    }

    // Only nodes from the saved layer lists are reinserted; node v goes into layer
    // layerMap.getInt(v) of the new layering.
    for (int i = 0; i < layerNodes.length; i++) {
      for (NodeIterator nIter = layerNodes[i].nodes(); nIter.valid();) {
        Node2 v = nIter.node();
        layering.getNode(layerMap.getInt(v)).addNode(v);
        nIter.next();
        if (flag) break;
      }
    }

    con.dispose();
    
    // restore the node order
    {
      graph.disposeNodeMap(newOrder);
      graph.disposeNodeMap(layerMap);
      graph.disposeNodeMap(nodePositions);
      // Sorting by the saved indices restores the node order; each node's out-edges and in-edges
      // are then sorted by their saved positions.
      graph.sortNodes(new OrderComparator(dummyNodeMap));
      for (NodeIterator nIter = graph.nodes(); nIter.valid(); nIter
              .next()) {
        Node2 v = nIter.node();
        v.sortPrimary(new PositionComparator(leftMap));
        v.sortSecondary(new KeyComparator(rightMap));
        if (flag) return;
      }
    }
    graph.disposeNodeMap(dummyNodeMap);
    graph.disposeEdgeMap(leftMap);
    graph.disposeEdgeMap(rightMap);
    
    graph.disposeNodeMap(bottomNodes);
    graph.disposeNodeMap(topNodes);
    // Clears the per-call state, so that no graph or map is kept after compact returns.
    this.graph = null;
    layerInfo = null;
    topNodes = null;
    bottomNodes = null;
    nodePositions = null;
  }

  /** Constrains the edges of group nodes relative to the group's top and bottom nodes. */
  private void constrainEdges(ConstraintBuilder.Constraints c)
  {
    // The CollisionIndex answers group membership, parents and children for the hierarchy.
    CollisionIndex ac = new CollisionIndex(graph);
    // An edge between two group nodes appears in the edge lists of both nodes; this map makes sure
    // each edge is handled only once.
    EdgeMap visited = graph.createEdgeMap();
    boolean flag = LayoutFlags.isSet();
    
    for (NodeIterator iter = graph.nodes(); iter.valid(); iter.next()) {
      Node2 v = iter.node();
      if (!ac.isGroupNode(v)) {
        continue;
      }
      final Node2 root = (Node2) topNodes.get(v);
      final Node2 dest = (Node2) bottomNodes.get(v);
      // A group without boundary nodes has no range to constrain, so its edges are skipped.
      if (root == null || dest == null) {
        continue;
      }
      final int toplayer = nodePositions.getInt(root);
      final int destlayer = nodePositions.getInt(dest);
      // Iterates over a copy of the node's edges.
      EdgeIterator it = new ElementSet(v.edges()).newIterator();
      while (it.valid()) {
        final Edge edge = it.edge();
        if (visited.getBool(edge)) {
          it.next();
          if (flag) break;
          continue;
        }
        Node2 toplayermin;
        Node2 bottomlayermax;
        int toplayermax;
        int da;
        Node2 source = edge.opposite(v);
        // determine lowest common ancestor of source and v
        Node2 commonparent = findCommonAncestor(v, source, ac);
        // Edges to the group's own ancestor or descendant, and edges whose two endpoints both have
        // layer-keeping parents, are only marked as visited.
        if (commonparent == v || commonparent == source
                || (isLayerKept(ac.getParent(v), graph, ac) && isLayerKept(
                        ac.getParent(source), graph, ac))) {
          visited.setBool(edge, true);
          if (!flag) {
            it.next();
            continue;
          }
        }
        // For a group neighbour, the range comes from its boundary nodes; when a boundary node is
        // missing, the neighbour's own layer is used instead.
        if (ac.isGroupNode(source)) {
          toplayermin = source;
          bottomlayermax = source;
          // use the source group's range
          final Node2 sourceTop = (Node2) topNodes.get(source);
          if (sourceTop != null) {
            toplayermin = sourceTop;
            da = nodePositions.getInt(sourceTop);
            if (flag) {
              da = layerInfo.stateOf(source).getIndex();
            }
          } else {
            da = layerInfo.stateOf(source).getIndex();
          }
          final Node2 sourceBottom =
                  (Node2) bottomNodes.get(source);
          if (sourceBottom != null) {
            bottomlayermax = sourceBottom;
            toplayermax = nodePositions.getInt(sourceBottom);
            if (flag) {
              toplayermax = layerInfo.stateOf(source).getIndex();
            }
          } else {
            toplayermax = layerInfo.stateOf(source).getIndex();
          }
          if (flag) {
            da = layerInfo.stateOf(toplayermin).getIndex();
            toplayermax = layerInfo.stateOf(bottomlayermax).getIndex();
          }
        } else {
          toplayermin = source;
          da = layerInfo.stateOf(toplayermin).getIndex();
          bottomlayermax = source;
          toplayermax = layerInfo.stateOf(bottomlayermax).getIndex();
        }
        // Keeps the current vertical order. Example: group range 2..4 and neighbour 6..7 give
        // destlayer 4 < da 6, so a gap-1 constraint links the group bottom to the neighbour top. A
        // neighbour at 0..1 gives toplayermax 1 < toplayer 2, so a gap-1 constraint links the
        // neighbour bottom to the group top. Overlapping ranges get zero-gap constraints in the
        // direction of each current difference, and equal indices get none.
        if (destlayer < da) {
          c.addBelow(
                  identityMap.read(dest),
                  identityMap.read(toplayermin), 1);
        } else if (toplayermax < toplayer) {
          c.addBelow(
                  identityMap.read(bottomlayermax),
                  identityMap.read(root), 1);
        } else {
          if (toplayer < da) {
            c
                    .addBelow(identityMap.read(root), identityMap.read(toplayermin), 0);
          } else if (toplayer > da) {
            c.addAbove(identityMap.read(root), identityMap
                    .read(toplayermin), 0);
          }
          if (destlayer < toplayermax) {
            c.addBelow(identityMap.read(dest), identityMap
                    .read(bottomlayermax), 0);
          } else if (destlayer > toplayermax) {
            c.addAbove(identityMap.read(dest), identityMap
                    .read(bottomlayermax), 0);
          }
        }
        visited.setBool(edge, true);
        it.next();
        if (flag) break;
      }
    }
    graph.disposeEdgeMap(visited);
    ac.dispose();
  }

  /**
   * Marks every node on source's parent chain in an array indexed by node index, then walks
   * target's chain and returns the first marked node. It returns null when the chains share no
   * node, for example when both are top-level nodes.
   */
  private static Node2 findCommonAncestor(Node2 source,
          Node2 target, CollisionIndex ac)
  {
    boolean flag = LayoutFlags.isClear();
    if (target == source) {
      return source;
    }
    if (source == null || target == null) {
      return null;
    }
    int[] count = new int[source.getGraph()
            .nodeCount()];
    for (Node2 v = source; v != null; v = ac.getParent(v)) {
      count[v.index()] += 1;
      if (!flag) break;
    }
    for (Node2 v = target; v != null; v = ac.getParent(v)) {
      if (count[v.index()] > 0) {
        return v;
      }
      if (!flag) break;
    }
    return null;
  }

  /**
   *  Adds the constraints for the subtree of v.
   */
  private void compactSubtree(ConstraintBuilder.Constraints c, Node2 v, NodeList2 supportNodes)
  {
    // Layer-keeping subtrees only get order constraints from orderSiblings; the other subtrees get
    // support nodes from placeChildren. placeChildren calls back here for each group child, so
    // every child group is handled before its parent.
    boolean flag = LayoutFlags.isSet();
    CollisionIndex ac = new CollisionIndex(graph);
    // subtrees with kept layers only get ordering constraints
    if (isLayerKept(v, graph, ac)) {
      orderSiblings(c, ac, v);
      if (flag) {
        placeChildren(ac, v, c, supportNodes);
      }
    } else {
      placeChildren(ac, v, c, supportNodes);
    }
    ac.dispose();
  }

  /**
   *  Builds subtree constraint below v.
   */
  private void placeChildren(CollisionIndex ac, Node2 v, ConstraintBuilder.Constraints c,
          NodeList2 supportNodes)
  {
    boolean flag = LayoutFlags.isClear();
    // Child groups are processed first, because the parent's constraints below read their
    // topNodes, bottomNodes and nodePositions.
    for (NodeIterator iter =
            ac.getChildren(v).nodes(); iter.valid(); iter.next()) {
      Node2 w = iter.node();
      if (!flag)
        return;
      if (ac.isGroupNode(w)) {
        compactSubtree(c, w, supportNodes);
      }
      if (!flag) break;
    }
    // The null root has no support nodes; only real groups get a top and a bottom node.
    if (v != null) {
      // create top and bottom support nodes for the group
      Node2 topNode = graph.createNode();
      graph.setCenter(topNode, 0, 0);
      Node2 bottomNode = graph.createNode();
      graph.setCenter(bottomNode, 0, 0);
      topNodes.set(v, topNode);
      bottomNodes.set(v, bottomNode);
      supportNodes.add(topNode);
      supportNodes.add(bottomNode);
      // topval and bottomval collect the children's span. Example: plain children in layers 3 and
      // 5 and a child group spanning 4..7 give topval 3 and bottomval 7.
      int topval = Integer.MAX_VALUE;
      int bottomval = 0;
      for (NodeIterator iter = ac.getChildren(v).nodes(
              ); iter.valid(); iter.next()) {
        Node2 w = iter.node();
        if (!flag) break;
        // A child group is bounded through its own boundary nodes, so all of its contents stay
        // between this group's support nodes.
        if (ac.isGroupNode(w)) {
          Node2 a = (Node2) topNodes.get(w);
          c.addBelow(identityMap.read(topNode), identityMap.read(a), 0);
          final Node2 b = (Node2) bottomNodes.get(w);
          c.addAbove(identityMap.read(bottomNode), identityMap.read(b), 0);
          topval =
                  Math.min(topval, nodePositions.getInt(a));
          bottomval =
                  Math.max(bottomval, nodePositions.getInt(b));
        } else {
          c.addBelow(identityMap.read(topNode), identityMap.read(w), 0);
          c.addAbove(identityMap.read(bottomNode), identityMap.read(w), 0);
          topval = Math.min(topval, layerInfo.stateOf(w)
                  .getIndex());
          bottomval =
                  Math.max(bottomval, layerInfo.stateOf(w).getIndex());
        }
      }
      // pull the top and bottom support nodes together
      c.addBelowWeighted(identityMap.read(topNode), identityMap.read(bottomNode),
              0, graph.nodeCount() * 1000);
      nodePositions.setInt(topNode, topval);
      nodePositions.setInt(bottomNode, bottomval);
    }
  }
  
  /**
   * Computes the layer range of the subtree of parent, puts its non-group
   * descendants of the same layer into one layer and keeps the layers in order.
   */
  private void orderSiblings(final ConstraintBuilder.Constraints c,
          final CollisionIndex ac, final Node2 parent)
  {
    // calculate the layer range of the subtree
    computeNodeRange(parent, ac);

    NodeList2 nodes = ac.getDescendants(parent);
    boolean flag = LayoutFlags.isSet();

    // first node found in each layer
    HashMap topNode = new HashMap();
    {
      for (NodeIterator iterator = nodes.nodes(); iterator
              .valid(); iterator.next()) {
        Node2 node = iterator.node();
        // group nodes are skipped
        if (ac.isGroupNode(node)) {
          if (flag) {
            break;
          }
          continue;
        }

        final Integer layer = layerInfo.stateOf(node).getIndex();
        Node2 parka = (Node2) topNode.get(layer);
        if (parka != null) {
          if (flag) {
            topNode.put(layer, node);
          }
          c.addSameLayer(identityMap.read(parka), identityMap.read(node));
        } else {
          topNode.put(layer, node);
        }
        if (flag) {
          break;
        }
      }
    }

    int nodeCount = topNode.size();
    if (nodeCount > 0) {
      final Collection all = topNode.values();
      Node2[] ordered =
              (Node2[]) all.toArray(new Node2[all.size()]);
      // Sorting the per-layer representatives by layer index lets each consecutive pair get a
      // heavily weighted gap-1 constraint. Example: layers 2, 5 and 6 give the pairs (2,5) and
      // (5,6), so the layers keep their order while the gaps between them may shrink.
      Sorting.sortArrayWith(ordered, new IndexComparator(this));

      // generate order
      for (int i = 1; i < ordered.length; i++) {
        final Node2 v = ordered[i];
        c.addBelowWeighted(identityMap.read(ordered[i - 1]), identityMap.read(v),
                1, Math.min(1000 * graph.nodeCount(), Integer.MAX_VALUE - 1));

        if (flag) {
          break;
        }
      }
    }
  }

  /**
   * Recursively finds the highest and the lowest real descendant under root; child groups
   * contribute the boundary nodes already recorded for them. Example: children in layers 4, 2 and
   * 7 record the layer-2 node as top and the layer-7 node as bottom, with nodePositions 2 and 7.
   */
  private void computeNodeRange(Node2 root, final CollisionIndex ac)
  {
    Node2 top = null;
    Node2 bot = null;
    boolean flag = LayoutFlags.isClear();

    // Start values: any layer index ≥ 0 replaces them.
    int topval = Integer.MAX_VALUE;
    int botval = -1;

    // determine the topmost and bottommost node of the subtree
    for (NodeIterator iter = ac.getChildren(root).nodes(); iter
            .valid(); iter.next()) {

      Node2 node = iter.node();
      if (!flag) {
        return;
      }
      if (ac.isGroupNode(node)) {
        computeNodeRange(node, ac);
        Node2 t = (Node2) topNodes.get(node);
        Node2 b = (Node2) bottomNodes.get(node);
        int tv = nodePositions.getInt(t);
        int bv = nodePositions.getInt(b);
        if (!flag) {
          b = node;
          t = node;
          final int lv = layerInfo.stateOf(node).getIndex();
          bv = tv = lv;
        }
        if (bv > botval) {
          bot = b;
          botval = bv;
        }
        if (tv < topval) {
          top = t;
          topval = tv;
        }
      } else {
        final int lv = layerInfo.stateOf(node).getIndex();
        if (lv > botval) {
          bot = node;
          botval = lv;
        }
        if (lv < topval) {
          top = node;
          topval = lv;
        }
      }
      if (!flag) {
        break;
      }
    }
    // No range is recorded for the null root; it is only traversed.
    if (root != null) {
      topNodes.set(root, top);
      bottomNodes.set(root, bot);
      nodePositions.setInt(top, topval);
      nodePositions.setInt(bot, botval);
    }
  }
  
  /**
   * Returns {first, last} layer of v: for a group with both boundary nodes, the positions recorded
   * for them; for other nodes, their own layer twice. It returns null for a null node or when no
   * layer info exists.
   */
  private int[] rangeOf(Node2 v, final CollisionIndex ac)
  {
    boolean flag = LayoutFlags.isSet();
    if (v == null) {
      return null;
    }
    if (ac != null && ac.isGroupNode(v)) {
      final Object topNode = topNodes.get(v);
      final Object bottomNode = bottomNodes.get(v);
      if (topNode == null || bottomNode == null) {
        if (!flag) {
          return null;
        }
      } else {
        final int start = nodePositions.getInt(topNode);
        final int end = nodePositions.getInt(bottomNode);
        return new int[] { start, end };
      }
    }
    NodeInfo2 layerProv = layerInfo.stateOf(v);
    if (layerProv != null) {
      final int layer = layerProv.getIndex();
      return new int[] { layer, layer };
    }
    return null;
  }

  /** Creates a chain of nodes between the layers and binds connector nodes to their layer range. */
  private Node2[] createLayerNodes(ConstraintBuilder.Constraints c)
  {
    boolean flag = LayoutFlags.isSet();
    // Without an Analysis there are no rows to bind against, and no chain nodes are created.
    Analysis layout =
            Analysis.fromContext(graph);
    if (layout == null) {
      return null;
    }
    CollisionIndex ac = new CollisionIndex(graph);
    // The node array is taken before the chain nodes are created, so the chain nodes themselves
    // are not bound below.
    Node2[] boundaryNodes = graph.getNodeArray();
    int layerCount = layout.getRowList().size();
    // One chain node per gap between consecutive rows, linked in order by addOrdered; chain node i
    // lies between row i and row i+1.
    Node2[] virtualNodes = new Node2[layerCount - 1];
    for (int i = 0; i < virtualNodes.length; i++) {
      virtualNodes[i] = graph.createNode();
      if (i > 0) {
        c
                .addOrdered(virtualNodes[i - 1], virtualNodes[i]);
      }
      if (flag) break;
    }

    Reader connectorDPI = graph
            .getDataProvider(Analysis.partitionCellIdKey);
    for (int i = 0; i < boundaryNodes.length; i++) {
      Node2 v = boundaryNodes[i];
      Connector connector = (Connector) connectorDPI.read(v);
      if (flag) {
        return virtualNodes;
      }
      if (connector == null) {
        continue;
      }
      // Binds a connector node to the chain nodes around its layer range. Example: 5 rows give 4
      // chain nodes, and a node spanning 2..3 is tied to chain node 1 above it and chain node 3
      // below it. Group nodes are represented by their boundary nodes.
      IndexRange layerRange = IndexRange.rangeOf(v,
              graph);
      if (layerRange.getMin() > 0) {
        c.addAbove(
                ac.isGroupNode(v) ? topNodes.get(v) : v,
                virtualNodes[layerRange.getMin() - 1], 1);
      }
      if (layerRange.getMax() < layerCount - 1) {
        c.addBelow(
                ac.isGroupNode(v) ? bottomNodes.get(v) : v,
                virtualNodes[layerRange.getMax()], 1);
      }
    }
    ac.dispose();
    return virtualNodes;
  }

  private void constrainPorts(ConstraintBuilder.Constraints c)
  {
    boolean flag = LayoutFlags.isSet();
    // The provider stored under this key, read with the graph, gives a per-node Reader of Guard
    // collections; without it there are no annotations to apply.
    Reader portDPI = graph
            .getDataProvider(Keys.NOOP_LISTENER);
    if (portDPI == null) {
      return;
    }
    Reader portProviderDPI = (Reader) portDPI
            .read(graph);
    if (portProviderDPI == null) {
      return;
    }
    Reader fdp = graph.getDataProvider(FilterMode.nodeIdKey);

    // Maps each node id (from the FilterMode provider, or the node itself) back to its node, so an
    // annotation's attached id can be resolved to a node.
    HashMap fopi = new HashMap();
    if (fdp != null) {
      for (NodeIterator nIter = graph.nodes(); nIter.valid(); nIter
              .next()) {
        Node2 node = nIter.node();
        if (flag) {
          break;
        }
        fopi.put(
                fdp.read(node) != null ? fdp.read(node) : node,
                node);
      }
    } else {
      for (NodeIterator nIter = graph.nodes(); nIter.valid(); nIter
              .next()) {
        Node2 node = nIter.node();
        fopi.put(node, node);
      }
    }

    CollisionIndex ac = new CollisionIndex(graph);
    for (NodeIterator nIter = graph.nodes(); nIter.valid(); nIter
            .next()) {
      Node2 v = nIter.node();
      if (flag) {
        return;
      }
      // Annotations are looked up by the node's id when one exists, otherwise by the node.
      Guard constraint = (Guard) portProviderDPI.read(
              fdp == null || fdp.read(v) == null ? v : fdp.read(v));
      if (constraint == null) {
        continue;
      }
      int[] layer = rangeOf(v, ac);
      if (layer == null) {
        continue;
      }
      for (Cursor2 cursor = constraint.cursor(); cursor.valid(); cursor
              .next()) {
        Object annotationObject = cursor.current();
        if (!(annotationObject instanceof EdgeAnnotation)) {
          continue;
        }
        EdgeAnnotation annotation =
                (EdgeAnnotation) annotationObject;
        Node2 targetGroup = (Node2) fopi.get(annotation.getAttachedObject());
        int[] targetRange = rangeOf(targetGroup, ac);
        byte mode = annotation.getKind();

        // Kind 0 asks for the same layer: two groups get overlap constraints, one group gets the
        // other node placed inside its range, and two plain nodes are only joined when they are
        // already in the same layer.
        if (mode == 0) {
          if (targetRange == null) {
            continue;
          }
          if (ac.isGroupNode(v) && ac.isGroupNode(targetGroup)) {
            constrainPair(v, layer, targetGroup,
                    targetRange, c);
            if (!flag) {
              continue;
            }
          }
          if (ac.isGroupNode(v)) {
            constrainToRange(v, layer, targetGroup,
                    targetRange[0], c);
            if (!flag) {
              continue;
            }
          }
          if (ac.isGroupNode(targetGroup)) {
            constrainToRange(targetGroup, targetRange, v,
                    layer[0], c);
            if (!flag) {
              continue;
            }
          }
          if (layer[0] != targetRange[0]) {
            continue;
          }
          c.addSameLayer(targetGroup, v);
          if (!flag) {
            continue;
          }
        }
        // Kind -1 applies when v currently lies above the target. The current distance is passed
        // as the gap and the annotation offset as the weight; for example, v in layer 2 and a
        // target in layer 5 give a gap of 3. Groups use their bottom (v) or top (target) boundary
        // node.
        if (mode == -1) {
          if (targetRange == null) {
            continue;
          }
          if (ac.isGroupNode(v) && ac.isGroupNode(targetGroup)) {
            final int wv = layer[1];
            final int zv = targetRange[0];
            final Node2 wt = (Node2) bottomNodes.get(v);
            final Node2 zs = (Node2) topNodes.get(targetGroup);
            if (wv < zv && wt != null && zs != null) {
              c.addAboveWeighted(zs, wt, zv - wv, annotation.getOffset());
            }
            if (!flag) {
              continue;
            }
          }
          if (ac.isGroupNode(v)) {
            final int wv = layer[1];
            final int zv = targetRange[0];
            final Node2 wt = (Node2) bottomNodes.get(v);
            if (wv < zv && wt != null) {
              c.addAboveWeighted(targetGroup, wt, zv - wv, annotation.getOffset());
            }
            if (!flag) {
              continue;
            }
          }
          if (ac.isGroupNode(targetGroup)) {
            final int wv = layer[0];
            final int zv = targetRange[0];
            final Node2 ws = (Node2) topNodes.get(targetGroup);
            if (wv < zv && ws != null) {
              c.addAboveWeighted(ws, v, zv - wv, annotation.getOffset());
            }
            if (!flag) {
              continue;
            }
          }
          final int wv = layer[0];
          final int zv = targetRange[0];
          if (wv < zv) {
            c.addAboveWeighted(targetGroup, v, zv - wv, annotation.getOffset());
          }
          if (!flag) {
            continue;
          }
        }
        // Kind 1 mirrors kind -1 for a v that lies below the target; for example, v in layer 6 and
        // a target ending in layer 4 give a gap of 2.
        if (mode == 1) {
          if (targetRange == null) {
            continue;
          }
          if (ac.isGroupNode(v) && ac.isGroupNode(targetGroup)) {
            final int wv = layer[0];
            final int zv = targetRange[1];
            final Node2 ws = (Node2) topNodes.get(v);
            final Node2 zt = (Node2) bottomNodes.get(targetGroup);
            if (wv > zv && ws != null && zt != null) {
              c.addBelowWeighted(zt, ws, wv - zv, annotation.getOffset());
            }
            if (!flag) {
              continue;
            }
          }
          if (ac.isGroupNode(v)) {
            final int wv = layer[0];
            final int zv = targetRange[0];
            final Node2 ws = (Node2) topNodes.get(v);
            if (wv > zv && ws != null) {
              c.addBelowWeighted(targetGroup, ws, wv - zv, annotation.getOffset());
            }
            if (!flag) {
              continue;
            }
          }
          if (ac.isGroupNode(targetGroup)) {
            final int wv = layer[0];
            final int zv = targetRange[1];
            final Node2 wt = (Node2) bottomNodes.get(targetGroup);
            if (wv > zv && wt != null) {
              c.addBelowWeighted(wt, v, wv - zv, annotation.getOffset());
            }
            if (!flag) {
              continue;
            }
          }
          {
            final int wv = layer[0];
            final int zv = targetRange[0];
            if (wv > zv) {
              c.addBelowWeighted(targetGroup, v, wv - zv, annotation.getOffset());
            }
            if (!flag) {
              continue;
            }
          }
        }
        // Kinds 2 and -2 compare v against its siblings instead of a single target.
        if (mode == 2
                || mode == -2) {
          addPortConstraints(v, layer, mode, c, ac, portProviderDPI, fdp);
        }
      }
    }
    ac.dispose();
  }
  
  /**
   * Ranges that touch or overlap get zero-gap constraints between each group's top and the other's
   * bottom. Example: [2,4] and [3,6] are constrained, while [2,4] and [5,6] return without change.
   */
  private void constrainPair(Node2 v, int[] layer,
          Node2 targetGroup, int[] targetRange,
          ConstraintBuilder.Constraints c)
  {
    int wv = layer[0];
    int cv = layer[1];

    int zv = targetRange[0];
    int av = targetRange[1];

    // disjoint ranges need no constraint
    if ((wv > av) || cv < zv) {
      return;
    }
    Node2 nodeRoot = (Node2) topNodes.get(v);
    Node2 targetRoot =
            (Node2) topNodes.get(targetGroup);
    Node2 nodeDestination =
            (Node2) bottomNodes.get(v);
    Node2 targetDestination =
            (Node2) bottomNodes.get(targetGroup);

    c.addAbove(targetDestination, nodeRoot, 0);
    c.addBelow(targetRoot, nodeDestination, 0);
  }

  /**
   * A layer index inside the group's range [ownrange[0], ownrange[1]] places fixed between the
   * group's bottom and top boundary nodes with zero gap.
   */
  private void constrainToRange(Node2 v, int[] ownrange,
          Node2 fixed, int layerIndex, ConstraintBuilder.Constraints c)
  {
    if (layerIndex < ownrange[0]
            || layerIndex > ownrange[1]) {
      // range disjoint - nothing to do
    } else {
      c.addBelow(fixed, bottomNodes.get(v), 0);
      c.addAbove(fixed, topNodes.get(v), 0);
    }
  }

  private void addPortConstraints(Node2 v, int[] layer,
          byte type, ConstraintBuilder.Constraints c, CollisionIndex ac,
          Reader portDPI, Reader fdp)
  {
    boolean flag = LayoutFlags.isSet();
    // Kind 2 is the outgoing case: a group v is represented by its bottom boundary and group
    // siblings by their top boundary; the incoming case uses the opposite boundaries.
    final boolean outgoingMode = type == 2;
    Node2 convertedInitializer = v;
    if (ac.isGroupNode(v)) {
      convertedInitializer =
              outgoingMode ? (Node2) bottomNodes.get(v)
                      : (Node2) topNodes.get(v);
    }
    // Only siblings under the same parent are compared, and siblings that carry the same kind of
    // annotation are left alone.
    for (NodeIterator iterator =
            ac.getChildren(ac.getParent(v)).nodes(); iterator
            .valid(); iterator.next()) {
      Node2 sibling = iterator.node();

      // skip v itself
      if (sibling == v) {
        continue;
      }
      // skip siblings that carry a constraint of the same type
      if (hasEdgeOfType(sibling, fdp, portDPI, type)) {
        continue;
      }

      int[] siblingLayer = rangeOf(sibling, ac);
      if (siblingLayer == null) {
        continue;
      }
      Node2 convertedSibling = sibling;
      if (ac.isGroupNode(sibling)) {
        convertedSibling =
                outgoingMode ? (Node2) topNodes.get(sibling)
                        : (Node2) bottomNodes.get(sibling);
      }
      // A sibling has left the layer when it lies entirely below v's range (outgoing) or entirely
      // above it (incoming). Example: outgoing v at [3,4] and a sibling at [6,6] give true, so a
      // zero-gap constraint ties the sibling to v's boundary.
      final boolean siblingLeftLayer;
      if (outgoingMode) {
        siblingLeftLayer = siblingLayer[0] > layer[1];
      } else {
        siblingLeftLayer = siblingLayer[1] < layer[0];
      }
      if (siblingLeftLayer) {
        if (outgoingMode) {
          c.addAbove(convertedSibling,
                  convertedInitializer, 0);
          if (flag) {
            c.addBelow(convertedSibling,
                    convertedInitializer, 0);
          }
        } else {
          c.addBelow(convertedSibling,
                  convertedInitializer, 0);
        }
      }
      if (flag) {
        break;
      }
    }
  }

  /**
   * Reads the node's Guard by its id, or by the node itself, and reports whether any annotation in
   * it has exactly the given kind; a node without a Guard has none.
   */
  private boolean hasEdgeOfType(final Node2 v, Reader fdp, Reader portDPI,
          byte type)
  {
    boolean flag = LayoutFlags.isClear();
    Guard contained =
            (Guard) portDPI.read(fdp == null
                    || fdp.read(v) == null ? v : fdp
                    .read(v));
    if (contained == null) {
      return false;
    }

    for (Iterator cIter = contained.iterator(); cIter
            .hasNext();) {
      EdgeAnnotation annotation =
              (EdgeAnnotation) cIter.next();
      byte annotationType = annotation.getKind();
      if (!flag) {
        return (annotationType & 1) != 0;
      }
      if (annotationType == type) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Constrains each edge whose endpoints are both non-group nodes with a layer, by the relation of
   * its endpoints' parents.
   */
  private void constrainSegments(ConstraintBuilder.Constraints c)
  {
    final CollisionIndex ac = new CollisionIndex(graph);
    boolean flag = LayoutFlags.isSet();
    for (EdgeIterator iterator = graph.edges(); iterator
            .valid(); iterator.next()) {
      Edge e = iterator.edge();
      // only edges between non-group nodes with a layer are constrained
      final Node2 src = e.source();
      final Node2 tgt = e.target();
      NodeInfo2 slayer = layerInfo.stateOf(src);
      NodeInfo2 tlayer = layerInfo.stateOf(tgt);
      if (flag) {
        return;
      }
      
      if (slayer == null || tlayer == null || (ac.isGroupNode(src)) || (ac.isGroupNode(tgt))) {
        continue;
      }
      final int sLayerIndex = slayer.getIndex();
      final int tLayerIndex = tlayer.getIndex();

      Node2 sc = ac.getParent(src);
      Node2 tc = ac.getParent(tgt);
      Object sNode = identityMap.read(src);
      Object tNode = identityMap.read(tgt);
      // Endpoints under the same non-keeping parent: a forward edge gets gap 1 with weight
      // nodeCount*100 so it stays short, a backward edge gets gap 1, and an edge within one layer
      // stays in one layer.
      if (sc == tc && !isLayerKept(sc, graph, ac)) {
        // same parent
        if (sLayerIndex < tLayerIndex) {
          c.addBelowWeighted(sNode, tNode, 1, graph.nodeCount() * 100);
          if (!flag) {
            continue;
          }
        }
        if (tLayerIndex < sLayerIndex) {
          c.addBelow(tNode, sNode, 1);
          if (!flag) {
            continue;
          }
        }
        c.addSameLayer(sNode, tNode);
      } else if (sc != tc && !(isLayerKept(sc, graph, ac) && isLayerKept(
              tc, graph, ac))) {
        // preserve ordering
        if (sLayerIndex < tLayerIndex) {
          c.addBelow(sNode, tNode, 1);
          if (!flag) {
            continue;
          }
        }
        if (tLayerIndex < sLayerIndex) {
          c.addBelow(tNode, sNode, 1);
          if (flag) {
            c.addSameLayer(sNode, tNode);
          }
        } else {
          c.addSameLayer(sNode, tNode);
        }
      }
    }
    ac.dispose();
  }
  
  /**
   * Returns whether the node, one of its ancestors or, for no node, the graph
   * keeps its layers.
   */
  private boolean isLayerKept(Node2 node, final app.graph2.Graph g, final CollisionIndex ac)
  {
    if (keepLayersProvider == null) {
      return false;
    }
    if (node == null) {
      return (keepLayersProvider.getBool(g));
    }
    return keepLayersProvider.getBool(node) || isLayerKept(
            ac.getParent(node), g, ac);
  }

  /**
   * Orders nodes by the original indices saved in dummyNodeMap.
   */
  private static final class OrderComparator implements Comparator<Object>
  {
    private final NodeMap order;

    public OrderComparator(NodeMap order)
    {
      this.order = order;
    }

    @Override
    public final int compare(Object a, Object b)
    {
      return Sorting.compareInts(order.getInt(a), order.getInt(b));
    }
  }

  /**
   * Orders nodes by their current layer index, so that orderSiblings gets its representatives from
   * top to bottom.
   */
  private static final class IndexComparator implements Comparator<Object>
  {
    private final LayerCompactor owner;

    public IndexComparator(LayerCompactor owner)
    {
      this.owner = owner;
    }

    @Override
    public final int compare(Object a, Object b)
    {
      return Sorting.compareInts(
              owner.layerInfo.stateOf((Node2) a).getIndex(),
              owner.layerInfo.stateOf((Node2) b).getIndex());
    }
  }

  /**
   * Orders edges by the out-edge positions saved at the start of compact.
   */
  private static final class PositionComparator implements Comparator<Object>
  {
    private final EdgeMap positions;

    public PositionComparator(EdgeMap positions)
    {
      this.positions = positions;
    }

    @Override
    public final int compare(Object a, Object b)
    {
      return Sorting.compareInts(positions.getInt(a), positions
              .getInt(b));
    }
  }

  /**
   * Orders edges by the in-edge positions saved at the start of compact.
   */
  private static final class KeyComparator implements Comparator<Object>
  {
    private final EdgeMap keys;

    public KeyComparator(EdgeMap keys)
    {
      this.keys = keys;
    }

    @Override
    public final int compare(Object a, Object b)
    {
      return Sorting.compareInts(keys.getInt(a), keys.getInt(b));
    }
  }

  private static final class IdentityMapping extends DefaultReader
  {
    public IdentityMapping()
    {
    }

    @Override
    public Object read(final Object dataHolder)
    {
      return dataHolder;
    }
  }

  /**
   * Returns the fallback's value for an element when it has one, otherwise the element itself, so
   * elements created during compact still get an id.
   */
  private static final class FallbackMapping extends DefaultReader
  {
    private final Reader fallback;

    public FallbackMapping(final Reader fallback2)
    {
      this.fallback = fallback2;
    }

    @Override
    public Object read(final Object dataHolder)
    {
      if (fallback != null && fallback.read(dataHolder) != null) {
        return fallback.read(dataHolder);
      } else {
        return dataHolder;
      }
    }
  }
}
