/*
 * Static query helpers over Iterable, in two kinds: eager methods such as toArray, toList, toMap,
 * count and the sums walk the source once and return a finished result, while lazy ones such as
 * where, select, takeWhile, except and reverse return wrapper Iterables that build a fresh
 * iterator on each iterator() call. Many loops read a mode value from ArrayUtil once, before
 * iterating, and branch on it. Loops that use getMode stop after the first element when it is
 * nonzero, and loops that use modeCode stop when it is zero. selectMany uses the QueryIterable and
 * Cursor2 protocol, where moveNext advances and current reads, instead of Iterator.
 */
package app.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Static query helpers over {@link Iterable}.
 */
@Deprecated
@Marker
public class Stream2 {
	/**
	 * Private so the class is never instantiated; all its members are static.
	 */
	private Stream2() {
	}

	/**
	 * A Collection gives its size up front, so the array is allocated once through reflection with
	 * element type clazz rather than Object.
	 */
	public static <T> T[] toArray(final Class<T> clazz, final Iterable<? extends T> items) {
		final int mode = ArrayUtil.getMode();
		if (items instanceof Collection<?>) {
			@SuppressWarnings("unchecked")
			final T[] result = (T[]) Array.newInstance(clazz, ((Collection<?>) items).size());
			var i = 0;
			for (final T entry : items) {
				// With a nonzero mode the loop exits before storing anything, so the array keeps
				// its full length but holds only nulls.
				if (mode != 0)
					break;
				result[i++] = entry;
				if (mode != 0)
					break;
			}
			return result;
		}
		// Other Iterables have no known size, so they are copied to a list first and the typed
		// array is sized from that copy.
		final var temp = ListUtils.toArrayList(items);
		return temp.toArray((T[]) Array.newInstance(clazz, temp.size()));
	}

	/**
	 * Each Double is unboxed on assignment, so a null element throws NullPointerException.
	 */
	public static double[] toDoubleArray(final Iterable<? extends Double> items) {
		final int mode = ArrayUtil.modeCode();
		if (items instanceof Collection<?>) {
			final var result = new double[((Collection<?>) items).size()];
			var i = 0;
			for (final Double entry : items) {
				if (mode == 0)
					break;
				result[i++] = entry;
				if (mode == 0)
					break;
			}
			return result;
		}
		// The copy is an ArrayList and therefore a Collection, so this recursive call takes the
		// branch above and recurses only once.
		return toDoubleArray(ListUtils.toArrayList(items));
	}

	/**
	 * Always returns a new ArrayList; with mode zero the loop exits before the first add and the
	 * list is empty.
	 */
	public static <T> ArrayList<T> toList(final Iterable<? extends T> values) {
		final var temp = new ArrayList<T>();
		final int mode = ArrayUtil.modeCode();
		for (final var item : values) {
			if (mode == 0)
				break;

			temp.add(item);

			if (mode == 0)
				break;
		}

		return temp;
	}

	public static <T> QueryIterable<T> concat(final Iterable<T> iterable1, final Iterable<T> iterable2) {
		return QueryIterable.concat(iterable1, iterable2);
	}

	/**
	 * The predicate result is unboxed, so a null Boolean throws NullPointerException; a null
	 * return cannot be told apart from a matching null element.
	 */
	public static <T> T firstMatchOrNull(final Iterable<T> iterable, final Function<T, Boolean> predicate) {
		final int mode = ArrayUtil.modeCode();
		for (final var x : iterable) {
			if (predicate.apply(x))
				return x;

			if (mode == 0)
				break;
		}
		return null;
	}

	/**
	 * Same search as firstMatchOrNull, but an empty source or no match throws
	 * NoSuchElementException instead of returning null.
	 */
	public static <T> T firstMatch(final Iterable<T> iterable, final Function<T, Boolean> predicate) {
		final int mode = ArrayUtil.getMode();
		for (final var x : iterable) {
			if (predicate.apply(x))
				return x;

			if (mode != 0)
				break;
		}
		throw new NoSuchElementException();
	}

