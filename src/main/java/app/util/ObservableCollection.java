/*
 * Wraps a Collection and raises per-item events through three listener chains: added, removed and
 * changed. add, remove and clear update the backing collection and then fire the matching chain
 * with an ItemEvent for each item. touch lets callers report an in-place change to an item already
 * present. Handlers are merged into or taken out of each chain with ArrayUtil and
 * ListenerChain.of. Edits made directly on getCollection raise no events.
 */
package app.util;

import app.util.ChangeListener.ListenerChain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class ObservableCollection<T> implements ChangeObservable<T>, CursorCollection<T> {

	private final Collection<T> items;

	public ObservableCollection() {
		this(new ArrayList<>());
	}
	
	public ObservableCollection(@Nonnull final Collection<T> items) {

		// The given collection is stored as the backing store, and getCollection returns this same
		// instance.
		this.items = items;
	}

	@Nonnull
	public final Collection<T> getCollection() {

		return items;
	}

	public final void touch(final T item) {

		// The changed event fires only for items that contains reports, which uses the
		// collection's own equality.
		if (items.contains(item)) {

			fireChanged(item);
		}
	}

	protected void fireChanged(final T what) {

		// A null chain means no handler is registered; each chain field stays null until the first
		// handler is added.
		if (changeListeners != null) {

			changeListeners.onChanged(this, new ItemEvent<T>(what));
		}
	}

	protected void fireRemoved(final T what) {
		
		if(removedListeners!=null){
			
			removedListeners.onChanged(this, new ItemEvent<T>(what));
		}
	}

	protected void fireAdded(final T what) {

		if (addedListeners != null) {

			addedListeners.onChanged(this, new ItemEvent<T>(what));
		}
	}

	@Override
	public final void addItemAddedHandler(@Nonnull final ChangeListener<ItemEvent<T>> listener) {

		// ListenerChain.of wraps a plain listener in a chain so that ArrayUtil can merge it, and
		// passes an existing chain through unchanged.
		addedListeners = ArrayUtil.add(addedListeners, ListenerChain.of(listener));
	}

	@Override
	public final void removeItemAddedHandler(@Nonnull final ChangeListener<ItemEvent<T>> listener) {

		addedListeners = ArrayUtil.remove(addedListeners, ListenerChain.of(listener));
	}

	@Override
	public final void addItemRemovedHandler(@Nonnull final ChangeListener<ItemEvent<T>> listener) {

		removedListeners = ArrayUtil.add(removedListeners, ListenerChain.of(listener));
	}

	@Override
	public final void removeItemRemovedHandler(@Nonnull final ChangeListener<ItemEvent<T>> listener) {

		removedListeners = ArrayUtil.remove(removedListeners, ListenerChain.of(listener));
	}

	@Override
	public final void addItemChangedHandler(@Nonnull final ChangeListener<ItemEvent<T>> listener) {

		changeListeners = ArrayUtil.add(changeListeners, ListenerChain.of(listener));
	}
	
	@Override
	public final void removeItemChangedHandler(@Nonnull final ChangeListener<ItemEvent<T>> listener) {

		changeListeners = ArrayUtil.remove(changeListeners, ListenerChain.of(listener));
	}

	@Override
	public boolean add(final T item) {

		final boolean r = items.add(item);

		// The added event is raised whatever add returns, so a collection that refused the item
		// still reports it.
		fireAdded(item);

		return r;
	}

	@Override
	public void clear() {
		
		// removes the items one at a time so every removal is reported
		if(items instanceof ArrayList){
			
			final ArrayList<T> list=(ArrayList<T>)items;
			
			// Working from the end removes the last element each time, so the ArrayList never
			// shifts the remaining ones. Listeners therefore see removals in reverse order.
			for(int i=list.size()-1;i>=0;--i){
				
				final T item=list.get(i);
				
				list.remove(i);
				
				fireRemoved(item);
			}
			
			return;
		}
		
		if(items instanceof LinkedList){
			
			final LinkedList<T> list=(LinkedList<T>)items;
			
			while(list.size()>0){
				
				final T item=list.getFirst();
				
				// remove(Object) takes out the first element equal to item, and the head is always
				// that first match.
				list.remove(item);
				
				fireRemoved(item);
			}
			
			return;
		}
		
		if(items instanceof ObservableLinkedList){
			
			final ObservableLinkedList<T> list=(ObservableLinkedList<T>)items;
			
			while(list.size()>0){
				
				final Node2<T> node=list.headNode();
				
				// Unlinking the head node directly avoids a search by equality. The value is read
				// from the node after it is unlinked.
				list.unlink(node);
				
				fireRemoved(node.getValue());
			}
			
			return;
		}
		
		// Other collections are first copied into an array, so elements are never removed while
		// the collection is being iterated. With duplicates, each array entry removes one equal
		// element.
		@SuppressWarnings("unchecked")
		final T[] buffer=(T[])new Object[items.size()];		
		
		CollectionUtils.copyTo(items,buffer,0);
		
		for(int i=0;i<buffer.length;++i){
			
			final T item=buffer[i];
			
			items.remove(item);
			
			fireRemoved(item);
		}
	}

	@Override
	public boolean contains(final Object item) {

		return items.contains(item);
	}
	
	public final void copyTo(final T[] buffer,final int arrayIndex) {
		
		CollectionUtils.copyTo(items,buffer,arrayIndex);		
	}

	@Override
	public boolean remove(final Object item) {
				
		final boolean removed = items.remove(item);
		
		if (removed) {

			// remove accepts any Object, but the cast is reached only after the backing collection
			// removed the item.
			@SuppressWarnings("unchecked")
			final T value = (T) item;
			
			fireRemoved(value);
		}

		return removed;
	}

	@Override
	public final int size() {

		return items.size();
	}
	
	@Override
	public final Cursor2<T> iterator2() {

		return CollectionUtils.cursorOf(items);
	}
	
	private ListenerChain<ItemEvent<T>> addedListeners;
	private ListenerChain<ItemEvent<T>> removedListeners;
	private ListenerChain<ItemEvent<T>> changeListeners;

	@Override
	public String toString() {

		return "DefaultObservableCollection[" + items + "]";
	}

	@Override
	public Stream<T> stream() {

		return items.stream();
	}

	@Override
	public Stream<T> parallelStream() {

		return items.parallelStream();
	}
}
