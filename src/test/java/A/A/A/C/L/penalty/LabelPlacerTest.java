/*
 * Checks where LabelPlacer puts the shared point of a node's edges. A stage added to the router
 * builds a NetworkLabel over the hub's edges and runs the placer once while routing goes on. The
 * point must lie well to the right of the hub and within its height, on the side toward the far
 * node.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Rect;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;

import java.util.List;

import org.junit.jupiter.api.Test;

class LabelPlacerTest {

  /** Runs the placer for the hub's edges from a stage, once, while the router routes the graph. */
  private static Point placeDuringRouting(LayeredGraphImpl g, Node2 hub, Edge... edges) {
    // One-element arrays let the anonymous stage hand back the placed point and record that it has
    // already run.
    Point[] placed = new Point[1];
    boolean[] ran = new boolean[1];
    Settings router = new Settings((Layouter) null) {
      @Override
      protected List<SearchStage> createStages() {
        List<SearchStage> stages = super.createStages();
        stages.add(new SearchStage() {
          @Override
          protected void onFinish(SearchState state) {
            // The flag limits the placement to the first onFinish call.
            if (!ran[0]) {
              ran[0] = true;
              Engine engine = getContext().getEngine();
              LabelPlacer placer = new LabelPlacer(g, getContext().getModel(), getContext().getConfig());
              NetworkLabel path = new NetworkLabel(hub, new ElementSet(edges), false, true, "key", engine);
              // The path is added to the engine before place is called, and the placer is removed
              // from the graph right after.
              engine.addPath(path);
              placed[0] = placer.place(path, g, engine, 0.0);
              placer.remove(g);
            }
          }
        });
        return stages;
      }
    };
    router.layout(g);
    return placed[0];
  }

  private static Node2 node(LayeredGraphImpl g, double x, double y) {
    Node2 n = g.createNode();
    g.setSize(n, 30, 30);
    g.setCenter(n, x, y);
    return n;
  }

  @Test
  void theSharedPointOfANodesEdgesLiesBesideTheNodeWhereTheirRoutesLeaveIt() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 hub = node(g, 0, 0);
    Node2 far = node(g, 300, 0);
    // two edges, so that each is searched: an iterator advanced twice a turn left the second out
    Edge first = g.createEdge(hub, far);
    Edge second = g.createEdge(hub, far);

    Point p = placeDuringRouting(g, hub, first, second);

    Rect box = g.getBounds(hub);
    // The hub spans -15..15 on both axes, so the point must lie right of x = 15 + 50 = 65 and
    // between y = -15 and 15.
    assertTrue(p.getX() > box.getMaxX() + 50, p.toString());
    assertTrue(p.getY() >= box.getMinY() && p.getY() <= box.getMaxY(), p.toString());
  }
}
