/*
 * Checks that EdgeRouter6.route gives an edge stored as a chain the route of its parts, and fits a
 * group's box to the bends of an edge entering it. The edge a to b is registered as the chain a-x,
 * x-b. Each piece, and an edge from x to group, gets hand-set points through route(). The routed
 * edge's ends and bends and the group's box are compared with values worked out from those points.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;
import java.util.List;
import org.junit.jupiter.api.Test;

class EdgeRouter6Test {

  @Test
  void aSplitEdgeTakesTheRouteOfItsPartsAndAGroupTheBoxOfItsBends() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 x = g.createNode();
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == a || node == b ? group : null;
      }
    });
    RouteSolver tree = Traversal.traverse(g);
    GraphContext context = new GraphContext(g, tree);
    Edge e = g.createEdge(a, b);
    Edge first = g.createEdge(a, x);
    Edge last = g.createEdge(x, b);
    route(g, first, new Point(0, 0), new Point(4, 4), new Point(4, 0));
    route(g, last, new Point(4, 4), new Point(8, 8), new Point(8, 4));
    ElementSet chain = new ElementSet();
    chain.add(first);
    chain.add(last);
    context.putChain(e, chain);
    Edge entering = g.createEdge(x, group);
    route(g, entering, new Point(0, 0), new Point(40, 40), new Point(10, 20), new Point(30, 5));
    context.addEdge(entering);

    EdgeRouter6.route(context, new ElementSet(e));

    // Worked example: e starts at first's source (0,0) and ends at last's target (8,8); its bends
    // are first's bend (4,0), the joint (4,4) once from each piece, then last's bend (8,4).
    assertEquals(new Point(0, 0), g.getSourcePoint(e));
    assertEquals(new Point(8, 8), g.getTargetPoint(e));
    assertEquals(List.of(new Point(4, 0), new Point(4, 4), new Point(4, 4), new Point(8, 4)),
        List.of(g.getBendPointList(e).toArray()));
    // Worked example: the box spans the bends of entering, (10,20) and (30,5), but not its end
    // points; x from 10 to 30 gives width 20, y from 5 to 20 gives height 15, and (10,5) is the
    // corner.
    assertEquals(new Point(10, 5), g.getLocation(group));
    assertEquals(20, g.getWidth(group));
    assertEquals(15, g.getHeight(group));
  }

  /**
   * Sets an edge's source and target points and its bends, keeping the bends in the order given.
   */
  private static void route(LayeredGraphImpl g, Edge edge, Point source, Point target, Point... bendPoints) {
    g.setSourcePoint(edge, source);
    g.setTargetPoint(edge, target);
    Guard bends = new Guard();
    for (Point bend : bendPoints) {
      bends.add(bend);
    }
    g.setBendPoints(edge, bends);
  }
}
