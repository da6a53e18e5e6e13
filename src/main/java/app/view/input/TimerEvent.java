package app.view.input;

import app.util.EventArgs;

/**
 * The event that a timer of a state machine input mode sends to its state machine when it fires:
 * the key the timer was started under.
 */
final class TimerEvent implements EventArgs {
  /**
   * Stays 0 until setKey is called.
   */
  private int key;

  public int getKey() {
    return key;
  }

  public void setKey(int key) {
    this.key = key;
  }
}
