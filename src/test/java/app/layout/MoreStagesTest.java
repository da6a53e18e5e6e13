/*
 * Runs layout stages around a core layout given as a lambda. The lambda records what the stage
 * shows it and may move nodes. The assertions then check what each stage changed for the core and
 * what it put back afterwards: edge label boxes, bends turned into nodes, port constraints on
 * split edges, self-loop routes and barycenter placement. The last test checks the side rules of
 * port candidates.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Shape2;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MoreStagesTest {

  @Test
  void labelStageCarriesEdgeLabelsWithTheirSourceNode() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 10, 10);
    g.setCenter(a, 0, 0);
    Edge e = g.createEdge(a, b);
    LayoutSettings label = new LayoutSettings();
    label.setLayoutConfig(new CurveShape());
    // The point (5, 5) is the label's tag; the box is built from it for a 20 by 8 label on edge e.
    label.setValue(new Point(5, 5));
    label.setBox(new CurveShape().createBounds(new app.graph2.NodeSize(20, 8), g.getPointList(e),
        g.getNodeBounds(a), g.getNodeBounds(b), label.getValue()));
    g.setEdgeLabels(e, new SpanProvider[] {label});
    List<Object> boxes = new ArrayList<>();
    LabelPlacementStage stage = new LabelPlacementStage();
    stage.setCenterLabels(true);
    stage.setSnapLabels(false);
    stage.setParent(graph -> {
      boxes.add(graph.getReader(PathKind.edgeLabelLayoutKey).read(e));
      // The core moves a from (0, 0) to (100, 0), so the label box must follow its source node by
      // 100.
      graph.setCenter(a, 100, 0);
    });
    stage.layout(g);
    ContextConfig[] seen = (ContextConfig[]) boxes.get(0);
    assertEquals(1, seen.length);
    // The box is kept relative to the source node's center while the core runs.
    assertEquals(5, seen[0].getX(), 1e-9);
    assertEquals(new Point(5, 5), label.getValue());
    Shape2 box = label.getBox();
    // 105 is a's new center x, 100, plus the 5 the box kept relative to it.
    assertEquals(105, box.getAnchorX(), 1e-9);
    assertEquals(13, box.getAnchorY(), 1e-9);
    // The stage removes the boxes it registered.
    assertEquals(null, g.getReader(PathKind.edgeLabelLayoutKey));
  }

  @Test
  void bendsBecomeNodesForTheCoreAndComeBackAsBends() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge e = g.createEdge(a, b);
    // The two bends become two extra nodes, and e splits into three edges, so the core sees 4
    // nodes and 3 edges.
    g.setBendPoints(e, new PointPath(new Point[] {new Point(10, 20), new Point(30, 20)}));
    List<Integer> counts = new ArrayList<>();
    RoutingStep stage = new RoutingStep(graph -> {
      counts.add(graph.nodeCount());
      counts.add(graph.edgeCount());
      // Move the first bend node; the bend follows it.
      Node2 bend = graph.getNodeArray()[2];
      graph.setCenter(bend, 10, 40);
    });
    stage.layout(g);
    assertEquals(List.of(4, 3), counts);
    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
    // Only the first bend follows the moved node; the second keeps (30, 20).
    assertEquals(new Point(10, 40), g.getPointList(e).getPoint(0));
    assertEquals(new Point(30, 20), g.getPointList(e).getPoint(1));
  }

  @Test
  void theTargetPortConstraintOfABentEdgeGoesToTheLastBendEdgeOnly() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge e = g.createEdge(a, b);
    g.setBendPoints(e, new PointPath(new Point[] {new Point(10, 20)}));
    g.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // Only e carries the target constraint "t".
        return edge == e ? "t" : null;
      }
    });
    List<Object> seen = new ArrayList<>();
    new RoutingStep(graph -> {
      // a's out edge is the first piece of e and b's in edge is the last, so only the last piece
      // reports "t".
      seen.add(graph.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY).read(a.firstOutEdge()));
      seen.add(graph.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY).read(b.firstInEdge()));
    }).layout(g);
    assertEquals(java.util.Arrays.asList(null, "t"), seen);
  }

  @Test
  void anEdgeThatGoesOnFromTheTargetOfABentEdgeKeepsItsPortConstraintOnTheLastBendEdge() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Edge e = g.createEdge(a, b);
    g.setBendPoints(e, new PointPath(new Point[] {new Point(10, 20)}));
    // The edge from b to c is bent too, so b has split edges on both sides; b's first in edge must
    // still be the last piece of e.
    g.setBendPoints(g.createEdge(b, c), new PointPath(new Point[] {new Point(30, 20)}));
    g.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return edge == e ? "t" : null;
      }
    });
    List<Object> seen = new ArrayList<>();
    new RoutingStep(graph -> seen.add(graph.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY).read(b.firstInEdge())))
        .layout(g);
    assertEquals(List.of("t"), seen);
  }

  @Test
  void selfLoopsGetRoutedAroundTheirNode() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    g.setSize(a, 30, 30);
    g.setCenter(a, 0, 0);
    Edge loop = g.createEdge(a, a);
    List<Integer> edges = new ArrayList<>();
    new EdgeStyler(graph -> edges.add(graph.edgeCount())).layout(g);
    // The core does not see the loop; afterwards it has a route outside the node.
    assertEquals(List.of(0), edges);
    // The node is 30 by 30 around the origin, so half its size is 15; each route point is at least
    // 15 from the center in x or y, which keeps it outside the node.
    assertTrue(g.getPointList(loop).getCount() >= 2);
    for (int i = 0; i < g.getPointList(loop).getCount(); i++) {
      Point p = g.getPointList(loop).getPoint(i);
      assertTrue(Math.abs(p.getX()) >= 15 || Math.abs(p.getY()) >= 15, p.toString());
    }
  }

  @Test
  void affectedNodesArePlacedAtTheBarycenterOfTheirNeighbors() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 left = g.createNode();
    Node2 right = g.createNode();
    Node2 added = g.createNode();
    g.createEdge(left, added);
    g.createEdge(added, right);
    g.setLocation(left, 0, 0);
    g.setLocation(right, 100, 40);
    g.setLocation(added, 500, 500);
    g.addDataProvider(BarycenterPlacementStage.AFFECTED_NODES_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == added;
      }
    });
    List<Integer> counts = new ArrayList<>();
    // The affected node is hidden from the core, which therefore counts 2 nodes.
    new BarycenterPlacementStage(graph -> counts.add(graph.nodeCount())).layout(g);
    assertEquals(List.of(2), counts);
    // The barycenter of left (0, 0) and right (100, 40) is (50, 20), replacing the start at (500,
    // 500).
    assertEquals(new Point(50, 20), g.getLocation(added));
  }

  @Test
  void portCandidatesFollowTheirConstraint() {
    // A fixed NORTH candidate covers only north, while an ANY candidate that is not fixed covers
    // any side, such as west.
    Attribute strong = Attribute.of(EdgeLabel.create(Compass.NORTH, true));
    Attribute weak = Attribute.of(EdgeLabel.create(Compass.ANY, false));
    assertTrue(strong.isFixed());
    assertTrue(strong.covers(Compass.NORTH));
    assertTrue(!strong.covers(Compass.SOUTH));
    assertTrue(weak.covers(Compass.WEST));
    assertNotNull(weak.toString());
  }
}
