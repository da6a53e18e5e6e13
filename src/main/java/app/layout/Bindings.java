/*
 * Registers value stores on an Output under a key, built from entry lists, node sets, capacity
 * maps, contextual filters, plain values or comparators. Every public bind helper ignores a null
 * source and funnels into bindStore or output.bind. bindStore wraps a store in a CachingStore
 * unless it is the constant-store class or a DefaultValueMap. Comparator bindings go through
 * comparatorOf, which wraps per-item comparators in KeyComparator so objects are ordered by a
 * derived key. Instances chain through combineWith into a CompositeChain, and subclasses supply
 * configure.
 */
package app.layout;

import app.binding.KeyValueAccess;
import app.binding.DefaultValueMap;
import app.graph2.TypeKey;
import app.util.Holder;
import app.util.MapUtils;
import app.util.Marker;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class Bindings
{
  /**
   * Keeps a Boolean flag per key in a DefaultValueMap and mirrors it into the given collection,
   * adding a key when its flag turns on and removing it when it turns off.
   */
  static class SelectionSet<TK> implements KeyValueAccess<TK, Boolean>
  {
    private final Collection<TK> items;
    private final DefaultValueMap<TK, Boolean> selected = new DefaultValueMap<>(Boolean.class);


    SelectionSet(Collection<TK> value)
    {
      // The collection is stored by reference, so the caller's collection receives the additions
      // and removals.
      this.items = value;
    }


    @Override public final Boolean get(TK key)
    {
      return this.selected.get(key);
    }


    @Override public final void put2(TK key, Boolean selected)
    {
      String flagKey = Graph.getKey();
      // Only a change from unselected to selected touches the collection, so selecting a key twice
      // adds it once; a null selected argument throws NullPointerException on unboxing.
      if (selected && !this.selected.get(key).booleanValue())
      {
        this.selected.put2(key, true);
        this.items.add(key);
        if (flagKey != null)
          return;
      }
      // Symmetric to the add branch: only a selected key is removed, so deselecting an unknown or
      // already cleared key leaves the collection alone.
      if (!selected && (this.selected.get(key)).booleanValue())
      {
        this.selected.put2(key, false);
        this.items.remove(key);
      }
    }
  }


  /**
   * Read-through cache in front of another store, used by bindStore so each key's value is
   * computed by the source only once.
   */
  private static final class CachingStore<K, V> implements KeyValueAccess<K, V>
  {
    private final KeyValueAccess<K, V> source;
    private final HashMap<K, V> cache;


    public CachingStore(@Nonnull KeyValueAccess<K, V> store)
    {
      this.cache = new HashMap<>();
      this.source = store;
    }


    @Override public final V get(K key)
    {
      Holder<V> holder = new Holder<>();
      // On a miss the source's value is fetched and stored in the cache whatever it is, so later
      // reads of that key come from the cache.
      if (!(MapUtils.lookup(this.cache, key, holder)))
      {
        holder.value = this.source.get(key);
        this.cache.put(key, holder.value);
      }
      return holder.value;
    }


    /**
     * Writing to both keeps the cache current for writes made through this wrapper; writes made on
     * the source directly are not seen for keys already cached.
     */
    @Override public final void put2(K key, V value)
    {
      this.cache.put(key, value);
      this.source.put2(key, value);
    }
  }


  /**
   * Orders arbitrary objects by mapping each through keyFunction and comparing the two keys with
   * comparator.
   */
  static final class KeyComparator<T> implements Comparator<Object>
  {
    private final Function<Object, T> keyFunction;
    private final Comparator<T> comparator;


    public KeyComparator(Function<Object, T> keyFunction, Comparator<T> comparator)
    {
      this.keyFunction = keyFunction;
      this.comparator = comparator;
    }


    // items without a key sort last
    @Override public final int compare(@SuppressWarnings("NullableProblems") Object o1, @SuppressWarnings("NullableProblems") Object o2)
    {
      T a = this.keyFunction.apply(o1);
      T b = this.keyFunction.apply(o2);
      if (a == null && b == null)
        return 0;
      else if (a == null)
        return 1;
      else if (b == null)
        return -1;
      // Reached only with two non-null keys; keyFunction runs on both arguments for every
      // comparison, so a sort calls it many times per item.
      return this.comparator.compare(a, b);
    }
  }


  /**
   * A non-null flag on the entry list replaces typeKey as the binding key; a null list binds
   * nothing.
   */
  @Deprecated
  @Marker
  public static final <TItem> void bindWithDefault(@Nonnull Output output, @Nonnull TypeKey<Boolean> typeKey, @Nullable EntryList<TItem> binding)
  {
    if (binding != null)
    {
      Object key = binding.getFlag();
      bindStore(output, ((key != null) ? key : typeKey), binding.buildMatcher());
    }
  }


  @Deprecated
  @Marker
  public static final <TItem> void bindItems(@Nonnull Output output, @Nonnull Object typeKey, @Nullable NodeSet<TItem> nodeSet)
  {
    if (nodeSet != null)
      bindStore(output, typeKey, nodeSet.buildMatcher());
  }


  @Deprecated
  @Marker
  public static final <TItem> void bindIterable(@Nonnull Output output, @Nonnull Object typeKey, @Nullable NodeStore<TItem> nodeStore, @Nonnull Iterable<TItem> items)
  {
    if (nodeStore != null)
      bindStore(output, typeKey, nodeStore.store(items));
  }


  @Deprecated
  @Marker
  public static final <TItem, TValue> void bindMapping(@Nonnull Output output, @Nonnull Object typeKey, @Nullable CapacityMap<TItem, TValue> capacityMap)
  {
    if (capacityMap != null)
      bindStore(output, typeKey, capacityMap.toMapper());
  }


  /**
   * The bound value for an item is mapFunction applied to the capacity map's stored value, via
   * ComposedFunction; if the store gives 3 and mapFunction doubles, the item gets 6.
   */
  @Deprecated
  @Marker
  public static final <TItem, TIValue, TValue> void bindMappedValues(@Nonnull Output output, @Nonnull TypeKey<TValue> typeKey, @Nullable CapacityMap<TItem, TIValue> capacityMap, @Nonnull Function<TIValue, TValue> mapFunction)
  {
    if (capacityMap == null)
      return;
    KeyValueAccess<TItem, TIValue> store = capacityMap.toMapper();
    // toMapper may yield null, in which case nothing is bound.
    if (store != null)
    {
      Function<TItem, TValue> function = new ComposedFunction(mapFunction, store);
      KeyValueAccess<TItem, TValue> valueStore = KeyValueAccess.fromFunction(function);
      bindStore(output, typeKey, valueStore);
    }
  }


  @Deprecated
  @Marker
  public static final <TItem, TValue, TContext> void bindWithContext(@Nonnull Output output, @Nonnull TypeKey<TValue> typeKey, @Nullable FilterBase<TItem, TValue, TContext> contextual, @Nonnull TContext context)
  {
    if (contextual != null)
      bindStore(output, typeKey, contextual.buildFilter(output, context));
  }


  @Deprecated
  @Marker
  public static final <TItem, TValue> void bindStore(@Nonnull Output output, @Nonnull Object typeKey, @Nullable KeyValueAccess<TItem, TValue> store)
  {
    if (store != null)
    {
      if (!isValueStore(store) && !(store instanceof DefaultValueMap))
        store = new CachingStore<>(store);
      output.bind(typeKey, store);
    }
  }


  @Deprecated
  @Marker
  public static final <TValue> void bindValue(@Nonnull Output output, @Nonnull Object typeKey, @Nullable TValue value)
  {
    if (value != null)
      output.bind(typeKey, KeyValueAccess.constant(value));
  }


  @Deprecated
  @Marker
  public static final <TItem, TValue> void bindComparator(@Nonnull Output output, @Nonnull TypeKey<Comparator<Object>> typeKey, @Nullable CapacityMap<TItem, Comparator<TValue>> capacityMap, @Nonnull Function<Object, TValue> objectTFunction)
  {
    if (capacityMap == null)
      return;
    KeyValueAccess<TItem, Comparator<Object>> comparatorStore = comparatorOf(objectTFunction, capacityMap);
    bindStore(output, typeKey, comparatorStore);
  }


  private static <TSource, TTarget> KeyValueAccess<TTarget, Comparator<Object>> comparatorOf(Function<Object, TSource> keyFunc, CapacityMap<TTarget, Comparator<TSource>> capacityMap)
  {
    // With a function, a default, or no single value set, the comparator can differ per item, so
    // each lookup builds a KeyComparator around that item's comparator; a null mapper returns
    // null, which bindStore ignores.
    if (capacityMap.getFunction() != null || capacityMap.getDefaultValue() != null || !capacityMap.isValueSet())
    {
      KeyValueAccess<TTarget, Comparator<TSource>> store = capacityMap.toMapper();
      if (store != null)
        return KeyValueAccess.fromFunction(new ComparatorFunction(keyFunc, store));
      return null;
    }
    // Otherwise one fixed comparator applies, so a single shared KeyComparator is bound as a
    // constant.
    return KeyValueAccess.constant(new KeyComparator<>(keyFunc, capacityMap.getValue()));
  }


  @Nonnull
  public final Bindings combineWith(@Nonnull Bindings... other)
  {
    // This instance goes first, then the others in their order; with no arguments the chain holds
    // only this instance.
    Bindings[] binds = new Bindings[other.length + 1];
    binds[0] = this;
    System.arraycopy(other, 0, binds, 1, other.length);
    return new CompositeChain(binds);
  }


  @Deprecated
  @Marker
  protected abstract void configure(@Nonnull Output output, @Nonnull Layouter layouter, @Nonnull NodeCopier nodeCopier);


  private static boolean isValueStore(KeyValueAccess<?, ?> value)
  {
    // Recognises constant stores by comparing the runtime class with a throwaway constant store,
    // which holds only if KeyValueAccess.constant returns one class for every value.
    KeyValueAccess<Object, Object> valueStore = KeyValueAccess.constant(null);
    return valueStore.getClass().equals(value.getClass());
  }


  private static boolean isFunctionStore(KeyValueAccess<?, ?> value)
  {
    KeyValueAccess<Object, Object> functionStore = KeyValueAccess.fromFunction((Function<Object, Object>) null);
    return functionStore.getClass().equals(value.getClass());
  }
}
