/*
 * Wraps one of several interchangeable backing strategies behind a single read-only sequence: a
 * list, an indexable collection, an arbitrary iterable, a map of per-item boolean flags, or an
 * empty source. Static factories choose the strategy, and every public member forwards to the
 * BaseSequence delegate, after first rejecting null callbacks or targets. The filtered strategy
 * treats the map's entries as the items and yields each key whose flag is true, caching the count
 * after its first full scan. The iterable strategy copies a non-collection source into a list
 * before counting, membership tests or indexed reads, so repeated passes do not use it up.
 */
package app.flow;

import app.binding.DefaultValueMap;
import app.binding.KeyValueAccess;
import app.util.Cursor2;
import app.util.CollectionUtils;
import app.util.DefaultValues;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.QueryIterable;
import app.util.Stream2;
import app.util.Symbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public final class LazySequence<T> implements ListEnumerable<T>, QueryIterable<T> {
	/**
	 * Set once at construction, this delegate decides every behaviour; LazySequence itself only
	 * checks arguments and forwards.
	 */
	private final BaseSequence<T> delegate;

	/**
	 * Private, so instances come only from the static factories below.
	 */
	private LazySequence(BaseSequence<T> sequence) {
		this.delegate = sequence;
	}

	public final boolean contains(@Nonnull T item) {
		return this.delegate.contains(item);
	}

	@Override
	public final Cursor2<T> iterator2() { 
		// Builds the cursor by passing the delegate object to CollectionUtils.cursorOf, rather
		// than by calling the delegate's own iterator2.
		return CollectionUtils.cursorOf(this.delegate);
	}
	
	@Override
	public final int size() {
		return this.delegate.count();
	}

	@Override
	public final T getAt(int index) {
		return this.delegate.get(index);
	}

	@Override
	public final void forEach(@Nonnull Consumer<? super T> action) {
		// Checking here means a null action fails with a named error even when the delegate is
		// empty and would never invoke it.
		if (action == null) {
			throw Errors.nullNamed("action");
		}

		this.delegate.forEach(action);
	}

	public final void copyTo(@Nonnull Collection<T> collection) {
		// Checked before forwarding for the same reason as in forEach: an empty delegate would
		// otherwise accept a null target silently.
		if (collection == null) {
			throw Errors.nullNamed("collection");
		}

		this.delegate.copyTo(collection);
	}
	
	static final <T> LazySequence<T> fromList(List<T> items) {
		return new LazySequence<T>(new ListSequence<T>(items));
	}
	
	static final <T> LazySequence<T> fromCollection(ListEnumerable<T> collection) {
		return new LazySequence<T>(new CollectionSequence<T>(collection));
	} 
	
	static final <T> LazySequence<T> fromIterable(Iterable<T> items) {
		return new LazySequence<T>(new IterableSequence<T>(items));
	}

	/**
	 * The map does two jobs: its entries supply the candidate items, and each entry's flag decides
	 * whether that item is in the sequence.
	 */
	static final <T> LazySequence<T> where(DefaultValueMap<T,Boolean> predicate) {
		return new LazySequence<T>(new FilteredSequence<T>(predicate));
	}	

	/**
	 * The predicate runs once per item right now, so later changes to the items or the predicate
	 * do not affect the result; for example, items a, b, c with only b mapped to true give a list
	 * holding just b.
	 */
	static final <T> LazySequence<T> filterEager(KeyValueAccess<T, Boolean> predicate, Iterable<T> items) {
		ArrayList<T> filtered = new ArrayList<T>();
	
		for (T item : items) {
			if (predicate.get(item)) {
				filtered.add(item);
			}
		}

		return fromList(filtered);
	}
	
	/**
	 * Holds no items, so one instance can serve any element type.
	 */
	static final LazySequence EMPTY2 = new LazySequence<Object>(new EmptySequence<Object>()); 


	@Nonnull
	private static final <T> LazySequence<T> emptySequence() {
		return EMPTY2;
	}
	
	/**
	 * Contract shared by each backing strategy; count and get may have to walk the whole source
	 * when the strategy has no random access.
	 */
	abstract static class BaseSequence<T> implements QueryIterable<T> {

		public abstract int count();

		@Override
		public abstract void forEach(Consumer<? super T> action);

		public abstract void copyTo(Collection<T> collection);

		public abstract boolean contains(T item);

		@Override
		public abstract Cursor2<T> iterator2();

		public abstract T get(int index);
	}

	static final private class EmptySequence<T> extends BaseSequence<T> implements QueryIterable<T> {

		@Override
		public boolean contains(T item) {
			return false;
		}

		@Override
		public Cursor2<T> iterator2() {
			return Cursor2.EMPTY;
		}

		@Override
		public int count() {
			return 0;
		}
		
		@Override
		public T get(int index) {
			// An empty sequence has no valid index, 0 included.
			throw new IndexOutOfBoundsException("i");
		}

		@Override
		public void forEach(Consumer<? super T> action) {
			// Do nothing.
		}

		@Override
		public void copyTo(Collection<T> collection) {
			// Do nothing.
		}
	}

	final private static class FilteredSequence<T> extends BaseSequence<T> implements QueryIterable<T> {
		private final DefaultValueMap<T,Boolean> predicate;
		/**
		 * A value of -1 means not yet counted; a real count is never negative. Once set, the value
		 * is kept, so later changes to the map's entries are not reflected in count.
		 */
		private int cachedCount = -1;

		FilteredSequence(DefaultValueMap<T,Boolean> predicate) {
			this.predicate = predicate;
		}

		@Override
		public boolean contains(T item) {
			// Membership is answered by looking up the item's flag rather than by scanning the
			// entries.
			return this.predicate.get(item);
		}

		@Override
		public Cursor2<T> iterator2() {
			return new FilteredIterator<T>(this.predicate);
		}

		@Override
		public int count() {
			// With entries a:true, b:false, c:true the first call counts 2 and stores it, and
			// later calls return 2 without scanning again.
			if (this.cachedCount < 0) {
				this.cachedCount = 0;

				for (Map.Entry<T, Boolean> entry : this.predicate.entries()) {
					boolean match = entry.getValue();

					if (match) {
						this.cachedCount += 1;
					}
				}
			}

			return this.cachedCount;
		}

		@Override
		public T get(int index) {
			// There is no random access, so Stream2.elementAt walks the filtered items up to the
			// index.
			return Stream2.elementAt(this, index);
		}

		@Override
		public void forEach(Consumer<? super T> action) {
			for (Map.Entry<T, Boolean> entry : this.predicate.entries()) {
				if (entry.getValue()) {
					action.accept(entry.getKey());
				}
			}
		}

		@Override
		public void copyTo(Collection<T> collection) {
			// The consumer is created with addKey, which is the only key for which it adds each
			// accepted item to the collection.
			Consumer<T> action = addingConsumer(collection, addKey);
			this.forEach(action);
		}

		static <T> Consumer<T> addingConsumer(final Collection<T> target, final Symbol key) { 
			return new Consumer<T>() {
				@Override
				public void accept(T item) {
					// The key is compared by identity, so only the addKey instance itself enables
					// adding; any other symbol makes every accept throw IllegalArgumentException.
					if (key == addKey) {
						target.add(item);
						return;
					}
					throw new IllegalArgumentException();
				}
			};
		}
		static final Symbol addKey = Symbol.intern("java.util.Collection#Add(T)T");

		/**
		 * Walks the map's entries and stops only on entries flagged true, exposing their keys
		 * through both the Cursor2 and the Iterator protocols.
		 */
		final private static class FilteredIterator<T> implements Cursor2<T>, Iterator<T> {
			private DefaultValueMap<T,Boolean> source;
			private Cursor2<Map.Entry<T, Boolean>> entries;
			private T currentValue;

			public FilteredIterator(DefaultValueMap<T,Boolean> source) {
				this.source = source;
				this.entries = CollectionUtils.cursorOf(source.entries());
			}

			@Override
			public final void dispose() {
				// A null source marks the iterator as disposed; moveNext, reset and current all
				// test it and refuse to run afterwards.
				this.source = null;
				this.entries.dispose();
				this.entries = null;

				this.currentValue = DefaultValues.defaultOf();
			}

			@Override
			public final boolean moveNext() {
				if (this.source == null) {
					throw new IllegalStateException("Enumerator is already disposed.");
				}

				// Skips entries flagged false until one flagged true or the end is found; with
				// entries a:false, b:true, the first call passes over a and stops on b.
				for (;;) {
					boolean more = this.entries.moveNext();

					if (!more) {
						this.currentValue = DefaultValues.defaultOf();
						return false;
					}

					Map.Entry<T, Boolean> current = this.entries.current();

					if (current.getValue()) {
						this.currentValue = current.getKey();
						return true;
					}
				}
			}

			@Override
			public final void reset() {
				if (this.source == null) {
					throw new IllegalStateException("Enumerator is already disposed.");
				}

				this.currentValue = DefaultValues.defaultOf();
				this.entries.reset();
			}

			@Override
			public final T current() {
				if (this.source == null) {
					throw new IllegalStateException("Enumerator is already disposed.");
				}

				// A null current value is rejected, so current never returns null and cannot
				// return a null key.
				if (this.currentValue == null) {
					throw new IllegalStateException("No current value.");
				}

				return this.currentValue;
			}

			public final Object currentObject() {
				return this.current();
			}

			/**
			 * These two fields put Iterator's hasNext and next on top of moveNext: hasNext
			 * advances once and remembers the outcome, so calling it repeatedly does not skip
			 * items, and next uses that stored outcome.
			 */
			private boolean peeked;
			private boolean peekResult;

			@Override
			public T next() {
				if (!this.peeked) {
					this.peeked = true;
					this.peekResult = this.moveNext();
				}
				if (peekResult)
				{
					// Clearing the flag makes the following hasNext or next advance again instead
					// of reusing the old result.
					peeked = false;
					return this.current();
				}
				else
				{
					throw new NoSuchElementException();
				}
			}

			@Override
			public boolean hasNext() { 
				if (!this.peeked) {
					this.peeked = true;
					this.peekResult = this.moveNext();
				}
				return peekResult;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}
	}

	final private static class ListSequence<T> extends BaseSequence<T> implements QueryIterable<T> {
		private final List<T> items;

		ListSequence(List<T> items) {
			this.items = items;
		}

		@Override
		public boolean contains(T item) {
			return this.items.contains(item);
		}

		@Override
		public Cursor2<T> iterator2() {
			return CollectionUtils.cursorOf(this.items);
		}

		@Override
		public int count() {
			return this.items.size();
		}
		
		@Override
		public T get(int index) {
			return this.items.get(index);
		}

		@Override
		public void forEach(Consumer<? super T> action) {
			for (T item : this.items) {
				action.accept(item);
			}
		}

		@Override
		public void copyTo(Collection<T> collection) {
			for (T item : this.items) {
				collection.add(item);
			}
		}
	}

	final private static class IterableSequence<T> extends BaseSequence<T> implements QueryIterable<T> {

		IterableSequence(Iterable<T> items) {
			this.source = items;
		}

		/**
		 * May be replaced by a list copy in materialize, after which every member reads the copy.
		 */
		private Iterable<T> source;

		@Override
		public boolean contains(T item) {
			this.materialize();
			return Stream2.contains(this.source, item);
		}

		@Override
		public Cursor2<T> iterator2() {
			// The cursor is taken over whatever source is held now; before materialization,
			// iterating it reads the original iterable directly.
			return CollectionUtils.cursorOf(this.source);
		}

		@Override
		public int count() {
			this.materialize();
			return Stream2.count(this.source);
		}

		@Override
		public T get(int index) {
			// Any index that can hold an element copies the source first, so reading it does not
			// use up a one-shot iterable.
			if (index >= 0) {
				this.materialize();
			}
			return Stream2.elementAt(this.source, index);
		}

		// Replaces a one-shot iterable with a collection before repeated access.
		private void materialize() {
			// A Collection is kept as it is; anything else is copied once, after which the source
			// is a list and this check passes on later calls.
			if (!(this.source instanceof Collection<?>)) {
				this.source = Stream2.copyToList(this.source);
			}
		}

		@Override
		public void forEach(Consumer<? super T> action) {
			// Neither forEach nor copyTo materializes the source, so each of them reads the
			// current source directly.
			for (T item : this.source) {
				action.accept(item);
			}
		}

		@Override
		public void copyTo(Collection<T> collection) {
			for (T item : this.source) {
				collection.add(item);
			}
		}
	}

	final private static class CollectionSequence<T> extends BaseSequence<T> implements QueryIterable<T> {
		private final ListEnumerable<T> source;

		CollectionSequence(ListEnumerable<T> source) {
			this.source = source;
		}

		@Override
		public boolean contains(T item) {
			// Membership is found by scanning the source through Stream2, not by a lookup.
			return Stream2.contains(this.source, item);
		}

		@Override
		public Cursor2<T> iterator2() {
			return CollectionUtils.cursorOf(this.source);
		}

		@Override
		public int count() {
			return this.source.size();
		}
		
		@Override
		public T get(int index) {
			// Indexed reads go straight to the source's getAt, with no walk.
			return this.source.getAt(index);
		}

		@Override
		public void forEach(Consumer<? super T> action) {
			for (T item : this.source) {
				action.accept(item);
			}
		}

		@Override
		public void copyTo(Collection<T> collection) {
			for (T item : this.source) {
				collection.add(item);
			}
		}
	}
}
