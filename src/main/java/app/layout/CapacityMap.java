/*
 * Holds one way of producing a TValue for each TItem: a constant, an explicit Map, a
 * KeyValueAccess mapper or a Function. The four setters reset the holder before storing, so only
 * the last one set is kept. toMapper turns whatever is present into a single KeyValueAccess for
 * callers. The default value is outside reset and seeds the mapper that getMapper creates when
 * none is present.
 */
package app.layout;

import app.binding.DefaultValueMap;
import app.binding.KeyValueAccess;
import app.util.DefaultValues;
import app.util.Marker;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CapacityMap<TItem, TValue> {
	private TValue value;

	private KeyValueAccess<TItem, TValue> mapper;
	private Map<TItem, TValue> map;

	private TValue defaultValue;
	@Nullable
	private Function<TItem, TValue> function;

	/**
	 * Tells setValue(null) apart from no value at all, so a null constant still counts as content
	 * and toMapper returns a constant mapper for it.
	 */
	private boolean valueSet;

	@Deprecated
	@Marker
	public final TValue getDefaultValue() {
		return defaultValue;
	}

	@Deprecated
	@Marker
	public final void setDefaultValue(TValue defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Deprecated
	@Marker
	public final boolean isValueSet() {
		return valueSet;
	}

	private final void setValueSet(boolean valueSet) {
		this.valueSet = valueSet;
	}

	final boolean hasMapper() {
		return mapper != null;
	}

	/**
	 * Every setter calls this first, so setting one source drops the constant, mapper and
	 * function, and the map as well.
	 */
	void reset() {
		this.value = null;
		setValueSet(false);
		mapper = null;
		function = null;
		map = null;
	}

	public CapacityMap() {
		// Without a value class the default is null, and a mapper created by getMapper returns
		// null for unknown keys.
		this.defaultValue = null;
	}

	@Deprecated
	@Marker
	public CapacityMap(@Nonnull Class<TValue> valueClass) {
		this.defaultValue = DefaultValues.defaultValue(valueClass);
	}

	@Nullable
	public final Function<TItem, TValue> getFunction() {
		return function;
	}

	public final void setFunction(@Nullable Function<TItem, TValue> value) {
		reset();

		this.function = value;
	}

	private static <TItem, TValue> DefaultValueMap<TItem, TValue> initMapper(DefaultValueMap<TItem, TValue> mapper, TValue defaultValue) {
		mapper.setDefaultValue(defaultValue);
		return mapper;
	}

	@Nonnull
	public final KeyValueAccess<TItem, TValue> getMapper() {
		// Only reading the mapper stores a new DefaultValueMap, after which hasMapper and
		// hasContent are true and toMapper prefers it over any map, function or value.
		return mapper != null ? mapper : (mapper = initMapper(new DefaultValueMap<>(), defaultValue));
	}

	public final void setMapper(@Nonnull KeyValueAccess<TItem, TValue> value) {
		reset();

		mapper = value;
	}

	@Nullable
	public final TValue getValue() {
		return value;
	}

	public final void setValue(@Nullable TValue value) {
		reset();

		this.value = value;
		setValueSet(true);
	}

	@Nullable
	public final Map<TItem, TValue> getMap() {
		// Reading the map also stores an empty HashMap. For example, after setFunction(f), a call
		// to getMap() makes toMapper return a map-backed accessor instead of f.
		return map != null ? map : (map = new HashMap<>());
	}

	public final void setMap(@Nullable Map<TItem, TValue> value) {
		reset();

		this.map = value;
	}

	@Deprecated
	@Nullable
	@Marker
	public KeyValueAccess<TItem, TValue> toMapper() {
		// Checked in a fixed order: mapper, then map, then function, then constant. The first one
		// present wins even when more than one is set.
		if (hasMapper()) {
			return mapper;
		} else if (map != null) {
			return KeyValueAccess.fromMap(getMap());
		} else if (getFunction() != null) {
			return KeyValueAccess.fromFunction(getFunction());
		} else if (isValueSet()) {
			return KeyValueAccess.constant(getValue());
		}
		// Reached only when nothing was set or read since the last reset.
		return null;
	}

	@Deprecated
	@Marker
	public final boolean hasContent() {
		return isValueSet() || mapper != null || map != null || function != null;
	}
}
