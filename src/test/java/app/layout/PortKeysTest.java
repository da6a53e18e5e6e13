/*
 * Checks that PortKeys fits group nodes around their children before it runs the stage it wraps,
 * with inner groups fitted first. The grouping providers declare three levels: outer holds inner,
 * and inner holds child. The wrapped stage records the outer group's width at the moment it runs.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.DefaultReader;
import app.graph2.Node2;

import org.junit.jupiter.api.Test;

class PortKeysTest {

  @Test
  void groupsAreFittedAroundTheirChildrenBeforeTheStageRuns() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 outer = g.createNode();
    Node2 inner = g.createNode();
    Node2 child = g.createNode();
    g.setLocation(child, 100, 100);
    g.setSize(child, 10, 10);
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        // Parent ids are node objects, matching the NODE_ID_KEY provider that maps each node to
        // itself; outer reads null, so it has no parent.
        return node == child ? inner : node == inner ? outer : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        // Every node except the leaf child counts as a group, so both outer and inner get fitted.
        return node != child;
      }
    });
    double[] seen = new double[1];
    LabelAlignmentStage positioner = new LabelAlignmentStage(null);
    new PortKeys(graph -> seen[0] = graph.getNodeBounds(outer).getWidth(), positioner).layout(g);

    // Inner groups first: the outer group covers the inner one fitted around the child.
    assertEquals(100, g.getNodeBounds(inner).getX());
    assertEquals(10, g.getNodeBounds(inner).getWidth());
    assertEquals(100, g.getNodeBounds(outer).getY());
    // The wrapped stage already saw outer 10 wide, so fitting happened before it ran, not
    // afterwards.
    assertEquals(10, seen[0]);
  }
}
