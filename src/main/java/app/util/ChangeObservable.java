/*
 * A Collection that also lets callers subscribe and unsubscribe listeners for three item events
 * (added, removed and changed), each receiving an ItemEvent of the element type. The static
 * factory joins two such collections of subtypes into one CompositeObservableCollection, which
 * keeps their element classes for membership tests.
 */
package app.util;

import java.util.Collection;

import javax.annotation.Nonnull;

public interface ChangeObservable<T> extends Collection<T> {
	void addItemAddedHandler( @Nonnull ChangeListener<ItemEvent<T>> handler );
	void removeItemAddedHandler( @Nonnull ChangeListener<ItemEvent<T>> handler );

	void addItemRemovedHandler( @Nonnull ChangeListener<ItemEvent<T>> handler );
	void removeItemRemovedHandler( @Nonnull ChangeListener<ItemEvent<T>> handler );

	void addItemChangedHandler( @Nonnull ChangeListener<ItemEvent<T>> handler );
	void removeItemChangedHandler( @Nonnull ChangeListener<ItemEvent<T>> handler );
	/**
	 * Creates an observable collection that combines the two given collections.
	 */
	static <T, R extends T, S extends T> ChangeObservable<T> create(
			Class<R> type1,
			Class<S> type2,
			ChangeObservable<R> collection1,
			ChangeObservable<S> collection2
			) {
		return new CompositeObservableCollection<T, R, S>(type1, type2, collection1, collection2);
		
	}
}
