package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeMap;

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

    new OrthogonalEdgeRouter().layout(g);

    assertEquals(10, g.getSourcePoint(e).getX(), 1e-9);
    assertEquals(0, g.getSourcePoint(e).getY(), 1e-9);
    assertEquals(100, g.getTargetPoint(e).getX(), 1e-9);
    assertEquals(95, g.getTargetPoint(e).getY(), 1e-9);
  }
}
