package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Node2;
import app.geometry.Insets;

/**
 * Provides the same configured bounds for any item.
 */
public class GraphBoundsProvider implements ItemPositionProvider {

  /**
   * Every item gets the same Insets instance, and that instance is shared rather than copied.
   */
  private Insets graphBounds = new Insets();

  /**
   * Creates a new instance of {@link GraphBoundsProvider} for the specified graph bounds.
   *
   * @param bounds the graph bounds to be used as the reference.
   */
  public GraphBoundsProvider(@Nonnull Insets bounds) {
    setGraphBounds(bounds);
  }

  /**
   * Gets the graph bounds used as the reference.
   *
   * @return the graph bounds used as the reference.
   */
  @Nonnull
  public final Insets getGraphBounds() {
    return graphBounds;
  }

  /**
   * Sets the graph bounds used as the reference.
   *
   * @param bounds the graph bounds used as the reference.
   */
  public final void setGraphBounds(@Nonnull Insets bounds) {
    graphBounds = bounds;
  }

  @Override
  @Nonnull
  public final Insets provide(Node2 layoutOwner) {
    // layoutOwner is ignored, so any node, null included, gets the configured bounds.
    return getGraphBounds();
  }
}
