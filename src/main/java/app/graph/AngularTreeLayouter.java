package app.graph;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.layout.Graph;
import app.layout.Layouter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Lays out a directed tree (the edges point from parent to child) with each node's children
 * around it, in the node's angle (a range of degrees that faces away from its parent; the root's
 * children take the whole circle). Each child sits at its scale factor (1 at {@link #MIN_SCALE})
 * times the room its node and the child's subtree need; its span is the angle its subtree takes
 * seen from the node. The children are set one after another, each after its front offset, from
 * the start of the node's angle. Angles are in degrees, 0 pointing back to the parent.
 */
abstract class AngularTreeLayouter implements Layouter {
  /** The scale factor that stands for a distance of exactly the room that is needed. */
  static final double MIN_SCALE = 10000;

  private final Map<Node2, NodeInfo> infos = new HashMap<Node2, NodeInfo>();
  private Graph graph;
  private final double minDistance = 10;
  private final double leafAngle = 180;
  private final double innerAngle = 300;
  private final double scaleIncrement = 0.1;
  private final int baseScale = 10;

  /**
   * The placement of one node relative to its parent.
   */
  static final class NodeInfo {
    /** The distance factor; {@link #MIN_SCALE} is the room that is needed. */
    double scale = MIN_SCALE;
    /** The angle left free before the subtree. */
    double frontOffset;
    /** The angle from the start of the subtree's span to the node. */
    double centerOffset;
    /** The angle the subtree takes, seen from the parent. */
    double spanAngle;
    /** The distance from the parent. */
    double distance;
    /** The radius of the disk around the node that holds its subtree. */
    double radius;

    double totalAngle() {
      return frontOffset + spanAngle;
    }
  }

  /** The angle of a node without children. */
  double getLeafAngle() {
    return leafAngle;
  }

  /** The angle of a node with children (below the root). */
  double getInnerAngle() {
    return innerAngle;
  }

  /** The share by which a search for room widens a scale factor in one step. */
  double getScaleIncrement() {
    return scaleIncrement;
  }

  /** The scale factor, in thousandths of {@link #MIN_SCALE}, that a scale search starts from. */
  int getBaseScale() {
    return baseScale;
  }

  NodeInfo getInfo(Node2 node) {
    NodeInfo info = infos.get(node);
    // Created at first read, so every node starts at scale MIN_SCALE.
    if (info == null) {
      info = new NodeInfo();
      infos.put(node, info);
    }
    return info;
  }

  /**
   * Lays out each tree of the graph around its root, which keeps its place.
   */
  @Override
  public void layout(@Nonnull Graph graph) {
    this.graph = graph;
    // Cleared on each run so that scales widened in an earlier run do not carry over.
    infos.clear();
    for (Node2 root : graph.getNodeArray()) {
      // Only nodes without incoming edges are roots; a component without one is not laid out.
      if (root.inDegree() == 0) {
        List<Node2> order = new ArrayList<Node2>();
        collect(root, order);
        // Breadth-first order read backwards handles children before parents, so each radius uses
        // its children's finished distances and radii.
        for (int i = order.size() - 1; i >= 0; i--) {
          Node2 n = order.get(i);
          sortChildren(n);
          arrangeChildren(n);
          NodeInfo info = getInfo(n);
          info.radius = nodeRadius(n);
          for (NodeIterator it = n.successors(); it.valid(); it.next()) {
            NodeInfo c = getInfo(it.node());
            // The disk must hold each child's disk: for example, distance 50 and child radius 20
            // give at least 70.
            info.radius = Math.max(info.radius, c.distance + c.radius);
          }
        }
        place(root, 0);
      }
    }
  }

  private static void collect(Node2 root, List<Node2> order) {
    order.add(root);
    // order grows while it is read, which yields breadth-first order.
    for (int i = order.size() - 1; i < order.size(); i++) {
      for (NodeIterator it = order.get(i).successors(); it.valid(); it.next()) {
        order.add(it.node());
      }
    }
  }

  /**
   * Places the children of node, whose parent lies in the direction (radians) back.
   */
  private void place(Node2 node, double back) {
    // Starts at half the angle left free, so the children lie symmetric to the direction away from
    // the parent. For example, inner angle 300 starts at 30 and spans to 330; a root starts at 0.
    double phi = (360 - nodeAngle(node)) / 2;
    for (EdgeIterator it = node.outEdges(); it.valid(); it.next()) {
      Node2 child = it.edge().getTarget();
      NodeInfo c = getInfo(child);
      // back is in radians and the offsets in degrees, so only the degrees are converted.
      double angle = back + Math.toRadians(phi + c.frontOffset + c.centerOffset);
      graph.setCenter(child, graph.getCenterX(node) + c.distance * Math.cos(angle),
          graph.getCenterY(node) + c.distance * Math.sin(angle));
      phi += c.totalAngle();
      // Seen from the child, its parent lies half a turn from angle.
      place(child, angle + Math.PI);
    }
  }

  /**
   * Half the diagonal of the node.
   */
  double nodeRadius(Node2 node) {
    double w = graph.getWidth(node);
    double h = graph.getHeight(node);
    // For example, 30 x 40 gives 25.
    return Math.sqrt(w * w + h * h) / 2;
  }

  /**
   * Sorts the children of root by the direction in which they lie from it now.
   */
  protected void sortChildren(final Node2 root) {
    root.sortPrimary(new Comparator<Object>() {
      @Override
      public int compare(Object a, Object b) {
        // The comparator receives the edges, so the cast takes the child as the edge target.
        return Double.compare(direction(root, ((Edge) a).getTarget()), direction(root, ((Edge) b).getTarget()));
      }
    });
  }

  private double direction(Node2 from, Node2 to) {
    return Math.atan2(graph.getCenterY(to) - graph.getCenterY(from), graph.getCenterX(to) - graph.getCenterX(from));
  }

  /**
   * Sets the children of root one after another without front offsets, widening their scale
   * factors (doubling, at most 32 times) until they fit into the node's angle.
   */
  protected void arrangeChildren(Node2 root) {
    double angle = nodeAngle(root);
    // After 32 doublings the last scales stay, whether or not the children fit.
    for (int k = 0; k < 32; k++) {
      // One level only: the children's radii were finished earlier.
      topLoop(root, 1);
      double sum = 0;
      for (NodeIterator it = root.successors(); it.valid(); it.next()) {
        NodeInfo c = getInfo(it.node());
        c.frontOffset = 0;
        sum += c.totalAngle();
      }
      if (sum <= angle) {
        return;
      }
      for (NodeIterator it = root.successors(); it.valid(); it.next()) {
        getInfo(it.node()).scale *= 2;
      }
    }
  }

  /**
   * The angle in which the children of node are set: the whole circle at a root, else the leaf
   * or inner angle.
   */
  protected double nodeAngle(Node2 node) {
    if (node.inDegree() == 0) {
      return 360;
    }
    return node.outDegree() == 0 ? getLeafAngle() : getInnerAngle();
  }

  /**
   * Computes, for the children of root and the given number of levels below, the distance and span
   * that their current scale factors and subtree radii give.
   */
  void topLoop(Node2 root, int levels) {
    double own = nodeRadius(root);
    for (NodeIterator it = root.successors(); it.valid(); it.next()) {
      Node2 child = it.node();
      if (levels > 1) {
        topLoop(child, levels - 1);
      }
      NodeInfo c = getInfo(child);
      double sub = Math.max(c.radius, nodeRadius(child));
      // For example, own 25, sub 15 and minDistance 10 at MIN_SCALE give 50; at double the scale,
      // 100.
      c.distance = (own + sub + minDistance) * c.scale / MIN_SCALE;
      // The ratio is capped at 1 so that asin stays defined; a disk too close takes 180. For
      // example, (15+5)/50 = 0.4 gives about 47.2.
      c.spanAngle = 2 * Math.toDegrees(Math.asin(Math.min(1, (sub + minDistance / 2) / c.distance)));
      // The child sits in the middle of its span.
      c.centerOffset = c.spanAngle / 2;
    }
  }
}