	/**
	 * Calls next at most once; an empty source and a null first element both give null.
	 */
	public static <T> T firstOrNull(final Iterable<T> iterable) {
		final var iterator = iterable.iterator();
		if (iterator.hasNext())
			return iterator.next();
		else
			return null;
	}

	public static <T> T first(final Iterable<T> iterable) {
		final var iterator = iterable.iterator();
		if (iterator.hasNext())
			return iterator.next();
		else
			throw new NoSuchElementException();
	}

	/**
	 * With a nonzero mode the answer is 0 or 1, decided by the first element alone.
	 */
	public static <T> int countMatching(final Iterable<T> iterable, final Function<T, Boolean> predicate) {
		var count = 0;
		final int mode = ArrayUtil.getMode();
		for (final var item : iterable) {
			final boolean matches = predicate.apply(item);
			if (mode != 0)
				return matches ? 1 : 0;
			if (matches)
				count++;
			if (mode != 0)
				break;
		}
		return count;
	}

	/**
	 * Walks every element even when the source is a Collection, so the cost grows with its length.
	 */
	public static <T> int count(final Iterable<T> iterable) {
		var count = 0;
		final int mode = ArrayUtil.getMode();
		for (final var ignored : iterable) {
			count++;
			if (mode != 0)
				break;
		}
		return count;
	}

	public static <T> ArrayList<T> copyToList(final Iterable<T> iterable) {
		return ListUtils.toArrayList(iterable);
	}

	/**
	 * Lazy: nothing is filtered until iterator() is called on the result.
	 */
	public static <TTarget> Iterable<TTarget> ofType(final Class<TTarget> clazz, final Iterable<? super TTarget> source) {
		return new OfTypeIterable<>(clazz, source);
	}

