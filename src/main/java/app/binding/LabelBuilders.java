package app.binding;

import app.flow.FlowSupport;

import javax.annotation.Nonnull;

/**
 * Provides a factory method for {@link FlowSupport}.
 */
public final class LabelBuilders {

  private LabelBuilders()
  {
  }

  /**
   * Returns a new {@link FlowSupport} for the given graph.
   *
   */
  @Nonnull
  public static final FlowSupport createSupport(@Nonnull Graph graph)
  {

    // Each call returns a new instance bound to the given graph.
    return new FlowSupport(graph);
  }

}
