/*
 * Keeps Element3 values in a circular doubly linked list of ListNode cells closed by one sentinel
 * cell. The head is the sentinel's next, the tail is its prev, and an empty list is the sentinel
 * linked to itself. Values can be added as new cells or linked in as existing cells, and whole
 * lists can be spliced at either end. The order can also be reversed in place. The iterator starts
 * at the sentinel and can unlink the cell it returned last.
 */
package app.graph.cluster;

import java.util.Iterator;

class NodeList {
    /**
     * Holds no value of its own; every insertion and splice is placed relative to it.
     */
    ListNode sentinel = new ListNode((ListNode) null, (ListNode) null, (Element3) null);

    NodeList() {
        // Linking both sides to itself makes the first addLast or addFirst land between the
        // sentinel and itself.
        this.sentinel.setPrev(this.sentinel);
        this.sentinel.setNext(this.sentinel);
    }

    boolean isEmpty() {
        try {
            return this.sentinel.getNext() == this.sentinel;
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
    }

    public Iterator iterator() {
        return new NodeIterator(this);
    }

    ListNode addLast(Element3 elem) {
        return this.sentinel.prev.addAfter(elem);
    }

    void linkLast(ListNode node) {
        this.sentinel.prev.linkAfter(node);
    }

    ListNode addFirst(Element3 elem) {
        return this.sentinel.addAfter(elem);
    }

    void linkFirst(ListNode node) {
        this.sentinel.linkAfter(node);
    }

    void appendAll(NodeList list) {
        this.tailNode().spliceAfter(list);
    }

    void prependAll(NodeList list) {
        this.sentinel.spliceAfter(list);
    }

    /**
     * The argument list is reversed in place before it is spliced, so the caller's list does not
     * keep its old order.
     */
    void appendReversed(NodeList list) {
        list.reverse();
        this.appendAll(list);
    }

    void prependReversed(NodeList list) {
        list.reverse();
        this.prependAll(list);
    }

    ListNode headNode() {
        return this.sentinel.next;
    }

    ListNode tailNode() {
        return this.sentinel.prev;
    }

    /**
     * On an empty list this throws rather than handing back the sentinel's value.
     */
    Element3 removeFirst() {
        ListNode node = this.sentinel.next;
        if (node != this.sentinel) {
            Element3 v = node.getValue();
            node.remove();
            return v;
        } else {
            throw new RuntimeException("List is empty! Cannot remove any elements!");
        }
    }

    Element3 removeLast() {
        ListNode node = this.sentinel.prev;
        if (node != this.sentinel) {
            Element3 v = node.getValue();
            node.remove();
            return v;
        } else {
            throw new RuntimeException("List is empty! Cannot remove any elements!");
        }
    }

    /**
     * There is no empty check: on an empty list this returns the sentinel's own value.
     */
    Element3 peekFirst() {
        return this.sentinel.next.getValue();
    }

    Element3 peekLast() {
        return this.sentinel.prev.getValue();
    }

    /**
     * Swaps next and prev in every cell, the sentinel included, and moves along what was the next
     * link until it is back at the sentinel. Example: S, A, B becomes S, B, A.
     */
    void reverse() {
        Object node = null;
        ListNode current = this.sentinel;

        do {
            ListNode next = current.getNext();
            current.setNext(current.getPrev());
            current.setPrev(next);
            current = current.getPrev();
        } while (current != this.sentinel);
    }

    @Override
    public String toString() {
        String r = "[";
        int[] flags = Diagram.flags();
        Iterator items = this.iterator();

        while (items.hasNext()) {
            separator:
            {
                try {
                    if (flags == null) {
                        return "[";
                    }

                    // There is no separator before the first item. Example: values x and y print
                    // as [(x), (y)], and an empty list prints as [].
                    if ("[".equals(r)) {
                        break separator;
                    }
                } catch (RuntimeException e) {
                    throw unwrap(e);
                }

                r = r + ", ";
            }

            r = r + "(" + items.next().toString() + ")";
            if (flags == null) {
                break;
            }
        }

        return r + "]";
    }

    private static RuntimeException unwrap(RuntimeException x) {
        return x;
    }

    private static final class NodeIterator implements Iterator {
        ListNode current;
        private final NodeList list;

        public NodeIterator(NodeList list) {
            this.list = list;
            this.current = this.list.sentinel;
        }

        @Override
        public final boolean hasNext() {
            return this.current.next != this.list.sentinel;
        }

        @Override
        public final Object next() {
            this.current = this.current.next;
            return this.current.getValue();
        }

        @Override
        public final void remove() {
            // Stepping back to the predecessor lets the following next() return the cell after the
            // removed one.
            ListNode prev = this.current.prev;
            this.current.remove();
            this.current = prev;
        }
    }
}
