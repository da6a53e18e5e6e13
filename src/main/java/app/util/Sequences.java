/*
 * Reads the first and last elements of a ListEnumerable through getAt at index 0 and size minus
 * one.
 */
package app.util;

@Marker
@Deprecated
public final class Sequences
{
    private Sequences()
    {
        
    }
    
    public final static <T> T last(ListEnumerable<T> list)
    {
        return list.getAt(list.size() - 1);
    }
    
    public final static <T> T first(ListEnumerable<T> list)
    {
        return list.getAt(0);
    }
}
