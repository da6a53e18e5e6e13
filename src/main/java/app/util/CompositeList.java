package app.util;

/**
 * Read-only indexed view over two lists; indices cover first, then second.
 */
final class CompositeList<T, R extends T, S extends T> implements ListEnumerable<T>, QueryIterable<T> {
	private final ListEnumerable<R> first;
	private final ListEnumerable<S> second;
	
	public CompositeList(ListEnumerable<R> first, ListEnumerable<S> second) {
		this.first = first;
		this.second = second;
	}
	
	@Override
	public final Cursor2<T> iterator2() {
		Cursor2<T> iterator1 = CollectionUtils.cursorOf(first);
		Cursor2<T> iterator2 = CollectionUtils.cursorOf(second);
		// Iterates all of first, then all of second.
		return new ConcatCursor<>(iterator1, iterator2);
	}
	
	@Override
	public final int size() {
		// combine the sizes of the two collections
		return first.size() + second.size();
	}
	
	@Override
	public final T getAt(int index) {
		// Indices past the first list shift into the second; e.g. with first size 3, index 4 reads
		// second.getAt(1). Negative indices go to first.
		if (index < first.size()) {
			// return the indexed element from the first collection
			return first.getAt(index);
		}
		// return index - first.size() element from the second collection
		return second.getAt(index-first.size());
	}
}
