/*
 * Checks that the coarse search marks as ignored a large node around the target, which every way
 * has to cross, while a node off to the side is not ignored. A stage added to the router keeps the
 * listener of the finished search for the assertions.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class PathSolverTest {

  @Test
  void theCoarseSearchPutsANodeThatEveryWayCrossesOnTheCorridor() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 around = g.createNode();
    Node2 aside = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setSize(around, 120, 120);
    g.setSize(aside, 40, 40);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    // The 120 x 120 node shares b's centre, so b lies inside it and any route to b crosses it.
    g.setCenter(around, 300, 0);
    // The 40 x 40 node sits 200 below the line between a and b, clear of the direct way.
    g.setCenter(aside, 150, 200);
    g.createEdge(a, b);
    final Listener2[] seen = new Listener2[1];
    Settings router = new Settings((Layouter) null) {
      @Override
      protected List<SearchStage> createStages() {
        List<SearchStage> stages = super.createStages();
        stages.add(new SearchStage() {
          @Override
          protected void onFinish(SearchState state) {
            // With one edge there is one search, so this keeps its listener.
            seen[0] = state.getListener();
          }
        });
        return stages;
      }
    };
    router.setMinNodeEdgeDistance(0.0);

    router.layout(g);

    assertTrue(seen[0].isIgnored(Collections.singletonList(around)), "the target lies inside it");
    assertFalse(seen[0].isIgnored(Collections.singletonList(aside)));
  }
}
