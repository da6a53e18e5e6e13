/*
 * Chains two cursors, visiting every element of the first and then every element of the second. It
 * also exposes this sequence as a java.util.Iterator. The onFirst flag picks which cursor current
 * reads, and moveNext clears it the first time the first cursor reports no more elements. hasNext
 * and next share a one-step look-ahead kept in peeked and peekedHasNext, so they should not be
 * mixed with direct moveNext calls.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class ConcatCursor<T,R extends T,S extends T> implements Cursor2<T>, Iterator<T> {

  public ConcatCursor(Cursor2<R> first, Cursor2<S> second) {
    this.first = first;
    this.second = second;
  }

  private final Cursor2<R> first;
  private final Cursor2<S> second;


  @Override
  public final T current() {
    
    try {
      if (this.onFirst) {
        return this.first.current();
      }
    
    } catch(NoSuchElementException e) { throw rethrow(e);}
    
    return this.second.current();
  
  }

  @Override
  public final void dispose() {
    // Disposing the chain disposes both underlying cursors.
    this.first.dispose();
    this.second.dispose();
  }

  // true while the first cursor has not been exhausted yet
  private boolean onFirst = true;

  @Override
  public final boolean moveNext() {
    
    // Example with first [a] and second [b]: the first call yields a from first. The second call
    // finds first exhausted, clears onFirst and yields b from second. The third call returns
    // false.
    if (onFirst) {
      boolean moved = this.first.moveNext();
      try { if (moved)
      return true; } catch(NoSuchElementException e) { throw rethrow(e);}
      // After the switch the first cursor is not asked again until reset.
      this.onFirst = false;
    }

    return this.second.moveNext();
  
  }

  @Override
  public final void reset() {
    // Restores onFirst as well as rewinding both cursors, so the next pass starts again with the
    // first cursor.
    this.onFirst = true;
    this.first.reset();
    this.second.reset();
  }

  public final Object currentAny() {
    
    try {
      if (this.onFirst) {
        return this.first.current();
      }
    
    } catch(NoSuchElementException e) { throw rethrow(e);}
    
    return this.second.current();
  
  }

  private boolean peeked;
  private boolean peekedHasNext;

  @Override
  public T next() {
    
    try {
      // If hasNext has already advanced, the stored result is used instead of moving again.
      if (!this.peeked) {
        this.peeked = true;
        this.peekedHasNext = this.moveNext();
      }
    
    } catch(NoSuchElementException e) { throw rethrow(e);}
    
    try {
      if (this.peekedHasNext) {
        // Clearing the peek makes the following hasNext or next advance again.
        this.peeked = false;
        return current();
      }
    
    } catch(NoSuchElementException e) { throw rethrow(e);}
    
    throw new NoSuchElementException();

  
  }

  @Override
  public boolean hasNext() {
    
    try {
      if (!this.peeked) {
        this.peeked = true;
        this.peekedHasNext = this.moveNext();
      }
    
    } catch(NoSuchElementException e) { throw rethrow(e);}
    
    return this.peekedHasNext;
  
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  private static NoSuchElementException rethrow(NoSuchElementException it) {return it;}
}
