package app.graph2;

import javax.annotation.Nullable;

/**
 * Thrown when a graph does not meet what an algorithm needs of it.
 */
public class LayoutException extends GraphException {

  public LayoutException(@Nullable String message) {
    super(message);
  }

  public LayoutException() {
    // Uses an empty message rather than null.
    this("");
  }
}
