package app.view;

import app.util.EventArgs;

import java.awt.event.KeyEvent;

import javax.annotation.Nonnull;

/**
 * Event arguments for an event triggered by a {@link KeyEvent}.
 */
public class KeyInput implements EventArgs {
  private final Key keyData;
  private final KeyEvent keyEvent;

  /**
   * Gets the key that triggered the event.
   */
  @Nonnull
  public Key getKeyData() {
    return keyData;
  }

  /**
   * Indicates whether the modifier <em>Alt</em> key is pressed.
   */
  public final boolean isAlt() {
    return keyEvent.isAltDown();
  }

  /**
   * Indicates whether the modifier <em>Shift</em> key is pressed.
   */
  public final boolean isShift() {
    return keyEvent.isShiftDown();
  }

  /**
   * Indicates whether the modifier <em>Ctrl</em> key is pressed.
   */
  public final boolean isControl() {
    return keyEvent.isControlDown();
  }

  public KeyInput(@Nonnull KeyEvent keyEvent) {
    this.keyEvent = keyEvent;
    // The key is read from the event once, in the constructor; the modifier getters always query
    // the stored event.
    this.keyData = Key.fromInputEvent(keyEvent);
  }

  /**
   * Gets the backing {@link KeyEvent} instance.
   */
  public KeyEvent getEvent() {
    return keyEvent;
  }

  /**
   * Indicates whether the <em>Alt Graph</em> key is pressed.
   */
  public final boolean isAltGraph() {
    return keyEvent.isAltGraphDown();
  }

  /**
   * Gets whether the Meta key is down.
   */
  public final boolean isMeta() {
    return keyEvent.isMetaDown();
  }
}
