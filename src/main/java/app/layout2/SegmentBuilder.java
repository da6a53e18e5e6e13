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
class SegmentBuilder extends SegmentStrategy {

  SegmentBuilder(Attribute m, NodeMap s) {
    super(m, s);
    this.minSize = m.getMinSegmentSize();
  }

  @Override
  List<Object> buildSegments(app.layout.Graph lg) {
    // Each chain becomes one constraint, so the result holds as many entries as collectChains
    // returns, in the order it pops them.
    NodeList2[] nss = collectChains(lg);
    List<Object> segments = new ArrayList<>();
    boolean isNested = isNestedLayout();
    boolean isRect = isRectangularLayout();
    boolean isTree = isDiskLayout();
    for (int i = 0; i < nss.length; i++) {
      // The scale is never below the global measure from the settings, even when a chain's own
      // measure comes out smaller.
      double sc = Math.max(Bounds.measure(settings),
        Bounds.measure(settings, lg, nss[i], true));
      Constraint rs;
      // Rectangular styles are checked before disk styles; any other style, including
      // straight-line ones, falls through to the spring constraint.
      if (isRect) {
        rs = new SpacingConstraint(nss[i], lg, sc, isNested);
      } else if (isTree) {
        rs = new app.layout2.Graph(nss[i], lg, settings, isNested);
      } else {
        rs = new SpringConstraint(nss[i], lg, sc, isNested);
      }
      segments.add(rs);
    }

    return segments;
  }

  private boolean isRectangularLayout() {
    // Styles are compared as bytes, so only the low eight bits of each option value take part in
    // the comparison.
    byte strategy = (byte) settings.getLayoutStyle().getValue();
    if (strategy == (byte) LayoutOptions.RECTANGULAR.getValue()
        || strategy == (byte) LayoutOptions.RECTANGULAR_NESTED.getValue()) {
      return true;
    }

    return false;
  }

  private boolean isDiskLayout() {
    byte strategy = (byte) settings.getLayoutStyle().getValue();
    if (strategy == (byte) LayoutOptions.DISK_NESTED.getValue()
        || strategy == (byte) LayoutOptions.DISK.getValue()) {
      return true;
    }

    return false;
  }

  private boolean isNestedLayout() {
    byte strategy = (byte) settings.getLayoutStyle().getValue();
    return strategy == (byte) LayoutOptions.STRAIGHT_LINE_NESTED.getValue()
        || strategy == (byte) LayoutOptions.RECTANGULAR_NESTED.getValue()
        || strategy == (byte) LayoutOptions.DISK_NESTED.getValue();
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
      Node2 n = i.next();
      // Nodes of higher degree, blocked nodes and non-terminal nodes cannot be inner chain nodes
      if (n.degree() > 2 || CollisionIndex.isBlocked(n) || !isTerminal(n)) {
        nl.add(n);
      }
    }

    NodeGroup nm = new NodeGroup(l);
    nm.addAll(nl);

    // An edge is added when its endpoints sit in different collision components or when it is not
    // a self-loop.
    for (EdgeIterator i = l.edgeIterator(); i.hasNext(); i.advance()) {
      Edge e = i.edge();
      int cx = CollisionIndex.componentOf(e.source());
      int cy = CollisionIndex.componentOf(e.target());

      if (cx != cy || !equalsNullSafe(e.source(), e.target())) {
        nm.addEdge(e);
      }
    }

    Reader gm = l.reader(Attribute.EDGE_FLAG_KEY);
    if (gm != null) {
      // Inspect the nodes of degree 2
      for (NodeIterator i = l.nodeIterator(); i.hasNext(); i.advance()) {
        Node2 n = i.next();
        if (n.degree() != 2) {
          continue;
        }

        // A degree-2 node is assumed to yield at least two edges here; the second edge is read
        // only after one advance.
        EdgeIterator it = n.edges();
        Edge e = it.edge();
        boolean tr1 = gm.readDouble(e) != 0d;
        it.advance();
        Edge e2 = it.edge();
        boolean tr2 = gm.readDouble(e2) != 0d;

        // A self-loop reports the same edge twice, so the node itself is added instead of the
        // edge.
        if (e == e2) {
          nm.addNode(n);
          continue;
        }

        // Skipped when both edges carry the same flag and either neither is flagged or the node
        // has one in-edge and one out-edge; otherwise the second edge is added.
        if (tr1 == tr2 && (!tr1 || n.inDegree() == 1 && n.outDegree() == 1)) {
          continue;
        }

        nm.addEdge(e2);
      }
    }

    Guard ns = new Guard();
    for (NodeList2 n : Connectivity.partition(l)) {
      // Components smaller than minSize never produce a chain.
      if (n.size() < minSize) {
        continue;
      }
      Node2 startNode = null;
      Node2 endNode = null;

      for (NodeIterator it = n.nodeIterator(); it.hasNext(); it.advance()) {
        Node2 c = it.next();
        int d = c.degree();
        // Only components with exactly two degree-1 nodes are treated as chains; a third degree-1
        // node throws, and zero or one gives no chain.
        if (d == 1 && startNode == null) {
          startNode = c;
        } else if (d == 1 && endNode == null) {
          endNode = c;
        } else if (d == 1) {
          throw new IllegalStateException("More than two terminal nodes for chain found!");
        }
      }
      if (startNode != null && endNode != null) {
        ns.appendAll(splitChain(startNode));
      }
    }

    NodeList2[] nss = new NodeList2[ns.size()];
    int idx = 0;
    // Popping reverses the order in which segments were appended, and the array is filled in that
    // popped order.
    while (!ns.isEmpty()) {
      nss[idx++] = (NodeList2) ns.pop();
    }

    // The node group is finished and the collision index released only after all chains are
    // collected.
    nm.finish();
    CollisionIndex.dispose();
    return nss;
  }

  private Guard splitChain(Node2 startNode) {
    Guard res = new Guard();
    NodeList2 tr = traceChain(startNode);

    // Chains shorter than minSize give an empty result rather than being split.
    if (tr.size() < minSize) {
      return res;
    }

    if (splitter == null) {
      res.add(tr);
      return res;
    }

    // Use splitting function to further split the chain
    Object lastKey = null;
    NodeList2 currentSegment = new NodeList2();
    // Consecutive nodes with equal keys, where two null keys count as equal, form one run; a run
    // shorter than minSize is dropped. For example, keys A A B A with minSize 2 keep only the
    // first run, A A.
    while (!tr.isEmpty()) {
      Node2 n = tr.removeFirst();
      Object newKey = keyOf(n);
      if (currentSegment.isEmpty() || equalsNullSafe(newKey, lastKey)) {
        currentSegment.add(n);
      } else {
        if (currentSegment.size() >= minSize) {
          res.add(currentSegment);
        }
        currentSegment = new NodeList2(n);
      }
      lastKey = newKey;
    }

    if (currentSegment.size() >= minSize) {
      res.add(currentSegment);
    }
    return res;
  }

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
    // Tracing starts along the first edge of the start node and stops at the first node whose
    // degree is not 2, so that node ends the list.
    Edge lastEdge = startNode.edges().edge();

    while (lastEdge != null) {
      Node2 next = lastEdge.other(lastNode);
      list.add(next);
      if (next.degree() == 2) {
        lastNode = next;
        Edge ne = lastEdge;
        // Picks the edge of the degree-2 node other than the one just arrived by; if both are that
        // edge, as with a self-loop, the same edge is kept.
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
