package app.view;

import javax.annotation.Nonnull;

/**
 * Implementations receive a painter together with the renderable it draws; neither may be null.
 */
interface NodeAcceptor {
  /**
   * Accepts the given painter together with its associated renderable.
   *
   * @param painter  The {@link Painter} instance.
   * @param userData The renderable associated with the painter.
   */
  void accept(@Nonnull Painter painter, @Nonnull Renderable userData);
}
