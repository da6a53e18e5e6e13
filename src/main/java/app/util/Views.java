/*
 * Converts between Iterator and Iterable and this package's Cursor2 and QueryIterable, returning
 * null for null input and the argument itself when it already has the target type. Otherwise a
 * private adapter wraps it: IteratorAdapter drives a Cursor2 from an Iterator, PeekingAdapter
 * drives an Iterator from a Cursor2 by advancing once and caching the result, and IterableAdapter
 * makes an Iterable queryable. QueryIterable.iterator calls asIterator and
 * IterableAdapter.iterator2 calls asCursor. The cast helpers change only compile-time generic
 * types.
 */
package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

@Deprecated
@Marker
public class Views
{
    private Views()
    {
        
    }
    public static <T> Iterator<T> asIterator(Cursor2<T> cursor)
    {
        if(cursor == null) 
        {
            return null;
        }
        else if(cursor instanceof Iterator)
        {
            return (Iterator<T>) cursor;
        }
        else
        {
            return new PeekingAdapter(cursor);
        }
    }
    
    public static <T> Cursor2<T> asCursor(Iterator<T> iterator)
    {
        if(iterator == null) 
        {
            return null;
        }
        else if(iterator instanceof Cursor2)
        {
            return (Cursor2<T>) iterator;
        }
        else
        {
            return new IteratorAdapter(iterator);
        }
    }
    
    public static <T> Cursor2<T> asCursor(Cursor2<T> cursor)
    {
        return cursor;
    }
    public static <T> QueryIterable<T> asQuery(Iterable<T> iterable)
    {
        if(iterable == null) 
        {
            return null;
        }
        else if(iterable instanceof QueryIterable)
        {
            return (QueryIterable<T>) iterable;
        }
        else
        {
            return new IterableAdapter(iterable);
        }
    }
    public static <T> Iterable<T> asList(T[] list)
    {
        if(list == null) 
        {
            return null;
        }
        else
        {
            // Arrays.asList is a fixed-size view over the array, so writes to the array show
            // through it.
            return Arrays.asList(list);
        }
    }
    public static Iterable<Double> asList(double[] list)
    {
        if(list == null) 
        {
            return null;
        }
        // Unlike the object overload, this copies into a new list of boxed values, so later array
        // changes are not seen.
        ArrayList<Double> output = new ArrayList<Double>(list.length);
        for (double item : list)
        {
            output.add(item);
        }

        return output;
    }
    
    public static <K, V> Iterable<Map.Entry<K, V>> entries(Map<K, V> map)
    {
        return map != null ? map.entrySet() : null;
    }
    
    public static <R, T> Cursor2<T> castCursor(Cursor2<R> cursor)
    {
        // An unchecked cast; the element type is never checked here, so a mismatch surfaces as
        // ClassCastException where elements are used.
        return (Cursor2<T>) cursor;
    }
    public static <T, R> Iterable<R> castIterable(Iterable<T> iterable)
    {
        return (Iterable<R>) iterable;
    }
    public static <T, R> QueryIterable<R> castQuery(QueryIterable<T> query)
    {
        return (QueryIterable<R>) query;
    }

    
    
    /**
     * Exposes an Iterator both as itself and as a Cursor2, sharing one underlying iterator between
     * the two protocols.
     */
    private static class IteratorAdapter<T> implements Cursor2<T>, Iterator<T>
    {
        public IteratorAdapter(Iterator<T> iterator)
        {
            this.iterator = iterator;
        }
        
        private final Iterator<T> iterator;
        
        /**
         * Null until the first successful moveNext, and it keeps the last element after the
         * iterator is exhausted.
         */
        private T current;
        
        @Override
        public T current() 
        {
            return this.current;
        }

        @Override
        public boolean moveNext() 
        {
            try
            {
                if(this.hasNext())
                {
                    // Goes through this.next, so next calls made directly on the Iterator side
                    // advance the shared iterator without updating current.
                    this.current = this.next();
                    return true;
                }
                else
                {
                    return false;
                }
            }
            catch(UnsupportedOperationException e)
            {
                throw unchecked(e);
            }
        }

        @Override
        public void reset() 
        {
            // Iterators cannot rewind, so reset is not supported.
            throw new UnsupportedOperationException();
        }

        @Override
        public void dispose() 
        {
            
        }

        

        @Override
        public boolean hasNext() 
        {
            return this.iterator.hasNext();
        }

        @Override
        public T next() 
        {
            return this.iterator.next();
        }

        @Override
        public void remove() 
        {
            this.iterator.remove();
        }
        
        private static UnsupportedOperationException unchecked(UnsupportedOperationException e)
        {
            return e;
        }
    }
    
    /**
     * Drives an Iterator from a Cursor2; peeked records that the source was already advanced and
     * peekResult holds whether that move found an element.
     */
    private static class PeekingAdapter<T> implements Iterator<T>, Cursor2<T>
    {
        private final Cursor2<T> source;
        private boolean peeked;
        private boolean peekResult;
        public PeekingAdapter(Cursor2<T> source)
        {
            this.source = source;
            this.peeked = false;
        }

        
        
        
        @Override
        public boolean hasNext()
        {
            try
            {
                if(!peeked)
                {
                    // Assigning peeked yields true, so moveNext always runs; repeated hasNext
                    // calls then return the cached result without advancing again.
                    return peekResult = (peeked = true) && source.moveNext();
                }
                else
                {
                    return peekResult;
                }
            }
            catch(IllegalStateException e)
            {
                throw unchecked(e);
            }
        }

        @Override
        public T next()
        {
            try
            {
                // Trace: hasNext moves to element A and caches true; next sees peeked, skips
                // moving, clears peeked and returns A.
                if(!peeked)
                {
                    peekResult = source.moveNext();
                }
            }
            catch(IllegalStateException e)
            {
                throw unchecked(e);
            }
            try
            {
                peeked = false;
                if(peekResult)
                {
                    return source.current();
                }
            }
            catch(IllegalStateException e)
            {
                throw unchecked(e);
            }
            // Reached when the source has no further element.
            throw new IllegalStateException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public T current() {
            return source.current();
        }

        @Override
        public boolean moveNext() {
            peekResult = source.moveNext();
            // Marks the move as a peek, so a following next returns this same current instead of
            // advancing.
            peeked = true;
            return peekResult;
        }

        @Override
        public void reset() {
            source.reset();
        }

        @Override
        public void dispose() {
            source.dispose();
        }
    
        private static IllegalStateException unchecked(IllegalStateException e)
        {
            return e;
        }
    }
    
    private static class IterableAdapter<T> implements QueryIterable<T>
    {
        private final Iterable<T> iterable;
        
        public IterableAdapter(Iterable<T> iterable)
        {
            this.iterable = iterable;
        }
        
        
        @Override
        public Cursor2<T> iterator2() {
            return asCursor(this.iterable.iterator());
        }
        
        @Override
        public Iterator<T> iterator() {
            // Returns the wrapped iterator directly instead of going through iterator2 and
            // asIterator.
            return this.iterable.iterator();
        }
    }
    
}
