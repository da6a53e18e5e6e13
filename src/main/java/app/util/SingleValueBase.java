/*
 * Read-only list of exactly one element, which may be null. size is always 1, getAt accepts only
 * index 0, and both iterator2 and iterator create a fresh SingleIterator over the value.
 */
package app.util;

import java.util.Iterator;

@Deprecated
@Marker
public class SingleValueBase<T> implements ListEnumerable<T>, QueryIterable<T> {

  public SingleValueBase(T value) {
    this.value = value;
  }

  /**
   * Being protected and final, the value can be read by subclasses but never replaced.
   */
  protected final T value;


  @Override
  public final Cursor2<T> iterator2() {
    return new SingleIterator<>(this.value);
  }

  @Override
  public final int size() {
    return 1;
  }

  @Override
  public T getAt(int index) {
    
    try {
      // Any index other than 0, such as 1 or -1, throws IndexOutOfBoundsException.
      if (index != 0) 
      throw new IndexOutOfBoundsException();
    
    } catch(IndexOutOfBoundsException e) { throw rethrow(e);}
    
    return this.value;
  
  }

  @Override
  public Iterator<T> iterator() {
    return new SingleIterator<>(this.value);
  }

  private static IndexOutOfBoundsException rethrow(IndexOutOfBoundsException it) {return it;}
}
