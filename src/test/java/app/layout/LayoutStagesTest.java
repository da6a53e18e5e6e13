/*
 * Runs each layout stage on a small LayeredGraphImpl with a lambda as its core, recording in lists
 * what the core saw so that both the view during the run and the graph after it can be checked.
 * Stages are fed through data providers, mostly built with constant. Most tests check that a
 * stage's changes are undone or written back once the core returns, while the core's own changes
 * stay.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.PointPath;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LayoutStagesTest {

  /**
   * Answers every key with the same value; readBoolean is true only when that value equals
   * Boolean.TRUE.
   */
  private static DefaultReader constant(Object value) {
    return new DefaultReader() {
      @Override
      public Object read(Object key) {
        return value;
      }

      @Override
      public boolean readBoolean(Object key) {
        return Boolean.TRUE.equals(value);
      }
    };
  }

  @Test
  void reverseEdgesStageShowsTheCoreReversedEdgesAndTurnsThemBack() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge e = g.createEdge(a, b);
    g.getPointList(e).addPoint(5, 5);
    g.getPointList(e).addPoint(7, 7);
    EdgeLabel west = EdgeLabel.create(Compass.WEST, true);
    g.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, constant(west));
    List<Object> seen = new ArrayList<>();
    // During the run the core must see e with source b, its bends in reverse order, and the source
    // port constraint moved to the target key.
    ReverseEdgesStage stage = new ReverseEdgesStage(graph -> {
      seen.add(e.getSource());
      seen.add(graph.getPointList(e).getPoint(0));
      seen.add(graph.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY).read(e));
    });
    stage.layout(g);
    assertEquals(b, seen.get(0));
    assertEquals(new Point(7, 7), seen.get(1));
    assertSame(west, seen.get(2));
    assertSame(a, e.getSource());
    assertEquals(new Point(5, 5), g.getPointList(e).getPoint(0));
    assertSame(west, g.getReader(Keys.SOURCE_PORT_CONSTRAINT_KEY).read(e));
    // After the run no reader is registered for the target key.
    assertEquals(null, g.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY));
  }

  @Test
  void givenCoordinatesStageAppliesSizesLocationsAndPaths() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge e = g.createEdge(a, b);
    g.getPointList(e).addPoint(1, 1);
    g.addDataProvider(GivenCoordinatesStage.nodeSizeDpKey, constant(new NodeSize(8, 4)));
    g.addDataProvider(GivenCoordinatesStage.nodeLocationDpKey, constant(new Point(3, 2)));
    g.addDataProvider(GivenCoordinatesStage.edgePathDpKey, constant(new PointPath()));
    // All three readers are constant, so every node gets size 8 x 4 and location (3, 2).
    new GivenCoordinatesStage().layout(g);
    assertEquals(new Point(3, 2), g.getLocation(b));
    assertEquals(8, g.getWidth(b));
    // An empty path removes the bends.
    assertEquals(0, g.getPointList(e).getCount());
  }

  @Test
  void scaleLayoutEnlargesSmallNodesOnlyWhileTheCoreRuns() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 small = g.createNode();
    g.setSize(small, 3, 10);
    g.setLocation(small, 1, 1);
    List<Double> widths = new ArrayList<>();
    // With the arguments 5 and 5 the 3-wide node is 5 wide for the core while its height of 10
    // stays; afterwards the width is 3 again but the core's location (50, 60) is kept.
    new ScaleLayout(graph -> {
      widths.add(graph.getWidth(small));
      graph.setLocation(small, 50, 60);
    }, 5, 5).layout(g);
    assertEquals(5.0, widths.get(0));
    assertEquals(3, g.getWidth(small));
    assertEquals(10, g.getHeight(small));
    assertEquals(new Point(50, 60), g.getLocation(small));
  }

  @Test
  void multiplexLayoutRunsTheLayouterGivenForTheNodes() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    g.createNode();
    List<String> log = new ArrayList<>();
    MultiplexLayout multiplex = new MultiplexLayout();
    multiplex.setNext(graph -> log.add("next"));
    multiplex.layout(g);
    // Once the key gives a layouter, that one runs instead of the next one set above, so the log
    // ends "next", "given".
    g.addDataProvider(MultiplexLayout.LAYOUT_KEY, constant((Layouter) graph -> log.add("given")));
    multiplex.layout(g);
    assertEquals(List.of("next", "given"), log);
  }

  @Test
  void nanCheckerHidesBrokenNodesFromTheCore() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 ok = g.createNode();
    Node2 broken = g.createNode();
    g.setLocation(broken, Double.NaN, 0);
    g.createEdge(ok, broken);
    List<Integer> counts = new ArrayList<>();
    NaNChecker checker = new NaNChecker();
    // Counts are packed as nodes times 10 plus edges, so 10 means one node and no edge: the NaN
    // node and its edge are hidden from the core.
    checker.setNext(graph -> counts.add(graph.nodeCount() * 10 + graph.edgeCount()));
    checker.layout(g);
    assertEquals(List.of(10), counts);
  }

  @Test
  void polylineSimplifierDropsCollinearBends() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 100, 100);
    Edge e = g.createEdge(a, b);
    // The route (0, 0), (50, 0), (100, 0) is straight at the first bend, which is dropped, while
    // (100, 0) turns toward (100, 100) and stays.
    g.setBendPoints(e, new PointPath(new Point[] {new Point(50, 0), new Point(100, 0)}));
    new PolylineSimplifier().layout(g);
    assertEquals(1, g.getPointList(e).getCount());
    assertEquals(new Point(100, 0), g.getPointList(e).getPoint(0));
  }

  @Test
  void fixedNodesKeepTheirPlace() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 fixed = g.createNode();
    Node2 other = g.createNode();
    g.setLocation(fixed, 100, 50);
    g.addDataProvider(Flags.FIXED_NODE_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == fixed;
      }
    });
    Flags stage = new Flags(graph -> {
      graph.setLocation(fixed, 40, 20);
      graph.setLocation(other, 0, 0);
    });
    // The whole result is shifted by the difference between where fixed was and where the core put
    // it, (100 - 40, 50 - 20) = (60, 30), so other moves from (0, 0) to (60, 30).
    stage.setPolicy(Anchor.UPPER_LEFT);
    stage.layout(g);
    assertEquals(new Point(100, 50), g.getLocation(fixed));
    assertEquals(new Point(60, 30), g.getLocation(other));
  }

  @Test
  void painterRunsTheCoreOnACopyAndWritesItBack() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    g.createEdge(a, g.createNode());
    List<Graph> seen = new ArrayList<>();
    new Painter(graph -> {
      seen.add(graph);
      graph.setLocation(graph.firstNode(), 7, 9);
    }).layout(g);
    assertFalse(seen.get(0) == g);
    assertEquals(2, seen.get(0).nodeCount());
    // Setting the copy's first node writes back to a, the first node of g.
    assertEquals(new Point(7, 9), g.getLocation(a));
  }

  @Test
  void placementFlagsFollowTheStyle() {
    PathValue anywhere = PathValue.of(LabelStyle.X);
    assertTrue(anywhere.ignoresSide());
    assertTrue(anywhere.isNear() && anywhere.isFar());
    // Changes to the copy leave anywhere untouched, as the last assertion checks.
    PathValue left = new PathValue(anywhere);
    left.setStyle(LabelStyle.LEFT_OF_EDGE);
    left.setQuadrant(LabelStyle.FAR);
    assertTrue(left.isLeading());
    assertFalse(left.isCentered());
    assertFalse(left.isNear());
    assertSame(LabelStyle.FAR, left.getQuadrant());
    assertTrue(anywhere.ignoresSide());
  }

  @Test
  void compositeStepRunsItsChildrenInOrderOnTheSameGraph() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 n = g.createNode();
    CompositeStep step = new CompositeStep();
    // Children run in the order added: the location (10, 0) and then the translation (5, 5) give
    // (15, 5).
    step.addChild(graph -> graph.setLocation(n, 10, 0));
    step.addChild(graph -> graph.translate(n, 5, 5));
    step.layout(g);
    assertEquals(new Point(15, 5), g.getLocation(n));
  }
}
