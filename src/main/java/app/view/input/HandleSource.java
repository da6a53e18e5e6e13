package app.view.input;

import javax.annotation.Nonnull;

/**
 * Hands out the handles of an item for a tool context.
 */
public interface HandleSource {

  /**
   * Must not return null; an item without handles gives an empty iterable.
   */
  @Nonnull
  Iterable<Handle> getHandles(@Nonnull ToolContext context);
}
