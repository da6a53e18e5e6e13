package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Point;

public interface PointerRecognizer {

  /**
   * Gets the hit tester of this recognizer.
   */
  HitTester2 getPolicy();

  /**
   * Handles a gesture at the given location.
   * @param tool the input context
   * @param currentLocation the current pointer location
   */
  void onGesture(ToolContext tool, @Nonnull Point currentLocation);

}
