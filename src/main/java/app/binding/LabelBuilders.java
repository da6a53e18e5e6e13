package app.binding;

import app.flow.GraphAnalyzer;

import javax.annotation.Nonnull;

/**
 * Provides a factory method for {@link GraphAnalyzer}.
 */
public final class LabelBuilders {

  private LabelBuilders()
  {
  }

  /**
   * Returns a new {@link GraphAnalyzer} for the given graph.
   *
   */
  @Nonnull
  public static final GraphAnalyzer createSupport(@Nonnull Graph graph)
  {

    // Each call returns a new instance bound to the given graph.
    return new GraphAnalyzer(graph);
  }

}
