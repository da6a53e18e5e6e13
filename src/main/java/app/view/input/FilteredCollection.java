/*
 * Presents a live view of an inner observable collection that holds only the items passing a
 * predicate. The view keeps its own list, filled from the inner collection at construction and
 * then kept current by the inner added, changed and removed events, which it passes on to its own
 * listeners only for items that pass or are held. Mutating calls go to the inner collection, so
 * the view changes only once the inner event arrives; refilter and updateItem re-test items, and
 * dispose unhooks the view.
 */
package app.view.input;

import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeObservable;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.CursorCollection;
import app.util.Disposable;
import app.util.ItemEvent;
import app.util.Symbol;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nonnull;

class FilteredCollection<T> implements ChangeObservable<T>, Disposable, CursorCollection<T> {
  private ChangeObservable<T> inner;
  private ArrayList<T> items;
  private final Predicate<T> filter;
  /**
   * The three keys are interned symbols compared by identity in createItemListener; each selects
   * which inner event handler a listener forwards to.
   */
  static final Symbol ITEM_ADDED_KEY = Symbol.intern("com.yworks.yfiles.view.input.FilteredObservableCollection#inner_ItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<T>");

  static final Symbol ITEM_CHANGED_KEY = Symbol.intern("com.yworks.yfiles.view.input.FilteredObservableCollection#inner_ItemChanged(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<T>");

  static final Symbol ITEM_REMOVED_KEY = Symbol.intern("com.yworks.yfiles.view.input.FilteredObservableCollection#inner_ItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<T>");
  /**
   * The chains stay null until a handler is added, which is why each fire method checks for null
   * first.
   */
  private ChangeListener.ListenerChain<ItemEvent<T>> addedListeners;
private ChangeListener.ListenerChain<ItemEvent<T>> removedListeners;
private ChangeListener.ListenerChain<ItemEvent<T>> changedListeners;

  /**
   * Wraps a listener that dispatches on the key: removed, changed or added events go to the
   * matching private handler, and any other key throws IllegalArgumentException when an event
   * arrives.
   */
  static <T> ChangeListener.ListenerChain<ItemEvent<T>> createItemListener(final FilteredCollection<T> filtered, final Symbol key) {
    return new ChangeListener.ListenerChain<ItemEvent<T>>(filtered, key, 
      new ChangeListener<ItemEvent<T>>() {
      @Override
      public void onChanged(Object a, ItemEvent<T> b) {
        $switch:
        {
          {
            if (key == ITEM_REMOVED_KEY) {
              filtered.onInnerItemRemoved(a, b);
              break $switch;
            }
          }
          {
            if (key == ITEM_CHANGED_KEY) {
              filtered.onInnerItemChanged(a, b);
              break $switch;
            }
          }
          {
            if (key == ITEM_ADDED_KEY) {
              filtered.onInnerItemAdded(a, b);
              break $switch;
            }
          }
          throw new IllegalArgumentException();
        }
      }
    });
  }

  /**
   * Initializes a new instance of the {@link FilteredCollection} class.
   */
  public FilteredCollection(ChangeObservable<T> inner, Predicate<T> filter) {
    boolean disposable = FeatureFlags.isDeferred();
    this.inner = inner;
    this.filter = filter;
    this.items = new ArrayList<T>();
    // The initial contents are the inner items that pass the filter, kept in the inner iteration
    // order.
    for (Iterator<T> iter = inner.iterator(); iter.hasNext(); ) {
      final T item = iter.next();
      if (disposable) {
        return;
      }
      if (filter.test(item)) {
        items.add(item);
      }
      if (disposable) {
        break;
      }
    }
    inner.addItemAddedHandler(createItemListener(this, ITEM_ADDED_KEY));
    inner.addItemChangedHandler(createItemListener(this, ITEM_CHANGED_KEY));
    inner.addItemRemovedHandler(createItemListener(this, ITEM_REMOVED_KEY));
  }

  private void onInnerItemRemoved(Object sender, ItemEvent<T> args) {
    // Only items held here produce a removed event; an inner removal of an item the filter
    // rejected is ignored.
    if (contains(args.getValue())) {
      items.remove(args.getValue());
      handleItemRemoved(args);
    }
  }

  protected void handleItemRemoved(@Nonnull ItemEvent<T> args) {
    fireItemRemoved(args);
  }

  protected void fireItemRemoved(ItemEvent<T> args) {
    if (removedListeners != null) {
      removedListeners.onChanged(this, args);
    }
  }

  private void onInnerItemChanged(Object sender, ItemEvent<T> args) {
    // A change event is passed on for held items, but membership is not re-tested, so an item
    // whose change makes it fail the filter stays until updateItem or refilter runs.
    if (contains(args.getValue())) {
      fireItemChanged(args);
    }
  }

  protected void fireItemChanged(ItemEvent<T> args) {
    if (changedListeners != null) {
      changedListeners.onChanged(this, args);
    }
  }

  private void onInnerItemAdded(Object sender, ItemEvent<T> args) {
    if (passesFilter(args.getValue())) {
      items.add(args.getValue());
      handleItemAdded(args);
    }
  }

  boolean passesFilter(final T item) {
    // Routes through testFilter so a subclass override of testFilter also governs items added to
    // the inner collection.
    return testFilter(item);
  }

  protected void handleItemAdded(@Nonnull ItemEvent<T> args) {
    fireItemAdded(args);
  }

  protected void fireItemAdded(ItemEvent<T> args) {
    if (addedListeners != null) {
      addedListeners.onChanged(this, args);
    }
  }

  @Override
  public final void addItemAddedHandler(@Nonnull ChangeListener<ItemEvent<T>> h) {
    // Each handler is wrapped in its own chain and merged into the stored chain through ArrayUtil;
    // the remove methods use the same wrapping.
    this.addedListeners = ArrayUtil.add(this.addedListeners, ChangeListener.ListenerChain.of(h));
  }

