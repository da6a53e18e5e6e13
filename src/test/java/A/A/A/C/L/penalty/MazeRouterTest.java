/*
 * Checks the cost bounds that MazeRouter derives from a pre-routing pass. preRoute builds two
 * nodes with a block between them, runs the routing state's layout and routes the edge's first
 * sub-request through a maze. bound then reads the cost the maze gives an entrance into the lane
 * cell that strictly contains a point on y = 0. The bound must be zero at the target, grow with
 * the way round the block, and rise when the target allows only its north side and the other sides
 * are charged.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Node2;
import app.layout.Alignment;
import app.layout.Attribute;
import app.layout.CollisionIndex;
import app.layout.Compass;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class MazeRouterTest {

  /**
   * Set by preRoute and read by bound; each call to preRoute replaces both.
   */
  private LineLayout state;
  private MazeRouter maze;

  /** Pre-routes the edge from a node at (0, 0) to one at (300, 0), past a block at (150, 0). */
  private void preRoute(boolean northOnlyAtTarget, double fixedSideCost) {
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
    final Edge e = g.createEdge(a, b);
    if (northOnlyAtTarget) {
      // The target port candidates limit e to the north side of its target, at offset 0.
      g.addDataProvider(Keys.TARGET_PORT_KEY, new DefaultReader() {
        @Override
        public Object read(Object edge) {
          return edge == e ? Collections.singletonList(Attribute.of(Compass.NORTH, 0)) : null;
        }
      });
    }
    Settings router = new Settings((Layouter) null);
    router.getEdgeLayoutDescriptor().getPenaltySettings().setFixedSideCost(fixedSideCost);
    // Only e is marked in the map handed to the engine.
    EdgeMap affected = g.createEdgeMap();
    affected.setBool(e, true);
    SearchContext context = new SearchContext(g, new CollisionIndex(g), router);
    Engine engine = new Engine(g, router.getEdgeLayoutDescriptor(), affected, false);
    // The engine is installed before the routing state is taken and run.
    router.setActiveContext(engine);
    state = router.getRoutingState();
    state.runLayout(context);
    // The first sub-request of e's request is the search state that the maze routes.
    SearchState search = (SearchState) engine.getRequest(e, state).getSubRequests().get(0);
    maze = new MazeRouter(context);
    maze.route(new RouteRequest(context, search));
  }

  /** The bound of a way that enters the cell at (x, 0) moving in the direction. */
  private double bound(double x, Alignment direction) {
    // Scans the lane cells over the whole bounds for one that strictly contains (x, 0); a cell
    // whose border runs through the point does not match.
    for (Object item : state.listLanesIn(state.getBounds())) {
      Constraint cell = (Constraint) item;
      if (cell.getMinX() < x && x < cell.getMaxX() && cell.getMinY() < 0 && 0 < cell.getMaxY()) {
        Expansion entrance = new Expansion(cell);
        entrance.setAlignment(direction);
        return maze.costOf(entrance);
      }
    }
    throw new AssertionError("no cell at " + x);
  }

  @Test
  void preRoutingBoundsTheCostOfTheWayOnToTheGoal() {
    preRoute(false, 0.0);

    // The target is centred at x = 300, so an entrance there costs nothing. Before the block, at x
    // = 70, the bound must exceed the one past it, at x = 220, and stay below the time limit of
    // the default weights.
    assertEquals(0.0, bound(300, Alignment.RIGHT));
    double pastTheBlock = bound(220, Alignment.RIGHT);
    double beforeTheBlock = bound(70, Alignment.RIGHT);
    assertTrue(pastTheBlock > 0.0);
    assertTrue(beforeTheBlock > pastTheBlock, "the way round the block adds bends");
    assertTrue(beforeTheBlock < CostWeights.DEFAULT.getTimeLimit(), "going round is cheaper than crossing the block");
  }

  @Test
  void aSideThatTheTargetCandidatesDoNotAllowIsCharged() {
    preRoute(true, 0.0);
    // x = 283.5 lies 1.5 left of the target's west side at 285, so moving right enters from the
    // west. The same entrance is measured with a side cost of 0 and then 1000.
    double free = bound(283.5, Alignment.RIGHT);
    preRoute(true, 1000.0);
    double charged = bound(283.5, Alignment.RIGHT);
    assertTrue(charged > free, "entering the target from the west costs the way round to its north side");
    assertTrue(charged < 1000.0, "the way round is cheaper than the charged side");
  }
}
