/*
 * Exercises LayoutContext: an orientation set on one edge spreads by angles and labels to the
 * other edges, shapes and side counts. GridPlacer and NodeSizer then size nodes from those
 * orientations, and a PortConstraintSource orders nodes with one edge filtered out.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class LayoutContextTest {

  @Test
  void orientationsTurnByTheAnglesRoundANodeAndComeBackAgainstTheLastSegment() {
    Graph g = new Graph();
    Node2 c = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge toA = g.createEdge(c, a);
    Edge toB = g.createEdge(c, b);
    Diagram d = new Diagram(g);
    d.createReverseEdges();
    LayoutContext ctx = new LayoutContext(d);
    // toA leaves c north and toB is expected to leave east; the label "_>" describes toB's turns
    // along its route.
    ctx.setAngle(toA, 3);
    ctx.setAngle(toB, 1);
    ctx.setLabel(toB, "_>");

    ctx.applyOrientation(null, toA, NodeOrientation.NORTH);

    assertSame(NodeOrientation.EAST, ctx.orientationOf(toB));
    assertSame(NodeOrientation.SOUTH, ctx.orientationOf(d.getReverse(toA)));
    // toB leaves east, turns back ('_') and then right ('>'): it comes into b going north
    assertSame(NodeOrientation.SOUTH, ctx.orientationOf(d.getReverse(toB)));
    // Each shape character gives a direction along toB: '>' east out of c, '<' west after the turn
    // back, '^' north after the right turn from west.
    assertEquals("><^", ctx.getShape(toB));
    // As the two arrays show, indices 0, 1 and 2 count edges on the north, east and south sides: c
    // has toA north and toB east, and b has the reverse of toB south.
    assertArrayEquals(new int[] {1, 1, 0, 0}, ctx.getSideCounts(c));
    assertArrayEquals(new int[] {0, 0, 1, 0}, ctx.getSideCounts(b));
  }

  @Test
  void theGridPlacerSizesANodeByTheLargerOfItsOppositeSideCounts() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 c = g.createNode();
    Node2 lonely = g.createNode();
    Edge[] out = new Edge[3];
    for (int i = 0; i < 3; i++) {
      out[i] = g.createEdge(c, g.createNode());
    }
    Diagram d = new Diagram(g);
    LayoutContext ctx = new LayoutContext(d);
    // With both angles at 0, the three edges end up on one side of c.
    ctx.setAngle(out[0], 0);
    ctx.setAngle(out[1], 0);
    ctx.applyOrientation(null, out[0], NodeOrientation.EAST);

    GridPlacer placer = new GridPlacer(10);
    placer.place(ctx);

    // three edges leave c to the east: column 0, row 2
    assertEquals(5, g.getNodeBounds(c).getWidth(), 1e-9);
    assertEquals(25, g.getNodeBounds(c).getHeight(), 1e-9);
    assertEquals(2, placer.rowOf(c));
    // lonely has no edges, so the placer gives it no position.
    assertFalse(placer.hasPosition(lonely));
  }

  @Test
  void theNodeSizerGivesEveryNodeOneSizeAndScalesByTheBusiestSide() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 c = g.createNode();
    Edge[] out = new Edge[3];
    for (int i = 0; i < 3; i++) {
      out[i] = g.createEdge(c, g.createNode());
    }
    LayoutContext ctx = new LayoutContext(new Diagram(g));
    ctx.applyOrientation(null, out[0], NodeOrientation.EAST);
    NodeSizer sizer = new NodeSizer(10, new app.graph2.Rect(0, 0, 4, 2));

    sizer.assignSizes(ctx);

    // A leaf's width and c's height are both 15, so leaves and the busy center get one common
    // size.
    assertEquals(15, g.getNodeBounds(out[2].target()).getWidth(), 1e-9);
    assertEquals(15, g.getNodeBounds(c).getHeight(), 1e-9);
    // three edges leave c to the east
    assertEquals(6, sizer.getScale(), 1e-9);
  }

  @Test
  void aFilteredEdgeHoldsNothingBackInTheUpwardLayering() {
    Graph g = new Graph();
    Node2 leaf = g.createNode();
    Node2 hub = g.createNode();
    Node2 other = g.createNode();
    Edge held = g.createEdge(hub, leaf);
    g.createEdge(hub, other);
    g.createEdge(other, leaf);
    PortConstraintSource layerer = new PortConstraintSource();
    // The classifier gives 1 to held and 0 to every other edge.
    layerer.setClassifier(new DefaultReader() {
      @Override
      public int readInt(Object key) {
        return key == held ? 1 : 0;
      }
    });
    layerer.setFilter(new DefaultReader() {
      @Override
      public boolean readBoolean(Object key) {
        // Only held passes the filter's readBoolean test.
        return key == held;
      }
    });
    // prepare reads the graph before traverse fills the list.
    layerer.prepare(g);
    NodeList2 order = new NodeList2();

    layerer.traverse(order);

    // unfiltered, the hub would come first (see CrossingMinimizerTest)
    assertSame(leaf, order.first());
  }
}
