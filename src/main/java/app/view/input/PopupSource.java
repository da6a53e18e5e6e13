package app.view.input;

/**
 * What asked for a popup menu: the pointer (its popup trigger) or the keyboard (the menu key).
 */
public enum PopupSource {
  /**
   * A request carries exactly one of these values.
   */
  MOUSE,
  KEYBOARD
}
