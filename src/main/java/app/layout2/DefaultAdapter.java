package app.layout2;

import app.layout.Graph;

/**
 * How the interactive force layout hands its positions to the graph while it runs. By default it
 * hands on nothing during the run: the graph takes the positions when the run ends, or when the
 * layout is asked for them (ForceDirectedLayout.step).
 */
class DefaultAdapter {
  /**
   * Called by the engine after each step, under the engine's lock.
   */
  void update(Graph graph) {
  }
}
