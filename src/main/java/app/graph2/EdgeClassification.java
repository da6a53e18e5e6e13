package app.graph2;

import javax.annotation.Nonnull;

/**
 * A function that gives each edge a class, a small number: the reader's int value for the edge.
 */
public abstract class EdgeClassification extends DefaultReader {

  /** The class of the edge. */
  public int getClass(@Nonnull Edge e) {
    // This overloads Object.getClass(), so called with no argument it still returns the runtime
    // class.
    return readInt(e);
  }
}
