/*
 * Exercises the tree layout on small LayeredGraphImpl graphs whose edges run from parent to child.
 * Extra settings reach the layout as node maps registered with addDataProvider under layout keys.
 * Layout.layout moves nodes and edge ends in place, and the tests read coordinates back from the
 * same graph. The cases cover child rows, leaves and graphs that are not forests, placers that
 * keep the drawing, spread and grouped ports, port constraints, assistant nodes, and the graph
 * left after a failed grouped run.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.LayoutException;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.GroupingDataKeys;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class TreeLayoutCoreTest {

  /**
   * Every node starts at 30 by 30, and several expected values depend on it, such as the 15 that
   * is half a node width. Tests that need another size call setSize afterwards.
   */
  private static Node2 node(LayeredGraphImpl g) {
    Node2 n = g.createNode();
    g.setSize(n, 30, 30);
    return n;
  }

  @Test
  void childrenLieInARowBelowTheirParent() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 c = node(g);
    Node2 a1 = node(g);
    Node2 a2 = node(g);
    g.createEdge(root, a);
    g.createEdge(root, b);
    g.createEdge(root, c);
    g.createEdge(a, a1);
    g.createEdge(a, a2);
    new Layout().layout(g);

    // Each row lists a parent and then its children in creation order, and the sibling check
    // expects them placed left to right in that order.
    Node2[][] families = {{root, a, b, c}, {a, a1, a2}};
    for (Node2[] family : families) {
      Node2 parent = family[0];
      // getY is taken as the top edge, so the parent's bottom is y plus height.
      double parentBottom = g.getY(parent) + g.getHeight(parent);
      for (int i = 1; i < family.length; i++) {
        // the default placer leaves 30 between a node and the row of its children
        assertTrue(g.getY(family[i]) >= parentBottom + 30 - 1e-9, "child below its parent");
        if (i > 1) {
          Node2 left = family[i - 1];
          // Each later sibling must start at or right of the previous sibling's right edge, so
          // siblings never overlap.
          assertTrue(g.getX(family[i]) >= g.getX(left) + g.getWidth(left), "siblings side by side");
        }
      }
    }
    // the subtree of a lies left of b: a's children do not overlap b
    assertTrue(g.getX(b) >= g.getX(a2) + g.getWidth(a2));

    // nodes of size 0: the child rows keep the spacing 30 (their borders are single points)
    for (Node2 v : g.getNodeArray()) {
      // With every size 0 the node extents vanish, so the expected gaps equal the spacing exactly:
      // a sits 30 below root, a1 30 below a, and a2 30 right of a1.
      g.setSize(v, 0, 0);
    }
    new Layout().layout(g);
    assertEquals(g.getY(root) + 30, g.getY(a), 1e-9);
    assertEquals(g.getY(a) + 30, g.getY(a1), 1e-9);
    assertEquals(g.getX(a1) + 30, g.getX(a2), 1e-9);
  }

  @Test
  void aLeafKeepsItsPlaceAndAGraphThatIsNoForestIsRejected() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 single = node(g);
    // A lone node with no edges keeps its preset (40, 70) after layout.
    g.setLocation(single, 40, 70);
    new Layout().layout(g);
    assertEquals(40, g.getX(single));
    assertEquals(70, g.getY(single));

    Node2 p = node(g);
    Node2 q = node(g);
    // Giving single a second parent means it has two incoming edges, which is no tree, so layout
    // must throw LayoutException.
    g.createEdge(p, single);
    g.createEdge(q, single);
    assertThrows(LayoutException.class, () -> new Layout().layout(g));

    LayeredGraphImpl cycle = new LayeredGraphImpl();
    Node2 u = node(cycle);
    Node2 v = node(cycle);
    cycle.createEdge(u, v);
    // The two-node cycle has no root, and its layout must throw as well.
    cycle.createEdge(v, u);
    assertThrows(LayoutException.class, () -> new Layout().layout(cycle));
  }

  @Test
  void theBoxPlacersThatKeepTheDrawingMoveNoNode() {
    // Both placers run the same three-node scenario, and none of the preset coordinates may
    // change.
    for (Link placer : new Link[] {new OrthogonalRouter(), new DefaultPortLayout()}) {
      LayeredGraphImpl g = new LayeredGraphImpl();
      Node2 root = node(g);
      Node2 left = node(g);
      Node2 right = node(g);
      g.setLocation(left, -50, 100);
      g.setLocation(right, 50, 100);
      g.createEdge(root, left);
      g.createEdge(root, right);
      Layout layout = new Layout();
      // setCoreLayouter swaps in the placer under test in place of the default.
      layout.setCoreLayouter(placer);
      layout.layout(g);
      assertEquals(0, g.getX(root));
      assertEquals(-50, g.getX(left));
      assertEquals(100, g.getY(right));
    }
  }

  @Test
  void aPortAssignmentSpreadsTheChildEdgesAlongTheBottomSide() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = node(g);
    // The root is widened to 90 so that three ports fit along its bottom side.
    g.setSize(root, 90, 30);
    // the edge from the parent takes no place among the child edges
    g.createEdge(node(g), root);
    Edge[] edges = new Edge[3];
    for (int i = 0; i < edges.length; i++) {
      edges[i] = g.createEdge(root, node(g));
    }
    NodeMap ports = g.createNodeMap();
    // The DISTRIBUTED_SOUTH assignment with margin ratio 0.5 is given to the root alone, through
    // the map registered under PLACER_KEY.
    ports.set(root, new ConnectionRouter(PortConstraint.DISTRIBUTED_SOUTH, 0.5));
    g.addDataProvider(Layout.PLACER_KEY, ports);
    new Layout().layout(g);

    double bottom = g.getY(root) + 30;
    for (int i = 0; i < edges.length; i++) {
      // Every child edge must start exactly on the bottom side, at the root's top plus its height
      // 30.
      assertEquals(bottom, g.getSourcePoint(edges[i]).getY(), 1e-9);
      if (i > 0) {
        // 90 wide, three ports, margin ratio 0.5: 15 from each end, 30 apart
        assertEquals(30, g.getSourcePoint(edges[i]).getX() - g.getSourcePoint(edges[i - 1]).getX(), 1e-9);
      }
    }
  }

  @Test
  void theEdgesOfOnePortGroupLeaveThroughOnePort() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = node(g);
    Edge[] edges = new Edge[3];
    for (int i = 0; i < edges.length; i++) {
      edges[i] = g.createEdge(root, node(g));
    }
    NodeMap groups = g.createNodeMap();
    // Edges 0 and 1 share the source group "a" while edge 2 has none, so only the first two must
    // merge.
    groups.set(edges[0], "a");
    groups.set(edges[1], "a");
    g.addDataProvider(Keys.SOURCE_GROUP_KEY, groups);
    NodeMap ports = g.createNodeMap();
    ports.set(root, new ConnectionRouter(PortConstraint.DISTRIBUTED_SOUTH, 0.5));
    g.addDataProvider(Layout.PLACER_KEY, ports);
    new Layout().layout(g);

    // The grouped edges end up with one equal source point on the bottom side.
    assertEquals(g.getSourcePoint(edges[0]), g.getSourcePoint(edges[1]));
    assertEquals(g.getY(root) + 30, g.getSourcePoint(edges[1]).getY(), 1e-9);
  }

  @Test
  void aPortConstraintPutsTheEdgeEndOnItsSide() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = node(g);
    Node2 child = node(g);
    Edge edge = g.createEdge(root, child);
    NodeMap constraints = g.createNodeMap();
    // The EAST constraint is attached to the edge through the target constraint key, so it acts on
    // the end at the child.
    constraints.set(edge, EdgeLabel.create(Compass.EAST, false));
    g.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, constraints);
    NodeMap ports = g.createNodeMap();
    ports.set(root, new ConnectionRouter());
    ports.set(child, new ConnectionRouter());
    g.addDataProvider(Layout.PLACER_KEY, ports);
    new Layout().layout(g);

    // The target lands on the child's east side, its centre x plus half the width 30, at centre
    // height. The unconstrained source stays at the root's centre x.
    assertEquals(g.getCenterX(child) + 15, g.getTargetPoint(edge).getX(), 1e-9);
    assertEquals(g.getCenterY(child), g.getTargetPoint(edge).getY(), 1e-9);
    assertEquals(g.getCenterX(root), g.getSourcePoint(edge).getX(), 1e-9);
  }

  @Test
  void aPortAssignmentPutsTheEndOfEveryIncomingEdgeOnItsSide() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 node = node(g);
    Edge[] edges = {g.createEdge(node(g), node), g.createEdge(node(g), node)};
    NodeMap constraints = g.createNodeMap();
    for (Edge edge : edges) {
      constraints.set(edge, EdgeLabel.create(Compass.EAST, false));
    }
    g.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, constraints);
    // placeNodes is called directly, without a layout run. The result is read from each edge's
    // padding, where 15 (half of 30) shows the offset is measured from the node's centre.
    new ConnectionRouter().placeNodes(g, node);

    for (Edge edge : edges) {
      assertEquals(15, g.getPadding(edge).getTargetOffset().getX(), 1e-9);
    }
  }

  @Test
  void theEdgesAnAssistantPlacerMovesBackKeepTheNodesPortAndEndAtTheirChildren() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = node(g);
    g.setSize(root, 60, 40);
    Node2 assistant = node(g);
    g.createEdge(root, assistant);
    Edge toChild = g.createEdge(root, node(g));
    NodeMap placers = g.createNodeMap();
    // The root gets an assistant placer under REGION_KEY, and the node map under assistantKey
    // flags only the assistant node.
    placers.set(root, new AssistantNodePlacer());
    g.addDataProvider(Layout.REGION_KEY, placers);
    NodeMap assistants = g.createNodeMap();
    assistants.setBool(assistant, true);
    g.addDataProvider(AssistantNodePlacer.assistantKey, assistants);
    NodeMap ports = g.createNodeMap();
    ports.set(root, new ConnectionRouter(PortConstraint.DISTRIBUTED_SOUTH, 0.5));
    g.addDataProvider(Layout.PLACER_KEY, ports);
    new Layout().layout(g);

    // the child's edge, laid out from a dummy node, leaves the root's bottom side again
    assertEquals(g.getY(root) + 40, g.getSourcePoint(toChild).getY(), 1e-9);
    // The child edge must end exactly at its child's centre point.
    assertEquals(g.getCenter(toChild.target()), g.getTargetPoint(toChild));
  }

  @Test
  void aRejectedCompactRunOfAGroupedGraphGivesTheGroupNodeBack() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 r = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 group = node(g);
    Node2 u = node(g);
    Node2 v = node(g);
    g.createEdge(r, a);
    g.createEdge(a, b);
    g.createEdge(u, v);
    g.createEdge(v, u);
    // The id key maps every node to itself, the parent key puts a and b inside group, and the
    // group key marks group alone. The u-v two-cycle makes the run fail.
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == a || node == b ? group : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == group;
      }
    });
    Layout layout = new Layout();
    layout.setCompact(true);
    // The compact run throws, and the checks below require that the graph still holds the group
    // node and all six nodes afterwards.
    assertThrows(LayoutException.class, () -> layout.layout(g));

    assertTrue(g.containsNode(group));
    assertEquals(6, g.nodeCount());
  }
}
