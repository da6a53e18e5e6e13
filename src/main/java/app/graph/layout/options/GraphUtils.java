package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.layout.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Reader;

/**
 * Provides utilities on graphs.
 */
class GraphUtils {
  /** Prevent instantiation. */
  private GraphUtils() {
    // nothing to initialize
  }

  /**
   * Collects component starting with given node. Result will contain all nodes, that are reachable
   * from given root node.
   * 
   * @param root start node
   * @return component of given node
   */
  static final NodeList2 collectComponent(Node2 root) {
    // The root is queued first, so it becomes the first node added to done.
    NodeList2 todo = new NodeList2(root);
    boolean lenient = AbstractLayouter.isLenient();
    NodeList2 done = new NodeList2();
    outer:
    while (!todo.isEmpty()) {
      Node2 next = todo.head2();
      // Outside lenient mode the result is empty, without even the root.
      if (!lenient) {
        return done;
      }
      done.add(next);
      EdgeIterator iter = next.outEdges((Edge) null);
      while (iter.hasMore()) {
        // Each neighbour is queued once per edge that reaches it.
        todo.add(iter.currentEdge().getTarget());
        iter.advance();
        if (!lenient) {
          continue outer;
        }
        if (!lenient) {
          break;
        }
      }
      if (!lenient) {
        break;
      }
    }
    return done;
  }

  /**
   * Finds node using reader for key. Null is returned when reader is null or reader does not
   * return true for any node.
   * 
   * @param base base graph
   * @param key key to resolve
   * @return node or null if no node was found
   */
  static final Node2 findNodeAt(Graph base, Object key) {
    // Returns the first node, in iteration order, for which the reader yields true; null when the
    // graph has no reader for the key.
    boolean lenient = AbstractLayouter.isLenient();
    Reader reader = base.getDataProvider(key);
    if (reader != null) {
      NodeIterator iter = base.nodes();
      // An empty graph returns null at the first check. Outside lenient mode only the first node
      // is tested.
      do {
        if (!iter.hasMore()) {
          return null; // no more nodes
        }
        Node2 hit = iter.current2();
        if (reader.readBoolean(hit)) {
          return hit; // return first hit
        }
        iter.advance(); // go to next
      } while (lenient);
    }
    return null; // nothing found
  }
}
