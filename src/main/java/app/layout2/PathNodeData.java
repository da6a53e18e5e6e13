package app.layout2;

import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Graph;

/**
 * The handles of the interactive force layout that hand the engine's positions to the graph
 * while the layout runs.
 */
final class PathNodeData {
  private PathNodeData() {
  }

  /**
   * Writes the engine's positions to the graph at once.
   */
  static final class ResizeHandle {
    private final LayoutEngine engine;
    private final Graph graph;

    ResizeHandle(LayoutEngine engine, Graph graph) {
      this.engine = engine;
      this.graph = graph;
    }

    void perform() {
      // The engine lock keeps the loop's tasks and adapter update out while positions are copied.
      synchronized (engine) {
        new KeyConstants(engine).update(graph);
      }
    }
  }

  /**
   * Moves the graph's nodes part of the way toward the engine's positions.
   */
  static final class Spec {
    private final LayoutEngine engine;
    private final Graph graph;

    Spec(LayoutEngine engine, Graph graph) {
      this.engine = engine;
      this.graph = graph;
    }

    /**
     * Moves each node by the factor's share of its distance to the engine's position, at most
     * maxMove, and returns the longest move.
     */
    double compute(double maxMove, double factor) {
      double longest = 0;
      synchronized (engine) {
        for (Node2 n : graph.getNodeArray()) {
          Point p = engine.getPosition(n);
          // Nodes without state in the run are left where they are.
          if (p == null) {
            continue;
          }
          double dx = p.getX() - graph.getCenterX(n);
          double dy = p.getY() - graph.getCenterY(n);
          double d = Math.sqrt(dx * dx + dy * dy);
          // Distance 40 with factor 0.25 and maxMove 5 gives 5; with factor 0.1 it gives 4.
          double move = Math.min(maxMove, d * factor);
          // A node already at its position gives 0 here, which also keeps the division by d from
          // running with d = 0.
          if (move > 0) {
            graph.setCenter(n, graph.getCenterX(n) + dx / d * move, graph.getCenterY(n) + dy / d * move);
            longest = Math.max(longest, move);
          }
        }
      }
      // 0 when no node moved.
      return longest;
    }
  }
}
