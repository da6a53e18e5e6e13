/*
 * A cursor and iterator over nothing: moveNext and hasNext return false, current and next throw,
 * and reset and dispose do nothing. INSTANCE is one shared raw instance.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class EmptyCursor<T> implements Cursor2<T>, Iterator<T> {
	public static final Cursor2 INSTANCE = new EmptyCursor<>();

	@Override
	public final T current() {
		throw new IllegalStateException();
	}

	@Override
	public final void dispose() {
	}

	@Override
	public final boolean moveNext() {
		return false;
	}

	@Override
	public final void reset() {
	}

	@Override
	public T next() {
		throw new NoSuchElementException();
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
