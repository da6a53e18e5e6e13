package app.graph2;

import javax.annotation.Nullable;

/**
 * Objects of ListNode are used as a list node.
 * @see app.graph2.NodeList2
 */
public final class ListNode
{
    /**
     * The links and value are package-private so the list in this package can relink nodes
     * directly, while code elsewhere only reads them.
     */
    ListNode prev;
    ListNode next;
    Object value;

    /**
     * Package-private, so only code in this package creates nodes.
     */
    ListNode(Object value)
    {
        this.value = value;
    }

    /**
     * Returns the previous node or <code>null</code> if <code>this</code>
     * node is the first node, or it has not yet been added to a list.
     */
    @Nullable
    public final ListNode getPrev()
    {
        return prev;
    }

    /**
     * Returns the next node or <code>null</code> if <code>this</code>
     * node is the last node, or it has not yet been added to a list.
     */
    @Nullable
    public final ListNode getNext()
    {
        return next;
    }

    /**
     * Returns the value, that is assosiated with this list node.
     */
    @Nullable
    public final Object getValue()
    {
        return value;
    }

    /**
     * The node after this one in its list's order, from the head toward the tail; null for the
     * tail. A {@link Guard} links that way through prev, so this is {@link #getPrev()}.
     */
    @Nullable
    public final ListNode next()
    {
        return prev;
    }
    /** The node before this one in its list's order (toward the head): {@link #getNext()}. */
    @Nullable
    public final ListNode previous()
    {
        return next;
    }
    /** Same as {@link #previous()}. */
    @Nullable
    public final ListNode prev()
    {
        return next;
    }
    /** Same as {@link #getValue()}. */
    @Nullable
    public final Object getInfo()
    {
        return value;
    }
    /** Same as {@link #getValue()}. */
    @Nullable
    public final Object getData()
    {
        return value;
    }

    /** Same as {@link #getValue()}. */
    @Nullable
    public final Object value()
    {
        return value;
    }

    /**
     * Assosiates the value <code>value</code> with this list node.
     */
    public final void setValue(@Nullable Object value)
    {
        this.value = value;
    }

    /** Same as {@link #setValue(Object)}. */
    public final void setData(@Nullable Object value)
    {
        this.value = value;
    }
}
