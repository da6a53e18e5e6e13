/*
 * Exercises LayeredGraphImpl's geometry and label ownership, the static helpers of GraphUtils, and
 * the way chains and AbstractLayout order their stages around a core. Edge end points are stored
 * relative to node centers, routes are clipped at node boxes and checked for orthogonality, and
 * PointList reversal swaps ends and bends. Stage tests log names to a shared list so the order of
 * calls can be compared. The last tests turn the drawing through an orientation and read group
 * structure from the grouping keys through CollisionIndex.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Bounds;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LayoutGraphTest {

  @Test
  void endPointsAreKeptRelativeToTheNodeCenters() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 20, 10);
    g.setCenter(a, 50, 50);
    g.setLocation(b, 100, 0);
    g.setSize(b, 10, 10);
    Edge e = g.createEdge(a, b);

    // The source point (60, 50) is kept as an offset of (10, 0) from a's center (50, 50), which is
    // why it follows a when a is translated below.
    g.setSourcePoint(e, new Point(60, 50));
    g.setBendPoints(e, new PointPath(new Point[] {new Point(60, 5), new Point(80, 5)}));
    // Center (50, 50) on a 20 x 10 node gives location (40, 45); b's target point was never set
    // and equals its center, (100 + 5, 0 + 5).
    assertEquals(new Point(40, 45), g.getLocation(a));
    assertEquals(new Point(60, 50), g.getSourcePoint(e));
    assertEquals(new Point(105, 5), g.getTargetPoint(e));

    // Moving the node moves the end point with it; the bends stay.
    g.translate(a, 10, 0);
    assertEquals(new Point(70, 50), g.getSourcePoint(e));
    PointPath route = g.getRoute(e);
    // The route lists source point, both bends and target point, so four points with the first,
    // unmoved bend at index 1.
    assertEquals(4, route.size());
    assertEquals(new Point(60, 5), route.toArray()[1]);

    // After the move a spans x 50 to 70 and y 45 to 55, b spans x 100 to 110 and y 0 to 10, so the
    // box runs from (50, 0) to (110, 55): 60 wide and 55 high.
    Bounds box = g.getBoundingBox();
    assertEquals(50, box.getX());
    assertEquals(0, box.getY());
    assertEquals(60, box.getWidth());
    assertEquals(55, box.getHeight());
  }

  @Test
  void emptyGraphHasNegativeBoundingBox() {
    // With no nodes the width comes back as -1 rather than zero.
    assertEquals(-1, new LayeredGraphImpl().getBoundingBox().getWidth());
  }

  @Test
  void reverseEdgeLayoutSwapsEndsAndBends() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge e = g.createEdge(g.createNode(), g.createNode());
    PointList points = g.getPointList(e);
    points.setSourceOffset(new Point(1, 0));
    points.setTargetOffset(new Point(0, 2));
    points.addPoint(10, 10);
    points.addPoint(20, 20);
    // The PointList is changed in place: the two offsets are exchanged and the bend order is
    // reversed.
    GraphUtils.reverseEdgeLayout(points);
    assertEquals(new Point(0, 2), points.getSourceOffset());
    assertEquals(new Point(1, 0), points.getTargetOffset());
    assertEquals(new Point(20, 20), points.getPoint(0));
    assertEquals(new Point(10, 10), points.getPoint(1));
  }

  @Test
  void orthogonalRoutesHaveOnlyHorizontalAndVerticalSegmentsAmongTheFilteredEdges() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 100, 50);
    Edge bent = g.createEdge(a, b);
    g.setBendPoints(bent, new PointPath(new Point[] {new Point(0, 50)}));
    Edge straight = g.createEdge(a, b);
    // The reader lets only the bent edge through, whose segments (0, 0) to (0, 50) and (0, 50) to
    // (100, 50) are vertical and then horizontal.
    assertTrue(GraphUtils.isOrthogonal(g, new DefaultReader() {
      @Override
      public boolean readBoolean(Object edge) {
        return edge == bent;
      }
    }));
    // The straight edge's end points share neither x nor y.
    assertFalse(GraphUtils.isOrthogonal(g, null));
    // With b's center 0.0005 off the x axis, the straight edge from (0, 0) to (100, 0.0005) still
    // passes with a null filter, so isOrthogonal allows a small difference in y.
    g.setCenter(b, 100, 0.0005);
    g.setBendPoints(bent, new PointPath(new Point[] {new Point(100, 0)}));
    assertTrue(GraphUtils.isOrthogonal(g, null));
  }

  @Test
  void theVisiblePathIsClippedAtTheWidenedNodeBoxes() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 20, 20);
    g.setCenter(a, 0, 0);
    g.setSize(b, 20, 20);
    g.setCenter(b, 100, 0);
    Edge e = g.createEdge(a, b);
    // The last argument widens each node box before clipping: a's right side at x 10 plus 5 gives
    // 15, b's left side at 90 minus 5 gives 85.
    PointPath straight = GraphUtils.computePath(g.getPointList(e), g.getNodeBounds(a), g.getNodeBounds(b), 5);
    assertEquals(Arrays.asList(new Point(15, 0), new Point(85, 0)), Arrays.asList(straight.toArray()));

    g.setBendPoints(e, new PointPath(new Point[] {new Point(0, 50), new Point(100, 50)}));
    // With no widening the first segment leaves a at its bottom side, y 10, and the last enters b
    // at its bottom side, also y 10.
    PointPath bent = GraphUtils.computePath(g.getPointList(e), g.getNodeBounds(a), g.getNodeBounds(b), 0);
    assertEquals(Arrays.asList(new Point(0, 10), new Point(0, 50), new Point(100, 50), new Point(100, 10)),
        Arrays.asList(bent.toArray()));

    // A route that never leaves the source box has no visible part.
    g.setCenter(b, 5, 0);
    // b now spans x -5 to 15, so the straight route from (0, 0) to (5, 0) lies inside a's box from
    // -10 to 10.
    g.setBendPoints(e, new PointPath(new Point[0]));
    assertEquals(0, GraphUtils.computePath(g.getPointList(e), g.getNodeBounds(a), g.getNodeBounds(b), 0).size());
  }

  @Test
  void labelsBelongToTheirOwners() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Edge e = g.createEdge(a, g.createNode());
    NodeElementHolder nodeLabel = new NodeElementHolder();
    LayoutSettings edgeLabel = new LayoutSettings();
    g.setNodeLabels(a, new EdgeRoute[] {nodeLabel});
    g.setEdgeLabels(e, new SpanProvider[] {edgeLabel});
    // getNode and getEdge find the owner from the label object alone.
    assertSame(a, g.getNode(nodeLabel));
    assertSame(e, g.getEdge(edgeLabel));
    assertEquals(1, g.getPorts(a).length);
    // A self-loop that was given no labels yields an empty array.
    assertEquals(0, g.getLabels(g.createEdge(a, a)).length);
  }

  /** A stage that records its name and then runs the next one. */
  private static final class Recorder extends ChainLink {
    private final List<String> log;
    private final String name;

    Recorder(List<String> log, String name) {
      this.log = log;
      this.name = name;
    }

    @Override
    public void layout(Graph graph) {
      log.add(name);
      // propagate hands the graph to the following link, which is how the log gets every name in
      // order.
      propagate(graph);
    }
  }

  @Test
  void chainRunsLinksInOrderAndEndsWithItsOwnNext() {
    List<String> log = new ArrayList<>();
    // The constructor links run first and the appended link after them; setNext fixes what runs
    // after the last link.
    LinkedChain chain = new LinkedChain(new Recorder(log, "a"), new Recorder(log, "b"));
    chain.append(new Recorder(log, "c"));
    chain.setNext(graph -> log.add("core"));
    chain.layout(new LayeredGraphImpl());
    assertEquals(Arrays.asList("a", "b", "c", "core"), log);
  }

  @Test
  void abstractLayoutRunsStagesOutsideTheCore() {
    List<String> log = new ArrayList<>();
    AbstractLayout layout = new AbstractLayout() {
      @Override
      protected void doLayout(Graph graph) {
        log.add("core");
      }
    };
    layout.addStage(new Recorder(log, "inner"));
    // addStage puts inner next to the core while prependStage puts outer in front of it, giving
    // outer, inner, core.
    layout.prependStage(new Recorder(log, "outer"));
    layout.setLabelingAlgorithm(new Recorder(log, "labels"));
    layout.layout(new LayeredGraphImpl());
    // Labeling is off until it is switched on.
    assertEquals(Arrays.asList("outer", "inner", "core"), log);
    log.clear();
    // Once switched on, the labeling algorithm runs before every stage.
    layout.updateLabelingState(true);
    layout.layout(new LayeredGraphImpl());
    assertEquals(Arrays.asList("labels", "outer", "inner", "core"), log);
  }

  @Test
  void orientationStageTurnsTheGraphForTheCoreAndBack() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    g.setSize(a, 30, 10);
    g.setCenter(a, 10, 0);
    Edge loop = g.createEdge(a, a);
    // Every edge, here only the self-loop, gets a strong north source port constraint.
    g.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return EdgeLabel.create(Compass.NORTH, true);
      }
    });
    AbstractLayout layout = new AbstractLayout() {
      @Override
      protected void doLayout(Graph graph) {
        // The port constraints are turned with the drawing.
        assertEquals(Compass.EAST, ((EdgeLabel) graph.getReader(Keys.SOURCE_PORT_CONSTRAINT_KEY).read(loop)).getSide());
        // The core sees the node turned a quarter and lays it out top to bottom.
        assertEquals(10, graph.getWidth(a));
        assertEquals(30, graph.getHeight(a));
        // The core's (0, 100) comes back with the axes swapped, which is why the checks below take
        // |x| = 100 and y = 0 and leave the sign of x open.
        graph.setCenter(a, 0, 100);
      }
    };
    layout.setOrientation(Direction.LEFT_TO_RIGHT);
    layout.layout(g);
    assertEquals(Direction.LEFT_TO_RIGHT, layout.getOrientation());
    // Top to bottom in the core becomes left to right in the result.
    assertEquals(30, g.getWidth(a));
    assertEquals(100, Math.abs(g.getCenterX(a)));
    assertEquals(0, g.getCenterY(a));
  }

  @Test
  void groupingIsReadFromTheGroupingKeys() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 inner = g.createNode();
    Node2 top = g.createNode();
    // Without any grouping key registered the graph counts as trivial.
    assertTrue(CollisionIndex.isTrivial(g));
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        // Ids are "n" plus the node index, so group, created first, gets "n0", the id inner names
        // as its parent.
        return "n" + ((Node2) node).getIndex();
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == inner ? "n0" : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == group;
      }
    });
    assertFalse(CollisionIndex.isTrivial(g));
    CollisionIndex index = new CollisionIndex(g);
    assertTrue(index.isGroupNode(group));
    assertSame(group, index.getParent(inner));
    assertNull(index.getParent(top));
    // The root level, asked for with null, holds group and top; inner sits under group.
    assertEquals(2, index.getChildren(null).size());
    assertTrue(index.isDescendant(inner, group));
    assertNull(index.getNearestCommonAncestor(inner, top));
    // The edge is created after the index was built and still counts as entering group, since it
    // runs from top outside to inner inside.
    Edge in = g.createEdge(top, inner);
    assertEquals(1, index.getEdgesGoingIn(group).size());
    assertSame(in, index.getEdgesGoingIn(group).first());
    assertTrue(index.getEdgesGoingOut(group).isEmpty());
  }
}
