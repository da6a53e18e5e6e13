package app.binding2;

import app.binding.Binding;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.ItemCollectionProvider;
import app.binding.QuadConsumer;
import app.util.Holder;
import app.util.MapUtils;
import app.util.Stream2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An auxiliary class that maintains a set
 * of {@link Binding}s per {@link ItemCollectionProvider}.
 * @param <TDataItem> The type parameter of the data objects used for label creation.
 */
public class MappingCache<TDataItem> {

  /**
   * Maps the key of each label to the label,
   * per labeled item.
   */
  private final DefaultValueMap<ItemCollectionProvider, Map<Object, Binding>> nodeMap = new DefaultValueMap<>();
  /**
   * Maps the key of each label to its data object,
   * per labeled item.
   */
  private final DefaultValueMap<ItemCollectionProvider, Map<Object, Object>> dataMap = new DefaultValueMap<>();
  /**
   * Contains the keys of the active labels.
   */
  private final HashSet<Object> activeKeys = new HashSet<>();

  /**
   * The {@link ItemBinder} that creates the labels.
   */
  private ItemBinder<TDataItem> context;

  /**
   * The optional {@link DataFunction} that is used
   * when the keyed entries of the data objects are created.
   */
  private DataFunction<TDataItem> listener;

  /**
   * @param context The context object that is used as a callback
   * during label creation.
   */
  public MappingCache(@Nonnull ItemBinder<TDataItem> context) {
    this(context, (DataFunction<TDataItem>) null);
  }

  /**
   * @param context The context object that is used as a callback
   * during label creation.
   * @param listener An optional {@link DataFunction} that is used
   * when the keyed entries of the data objects are created.
   */
  public MappingCache(@Nonnull ItemBinder<TDataItem> context,
      @Nullable DataFunction<TDataItem> listener) {
    setContext(context);
    setListener(listener);
  }

  /**
   * The context object that is used as a callback
   * during label creation.
   */
  @Nonnull
  public final ItemBinder<TDataItem> getContext() {
    return context;
  }

  /**
   * Setter for {@linkplain #getContext() context}.
   */
  public final void setContext(
      @Nonnull ItemBinder<TDataItem> context) {
    this.context = context;
  }

  /**
   * The optional {@link DataFunction} that is used
   * when the keyed entries of the data objects are created.
   */
  @Nullable
  public final DataFunction<TDataItem> getListener() {
    return listener;
  }

  /**
   * Setter for {@linkplain #getListener() listener}.
   */
  public final void setListener(
      @Nullable DataFunction<TDataItem> listener) {
    this.listener = listener;
  }

  /**
   * Returns the known label with the specified key if it is still attached;
   * a detached label is removed from the cache and disposed.
   * @param source The source {@link ItemCollectionProvider}.
   * @param key The identity of the label to take.
   * @param context The graph.
   * @param disposeCallback A consumer that disposes the label.
   */
  @Nullable
  private Binding takeActive(
      ItemCollectionProvider source,
      Object key,
      Graph context,
      QuadConsumer<Object, Graph, Binding, Object> disposeCallback) {
    // A label counts as still attached while its owner is non-null. A detached one is dropped
    // from both maps and disposed with its cached data object. Null is then returned, so the
    // caller creates a new label.
    Holder<Binding> holder = new Holder<>();
    if (MapUtils.lookup(nodeMap.get(source), key, holder)) {
      if (holder.value.getOwner() != null) {
        return holder.value;
      }
      nodeMap.get(source).remove(key);
      disposeCallback.accept(key, context, holder.value, dataMap.get(source).get(key));
      dataMap.get(source).remove(key);
    }
    return null;
  }

  /**
   * Creates the keyed entries for the given data objects.
   */
  private Iterable<Map.Entry<Object, TDataItem>> entries(
      Iterable<TDataItem> source) {
    return LabelItems.keyedEntries(source, getListener());
  }

  /**
   * Creates labels for the given data objects.
   *
   * @param context The graph.
   * @param source The {@link ItemCollectionProvider} instance
   * the labels belong to.
   * @param dataObjects The objects to create labels for.
   * @param createCallback Called for each created label.
   */
  final void update(Graph context,
      ItemCollectionProvider source,
      Iterable<TDataItem> dataObjects,
      QuadConsumer<Object, Graph, Binding, Object> createCallback) {
    // The maps for source must exist before any entry is stored.
    ensureMaps(source);

    for (Map.Entry<Object, TDataItem> entry : entries(dataObjects)) {
      addEntry(context, source,
          entry.getKey(), entry.getValue(), createCallback);
    }

    // activeKeys matters only within one pass, so clearing it makes the next call start empty.
    // This method only adds labels and never removes any.
    clearActiveKeys();
  }

