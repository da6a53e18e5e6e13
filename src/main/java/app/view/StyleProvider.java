package app.view;

import app.util.Attributes;


import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides dynamic styles for items.
 */
public interface StyleProvider {

  /**
   * Asks for a style for the given item.
   * 
   * @param viewport the current viewport
   * @param group the canvas object group to generate the style for
   * @param tag the user object of the style, i.e. the item
   */
  @Nullable
  @Attributes(nullable = false, required = true)
  CanvasObject createStyle(@Nonnull Viewport viewport, @Nonnull CanvasObjectGroup group, @Nullable Object tag);
}
