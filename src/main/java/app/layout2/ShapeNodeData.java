package app.layout2;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;

/**
 * The edges between one end node of a node pair layout and the group nodes that share a key: the
 * key, the end node, the edges and the group nodes at their other ends.
 */
class ShapeNodeData {
  private final Object key;
  private final Node2 node;
  private final ElementSet edges = new ElementSet();
  private final NodeList2 nodes = new NodeList2();

  ShapeNodeData(Object key, Node2 node) {
    this.key = key;
    this.node = node;
  }

  Object getKey() {
    return key;
  }

  /** The end node that all the edges touch. */
  Node2 getNode() {
    return node;
  }

  void addEdge(Edge e) {
    edges.add(e);
    nodes.add(e.opposite(node));
  }

  EdgeIterator getEdges() {
    return edges.edges();
  }

  /** The nodes at the other ends of the edges, in the order the edges were added. */
  NodeIterator iterateNodes() {
    return nodes.iterator4();
  }
}
