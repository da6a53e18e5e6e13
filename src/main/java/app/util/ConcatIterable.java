/*
 * Lazy concatenation of two Iterables. Each iterator2 call builds a fresh ConcatCursor over
 * cursors of both sources, and iterator adapts that cursor to java.util.Iterator. Every traversal
 * therefore starts again at the beginning of the first source.
 */
package app.util;

import java.util.Iterator;

final class ConcatIterable<T,R extends T,S extends T> implements QueryIterable<T> {

  public ConcatIterable(Iterable<R> first, Iterable<S> second) {
    this.first = first;
    this.second = second;
  }

  private final Iterable<R> first;
  private final Iterable<S> second;


  @Override
  public final Cursor2<T> iterator2() {
    return new ConcatCursor<>(CollectionUtils.cursorOf(this.first), CollectionUtils.cursorOf(this.second));
  }

  @Override
  public Iterator<T> iterator() {
    return Views.asIterator(this.iterator2());
  }

}
