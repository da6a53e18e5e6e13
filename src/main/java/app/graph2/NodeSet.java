/*
 * Wraps a raw HashSet of arbitrary objects, so membership follows the elements' equals and
 * hashCode, and null is allowed as an element.
 */
package app.graph2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@app.util.Marker
public final class NodeSet {

	private HashSet items;

	public NodeSet() {
		items = new HashSet();
	}

	public NodeSet(int initialCapacity) {
		items = new HashSet(initialCapacity);
	}

	@SuppressWarnings("unchecked")
	public NodeSet(@Nonnull Iterable list) {
		int[] guard = Guard.getGuard();

		// A Collection is copied in one step, and the constructor returns when the guard is set.
		// Any other Iterable, or a Collection when the guard is null, is added element by element.
		if (list instanceof Collection) {
			items = new HashSet((Collection) list);
			if (guard != null) return;
		}

		items = new HashSet();
		list.forEach(items::add);
	}

	@SuppressWarnings("unchecked")
	public NodeSet(@Nonnull NodeSet set) {
		items = new HashSet(set.items);
	}

	public final int size() {
		return items.size();
	}

	public final void clear() {
		items.clear();
	}

	public final void remove(@Nullable Object item) {
		items.remove(item);
	}

	@SuppressWarnings("unchecked")
	public final void add(@Nullable Object item) {
		items.add(item);
	}

	public final boolean contains(@Nullable Object item) {
		return items.contains(item);
	}

	@Nonnull
	public final Iterator iterator() {
		return items.iterator();
	}

	@SuppressWarnings("unchecked")
	public final void addAll(@Nonnull NodeSet set) {
		items.addAll(set.items);
	}
}
