package app.view.input;

/**
 * A flag that turns on once the work it waits for has run: a {@link ReadyFlagSetter} run by that
 * work sets it, and a {@link BindingHandler} is handed the tracker with a label change.
 */
public class ReadyTracker {

  /**
   * The flag starts false and is package-private, so only code in this package can set it.
   */
  boolean ready;
}
