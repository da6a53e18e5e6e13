/*
 * Checks the triangulator on points stored in a node map. For a four-point kite, the first
 * triangulation uses the B-C diagonal and refinement replaces it with A-D. For repeated points,
 * duplicates add no edges, and a set with one distinct point yields null.
 */
package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TriangulatorTest {

  /** A(0,0), B(1,-3), C(1,3), D(2,0): the sweep joins B and C, the Delaunay diagonal is A-D. */
  private static Node2[] kite(Graph g, NodeMap points) {
    // B and C lie 6 apart on x = 1, while A and D lie 2 apart on y = 0.
    double[][] xy = {{0, 0}, {1, -3}, {1, 3}, {2, 0}};
    Node2[] v = new Node2[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
      points.set(v[i], new Point(xy[i][0], xy[i][1]));
    }
    return v;
  }

  @Test
  void sweepKeepsOneDiagonalAndRefiningFlipsItToTheDelaunayOne() {
    Graph g = new Graph();
    NodeMap points = g.createNodeMap();
    Node2[] v = kite(g, points);
    assertNotNull(Triangulator.triangulate(g, points, null));
    // Four points in convex position: the four sides and one diagonal, each as two half-edges.
    assertEquals(10, g.edgeCount());
    assertTrue(g.containsEdge(v[1], v[2]));
    assertFalse(g.containsEdge(v[0], v[3]));

    Triangulator.triangulateAndRefine(g, points, null);
    // Refining swaps one diagonal for the other, so the count stays at five undirected edges, ten
    // half-edges.
    assertEquals(10, g.edgeCount());
    assertTrue(g.containsEdge(v[0], v[3]));
    assertFalse(g.containsEdge(v[1], v[2]));
  }

  @Test
  void repeatedPointsAreSkippedAndASinglePointGivesNoEdge() {
    Graph g = new Graph();
    NodeMap points = g.createNodeMap();
    // Five nodes, but (0, 0) and (1, 2) each appear twice, leaving three distinct points.
    for (double[] xy : new double[][] {{0, 0}, {0, 0}, {2, 0}, {1, 2}, {1, 2}}) {
      points.set(g.createNode(), new Point(xy[0], xy[1]));
    }
    assertNotNull(Triangulator.triangulate(g, points, null));
    // One triangle over the three distinct points.
    assertEquals(6, g.edgeCount());

    Graph single = new Graph();
    NodeMap at = single.createNodeMap();
    at.set(single.createNode(), new Point(1, 1));
    at.set(single.createNode(), new Point(1, 1));
    // Both nodes share the point (1, 1), so only one distinct point remains and the call is
    // expected to return null.
    assertNull(Triangulator.triangulate(single, at, null));
  }
}
