/*
 * An iterable with no elements that serves both iteration styles from shared empty cursors and
 * iterators.
 */
package app.util;

import java.util.Collections;
import java.util.Iterator;

final class EmptyEnumerable<T> implements QueryIterable<T> {
	public static final QueryIterable EMPTY = new EmptyEnumerable<>();
	@Override public final Cursor2<T> iterator2() {
		return Cursor2.EMPTY;
	}
	@Override public Iterator<T> iterator() {
		return Collections.emptyIterator();
	}
}
