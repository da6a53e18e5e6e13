package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Point;

/**
 * A part of an item that the current input mode may press: its hit test, whether a press of the
 * mode at a location hits it, and the reaction to such a hit.
 */
public interface ToolHitProvider {

  @Nonnull
  HitTester2 getHitTester();

  boolean isHit(@Nonnull InputMode input, @Nonnull Point point);

  /**
   * The reaction to a press that isHit accepted for the same mode and point.
   */
  void onHit(@Nonnull InputMode input, @Nonnull Point point);
}
