/*
 * Checks that GroupingRouter's cursor visits the nodes group by group, using the group labels
 * under PartitionGraph.KEY, and that the graph keeps its nodes and edges.
 */
package app.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GroupingRouterTest {

  @Test
  void sequencesTheNodesGroupByGroupAndKeepsParallelEdges() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[6];
    NodeMap group = Factory.createSourceReadable();
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      // alternating groups: A B A B A B
      group.set(v[i], i % 2 == 0 ? "A" : "B");
    }
    for (int i = 0; i < v.length; i++) {
      // The six edges form one cycle v0 to v1 to ... to v5 to v0.
      g.createEdge(v[i], v[(i + 1) % v.length]);
    }
    // A second v0 to v1 edge, parallel to the first, for seven edges in all.
    g.createEdge(v[0], v[1]);
    g.addDataProvider(PartitionGraph.KEY, group);

    List<Object> order = new ArrayList<>();
    for (NodeIterator it = new GroupingRouter().cursorOf(g); it.hasMore(); it.advance()) {
      // The labels are read through the same map that was handed to the graph, so the order shows
      // only which group each visited node belongs to.
      order.add(group.read(it.current2()));
    }
    assertEquals(List.of("A", "A", "A", "B", "B", "B"), order);
    assertEquals(6, g.nodeCount());
    // Six nodes and seven edges afterwards, so the parallel edge is not merged away.
    assertEquals(7, g.edgeCount());
  }
}
