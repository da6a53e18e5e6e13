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
      addLast(edges[i]);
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
    addLast(e);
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

  /** Same as {@link #newIterator()}. */
  @Nonnull
  public final EdgeIterator edges() {
    return newIterator();
  }

  /** Same as {@link #newIterator()}. */
  @Nonnull
  public final EdgeIterator edgeCursor() {
    return newIterator();
  }

  /** Same as {@link #first()}. */
  @Nullable
  public final Edge firstEdge() {
    return first();
  }

/**
 * Returns the first edge of this set.
 */
  @Nullable
  public final Edge first() {
    return (Edge) peekFirstValue();

  }  // first

/**
 * Returns the last edge of this set.
 */
  @Nullable
  public final Edge last() {
    return (Edge) peekLastValue();

  }  // last

/**
 * Removes and returns the first edge of this set; this is how the set serves as a queue.
 */
  @Nullable
  public final Edge head2() {
    return (Edge) pollFirst();

  }  // head

/**
 * Returns an array containing the edges of this set.
 */
  @Nonnull
  public final Edge[] toEdgeArray() {
    // The array is sized by size(), so it is filled exactly with the edges of this set.
    return (Edge[]) super.toArray(new Edge[size()]);

  }  // toEdgeArray

  /** Takes the edge out of the set. */
  public final boolean exclude(Edge e) {
    return remove(e);
  }

  /** Puts the edge in before the given cell, or at the end where the cell is null. */
  public final ListNode insert(Edge e, @Nullable ListNode ref) {
    return insertBefore(e, ref);
  }

  /** Same as {@link #insert(Edge, ListNode)}. */
  public final ListNode insertAt(Edge e, @Nullable ListNode ref) {
    return insert(e, ref);
  }

  static class ElementIterator extends Guard.NodeCursor
      implements EdgeIterator {
    private final ElementSet owner;
    private Edge last;

    ElementIterator(ElementSet illusion) {
      super(illusion);

      this.owner = illusion;

    }  // ElementIterator

    @Override
    final public Edge next() {
      last = currentEdge();
      advance();
      return last;
    }

    @Override
    final public void remove() {
      owner.remove(last);
    }

    @Override
    final public Edge currentEdge() {
      return (Edge) current();

    }  // nextElement

    /**
     * rewind steps forward and removeCurrent steps back, each wrapping at the ends.
     */
    @Override
    final public void rewind() {
      advance();

      // After stepping off one end the iterator wraps to the other, so cycling through the set
      // never leaves it invalid.
      if (!hasNext()) {
        reset();
      }
    }  // stepBackward

    @Override
    final public void removeCurrent() {
      remove3();

      if (!hasNext()) {
        release();
      }
    }  // stepForward

  }  // ElementIterator
}  // ElementSet
