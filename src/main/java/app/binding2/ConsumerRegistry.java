/*
 * Keeps one-shot Node2 consumers grouped by a key object, alongside a separate set of keys marked
 * live. register appends a consumer to its group and may mark a key live. dispatch hands a node to
 * a group's consumers and drops that group. removeStale drops groups whose key is not marked live
 * and passes null to their consumers. After clearKeys, a removeStale call treats every group as
 * stale unless its key was registered again.
 */
package app.binding2;

import app.binding.Node2;
import app.util.Holder;
import app.util.MapUtils;
import app.util.NullSafeSet;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class ConsumerRegistry {

  private final HashMap<Object,ArrayList<Consumer<Node2>>> listeners;
  private final NullSafeSet<Object> liveKeys;

  ConsumerRegistry() {
    listeners = new HashMap<Object, ArrayList<Consumer<Node2>>>();
    liveKeys = new NullSafeSet<Object>();
  }

  public final void clearAll() {
    clearKeys();
    listeners.clear();
  }

  public final void clearKeys() {
    liveKeys.clear();
  }


  /**
   * Liveness and grouping use separate arguments. Only a non-null key is recorded as live, while
   * the consumer is always filed under group, whose list is created on first use.
   */
  public final void register(@Nullable Object key, @Nonnull Object group, @Nonnull Consumer<Node2> consumer) {
    if (key != null) {
      liveKeys.add(key);
    }
    Holder<ArrayList<Consumer<Node2>>> holder = new Holder<ArrayList<Consumer<Node2>>>();
    if (!MapUtils.lookup(listeners, group, holder)) {
      listeners.put(group, holder.value = new ArrayList<Consumer<Node2>>());
    }
    holder.value.add(consumer);
  }


  public final void removeStale() {
    String pause = LabelBuilderBase.getToken();
    // Stale entries are collected by Stream2.toList before the loop below removes them from
    // listeners.
    Iterable<Map.Entry<Object, ArrayList<Consumer<Node2>>>> iterable = Stream2.toList(Stream2.where(listeners.entrySet(), new Function<Map.Entry<Object, ArrayList<Consumer<Node2>>>, Boolean>() {
      @Override
      public Boolean apply(Map.Entry<Object, ArrayList<Consumer<Node2>>> entry) {
        return !liveKeys.contains(entry.getKey());
      }
    }));
    for (Map.Entry<Object,ArrayList<Consumer<Node2>>> entry : iterable) {
      listeners.remove(entry.getKey());
      Iterator<Consumer<Node2>> iterator = entry.getValue().iterator();
      if (!iterator.hasNext() && pause == null) {
        return;
      }
      while (iterator.hasNext()) {
        // Stale consumers receive null in place of a node.
        iterator.next().accept(null);
        if (pause == null) {
           break;
        }
      }
    }
  }

  public final void dispatch(Object key, Node2 childNode) {
    String pause = LabelBuilderBase.getToken();
    Holder<ArrayList<Consumer<Node2>>> holder = new Holder<ArrayList<Consumer<Node2>>>();
    if (MapUtils.lookup(listeners, key, holder)) {
      // The group is removed before its consumers run. A consumer that registers again under the
      // same key therefore starts a new list rather than altering the one being iterated.
      listeners.remove(key);
      for (Consumer<Node2> consumer : holder.value) {
        consumer.accept(childNode);
        if (pause == null) {
          break;
        }
      }
    }
  }
}
