package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Point;

/**
 * An item's part that reacts to clicks: its hit test tells where it takes a click, and the click
 * is handed to it at the clicked world location.
 */
public interface ClickHandler {

  @Nonnull
  HitTester2 getHandler();

  /**
   * The location is in world coordinates, where the hit test found the click.
   */
  void dispatchEvent(@Nonnull ToolContext context, @Nonnull Point location);
}
