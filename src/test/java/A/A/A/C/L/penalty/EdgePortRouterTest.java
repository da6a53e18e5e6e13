/*
 * Checks routing of edges that start at a group node, using the grouping keys set up by groupEdge.
 * Two tests turn on setRoundTrip through route and expect the edge from the group to its child to
 * be a single straight segment along the child's row or column. The third gives a fixed port
 * inside the group and expects the route to start there and stay axis-parallel on its way to
 * another node.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.GroupingDataKeys;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class EdgePortRouterTest {

  @Test
  void aGroupsEdgeToItsChildStartsAtTheGroupsBorderLanesWhenDirectContentRoutingIsOn() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge e = groupEdge(g);

    route(g);

    // from the group's middle the route would bend down to the child's row; starting at the lane
    // beside the group's border it reaches the child straight along that row
    Point[] route = g.getRoute(e).toArray();
    // Two points make one straight segment. y 40 is the child's centre row, so the route reaches
    // the child horizontally.
    assertEquals(2, route.length);
    assertEquals(40.0, route[0].getY(), 1e-6);
    assertEquals(40.0, route[1].getY(), 1e-6);
  }

  @Test
  void aPortOnTheGroupsNorthSideStartsTheSearchAboveTheGroup() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    final Edge e = groupEdge(g);
    g.addDataProvider(Keys.SOURCE_PORT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // The candidate names only the north side, with no offset.
        return edge == e ? Collections.singletonList(Attribute.create(Compass.NORTH)) : null;
      }
    });

    route(g);

    // the lane beside the group toward the child is on its east side, the one above on its north
    Point[] route = g.getRoute(e).toArray();
    assertEquals(2, route.length);
    // x 60 is the child's centre column, so the route comes straight down onto the child.
    assertEquals(60.0, route[0].getX(), 1e-6);
    assertEquals(60.0, route[1].getX(), 1e-6);
  }

  @Test
  void aFixedPortInsideAGroupGetsAPortNodeWhereTheRouteStarts() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // Reuses the group from groupEdge; its edge to the child stays in the graph alongside the new
    // edge.
    Node2 group = groupEdge(g).getSource();
    Node2 other = g.createNode();
    g.setSize(other, 30, 30);
    // At (400, 0) this node lies well outside the group, whose box spans -100 to 100.
    g.setCenter(other, 400, 0);
    final Edge e = g.createEdge(group, other);
    g.addDataProvider(Keys.SOURCE_PORT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // The offset (-50, -50) with Compass.ANY lies inside the group's box.
        return edge == e ? Collections.singletonList(Attribute.of(-50, -50, Compass.ANY, 0)) : null;
      }
    });

    new Settings((Layouter) null).layout(g);

    Point[] route = g.getRoute(e).toArray();
    // The route starts at exactly (-50, -50), the port's offset from the group's centre at the
    // origin.
    assertEquals(new Point(-50, -50), route[0]);
    assertTrue(g.getBounds(other).containsPointOf(route[route.length - 1]));
    for (LineSegment segment : Settings.computeSegments(e, g)) {
      assertTrue(Settings.isAxisSegment(segment), segment.toString());
    }
  }

  /**
   * Sets round trip on the router's own edge layout descriptor before running the layout.
   */
  private static void route(LayeredGraphImpl g) {
    Settings router = new Settings((Layouter) null);
    router.getEdgeLayoutDescriptor().setRoundTrip(true);
    router.layout(g);
  }

  /**
   * A 200 by 200 group around the origin with a child at (60, 40), and the edge from the group to
   * the child.
   */
  private static Edge groupEdge(LayeredGraphImpl g) {
    final Node2 group = g.createNode();
    final Node2 child = g.createNode();
    g.setSize(group, 200, 200);
    g.setSize(child, 30, 30);
    g.setCenter(group, 0, 0);
    g.setCenter(child, 60, 40);
    // Ids are the nodes themselves, so the parent reader can return the group node directly.
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object n) {
        return n;
      }
    });
    // Only the child has a parent; every other node reads null.
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object n) {
        return n == child ? group : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object n) {
        return n == group;
      }
    });
    return g.createEdge(group, child);
  }
}
