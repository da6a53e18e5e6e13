/*
 * Works out how the weighted count of edge crossings changes when one node moves a number of slots
 * within its list, and whether such a move is allowed. canShift walks the list and asks
 * isOutOfOrder for each node passed. crossingDelta collects the passed nodes, then pairCost
 * compares every edge of the moved node with every edge of each passed node in one direction,
 * before and after the move. Ends that have a level are compared through crossesEdges. Ends with
 * level -1 are compared through Span objects by blocksEdge and overlaps. All ties fall back to
 * precedes, and all parts read the shared levels, weight and cost arrays given to the constructor.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Reader;
import app.layout.Graph;

/**
 * Helper class that implements the edge crossing metrics for both edges and
 * nodes in this system.
 */
class CrossingCounter {

  /**
   * levels is indexed by node index, and -1 marks a node without a level; the weight and cost
   * arrays are indexed by edge index, and either weight array may be null.
   */
  private final CrossingRule rule;
  private final int[] weightsUp, weightsDown;
  private final double[] edgeCosts;
  private final Lookup layout;
  private final int[] levels;
  private final Graph graph;
  /**
   * Optional, package-visible reader; while it is null hasConstraint is always false.
   */
  Reader constraints;

  CrossingCounter(Graph graph, int[] levels, Lookup layout, CrossingRule rule,
                  int[] weightsUp, int[] weightsDown, double[] edgeCosts) {
    this.levels = levels;
    this.layout = layout;
    this.graph = graph;
    this.rule = rule;
    this.weightsUp = weightsUp;
    this.weightsDown = weightsDown;
    this.edgeCosts = edgeCosts;
  }

  /**
   * Returns true when the two nodes may not trade places, taking first as the node that ends up
   * after second; returns false only when no rule blocks the swap.
   */
  boolean isOutOfOrder(Node2 first, Node2 second) {
    NodeInfo2 k1 = layout.stateOf(first);
    NodeInfo2 k2 = layout.stateOf(second);
    if (k1.getSourceEdge() != k2.getSourceEdge()) {
      return true; // never swap two nodes from different fans
    }
    // The placement codes are compared after narrowing to byte, so only their low eight bits
    // count.
    if (((byte) k1.getPlacement().getCode() == (byte) LayoutFlags.GROUP_END.getCode() ||
      (byte) k2.getPlacement().getCode() == (byte) LayoutFlags.GROUP_BEGIN.getCode())) {
      return true; // can not swap any of the children
    }
    LayoutNode r1 = k1.getRowInfo();
    LayoutNode r2 = k2.getRowInfo();
    if (r1 != null && r2 != null && r1.compareTo(r2) > 0) {
      return true; // can not swap violating priority order
    }
    if (rule != null
      && rule.isViolated(graph, second, first)) {
      return true; // can not swap violation of manual order
    }
    // hasConstraint is true only when the reader returns false for both nodes; the swap is then
    // refused if first already lies to the right of second by x.
    if (hasConstraint(first, second) && graph.getX(first) > graph.getX(second)) {
      return true;
    }
    return false;
  }

  private boolean hasConstraint(Node2 first, Node2 second) {
    if (constraints == null) {
      return false;
    }
    boolean free1 = !constraints.readBoolean(first);
    boolean free2 = !constraints.readBoolean(second);
    return free1 && free2;
  }

  /**
   * A negative step count walks toward getNext and a positive one toward getPrev. It fails when
   * the list runs out or any node passed may not swap with the target, with the target given as
   * the first argument when moving up.
   */
  boolean canShift(ListNode what, int steps) {
    if (steps == 0) {
      return true;
    }
    boolean wantUp = steps < 0;
    Node2 target = (Node2) what.getValue();
    ListNode next = what;
    for (int i = 0; i < Math.abs(steps); ++i) {
      next = wantUp ? next.getNext() : next.getPrev();
      if (next == null) {
        return false;
      }
      Node2 successor = (Node2) next.getValue();
      if (isOutOfOrder(wantUp ? target : successor, wantUp ? successor : target)) {
        return false;
      }
    }
    return true;
  }

