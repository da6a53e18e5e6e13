package app.view;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates and refreshes painters; both methods may return null.
 */
public interface Brush
{
  /**
   * Creates a new painter
   *
   * @param rc
   * @return
   */
  @Nullable
  Painter createNode(@Nonnull
  RenderContext rc);

  /**
   * Updates a painter
   *
   * @param rc
   * @param node The painter to be updated
   *
   * @return
   */
  @Nullable
  Painter updateNode(@Nonnull
  RenderContext rc,
                     @Nullable
                     Painter node);
}
