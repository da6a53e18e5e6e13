/*
 * Keeps a doubly linked list of Node2 objects with head at index 0, where following a node's prev
 * link moves toward the tail and its next link moves back toward the head. Value-based methods
 * such as linkFirst, linkLast, insertBefore and insertAfter create a node and hand off to the
 * node-based linking methods. Each link and unlink step updates count and modCount, then notifies
 * count listeners with one shared key and change listeners with a ChangeEvent carrying type, value
 * and index. Cursors from iterator2 record modCount and throw once it moves, and iterator,
 * toArray(E[]) and the CollectionUtils bulk methods are built on that cursor.
 */
package app.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * A special purpose linked list implementation that supports numerous operations and conforms to observable approach.
 *
 * @param <T> the List type
 */
@Deprecated
@Marker
public class ObservableLinkedList<T> implements Observable, List<T>, CursorCollection<T> {
    /**
     * Number of linked nodes, kept in step by every link and unlink method and zeroed by clear;
     * size and isEmpty read it directly.
     */
    private int count;

    /**
     * The caller can specify additional info for the list to identify it.
     */
    private Object tag;
    /**
     * Bumped by each link and unlink method but not by set or clear; ListCursor compares it with
     * the value it captured to detect structural changes.
     */
    private long modCount;
    /**
     * Index 0; walking prev links from here visits the elements in list order and ends at tail.
     */
    private Node2<T> head;
    /**
     * Last element; walking next links from here runs back toward head, which lastIndexOf relies
     * on.
     */
    private Node2<T> tail;

    /**
     * One shared instance is passed on every count notification, so count listeners always receive
     * the same key object.
     */
    private static final ContentRectEventArgs COUNT_KEY = new ContentRectEventArgs("Count");

    /**
     * Stays null until a listener is registered, so the null checks before each notification skip
     * building a ChangeEvent when nobody listens.
     */
    private ChangeListener.ListenerChain<ChangeEvent> changeListeners;
    private ChangeListener.ListenerChain<ContentRectEventArgs> countListeners;

    /**
     * Gets the actual number of elements that are contained in a collection.
     */
    @Override
    public final int size() {
        // Constant time, because count is maintained on each change rather than computed by
        // walking the nodes.
        return count;
    }

    /**
     * Copies the contents of the ObservableLinkedList to the specified array starting at a specific array index.
     *
     * @param array The one-dimensional array that is the destination of the elements copied from
     *              ObservableLinkedList.
     */
    public final void copyInto(Object array, int index) {
        // Uses reflective Array.set, so any array type the values can be stored in is accepted;
        // writing starts at index and runs in head-to-tail order, and a short array fails partway
        // through.
        Node2<T> node = this.head;
        while (node != null) {
            Array.set(array, index++, node.value);
            node = node.prev;
        }
    }

    public ObservableLinkedList() {
    }

    /**
     * @param initialItems the items to add to the new list, in order.
     */
    public ObservableLinkedList(T[] initialItems) {
        // Walks the array backwards and pushes each item onto the front, so the final order
        // matches the array: for [a, b, c] it links c, then b, then a. Each push fires an ADD
        // event at index 0.
        for (int i = initialItems.length - 1; i >= 0; --i) {
            linkFirst(initialItems[i]);
        }
    }

    public ObservableLinkedList(Iterable<T> items) {
        // Appends in iteration order through add, so each element fires an ADD event at index
        // count - 1.
        for (T item : items) {
            add(item);
        }
    }

    public final Node2<T> linkFirst(T item) {
        final Node2<T> newNode = this.createNode(item);
        if (this.head == null) {
            this.tail = newNode;
            this.head = newNode;
        } else {
            // Because prev leads toward the tail, the old head becomes the new node's prev and
            // points back to it through next.
            this.head.next = newNode;
            newNode.prev = this.head;
            this.head = newNode;
        }

        count++;
        modCount++;

        // Count listeners are always told before change listeners, in every mutating method.
        if (countListeners != null) {
            countListeners.onChanged(this, COUNT_KEY);
        }
        if (changeListeners != null) {
            changeListeners.onChanged(this, new ChangeEvent(ChangeType.ADD, item, 0));
        }
        return newNode;
    }

    /**
     * Follows prev links index times from head. An index equal to size yields null, which add(int,
     * T) uses to mean "append"; a negative index returns head, and an index above size
     * dereferences null.
     */
    public final Node2<T> node(int index) {
        Node2<T> node = head;
        while (index > 0) {
            node = node.prev;
            index--;
        }
        return node;
    }

