/*
 * Splits a layout graph into chains of nodes and wraps each chain in a spacing, force or spring
 * layout chosen by the configured chain style. collectChains first drops high-degree, group and
 * unplaceable nodes through a NodeGroup and cuts edges that cross parents, are self-loops or join
 * differently weighted edges. It then partitions the graph into components and keeps those with
 * exactly two terminal nodes. splitChain traces each kept chain and may cut it further by node
 * key. Chains and segments smaller than stageIndex are dropped at every stage.
 */
package app.layout2;

import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.layout.CollisionIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the current state of a node selection into a list of smaller sub-graphs.
 */
class SegmentBuilder extends LayoutStage {

  SegmentBuilder(Attribute m, NodeMap s) {
    super(m, s);
    // stageIndex holds the minimum segment size, so any component, chain or key segment with fewer
    // nodes is discarded.
    this.stageIndex = m.getMinSegmentSize();
  }

  @Override
  List<Object> collectRows(app.layout.Graph lg) {
    NodeList2[] nss = collectChains(lg);
    List<Object> segments = new ArrayList<>();
    boolean isNested = isNestedLayout();
    boolean isRect = isRectangularLayout();
    boolean isTree = isDiskLayout();
    for (int i = 0; i < nss.length; i++) {
      // The spacing is never below the configured minimum size, even when the computed spacing for
      // the chain is smaller.
      double sc = Math.max(GeometryUtil.getMinimumSize(config),
        GeometryUtil.computeSpacing(config, lg, nss[i], true));
      BaseLayout rs;
      // Rectangular styles are checked before disk styles, and every other style, including the
      // straight-line ones, falls through to the spring constraint.
      if (isRect) {
        rs = new SpacingConstraint(nss[i], lg, sc, isNested);
      } else if (isTree) {
        rs = new ConstrainedForceLayout(nss[i], lg, config, isNested);
      } else {
        rs = new SpringConstraint(nss[i], lg, sc, isNested);
      }
      segments.add(rs);
    }

    return segments;
  }

  private boolean isRectangularLayout() {
    // Styles are compared by their codes cast to byte on both sides, so codes that differ only
    // above the low eight bits would match.
    byte strategy = (byte) config.getChainStyle().getCode();
    if (strategy == (byte) NodeShape.RECTANGULAR.getCode()
        || strategy == (byte) NodeShape.RECTANGULAR_NESTED.getCode()) {
      return true;
    }

    return false;
  }

  private boolean isDiskLayout() {
    byte strategy = (byte) config.getChainStyle().getCode();
    if (strategy == (byte) NodeShape.DISK_NESTED.getCode()
        || strategy == (byte) NodeShape.DISK.getCode()) {
      return true;
    }

    return false;
  }

  private boolean isNestedLayout() {
    byte strategy = (byte) config.getChainStyle().getCode();
    return strategy == (byte) NodeShape.STRAIGHT_LINE_NESTED.getCode()
        || strategy == (byte) NodeShape.RECTANGULAR_NESTED.getCode()
        || strategy == (byte) NodeShape.DISK_NESTED.getCode();
  }

