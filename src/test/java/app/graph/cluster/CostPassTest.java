/*
 * Tests CostPass on a graph with one group node, given through the grouping providers, and a child
 * inside it. A lambda set with setNext plays the core layout: it records which edges it is given
 * and moves the group to (100, 100). The first test checks that a group's self-loop is hidden from
 * that stage, yet stays in the graph and gets bends afterwards, while a plain node's loop is
 * passed on and left unbent. The second test checks that the label layout data of a group
 * self-loop is updated to the label's new place relative to the group's center.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Shape2;
import app.layout.ContextConfig;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;
import app.layout.LayoutSettings;
import app.layout.PathKind;
import app.layout.PathValue;
import app.layout.RenderState;
import app.layout.SpanProvider;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class CostPassTest {

  /**
   * Set by groupedGraph and read both by the graph's providers and by the next-stage lambdas.
   */
  private Node2 group;

  /**
   * The group is 60 by 40 and inner is its only child; inner's size is left unset.
   */
  private LayeredGraphImpl groupedGraph() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    group = g.createNode();
    Node2 inner = g.createNode();
    g.setSize(group, 60, 40);
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == group;
      }
    });
    // Only inner has a parent; every other node reads null.
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == inner ? group : null;
      }
    });
    return g;
  }

  @Test
  void selfLoopsOfGroupNodesAreHiddenFromTheCoreAndRoutedAfterwards() {
    LayeredGraphImpl g = groupedGraph();
    Node2 plain = g.createNode();
    g.setSize(plain, 30, 30);
    Edge groupLoop = g.createEdge(group, group);
    Edge plainLoop = g.createEdge(plain, plain);
    List<Edge> seen = new ArrayList<>();
    CostPass pass = new CostPass(false);
    // Receives the graph CostPass passes on, so seen shows which edges reached this stage; moving
    // the group gives the loop a new position to follow.
    pass.setNext(graph -> {
      for (Edge e : graph.getEdgeArray()) {
        seen.add(e);
      }
      graph.setCenter(group, 100, 100);
    });

    pass.layout(g);

    assertFalse(seen.contains(groupLoop));
    assertTrue(seen.contains(plainLoop));
    assertTrue(g.contains(groupLoop));
    // The group loop has bends after the pass, while the plain loop, which did go through, has
    // none.
    assertTrue(g.getBendPointChain(groupLoop).size() > 0);
    assertEquals(0, g.getBendPointChain(plainLoop).size());
  }

  @Test
  void theLayoutDataOfAReplacedLabelFollowsItsNewPlaceRelativeToTheSource() {
    LayeredGraphImpl g = groupedGraph();
    Edge loop = g.createEdge(group, group);
    LayoutSettings label = new LayoutSettings();
    label.setLayoutConfig(new RenderState());
    label.setRoutingStyle(new PathValue());
    label.setValue(new RenderState.Spec(2));
    label.setBox(new Shape2(0, 10, 30, 10, 0, -1));
    g.setEdgeLabels(loop, new SpanProvider[] {label});
    ContextConfig data = new ContextConfig(30, 10);
    // Only the loop has label layout data, a one-element array holding data.
    g.addDataProvider(PathKind.edgeLabelLayoutKey, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return edge == loop ? new ContextConfig[] {data} : null;
      }
    });
    CostPass pass = new CostPass(true);
    pass.setNext(graph -> graph.setCenter(group, 100, 100));

    pass.layout(g);

    // The data's center equals the label box center minus the group's new center (100, 100), so it
    // is stored relative to the loop's source.
    assertEquals(label.getBox().getCenter().getX() - 100, data.getShape().getCenter().getX(), 1e-9);
    assertEquals(label.getBox().getCenter().getY() - 100, data.getShape().getCenter().getY(), 1e-9);
  }
}
