package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A balloon layout of a connected graph: a breadth-first tree is grown from the graph's first node,
 * which stays where it is, and each node's subtree is spread over a wedge of the angle range, in
 * proportion to its leaves, on rings around that node (one ring a tree depth). Edges lose their
 * bends.
 */
public class LayoutOptions {

  // the free distance between two rings
  private static final double SPACING = 20;

  private double angle = 360;

  /** The angle range in degrees (at most 360) that the children of the first node spread over. */
  public void setAngle(double angle) {
    this.angle = angle;
  }

  /** Lays out the graph's nodes and edges (a graph without nodes is left alone). */
  public void doLayout(@Nonnull Graph graph) {
    if (graph.isEmpty()) {
      return;
    }
    Node2 root = graph.firstNode();
    NodeMap parent = graph.createNodeMap();
    NodeMap leaves = graph.createNodeMap();
    NodeMap index = graph.createNodeMap();
    try {
      // the breadth-first tree, over the edges in both directions
      List<Node2> order = new ArrayList<Node2>();
      List<List<Node2>> children = new ArrayList<List<Node2>>();
      order.add(root);
      children.add(new ArrayList<Node2>());
      index.setInt(root, 0);
      // Marking the root as its own parent makes it count as visited, so an edge leading back to
      // it never adds it as a child.
      parent.set(root, root);
      double ring = 0;
      for (int i = 0; i < order.size(); i++) {
        Node2 v = order.get(i);
        // Rings sit one step apart, and the step is the largest node diagonal in the tree plus
        // SPACING. For example, a 30 x 40 node gives a diagonal of 50 and a step of 70, so no two
        // nodes on neighbouring rings overlap.
        ring = Math.max(ring, Math.hypot(graph.getWidth(v), graph.getHeight(v)));
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          visit(v, e.target(), order, children, index, parent);
        }
        // In-edges are walked too, so edge direction does not matter. Nodes that no edge path
        // reaches keep their place.
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          visit(v, e.source(), order, children, index, parent);
        }
      }
      for (Edge e : graph.getEdgeArray()) {
        graph.setBendPoints(e, new Guard());
      }
      // leaves below each node, from the deepest nodes up
      for (int i = order.size() - 1; i >= 0; i--) {
        int count = 0;
        for (Node2 c : children.get(i)) {
          count += leaves.getInt(c);
        }
        // A node without children counts as one leaf, so every subtree gets a wedge wider than
        // zero.
        leaves.setInt(order.get(i), Math.max(1, count));
      }
      double step = ring + SPACING;
      double full = Math.toRadians(angle);
      // a wedge [from, from + width] for each node, on the ring of its depth
      double[] from = new double[order.size()];
      double[] width = new double[order.size()];
      int[] depth = new int[order.size()];
      width[0] = full;
      double cx = graph.getCenterX(root);
      double cy = graph.getCenterY(root);
      for (int i = 0; i < order.size(); i++) {
        // Each node's children share its wedge side by side. The root's wedge starts at angle 0,
        // the positive x axis.
        double start = from[i];
        for (Node2 c : children.get(i)) {
          int j = index.getInt(c);
          depth[j] = depth[i] + 1;
          // A child's share follows its leaves. For example, a 360° root with 4 leaves gives a
          // one-leaf child 90°.
          width[j] = width[i] * leaves.getInt(c) / leaves.getInt(order.get(i));
          from[j] = start;
          start += width[j];
          // The child sits in the middle of its wedge, depth times step from the root's unmoved
          // centre.
          double middle = from[j] + width[j] / 2;
          double radius = depth[j] * step;
          graph.setCenter(c, cx + radius * Math.cos(middle), cy + radius * Math.sin(middle));
        }
      }
    } finally {
      // The maps are disposed even when the layout throws.
      graph.disposeNodeMap(parent);
      graph.disposeNodeMap(leaves);
      graph.disposeNodeMap(index);
    }
  }

  private static void visit(Node2 v, Node2 w, List<Node2> order, List<List<Node2>> children,
      NodeMap index, NodeMap parent) {
    if (parent.read(w) == null) {
      parent.set(w, v);
      index.setInt(w, order.size());
      order.add(w);
      children.add(new ArrayList<Node2>());
      children.get(index.getInt(v)).add(w);
    }
  }
}
