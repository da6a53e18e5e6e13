package app.view;

import app.geometry.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the path of an obstacle that other edges bridge over.
 */
public interface PathSource
{
  /**
   * The obstacle's path in world coordinates, or null when there is none in this context.
   */
  @Nullable
  Path getPath(@Nonnull RenderContext context);
}
