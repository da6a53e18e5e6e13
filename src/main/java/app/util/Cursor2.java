/*
 * Cursor protocol in which moveNext advances and reports whether an element is available, current
 * reads that element, reset rewinds, and dispose comes from Disposable.
 */
package app.util;

public interface Cursor2<T> extends Disposable {

  T current();

  boolean moveNext();

  void reset();


  default <E> E[] toArray(Cursor2<T> cursor, int length, E[] array) {
    return CollectionUtils.toArray(cursor, length, array);
  }

  default Object[] toArray(Cursor2<T> cursor, int length) {
    return CollectionUtils.toArray(cursor, length);
  }

  Cursor2 EMPTY = EmptyCursor.INSTANCE;

  /**
   * Builds a ConcatCursor, which yields the elements of first and then those of second.
   */
  public static <T> Cursor2<T> concat(Cursor2<? extends T> first, Cursor2<? extends T> second) {
    return new ConcatCursor<>(first, second);
  }
}
