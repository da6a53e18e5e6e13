/*
 * Defines a set of items by exactly one criterion: a single item, a matcher, a predicate, a
 * collection or an iterable. An optional parent set can also be attached, and its members are
 * excluded from this set. Each setter for a criterion calls clearAll first, so setting a new
 * criterion drops the old one; the parent is kept. The set can be consumed in three ways:
 * buildMatcher turns it into a KeyValueAccess lookup, filter and findFirst narrow a given
 * iterable, and matches tests one item. All of them first ask the parent, recursively through
 * hasCriteria, whether it excludes the item.
 */
package app.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;

import app.binding.DefaultValueMap;
import app.binding.KeyValueAccess;
import app.util.Marker;
import app.util.QueryIterable;
import app.util.SingleValueBase;
import app.util.Stream2;
import app.util.Symbol;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NodeSet<TItem> {
	/**
	 * An interned symbol that predicateFunction compares by reference (==), not by string content.
	 */
	static final Symbol predicateKey = Symbol.intern("java.util.function.Predicate#Invoke(TItem)TItembool");
	
	/**
	 * At most one of the five criterion fields below is set by the setters. getItems is the
	 * exception: it fills items lazily without clearing the other fields.
	 */
	private @Nullable KeyValueAccess<TItem, Boolean> matcher;
	private @Nullable Predicate<TItem> predicate;
	private Collection<TItem> items;
	private Iterable<TItem> iterable;
	private @Nullable TItem item;
	/**
	 * An exclusion set: any item it matches is removed from this set's results. clearAll leaves it
	 * untouched.
	 */
	private NodeSet<TItem> parent;

	//
	// Access methods
	//
	
	private void clearAll() {
		// parent is deliberately not cleared here, so replacing the criterion keeps the exclusion
		// chain.
		matcher = null;
		predicate = null;
		items = null;
		iterable = null;
		item = null;
	}
	
	public NodeSet() {
		super();
	}
	
	public NodeSet(@Nonnull final Collection<TItem> items) {
		// A null parent stays null, so no exclusion applies.
		this(items, null);
	}
	
	public NodeSet(@Nonnull final Collection<TItem> items, @Nullable final NodeSet<TItem> parent) {
		super();
		
		setItems(items);
		setParent(parent);
	}
	
	public NodeSet(@Nonnull final Iterable<TItem> items) {
		this(items, null);
	}
	
	public NodeSet(@Nonnull final Iterable<TItem> items, @Nullable final NodeSet<TItem> parent) {
		super();
		
		setIterable(items);
		setParent(parent);
	}
	
	public NodeSet(@Nonnull final KeyValueAccess<TItem, Boolean> matcher) {
		this(matcher, null);
	}
	
	public NodeSet(@Nonnull final KeyValueAccess<TItem, Boolean> matcher, @Nullable final NodeSet<TItem> parent) {
		super();
		
		setMatcher(matcher);
		setParent(parent);
	}
	
	public NodeSet(@Nonnull final Predicate<TItem> predicate) {
		this(predicate, null);
	}
	
	public NodeSet(@Nonnull final Predicate<TItem> predicate, @Nullable final NodeSet<TItem> parent) {
		super();
		
		setPredicate(predicate);
		setParent(parent);
	}
	
	public NodeSet(@Nonnull final TItem item) {
		super();
		
		// Unlike the other constructors, this one never sets a parent.
		setItem(item);
	}
	
	@Nullable
	public final KeyValueAccess<TItem, Boolean> getMatcher() {
		return matcher;
	}
	
	public final void setMatcher(@Nullable final KeyValueAccess<TItem, Boolean> matcher) {
		clearAll();
		
		this.matcher = matcher;
	}
	
	@Nullable
	public final Predicate<TItem> getPredicate() {
		return predicate;
	}
	
	public final void setPredicate(@Nullable final Predicate<TItem> predicate) {
		clearAll();
		
		this.predicate = predicate;
	}
	
	@Nonnull
	public final Collection<TItem> getItems() {
		// Creates and stores an empty list on first call. From then on items counts as a
		// criterion, and an empty list matches nothing.
		Collection<TItem> items = this.items;
		if(items == null) {
			this.items = items = new ArrayList<TItem>();
		}
		
		return items;
	}
	
	public final void setItems(@Nonnull final Collection<TItem> items) {
		clearAll();
		
		this.items = items;
	}
	
	@Nullable
	public final Iterable<TItem> getIterable() {
		return iterable;
	}
	
	public final void setIterable(@Nullable final Iterable<TItem> iterable) {
		clearAll();
		
		this.iterable = iterable;
	}
	
	@Nullable
	public final TItem getItem() {
		return item;
	}
	
	public final void setItem(@Nullable final TItem item) {
		clearAll();
		
		this.item = item;
	}
	
	@Nonnull
	public final NodeSet<TItem> getOrCreateParent() {
		NodeSet<TItem> parent = this.parent;
		if(parent == null) {
			this.parent = parent = new NodeSet<TItem>();
		}
		
		return parent;
	}
	
	public final void setParent(@Nonnull final NodeSet<TItem> parent) {
		this.parent = parent;
	}
	
	public final void setParentMatcher(@Nullable final KeyValueAccess<TItem, Boolean> matcher) {
		// Each setParent method replaces the parent's criterion through its own setter, so the
		// parent's previous criterion is cleared.
		getOrCreateParent().setMatcher(matcher);
	}
	
	public final void setParentPredicate(@Nullable final Predicate<TItem> predicate) {
		getOrCreateParent().setPredicate(predicate);
	}
	
	public final void setParentIterable(@Nullable final Iterable<TItem> items) {
		getOrCreateParent().setIterable(items);
	}
	
	public final void setParentItem(@Nullable final TItem item) {
		getOrCreateParent().setItem(item);
	}
	
	//
	// Matching methods
	//
	
	@Deprecated
	@Marker
	@Nullable
	public KeyValueAccess<TItem, Boolean> buildMatcher() {
		// Builds a lookup from the criteria checked in this order: item, matcher, predicate, then
		// items or iterable. If none of these is set, the result is the negation of the parent
		// alone. If the parent is absent too, the result is null. Whenever hasCriteria is true the
		// result is non-null.
		final boolean hasParent = parent != null && parent.hasCriteria();
		
		if(item != null) {
			if(hasParent && parent.matches(item)) {
				// The single item is excluded by the parent, so nothing can match.
				return KeyValueAccess.constant(false);
			}
			
			return KeyValueAccess.fromFunction(new Function<TItem, Boolean>() {
				@Override
				public Boolean apply(final TItem item) {
					// Compares by identity, not equals.
					return item == NodeSet.this.item;
				}
			});
		} else if(matcher != null) {
			if(hasParent) {
				// The parent's matcher is built once here and captured, so later changes to the
				// parent do not affect the returned lookup.
				final KeyValueAccess<TItem, Boolean> parentMatcher = parent.buildMatcher();
				return KeyValueAccess.fromFunction(new Function<TItem, Boolean>() {
					@Override
					public Boolean apply(final TItem value) {
						return matcher.get(value)
								&&
								!parentMatcher.get(value);
					}
				});
			}
			
			return matcher;
		} else if(predicate != null) {
			if(hasParent) {
				final KeyValueAccess<TItem, Boolean> parentMatcher = parent.buildMatcher();
				return KeyValueAccess.fromFunction(new Function<TItem, Boolean>() {
					@Override
					public Boolean apply(final TItem value) {
						return predicate.test(value)
								&&
								!parentMatcher.get(value);
					}
				});
			}
			
			return KeyValueAccess.fromFunction(predicateFunction(predicate, predicateKey));
		} else if(items != null || iterable != null) {
			// Looks up false for every key never put. Only items that the parent does not exclude
			// are stored as true.
			final DefaultValueMap<TItem, Boolean> matcher = new DefaultValueMap<TItem, Boolean>(Boolean.class);
			matcher.setDefaultValue(false);
			
			final KeyValueAccess<TItem, Boolean> parentMatcher = hasParent ? parent.buildMatcher() : null;
			final Iterable<TItem> items = this.items != null ? this.items : this.iterable;
			// For example, with items {a, b, c} and a parent holding item b, b is excluded, so the
			// map is a→true, c→true, and any other key gives false.
			for(final TItem value : items) {
				if(!hasParent || !parentMatcher.get(value)) {
					matcher.put2(value, true);
				}
			}
			
			return matcher;
		} else if(hasParent) {
			final KeyValueAccess<TItem, Boolean> parentMatcher = parent.buildMatcher();
			return KeyValueAccess.fromFunction(new Function<TItem, Boolean>() {
				@Override
				public Boolean apply(final TItem value) {
					return !parentMatcher.get(value);
				}
			});
		}
		
		return null;
	}
	
	@Nonnull
	static <TItem> Function<TItem, Boolean> predicateFunction(final Predicate<TItem> predicate, final Symbol key) {
		return new Function<TItem, Boolean>() {
			@Override
			public Boolean apply(final TItem value) {
				// The key is compared by reference to predicateKey. This file only ever passes
				// predicateKey, and any other key makes every call throw IllegalArgumentException.
				if(key == predicateKey) {
					return predicate.test(value);
				}
				throw new IllegalArgumentException();
			}
		};
	}
	
	@Deprecated
	@Marker
	@Nullable
	public final Iterable<TItem> filter(@Nonnull final Iterable<TItem> items) {
		// The parent counts only if it, or something further up its chain, has a criterion; an
		// empty parent falls through to filterSelf.
		final boolean hasParent = parent != null && parent.hasCriteria();
		return hasParent ? filterWithParent(items) : filterSelf(items);
	}
	
	@Nullable
	private Iterable<TItem> filterSelf(@Nonnull final Iterable<TItem> items) {
		if(item != null) {
			// Returns a one-element iterable when the input contains the item, and
			// QueryIterable.EMPTY otherwise.
			return Stream2.contains(items, item) ? new SingleValueBase<TItem>(item) : QueryIterable.EMPTY;
		} else if(matcher != null) {
			return Stream2.where(items,
					new Function<TItem, Boolean>() {
						@Override
						public Boolean apply(final TItem value) {
							return matcher.get(value);
						}
					});
				} else if(predicate != null) {
					return Stream2.where(items,
							new Function<TItem, Boolean>() {
								@Override
								public Boolean apply(final TItem value) {
									return predicate.test(value);
								}
							});
		} else if(this.items != null) {
			// When the input is the very collection held here, it is returned as is instead of
			// being intersected with itself.
			return this.items != items ? Stream2.intersect(this.items, items) : this.items;
		} else if(iterable != null) {
			return this.iterable != items ? Stream2.intersect(this.iterable, items) : this.iterable;
		}

		// Null means no own criterion. Callers read it as "no narrowing", not as "empty".
		return null;
	}
	
	@Nullable
	final TItem findFirst(@Nonnull final Iterable<TItem> items) {
		if(item != null) {
			// The item is returned only if no parent excludes it and the input contains it;
			// otherwise the result is null.
			return (parent == null || !parent.hasCriteria() || !parent.matches(item)) && Stream2.contains(items, item) ? item : null;
		} else {
			final Iterable<TItem> matches = filter(items);
			// A null from filter, meaning no criteria at all, also yields null.
			return matches != null ? Stream2.firstOrNull(matches) : null;
		}
	}
	
	private boolean matches(final TItem item) {
		// The parent's exclusion is checked first. The own criteria are then checked in the order
		// item, iterable, items, matcher, predicate. With none of them set the result is false.
		if(parent != null && parent.hasCriteria() && parent.matches(item)) {
			return false;
		} else if(this.item != null) {
			return this.item == item;
		} else if(iterable != null) {
			return Stream2.contains(iterable, item);
		} else if(items != null) {
			return items.contains(item);
		} else if(matcher != null) {
			return matcher.get(item);
		} else if(predicate != null) {
			return predicate.test(item);
		}

		return false;
	}
	
	@Deprecated
	@Marker
	public final boolean hasCriteria() {
		// Recurses up the parent chain, so an empty set still has criteria when any ancestor does.
		return	item	!=	null 					||
				matcher	!=	null					||
				predicate	!=	null				||
				items	!=	null					||
				iterable	!=	null				||
				(
				parent	!=	null					&&
				parent.hasCriteria()
				);
	}
	
	@Nonnull
	private Iterable<TItem> filterWithParent(@Nonnull final Iterable<TItem> items) {
		final Iterable<TItem> matches = filterSelf(items);
		// When filterSelf has nothing to narrow, the whole input is used.
		Iterable<TItem> result = matches != null ? matches : items;
		if(parent != null && parent.hasCriteria()) {
			// The parent's exclusion is applied from the first of its fields that is set:
			// predicate, then item (by identity), then matcher. If none of these is set, the code
			// falls back to the parent's own filter.
			if(parent.predicate != null) {
				final Predicate<TItem> parentPredicate = parent.predicate;
				result = Stream2.where(result,
						new Function<TItem, Boolean>() {
							@Override
							public Boolean apply(final TItem value) {
								return !parentPredicate.test(value);
							}
						});
			} else if(parent.item != null) {
				final TItem parentItem = parent.item;
				result = Stream2.where(result,
						new Function<TItem, Boolean>() {
							@Override
							public Boolean apply(final TItem value) {
								return value != parentItem;
							}
						});
			} else if(parent.matcher != null) {
				final KeyValueAccess<TItem, Boolean> parentMatcher = parent.matcher;
				result = Stream2.where(result,
						new Function<TItem, Boolean>() {
							@Override
							public Boolean apply(final TItem value) {
								return !parentMatcher.get(value);
							}
						});
			} else {
				// Copying materializes the possibly lazy result, so parent.filter and except both
				// iterate the same elements. If parent.filter returns null, nothing is removed.
				final ArrayList<TItem> blacklist = Stream2.copyToList(result);
				final Iterable<TItem> removed = parent.filter(blacklist);
				if(removed != null) {
					result = Stream2.except(blacklist, removed);
				} else {
					result = blacklist;
				}
			}
		}
		return result;
	}
	
}