  private boolean hasWeight(Edge edg, boolean upward) {
    return upward ? weightsUp != null && weightsUp[edg.index()] > 0
      : weightsDown != null && weightsDown[edg.index()] > 0;
  }

  private int getWeight(Edge edg, boolean upward) {
    return upward ? weightsUp[edg.index()] : weightsDown[edg.index()];
  }

  /**
   * The result is the change in weighted crossings, positive when the move adds crossings. Worked
   * example: for y1 = 4 and steps = 2, y2 = 7; for steps = -1, y2 = 2.
   */
  double crossingDelta(ListNode what, int steps, boolean upward) {
    if (steps == 0) {
      return 0;
    }
    Node2 v = (Node2) what.getValue();
    EdgeIterator it = neighborhood(v, upward);
    if (it == null) {
      return 0; // no edges in this direction
    }
    NodeList2 stripe = new NodeList2();
    ListNode next = what;
    // Stops early at the end of the list, so the stripe can hold fewer than |steps| nodes.
    for (int i = 0; i < Math.abs(steps) && next != null; ++i) {
      next = steps < 0 ? next.getNext() : next.getPrev();
      if (next != null) {
        stripe.add(next.getValue());
      }
    }
    // position of the node before and after the shift
    int y1 = levels[v.index()];
    int y2;
    if (steps > 0) {
      y2 = y1 + steps + 1;
    } else {
      y2 = y1 + steps - 1;
    }
    double crossings = 0;
    for (NodeIterator itNode = stripe.iterator4(); itNode.hasMore(); itNode.advance()) {
      Node2 z = itNode.current2();
      EdgeIterator ot = neighborhood(z, upward);
      if (ot != null) {
        // The same iterator over v's edges is passed for every stripe node; pairCost resets it
        // before each use.
        crossings += pairCost(v, y1, y2, it, ot, upward);
      }
    }
    return crossings;
  }

  /**
   * A pair that starts crossing adds the product of the two edge costs, and a pair that stops
   * crossing subtracts it; a pair whose state does not change adds nothing.
   */
  private double pairCost(Node2 node, int y1, int y2, EdgeIterator it, EdgeIterator ot, boolean up) {
    double crossings = 0;
    for (it.reset(); it.hasNext(); it.advance()) {
      final Edge e = it.currentEdge();
      final int y3 = levels[e.otherEnd(node).index()];
      boolean dummy1 = y3 == -1;
      for (ot.reset(); ot.hasNext(); ot.advance()) {
        Edge f = ot.currentEdge();
        // y4 is the level of f's end on the same side as the moved node, and y5 the level of its
        // far end.
        int y4 = levels[up ? f.getSource().index() : f.getTarget().index()];
        final int y5 = levels[up ? f.getTarget().index() : f.getSource().index()];
        final boolean dummy2 = y5 == -1;
        // ends without a level (-1) are compared through spans
        boolean before, after;
        if (dummy1 || dummy2) {
          if (dummy1 && dummy2) {
            Span u = new Span(this, e, up);
            Span v = new Span(this, f, up);
            // Two spans built over a common edge are never counted against each other.
            if (u.sharesEndpoint(v)) {
              continue;
            }
            before = overlaps(u, v, up);
            u.updatePosition(node, y1, y2);
            v.updatePosition(node, y1, y2);
            after = overlaps(u, v, up);
          } else if (dummy1) {
            Span u = new Span(this, e, up);
            before = blocksEdge(u, f, y4, up);
            u.updatePosition(node, y1, y2);
            after = blocksEdge(u, f, y4, up);
          } else {
            Span u = new Span(this, f, up);
            // Here only f's far end has no level, so e is tested at the old position y1 and then
            // at the new one y2.
            before = blocksEdge(u, e, y1, up);
            u.updatePosition(node, y1, y2);
            after = blocksEdge(u, e, y2, up);
          }
        } else {
          // Both far ends have levels, so e runs from the node's position (y1, then y2) to y3, and
          // f from y4 to y5.
          before = crossesEdges(e, y1, y3, f, y4, y5, up);
          after = crossesEdges(e, y2, y3, f, y4, y5, up);
        }
        if (before == after) {
          continue;
        }
        final double cost = edgeCost(e, f);
        crossings += after ? cost : -cost;
      }
    }
    return crossings;
  }

