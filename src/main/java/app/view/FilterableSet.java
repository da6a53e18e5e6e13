package app.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeObservable;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.CursorCollection;
import app.util.ItemEvent;
import app.util.Node2;
import app.util.ObservableCollection;
import app.util.ObservableLinkedList;
import app.util.QueryIterable;

/**
 * Indicates a set of unique items which allows querying a subset
 * of the set through a {@link Predicate} filter.
 * The set does not use any identity matching and uses the standard
 * {@link #equals(Object) Object.equals} equality.
 */
public class FilterableSet<T> implements ItemModel<T>, QueryIterable<T> {

    private final ChangeObservable<T> items;
    private Predicate<T>              filter;
    private ChangeListener.ListenerChain<LockableItem<T>> listeners;


    /**
     * Creates a new, empty FilterableSet whose members are compared by equality.
     */
    public FilterableSet () {
        items = new ObservableCollection<T>(new FilterableSet.SetStore<T>());
        // Until setFilter is called, getFilter returns this predicate, which rejects every item.
        filter = new Predicate<T>() {

            @Override
            public boolean test (T arg0) {
                return false;
            }
        };
    }

    /**
     * Gets the filter that decides for each item whether it remains in the set.
     * @return {@link Predicate} that is applied per item
     */
    @Nullable
    public final Predicate<T> getFilter () {
        return filter;
    }

    /**
     * Sets the filter and removes every item of the set that it rejects.
     * @param value Filter to apply
     */
    public final void setFilter (@Nullable Predicate<T> value) {
        boolean flag = Canvas.isFlowEnabled();
        // The new filter is stored even when null; a null filter removes nothing.
        this.filter = value;
        if (this.filter != null) {
            // Rejected items are collected first and removed in a second pass, because
            // setSelected(item, false) changes the collection that the live iterator is walking.
            ArrayList<T> forRemoval = new ArrayList<>();
            boolean test = false;
            Iterator<T> items = getItems().iterator();
            while (items.hasNext()) {
                T item = items.next();
                test = filter.test(item);
                if (!flag) {
                    // with the flag off only the first item is tested and the following one removed
                    if (test) {
                        setSelected(items.next(), false);
                    }
                    return;
                }
                if (!test) {
                    forRemoval.add(item);
                }
            }
            items = forRemoval.iterator();
            while (items.hasNext()) {
                T item = items.next();
                setSelected(item, false);
                if (!flag) {
                    return;
                }
            }
        }

    }

    /**
     * Every source event, whatever its kind, drops the event's value from this set; a value that
     * is not contained is ignored.
     */
    public final void onSourceChanged (@Nonnull Object source, @Nonnull ItemEvent<T> e) {
        T value = e.getValue();
        removeMatching(value);

    }

    /**
     * Removes the given item from this set if it is contained.
     * Can be overridden to change how a removed item is handled.
     *
     * @param value Item which was removed from the model
     */
    public void removeMatching (T value) {
        // Only contained items go through setSelected, so removing an absent item fires no change.
        if (contains(value)) {
            setSelected(value, false);
        }
    }

    /**
     * Gets the items that completes this set
     */
    @Nonnull
    public final ChangeObservable<T> getItems () {
        return items;
    }

    @Override
    public boolean contains (T item) {
        return items.contains(item);
    }


    @Override
    public void setSelected (T item, boolean val) {
        boolean flag = Canvas.isFlowEnabled();
        if (val) {
            // Adding an item that is already present, by equals and hashCode, does nothing and
            // fires no event.
            if (items.contains(item)) {
                return;
            }
            items.add(item);
            fireChange(item, true);
            if (flag) {
                return;
            }
        }
        // A change is fired only when the item was actually present and removed.
        if (items.remove(item)) {
            fireChange(item, false);
        }
    }

    /**
     * Triggers a change in the set if there is an
     * observer on the set
     * @param item Item whose value has changed
     * @param isSelection Determines if the item has been added to the set or removed
     */
    protected void fireChange (T item, boolean isSelection) {
        // Listeners stay null until the first addListener call, so changes before that notify no
        // one.
        if (listeners != null) {
            listeners.onChanged(this, new LockableItem<T>(item, isSelection));
        }
    }

    @Override
    public int getCount () {
        return items.size();
    }


    @Override
    public void clear () {
        // The items are copied into an array first, because each setSelected call removes from the
        // collection being cleared.
        Object[] elements = new Object[items.size()];
        CollectionUtils.copyTo(items, elements, 0);
        boolean flag = Canvas.isFlowEnabled();
        for (Object obj : elements) {
            @SuppressWarnings("unchecked")
            T item = (T)obj;
            setSelected(item, false);
            if (!flag) {
                break;
            }
        }
    }

    @Override
    public final Cursor2<T> iterator2 () {
        return CollectionUtils.cursorOf(items);
    }

    @Override
    public final void addListener (@Nonnull ChangeListener<LockableItem<T>> listener) {
        // The listener is wrapped in a chain of its own and merged into the existing chain, which
        // may be null.
        ChangeListener.ListenerChain<LockableItem<T>> collection = ChangeListener.ListenerChain.of(listener);
        listeners = ArrayUtil.add(listeners, collection);
    }

    @Override
    public final void removeListener (@Nonnull ChangeListener<LockableItem<T>> listener) {
        ChangeListener.ListenerChain<LockableItem<T>> collection = ChangeListener.ListenerChain.of(listener);
        // Removal wraps the listener the same way as addListener before taking it out of the
        // chain.
        listeners = ArrayUtil.remove(listeners, collection);
    }


    /**
     * Keeps the items in insertion order and ignores
     * items that are already stored
     *
     * @param <T> Type of the item instance
     */
    private static class SetStore<T> implements CursorCollection<T> {

        /**
         * Order keeps insertion order for iteration; index maps each item to its list node so
         * contains and remove are hash lookups rather than list scans.
         */
        private final ObservableLinkedList<T> order;
        private final HashMap<T, Node2<T>>    index;

        public SetStore () {
            order = new ObservableLinkedList<>();
            index = new HashMap<>();

        }

        @Override
        public final Cursor2<T> iterator2 () {
            return CollectionUtils.cursorOf(order);
        }

        @Override
        public final boolean add (T item) {
            // Duplicates are decided by the item's equals and hashCode; a duplicate leaves both
            // structures unchanged and returns false.
            if (!index.containsKey(item)) {
                Node2<T> node = new Node2<>(item);
                order.linkLastNode(node);
                index.put(item, node);
                return true;
            }
            return false;
        }

        @Override
        public final void clear () {
            // Both structures are cleared together so the index never points at nodes no longer in
            // the list.
            index.clear();
            order.clear();
        }

        @Override
        public final boolean contains (Object it) {
            return index.containsKey(it);
        }

        public final void copyTo (T[] dest, int destStart) {
            CollectionUtils.copyTo(order, dest, destStart);
        }

        @Override
        public boolean remove (Object item) {
            if (index.containsKey(item)) {
                @SuppressWarnings("unchecked")
                Node2<T> node = index.get(item);
                // The node is fetched from the index before the entry is dropped, so the list can
                // unlink it directly.
                order.unlink(node);
                index.remove(item);
                return true;
            }
            return false;
        }

        @Override
        public final int size () {
            return order.size();
        }

    }

}
