/*
 * Checks the child ordering helpers. NodeComparator and NodeOrderComparer are used through
 * sortPrimary on a root's out-edges. TreeWalk.collect must return a post-order. SlotTable and
 * RootMode are checked with lookups beyond their ranges.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class ChildOrderTest {

  @Test
  void childrenSortByTheirCentersOrByTheOrderKey() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    Node2 left = g.createNode();
    Node2 right = g.createNode();
    g.setCenter(left, 10, 50);
    g.setCenter(right, 90, 50);
    // The edge to the right node is created first, so sorting by target center x (10 before 90)
    // has to move toLeft to the front.
    Edge toRight = g.createEdge(root, right);
    Edge toLeft = g.createEdge(root, left);
    root.sortPrimary(new NodeComparator());
    assertEquals(toLeft, root.firstOutEdge());
    // without the order key every pair is equal; with it the keys decide, a missing key first
    NodeOrderComparer byKey = new NodeOrderComparer();
    // No order key is registered yet, so every pair compares equal.
    assertEquals(0, byKey.compare(toLeft, toRight));
    NodeMap order = g.createNodeMap();
    order.set(left, "b");
    order.set(right, "a");
    g.addDataProvider(NodeOrderComparer.NODE_ORDER_KEY, order);
    root.sortPrimary(byKey);
    // Key "a" on the right node sorts before "b" on the left.
    assertEquals(toRight, root.firstOutEdge());
    order.set(left, null);
    // A missing key sorts first, giving -1.
    assertEquals(-1, byKey.compare(toLeft, toRight));
  }

  @Test
  void treeWalkPutsEveryNodeAfterItsChildren() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 leaf = g.createNode();
    g.createEdge(root, a);
    g.createEdge(root, b);
    g.createEdge(a, leaf);
    // In post-order every node follows its children: root lands last, and leaf precedes a. b's
    // place is not checked.
    Node2[] order = TreeWalk.collect(root).toNodeArray();
    assertEquals(4, order.length);
    assertEquals(root, order[3]);
    int ia = indexOf(order, a);
    assertEquals(true, indexOf(order, leaf) < ia);
  }

  @Test
  void slotTableReadsPastTheEndAsTheLastValue() {
    SlotTable t = new SlotTable(3);
    t.setValueAt(2, 7);
    // Index 5 lies past the last slot 2, so it reads slot 2's value 7.
    assertEquals(7, t.valueAt(5));
    // Writes past the end are not clamped and throw.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> t.setValueAt(3, 1));
    assertEquals(RootMode.SELECTED_ROOT, RootMode.fromValue(3));
    // 3 maps to SELECTED_ROOT, while an unknown value such as 9 is refused.
    assertThrows(IllegalArgumentException.class, () -> RootMode.fromValue(9));
  }

  /**
   * Linear search by identity, returning -1 when the node is absent.
   */
  private static int indexOf(Node2[] nodes, Node2 n) {
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] == n) {
        return i;
      }
    }
    return -1;
  }
}
