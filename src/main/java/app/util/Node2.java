/*
 * Holds one value with prev and next links for a doubly linked list; the links are
 * package-private, so only code in app.util can relink nodes.
 */
package app.util;

@Marker @Deprecated
public class Node2<T>
{
    public Node2(T value)
    {
        this.value = value;
    }
    Node2<T> prev, next;
    T value;

    public final Node2<T> getPrev()
    {
        return this.prev;
    }

    public final Node2<T> getNext()
    {
        return this.next;
    }

    public final T getValue()
    {
        return this.value;
    }

    public final void setValue(T value)
    {
        this.value = value;
    }
}
