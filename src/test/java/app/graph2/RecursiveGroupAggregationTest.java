/*
 * Runs NodeAggregation on graphs whose grouping is described by three data providers: a group
 * flag, a parent id and a node id. It checks that each group member's label chain reaches its
 * group's label, and that nested groups are labelled too. Afterwards the graph must have its
 * original node and edge counts, and the sampled border-crossing edges must keep their ends. The
 * first test also checks that the group provider is the same object as before. Each test registers
 * the three keys, calls attach once on an empty label map, and then inspects the labels and the
 * graph.
 */
package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.layout.GroupingDataKeys;
import org.junit.jupiter.api.Test;

/** The clustering of a grouped graph runs once in each group and once on the top level. */
class RecursiveGroupAggregationTest {

  @Test
  void membersOfAGroupHangBelowTheGroupLabelAndTheGraphIsPutBack() {
    Graph g = new Graph();
    Node2[] inner = {g.createNode(), g.createNode(), g.createNode()};
    // The group node sits between the inner and outer nodes in creation order, so it is neither
    // the first nor the last node.
    Node2 group = g.createNode(); // fourth: the group search must read each node
    Node2[] outer = {g.createNode(), g.createNode(), g.createNode()};
    for (int i = 0; i < 3; i++) {
      g.createEdge(inner[i], inner[(i + 1) % 3]);
      g.createEdge(outer[i], outer[(i + 1) % 3]);
    }
    // Four edges cross the group border, two entering and two leaving. inner[2] is both a target
    // and a source, so the test covers a member that has border edges in both directions.
    Edge into = g.createEdge(outer[0], inner[0]);
    Edge out = g.createEdge(inner[1], outer[1]);
    Edge into2 = g.createEdge(outer[2], inner[2]);
    Edge out2 = g.createEdge(inner[2], outer[0]);
    NodeMap groups = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap ids = g.createNodeMap();
    groups.set(group, true);
    // Each id is "n" plus the node index. parents holds the group's id string, not the group node,
    // so members reach their group only through the NODE_ID_KEY provider.
    for (NodeIterator it = g.nodes(); it.hasMore(); it.advance()) {
      ids.set(it.current2(), "n" + it.current2().index());
    }
    for (Node2 n : inner) {
      parents.set(n, ids.read(group));
    }
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, groups);
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, parents);
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, ids);
    // attach is expected to store a Label for every node here, as the casts below assume.
    NodeMap labels = g.createNodeMap();

    new NodeAggregation().attach(g, labels);

    Label groupLabel = (Label) labels.read(group);
    for (Node2 n : inner) {
      boolean below = false;
      // Walks from the member's label up through getParent until null. The flag is set if the
      // group's label appears anywhere on the way, so a member nested deeper still passes.
      for (Label l = (Label) labels.read(n); l != null; l = l.getParent()) {
        below |= l == groupLabel;
      }
      assertTrue(below, "member " + n + " is not below its group's label");
    }
    // Seven nodes and 3 + 3 + 4 = 10 edges were built. Equal counts mean any nodes or edges added
    // while aggregating are gone again.
    assertEquals(7, g.nodeCount());
    assertEquals(10, g.edgeCount());
    assertSame(outer[0], into.source());
    assertSame(inner[0], into.target());
    assertSame(inner[1], out.source());
    assertSame(outer[1], out.target());
    assertSame(inner[2], into2.target());
    assertSame(inner[2], out2.source());
    // assertSame requires the very provider object registered before the run to be registered
    // under the key again.
    assertSame(groups, g.getDataProvider(GroupingDataKeys.GROUP_KEY));
  }

  @Test
  void aGroupInsideAGroupIsClusteredToo() {
    Graph g = new Graph();
    Node2 outerGroup = g.createNode();
    Node2 innerGroup = g.createNode();
    Node2 x = g.createNode();
    Node2 y = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 o = g.createNode();
    g.createEdge(x, y);
    g.createEdge(a, b);
    // across runs from a member of the outer group to a member of the inner group. in runs from
    // the top-level node o into the outer group. Both must end where they started.
    Edge across = g.createEdge(x, a);
    Edge in = g.createEdge(o, x);
    NodeMap groups = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap ids = g.createNodeMap();
    groups.set(outerGroup, true);
    groups.set(innerGroup, true);
    for (NodeIterator it = g.nodes(); it.hasMore(); it.advance()) {
      ids.set(it.current2(), "n" + it.current2().index());
    }
    parents.set(x, ids.read(outerGroup));
    parents.set(y, ids.read(outerGroup));
    // innerGroup is itself a member of outerGroup, giving two levels: outerGroup holds x, y and
    // innerGroup, and innerGroup holds a and b.
    parents.set(innerGroup, ids.read(outerGroup));
    parents.set(a, ids.read(innerGroup));
    parents.set(b, ids.read(innerGroup));
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, groups);
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, parents);
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, ids);
    NodeMap labels = g.createNodeMap();

    new NodeAggregation().attach(g, labels);

    // the members of the inner group are clustered and labelled like every other node
    for (NodeIterator it = g.nodes(); it.hasMore(); it.advance()) {
      // Covers all seven nodes, including both group nodes and the members of the inner group.
      assertTrue(labels.read(it.current2()) instanceof Label, "node " + it.current2() + " has no label");
    }
    assertEquals(7, g.nodeCount());
    assertEquals(4, g.edgeCount());
    assertSame(x, across.source());
    assertSame(a, across.target());
    assertSame(o, in.source());
    assertSame(x, in.target());
  }
}
