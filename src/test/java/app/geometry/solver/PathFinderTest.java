/*
 * Checks how PathFinder, in automatic mode, picks a routing style from the current geometry of the
 * edges. After each configure call, the chosen delegate and the mode stored in the shared
 * StyleOptions are read back. The same options object is reused while the graph changes, so
 * configure has to run again after every change.
 */
package app.geometry.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class PathFinderTest {

  private static Node2 node(LayeredGraphImpl g, double cx, double cy) {
    Node2 n = g.createNode();
    g.setSize(n, 30, 30);
    g.setCenter(n, cx, cy);
    return n;
  }

  @Test
  void theRoutingFollowsHowTheEdgesRunNow() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Node2 b = node(g, 200, 0);
    Node2 c = node(g, 200, 150);
    g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);

    // The two-argument constructor with AUTOMATIC lets the finder choose the mode; the chosen mode
    // is read back through getCurrentMode.
    StyleOptions options = new StyleOptions(g, (byte) EdgeRoutingStyle.AUTOMATIC.getValue());
    PathFinder finder = new PathFinder();
    finder.configure(options);
    assertTrue(finder.getDelegate() instanceof OrthogonalEdgeRouter2);
    // a to b runs horizontally (0,0 to 200,0) and b to c vertically (200,0 to 200,150), so every
    // edge is axis-parallel.
    assertEquals((byte) EdgeRoutingStyle.ORTHOGONAL.getValue(), options.getCurrentMode());

    // a diagonal edge keeps octilinear routing
    g.setCenter(c, 350, 150);
    // Now b to c spans 150 in x and 150 in y, a 45-degree slope.
    finder.configure(options);
    assertTrue(finder.getDelegate() instanceof OrthogonalEdgeRouter2);
    assertEquals((byte) EdgeRoutingStyle.OCTILINEAR.getValue(), options.getCurrentMode());

    // an edge at any other angle leaves straight lines
    Guard bend = new Guard();
    // The bend makes b to its first point run 60 across and 20 down, a slope of 1/3 that is
    // neither axis-parallel nor at 45 degrees.
    bend.add(new Point(260, 20));
    g.setBendPoints(bc, bend);
    finder.configure(options);
    assertTrue(finder.getDelegate() instanceof AffectedEdgesListener);
    assertEquals((byte) EdgeRoutingStyle.STRAIGHTLINE.getValue(), options.getCurrentMode());
  }
}
