package app.graph2;

import java.util.Collection;
import java.util.Iterator;

import app.util.Marker;

/**
 * Fixed-capacity circular buffer.
 * Asymptotic complexity: access, insert, delete = O(1).
 */
@Deprecated
@Marker
public class CircularBuffer
{
    /**
     * Holds up to capacity items in capacity + 1 slots. One slot always stays empty, so head_ ==
     * tail_ means empty and never full.
     */
    @SuppressWarnings("WeakerAccess")
    public CircularBuffer(int capacity)
    {
        if (CHECKED) {
            elements_ = new Object[capacity + 1];
            head_ = tail_ = start_ = 0;
            end_ = start_ + capacity + 1;
        }
    }

    public CircularBuffer(Object[] values, int capacity)
    {
        this(capacity);
        // Items are appended in array order, so the array length must not exceed capacity.
        for(int n = 0; n < values.length; ++n)
            add(values[n]);
    }

    public CircularBuffer(Collection<Object> collection, int capacity)
    {
        this(collection.iterator(), capacity);
    }

    CircularBuffer(Iterator iterator, int capacity)
    {
        this(capacity);
        while(iterator.hasNext())
            add(iterator.next());
    }

    @SuppressWarnings("WeakerAccess")
    public CircularBuffer(Guard list, int capacity)
    {
        this(capacity);
        // Walks from the list head along getPrev links, adding values in that order.
        ListNode n = list.head();
        while(n != null) {
            add(n.getValue());
            n = n.getPrev();
        }
    }

    /**
     * Builds a new buffer using the contents of the cursor.
     *
     * NB: The contents of @p cursor will be read starting from the current item.
     *
     * @param cursor The cursor to read data from.
     * @param capacity The buffer capacity. Must be at least equal to the cursor size.
     */
    @SuppressWarnings("WeakerAccess")
    public CircularBuffer(Cursor2 cursor, int capacity)
    {
        this(capacity);
        while(cursor.hasMore()) {
            add(cursor.current());
            cursor.advance();
        }
    }

    public Object peek()
    {
        return elements_[head_];
    }

    @SuppressWarnings("UnusedReturnValue")
    public Object removeFirst()
    {
        if (CHECKED) {
            Object value = elements_[head_++];
            // Wraps back to the first slot after the last one.
            if (head_ == end_) head_ = start_;
            return value;
        }

        return null;
    }

    public Object poll()
    {
        return removeFirst();
    }

    public void offerLast(Object item)
    {
        add(item);
    }

    public void add(Object value)
    {

        if (CHECKED) {
            elements_[tail_++] = value;
            if (tail_ == end_) tail_ = start_;
        }
    }

    public void clear()
    {
        if (CHECKED) {
            head_ = tail_ = start_;
        }
    }

    public int size()
    {
        int diff = tail_ - head_;
        // A negative difference means the tail has wrapped. Example: capacity 4 (5 slots), head_
        // 3, tail_ 1 gives -2, so 5 - 2 = 3 items.
        return (diff < 0) ? end_ - start_ + diff : diff;
    }

    public int capacity()
    {
        // One slot is reserved to tell empty from full, so it does not count.
        return elements_.length - 1;
    }

    public boolean isEmpty()
    {
        return head_ == tail_;
    }

    @Override
    public String toString()
    {
        String str = "size=[" + size() + "]";
        // When the buffer wraps, the first part runs from the head up to the end of the array.
        for(int n = head_; (n < tail_ || tail_ < head_) && n < end_; ++n)
            str += " " + elements_[n].toString();

        // When wrapped, the remaining items lie from the array start up to the tail.
        if (tail_ < head_)
            for(int n = start_; n < tail_; ++n)
                str += " " + elements_[n].toString();

        return str;
    }

    private Object[] elements_;

    private int head_;
    private int tail_;
    private int start_, end_;

    private static final boolean CHECKED = true;
}
