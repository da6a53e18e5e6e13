package app.layout2;

/**
 * A part of the configuration of a LayoutPipeline: it adds its forces and stages when installed.
 */
interface PipelineModule {
  /**
   * Adds this module's forces and stages to the given pipeline.
   */
  void install(LayoutPipeline pipeline);
}
