/*
 * Checks that StackLayout gives its core layout a top-to-bottom frame and turns the result back
 * into the requested orientation. For left to right, node sizes are swapped and coordinates
 * rotated. Port sides turn with the points, and a mirrored orientation shows edge labels on the
 * opposite side. The orientation provider registered for the core is removed again afterwards.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;

import org.junit.jupiter.api.Test;

class StackLayoutTest {

  @Test
  void aTopToBottomCoreLayoutIsTurnedLeftToRight() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 30, 10);
    g.setSize(b, 30, 10);
    g.createEdge(a, b);
    double[] coreWidth = new double[1];
    // The core layout stacks b 50 below a, on nodes whose width and height are exchanged.
    StackLayout stage = new StackLayout(graph -> {
      // The 30 by 10 node appears 10 wide to the core because width and height are exchanged.
      coreWidth[0] = graph.getNodeBounds(a).getWidth();
      graph.setCenter(a, 0, 0);
      graph.setCenter(b, 0, 50);
    });
    stage.setOrientation(Direction.LEFT_TO_RIGHT);
    stage.layout(g);

    assertEquals(10, coreWidth[0]);
    assertEquals(new Point(0, 0), g.getCenter(a));
    // b, placed 50 below a by the core, comes back 50 to the right of a.
    assertEquals(new Point(50, 0), g.getCenter(b));
    assertEquals(30, g.getNodeBounds(a).getWidth());
    // The stage removes the orientation provider it registered for the core.
    assertNull(g.getReader(StackLayout.ORIENTATION_KEY));
  }

  @Test
  void eastAndWestPortConstraintsTurnWithThePointsLeftToRight() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge e = g.createEdge(g.createNode(), g.createNode());
    g.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return EdgeLabel.create(Compass.EAST);
      }
    });
    g.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return EdgeLabel.create(Compass.WEST);
      }
    });
    Compass[] sides = new Compass[2];
    // Leaving east and entering west is the flow direction, which the core layout sees downward.
    StackLayout stage = new StackLayout(graph -> {
      sides[0] = ((EdgeLabel) graph.getReader(Keys.SOURCE_PORT_CONSTRAINT_KEY).read(e)).getSide();
      sides[1] = ((EdgeLabel) graph.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY).read(e)).getSide();
    });
    stage.setOrientation(Direction.LEFT_TO_RIGHT);
    stage.layout(g);

    // East becomes south and west becomes north in the core's downward frame.
    assertEquals(Compass.SOUTH, sides[0]);
    assertEquals(Compass.NORTH, sides[1]);
  }

  @Test
  void aMirroredLayoutSeesALeftEdgeLabelOnTheRight() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    g.createEdge(g.createNode(), g.createNode());
    ContextConfig label = new ContextConfig(20, 10);
    label.setDescriptor(PathValue.of(LabelStyle.LEFT_OF_EDGE));
    g.addDataProvider(PathKind.edgeLabelLayoutKey, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return new ContextConfig[] {label};
      }
    });
    boolean[] right = new boolean[1];
    // bottom to top is mirrored by default: the core layout sees the drawing upside down
    StackLayout stage = new StackLayout(graph -> right[0] = label.getDescriptor().isRightOfEdge());
    stage.setOrientation(Direction.BOTTOM_TO_TOP);
    stage.layout(g);

    assertTrue(right[0]);
    assertTrue(label.getDescriptor().isLeftOfEdge());
  }
}
