/*
 * Checks that Traversal.traverse builds a cluster tree from the grouping parent key. inner, whose
 * parent reads as group, is expected to hang under group's cluster. top has no parent, so its
 * cluster must hang directly under the tree's start port, which serves as the root.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class TraversalTest {

  @Test
  void theClusterTreeFollowsTheGroupingHierarchy() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 inner = g.createNode();
    Node2 other = g.createNode();
    Node2 top = g.createNode();
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        // Only inner and other report a parent. group and top read null, so both are top-level.
        return node == inner || node == other ? group : null;
      }
    });

    RouteSolver tree = Traversal.traverse(g);

    assertSame(group, tree.getNode(inner).getParent().getNode());
    assertSame(tree.getStartPort(), tree.getNode(top).getParent());
  }
}
