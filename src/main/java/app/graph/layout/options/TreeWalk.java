package app.graph.layout.options;

import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeList2;

import java.util.ArrayDeque;

import javax.annotation.Nonnull;

/**
 * Walks the subtree below a node along its out-edges.
 */
final class TreeWalk {
  /** Prevent instantiation. */
  private TreeWalk() {
    // nothing to initialize
  }

  /**
   * Collects the nodes of the subtree rooted at the given node, each node after all of its
   * children (the root comes last).
   */
  @Nonnull
  static NodeList2 collect(@Nonnull Node2 root) {
    NodeList2 result = new NodeList2();
    // No node is marked as visited, so the out-edges must form a tree. A node reached twice is
    // collected twice, and a cycle never ends.
    ArrayDeque<Node2> stack = new ArrayDeque<>();
    stack.push(root);
    while (!stack.isEmpty()) {
      Node2 node = stack.pop();
      // prepending a pre-order walk puts every node behind its descendants
      result.addFirst(node);
      for (EdgeIterator it = node.outEdges(); it.ok(); it.advance()) {
        // Children are pushed onto the stack, so they are popped in reverse order of the
        // out-edges.
        stack.push(it.currentEdge().getTarget());
      }
    }
    return result;
  }
}
