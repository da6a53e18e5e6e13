/*
 * Static helpers that turn query filters into lookup maps, and that adapt such maps into
 * graph-side node and edge maps. buildValueMap and buildPredicateMap build, for a given set of
 * entities, either a value table or a boolean membership table, and return null when there is no
 * filter. entityMapper and attributeMapper wrap a KeyValueAccess so that graph keys are first
 * translated through an Evaluator before lookup. Both wrapper classes follow the same read/set
 * order: translated key first, then an optional overrides table, then one shared default value.
 * toList collects a filter's selection into a fresh list.
 */
package app.flow;

import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.NodeMap;
import app.graph2.SlotNode;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Holder;
import app.util.MapUtils;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class QueryMaps {

	private QueryMaps() {

	}
	
	/**
	 * Builds the value map for the given entities from the filter, or
	 * returns null when there is no filter.
	 * 
	 * @param valueType
	 * @param attributeValues
	 * @param entities
	 */
	@Nullable
	public static final <TKey, TValue> KeyValueAccess<TKey, TValue> buildValueMap(Class<TValue> valueType, @Nullable CapacityMap<TKey, TValue> attributeValues, @Nonnull Iterable<TKey> entities) {
		// Frame.getCache() is read before the null check; the loops below stop early when it is null.
		SlotNode[] slots = Frame.getCache();
		// A null filter gives a null map, so SelectQuery then builds no reader at all.
		if (attributeValues == null) return null;
		// The filter's own mapper is returned unchanged when no copy is built.
		KeyValueAccess<TKey, TValue> dictionary = attributeValues.toMapper();
		/*
		 * Unless the filter is in its default state or its values already are
		 * a DefaultValueMap, copy the value of each entity into a new
		 * DefaultValueMap.
		 */
		if (attributeValues.hasContent() && !(dictionary instanceof DefaultValueMap)) {
			// The copy is typed by valueType and gets an entry only for entities that are
			// iterated; any other key reads as the map's default.
			DefaultValueMap<TKey, TValue> response = new DefaultValueMap<TKey, TValue>(valueType);
			for (TKey entity : entities) {
				if ((slots == null))
					return response;
				// Each entity's value is looked up through the filter's mapper here; a duplicate
				// entity just writes the same key again.
				response.put2(entity, dictionary.get(entity));
				if ((slots == null))
					break;
			}
			return response;
		} else return dictionary;
	}

	@Nullable
	public static final <TKey> KeyValueAccess<TKey, Boolean> buildPredicateMap(@Nullable NodeSet<TKey> attributeFilter, @Nonnull Iterable<TKey> entities) {
		SlotNode[] slots = Frame.getCache();
		if (attributeFilter == null) return null;
		// Default false means any key outside the selection reads as false. For example, entities
		// {a, b, c} with a filter that selects {b} gives b→true, while a and c read false.
		DefaultValueMap<TKey, Boolean> response = new DefaultValueMap<TKey, Boolean>(Boolean.class);
		response.setDefaultValue(false);
		// The filter may return null, in which case the map has no true entries and every lookup
		// yields false.
		Iterable<TKey> selection = attributeFilter.filter(entities);
		if (selection != null)
			for (TKey item : selection) {
				if ((slots == null))
					return response;
				response.put2(item, true);
				if ((slots == null))
					break;
			}
		return response;
	}

	public static final <TValue> EdgeMap attributeTransform(@Nonnull Evaluator s, @Nullable KeyValueAccess<Component2, TValue> values) {
		// Null values give a null EdgeMap; otherwise the wrapper has a null default and no
		// overrides table.
		return values != null ? attributeMapper(s, values, null, false) : null;
	}

	public static final <TValue> NodeMap entityTransform(@Nonnull Evaluator s, @Nullable KeyValueAccess<Node2, TValue> values) {
		return values != null ? entityMapper(s, values, null, false) : null;
	}

	@Nonnull
	public static final <T> NodeMap entityMapper(@Nonnull Evaluator s, @Nonnull KeyValueAccess<Node2, T> mapping, T defaultValue, boolean overridable) {
		// The overridable flag decides whether the wrapper gets an overrides table for keys the
		// evaluator cannot translate.
		return new PredicateMapper<T>(s, mapping, defaultValue, overridable);
	}

	@Nonnull
	public static final <T> EdgeMap attributeMapper(@Nonnull Evaluator s, @Nonnull KeyValueAccess<Component2, T> mapping, T defaultValue, boolean overridable) {
		return new ValueMapper<T>(s, mapping, defaultValue, overridable);
	}

	@Nonnull
	public static final <TItem> ArrayList<TItem> toList(@Nullable NodeSet<TItem> attributeFilter, @Nonnull Iterable<TItem> entities) {
		Iterable<TItem> selection;
		// A null filter, or a filter that returns a null selection, yields a new empty list rather
		// than null.
		return (attributeFilter != null && (selection = attributeFilter.filter(entities)) !=null ? 
			Stream2.toList(selection) : new ArrayList<TItem>());
	}
	
	/**
	 * Adapts a table keyed by binding-side Node2 into a NodeMap keyed by graph-side
	 * app.graph2.Node2, translating each key through the evaluator.
	 */
	private static final class PredicateMapper<TValue> implements NodeMap {

		// Fields

		private final Evaluator evaluator;
		private final KeyValueAccess<Node2, TValue> entityValues;

		private TValue defaultValue;

		/**
		 * Non-null only when constructed with overridable true; holds values for graph nodes that
		 * have no binding-side entity.
		 */
		private HashMap<app.graph2.Node2, TValue> overrides;

		// Constructors
		@SuppressWarnings("hiding")
		public PredicateMapper(Evaluator evaluator, KeyValueAccess<Node2, TValue> entityValues, TValue defaultValue, boolean overridable) {
			this.evaluator = evaluator;
			this.entityValues = entityValues;
			this.defaultValue = defaultValue;
			if (overridable) {
				this.overrides = new HashMap<app.graph2.Node2, TValue>();
			}
		}

		// Instance methods

		@Override
		public final Object read(Object key) {
			// Read order: a translated entity is looked up in entityValues, and that result is
			// returned even if it is null. Otherwise an overrides hit is returned, and failing
			// that the shared default.
			Node2 entity = this.evaluator.toNode((app.graph2.Node2) key);
			Holder<TValue> defval = new Holder<TValue>();
			if (entity != null) {
				return this.entityValues.get(entity);
			} else if (this.overrides != null && MapUtils.lookup(this.overrides, (app.graph2.Node2) key, defval)) {
				return defval.value;
			}
			return this.defaultValue;
		}

		@Override
		public final int readInt(Object key) {
			Object result = this.read(key);
			// Anything that is not a Number, including null, reads as 0.
			return result instanceof Number ? ((Number)result).intValue() : 0;
		}

		@Override
		public final double readDouble(Object key) {
			Object result = this.read(key);
			return result instanceof Number ? ((Number)result).doubleValue() : 0;
		}

		@Override
		public final boolean readBoolean(Object key) {
			Object result = this.read(key);
			// Only a Boolean true reads as true; null or any other type gives false.
			return result instanceof Boolean && ((Boolean)result).booleanValue();
		}

		@Override
		public final void set(Object key, Object value) {
			SlotNode[] slots = Frame.getCache();
			// For a key the evaluator cannot translate, with no overrides table, the value
			// replaces the shared default. For example, after set(k, 5) on a non-overridable map,
			// every untranslatable key reads 5.
			Node2 entity = this.evaluator.toNode((app.graph2.Node2)key);
			if (entity != null) {
				this.entityValues.put2(entity, (TValue)value);
				if ((slots != null)) return;
			}
			if (this.overrides != null) {
				this.overrides.put((app.graph2.Node2)key, (TValue)value);
				if ((slots != null)) return;
			}
			this.defaultValue = (TValue)value;
		}
		
		@Override
		public final void set(Object key, int value) {
			// The primitive setters box their value and delegate to set(Object, Object), so they
			// follow the same write order.
			this.set(key, Integer.valueOf(value));
		}
		
		@Override
		public final void set(Object key, double value) {
			this.set(key, Double.valueOf(value));
		}
		
		@Override
		public final void set(Object key, boolean value) {
			this.set(key, Boolean.valueOf(value));
		}
	}
	
	/**
	 * Edge counterpart of PredicateMapper: graph Edge keys are translated to binding-side
	 * Component2 through evaluator.toEdge, with the same fallback to overrides and then the
	 * default.
	 */
	private static final class ValueMapper<TValue> implements EdgeMap {

		// Fields

		private final Evaluator evaluator;
		private final KeyValueAccess<Component2, TValue> attributeValues;

		private TValue defaultValue;

		private HashMap<Edge, TValue> overrides;

		// Constructors

		@SuppressWarnings("hiding")
		public ValueMapper(Evaluator evaluator, KeyValueAccess<Component2, TValue> attributeValues, TValue defaultValue, boolean overridable) {
			this.evaluator = evaluator;
			this.attributeValues = attributeValues;
			this.defaultValue = defaultValue;
			if (overridable) {
				this.overrides = new HashMap<Edge, TValue>();
			}
		}

		// Instance methods

		@Override
		public final Object read(Object key) {
			// A translated attribute always answers from attributeValues; overrides are consulted
			// only for edges with no binding-side attribute.
			Component2 attribute = this.evaluator.toEdge((Edge)key);
			Holder<TValue> defval = new Holder<TValue>();
			if (attribute != null) {
				return this.attributeValues.get(attribute);
			} else if (this.overrides != null && MapUtils.lookup(this.overrides, (Edge)key, defval)) {
				return defval.value;
			}
			return this.defaultValue;
		}

		@Override
		public final int readInt(Object key) {
			Object result = this.read(key);
			return result instanceof Number ? ((Number)result).intValue() : 0;
		}

		@Override
		public final double readDouble(Object key) {
			Object result = this.read(key);
			return result instanceof Number ? ((Number)result).doubleValue() : 0;
		}

		@Override
		public final boolean readBoolean(Object key) {
			Object result = this.read(key);
			return result instanceof Boolean && ((Boolean)result).booleanValue();
		}

		@Override
		public final void set(Object key, Object value) {
			SlotNode[] slots = Frame.getCache();
			// Writes follow the order of read: a translated attribute first, then overrides if
			// present, and otherwise the shared default.
			Component2 attribute = this.evaluator.toEdge((Edge)key);
			if (attribute != null) {
				this.attributeValues.put2(attribute, (TValue)value);
				if ((slots != null)) return;
			}
			if (this.overrides != null) {
				this.overrides.put((Edge)key, (TValue)value);
				if ((slots != null)) return;
			}
			this.defaultValue = (TValue)value;
		}

		@Override
		public final void set(Object key, int value) {
			this.set(key, Integer.valueOf(value));
		}

		@Override
		public final void set(Object key, double value) {
			this.set(key, Double.valueOf(value));
		}

		@Override
		public final void set(Object key, boolean value) {
			this.set(key, Boolean.valueOf(value));
		}
	}
}
