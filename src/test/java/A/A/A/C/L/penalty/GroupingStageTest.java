package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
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

  @Test
  void edgesOfOneSourceAndGroupShareTheirBendPenaltyAndTheirFoundWays() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 s = g.createNode();
    Node2 t1 = g.createNode();
    Node2 t2 = g.createNode();
    Node2 t3 = g.createNode();
    g.setCenter(t1, 0, 200);
    g.setCenter(t2, 100, 200);
    g.setCenter(t3, -100, 200);
    final Edge first = g.createEdge(s, t1);
    final Edge second = g.createEdge(s, t2);
    final Edge alone = g.createEdge(s, t3);
    g.addDataProvider(Keys.SOURCE_GROUP_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return edge == alone ? null : "bus";
      }
    });
    final NodeState steep = new NodeState();
    steep.setBendPenalty(9.0);
    g.addDataProvider(Settings.EDGE_LAYOUT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return edge == second ? steep : null;
      }
    });
    Settings settings = new Settings((Layouter) null);
    Engine engine = new Engine(g, settings.getEdgeLayoutDescriptor(), g.createEdgeMap(), false);
    settings.setActiveContext(engine);
    SearchContext context = new SearchContext(g, new CollisionIndex(g), settings);
    // the way found for the first edge: down out of the source through two cells
    Expansion start = new Expansion(new Constraint(-15, 15, 15, 45));
    Expansion step = new Expansion(new Constraint(-15, 45, 15, 75));
    step.setPrevious(start);
    step.setAlignment(Alignment.DOWN);
    step.setDomain(new Domain(-15, 15, 45, true));
    PathCache store = new PathCache(context);
    store.putDirect(first, new Bucket(Arrays.<Object>asList(start, step), 30.0));
    SearchState search = new SearchState(second, new PathNode(g.getBounds(s), s), new PathNode(g.getBounds(t2), t2),
        engine, settings.lookupLayout(second), new ArrayList<>(), new ArrayList<>());
    search.setRegistry(store);

    GroupingStage stage = new GroupingStage();
    stage.setContext(context);
    stage.setState(search);
    stage.onEnter(search);

    assertEquals(9.0, settings.lookupLayout(first).getBendPenalty());
    assertEquals(9.0, settings.lookupLayout(second).getBendPenalty());
    assertEquals(5.0, settings.lookupLayout(alone).getBendPenalty());
    List<Object> offered = new ArrayList<>();
    stage.collectItems(offered);
    assertEquals(Collections.singletonList(step), offered);
    Expansion elsewhere = new Expansion(new Constraint(15, 45, 45, 75));
    elsewhere.setDomain(new Domain(45, 75, 15, false));
    assertEquals(0.0, stage.computePenalty(step));
    assertEquals(settings.getEdgeLayoutDescriptor().getPenaltySettings().getGoalRadius(), stage.computePenalty(elsewhere));
  }
}
