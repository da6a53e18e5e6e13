/*
 * Exercises the static clustering methods of Scoring on small graphs. These are community
 * detection with its modularity score, a betweenness split, k-means over node points,
 * agglomerative clustering with three linkages, and label propagation from seeds. Each test fills
 * its input maps, makes one call and checks the returned count, which nodes share a label, or a
 * distance worked out by hand.
 */
package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ScoringTest {

  /** Two triangles 0-1-2 and 3-4-5 joined by the edge 2-3. */
  private static Node2[] twoTriangles(Graph g) {
    // Nodes are created in order, so v[i] is the i-th node. Of the seven edges, 2-3 is the only
    // one whose removal disconnects the graph.
    Node2[] v = new Node2[6];
    for (int i = 0; i < 6; i++) {
      v[i] = g.createNode();
    }
    int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {3, 4}, {4, 5}, {5, 3}, {2, 3}};
    for (int[] e : edges) {
      g.createEdge(v[e[0]], v[e[1]]);
    }
    return v;
  }

  @Test
  void communitiesAndBetweennessClustersSplitTheBridgeAndScoreTheirModularity() {
    Graph g = new Graph();
    Node2[] v = twoTriangles(g);
    NodeMap louvain = g.createNodeMap();
    // The expected two clusters are one per triangle, so v0 and v2 share a label and v2 and v3 do
    // not.
    assertEquals(2, Scoring.assignClusters(g, louvain, null));
    assertEquals(louvain.readInt(v[0]), louvain.readInt(v[2]));
    assertNotEquals(louvain.readInt(v[2]), louvain.readInt(v[3]));
    // Modularity of the two triangles: 6/7 of the edges inside, expected 2 * (7/14)^2.
    assertEquals(6.0 / 7 - 0.5, Scoring.score(g, louvain, null), 1e-9);

    NodeMap split = g.createNodeMap();
    // Every shortest path between the triangles uses the bridge 2-3. The expected split into two
    // clusters therefore separates v0 from v5.
    assertEquals(2, Scoring.clusterCount(g, split, false, 2, 2, null));
    assertNotEquals(split.readInt(v[0]), split.readInt(v[5]));

    NodeMap one = g.createNodeMap();
    for (Node2 n : v) {
      one.setInt(n, 0);
    }
    // With every node in one cluster, all 7 edges are inside and the expected share is (14/14)^2 =
    // 1. The modularity is 1 - 1 = 0.
    assertEquals(0, Scoring.score(g, one, null), 1e-9);
  }

  @Test
  void kMeansGroupsNearPointsAndReportsTheCentres() {
    Graph g = new Graph();
    NodeMap points = g.createNodeMap();
    // Two tight groups of three points near (0, 0) and (10, 10). Any point of one group is at
    // least 18 away from any point of the other in Manhattan distance.
    double[][] xy = {{0, 0}, {1, 0}, {0, 1}, {10, 10}, {11, 10}, {10, 11}};
    Node2[] v = new Node2[xy.length];
    for (int i = 0; i < xy.length; i++) {
      v[i] = g.createNode();
      points.set(v[i], new Point(xy[i][0], xy[i][1]));
    }
    NodeMap labels = g.createNodeMap();
    Point[] centres = new Point[2];
    assertEquals(2, Scoring.cluster(g, labels, points, DistanceMetric.MANHATTAN, 2, 10, centres));
    assertEquals(labels.readInt(v[0]), labels.readInt(v[2]));
    assertNotEquals(labels.readInt(v[0]), labels.readInt(v[3]));
    Point low = centres[labels.readInt(v[0])];
    // The low centre is the mean of the x values 0, 1 and 0, which is 1/3.
    assertEquals(1.0 / 3, low.x, 1e-9);
    assertTrue(DistanceMetric.fromCode(2) == DistanceMetric.CHEBYCHEV);
  }

  @Test
  void agglomerativeClusteringMergesTheClosestClustersByTheirLinkage() {
    Graph g = new Graph();
    NodeMap at = g.createNodeMap();
    // Four nodes on a line at 0, 1, 5 and 6. The distance function is the absolute gap between
    // their stored values.
    double[] xs = {0, 1, 5, 6};
    for (double x : xs) {
      at.set(g.createNode(), x);
    }
    Scoring.DistanceFunction gap = (u, v) -> Math.abs(at.readDouble(u) - at.readDouble(v));
    Scoring.Result single = Scoring.score(g, gap, Linkage.SINGLE);
    Node2 root = single.root();
    // Single linkage merges {0, 1} and {5, 6} at 1 each. The closest pair across is 1 and 5, so
    // the root merge happens at 4.
    assertEquals(4, single.distanceOf(root), 1e-9);
    assertEquals(2, single.clusterIndexOf(root));
    assertEquals(4, single.outgoingEdges(root).get(0).size());
    NodeList2 halves = single.incomingEdges(root);
    // The root has two children, the two pairs, each merged at distance 1.
    assertEquals(2, halves.size());
    assertEquals(1, single.distanceOf(halves.first()), 1e-9);
    Scoring.Result complete = Scoring.score(g, gap, Linkage.COMPLETE);
    // Complete linkage takes the farthest pair across, 0 and 6, giving 6.
    assertEquals(6, complete.distanceOf(complete.root()), 1e-9);
    Scoring.Result average = Scoring.score(g, gap, Linkage.AVERAGE);
    // Average linkage takes the mean of the cross gaps 5, 6, 4 and 5, which is 20 / 4 = 5.
    assertEquals(5, average.distanceOf(average.root()), 1e-9);
  }

  @Test
  void labelPropagationSpreadsTheSeedLabelsByWeightAndAlongTheEdgeDirections() {
    Graph g = new Graph();
    Node2[] v = twoTriangles(g);
    NodeMap seeds = g.createNodeMap();
    NodeMap weights = g.createNodeMap();
    for (Node2 n : v) {
      // -1 marks a node without a seed. A node that never receives a label keeps -1, as the path
      // check below shows.
      seeds.set(n, -1);
      weights.set(n, 1.0);
    }
    seeds.set(v[0], 7);
    seeds.set(v[5], 3);
    // the heavy seed 5 wins node 3 over the bridge from triangle 0-1-2
    weights.set(v[5], 5.0);
    NodeMap labels = g.createNodeMap();
    // Two distinct seed labels, 7 and 3, give the expected count 2.
    assertEquals(2, Scoring.computeCount(g, labels, seeds, weights, null, null));
    // the seed labels are written as they are: ScoreBuilder renumbers them into its groups
    assertEquals(7, labels.readInt(v[2]));
    assertEquals(3, labels.readInt(v[3]));
    assertEquals(3, labels.readInt(v[4]));

    // A single edge a -> b with only a seeded, used to show how the direction value steers
    // propagation.
    Graph path = new Graph();
    Node2 a = path.createNode();
    Node2 b = path.createNode();
    path.createEdge(a, b);
    NodeMap seed = path.createNodeMap();
    seed.set(a, 0);
    seed.set(b, -1);
    NodeMap out = path.createNodeMap();
    // a negative direction carries labels from target to source only: b never gets one
    assertEquals(1, Scoring.computeCount(path, out, seed, null, null, Accessors.constant(-1.0)));
    assertEquals(-1, out.readInt(b));
    // The same out map is reused. With direction 1.0 the label flows from source to target, so b
    // takes a's label 0.
    assertEquals(1, Scoring.computeCount(path, out, seed, null, null, Accessors.constant(1.0)));
    assertEquals(0, out.readInt(b));
  }
}
