/*
 * Typed view of Guard's list for Node2 values: constructors fill it from cursors, iterators,
 * arrays or a single node, and accessors cast the stored objects back to Node2. iterator4 and its
 * aliases give a NodeListIterator bound to this list. first and last only peek, while head2
 * removes the head.
 */
package app.graph2;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.CursorCollection;

public class NodeList2 extends Guard implements CursorCollection<Object> {

    public NodeList2() {
    }

    public NodeList2(@Nonnull NodeIterator it) {
        super(it);
    }

    public NodeList2(@Nonnull NodeIterator it, @Nonnull Reader nc) {
        super(it, nc);
    }

    public NodeList2(@Nonnull Iterator it) {
        super(it);
    }

    public NodeList2(@Nonnull Node2[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            addLast(nodes[i]);
        }
    }

    public NodeList2(@Nonnull Node2 n) {
        addLast(n);
    }

    public NodeList2(@Nonnull NodeList2 nl) {
        this(nl.iterator4());
    }

    @Nonnull
    public final NodeIterator iterator4() {
        return new NodeListIterator(this);
    }

    /** Same as {@link #iterator4()}. */
    @Nonnull
    public final NodeIterator nodes() {
        return iterator4();
    }

    /** Same as {@link #iterator4()}. */
    @Nonnull
    public final NodeIterator nodeIterator() {
        return iterator4();
    }

    @Nullable
    public final Node2 first() {
        return (Node2)peekFirstValue();
    }

    /** Same as {@link #first()}. */
    @Nullable
    public final Node2 firstNode() {
        return first();
    }

    @Nullable
    public final Node2 last() {
        return (Node2)peekLastValue();
    }

    /**
     * Unlike first, this removes the head, which GenericAggregation uses to poll its pending and
     * process queues.
     */
    @Nullable
    public final Node2 head2() {
        return (Node2)pollFirst();
    }

    @Nonnull
    public final Node2[] toNodeArray() {
        // The array is sized by size(), so toArray can fill it in place.
        return (Node2[])super.toArray(new Node2[size()]);
    }

    static final class NodeListIterator extends NodeCursor implements NodeIterator {

        private final NodeList2 list2;

        @Override
        public final Node2 current2() {
            return (Node2)current();
        }

        /**
         * Moves to the next node and, when that runs past the end, resets to the start, so
         * repeated calls cycle through the list.
         */
        @Override
        public final void rewind() {
            advance();
            if (!hasMore()) {
                reset();
            }
        }

        /**
         * Once nothing follows the removed node, the cursor is released.
         */
        @Override
        public final void removeCurrent() {
            remove3();
            if (!hasMore()) {
                release();
            }
        }

        NodeListIterator(NodeList2 list) {
            super(list);
            list2 = list;
        }
    }

    /** Appends every node that the cursor gives. */
    public final void addAllFrom(@Nonnull NodeIterator it) {
        // Uses ok() and node() rather than hasMore() and current2().
        for (; it.ok(); it.advance()) {
            add(it.node());
        }
    }

    /** Same as {@link #clear()}. */
    public final void clearNodes() {
        clear();
    }
}
