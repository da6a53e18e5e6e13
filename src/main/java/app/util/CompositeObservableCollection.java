/*
 * Merges two observable collections into one Collection of their common supertype. The constructor
 * subscribes six ListenerChain listeners to the sources, one per source and event kind, each
 * tagged with an interned key. When a source fires, the listener uses that key to choose a raise
 * method, which rewraps the value in an ItemEvent of T and forwards it to this object's own
 * subscribers, with this object as sender. Size, membership, iteration and streams consult
 * collection1 before collection2, and dispose detaches from the sources by building matching
 * chains again.
 */
package app.util;

import app.util.ChangeListener.ListenerChain;

import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Read-only view of two observable collections that forwards their item events.
 * @param <T> the common element type
 * @param <R> the element type of the first collection
 * @param <S> the element type of the second collection
 */
class CompositeObservableCollection<T, R extends T, S extends T> implements Disposable, ChangeObservable<T>, CursorCollection<T> {

	/**
	 * Element classes used only by contains, to test whether an item could belong to each source
	 * before asking that source.
	 */
	private final Class<R> type1;
	private final Class<S> type2;
	private final ChangeObservable<R> collection1;
	private final ChangeObservable<S> collection2;

	/**
	 * Builds a listener for collection1; the key both identifies the chain for later removal and
	 * selects which raise method runs.
	 */
	static <T, R extends T, S extends T> ListenerChain<ItemEvent<R>> createCollection1Handler(CompositeObservableCollection<T, R, S> owner, Symbol key) {
		return new ListenerChain<ItemEvent<R>> (
				owner,
				key,
				new ChangeListener<ItemEvent<R>>() {
					@Override public void onChanged(Object sender, ItemEvent<R> event) {
						// Keys are compared by identity, so only the interned constants below are
						// matched; any other key throws when an event arrives, not when the chain
						// is built.
						if		(key == collection1ItemChangedKey)	owner.raiseCollection1ItemChanged(sender, event);
						else if	(key == collection1ItemRemovedKey)	owner.raiseCollection1ItemRemoved(sender, event);
						else if	(key == collection1ItemAddedKey)	owner.raiseCollection1ItemAdded(sender, event);
						else										throw new IllegalArgumentException();
					}
				}
			);
	}

	/**
	 * Mirror of the collection1 factory, dispatching to the collection2 raise methods.
	 */
	static <T, R extends T, S extends T> ListenerChain<ItemEvent<S>> createCollection2Handler(CompositeObservableCollection<T, R, S> owner, Symbol key) {
		return new ListenerChain<>(
				owner,
				key,
				new ChangeListener<ItemEvent<S>>() {
					@Override public void onChanged(Object sender, ItemEvent<S> event) {
						if		(key == collection2ItemChangedKey)	owner.raiseCollection2ItemChanged(sender, event);
						else if	(key == collection2ItemRemovedKey)	owner.raiseCollection2ItemRemoved(sender, event);
						else if	(key == collection2ItemAddedKey)	owner.raiseCollection2ItemAdded(sender, event);
						else										throw new IllegalArgumentException();
					}
				}
			);
	}

	public CompositeObservableCollection(
			Class<R> type1,
			Class<S> type2,
			ChangeObservable<R> collection1,
			ChangeObservable<S> collection2
			) {
		this.type1 = type1;
		this.type2 = type2;
		this.collection1 = collection1;
		this.collection2 = collection2;
		// Subscribing in the constructor means events reach this object from construction until
		// dispose removes these chains.
		collection1.addItemAddedHandler		(createCollection1Handler(this, collection1ItemAddedKey));
		collection2.addItemAddedHandler		(createCollection2Handler(this, collection2ItemAddedKey));
		collection1.addItemRemovedHandler	(createCollection1Handler(this, collection1ItemRemovedKey));
		collection2.addItemRemovedHandler	(createCollection2Handler(this, collection2ItemRemovedKey));
		collection1.addItemChangedHandler	(createCollection1Handler(this, collection1ItemChangedKey));
		collection2.addItemChangedHandler	(createCollection2Handler(this, collection2ItemChangedKey));
	}

	/**
	 * The source's sender is dropped: subscribers see this composite as sender and a new event
	 * with the same value, and no event is built when nobody subscribed.
	 */
	private void raiseCollection2ItemAdded(Object sender, ItemEvent<S> event) {
		if (itemAddedHandlers != null)
			itemAddedHandlers.onChanged(this, new ItemEvent<T>(event.getValue()));
	}

	private void raiseCollection1ItemAdded(Object sender, ItemEvent<R> event) {
		if (itemAddedHandlers != null)
			itemAddedHandlers.onChanged(this, new ItemEvent<T>(event.getValue()));
	}

	private void raiseCollection2ItemChanged(Object sender, ItemEvent<S> event) {
		if (itemChangedHandlers != null)
			itemChangedHandlers.onChanged(this, new ItemEvent<T>(event.getValue()));
	}

	private void raiseCollection1ItemChanged(Object sender, ItemEvent<R> event) {
		if (itemChangedHandlers != null)
			itemChangedHandlers.onChanged(this, new ItemEvent<T>(event.getValue()));
	}

	private void raiseCollection2ItemRemoved(Object sender, ItemEvent<S> event) {
		if (itemRemovedHandlers != null)
			itemRemovedHandlers.onChanged(this, new ItemEvent<T>(event.getValue()));
	}

	private void raiseCollection1ItemRemoved(Object sender, ItemEvent<R> event) {
		if (itemRemovedHandlers != null)
			itemRemovedHandlers.onChanged(this, new ItemEvent<T>(event.getValue()));
	}