  /**
   * Upward uses getSecondSize and a forward cursor, downward uses getSize and a backward cursor;
   * returns null when that count is zero.
   */
  private EdgeIterator neighborhood(Node2 v, boolean up) {
    if ((up && v.getSecondSize() != 0) || (!up && v.getSize() != 0)) {
      return up ? v.forwardCursorFrom((Edge) null) : v.backwardCursorFrom((Edge) null);
    }
    return null;
  }

  /**
   * Example: edge costs of 2.0 and 1.5 give a pair cost of 3.0.
   */
  private double edgeCost(Edge e1, Edge e2) {
    return edgeCosts[e1.index()] * edgeCosts[e2.index()];
  }

  /**
   * Two segments cross when one starts before the other and ends after it, e.g. (1,5) against
   * (2,4). With equal far ends, e.g. (1,4) against (2,4), precedes decides; equal start positions
   * never cross.
   */
  private boolean crossesEdges(Edge e1, int left1, int right1,
                               Edge e2, int left2, int right2, boolean upward) {
    if (left1 < left2) {
      if (right1 > right2) {
        return true;
      }
      if (right1 == right2) {
        return !precedes(e1, e2, upward);
      }
    } else if (left1 > left2) {
      if (right1 < right2) {
        return true;
      }
      if (right1 == right2) {
        return !precedes(e2, e1, upward);
      }
    }
    return false;
  }

  /**
   * A position strictly inside the span blocks the edge and one outside does not. A position on
   * either bound is decided by precedes in the opposite direction.
   */
  private boolean blocksEdge(Span u, Edge e5, int y1, boolean up) {
    final int left = u.getLeftPosition();
    final int right = u.getRightPosition();
    if (y1 < left || y1 > right) {
      return false;
    }
    if (y1 == left) {
      return !precedes(e5, u.getLeftEdge(), !up);
    }
    if (y1 == right) {
      return !precedes(u.getRightEdge(), e5, !up);
    }
    return true;
  }

  /**
   * Spans that are disjoint or strictly nested do not cross, while partly overlapping spans do.
   * Any shared bound is settled by comparing the edges at that bound with precedes in the opposite
   * direction.
   */
  private boolean overlaps(Span u, Span v, boolean upward) {
    final int left1 = u.getLeftPosition();
    final int left2 = v.getLeftPosition();
    final int right1 = u.getRightPosition();
    final int right2 = v.getRightPosition();
    if (left1 > right2 || right1 < left2) {
      return false; // quick rejection
    }
    if (left1 < left2 && right1 > right2) {
      return false; // v is covered by u
    }
    if (left2 < left1 && right2 > right1) {
      return false; // u is covered by v
    }
    if (left1 == left2 && right1 == right2) {
      if (precedes(u.getLeftEdge(), v.getLeftEdge(), !upward)) {
        return !precedes(v.getRightEdge(), u.getRightEdge(), !upward);
      }
      return !precedes(u.getRightEdge(), v.getRightEdge(), !upward);
    }
    if (left1 == left2) {
      final Edge a = u.getLeftEdge();
      final Edge b = v.getLeftEdge();
      if (right2 < right1) {
        return !precedes(a, b, !upward);
      }
      return !precedes(b, a, !upward);
    }
    if (right1 == right2) {
      final Edge c = u.getRightEdge();
      final Edge d = v.getRightEdge();
      if (left2 < left1) {
        return !precedes(c, d, !upward);
      }
      return !precedes(d, c, !upward);
    }
    if (left1 == right2) {
      return !precedes(v.getRightEdge(), u.getLeftEdge(), !upward);
    }
    if (right1 == left2) {
      return !precedes(u.getRightEdge(), v.getLeftEdge(), !upward);
    }
    return true;
  }

