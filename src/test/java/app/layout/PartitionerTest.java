/*
 * Checks two stages that move parts of a graph as units. NodeStyleKey places connected components
 * side by side, optionally on a grid, and keeps a group node and its member together. Partitioner
 * splits the nodes by the partition finder's map, hands the core the graph without the edges
 * between partitions, then restores those edges and moves the partitions apart.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PartitionerTest {

  private static Node2 node(LayeredGraphImpl g) {
    Node2 n = g.createNode();
    g.setSize(n, 30, 30);
    g.setLocation(n, 0, 0);
    return n;
  }

  @Test
  void componentStagePlacesComponentsSideBySideOnItsGrid() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g);
    Node2 b = node(g);
    g.setLocation(b, 0, 50);
    g.createEdge(a, b);
    Node2 c = node(g);

    new NodeStyleKey(null).layout(g);
    // Both fit in one row: the first keeps its place, the second follows 40 to its right.
    assertEquals(new Point(0, 0), g.getLocation(a));
    // The component of a and b is 30 wide, so c starts at 30 plus 40.
    assertEquals(new Point(70, 0), g.getLocation(c));

    NodeStyleKey onGrid = new NodeStyleKey(null);
    // On a 25 grid c's earlier x of 70 moves to the next grid line, 75.
    onGrid.setGridSpacing(25);
    onGrid.layout(g);
    assertEquals(new Point(75, 0), g.getLocation(c));
  }

  @Test
  void componentStageKeepsAGroupWithoutEdgesTogetherWithItsMembers() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 other = node(g);
    Node2 group = node(g);
    g.setSize(group, 100, 100);
    g.setLocation(group, 100, 0);
    Node2 member = node(g);
    g.setLocation(member, 135, 35);
    // The group flag, the ids and the parent id together make member a child of group, 35 right
    // and 35 below the group's corner.
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object n) {
        return n == group;
      }
    });
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object n) {
        return n;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object n) {
        return n == member ? group : null;
      }
    });

    new NodeStyleKey(null).layout(g);

    assertEquals(new Point(0, 0), g.getLocation(other));
    // Wherever the group is placed, the member keeps its offset of (35, 35) from it.
    assertEquals(g.getX(group) + 35, g.getX(member), 1e-9);
    assertEquals(g.getY(group) + 35, g.getY(member), 1e-9);
  }

  @Test
  void partitionsAreLaidOutWithoutTheirConnectingEdgesAndThenSetApart() {
    final LayeredGraphImpl g = new LayeredGraphImpl();
    final List<Node2> left = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      left.add(node(g));
    }
    List<Node2> right = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      right.add(node(g));
    }
    for (int i = 0; i < 3; i++) {
      g.createEdge(left.get(i), left.get((i + 1) % 3));
      g.createEdge(right.get(i), right.get((i + 1) % 3));
    }
    Edge bridge = g.createEdge(left.get(0), right.get(0));

    final int[] edgesSeen = new int[1];
    Partitioner partitioner = new Partitioner();
    // The finder writes 0 for left nodes and 1 for every other node into the given map.
    partitioner.setPartitionFinder((graph, partitions) -> {
      for (Node2 n : graph.getNodeArray()) {
        partitions.setInt(n, left.contains(n) ? 0 : 1);
      }
    });
    partitioner.setNext(graph -> {
      edgesSeen[0] = graph.edgeCount();
      // lays each partition's nodes out in a column
      double y = 0;
      for (Node2 n : graph.getNodeArray()) {
        graph.setLocation(n, 0, y);
        // Only left nodes advance y by 40, so the three left nodes get y 0, 40 and 80.
        y += left.contains(n) ? 40 : 0;
      }
    });
    partitioner.setEdgeRouter(Partitioner.EdgeRouter.newEdgeRouter());
    partitioner.layout(g);

    // The core saw the six triangle edges but not the bridge, which g holds again afterwards as
    // its seventh edge.
    assertEquals(6, edgesSeen[0]);
    assertEquals(7, g.edgeCount());
    assertTrue(g.containsEdge(bridge));
    // the right partition no longer overlaps the left one
    double leftMaxX = 0;
    for (Node2 n : left) {
      leftMaxX = Math.max(leftMaxX, g.getLocation(n).getX() + 30);
    }
    for (Node2 n : right) {
      // Each right node must lie either at least 40 past the left partition's right edge or at
      // least 40 below the y of 80 given to the last left node.
      assertTrue(g.getLocation(n).getX() >= leftMaxX + 40 || g.getLocation(n).getY() >= 80 + 40);
    }
  }
}