    public final Node2<T> linkLast(T item) {
        final Node2<T> node = this.createNode(item);
        if (this.tail == null) {
            this.head = this.tail = node;
        } else {
            // The new node hangs off the old tail's prev side and points back through next, then
            // becomes tail.
            this.tail.prev = node;
            node.next = this.tail;
            this.tail = node;
        }

        count++;
        modCount++;

        if (countListeners != null) {
            countListeners.onChanged(this, COUNT_KEY);
        }

        if (changeListeners != null) {
            // count has already been incremented, so count - 1 is the new node's index: appending
            // to a 2-element list reports index 2.
            changeListeners.onChanged(this, new ChangeEvent(ChangeType.ADD, item, count - 1));
        }
        return node;
    }

    public final void linkLastNode(Node2<T> node) {
        // Clears any stale links the node carries, so a node taken from elsewhere does not drag
        // old neighbours into this list.
        node.prev = node.next = null;
        if (this.tail == null) {
            this.head = this.tail = node;
        } else {
            this.tail.prev = node;
            node.next = this.tail;
            this.tail = node;
        }

        count++;
        modCount++;

        if (countListeners != null) {
            countListeners.onChanged(this, COUNT_KEY);
        }
        if (changeListeners != null) {
            changeListeners.onChanged(this, new ChangeEvent(ChangeType.ADD, node.value, count - 1));
        }
    }


    public final void linkFirstNode(Node2<T> node) {
        // Same reset as in linkLastNode before the node becomes the new head.
        node.prev = node.next = null;
        if (this.head == null) {
            this.head = this.tail = node;
        } else {
            this.head.next = node;
            node.prev = this.head;
            this.head = node;
        }

        this.count++;
        this.modCount++;

        if (countListeners != null) {
            countListeners.onChanged(this, COUNT_KEY);
        }
        if (changeListeners != null) {
            changeListeners.onChanged(this, new ChangeEvent(ChangeType.ADD, node.value, 0));
        }
    }

    @Override
    public final boolean add(T item) {
        // linkLast returns the node holding item, so the reference comparison holds and the method
        // reports the list as changed.
        return this.linkLast(item).getValue() == item;
    }

    public final Node2<T> insertBefore(T item, Node2<T> node) {
        // Checked before the null case, so on an empty list (head is null) a null node also goes
        // through linkFirst.
        if (node == this.head) {
            return this.linkFirst(item);
        }

        // A null anchor means "before nothing", i.e. append at the end.
        if (node == null) {
            return this.linkLast(item);
        }

        final Node2<T> newNode = this.createNode(item);
        this.linkBefore(newNode, node);
        return newNode;
    }

    public final void linkBefore(Node2<T> newNode, Node2<T> node) {
        // Null anchor appends; head anchor goes to linkFirstNode, so the general path below always
        // has a non-null neighbour on the head side.
        if (node == null) {
            this.linkLastNode(newNode);
            return;
        }

        if (node == this.head) {
            this.linkFirstNode(newNode);
            return;
        }

        if (this.tail == null) {
            newNode.next = newNode.prev = null;
            this.tail = this.head = newNode;
        } else {
            // before is node's neighbour toward head; the new node is spliced between it and node,
            // taking node's former index.
            final Node2<T> before = node.next;
            node.next = newNode;

            newNode.prev = node;
            before.prev = newNode;
            newNode.next = before;
        }

        count++;
        modCount++;

        if (countListeners != null) {
            countListeners.onChanged(this, COUNT_KEY);
        }
        if (changeListeners != null) {
            // indexOfNode walks from head, so reporting the index costs a linear scan on every
            // middle insertion.
            changeListeners.onChanged(this, new ChangeEvent(ChangeType.ADD, newNode.value, indexOfNode(newNode)));
        }
    }

    public final void linkAfter(Node2<T> newNode, Node2<T> node) {
        // Unlike insertBefore, a null anchor here means "after nothing", so the node goes to the
        // front.
        if (node == null) {
            this.linkFirstNode(newNode);
            return;
        }

        if (node == this.tail) {
            this.linkLastNode(newNode);
            return;
        }

        if (this.head == null) {
            newNode.next = newNode.prev = null;
            this.head = this.tail = newNode;
        } else {
            // after is node's neighbour toward tail; the new node lands between node and after, at
            // node's index plus one.
            final Node2<T> after = node.prev;
            node.prev = newNode;
            newNode.prev = after;
            after.next = newNode;
            newNode.next = node;
        }

        this.count++;
        this.modCount++;

        if (countListeners != null) {
            countListeners.onChanged(this, COUNT_KEY);
        }
        if (changeListeners != null) {
            changeListeners.onChanged(this, new ChangeEvent(ChangeType.ADD, newNode.value, indexOfNode(newNode)));
        }
    }