  /**
   * Collect all chains that are not blocked by a node or edge collisions.
   * 
   * @param l a layout
   * @return the collection of chains that can be segmented.
   */
  private NodeList2[] collectChains(app.layout.Graph l) {
    CollisionIndex CollisionIndex = new CollisionIndex(l);
    NodeList2 nl = new NodeList2();
    for (NodeIterator i = l.nodeIterator(); i.hasNext(); i.advance()) {
      Node2 n = i.node();
      // Nodes of higher degree, blocked nodes and non-terminal nodes cannot be inner chain nodes
      if (n.degree() > 2 || CollisionIndex.isGroupNode(n) || !shouldPlace(n)) {
        nl.add(n);
      }
    }

    // Removing the collected nodes through nm leaves only degree-1 and degree-2 placeable nodes
    // for the chain search.
    NodeGroup nm = new NodeGroup(l);
    nm.removeNodeList(nl);

    // An edge is removed when its endpoints sit in different groups or when it is a self-loop.
    for (EdgeIterator i = l.edgeIterator(); i.hasNext(); i.advance()) {
      Edge e = i.edge();
      Node2 cx = CollisionIndex.getParent(e.source());
      Node2 cy = CollisionIndex.getParent(e.target());

      if (cx != cy || equalsNullSafe(e.source(), e.target())) {
        nm.deleteEdge(e);
      }
    }

    // Without a weight reader this pass is skipped, and chains are not cut by edge weight.
    Reader gm = l.reader(Attribute.WEIGHT);
    if (gm != null) {
      // Inspect the nodes of degree 2
      for (NodeIterator i = l.nodeIterator(); i.hasNext(); i.advance()) {
        Node2 n = i.node();
        if (n.degree() != 2) {
          continue;
        }

        EdgeIterator it = n.edges();
        Edge e = it.edge();
        // An edge counts as weighted when its weight is anything other than exactly zero.
        boolean tr1 = gm.readDouble(e) != 0d;
        it.advance();
        Edge e2 = it.edge();
        boolean tr2 = gm.readDouble(e2) != 0d;

        // Both iterator positions give the same edge only for a self-loop, so that node and its
        // edges are removed instead of being cut.
        if (e == e2) {
          nm.removeNodeAndEdges(n);
          continue;
        }

        // Both edges are kept when both weights are zero, or both are nonzero and the node has one
        // incoming and one outgoing edge; in every other case the second edge is deleted, so one
        // weighted and one unweighted edge split the chain at this node.
        if (tr1 == tr2 && (!tr1 || n.inDegree() == 1 && n.outDegree() == 1)) {
          continue;
        }

        nm.deleteEdge(e2);
      }
    }

    Guard ns = new Guard();
    // Components with fewer than stageIndex nodes are skipped before their terminals are counted.
    for (NodeList2 n : Connectivity.partition(l)) {
      if (n.size() < stageIndex) {
        continue;
      }
      Node2 startNode = null;
      Node2 endNode = null;

      for (NodeIterator it = n.nodeIterator(); it.hasNext(); it.advance()) {
        Node2 c = it.node();
        int d = c.degree();
        // The first two degree-1 nodes become the ends, and a third one throws; a component
        // without two ends, such as a cycle, adds no chain.
        if (d == 1 && startNode == null) {
          startNode = c;
        } else if (d == 1 && endNode == null) {
          endNode = c;
        } else if (d == 1) {
          throw new IllegalStateException("More than two terminal nodes for chain found!");
        }
      }
      if (startNode != null && endNode != null) {
        ns.addAll(splitChain(startNode));
      }
    }

    NodeList2[] nss = new NodeList2[ns.size()];
    int idx = 0;
    // The array is filled in the order the Guard pops its entries.
    while (!ns.isEmpty()) {
      nss[idx++] = (NodeList2) ns.pop();
    }

    // Pending NodeGroup edits are flushed before the collision index is disposed and the chains
    // are returned.
    nm.flushPending();
    CollisionIndex.dispose();
    return nss;
  }

  /**
   * With no typeReader the traced chain is returned whole. Otherwise nodes are grouped while their
   * keys stay equal in pop order. For example, with stageIndex 2 and keys A A B A A, the segments
   * are [A A] and [A A], and the single B is dropped.
   */
  private Guard splitChain(Node2 startNode) {
    Guard res = new Guard();
    NodeList2 tr = traceChain(startNode);

    if (tr.size() < stageIndex) {
      return res;
    }

    if (typeReader == null) {
      res.add(tr);
      return res;
    }

    // Use splitting function to further split the chain
    Object lastKey = null;
    NodeList2 currentSegment = new NodeList2();
    while (!tr.isEmpty()) {
      Node2 n = (Node2) tr.pop();
      Object newKey = valueOrSentinel(n);
      if (currentSegment.isEmpty() || equalsNullSafe(newKey, lastKey)) {
        currentSegment.add(n);
      } else {
        if (currentSegment.size() >= stageIndex) {
          res.add(currentSegment);
        }
        currentSegment = new NodeList2(n);
      }
      lastKey = newKey;
    }

    if (currentSegment.size() >= stageIndex) {
      res.add(currentSegment);
    }
    return res;
  }

  /**
   * Two nulls count as equal, null and non-null never do, and non-null keys are compared with the
   * first argument's equals.
   */
  private static boolean equalsNullSafe(Object lastKey, Object newKey) {
    return lastKey == null && newKey == null || lastKey != null && lastKey.equals(newKey);
  }

  /**
   * Resolves the current chain by following edge endpoints from an initial terminal {@link Node2}.
   * 
   * @param startNode a terminal node
   * @return the chain populated with nodes.
   */
  private static NodeList2 traceChain(Node2 startNode) {
    NodeList2 list = new NodeList2();
    // Add the first node
    list.add(startNode);
    Node2 lastNode = startNode;
    Edge lastEdge = startNode.edges().edge();

    while (lastEdge != null) {
      Node2 next = lastEdge.opposite(lastNode);
      list.add(next);
      if (next.degree() == 2) {
        lastNode = next;
        Edge ne = lastEdge;
        for (EdgeIterator i = next.edges(); i.hasNext();) {
          Edge e2 = i.edge();
          if (lastEdge != e2) {
            ne = e2;
            break;
          }
          i.advance();
        }

        lastEdge = ne;
      } else {
        lastEdge = null;
      }
    }

    return list;
  }

}
