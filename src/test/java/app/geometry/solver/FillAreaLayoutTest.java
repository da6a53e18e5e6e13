package app.geometry.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.Rect;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class FillAreaLayoutTest {

  /** Two nodes on either side of a freed area close it up to the spacing, inside the area. */
  @Test
  void nodesMoveIntoTheFreedArea() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 left = g.createNode();
    g.setSize(left, 30, 30);
    g.setLocation(left, -40, 0);
    Node2 right = g.createNode();
    g.setSize(right, 30, 30);
    g.setLocation(right, 150, 0);
    g.createEdge(left, right);

    FillAreaLayout layout = new FillAreaLayout();
    Rect area = new Rect(0, 0, 100, 30);
    layout.setBounds(area);
    layout.layout(g);

    assertEquals(10, g.getX(right) - g.getX(left) - 30, 1e-9);
    assertTrue(Rect.intersects(area, g.getBounds(left)) && Rect.intersects(area, g.getBounds(right)));
  }
}