    public final Node2<T> insertAfter(T item, Node2<T> node) {
        // Checked before the null case, so on an empty list (tail is null) a null node appends
        // through linkLast.
        if (node == this.tail) {
            return this.linkLast(item);
        }

        if (node == null) {
            return this.linkFirst(item);
        }

        final Node2<T> newNode = this.createNode(item);
        this.linkAfter(newNode, node);
        return newNode;
    }

    @Override
    public final boolean isEmpty() {
        return count == 0;
    }

    @Override
    public final void clear() {
        // Head and tail are dropped even when already empty; only a non-empty list fires one RESET
        // event rather than a REMOVE per element.
        this.tail = this.head = null;
        if (this.count == 0) {
            return;
        }

        this.count = 0;
        if (countListeners != null) {
            countListeners.onChanged(this, COUNT_KEY);
        }
        if (changeListeners != null) {
            changeListeners.onChanged(this, new ChangeEvent(ChangeType.RESET));
        }
    }

    /**
     * The first item in the list.
     */
    public final T getFirst() {
        // Dereferences head, so calling this on an empty list throws NullPointerException.
        return this.head.value;
    }

    public final T pollFirst() {
        // The value is read before unlinking, so an empty list fails here before any change is
        // made.
        final T head = this.getFirst();
        this.unlink(this.head);
        return head;
    }

    public final Node2<T> prepend(T item) {
        return this.linkFirst(item);
    }

    /**
     * Same as getFirst: an empty list throws rather than yielding null.
     */
    public final T peekFirst() {
        return this.getFirst();
    }

    public final T getLast() {
        return this.tail.value;
    }

    public final T pollLast() {
        // unlink returns the removed node's value, so no separate read is needed; an empty list
        // fails inside unlink.
        return this.unlink(this.tail);
    }

    @Override
    public final T get(int index) {
        // Linear walk from head; an index outside 0..size-1 falls through to
        // DefaultValues.defaultOf() instead of throwing.
        int i = 0;
        Node2<T> node = this.head;
        while (node != null) {
            if (index == i) {
                return node.value;
            }
            node = node.prev;
            i++;
        }

        return DefaultValues.defaultOf();
    }

    @Override
    public final T set(int index, T value) {
        // Bounds are checked up front, so the walk below always finds the node; only the value
        // changes, leaving count, modCount and open cursors untouched.
        if (index < 0 || index >= count) throw new IndexOutOfBoundsException();
        T oldValue;
        int currentIndex = 0;
        for (Node2<T> node = this.head; node != null; node = node.prev) {
            if (index == currentIndex) {
                oldValue = node.value;
                node.value = value;

                if (changeListeners != null) {
                    // REPLACE events carry both the new and the old value along with the index.
                    changeListeners.onChanged(this, new ChangeEvent(ChangeType.REPLACE, value, oldValue, currentIndex));
                }
                return oldValue;
            }
            ++currentIndex;
        }
        return null;

    }

    /**
     * Exposes the internal node for manual traversal through getPrev, as stream does.
     */
    public final Node2<T> headNode() {
        return this.head;
    }

    public final Node2<T> tailNode() {
        return this.tail;
    }

    /**
     * Assumes that the node belongs to this list and that it is not null.
     *
     * @param node The object to remove from the linked list.
     */
    public final T unlink(Node2<T> node) {
        // For a middle node the index must be found before relinking, because afterwards the walk
        // from head can no longer reach it; head and tail get their index below without a scan.
        int index = -1;
        if (this.changeListeners != null) {
            // We will need to fire an event, need to know the index
            if (this.head != node && this.tail != node) {
                index = this.indexOfNode(node);
            }
        }
        if (node == this.head) {
            this.head = node.prev;
            index = 0;
        } else {
            // node.next is the neighbour toward head, so its prev is redirected past node.
            node.next.prev = node.prev;
        }

        if (node == this.tail) {
            this.tail = node.next;
            // For a 3-element list, removing the tail reports index 2; when node is both head and
            // tail this overrides 0 with count - 1, which is also 0.
            index = count - 1;
        } else {
            // Symmetric splice on the tail side; node keeps its own links, so node.value is still
            // readable below.
            node.prev.next = node.next;
        }

        count--;
        modCount++;

        if (countListeners != null) {
            countListeners.onChanged(this, COUNT_KEY);
        }
        if (changeListeners != null) {
            changeListeners.onChanged(this, new ChangeEvent(ChangeType.REMOVE, node.value, index));
        }
        return node.value;
    }