	/**
	 * Interned so that the identity checks in the listeners and the chains rebuilt in dispose
	 * refer to the same key objects.
	 */
	static final Symbol collection1ItemAddedKey = Symbol.intern("com.yworks.yfiles.utils.CompositeObservableCollection#Collection1ItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<R>");
	static final Symbol collection2ItemAddedKey = Symbol.intern("com.yworks.yfiles.utils.CompositeObservableCollection#Collection2ItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<S>");
	static final Symbol collection1ItemRemovedKey = Symbol.intern("com.yworks.yfiles.utils.CompositeObservableCollection#Collection1ItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<R>");
	static final Symbol collection2ItemRemovedKey = Symbol.intern("com.yworks.yfiles.utils.CompositeObservableCollection#Collection2ItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<S>");
	static final Symbol collection1ItemChangedKey = Symbol.intern("com.yworks.yfiles.utils.CompositeObservableCollection#Collection1ItemChanged(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<R>");
	static final Symbol collection2ItemChangedKey = Symbol.intern("com.yworks.yfiles.utils.CompositeObservableCollection#Collection2ItemChanged(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<S>");

	/**
	 * Null until a handler is first added; the raise methods skip forwarding while a field is
	 * null.
	 */
	private ListenerChain<ItemEvent<T>> itemAddedHandlers;
	private ListenerChain<ItemEvent<T>> itemRemovedHandlers;
	private ListenerChain<ItemEvent<T>> itemChangedHandlers;

	@Override
	public final void addItemAddedHandler(@Nonnull ChangeListener<ItemEvent<T>> handler) {
		// The handler is wrapped with ListenerChain.of and merged into the current chain by
		// ArrayUtil, and the field takes the result.
		itemAddedHandlers = ArrayUtil.add(itemAddedHandlers, ListenerChain.of(handler));
	}

	@Override
	public final void removeItemAddedHandler(@Nonnull ChangeListener<ItemEvent<T>> handler) {
		// Removal builds a new wrapper for the handler and lets ArrayUtil take it out of the
		// current chain.
		itemAddedHandlers = ArrayUtil.remove(itemAddedHandlers, ListenerChain.of(handler));
	}

	@Override
	public final void addItemRemovedHandler(@Nonnull ChangeListener<ItemEvent<T>> handler) {
		itemRemovedHandlers = ArrayUtil.add(itemRemovedHandlers, ListenerChain.of(handler));
	}

	@Override
	public final void removeItemRemovedHandler(@Nonnull ChangeListener<ItemEvent<T>> handler) {
		itemRemovedHandlers = ArrayUtil.remove(itemRemovedHandlers, ListenerChain.of(handler));
	}

	@Override
	public final void addItemChangedHandler(@Nonnull ChangeListener<ItemEvent<T>> handler) {
		itemChangedHandlers = ArrayUtil.add(itemChangedHandlers, ListenerChain.of(handler));
	}

	@Override
	public final void removeItemChangedHandler(@Nonnull ChangeListener<ItemEvent<T>> handler) {
		itemChangedHandlers = ArrayUtil.remove(itemChangedHandlers, ListenerChain.of(handler));
	}

	@Override
	public final boolean add(T item) {
		// Adding and removing through the composite are unsupported; only clear reaches into the
		// sources.
		throw new UnsupportedOperationException();
	}

	@Override
	public final void clear() {
		// Empties both source collections, collection1 first.
		collection1.clear();
		collection2.clear();
	}

	@Override
	public final boolean contains(Object item) {
		// collection1 is asked only when the item is a type1 instance; if the item is absent there
		// but is a type2 instance, collection2 decides. isInstance is false for null, so null
		// gives false.
		if (type1.isInstance(item) && collection1.contains(item))
			return true;
		if (type2.isInstance(item))
			return collection2.contains(item);
		return false;
	}

	public final void copyTo(T[] items, int index) {
		// Needs room for size() items from index on: with length 5, index 2 and size 4, 5 < 6
		// throws; items are written in iteration order.
		if (items.length < index + size()) {
			throw new IllegalArgumentException("Array too small!");
		}
		for (T item : this) {
			items[index++] = item;
		}
	}

	@Override
	public final boolean remove(Object item) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final int size() {
		return collection1.size() + collection2.size();
	}

	@Override
	public final Cursor2<T> iterator2() {
		// Iteration goes through QueryIterable.concat with collection1 as its first argument.
		return QueryIterable.concat(collection1, collection2).iterator2();
	}

	@Override
	public final void dispose() {
		// the handlers created here match the registered ones by owner and key
		collection1.removeItemAddedHandler(createCollection1Handler(this, collection1ItemAddedKey));
		collection2.removeItemAddedHandler(createCollection2Handler(this, collection2ItemAddedKey));
		collection1.removeItemRemovedHandler(createCollection1Handler(this, collection1ItemRemovedKey));
		collection2.removeItemRemovedHandler(createCollection2Handler(this, collection2ItemRemovedKey));
		collection1.removeItemChangedHandler(createCollection1Handler(this, collection1ItemChangedKey));
		collection2.removeItemChangedHandler(createCollection2Handler(this, collection2ItemChangedKey));
	}
	
	@Override
	public Stream<T> stream() {
		// Stream.concat joins the two streams lazily, collection1's elements first.
		return Stream.concat(collection1.stream(), collection2.stream());
	}
	
	@Override
	public Stream<T> parallelStream() {
		// Each side is obtained as a parallel stream before the two are joined.
		return Stream.concat(collection1.parallelStream(), collection2.parallelStream());
	}

}
