package app.binding;

import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.ListEnumerable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Predicate;

/**
 * The items of a graph that a filtering wrapper shows: it starts with the items of the source that
 * pass the filter, and the wrapper then adds and removes items as the source and the filter change.
 * Items keep the order in which they were added.
 */
final class FilteredItemList<T> implements ListEnumerable<T> {
  private final ArrayList<T> items = new ArrayList<>();
  /**
   * The set gives constant-time contains and rejects duplicates, while the list keeps insertion
   * order. Both are always changed together.
   */
  private final HashSet<T> members = new HashSet<>();

  /**
   * An item that the source yields twice is added once.
   */
  FilteredItemList(ListEnumerable<T> source, Predicate<T> filter) {
    for (T item : source) {
      if (filter.test(item)) {
        add(item);
      }
    }
  }

  /**
   * Adds the item unless it is shown already.
   */
  boolean add(T item) {
    if (members.add(item)) {
      items.add(item);
      return true;
    }
    return false;
  }

  boolean remove(T item) {
    if (members.remove(item)) {
      // Removing from the list is linear in its size. The set check first keeps this off the path
      // for items that are not shown.
      items.remove(item);
      return true;
    }
    return false;
  }

  boolean contains(Object item) {
    return members.contains(item);
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public T getAt(int index) {
    return items.get(index);
  }

  @Override
  public Cursor2<T> iterator2() {
    return CollectionUtils.cursorOf(items);
  }
}