    public final Node2<T> findNode(T item) {
        for (Node2<T> node = this.head; node != null; node = node.prev) {
            // The reference check also matches a null item against null values, so equals is only
            // called on a non-null item; the first match from head wins.
            if (node.value == item || (item != null && item.equals(node.value))) {
                return node;
            }
        }
        return null;
    }


    /**
     * Matches by identity, not equals, and returns -1 for a node not in this list.
     */
    public final int indexOfNode(Node2<T> node2) {
        int currentIndex = 0;
        for (Node2<T> node = this.head; node != null; node = node.prev) {
            if (node == node2) {
                return currentIndex;
            }
            ++currentIndex;
        }

        return -1;
    }

    @Override
    public final int indexOf(Object item) {
        int currentIndex = 0;
        for (Node2<T> node = this.head; node != null; node = node.prev) {
            if (node.value == item || (item != null && item.equals(node.value))) {
                return currentIndex;
            }
            ++currentIndex;
        }
        return -1;
    }


    @Override
    public int lastIndexOf(Object o) {
        // Starts at count because the tail is index count - 1: with 3 elements, a match at the
        // tail returns 2, one step back returns 1.
        int currentIndex = count;
        for (Node2<T> node = this.tail; node != null; node = node.next) {
            if (node.value == o || (o != null && o.equals(node.value))) {
                return currentIndex - 1;
            }
            --currentIndex;
        }
        return -1;
    }

    @Override
    public ListIterator<T> listIterator() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void add(int index, T element) {
        // On an empty list any index appends, so the element always lands at 0.
        if (this.size() == 0) {
            this.add(element);
            return;
        }

        // The element is placed before the node currently at index, so it ends up at that index.
        // When index equals size, node() returns null and the element is appended.
        final Node2<T> node = this.node(index);
        if (node != null || index == this.size()) {
            this.insertBefore(element, node);
            return;
        }
        throw new IllegalStateException("No entry at " + index);
    }

    @Override
    public final T[] toArray() {
        // avoid any allocation except of the array itself.
        @SuppressWarnings("unchecked") final T[] result = (T[]) new Object[this.count];
        // The array is sized from count and filled in head-to-tail order.
        int index = 0;
        for (Node2<T> node = this.head; node != null; node = node.prev) {
            result[index++] = node.value;
        }

        return result;
    }

    /**
     * Every value-based insertion creates its node here.
     */
    private Node2<T> createNode(T item) {
        return new Node2<>(item);
    }

    public final Object getTag() {
        return tag;
    }

    public final void setTag(Object value) {
        this.tag = value;
    }

    @Override
    public final boolean remove(Object o) {
        // The unchecked cast is not checked at runtime; findNode compares with == and equals, and
        // only the first occurrence is removed.
        final Node2<T> node = this.findNode((T) o);
        if (node != null) {
            unlink(node);
            return true;
        }
        return false;
    }

    @Override
    public final T remove(int index) {
        // Expects 0 <= index < size; index equal to size gives a null node, which unlink cannot
        // handle.
        return this.unlink(this.node(index));
    }

    @Override
    public final Cursor2<T> iterator2() {
        // The cursor captures the current modCount and head, so any later link or unlink makes it
        // throw ConcurrentModificationException.
        return new ListCursor<>(this, this.modCount, this.head);
    }

    @Override
    public final boolean contains(Object item) {
        for (Node2<T> node = this.head; node != null; node = node.prev) {
            if (node.value == item || (item != null && item.equals(node.value))) {
                return true;
            }
        }
        return false;
    }

    public final void copyInto(T[] array, int index) {
        int i = index;
        Node2<T> node = this.head;
        while (node != null) {
            // Same head-to-tail copy as the Object overload, starting at index.
            Array.set(array, i++, node.value);
            node = node.prev;
        }
    }

    @Override
    public final void addChangeListener(@Nonnull ChangeListener<ChangeEvent> handler) {
        // Wraps the handler in a chain and merges it through ArrayUtil; the first registration
        // replaces the null field.
        changeListeners = ArrayUtil.add(changeListeners, ChangeListener.ListenerChain.of(handler));
    }

