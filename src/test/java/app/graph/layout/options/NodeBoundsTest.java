/*
 * Checks that a group node, declared through three grouping data providers, is placed and sized
 * around its members by the tree layouts. The group helper uses each node as its own id, returns
 * the group node as the parent of each listed member, and flags only the group node as a group.
 * inside tests full containment of one box in another. The cases cover a group below the root with
 * insets, a group around two parents that share a child, and a group that contains the root
 * itself.
 */
package app.graph.layout.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.graph2.NodeSpacing;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class NodeBoundsTest {

  /**
   * A fixed 30 x 30 box lets the checks use literal sizes.
   */
  private static Node2 node(LayeredGraphImpl g) {
    Node2 v = g.createNode();
    g.setSize(v, 30, 30);
    return v;
  }

  /** Makes the group node hold the members. */
  private static void group(LayeredGraphImpl g, Node2 group, Node2... members) {
    List<Node2> inside = Arrays.asList(members);
    // Because each node is its own id, the parent reader can return the group node directly.
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        // Nodes not in the list have a null parent, so they are not inside this group.
        return inside.contains(node) ? group : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == group;
      }
    });
  }

  /**
   * True only when v's box lies wholly within the group's box; touching edges still count as
   * inside.
   */
  private static boolean inside(LayeredGraphImpl g, Node2 v, Node2 group) {
    return g.getX(v) >= g.getX(group) && g.getY(v) >= g.getY(group)
        && g.getX(v) + g.getWidth(v) <= g.getX(group) + g.getWidth(group)
        && g.getY(v) + g.getHeight(v) <= g.getY(group) + g.getHeight(group);
  }

  @Test
  void aGroupNodeIsPlacedAroundTheSubtreeOfItsMembers() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 r = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 c = node(g);
    Node2 group = node(g);
    g.createEdge(r, a);
    g.createEdge(a, b);
    g.createEdge(a, c);
    Node2 d = node(g);
    g.createEdge(r, d);
    // The group holds a with its children b and c; d is a's sibling outside the group.
    group(g, group, a, b, c);
    g.addDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        // Every node reads the same 10-unit insets.
        return new NodeSpacing(10, 10, 10, 10);
      }
    });
    new TreeLayouter().layout(g);
    assertTrue(inside(g, a, group) && inside(g, b, group) && inside(g, c, group));
    // The whole group must lie below the root's box.
    assertTrue(g.getY(r) + 30 <= g.getY(group));
    // the insets keep the members off the group's border, and the sibling off the group
    assertTrue(g.getX(b) >= g.getX(group) + 10);
    assertTrue(g.getX(d) >= g.getX(group) + g.getWidth(group) || g.getX(d) + 30 <= g.getX(group));
  }

  @Test
  void aGroupAroundABundleHoldsBothParents() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 r = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 c = node(g);
    Node2 group = node(g);
    g.createEdge(r, a);
    g.createEdge(r, b);
    g.createEdge(a, c);
    g.createEdge(b, c);
    group(g, group, a, b, c);
    TreeLayouter layouter = new TreeLayouter();
    // Same setting as the bundle test in TreeEdgeRouterTest, where a and b become parents that
    // share c.
    layouter.setUniformLayerSpacing(false);
    layouter.layout(g);
    assertTrue(inside(g, a, group) && inside(g, b, group) && inside(g, c, group));
  }

  @Test
  void aGroupAroundTheRootOfTheTreeLiesAroundItsMembers() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 r = node(g);
    Node2 a = node(g);
    Node2 b = node(g);
    Node2 group = node(g);
    g.createEdge(r, a);
    g.createEdge(r, b);
    group(g, group, r, a, b);
    Layout layout = new Layout();
    layout.setCompact(true);
    layout.layout(g);
    // the root is the subtree's own root, not a group node standing for one
    assertEquals(Math.min(g.getX(a), g.getX(r)), g.getX(group), 1e-9);
    // With no insets provider here, the group's box starts exactly at the top-left of its members,
    // that is, at the root's y.
    assertEquals(g.getY(r), g.getY(group), 1e-9);
    assertTrue(inside(g, r, group) && inside(g, a, group) && inside(g, b, group));
  }
}
