/*
 * Keeps a doubly linked list of the source items that passed the constructor's predicate, plus a
 * hash map from each value to its node for constant-time lookup and unlinking. Later additions sit
 * in a pending hash set. They are merged only when iterator2 or getAt calls flushPending, which
 * walks the source once and splices each pending item in behind the last list node it has passed.
 * add and remove4 bump a modification counter that each Enumerator captures at creation and
 * rechecks on every step.
 */
package app.binding;

import app.util.Cursor2;
import app.util.Holder;
import app.util.ListEnumerable;
import app.util.MapUtils;
import app.util.QueryIterable;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * An ordered set over a source sequence. Items are kept in the order of the
 * source; items added later wait in a pending bucket until they are merged in.
 */
class LinkedSet<T> implements ListEnumerable<T>, QueryIterable<T>
{
    /**
     * Kept after construction because flushPending walks it again to find where pending items
     * belong.
     */
    private final ListEnumerable<T> source;
    /**
     * Pending items: size and contains count them, but iteration only sees them after a flush.
     */
    private final HashSet<T> addedItems = new HashSet<>();
    /**
     * Keys are exactly the values currently linked into the list, so its size is the linked count.
     */
    private final HashMap<T, Node<T>> nodeIndex = new HashMap<>();
    
    private Node<T> head;
    private Node<T> tail;
    /**
     * Changed by add and remove4 but not by flushPending, so a flush does not trip the check in
     * live enumerators.
     */
    private int modCount;
    
    /**
     * The predicate filters only this initial pass; add later accepts any item.
     */
    public LinkedSet(ListEnumerable<T> items, Predicate<T> matches)
    {
        this.source = items;
        
        for(T item : items)
        {
            if(matches.test(item))
                this.appendNode(item);
        }
    }
    
    @Override
    public final Cursor2<T> iterator2()
    {
        // Flushes first so that pending items merged from the source appear in the walk. The
        // enumerator reads modCount after the flush.
        this.flushPending();
        return new Enumerator<>(this);
    }
    
    @Override
    public final int size()
    {
        // Counts pending items without merging them, so reading the size never walks the source.
        return this.nodeIndex.size() + this.addedItems.size();
    }

    @Override
    public final T getAt(int index)
    {
        Node<T> node;
        int size;
        // The bounds check uses the size that includes pending items, read before the flush.
        if(index < 0 || index >= (size = this.size()))
            throw new IllegalArgumentException("index");

        this.flushPending();

        // The last index is read from tail without walking; any other index walks from head, one
        // step per index. Example: with source a, b, c, list a, c and pending b, size is 3;
        // getAt(1) flushes to a, b, c, and one step from a reaches b.
        if(index == size - 1)
        {
            return this.tail.value;
        }
        else
        {
            node = this.head;

            for(int i = 0; i < index; i++)
            {
                node = node.next;
            }

            return node.value;
        }
    }
    
    public final void add(T item)
    {
        // Items already in the list are ignored. Adding an item that is already pending leaves the
        // HashSet unchanged and does not bump modCount.
        if((this.nodeIndex.containsKey(item)))
            return;
        
        if((this.addedItems.add(item)))
            this.modCount++;
    }
    
    public final void remove4(T item)
    {
        var node = new Holder<Node<T>>();
        
        // A pending item is only dropped from the set; the list itself is not touched.
        if(this.addedItems.contains(item))
        {
            this.addedItems.remove(item);
            ++this.modCount;
            return;
        }
        else if(!MapUtils.lookup(this.nodeIndex, item, node))
            return;
        
        // Unlinks the node. A missing prev or next means the node was the head or tail, so that
        // end is moved instead.
        var next = node.value.next;
        var prev = node.value.prev;
        
        if(prev != null) prev.next = next;
        else this.head = next;
        
        if(next != null) next.prev = prev;
        else this.tail = prev;
        
        this.nodeIndex.remove(item);
        
        ++this.modCount;
    }
    
    public final boolean contains(T item)
    {
        return this.addedItems.contains(item) || this.nodeIndex.containsKey(item);
    }
    
    //#region Data
    private Node<T> appendNode(T value)
    {
        // Used only by the constructor; links the value at the tail and indexes it.
        var prev = this.tail;
        
        var node = new Node<T>();

        node.prev = prev;
        node.value = value;

        if(prev == null) this.head = node;
        else prev.next = node;

        this.tail = node;

        this.nodeIndex.put(value, node);
        return node;
    }
    
