/*
 * Checks that MinEdgeDistancePenalty charges moves that run beside an earlier route. Two edges 40
 * apart must both pass a tall block, and the edge comparator makes the first one route first. A
 * subclass of the penalty records every charge under its search state's context, which the
 * assertions look up by edge.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MinEdgeDistancePenaltyTest {

  @Test
  void movesBesideAnEarlierRouteAreChargedTheMinimumEdgeDistance() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 d = g.createNode();
    Node2 block = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    g.setCenter(c, 0, 40);
    g.setCenter(d, 300, 40);
    g.setSize(block, 40, 200);
    g.setCenter(block, 150, 20);
    Edge first = g.createEdge(a, b);
    Edge second = g.createEdge(c, d);
    // The charges for each context, in the order they were computed.
    Map<Object, List<Double>> charges = new HashMap<>();
    Settings router = new Settings((Layouter) null) {
      @Override
      protected List<SearchStage> createStages() {
        List<SearchStage> stages = super.createStages();
        stages.add(new MinEdgeDistancePenalty() {
          @Override
          protected double computeValue(Expansion expansion, Constraint target, Domain domain, LaneLink link,
                                        double distance) {
            double charge = super.computeValue(expansion, target, domain, link, distance);
            charges.computeIfAbsent(getState().getContext(), k -> new ArrayList<>()).add(charge);
            return charge;
          }
        });
        return stages;
      }
    };
    // The comparator puts first ahead of every other edge and leaves all other pairs tied.
    router.setEdgeComparator((x, y) -> x == first ? -1 : y == first ? 1 : 0);

    router.layout(g);

    // Every charge made while first is routed must be zero, and second must be charged exactly the
    // side margin of the penalty settings at least once.
    double margin = router.getEdgeLayoutDescriptor().getPenaltySettings().getSideMargin();
    assertTrue(charges.get(first).stream().allMatch(charge -> charge == 0.0), "no route lies in the cells yet");
    assertTrue(charges.get(second).contains(margin), charges.get(second).toString());
  }
}