  /**
   * Only when both edges carry positive weight does the lower weight come first; otherwise the
   * result is true, so the tie-break tests above then report no crossing.
   */
  private boolean precedes(Edge one, Edge two, boolean upward) {
    return hasWeight(one, upward) && hasWeight(two, upward) ?
      getWeight(one, upward) < getWeight(two, upward) : true;
  }

  /**
   * The other edge at the end of the edge that has no level: the next edge into its target
   * (upward) or out of its source, or the one before when the edge is the last.
   */
  static final Edge otherEnd(Edge edg, boolean upward) {
    return upward ? (edg.nextInEdge() != null ? edg.nextInEdge() : edg.prevInEdge()) :
      (edg.nextOutEdge() != null ? edg.nextOutEdge() : edg.prevOutEdge());
  }

  /**
   * Joins an edge and its neighbouring edge from otherEnd into an interval of levels. left always
   * holds the lower position, and equal positions put the neighbouring edge on the left.
   */
  private static class Span {

    private Endpoint left, right;
    private final CrossingCounter owner;

    Span(CrossingCounter owner, Edge edg, boolean upward) {
      this.owner = owner;
      Edge f = otherEnd(edg, upward);
      Node2 top = upward ? edg.getSource() : edg.getTarget();
      Node2 bot = upward ? f.getSource() : f.getTarget();
      int y5 = owner.levels[top.index()];
      final int y6 = owner.levels[bot.index()];
      left = new Endpoint();
      right = new Endpoint();
      if (y5 < y6) {
        left.edge = edg;
        left.node = top;
        left.position = y5;
        right.edge = f;
        right.node = bot;
        right.position = y6;
      } else {
        left.edge = f;
        left.node = bot;
        left.position = y6;
        right.edge = edg;
        right.node = top;
        right.position = y5;
      }
    }

    Edge getLeftEdge() {
      return left.edge;
    }

    Edge getRightEdge() {
      return right.edge;
    }

    int getLeftPosition() {
      return left.position;
    }

    int getRightPosition() {
      return right.position;
    }

    /**
     * If the moved node is one of the ends, the end at y1 moves to y2 and the ends are re-sorted.
     * Otherwise an end sitting at y2 is pushed one further from y1, e.g. y1 = 3 and y2 = 6 push an
     * end at 6 to 7.
     */
    void updatePosition(Node2 node, int y1, int y2) {
      if (node == left.node || node == right.node) {
        if (left.position == y1) {
          left.position = y2;
        } else if (right.position == y1) {
          right.position = y2;
        }
        if (left.position > right.position) { // have to swap
          Endpoint q = right;
          right = left;
          left = q;
        }
      } else if (left.position == y2 || right.position == y2) {
        // the moved node takes position y2; push this end aside
        int y3 = y2 < y1 ? y2 - 1 : y2 + 1;
        if (left.position == y2) {
          left.position = y3;
        } else {
          right.position = y3;
        }
      }
    }

    /**
     * True when the two spans use any edge in common.
     */
    boolean sharesEndpoint(Span v) {
      return getLeftEdge() == v.getLeftEdge() || getLeftEdge() == v.getRightEdge()
        || getRightEdge() == v.getLeftEdge() || getRightEdge() == v.getRightEdge();
    }
  }

  /**
   * Mutable record for one end of a Span: its edge, its node and its level.
   */
  private static class Endpoint {
    Edge edge;
    Node2 node;
    int position;
  }

}
