/*
 * Exercises the stage that ties together edges with a common source node and source group. The
 * stage copies one edge's bend penalty to the rest of its group and offers the ways already found
 * for group members as search items. It charges moves that leave those ways, and it clusters the
 * shared leading parts of found ways level by level. The first two tests drive the stage by hand
 * over a SearchContext and a SearchState built from the fields. The other two run the whole router
 * and check the routes it writes back.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Alignment;
import app.layout.CollisionIndex;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class GroupingStageTest {

  /**
   * Each test gets a fresh graph, with node s as the common source, and a Settings object built
   * without a core layouter.
   */
  private final LayeredGraphImpl g = new LayeredGraphImpl();
  private final Node2 s = g.createNode();
  private final Settings settings = new Settings((Layouter) null);

  /** The router's context over the graph, whose edges but the given one share one source group. */
  private SearchContext context(final Edge alone) {
    // The group key maps every edge to "bus" except alone, which reads null and so joins no group,
    // so context(null) puts every edge into the group.
    g.addDataProvider(Keys.SOURCE_GROUP_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return edge == alone ? null : "bus";
      }
    });
    // The engine is installed first, so that search() and the SearchContext reach it through
    // settings; the fresh edge map marks no edge.
    settings.setActiveContext(new Engine(g, settings.getEdgeLayoutDescriptor(), g.createEdgeMap(), false));
    return new SearchContext(g, new CollisionIndex(g), settings);
  }

  /**
   * Builds the search state for an edge from s to its target: path nodes over the bounds of both
   * nodes, the shared engine, the edge's layout descriptor and two empty lists.
   */
  private SearchState search(Edge edge) {
    return new SearchState(edge, new PathNode(g.getBounds(s), s), new PathNode(g.getBounds(edge.getTarget()),
        edge.getTarget()), settings.getEngine(), settings.lookupLayout(edge), new ArrayList<>(), new ArrayList<>());
  }

  /** The entrance into the 10 x 10 cell around the point, after the given one. */
  private static Expansion step(Expansion previous, double x, double y, Alignment toward) {
    Expansion next = new Expansion(new Constraint(x - 5, y - 5, x + 5, y + 5));
    next.setPrevious(previous);
    next.setAlignment(toward);
    // The domain spans the cell across the direction of travel. A horizontal move gets y - 5 to y
    // + 5 at x - 5; any other move gets x - 5 to x + 5 at y - 5, with the flag set. For (0, 60,
    // DOWN) this gives the range -5..5 at y = 55.
    next.setDomain(toward.isHorizontal() ? new Domain(y - 5, y + 5, x - 5, false) : new Domain(x - 5, x + 5, y - 5, true));
    return next;
  }

  @Test
  void edgesOfOneSourceAndGroupShareTheirBendPenaltyAndTheirFoundWays() {
    Node2 t1 = g.createNode();
    Node2 t2 = g.createNode();
    Node2 t3 = g.createNode();
    g.setCenter(t1, 0, 200);
    g.setCenter(t2, 100, 200);
    g.setCenter(t3, -100, 200);
    final Edge first = g.createEdge(s, t1);
    final Edge second = g.createEdge(s, t2);
    Edge alone = g.createEdge(s, t3);
    final NodeState steep = new NodeState();
    steep.setBendPenalty(9.0);
    // Only second has a descriptor of its own, with bend penalty 9; the reader returns null for
    // every other edge.
    g.addDataProvider(Settings.EDGE_LAYOUT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return edge == second ? steep : null;
      }
    });
    // alone is left out of the group, so only first and second share it.
    SearchContext context = context(alone);
    // the way found for the first edge: down out of the source through two cells
    Expansion start = new Expansion(new Constraint(-15, 15, 15, 45));
    // The step enters the cell -5..5 by 55..65 below the start area, moving down.
    Expansion step = step(start, 0, 60, Alignment.DOWN);
    PathCache store = new PathCache(context);
    // The cache holds first's way, both expansions, at cost 30.
    store.putDirect(first, new Bucket(Arrays.<Object>asList(start, step), 30.0));
    SearchState search = search(second);
    search.setRegistry(store);

    GroupingStage stage = new GroupingStage();
    stage.setContext(context);
    stage.setState(search);
    // Entering the search for second is what gives first the bend penalty 9, while alone keeps
    // 5.0.
    stage.onEnter(search);

    assertEquals(9.0, settings.lookupLayout(first).getBendPenalty());
    assertEquals(9.0, settings.lookupLayout(second).getBendPenalty());
    assertEquals(5.0, settings.lookupLayout(alone).getBendPenalty());
    List<Object> offered = new ArrayList<>();
    // Of first's cached way only step is offered, not the start area.
    stage.collectItems(offered);
    assertEquals(Collections.singletonList(step), offered);
    // A move onto the group's way costs nothing, while the entrance at (30, 30) moving right,
    // which is off that way, is charged the goal radius of the penalty settings.
    assertEquals(0.0, stage.computePenalty(step));
    assertEquals(settings.getEdgeLayoutDescriptor().getPenaltySettings().getGoalRadius(),
        stage.computePenalty(step(start, 30, 30, Alignment.RIGHT)));
  }

  @Test
  void waysOfASearchThatStartAlikeAreClusteredLevelByLevel() {
    Node2 t1 = g.createNode();
    Node2 t2 = g.createNode();
    g.setCenter(t1, 100, 200);
    g.setCenter(t2, 100, 300);
    Edge first = g.createEdge(s, t1);
    Edge second = g.createEdge(s, t2);
    // With null, both edges are in the group.
    SearchContext context = context(null);
    // both ways run right at y = 0, then down at x = 100, to their targets
    Expansion start = new Expansion(new Constraint(45, -5, 55, 5));
    // down is the entrance at (100, 100), reached from the entrance at (100, 0); toSecond goes on
    // to (100, 200), so the two ways agree on their first three expansions.
    Expansion down = step(step(start, 100, 0, Alignment.RIGHT), 100, 100, Alignment.DOWN);
    Bucket toFirst = new Bucket(Arrays.<Object>asList(start, down.getPrevious(), down), 200.0);
    Bucket toSecond = new Bucket(Arrays.<Object>asList(start, down.getPrevious(), down,
        step(down, 100, 200, Alignment.DOWN)), 300.0);
    PathCache store = new PathCache(context);
    store.putDirect(first, toFirst);
    store.putDirect(second, toSecond);
    SearchState search = search(first);
    // first's way is the search's own result and second's is added beside it, so leaving the
    // search sees both ways.
    search.setResult(toFirst);
    search.addEdge(second, toSecond);
    search.setRegistry(store);

    GroupingStage stage = new GroupingStage();
    stage.setContext(context);
    stage.setState(search);
    stage.onLeave(search);

    // Levels 0 and 1 must each hold one non-null group object that is the same for both edges.
    for (int level = 0; level < 2; level++) {
      assertNotNull(store.getOrCreate(first).getBundle(level).getGroup(), "level " + level);
      assertSame(store.getOrCreate(first).getBundle(level).getGroup(), store.getOrCreate(second).getBundle(level).getGroup());
    }
  }

  @Test
  void theRoutedEdgesOfOneSourceGroupShareTheirFirstSegment() {
    LayeredGraphImpl graph = new LayeredGraphImpl();
    // Targets at y = -200, 0 and 200 all lie 300 to the right. The outer two edges must start with
    // a horizontal piece at y = 0 that reaches past x = 100, which is along the middle edge's
    // straight line.
    Node2 source = node(graph, 0, 0);
    Edge up = graph.createEdge(source, node(graph, 300, -200));
    graph.createEdge(source, node(graph, 300, 0));
    Edge down = graph.createEdge(source, node(graph, 300, 200));
    oneGroup(graph);

    new Settings((Layouter) null).layout(graph);

    for (Edge edge : new Edge[] {up, down}) {
      LineSegment first = Settings.computeSegments(edge, graph)[0];
      assertTrue(first.isHorizontal() && first.getStart().getY() == 0.0 && first.getEnd().getX() > 100,
          "leaves along the straight edge: " + first);
    }
  }

  @Test
  void theGroupPenaltyLeadsAnEdgeAlongItsGroupsWayInsteadOfStraight() {
    // A goal radius of 0 leaves ahead as a two-point straight line. At 1000, its second point must
    // be at x = 0 and above the source's top side at y = -15, so the route first follows the other
    // edge's way up.
    assertEquals(2, routeBesideAGroupsWay(0.0).length, "no penalty: straight");
    Point[] led = routeBesideAGroupsWay(1000.0);
    assertEquals(0.0, led[1].getX(), "a high penalty: up along the other edge's way first");
    assertTrue(led[1].getY() < -15.0);
  }

  /**
   * Routes ahead from (0, 0) to (300, 0) while a second edge of the same group goes up to (0,
   * -200), using the given value as the goal radius, and returns ahead's points.
   */
  private static Point[] routeBesideAGroupsWay(double groupPenalty) {
    LayeredGraphImpl graph = new LayeredGraphImpl();
    Node2 source = node(graph, 0, 0);
    Edge ahead = graph.createEdge(source, node(graph, 300, 0));
    graph.createEdge(source, node(graph, 0, -200));
    oneGroup(graph);
    Settings router = new Settings((Layouter) null);
    router.getEdgeLayoutDescriptor().getPenaltySettings().setGoalRadius(groupPenalty);
    router.layout(graph);
    return graph.getRoute(ahead).toArray();
  }

  /**
   * Puts every edge of the graph into the one source group "g".
   */
  private static void oneGroup(LayeredGraphImpl graph) {
    graph.addDataProvider(Keys.SOURCE_GROUP_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return "g";
      }
    });
  }

  /**
   * Adds a 30 x 30 node centred at (x, y).
   */
  private static Node2 node(LayeredGraphImpl graph, double x, double y) {
    Node2 n = graph.createNode();
    graph.setSize(n, 30, 30);
    graph.setCenter(n, x, y);
    return n;
  }
}
