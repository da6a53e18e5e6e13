package app;

import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import layout.routing.Anchor;

/**
 * The library's start: builds a small sample graph, lays it out with the layered (hierarchic)
 * layout and prints each node's position.
 */
public final class Example {

  private Example() {
  }

  /**
   * Builds five nodes of equal size, connects them and prints where the layered layout has placed
   * each one.
   */
  public static void main(String[] args) {
    LayeredGraphImpl graph = new LayeredGraphImpl();
    Node2[] nodes = new Node2[5];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = graph.createNode();
      // Every node gets the same 40 by 30 size before the layout runs.
      graph.setSize(nodes[i], 40, 30);
    }
    // The edges form a diamond from node 0 through 1 and 2 to 3, then one more edge on to 4.
    graph.createEdge(nodes[0], nodes[1]);
    graph.createEdge(nodes[0], nodes[2]);
    graph.createEdge(nodes[1], nodes[3]);
    graph.createEdge(nodes[2], nodes[3]);
    graph.createEdge(nodes[3], nodes[4]);

    new Anchor().layout(graph);

    for (Node2 node : graph.getNodeArray()) {
      // Positions are read back from the graph after the layout and printed with one decimal.
      System.out.printf("node %d at (%.1f, %.1f)%n", node.getIndex(), graph.getX(node), graph.getY(node));
    }
  }
}
