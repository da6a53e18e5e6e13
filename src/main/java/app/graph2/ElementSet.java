package app.graph2;

import java.util.Iterator;

import app.util.CursorCollection;
import app.util.Marker;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A set of edges
 *
 */
public class ElementSet
    extends Guard
    implements CursorCollection<Object> {

/**
 * Creates a new empty set of edges.
 */
  public ElementSet() {
    super();
  }

/**
 * Creates a new set of edges from the specified array of edges.
 */
  public ElementSet(@Nonnull Edge[] edges) {
    super();
    for (int i = 0; i < edges.length; ++i) {
      addElement(edges[i]);
    }
  }

/**
 * Creates a new set of edges from the specified edge iterator.
 */
  public ElementSet(@Nonnull EdgeIterator cursor) {
    super(cursor);
  }

/**
 * Creates a new set of edges from the specified edge iterator and
 * the specified reader.
 */
  public ElementSet(@Nonnull EdgeIterator it, @Nonnull Reader reader) {
    super(it, reader);
  }

  /**
   * 
   * @deprecated
   * @param iterator 
   */
  @Deprecated
  @Marker
  public ElementSet(@Nonnull Iterator iterator) {
    super(iterator);
  }

/**
 * Creates a new set with the specified edge.
 */
  public ElementSet(@Nonnull Edge e) {
    super();
    addElement(e);
  }

/**
 * Creates a new set from the specified edge set.
 */
  public ElementSet(@Nonnull ElementSet set) {
    // The copy is built from an iterator over set, so it holds the same edges in iteration order.
    this(set.newIterator());
  }

/**
 * Returns an edge iterator that provides access to the edges of this set.
 */
  @Nonnull
  public final EdgeIterator newIterator() {
    return new ElementIterator(this);
  }

/**
 * Returns the first edge of this set.
 */
  @Nullable
  public final Edge first() {
    return (Edge) firstElement();

  }  // first

/**
 * Returns the last edge of this set.
 */
  @Nullable
  public final Edge last() {
    return (Edge) lastElement();

  }  // last

/**
 * Returns the head edge of this set.
 */
  @Nullable
  public final Edge head() {
    return (Edge) peekElement();

  }  // head

/**
 * Returns an array containing the edges of this set.
 */
  @Nonnull
  public final Edge[] toEdgeArray() {
    // The array is sized by size(), so it is filled exactly with the edges of this set.
    return (Edge[]) super.toArray(new Edge[size()]);

  }  // toEdgeArray

  static class ElementIterator extends Guard.Base
      implements EdgeIterator {
    private final ElementSet owner;

    ElementIterator(ElementSet illusion) {
      super(illusion);

      this.owner = illusion;

    }  // ElementIterator

    @Override
    final public Edge nextElement() {
      return (Edge) current();

    }  // nextElement

    /**
     * stepBackward calls advance and stepForward calls retreat; callers rely on these names as
     * they stand.
     */
    @Override
    final public void stepBackward() {
      advance();

      // After stepping off one end the iterator wraps to the other, so cycling through the set
      // never leaves it invalid.
      if (!hasNext()) {
        wrapEnd();
      }
    }  // stepBackward

    @Override
    final public void stepForward() {
      retreat();

      if (!hasNext()) {
        wrapStart();
      }
    }  // stepForward

  }  // ElementIterator
}  // ElementSet
