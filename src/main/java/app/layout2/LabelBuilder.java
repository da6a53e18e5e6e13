package app.layout2;

import app.layout.Graph;

/**
 * A handler that a LayoutPipeline runs on the source graph before and after each layout.
 */
interface LabelBuilder {
  /**
   * Runs on the source graph before the pipeline lays it out.
   */
  void beforeLayout(Graph graph);

  /**
   * Runs on the same graph once the layout has ended.
   */
  void afterLayout(Graph graph);
}
