/*
 * Checks ChainedPlacer with two SpacedPlacer stages on a root with four children. SOURCE_GROUP_KEY
 * splits the root's edges into groups A and B. After layout, only the original five nodes and four
 * root edges may remain. The routes of each group must share one point, the two groups' points
 * must differ, and group A's children must lie left of group B's.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class ChainedPlacerTest {

  @Test
  void eachGroupOfEdgesRunsThroughItsOwnRelayThatIsDissolvedAfterwards() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    g.setSize(root, 30, 30);
    NodeMap groups = g.createNodeMap();
    Edge[] edges = new Edge[4];
    for (int i = 0; i < edges.length; i++) {
      Node2 child = g.createNode();
      g.setSize(child, 30, 30);
      edges[i] = g.createEdge(root, child);
      // A NodeMap keyed by edges here: edges 0 and 1 read "A", and edges 2 and 3 read "B".
      groups.set(edges[i], i < 2 ? "A" : "B");
    }
    g.addDataProvider(Keys.SOURCE_GROUP_KEY, groups);
    NodeMap placers = g.createNodeMap();
    placers.set(root, new ChainedPlacer(new SpacedPlacer(), new SpacedPlacer()));
    g.addDataProvider(Layout.REGION_KEY, placers);
    new Layout().layout(g);

    // Root plus four children: no relay node survives, and each edge leaves the root directly
    // again.
    assertEquals(5, g.nodeCount());
    assertEquals(4, root.outDegree());
    for (Edge e : edges) {
      assertTrue(g.getY(e.target()) >= g.getY(root) + 30);
    }
    // the routes of one group meet at their relay's center, the two groups at different ones
    Point relayA = g.getRoute(edges[0]).toArray()[2];
    // Index 2 is the third route point. Exact equality means both edges of a group pass through
    // the same relay point.
    assertEquals(relayA, g.getRoute(edges[1]).toArray()[2]);
    Point relayB = g.getRoute(edges[2]).toArray()[2];
    assertEquals(relayB, g.getRoute(edges[3]).toArray()[2]);
    assertNotEquals(relayA, relayB);
    // Group A's last child must lie left of group B's first.
    assertTrue(g.getX(edges[1].target()) < g.getX(edges[2].target()));
  }
}