  /**
   * Creates, reuses and removes labels so that they match the given data objects.
   *
   * @param context The graph.
   * @param source The {@link ItemCollectionProvider} instance
   * the labels belong to.
   * @param dataObjects The objects that should be represented by labels.
   * @param createCallback Called for each created label.
   * @param updateCallback Called for each reused label.
   * @param disposeCallback Called for each removed label.
   */
  final void updateWithCallbacks(Graph context,
      ItemCollectionProvider source,
      Iterable<TDataItem> dataObjects,
      QuadConsumer<Object, Graph, Binding, Object> createCallback,
      QuadConsumer<Object, Graph, Binding, Object> updateCallback,
      QuadConsumer<Object, Graph, Binding, Object> disposeCallback) {
    // Unlike update, this does not call ensureMaps, so the maps for source must already exist from
    // an earlier update.
    for (Map.Entry<Object, TDataItem> entry : entries(dataObjects)) {
      Object key = entry.getKey();
      TDataItem dataObject = entry.getValue();
      Binding Binding = takeActive(source, key, context, disposeCallback);

      if (Binding == null) {
        addEntry(context, source,
            key, dataObject, createCallback);
      } else {
        reuseEntry(context, updateCallback, Binding, dataObject, key);
      }
    }

    // Must run before clearActiveKeys, since it keeps exactly the keys marked active in this pass.
    removeStaleEntries(context, source, disposeCallback);
    clearActiveKeys();
  }

  /**
   * Creates a label based on the given data object.
   * @param context The graph.
   * @param source The {@link ItemCollectionProvider} passed to the label creation.
   * @param key The identity of the label.
   * @param dataObject The data object to create the label for.
   * @param createCallback Called for the created label.
   */
  private void addEntry(
      Graph context,
      ItemCollectionProvider source,
      Object key,
      TDataItem dataObject,
      QuadConsumer<Object, Graph, Binding, Object> createCallback) {
    // When build returns null, nothing is stored, the key is not marked active and no callback
    // runs.
    Binding Binding = getContext().build(context,
        source, dataObject);
    if (Binding == null) {
      return;
    }
    // Stored under the label's target rather than under source.
    nodeMap.get(Binding.getOwner()).put(key, Binding);
    dataMap.get(Binding.getOwner()).put(key, dataObject);
    activeKeys.add(key);
    createCallback.accept(key, context, Binding, dataObject);
  }

  /**
   * Reuses the existing label for the given data object.
   * 
   * @param context The graph.
   * @param updateCallback Called for the reused label.
   * @param Binding The label instance to be reused for the given data object.
   * @param dataObject The data object.
   * @param dataKey The identity of the label.
   */
  private void reuseEntry(
      Graph context,
      QuadConsumer<Object, Graph, Binding, Object> updateCallback,
      Binding Binding,
      TDataItem dataObject,
      Object dataKey) {
    // If binding again fails, the key stays unmarked, and removeStaleEntries removes and disposes
    // the label in the same pass.
    if (getContext().bindIfLabeled(context, Binding, dataObject)) {
      // keep the label only if it could be bound again
      activeKeys.add(dataKey);
      // notify change
      updateCallback.accept(dataKey, context, Binding, dataObject);
    }
  }

  /**
   * Removes the labels that are no longer needed.
   * 
   * @param context The graph.
   * @param source The {@link ItemCollectionProvider} instance
   * the labels belong to.
   * @param disposeCallback Called for each label whose key is not in {@link #activeKeys}.
   */
  private void removeStaleEntries(Graph context,
      ItemCollectionProvider source,
      QuadConsumer<Object, Graph, Binding, Object> disposeCallback) {
    // The entry set is copied before the loop because entries are removed while iterating.
    // Iterating a HashMap directly would then throw ConcurrentModificationException.
    Map<Object, Binding> labelMap = nodeMap.get(source);
    Map<Object, Object> dataMap = this.dataMap.get(source);
    // remove labels that have not been reused
    for (Map.Entry<Object, Binding> entry :
        Stream2.copyToList(labelMap.entrySet())) {
      Object key = entry.getKey();
      Binding Binding = entry.getValue();
      if (!activeKeys.contains(key)) {
        // A label already detached from the graph is not removed again, but it is still dropped
        // from the maps and disposed.
        if (Binding.getOwner() != null) {
          context.removeItem(Binding);
        }
        labelMap.remove(key);
        // The dispose callback receives the data object before that object is removed from the
        // map.
        disposeCallback.accept(key, context, Binding, dataMap.get(key));
        dataMap.remove(key);
      }
    }
  }

  private void ensureMaps(ItemCollectionProvider source) {
    // Both maps are created together, so checking nodeMap alone is enough as long as the two stay
    // in step.
    if (nodeMap.get(source) == null) {
      nodeMap.put2(source, new HashMap<Object, Binding>());
      dataMap.put2(source, new HashMap<Object, Object>());
    }
  }

  private void clearActiveKeys() {
    activeKeys.clear();
  }

}