    /**
     * A null node inserts at the head. The new node is wired to both neighbours, and if nothing
     * follows it, it becomes the tail.
     */
    private Node<T> insertAfter(T value, Node<T> node)
    {
        var added = new Node<T>();
        Node<T> next;
        
        added.prev = node;
        (added).value = value;

        if(node == null)
        {
            next = this.head;
            this.head = added;
        }
        else
        {
            next = node.next;
            node.next = added;
        }

        (added).next = next;

        if(next == null) this.tail = added;
        else next.prev = added;

        this.nodeIndex.put(value, added);
        
        return added;
    }
    //#endregion
    
    // Merges the pending items into the linked list at their positions in the source.
    private void flushPending()
    {
        // With nothing pending, the source is not walked.
        if(this.addedItems.size() == 0) return;

        // prev is the last list node at or before the current source position, and node is the
        // next linked node expected. prev starts null, so an item that comes before every linked
        // node is inserted at the head.
        var prev = (Node<T>)null;
        var node = this.head;

        for(var item : this.source)
        {
            if(this.addedItems.contains(item))
            {
                // Insert right after prev and keep expecting the node that followed it. Trace with
                // source a, b, c, list a, c and pending b: a matches node, so prev=a and node=c; b
                // is pending, so it goes after a and node stays c; the set is now empty and the
                // walk stops.
                prev = this.insertAfter(item, prev);
                node = prev.next;

                this.addedItems.remove(item);

                // Stops early once every pending item has been placed.
                if(this.addedItems.size() == 0)
                    return;
            }
            else if(node != null && node.value == item)
            {
                // Linked items are matched by reference (==), while the pending set and the index
                // use equals and hashCode.
                prev = node;
                node = node.next;
            }
        }
    }
    
    /**
     * Walks the list from head along next links. It serves both as a Cursor2 and as a
     * java.util.Iterator over the same position.
     */
    private static class Enumerator<T> implements Cursor2<T>, Iterator<T>
    {
        private LinkedSet<T> owner;
        private int expectedModCount;
        
        private Node<T> current;
        private boolean notStarted = true;
        
        private boolean peeked;
        private boolean peekResult;
        
        public Enumerator(LinkedSet<T> set)
        {
            this.owner = set;
            this.expectedModCount = set.modCount;
        }

        /**
         * A disposed enumerator throws NoSuchElementException; any add or remove4 since it was
         * created causes ConcurrentModificationException.
         */
        private void checkValid()
        {
            if(this.owner == null)
                throw new NoSuchElementException("This enumerator has already been disposed");

            if(this.expectedModCount != this.owner.modCount)
                throw new ConcurrentModificationException("The enumerable has been modified.");
        }

        //#region Dispose
        @Override
        public final void dispose()
        {
            this.owner = null;
            this.current = null;
        }
        //#endregion
        
        //#region Next
        @Override
        public final boolean moveNext()
        {
            this.checkValid();

            // The first call loads head, so an empty list returns false at once. Past the end,
            // current stays null and later calls keep returning false.
            if(this.notStarted)
            {
                this.current = this.owner.head;
                this.notStarted = false;
            }
            else
            {
                if(this.current != null) this.current = this.current.next;
            }


            return this.current != null;
        }

        @Override
        public final void reset()
        {
            // Rewinds to before the head but keeps the captured modification count, so earlier
            // modifications still fail the next check.
            this.notStarted = true;
            this.current = null;
        }
        //#endregion

        //#region Current
        @Override
        public final T current()
        {
            this.checkValid();

            if(this.notStarted)
                throw new IllegalStateException("Enumerator has not been initialized.");

            if(this.current == null)
                throw new IllegalStateException("Enumerator past end.");

            return this.current.value;
        }

        public final Object getCurrentObject()
        {
            return current();
        }
        //#endregion

        //#region Iterator Implementation
        @Override
        public T next()
        {
            // hasNext and next share one look-ahead. Whichever runs first advances with moveNext
            // and caches the result; next clears the cache after returning the element.
            if(!this.peeked)
            {
                this.peeked = true;
                this.peekResult = this.moveNext();
            }

            if(this.peekResult)
            {
                this.peeked = false;
                return this.current();
            }
            else throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext()
        {
            if(!this.peeked)
            {
                this.peeked = true;
                this.peekResult = this.moveNext();
            }

            return this.peekResult;
        }
        
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
        //#endregion
    }
    
    private static class Node<T>
    {
        public Node<T> prev;
        public Node<T> next;
        public T value;
    }
}
