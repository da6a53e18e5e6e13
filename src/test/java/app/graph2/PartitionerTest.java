/*
 * Builds two squares, each split by a diagonal, joined by the single edge 3-4. It checks that the
 * partitioner reports two parts, gives each square one label and gives the two ends of the joining
 * edge different labels. It also checks that all eleven edges are in the graph again afterwards.
 */
package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class PartitionerTest {

  /** Two squares with a diagonal, 0-1-2-3 and 4-5-6-7, joined by the edge 3-4. */
  @Test
  void partitionRemovesTheBridgeAndKeepsTheBestSplit() {
    Graph g = new Graph();
    Node2[] v = new Node2[8];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
    }
    int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 2},
        {4, 5}, {5, 6}, {6, 7}, {7, 4}, {4, 6}, {3, 4}};
    for (int[] e : edges) {
      g.createEdge(v[e[0]], v[e[1]]);
    }
    // The label map is built from an int array with one slot per node, created after all nodes
    // exist.
    NodeMap labels = Factory.nodeInts(new int[g.nodeCount()]);
    Partitioner partitioner = new Partitioner();
    // The expected count 2 is one part per square, split at the joining edge.
    assertEquals(2, partitioner.partition(g, labels));
    assertEquals(labels.readInt(v[0]), labels.readInt(v[3]));
    assertEquals(labels.readInt(v[4]), labels.readInt(v[7]));
    assertNotEquals(labels.readInt(v[3]), labels.readInt(v[4]));
    // the removed edges are back in the graph
    assertEquals(11, g.edgeCount());
  }
}
