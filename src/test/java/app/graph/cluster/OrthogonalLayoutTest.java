package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The orthogonal layout as the library runs it. */
class OrthogonalLayoutTest {

  @Test
  void k4GetsAxisParallelRoutesAndNodesApart() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (int i = 0; i < 4; i++) {
      for (int j = i + 1; j < 4; j++) {
        g.createEdge(v[i], v[j]);
      }
    }
    new OrthogonalLayout().layout(g);

    for (Node2 a : g.getNodeArray()) {
      for (Node2 b : g.getNodeArray()) {
        assertTrue(a == b || Math.abs(g.getCenterX(a) - g.getCenterX(b)) >= 30
            || Math.abs(g.getCenterY(a) - g.getCenterY(b)) >= 30, "nodes overlap");
      }
    }
    for (Edge e : g.getEdgeArray()) {
      List<Point> route = new ArrayList<>();
      route.add(g.getSourcePoint(e));
      for (Point p : g.getBendPointList(e).toArray()) {
        route.add(p);
      }
      route.add(g.getTargetPoint(e));
      for (int i = 1; i < route.size(); i++) {
        Point p = route.get(i - 1);
        Point q = route.get(i);
        assertTrue(p.getX() == q.getX() || p.getY() == q.getY(), "segment " + p + " " + q + " of " + e);
      }
    }
  }

  @Test
  void aTreeWithLeavesOnBothSidesOfItsPathGetsItsNodesApart() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[8];
    for (int i = 0; i < 8; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    int[][] edges = {{0, 1}, {1, 2}, {1, 3}, {3, 4}, {4, 5}, {5, 6}, {5, 7}};
    for (int[] e : edges) {
      g.createEdge(v[e[0]], v[e[1]]);
    }
    new OrthogonalLayout().layout(g);

    for (Node2 a : v) {
      for (Node2 b : v) {
        assertTrue(a == b || Math.abs(g.getCenterX(a) - g.getCenterX(b)) >= 30
            || Math.abs(g.getCenterY(a) - g.getCenterY(b)) >= 30, "nodes overlap");
      }
    }
  }
}
