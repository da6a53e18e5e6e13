/*
 * Builds a grid of three columns and two rows, shapes it with EdgeRouter7, and builds column and
 * row distance matrices. Before the sweep, the clusters of the first and last columns have no
 * distance between them, shown as Integer.MAX_VALUE. After SweepSolver.apply, a separation of 1 is
 * expected in one direction.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Graph;
import app.graph2.Node2;
import org.junit.jupiter.api.Test;

class SweepSolverTest {

  @Test
  void theSweepSeparatesColumnsThatOverlapWithoutAnEdgeBetweenThem() {
    // a grid of three columns and two rows, shaped by the flow orthogonalizer
    Graph g = new Graph();
    // p[x][y] is the node in column x and row y.
    Node2[][] p = new Node2[3][2];
    for (int x = 0; x < 3; x++) {
      for (int y = 0; y < 2; y++) {
        p[x][y] = g.createNode();
      }
    }
    // Each column gets its vertical edge, and neighbouring columns are joined in both rows: 3 + 4
    // = 7 edges.
    for (int x = 0; x < 3; x++) {
      g.createEdge(p[x][0], p[x][1]);
      if (x < 2) {
        g.createEdge(p[x][0], p[x + 1][0]);
        g.createEdge(p[x][1], p[x + 1][1]);
      }
    }
    Diagram d = new Diagram(g);
    new Core().containsPath(d);
    LayoutContext ctx = new LayoutContext(d);
    EdgeRouter7 shaper = new EdgeRouter7();
    shaper.setContext(ctx);
    shaper.route();
    DistanceMatrix columns = new DistanceMatrix(DistanceMatrix.MODE_FORWARD, ctx);
    DistanceMatrix rows = new DistanceMatrix(DistanceMatrix.MODE_REVERSE, ctx);
    Cluster[] outer = {columns.vertexOf(p[0][0]), columns.vertexOf(p[2][0])};
    // Orders the two outer clusters by weight, so that the lookups below always use the lighter
    // cluster first.
    if (outer[0].getWeight() > outer[1].getWeight()) {
      outer = new Cluster[] {outer[1], outer[0]};
    }
    // Columns 0 and 2 share no edge, so no distance is known between their starts yet.
    assertEquals(Integer.MAX_VALUE, columns.distanceBetween(outer[0].getStart(), outer[1].getStart()), 0);

    new SweepSolver().apply(ctx, columns, rows);

    // Summing both directions accepts the separation either way round. With one direction still at
    // Integer.MAX_VALUE, the other must be exactly 1.
    assertEquals(1, columns.distanceBetween(outer[0].getStart(), outer[1].getStart())
        + columns.distanceBetween(outer[1].getStart(), outer[0].getStart()) - Integer.MAX_VALUE, 0);
  }
}
