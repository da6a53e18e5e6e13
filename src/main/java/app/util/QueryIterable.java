package app.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Represents an iterator-style cursor enumeration wrapped as a repeatable Iterable.
 */
public interface QueryIterable<T> extends Iterable<T>
{
    /**
     * Creates a {@code Cursor2} over this iterable.
     */
    Cursor2<T> iterator2();

    default Stream<T> stream() 
    {
        // Sequential stream over the default spliterator, which pulls items through iterator().
        return StreamSupport.stream(this.spliterator(), false); 
    }
    default Stream<T> parallelStream() { return StreamSupport.stream(this.spliterator(), true); }
    
    /**
     * Concatenates two iterables in sequence.
     * @param sequence1 The first iterable.
     * @param sequence2 The second iterable.
     * @return A QueryIterable object that concatenates two iterables in sequence.
     */
    public static <T> QueryIterable<T> concat(Iterable<? extends T> sequence1, Iterable<? extends T> sequence2)
    {
        return new ConcatIterable<>(sequence1, sequence2);
    }

    /**
     * Appends an iterable to the end of this iterable.
     * @param other The other iterable.
     * @return A QueryIterable object that concatenates two iterables in sequence.
     */
    public default QueryIterable<T> append(Iterable<? extends T> other)
    {
        return new ConcatIterable<>(this, other);
    }
    
    
    /**
     * Raw shared instance, so assigning it to a typed variable gives an unchecked warning.
     */
    public static final QueryIterable EMPTY = EmptyEnumerable.EMPTY;
    
    public static <T> QueryIterable<T> of(T value)
    {
        return new SingleValueBase<T>(value);
    }

    public static <T> QueryIterable<T> from(Iterable<T> iterable)
    {
        return Views.asQuery(iterable);
    }
    
    @Override
    public default Iterator<T> iterator()
    {
        // Every Iterable use, including for-each, goes through iterator2, so each call begins a
        // new pass.
        return Views.asIterator(iterator2());
    }

    public default List<T> toList()
    {
        // Collects in iteration order; toArray and toArray2 both build on this list.
        ArrayList<T> output = new ArrayList();
        this.forEach(output::add);
        return output;
    }
    public default Object[] toArray()
    {
        return toList().toArray();
    }
    public default T[] toArray2(Class<T> tClass)
    {
        List<T> list = toList();
        // tClass fixes the runtime component type, which plain toArray cannot know.
        T[] output = (T[]) Array.newInstance(tClass, list.size());
        list.toArray(output);
        return output;
    }
}