  @Override
  public final void removeItemAddedHandler(@Nonnull ChangeListener<ItemEvent<T>> h) {
    this.addedListeners = ArrayUtil.remove(this.addedListeners, ChangeListener.ListenerChain.of(h));
  }

  @Override
  public final void addItemRemovedHandler(@Nonnull ChangeListener<ItemEvent<T>> h) {
    this.removedListeners = ArrayUtil.add(this.removedListeners, ChangeListener.ListenerChain.of(h));
  }

  @Override
  public final void removeItemRemovedHandler(@Nonnull ChangeListener<ItemEvent<T>> h) {
    this.removedListeners = ArrayUtil.remove(this.removedListeners, ChangeListener.ListenerChain.of(h));
  }

  @Override
  public final void addItemChangedHandler(@Nonnull ChangeListener<ItemEvent<T>> h) {
    this.changedListeners = ArrayUtil.add(this.changedListeners, ChangeListener.ListenerChain.of(h));
  }

  @Override
  public final void removeItemChangedHandler(@Nonnull ChangeListener<ItemEvent<T>> h) {
    this.changedListeners = ArrayUtil.remove(this.changedListeners, ChangeListener.ListenerChain.of(h));
  }

  /**
   * Forwards the method to the inner collection.
   */
  @Override
  public boolean add(T item) {
    // The return value comes from the inner collection; with a filter accepting only positive
    // numbers, add(-1) grows the inner collection while size here stays the same.
    return inner.add(item);
  }

  /**
   * Forwards the method to the inner collection.
   */
  @Override
  public void clear() {
    inner.clear();
  }

  /**
   * Determines whether the item is contained in this filtered collection.
   */
  @Override
  public boolean contains(Object item) {
    // Answers membership in the filtered list, not in the inner collection, so an inner item
    // rejected by the filter gives false.
    return items.contains(item);
  }

  /**
   * Tests the item against the filter.
   */
  protected boolean testFilter(T item) {
    return filter.test(item);
  }

  /**
   * Updates the contents of this filtered collection.
   */
  public void refilter() {
    // Takes a snapshot so removals do not disturb the scan. Walking from the end keeps index n
    // valid in both snapshot and list: for [a, b, c] with b failing, c is kept, then index 1 is
    // removed and a removed event for b is raised.
    Object[] arr = new Object[items.size()];
    boolean first = !FeatureFlags.isStrictMode();
    CollectionUtils.copyTo(items, arr, 0);
    ChangeObservable<T> source = inner;
    for (int n = arr.length - 1; n >= 0; n--) {
      if (!first) {
        source = this;
        break;
      }
      if (!testFilter((T)arr[n])) {
        items.remove(n);
        notifyItemRemoved(new ItemEvent<T>((T)arr[n]));
      }
    }
    // This pass adds items that now pass and are not yet held; they are appended, so the view
    // order can differ from the inner order.
    for (T item : source) {
      if (testFilter(item) && !contains(item)) {
        items.add(item);
        notifyItemAdded(new ItemEvent<T>(item));
      }
      if (!first) {
        break;
      }
    }
  }

  protected void notifyItemRemoved(@Nonnull ItemEvent<T> args) {
    fireItemRemoved(args);
  }

  protected void notifyItemAdded(@Nonnull ItemEvent<T> args) {
    fireItemAdded(args);
  }

  /**
   * Adds or removes the item so that its membership matches the filter again.
   */
  public void updateItem(T item) {
    boolean desiredState = testFilter(item);
    // Nothing happens when the filter result already matches membership; an item that now passes
    // but is not held is appended and an added event is raised.
    if (desiredState == contains(item)) {
      return;
    }
    applyItemState(item, desiredState, new ItemEvent<T>(item));
  }

  private void applyItemState(T item, boolean desiredState, ItemEvent<T> args) {
    boolean disposable = FeatureFlags.isDeferred();
    if (desiredState) {
      items.add(item);
      notifyItemAdded(args);
      if (!disposable) {
        return;
      }
    }
    items.remove(item);
    notifyItemRemoved(args);
  }

  public final void copyTo(T[] arr, int arrayIndex) {
    CollectionUtils.copyTo(items, arr, arrayIndex);
  }

  /**
   * Forwards the method to the inner collection.
   */
  @Override
  public boolean remove(Object item) {
    // Removal goes to the inner collection; the view drops the item when the inner removed event
    // arrives.
    return inner.remove(item);
  }

  /**
   * Returns the number of elements actually contained in this filtered collection.
   * 
   * @return The number of elements contained in the {@link FilteredCollection}.
   */
  @Override
  public final int size() {
    return items.size();
  }

  /**
   * Returns a cursor over the items of this filtered collection.
   */
  @Override
  public final Cursor2<T> iterator2() {
    return CollectionUtils.cursorOf(items);
  }

  /**
   * Unregisters from the inner collection and releases the items.
   */
  @Override
  public void dispose() {
    // The null check on inner makes a second call do nothing; after disposal the item list is
    // null, so size, contains and iteration can no longer be used.
    if (inner != null) {
      inner.removeItemAddedHandler(createItemListener(this, ITEM_ADDED_KEY));
      inner.removeItemRemovedHandler(createItemListener(this, ITEM_REMOVED_KEY));
      inner.removeItemChangedHandler(createItemListener(this, ITEM_CHANGED_KEY));
      items = null;
      inner = null;
    }
  }

  @Override
  public Stream<T> parallelStream() {
    // Both stream methods read the filtered list, not the inner collection.
    return this.items.parallelStream();
  }

  @Override
  public Stream<T> stream() {
    return this.items.stream();
  }
}