    @Override
    public final void removeChangeListener(@Nonnull ChangeListener<ChangeEvent> listener) {
        // Removal also goes through a freshly wrapped chain for the same listener.
        changeListeners = ArrayUtil.remove(changeListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void addCountListener(@Nonnull ChangeListener<ContentRectEventArgs> handler) {
        countListeners = ArrayUtil.add(countListeners, ChangeListener.ListenerChain.of(handler));
    }

    public final void removeCountListener(@Nonnull ChangeListener<ContentRectEventArgs> listener) {
        countListeners = ArrayUtil.remove(countListeners, ChangeListener.ListenerChain.of(listener));
    }

    @Override
    public final boolean containsAll(Collection<?> collection) {
        // Bulk operations delegate to CollectionUtils working on this list, so removals fire an
        // event per element through the list's own methods.
        return CollectionUtils.containsAll(this, collection);
    }

    @Override
    public final boolean removeAll(Collection<?> collection) {
        return CollectionUtils.removeAll(this, collection);
    }

    @Override
    public final boolean retainAll(Collection<?> collection) {
        return CollectionUtils.retainAll(this, collection);
    }

    @Override
    public final boolean addAll(Collection<? extends T> collection) {
        return CollectionUtils.addAll(this, collection);
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final <E> E[] toArray(E[] array) {
        // Drives the copy with a fresh cursor and the current size.
        return CollectionUtils.toArray(iterator2(), size(), array);
    }

    @Override
    public Iterator<T> iterator() {
        // Adapts the fail-fast cursor to java.util.Iterator.
        return Views.asIterator(iterator2());
    }

    @Override
    public Stream<T> parallelStream() {
        // Explicitly picks the CursorCollection default implementation.
        return CursorCollection.super.parallelStream();
    }

    @Override
    public Stream<T> stream() {
        // Copies every value eagerly into the builder, so the stream is a snapshot and later list
        // changes do not affect it.
        final Stream.Builder<T> builder = Stream.builder();
        for (Node2<T> node = this.headNode(); node != null; node = node.getPrev()) {
            builder.add(node.getValue());
        }
        return builder.build();
    }

    /**
     * Fail-fast cursor that walks prev links from its initial node and also serves as a
     * java.util.Iterator.
     */
    private static class ListCursor<T> implements Cursor2<T>, Iterator<T> {
        private final long expectedModCount;
        private final Node2<T> initialNode;
        /**
         * True until the first moveNext, which reports the initial node instead of advancing past
         * it.
         */
        private boolean notStarted;
        private ObservableLinkedList<T> list;
        private Node2<T> current;

        /**
         * peeked and nextAvailable let hasNext advance once and cache the result, so repeated
         * hasNext calls do not skip elements.
         */
        private boolean peeked;
        private boolean nextAvailable;

        public ListCursor(ObservableLinkedList<T> list, long expectedModCount, Node2<T> initial) {
            this.list = list;
            this.current = initial;
            this.initialNode = initial;
            this.expectedModCount = expectedModCount;
            this.notStarted = true;
        }

        @Override
        public final void reset() {
            // Rewinds to the initial node but keeps the captured modCount, so a cursor that was
            // invalidated stays invalid.
            this.current = this.initialNode;
            this.notStarted = true;
        }

        @Override
        public final T current() {
            // The modification check comes before the started check, so a changed list is reported
            // first.
            if (this.list.modCount != this.expectedModCount) {
                throw new ConcurrentModificationException("The list has been modified.");
            }

            if (this.notStarted) {
                throw new IllegalStateException("The enumerator has not been initialized. Call MoveNext(), first.");
            }
            return this.current.getValue();
        }

        @Override
        public final boolean moveNext() {
            if (this.list.modCount != this.expectedModCount) {
                throw new ConcurrentModificationException("The list has been modified.");
            }

            if (this.notStarted) {
                this.notStarted = false;
                // First call: true only if the list had a head when the cursor was created.
                return this.current != null;
            }
            // Later calls move toward the tail; current becomes null after the last element.
            this.current = this.current.getPrev();
            return this.current != null;
        }

        @Override
        public final void dispose() {
            // Drops the list reference; any later current or moveNext call then fails on the null
            // list.
            this.list = null;
        }

        public final Object currentValue() {
            // Reads the node directly, with neither the modification nor the started check.
            return this.current.value;
        }

        @Override
        public T next() {
            // If hasNext already advanced, the cached result is used; otherwise next advances
            // itself. Either way peeked is cleared, so the following call moves on.
            if (!this.peeked) {
                this.peeked = true;
                this.nextAvailable = this.moveNext();
            }
            if (this.nextAvailable) {
                this.peeked = false;
                return this.current();
            }
            throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext() {
            // Advances at most once per element until next consumes it.
            if (!this.peeked) {
                this.peeked = true;
                this.nextAvailable = this.moveNext();
            }
            return this.nextAvailable;
        }

        @Override
        public void remove() {
            // Removal through the iterator is not supported; use the list's remove or unlink.
            throw new UnsupportedOperationException();
        }
    }
}
