package app.layout2;

import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Graph;

/**
 * The adapter for a copied graph: after each step it writes the engine's positions into the copy,
 * so that a commit of the copy (ForceDirectedLayout.execute) hands the current layout on.
 */
class KeyConstants extends DefaultAdapter {
  private final LayoutEngine engine;

  KeyConstants(LayoutEngine engine) {
    this.engine = engine;
  }

  @Override
  void update(Graph graph) {
    for (Node2 n : graph.getNodeArray()) {
      Point p = engine.getPosition(n);
      // Nodes the run holds no state for keep their current centers in the copy.
      if (p != null) {
        graph.setCenter(n, p.getX(), p.getY());
      }
    }
  }
}
