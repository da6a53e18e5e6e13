/*
 * Tests for an orthogonal edge router built as a Settings with a null Layouter. Each test builds
 * its own LayeredGraphImpl from node sizes, centers and edges, and may add data providers under
 * layout keys and adjust a copy of the cost weights. It then runs layout and checks the points of
 * the resulting routes. Other tests drive ClosedSet, SelfCrossingRemovalStage and Engine directly
 * on an Engine built over the graph. Private helpers build the repeated graphs or measure routes;
 * no state is shared between tests.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.bus.routing.RoutingScope;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Rect;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.EdgeLabel2;
import app.layout.FilterMode;
import app.layout.GroupingDataKeys;
import app.layout.Keys;
import app.layout.LineShape;
import app.layout.NodeElementHolder;
import app.layout.Layouter;
import app.layout.LayeredGraphImpl;
import app.layout.LayoutSettings;
import app.layout.SpanProvider;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class SettingsTest {

  @Test
  void routerLeadsTheEdgeAroundANodeInItsWayWithOrthogonalSegments() {
    // The block spans x 130..170 and y -50..50, so the straight line y = 0 from a to b passes
    // through it.
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 block = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setSize(block, 40, 100);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    g.setCenter(block, 150, 0);
    Edge e = g.createEdge(a, b);

    Settings router = new Settings((Layouter) null);
    router.setMinNodeEdgeDistance(0.0);
    router.layout(g);

    // The route must bend, keep every segment axis-parallel and clear of the block, and start and
    // end inside the bounds of its own end nodes.
    Point[] route = g.getRoute(e).toArray();
    assertTrue(route.length > 2, "the straight line crosses the node, so the route bends");
    Rect obstacle = g.getBounds(block);
    for (LineSegment segment : Settings.computeSegments(e, g)) {
      assertTrue(Settings.isAxisSegment(segment), segment.toString());
      assertFalse(LineSegment.segmentHitsRect(obstacle, segment.getStart(), segment.getEnd()), segment.toString());
    }
    assertTrue(g.getBounds(a).containsPointOf(route[0]));
    assertTrue(g.getBounds(b).containsPointOf(route[route.length - 1]));
  }

  @Test
  void withNoTimeLeftTheEdgesOfTheScopeAreStillRouted() {
    // Same setup as the first test, but a and b keep the default size the graph gives them.
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 block = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    g.setSize(block, 40, 100);
    g.setCenter(block, 150, 0);
    Edge e = g.createEdge(a, b);
    Settings router = new Settings((Layouter) null);
    // A zero time budget must still produce a route around the block, not the straight line.
    router.setMaximumDuration(0L);

    router.layout(g);

    assertTrue(g.getRoute(e).toArray().length > 2, "the route leads around the block");
  }

  @Test
  void aNodeCrossingIsChargedOnceSoACrossingCheaperThanTheDetourIsTaken() {
    // The block spans x 100..300 and y -200..200, so any way round it must climb past y = ±200.
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 block = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setSize(block, 200, 400);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 400, 0);
    g.setCenter(block, 200, 0);
    Edge e = g.createEdge(a, b);

    Settings router = new Settings((Layouter) null);
    router.setMinNodeEdgeDistance(0.0);
    CostWeights weights = CostWeights.DEFAULT.copy();
    // NodeCrossingPenalty's charge for entering the block: less than the detour of about 510
    // plus two bends, less too than the 1,800 that the block's 200 inner length costs at the
    // crossing penalty 10.
    weights.setTimeLimit(300.0);
    router.getEdgeLayoutDescriptor().setPenaltySettings(weights);
    router.layout(g);

    // Two points mean one straight segment from a to b, crossing the block.
    assertEquals(2, g.getRoute(e).toArray().length, "the edge runs straight through the block");
  }

  @Test
  void withNodeLabelsOnTheRouteGoesAroundALabelInItsWay() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    Edge e = g.createEdge(a, b);
    // A node label of 150 x 40 is attached to a; labelBox is where the test expects that label to
    // lie, across the straight line between a and b.
    NodeElementHolder label = new NodeElementHolder();
    label.setElement(new LineShape());
    label.setBounds(new Rect(0, 0, 150, 40));
    label.setValue(new LineShape.LabelPosition(75, -5));
    g.addNodeLabel(a, label);
    Rect labelBox = new Rect(60, -20, 150, 40);

    // The same router lays out the same graph twice: first with its defaults, then after
    // setEnabled(true), so only that switch differs between the two asserts.
    Settings router = new Settings((Layouter) null);
    router.setMinNodeEdgeDistance(0.0);
    CostWeights weights = CostWeights.DEFAULT.copy();
    weights.setSteerCost(1000.0);
    router.getEdgeLayoutDescriptor().setPenaltySettings(weights);
    router.layout(g);
    assertTrue(crossesBox(e, g, labelBox), "node labels are no obstacles unless asked for");

    router.setEnabled(true);
    router.layout(g);
    assertFalse(crossesBox(e, g, labelBox));
  }

  @Test
  void inLabelModeTheRouteGoesAroundTheLabelOfAnotherEdge() {
    // Edge e runs along y = 0 and the other edge along y = 200. The label box is placed on e's
    // line, so it lies in e's way although it belongs to the other edge.
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 d = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    g.setCenter(c, 0, 200);
    g.setCenter(d, 300, 200);
    Edge e = g.createEdge(a, b);
    Edge other = g.createEdge(c, d);
    LayoutSettings label = new LayoutSettings();
    label.setBounds(new Rect(60, -20, 150, 40));
    g.setEdgeLabels(other, new SpanProvider[] {label});
    Rect labelBox = new Rect(60, -20, 150, 40);

    Settings router = new Settings((Layouter) null);
    router.setMinNodeEdgeDistance(0.0);
    CostWeights weights = CostWeights.DEFAULT.copy();
    weights.setAccelCost(1000.0);
    router.getEdgeLayoutDescriptor().setPenaltySettings(weights);
    router.layout(g);
    assertTrue(crossesBox(e, g, labelBox), "edge labels are no obstacles outside the label modes");

    // Only the label mode changes before the second layout, on the same graph and router.
    router.setLabelMode(true);
    router.layout(g);
    assertFalse(crossesBox(e, g, labelBox));
  }

  @Test
  void anEdgeFromAGroupsChildLeavesTheGroupStraight() {
    // The group spans x 140..260 and y -100..100, and it holds the child at (200, 60). The
    // straight way up to c at (200, -300) therefore crosses the group's top border.
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 child = g.createNode();
    Node2 c = g.createNode();
    g.setSize(group, 120, 200);
    g.setSize(child, 30, 30);
    g.setSize(c, 30, 30);
    g.setCenter(group, 200, 0);
    g.setCenter(child, 200, 60);
    g.setCenter(c, 200, -300);
    Edge e = g.createEdge(child, c);
    // The three readers make each node its own id, make group the child's parent and mark only
    // group as a group node.
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object n) {
        return n;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object n) {
        return n == child ? group : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object n) {
        return n == group;
      }
    });

    new Settings((Layouter) null).layout(g);

    assertEquals(2, g.getRoute(e).toArray().length, "the group that holds the source is no obstacle");
  }

  @Test
  void aDearCrossingWithAnEdgeRoutedBeforeSendsTheNextEdgeAroundIt() {
    // The first call runs uncharged and the second with weight 10000, so the crossing weight is
    // the only thing that changes.
    assertTrue(routesCross(0.0), "uncharged, the shortest ways cross");
    assertFalse(routesCross(10000.0), "the crossing costs more than the way round a node");
  }

  @Test
  void anEndLeavesOnTheSideAndAtTheBorderCandidateItAsksFor() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // With size 30, a's south border lies at y = 15.
    Node2 a = node(g, 0, 0);
    final Edge south = g.createEdge(a, node(g, 300, 0));
    g.addDataProvider(Keys.SOURCE_PORT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // Only the edge named south gets a port list, holding one entry on Compass.SOUTH.
        return edge == south ? Collections.singletonList(Attribute.of(Compass.SOUTH, 0)) : null;
      }
    });
    // the two edges of a port group share the node's cheaper candidate, on its border
    final Node2 grouped = node(g, 0, 400);
    Edge up = g.createEdge(grouped, node(g, 300, 250));
    Edge down = g.createEdge(grouped, node(g, 300, 550));
    // Every edge except south returns the group id "p", so up and down share one source port
    // group.
    g.addDataProvider(Settings.SOURCE_PORT_GROUP_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return edge == south ? null : "p";
      }
    });
    // Two candidates for the grouped node: offset (15, 0) on EAST and offset (0, 15) on SOUTH.
    final EdgeLabel2 candidates = new EdgeLabel2();
    candidates.add(Attribute.of(15, 0, Compass.EAST, 1));
    candidates.add(Attribute.of(0, 15, Compass.SOUTH, 0));
    g.addDataProvider(EdgeLabel2.NODE_CANDIDATES_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == grouped ? candidates : null;
      }
    });

    new Settings((Layouter) null).layout(g);

    Point[] route = g.getRoute(south).toArray();
    assertEquals(15.0, route[0].getY(), 1e-6, "starts on the south border");
    assertTrue(route[1].getY() > 15.0, "and leaves downward");
    // (0, 415) is the grouped node's center (0, 400) plus the SOUTH candidate's offset (0, 15), so
    // both grouped edges start there.
    assertEquals(new Point(0, 415), g.getRoute(up).toArray()[0]);
    assertEquals(new Point(0, 415), g.getRoute(down).toArray()[0]);
  }

  @Test
  void anEndWithAStrongPortConstraintStartsAtItsPort() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    final Edge e = g.createEdge(node(g, 100, 100), node(g, 400, 300));
    // The source offset (0, 15) from the source center (100, 100) gives the expected first point
    // (100, 115).
    g.setSourceOffset(e, new Point(0, 15));
    g.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // A strong constraint on Compass.SOUTH for edge e only.
        return edge == e ? EdgeLabel.create(Compass.SOUTH, true) : null;
      }
    });

    new Settings((Layouter) null).layout(g);

    Point[] route = g.getRoute(e).toArray();
    assertEquals(new Point(100, 115), route[0]);
    // An equal x for the second point makes the first segment vertical, running down from the
    // port.
    assertEquals(100.0, route[1].getX(), 1e-6, "and leaves downward");
  }

  @Test
  void aVerticalDomainRightOfTheEndFitsItsEastCandidate() {
    // The target node spans 285..315 on x and -15..15 on y. 330 lies past its east border and
    // -10..10 covers its center line.
    assertTrue(endsWithTargetCandidate(Compass.EAST).hasPlacement(new Domain(-10, 10, 330, false), false));
  }

  @Test
  void aHorizontalDomainAboveTheEndFitsItsNorthCandidate() {
    // 290..310 covers the target's center x of 300, and -30 lies above its top border at -15.
    assertTrue(endsWithTargetCandidate(Compass.NORTH).hasPlacement(new Domain(290, 310, -30, true), false));
  }

  /** The ends of an edge from (0,0) to (300,0) whose target has one port candidate on the given side. */
  private static ClosedSet endsWithTargetCandidate(Compass side) {
    // Nothing is laid out: only the ClosedSet is built, over an Engine with a fresh NodeState, an
    // edge map and false.
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge e = g.createEdge(node(g, 0, 0), node(g, 300, 0));
    g.addDataProvider(Keys.TARGET_PORT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // The reader ignores its argument, so every edge gets one candidate on the given side.
        return Collections.singletonList(Attribute.create(side));
      }
    });
    return new ClosedSet(e, new Engine(g, new NodeState(), g.createEdgeMap(), false));
  }

  @Test
  void theOffsetCostKeepsTheFirstAndLastSegmentsLongButLeavesAStraightRouteStraight() {
    // With the target 30 lower, the node boxes share only the border y = 15, so no single
    // horizontal segment joins them and the route must bend.
    Point[] cheap = routeWithOffsetCost(0.0, 30);
    assertTrue(distance(cheap[1], 0, 0) < 5.0, "without the cost the route turns right outside its node");
    Point[] dear = routeWithOffsetCost(1000.0, 30);
    for (int i = 1; i + 1 < dear.length; i++) {
      // At cost 1000, every inner point must lie at least 10 outside both 30 x 30 node boxes.
      assertTrue(distance(dear[i], 0, 0) >= 10.0 && distance(dear[i], 100, 30) >= 10.0, dear[i].toString());
    }
    // With y = 25 the boxes overlap on y 10..15, so one straight segment fits and the cost adds no
    // bends.
    assertEquals(2, routeWithOffsetCost(1000.0, 25).length, "a straight route has no short end segment");
  }

  /**
   * Routes an edge between 30 x 30 nodes at (0, 0) and (100, y) with the given offset cost and
   * returns the route's points.
   */
  private static Point[] routeWithOffsetCost(double cost, double y) {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge e = g.createEdge(node(g, 0, 0), node(g, 100, y));
    Settings router = new Settings((Layouter) null);
    router.getEdgeLayoutDescriptor().getPenaltySettings().setOffsetCost(cost);
    router.layout(g);
    return g.getRoute(e).toArray();
  }

  /** How far the point lies outside the 30 x 30 box around the center. */
  private static double distance(Point p, double x, double y) {
    // This is the Chebyshev distance minus the half size 15, so it is negative for a point inside
    // the box. For example, (20, 5) around (0, 0) gives 20 - 15 = 5.
    return Math.max(Math.abs(p.getX() - x), Math.abs(p.getY() - y)) - 15.0;
  }

  @Test
  void theSideMarginSendsAnEdgeAroundAGapTooNarrowForTwoEdgesAtTheirEdgeDistance() {
    // The gap spans y -12.5..12.5, so an absolute y below 12.5 means the second edge passed
    // through it. Above 200 means it went round a wall, whose outer edge lies at ±207.5.
    assertTrue(Math.abs(secondRouteThroughGap(0.0, 20.0)) < 12.5, "uncharged, both edges take the gap");
    assertTrue(Math.abs(secondRouteThroughGap(1000.0, 20.0)) > 200.0, "the gap holds one edge");
    assertTrue(Math.abs(secondRouteThroughGap(1000.0, 3.0)) < 12.5, "the gap has room for two edges 3 apart");
  }

  @Test
  void edgesThatShareTheCellsBeforeTheirTargetRunTheEdgeDistanceApart() {
    // Two unconnected nodes at y 400 sit below the wall.
    LayeredGraphImpl g = new LayeredGraphImpl();
    node(g, 0, 400);
    node(g, 300, 400);
    Node2 wall = g.createNode();
    // The wall spans x 120..180 and y 140..360; the target spans x 285..315 and y 185..215.
    g.setSize(wall, 60, 220);
    g.setCenter(wall, 150, 250);
    Node2 target = node(g, 300, 200);
    Edge upper = g.createEdge(node(g, 0, 0), target);
    Edge lower = g.createEdge(node(g, 0, 100), target);

    new Settings((Layouter) null).layout(g);

    Point[] a = g.getRoute(upper).toArray();
    Point[] b = g.getRoute(lower).toArray();
    // both come down into the target: the lower one turns first, inside, so they do not cross
    assertEquals(3.0, a[a.length - 2].getX() - b[b.length - 2].getX(), 1e-6);
    assertTrue(g.getBounds(target).containsPointOf(a[a.length - 1]));
    assertTrue(g.getBounds(target).containsPointOf(b[b.length - 1]));
  }

  @Test
  void segmentsThatLieTheEdgeDistanceApartKeepTheirPlaces() {
    // a spans y 300..380 and c spans y 290..370; their shared span 300..370 is centered at 335.
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    g.setSize(a, 50, 80);
    g.setCenter(a, 170, 340);
    Node2 b = g.createNode();
    g.setSize(b, 30, 80);
    g.setCenter(b, 200, 160);
    Node2 c = g.createNode();
    g.setSize(c, 60, 80);
    g.setCenter(c, 500, 330);
    Edge down = g.createEdge(b, c);
    Edge straight = g.createEdge(a, c);

    new Settings((Layouter) null).layout(g);

    // b->c turns above the straight a->c, 36 away, so neither moves and they do not cross
    Point[] d = g.getRoute(down).toArray();
    // The straight edge stays at 335, the middle of that shared span, as its first point shows.
    assertEquals(335.0, g.getRoute(straight).toArray()[0].getY(), 1e-6);
    assertTrue(d[d.length - 1].getY() < 335.0);
  }

  /**
   * Routes an edge through a 25 high gap in a wall, then a second edge from below, with the given
   * side margin (the charge) and edge distance; gives the y at which the second edge passes.
   */
  private static double secondRouteThroughGap(double sideMargin, double edgeDistance) {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // The two walls are 40 x 195 at y ±110, so they span y -207.5..-12.5 and 12.5..207.5 at x
    // 130..170. This leaves the 25-high gap between them.
    for (int side = -1; side <= 1; side += 2) {
      Node2 wall = g.createNode();
      g.setSize(wall, 40, 195);
      g.setCenter(wall, 150, side * 110);
    }
    Edge first = g.createEdge(node(g, 0, -50), node(g, 300, -50));
    Edge second = g.createEdge(node(g, 0, 50), node(g, 300, 50));
    Settings router = new Settings((Layouter) null);
    // The comparator orders first before every other edge, so the second edge is routed with the
    // first one already in place.
    router.setEdgeComparator((a, b) -> a == first ? -1 : b == first ? 1 : 0);
    router.getEdgeLayoutDescriptor().setShiftPenalty(edgeDistance);
    router.getEdgeLayoutDescriptor().getPenaltySettings().setSideMargin(sideMargin);
    router.layout(g);
    // The y of the route's second point is taken as the height at which the second edge passes the
    // walls.
    return g.getRoute(second).toArray()[1].getY();
  }

  /**
   * Routes an edge between a top and a bottom node and one between a left and a right node, whose
   * shortest ways cross, with the given crossing weight; tells whether the routes cross.
   */
  private static boolean routesCross(double weight) {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] nodes = new Node2[4];
    // Top (0, -100), bottom (0, 100), left (-100, -40) and right (100, 40). The straight ways from
    // top to bottom and from left to right cross near the origin.
    double[][] centers = {{0, -100}, {0, 100}, {-100, -40}, {100, 40}};
    for (int i = 0; i < 4; i++) {
      nodes[i] = g.createNode();
      g.setSize(nodes[i], 30, 30);
      g.setCenter(nodes[i], centers[i][0], centers[i][1]);
    }
    Edge upright = g.createEdge(nodes[0], nodes[1]);
    Edge across = g.createEdge(nodes[2], nodes[3]);
    Settings router = new Settings((Layouter) null);
    router.setMinNodeEdgeDistance(0.0);
    CostWeights weights = CostWeights.DEFAULT.copy();
    weights.setSmoothness(weight);
    router.getEdgeLayoutDescriptor().setPenaltySettings(weights);
    router.layout(g);
    for (LineSegment s : Settings.computeSegments(upright, g)) {
      for (LineSegment t : Settings.computeSegments(across, g)) {
        // h is taken to be the horizontal segment of the pair and v the vertical one; the check
        // below skips any pair not of that kind.
        LineSegment h = s.isHorizontal() ? s : t;
        LineSegment v = s.isHorizontal() ? t : s;
        double x = v.getStart().getX();
        double y = h.getStart().getY();
        // Strict inequalities count only a crossing inside both segments, not one where they meet
        // at an end point.
        if (h != v && h.isHorizontal() && v.isVertical()
            && x > Math.min(h.getStart().getX(), h.getEnd().getX()) && x < Math.max(h.getStart().getX(), h.getEnd().getX())
            && y > Math.min(v.getStart().getY(), v.getEnd().getY()) && y < Math.max(v.getStart().getY(), v.getEnd().getY())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Tells whether any segment of e's route hits the box.
   */
  private static boolean crossesBox(Edge e, LayeredGraphImpl g, Rect box) {
    for (LineSegment segment : Settings.computeSegments(e, g)) {
      if (LineSegment.segmentHitsRect(box, segment.getStart(), segment.getEnd())) {
        return true;
      }
    }
    return false;
  }

  @Test
  void routerLeavesEdgesOutsideItsScopeAsTheyAre() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 block = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    g.setCenter(block, 150, 0);
    Edge e = g.createEdge(a, b);
    // The anonymous reader overrides nothing. The router is then limited to affected edges, and e
    // must keep its two-point route, although the block's center lies on its line.
    g.addDataProvider(FilterMode.affectedEdgesKey, new DefaultReader() { });
    Settings router = new Settings((Layouter) null);
    router.setRoutingScope(RoutingScope.ROUTE_AFFECTED_EDGES);

    router.layout(g);

    assertEquals(2, g.getRoute(e).toArray().length);
  }

  @Test
  void selfCrossingRemovalCutsTheLoopOutAtTheCrossing() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 10, 10);
    g.setSize(b, 10, 10);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 200, -50);
    Edge e = g.createEdge(a, b);
    // The segment from (50, 100) to (50, -50) crosses the first segment, from (0, 0) to (100, 0),
    // at (50, 0).
    g.setRoute(e, new PointPath(new Point[] {new Point(0, 0), new Point(100, 0), new Point(100, 100),
        new Point(50, 100), new Point(50, -50), new Point(200, -50)}));

    new SelfCrossingRemovalStage(new Engine(g, new NodeState(), g.createEdgeMap(), false)).layout(g);

    Point[] route = g.getRoute(e).toArray();
    // Cutting the loop at (50, 0) leaves (0, 0), (50, 0), (50, -50) and (200, -50): four points.
    assertEquals(4, route.length);
    assertEquals(new Point(50, 0), route[1]);
    assertEquals(new Point(50, -50), route[2]);
  }

  @Test
  void anOctilinearRouteWhoseSegmentsMeetInOneAxisOnlyIsLeftAsItIs() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Node2 b = node(g, 150, 150);
    Edge e = g.createEdge(a, b);
    // The last segment, along y = 150, passes x = 100 below the end of the vertical segment at y
    // 100, so the two do not meet.
    Point[] path = {new Point(0, 0), new Point(100, 0), new Point(100, 100), new Point(50, 150),
        new Point(150, 150)};
    g.setRoute(e, new PointPath(path));
    NodeState octilinear = new NodeState();
    octilinear.setRoutingStyle(RoutingStyle.OCTILINEAR);

    // Under the OCTILINEAR style the stage must leave every point in place.
    new SelfCrossingRemovalStage(new Engine(g, octilinear, g.createEdgeMap(), false)).layout(g);

    assertArrayEquals(path, g.getRoute(e).toArray());
  }

  @Test
  void anEdgeTurnedRoundTwiceKeepsItsDirectionWhenTheLayoutFinishes() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = node(g, 0, 0);
    Node2 b = node(g, 200, 0);
    Edge e = g.createEdge(a, b);
    Engine engine = new Engine(g, new NodeState(), g.createEdgeMap(), false);

    // The same edge is passed to removeEdge twice before finishLayout.
    engine.removeEdge(e);
    engine.removeEdge(e);
    engine.finishLayout();

    // After finishLayout the source is a again, as when the edge was created.
    assertEquals(a, e.getSource());
  }

  /**
   * Creates a 30 x 30 node centered at (x, y).
   */
  private static Node2 node(LayeredGraphImpl g, double x, double y) {
    Node2 n = g.createNode();
    g.setSize(n, 30, 30);
    g.setCenter(n, x, y);
    return n;
  }
}
