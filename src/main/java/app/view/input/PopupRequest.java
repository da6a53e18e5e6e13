package app.view.input;

/**
 * The outcome of asking a {@link PopupMenuInputMode} for its menu: handled when the mode has dealt
 * with the request without the menu being shown (not allowed there, or nothing to show).
 */
final class PopupRequest {

  /**
   * Starts false: a request counts as not handled until the mode says otherwise.
   */
  private boolean handled;

  void setHandled(boolean value) {
    this.handled = value;
  }

  boolean isHandled() {
    return handled;
  }
}
