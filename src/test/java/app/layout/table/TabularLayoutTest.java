/*
 * Checks TabularLayout: under its default size policy, four nodes fill a 2x2 table in creation
 * order. Under FIXED_SIZE with no grid given, layout throws GraphException.
 */
package app.layout.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.graph2.GraphException;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class TabularLayoutTest {

  @Test
  void autoSizePutsTheNodesIntoANearlySquareTable() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] nodes = new Node2[4];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = g.createNode();
      g.setSize(nodes[i], 10 + 10 * i, 10);
      g.setLocation(nodes[i], 500, 500);
    }
    new TabularLayout().layout(g);
    // 2 x 2 cells in node order; each column is as wide as its widest node, and a node is
    // centered in its cell.
    assertEquals(new Point(10, 0), g.getLocation(nodes[0]));
    assertEquals(new Point(40, 0), g.getLocation(nodes[1]));
    assertEquals(new Point(0, 10), g.getLocation(nodes[2]));
    assertEquals(new Point(30, 10), g.getLocation(nodes[3]));
  }

  @Test
  void fixedSizeNeedsAGrid() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    g.createNode();
    TabularLayout layout = new TabularLayout();
    layout.setSizePolicy(SizePolicy.FIXED_SIZE);
    // The graph supplies no grid, so the fixed-size layout fails.
    assertThrows(GraphException.class, () -> layout.layout(g));
  }
}
