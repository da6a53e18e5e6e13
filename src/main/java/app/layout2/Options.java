package app.layout2;

/**
 * Base of the modules that configure a LayoutPipeline. The base adds nothing; subclasses add
 * their forces and stages in install and call it first.
 */
abstract class Options implements PipelineModule {
  /**
   * Adds nothing, so a subclass's call to super.install changes nothing.
   */
  @Override
  public void install(LayoutPipeline pipeline) {
  }
}
