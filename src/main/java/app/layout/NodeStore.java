package app.layout;

import app.binding.DefaultValueMap;
import app.binding.KeyValueAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects items by several criteria at once: single items, item sets and predicates, all added
 * up. An item belongs to the store when it was added or when one of the predicates accepts it.
 */
public class NodeStore<TItem> {
	private final Set<TItem> items = new HashSet<>();
	private final List<Predicate<TItem>> predicates = new ArrayList<>();

	public void add(@Nullable TItem item) {
		// Null items are never stored, so contains(null) is always false.
		if (item != null)
			items.add(item);
	}

	public void add(@Nullable Predicate<TItem> predicate) {
		if (predicate != null)
			predicates.add(predicate);
	}

	public void addPredicate(@Nullable Predicate<TItem> predicate) {
		add(predicate);
	}

	/**
	 * Replaces the predicates added so far by this one; added items stay.
	 */
	public void setPredicate(@Nullable Predicate<TItem> predicate) {
		predicates.clear();
		add(predicate);
	}

	public void addAll(@Nullable Iterable<TItem> items) {
		if (items != null)
			for (TItem item : items)
				add(item);
	}

	public boolean isEmpty() {
		// A store with only predicates counts as non-empty even when no item passes them, so store
		// then returns a map rather than null.
		return items.isEmpty() && predicates.isEmpty();
	}

	public boolean contains(@Nullable TItem item) {
		if (item == null)
			return false;
		if (items.contains(item))
			return true;
		// The predicates are tested in the order they were added, and the first that accepts ends
		// the search.
		for (Predicate<TItem> p : predicates)
			if (p.test(item))
				return true;
		return false;
	}

	/**
	 * The membership of each of the given items (false for the others); null when nothing was
	 * added, so that nothing is bound.
	 */
	@Nullable
	public KeyValueAccess<TItem, Boolean> store(@Nonnull Iterable<TItem> domain) {
		if (isEmpty())
			return null;
		DefaultValueMap<TItem, Boolean> result = new DefaultValueMap<>(Boolean.class);
		// Items outside the domain, and domain items that do not belong, read false.
		result.setDefaultValue(false);
		for (TItem item : domain)
			if (contains(item))
				result.put2(item, true);
		return result;
	}

	/**
	 * The first of the given items that belongs to the store, or null.
	 */
	@Nullable
	public TItem lookup(@Nonnull Iterable<TItem> domain) {
		// The order of the domain decides which member is returned.
		for (TItem item : domain)
			if (contains(item))
				return item;
		return null;
	}
}
