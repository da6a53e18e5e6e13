package app.view;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A callback registered with a painter: it is told when the painter is flushed from the render
 * tree, and answers the painter to keep (null when the painter is gone).
 */
public interface Renderable
{
  /**
   * @param context the render context of the flush
   * @param painter the painter the callback was registered with
   * @param dispose true when the painter is removed for good, false when it may be reused
   * @return the painter to keep, or null when it is disposed
   */
  @Nullable
  Painter dispose(@Nonnull RenderContext context, @Nonnull Painter painter, boolean dispose);
}
