package app.layout;

import app.binding.KeyValueAccess;

import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gives a value per item like {@link CapacityMap}, and also from a function of the item and a
 * context that is known only when the data is bound (for example the partition grid).
 */
public class FilterBase<TItem, TValue, TContext> extends CapacityMap<TItem, TValue> {
	@Nullable
	private BiFunction<TItem, TContext, TValue> biFunction;

	public FilterBase(@Nonnull Class<TValue> valueClass) {
		super(valueClass);
	}

	@Override
	void reset() {
		super.reset();
		biFunction = null;
	}

	@Nullable
	public final BiFunction<TItem, TContext, TValue> getBiFunction() {
		return biFunction;
	}

	public final void setBiFunction(@Nullable BiFunction<TItem, TContext, TValue> value) {
		// Resetting first leaves the function as the only source, dropping any mapper, map,
		// function or constant set before.
		reset();

		this.biFunction = value;
	}

	/**
	 * The store for one run: the function of item and context when one is set, else the mapper,
	 * map, function or constant (null when none is set).
	 */
	@Nullable
	public KeyValueAccess<TItem, TValue> buildFilter(@Nonnull Output output, final TContext context) {
		// The store keeps the function that is set now; a later setBiFunction does not change it.
		final BiFunction<TItem, TContext, TValue> f = biFunction;
		if (f != null) {
			return KeyValueAccess.fromFunction(new Function<TItem, TValue>() {
				@Override
				public TValue apply(TItem item) {
					// The context is the one given when the store was built.
					return f.apply(item, context);
				}
			});
		}
		// Null when no source at all is set.
		return toMapper();
	}
}
