package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;

import org.junit.jupiter.api.Test;

class EdgePortRouterTest {

  @Test
  void aGroupsEdgeToItsChildStartsAtTheGroupsBorderLanesWhenDirectContentRoutingIsOn() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 child = g.createNode();
    g.setSize(group, 200, 200);
    g.setSize(child, 30, 30);
    g.setCenter(group, 0, 0);
    g.setCenter(child, 60, 40);
    Edge e = g.createEdge(group, child);
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object n) {
        return n;
      }
    });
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
    Settings router = new Settings((Layouter) null);
    router.getEdgeLayoutDescriptor().setRoundTrip(true);

    router.layout(g);

    // from the group's middle the route would bend down to the child's row; starting at the lane
    // beside the group's border it reaches the child straight along that row
    Point[] route = g.getRoute(e).toArray();
    assertEquals(2, route.length);
    assertEquals(40.0, route[0].getY(), 1e-6);
    assertEquals(40.0, route[1].getY(), 1e-6);
  }
}
