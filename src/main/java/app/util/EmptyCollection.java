/*
 * A collection that is always empty: adding throws, while remove, clear and copyTo do nothing, and
 * every query reports no elements. EMPTY is one shared raw instance usable for any element type.
 */
package app.util;

import java.util.stream.Stream;

final class EmptyCollection<T> implements CursorCollection<T> {
	public static final CursorCollection EMPTY = new EmptyCollection<>();
	@Override
	public final boolean add(T item) {
		throw new UnsupportedOperationException("This is an empty collection.");
	}
	@Override
	public final void clear() {
		// never throws
	}
	@Override
	public final boolean contains(Object item) {
		return false;
	}
	public final void copyTo(T[] items, int index) {
		// never throws
	}
	@Override
	public final boolean remove(Object item) {
		return false;
	}
	@Override
	public final int size() {
		return 0;
	}
	public final boolean isReadOnly() {
		return true;
	}
	@Override
	public final Cursor2<T> iterator2() {
		return Cursor2.EMPTY;
	}
	@Override
	public Stream<T> stream() {
		return Stream.empty();
	}
	@Override
	public Stream<T> parallelStream() {
		return Stream.empty();
	}
}
