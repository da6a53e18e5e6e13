package app.layout2;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;

/**
 * The nodes of a group that share one value (the key), in the order they were added; the weight
 * of the group is its node count.
 */
class ValueGroup {
  private final Object key;
  private final NodeList2 nodes;

  ValueGroup(Object key, Node2 first) {
    this.key = key;
    this.nodes = new NodeList2(first);
  }

  /** A group that has no node yet. */
  ValueGroup(Object key) {
    this.key = key;
    this.nodes = new NodeList2();
  }

  Object getKey() {
    return key;
  }

  void add(Node2 node) {
    nodes.add(node);
  }

  int getWeight() {
    return nodes.size();
  }

  NodeIterator getNodes() {
    return nodes.iterator4();
  }
}