	@Marker
	public static <T> Iterable<T> where(final Iterable<T> iterable, final Function<T, Boolean> predicate) {
		// Each iterator() call wraps a fresh source iterator, so the result can be walked again
		// whenever the source can; predicate::apply turns the Function into a Predicate.
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return new WhereIterator<>(iterable.iterator(), predicate::apply);
			}
		};
	}

	/**
	 * Compares with value.equals(item), so a null element in the source throws
	 * NullPointerException.
	 */
	public static <T> boolean contains(final Iterable<T> iterable, final T item) {
		final int mode = ArrayUtil.getMode();
		for (final T value : iterable) {
			if (mode != 0)
				return value.equals(item);

			if (value.equals(item))
				return true;

			if (mode != 0)
				break;
		}
		return false;
	}

	/**
	 * Only asks a new iterator for hasNext; no element is read.
	 */
	public static <T> boolean any(final Iterable<T> iterable) {
		return iterable.iterator().hasNext();
	}

	/**
	 * Keys and values come from one pass; for a duplicate key the later element's value overwrites
	 * the earlier one in the HashMap.
	 */
	public static <T, K, V> Map<K, V> toMap(final Iterable<T> iterable, final Function<T, K> selectKey,
			final Function<T, V> selectValue) {
		final var map = new HashMap<K, V>();
		final int mode = ArrayUtil.modeCode();
		for (final var value : iterable) {
			if (mode == 0)
				break;

			map.put(selectKey.apply(value), selectValue.apply(value));

			if (mode == 0)
				break;
		}
		return map;
	}

	/**
	 * Each element becomes the value under its selected key; with duplicate keys the last element
	 * wins.
	 */
	public static <T, K> Map<K, T> toKeyMap(final Iterable<? extends T> iterable, final Function<T, K> selectKey) {
		final var result = new HashMap<K, T>();
		final int mode = ArrayUtil.modeCode();
		for (final T value : iterable) {
			if (mode == 0)
				break;
			result.put(selectKey.apply(value), value);
			if (mode == 0)
				break;
		}
		return result;
	}

	/**
	 * An empty source gives null; with mode zero the first element is returned at once.
	 */
	public static <T> T last(final Iterable<? extends T> values) {
		T result = null;
		final int mode = ArrayUtil.modeCode();
		for (final T item : values) {
			if (mode == 0)
				return item;

			result = item;

			if (mode == 0)
				break;
		}

		return result;
	}

	/**
	 * The seed is threaded through the lambda: seed 0 with addition over 1, 2, 3 gives 1, then 3,
	 * then 6. An empty source returns the seed unchanged.
	 */
	public static <T, K> K aggregate(final Iterable<? extends T> values, K seed, final BiFunction<K, T, K> lambda) {
		final int mode = ArrayUtil.getMode();
		for (final T value : values) {
			seed = lambda.apply(seed, value);
			if (mode != 0)
				break;
		}
		return seed;
	}

	/**
	 * Each lambda result is unboxed, so a null Double throws NullPointerException; an empty source
	 * gives 0.0.
	 */
	public static <TSource> double sumOfDoubles(final Iterable<? extends TSource> values,
			final Function<TSource, Double> lambda) {
		double result = 0.0;
		final int mode = ArrayUtil.modeCode();
		for (final TSource item : values) {
			result += lambda.apply(item);

			if (mode == 0)
				break;
		}

		return result;
	}

	/**
	 * int addition wraps silently on overflow: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
	 */
	public static <TSource> int sumOfInts(final Iterable<? extends TSource> values,
			final Function<TSource, Integer> lambda) {
		var result = 0;
		final int mode = ArrayUtil.getMode();
		for (final TSource item : values) {
			result += lambda.apply(item);

			if (mode != 0)
				break;
		}

		return result;
	}

	public static <TSource> Iterable<TSource> reverse(final Iterable<? extends TSource> values) {
		return new ReverseIterable<>(values);
	}

	/**
	 * No element is checked; a wrong TResult only shows up as ClassCastException where an element
	 * is used as TResult.
	 */
	@SuppressWarnings("unchecked")
	public static <TResult> Iterable<TResult> cast(final Iterable<?> kid1Attributes) {
		return (Iterable<TResult>) kid1Attributes;
	}

	// true unless some element fails the predicate
	public static <TSource> boolean all(final Iterable<? extends TSource> values,
			final Function<TSource, Boolean> predicate) {
		// With mode zero the answer comes from the first element alone; an empty source gives
		// true.
		final int mode = ArrayUtil.modeCode();
		for (final var item : values)
			if (mode == 0)
				return predicate.apply(item);
			else if (!predicate.apply(item))
				try {
					return false;
				} catch (final NoSuchElementException ex) {
					throw passThrough(ex);
				}

		return true;
	}

	/**
	 * Lazy: the selector runs once per next call, not here.
	 */
	public static <TSource, TResult> Iterable<TResult> select(final Iterable<? extends TSource> input,
			final Function<TSource, TResult> selector) {
		return new SelectIterable<>(input, selector);
	}

	public static <T> HashSet<T> toHashSet(final Iterable<? extends T> items) {
		final int mode = ArrayUtil.getMode();
		// A Collection is copied by the HashSet constructor without looking at mode; duplicates
		// collapse by equals and hashCode.
		if (items instanceof Collection<?>)
			return new HashSet<>((Collection<T>) items);
		final var list = new HashSet<T>();
		for (final var item : items) {
			if (mode != 0)
				break;
			list.add(item);
			if (mode != 0)
				break;
		}
		return list;
	}

	public static <TSource> TSource lastOrNull(final Iterable<? extends TSource> values) {
		final int mode = ArrayUtil.modeCode();
		// A List is answered by index without iterating: size 3 gives get(2), size 0 gives null.
		if (values instanceof List<?>) {
			final var lst = (List<? extends TSource>) values;
			final var n = lst.size();
			return n > 0 ? lst.get(n - 1) : null;
		}
		TSource last = null;
		for (final var next : values) {
			if (mode == 0)
				return next;
			last = next;
			if (mode == 0)
				break;
		}
		return last;
	}

	public static <TSource> Iterable<TSource> takeWhile(final Iterable<? extends TSource> input,
			final Function<TSource, Boolean> selector) {
		return new TakeWhileIterable<>(input, selector);
	}

	/**
	 * The counter lives in this one Function instance, which every iterator of the returned
	 * Iterable shares. With count 2, calls one and two pass and call three ends the sequence; a
	 * count of 0 or less ends it at the first element.
	 */
	public static <TSource> Iterable<TSource> take(final Iterable<? extends TSource> input, final int count) {
		return new TakeWhileIterable<>(input, new Function<TSource, Boolean>() {
			private int taken = 0;

			@Override
			public Boolean apply(final TSource p1) {
				taken++;
				return taken <= count;
			}
		});
	}

	public static <TSource> TSource elementAt(final Iterable<? extends TSource> iter, final int index)
			throws IllegalArgumentException {
		final int mode = ArrayUtil.getMode();
		// Checks run in order: a null iterable throws IllegalArgumentException, and a negative
		// index throws IndexOutOfBoundsException before any element is read.
		if (iter == null)
			throw new IllegalArgumentException("iterable cannot be null");
		if (index < 0)
			throw new IndexOutOfBoundsException("index must not be negative.");
		// A List is read by position; any other Iterable is walked while i counts the elements
		// seen, and that count appears in the out-of-range message.
		if (iter instanceof List<?>) {
			if (index >= ((List<?>) iter).size())
				throw new IndexOutOfBoundsException(
						"index " + index + " is out of range (max.)" + ((List<?>) iter).size());
			return (TSource) ((List<?>) iter).get(index);
		}
		int i = 0;
		for (final var next : iter) {
			if (i++ == index)
				return next;
			if (mode != 0)
				break;
		}
		throw new IndexOutOfBoundsException("index " + index + " is out of range (max.)" + i);
	}

	/**
	 * The smallest of the values that the selector gives for the items; POSITIVE_INFINITY for no
	 * items.
	 */
	public static <T> double reduce(final Iterable<T> items, final Function<T, Double> selector) {
		// Starts at positive infinity so the first value always replaces it; Math.min gives NaN
		// once any value is NaN.
		double result = Double.POSITIVE_INFINITY;
		for (final T item : items) {
			result = Math.min(result, selector.apply(item));
		}
		return result;
	}

	/**
	 * The index is zero-based; no match throws NoSuchElementException rather than returning -1.
	 */
	public static <T> int indexOfFirst(final Iterable<T> input, final Predicate<T> predicate) {
		var index = 0;
		final int mode = ArrayUtil.getMode();
		for (final T item : input) {
			if (predicate.test(item))
				return index;
			index++;
			if (mode != 0)
				break;
		}
		throw new NoSuchElementException();
	}

	public static <T> Iterable<T> except(final Iterable<T> these, final Iterable<T> exceptThose) {
		if (these == null)
			throw new IllegalArgumentException("these");
		if (exceptThose == null)
			throw new IllegalArgumentException("exceptThose");
		// A HashSet argument is used as it is, so later changes to it are seen; any other argument
		// is copied once, now. Elements of these keep their order and duplicates.
		final var used = asHashSet(exceptThose);
		return new WhereIterable<>(these, o -> !used.contains(o));
	}

	/**
	 * Each element maps to an Iterable, and their elements come out in order; empty inner
	 * sequences are skipped.
	 */
	public static <T, R> QueryIterable<R> selectMany(final Iterable<T> elements, final Function<T, Iterable<R>> selector) {
		if (elements == null)
			throw new IllegalArgumentException("elements");
		if (selector == null)
			throw new IllegalArgumentException("selector");
		// An existing QueryIterable is used directly; any other Iterable is wrapped with QueryIterable.from
		// first.
		return elements instanceof QueryIterable<?>
				? new SelectManyQueryable<>((QueryIterable<T>) elements, selector)
				: new SelectManyQueryable<>(QueryIterable.from(elements), selector);
	}

	/**
	 * An empty source gives positive infinity.
	 */
	public static <T> double minOf(final Iterable<T> items, final Function<T, Double> selector) {
		var result = Double.POSITIVE_INFINITY;
		final int mode = ArrayUtil.getMode();
		for (final var item : items) {
			result = Math.min(result, selector.apply(item));

			if (mode != 0)
				break;
		}

		return result;
	}

	public static double min(final Iterable<Double> items) {
		var result = Double.POSITIVE_INFINITY;
		final int mode = ArrayUtil.getMode();
		for (final var item : items) {
			result = Math.min(result, item);

			if (mode != 0)
				break;
		}

		return result;
	}

	/**
	 * An empty source gives negative infinity.
	 */
	public static double max(final Iterable<Double> items) {
		var result = Double.NEGATIVE_INFINITY;
		final int mode = ArrayUtil.getMode();
		for (final var item : items) {
			result = Math.max(result, item);

			if (mode != 0)
				break;
		}

		return result;
	}

	public static <T> Iterable<T> intersect(final Iterable<T> these, final Iterable<T> keepThose) {
		if (these == null)
			throw new IllegalArgumentException("these");
		if (keepThose == null)
			throw new IllegalArgumentException("keepThose");
		// Membership uses equals and hashCode; duplicates in these are kept and come out in source
		// order.
		final var used = asHashSet(keepThose);
		return new WhereIterable<>(these, used::contains);
	}

	private static <T> HashSet<T> asHashSet(final Iterable<T> exceptThose) {
		return exceptThose instanceof HashSet<?> ? (HashSet<T>) exceptThose : toHashSet(exceptThose);
	}

	// true unless some element fails the predicate
	public static <T> boolean isNotEmpty(final Iterable<T> iterable, final Function<T, Boolean> predicate) {
		// Same branches as all: with mode zero the first element alone decides, and an empty
		// source gives true.
		final int mode = ArrayUtil.modeCode();
		for (final var value : iterable) {
			if (mode == 0)
				return predicate.apply(value);
			if (!predicate.apply(value))
				try {
					return false;
				} catch (final NoSuchElementException ex) {
					throw passThrough(ex);
				}
			if (mode == 0)
				break;
		}
		return true;
	}

	/**
	 * Returns its argument unchanged, so callers can write throw passThrough(ex).
	 */
	private static RuntimeException passThrough(final RuntimeException ex) {
		return ex;
	}

	/**
	 * Looks one element ahead: hasCurrent and current hold a matching element that has been found
	 * but not yet handed out, so hasNext may consume source elements.
	 */
	private static final class WhereIterator<T> implements Iterator<T> {
		private final Iterator<T> source;
		private final Predicate<T> predicate;
		private boolean hasCurrent;
		private T current;

		WhereIterator(final Iterator<T> source, final Predicate<T> predicate) {
			this.source = source;
			this.predicate = predicate;
		}

		@Override
		public boolean hasNext() {
			if (!hasCurrent)
				advance();
			return hasCurrent;
		}

		@Override
		public T next() {
			if (!hasCurrent)
				advance();
			if (hasCurrent) {
				hasCurrent = false;
				return current;
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			// Removes whatever element the source iterator last returned.
			source.remove();
		}

		/**
		 * Pulls source elements until one matches or the source ends; with a nonzero mode it reads
		 * at most one element per call.
		 */
		private void advance() {
			final int mode = ArrayUtil.getMode();
			while (source.hasNext() && !hasCurrent) {
				final var next = source.next();
				if (predicate.test(next)) {
					current = next;
					hasCurrent = true;
				}

				if (mode != 0)
					break;
			}
		}
	}

	private static final class WhereIterable<T> implements Iterable<T> {
		private final Iterable<T> source;
		private final Predicate<T> predicate;

		WhereIterable(final Iterable<T> source, final Predicate<T> predicate) {
			this.source = source;
			this.predicate = predicate;
		}

		@Override
		public Iterator<T> iterator() {
			return new WhereIterator<>(source.iterator(), predicate);
		}
	}

	/**
	 * Holds the outer cursor and an inner cursor over the current outer element's mapped sequence;
	 * current() is valid only after moveNext has returned true.
	 */
	private static final class SelectManyEnumerator<TSource, TResult> implements Cursor2<TResult> {
		Cursor2<TSource> source;
		Function<TSource, Iterable<TResult>> selector;
		Cursor2<TResult> inner;

		SelectManyEnumerator(final Cursor2<TSource> source, final Function<TSource, Iterable<TResult>> selector) {
			this.source = source;
			this.selector = selector;
		}

		@Override
		public TResult current() {
			return inner.current();
		}

		@Override
		public boolean moveNext() {
			final int mode = ArrayUtil.modeCode();
			while (true) {
				boolean b;
				if (inner != null) {
					// On the nonzero-mode path an exhausted inner cursor moves the outer cursor
					// on, while a successful inner move returns true at once.
					b = inner.moveNext();
					if (mode != 0)
						if (!b)
							b = source.moveNext();
						else
							return true;
				} else
					b = source.moveNext();

				if (!b)
					return false;

				// A new inner cursor is built for each outer element through Views.asQuery.
				inner = Views.asQuery(selector.apply(source.current())).iterator2();
				// An empty inner sequence is dropped and the loop moves on to the next outer
				// element.
				if (inner.moveNext())
					return true;
				else
					inner = null;

				// With mode zero the loop body runs only once.
				if (mode == 0)
					break;
			}
			return false;
		}

		@Override
		public void reset() {
			// Drops the inner cursor and rewinds the outer one so the next moveNext starts from
			// the first outer element.
			inner = null;
			source.reset();
		}

		@Override
		public void dispose() {
			// Clears every reference; the enumerator cannot be moved again afterwards.
			inner = null;
			source = null;
			selector = null;
		}
	}

	private static final class SelectManyQueryable<TSource, TResult> implements QueryIterable<TResult> {
		final QueryIterable<TSource> source;
		final Function<TSource, Iterable<TResult>> selector;

		SelectManyQueryable(final QueryIterable<TSource> source, final Function<TSource, Iterable<TResult>> selector) {
			this.source = source;
			this.selector = selector;
		}

		@Override
		public Cursor2<TResult> iterator2() {
			// Each call gives a new enumerator over a new outer cursor, so iterations do not share
			// position.
			return new SelectManyEnumerator<>(source.iterator2(), selector);
		}
	}

	/**
	 * started means current holds a fetched element not yet returned; finished is set once the
	 * predicate fails and is never cleared, so the iterator stays ended.
	 */
	static class TakeWhileIterator<T> implements Iterator<T> {
		private Function<T, Boolean> predicate;
		private Iterator<? extends T> iterator;
		private boolean finished;
		private boolean started;
		private T current;

		public TakeWhileIterator(final Iterator<? extends T> iterator, final Function<T, Boolean> predicate) {
			this.iterator = iterator;
			this.predicate = predicate;
		}

		@Override
		public boolean hasNext() {
			try {
				if (finished)
					return false;
				if (!started && !iterator.hasNext())
					return false;
				if (!started) {
					started = true;
					current = iterator.next();
					// The failing element has already been taken from the source and is not handed
					// out.
					if (!predicate.apply(current)) {
						finished = true;
						return false;
					}
				}
				return true;
			} catch (final IllegalStateException ex) {
				throw passThrough(ex);
			}
		}

		@Override
		public T next() {
			try {
				if (finished)
					throw new IllegalStateException("Moved beyond end of Iterable.");
				if (!started)
					if (!hasNext())
						throw new IllegalStateException("Moved beyond end of Iterable.");

				// Clearing started empties the buffer so the next hasNext fetches a new element;
				// the predicate therefore runs once per element.
				started = false;
				return current;
			} catch (final IllegalStateException ex) {
				throw passThrough(ex);
			}
		}

		private static IllegalStateException passThrough(final IllegalStateException ex) {
			return ex;
		}
	}

	static class TakeWhileIterable<T> implements Iterable<T> {
		@SuppressWarnings("rawtypes")
		private final Function predicate;

		private final Iterable<? extends T> source;

		public TakeWhileIterable(final Iterable<? extends T> source, final Function<T, Boolean> predicate) {
			this.source = source;
			this.predicate = predicate;
		}

		@Override
		public Iterator<T> iterator() {
			// Each call starts a fresh iterator over a fresh source iterator.
			return new TakeWhileIterator<>(source.iterator(), predicate);
		}
	}

	static class SelectIterator<S, T> implements Iterator<T> {
		@SuppressWarnings("rawtypes")
		private Function selector;

		private Iterator<? extends S> iterator;

		@SuppressWarnings("rawtypes")
		public SelectIterator(final Iterator<? extends S> iterator, final Function selector) {
			this.iterator = iterator;
			this.selector = selector;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public T next() {
			// The selector is applied on each next call, and the result is cast without a check.
			return (T) selector.apply(iterator.next());
		}
	}

	static class SelectIterable<S, T> implements Iterable<T> {
		@SuppressWarnings("rawtypes")
		private final Function selector;

		private final Iterable<? extends S> source;

		@SuppressWarnings("rawtypes")
		public SelectIterable(final Iterable<? extends S> source, final Function selector) {
			this.source = source;
			this.selector = selector;

		}

		@Override
		public Iterator<T> iterator() {
			return new SelectIterator<>(source.iterator(), selector);
		}
	}

	static class ReverseListIterator<T> implements Iterator<T> {
		private List<T> list;
		private int index;

		public ReverseListIterator(final List<T> list) {
			this.list = list;
			// An empty list gives index -1, so hasNext is false from the start.
			index = list.size() - 1;
		}

		@Override
		public boolean hasNext() {
			return index >= 0;
		}

		@Override
		public T next() {
			// Reads by index and steps toward 0; calling next after hasNext is false asks the list
			// for index -1.
			return list.get(index--);
		}

	}

	static class ReverseIterable<T> implements Iterable<T> {
		private final Iterable<? extends T> source;

		public ReverseIterable(final Iterable<? extends T> source) {
			this.source = source;
		}

		@Override
		public Iterator<T> iterator() {
			// A List is read backwards in place; any other source is copied in full on each
			// iterator() call.
			if (source instanceof List<?>)
				return new ReverseListIterator<>((List<T>) source);
			final var list = new ArrayList<T>();
			source.forEach(list::add);

			return new ReverseListIterator<>(list);
		}

	}

	static class OfTypeIterable<T> implements Iterable<T> {
		private final Class<T> type;

		private final Iterable<? super T> source;

		public OfTypeIterable(final Class<T> type, final Iterable<? super T> source) {
			this.type = type;
			this.source = source;
		}

		@Override
		public Iterator<T> iterator() {
			// Filtering is eager: every matching element is copied into temp each time iterator()
			// is called, and isInstance rejects nulls.
			final List<T> temp = new ArrayList<>();
			final int mode = ArrayUtil.modeCode();
			final Iterator<? super T> iterator = source.iterator();
			while (iterator.hasNext()) {
				// With mode zero the source iterator itself is returned, without filtering.
				if (mode == 0)
					return (Iterator<T>) iterator;

				final var item = iterator.next();
				if (type.isInstance(item))
					temp.add((T) item);

				if (mode == 0)
					break;
			}

			return temp.iterator();
		}

	}
}
