package app.graph.style.node;

import app.util.Copyable;

import javax.annotation.Nonnull;

/**
 * A node style that provides the {@link RenderState} used to create its visuals.
 *
 */
public interface NodeStyle extends Copyable {

  /**
   * Never null; ShapeVisual2 calls createBrush on it without a check.
   */
  @Nonnull
  RenderState getViewState();

}
