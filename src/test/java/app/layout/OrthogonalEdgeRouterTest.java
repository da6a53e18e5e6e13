/*
 * Checks the orthogonal router on two 20 x 10 nodes with port constraints: without rerouting only
 * the edge ends move onto the requested sides, with rerouting the whole route leaves and enters
 * through those sides. A second graph checks that edges in one source group share a source point
 * even when only one of them has a constraint.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Point;

import org.junit.jupiter.api.Test;

class OrthogonalEdgeRouterTest {

  @Test
  void portConstraintsPutTheEdgeEndsOnTheirSides() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 20, 10);
    g.setCenter(a, 0, 0);
    g.setSize(b, 20, 10);
    g.setCenter(b, 100, 100);
    Edge e = g.createEdge(a, b);
    NodeMap sources = g.createNodeMap();
    sources.set(e, EdgeLabel.create(Compass.EAST, false));
    g.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, sources);
    NodeMap targets = g.createNodeMap();
    targets.set(e, EdgeLabel.create(Compass.NORTH, false));
    g.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, targets);

    // a's east side is x 10 at its center height 0; b spans y 95 to 105, so its north side is 95
    // at x 100.
    new OrthogonalEdgeRouter().layout(g);

    assertEquals(10, g.getSourcePoint(e).getX(), 1e-9);
    assertEquals(0, g.getSourcePoint(e).getY(), 1e-9);
    assertEquals(100, g.getTargetPoint(e).getX(), 1e-9);
    assertEquals(95, g.getTargetPoint(e).getY(), 1e-9);

    // Rerouting leads the edge orthogonally out of the east port and into the north port.
    OrthogonalEdgeRouter rerouting = new OrthogonalEdgeRouter();
    rerouting.setRerouting(true);
    rerouting.layout(g);
    assertEquals(2, g.nodeCount(), "the router's helper nodes are gone");
    Point[] route = g.getRoute(e).toArray();
    // The second point keeps y 0 and lies further east, and the point before the end keeps x 100
    // and lies above 95, so the first and last segments run along the port sides.
    assertEquals(new Point(10, 0), route[0]);
    assertEquals(0, route[1].getY(), 1e-9);
    assertTrue(route[1].getX() > 10);
    assertEquals(new Point(100, 95), route[route.length - 1]);
    assertEquals(100, route[route.length - 2].getX(), 1e-9);
    assertTrue(route[route.length - 2].getY() < 95);
  }

  @Test
  void aPortGroupWhoseLaterEdgeHasNoPortConstraintSharesOneSourcePoint() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.setSize(a, 20, 10);
    g.setCenter(a, 0, 0);
    g.setSize(b, 20, 10);
    g.setCenter(b, 100, 100);
    g.setSize(c, 20, 10);
    g.setCenter(c, -100, 100);
    Edge ab = g.createEdge(a, b);
    Edge ac = g.createEdge(a, c);
    NodeMap sources = g.createNodeMap();
    sources.set(ab, EdgeLabel.create(Compass.SOUTH, false));
    g.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, sources);
    NodeMap groups = g.createNodeMap();
    groups.set(ab, "group");
    // ab asks for the south side and ac has no constraint; sharing the group makes ac take ab's
    // source point.
    groups.set(ac, "group");
    g.addDataProvider(Keys.SOURCE_GROUP_KEY, groups);

    new OrthogonalEdgeRouter().layout(g);

    assertEquals(g.getSourcePoint(ab), g.getSourcePoint(ac));
  }
}
