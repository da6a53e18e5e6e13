package app.graph.cluster;

/**
 * A cell of a {@link NodeList}: its element and its two neighbours in the circular list.
 */
class ListNode {
    ListNode prev;
    ListNode next;
    private final Element3 value;

    ListNode(ListNode prev, ListNode next, Element3 value) {
        this.prev = prev;
        this.next = next;
        this.value = value;
    }

    Element3 getValue() {
        return value;
    }

    ListNode getNext() {
        return next;
    }

    ListNode getPrev() {
        return prev;
    }

    void setNext(ListNode next) {
        this.next = next;
    }

    void setPrev(ListNode prev) {
        this.prev = prev;
    }

    /** Puts a new cell for the element after this one and returns it. */
    ListNode addAfter(Element3 element) {
        ListNode node = new ListNode(null, null, element);
        linkAfter(node);
        return node;
    }

    /** Puts the cell after this one. */
    void linkAfter(ListNode node) {
        node.prev = this;
        node.next = next;
        // This cell must already be in a circular list, since next is read; a list's sentinel
        // makes every list circular.
        next.prev = node;
        next = node;
    }

    /** Moves all cells of the list after this one, in their order; the list is left empty. */
    void spliceAfter(NodeList list) {
        ListNode sentinel = list.sentinel;
        if (sentinel.next == sentinel) {
            return;
        }
        ListNode first = sentinel.next;
        ListNode last = sentinel.prev;
        // The sentinel points at itself again, so the source list is left empty but still usable.
        sentinel.next = sentinel;
        sentinel.prev = sentinel;
        first.prev = this;
        last.next = next;
        next.prev = last;
        next = first;
    }

    /** Takes the cell out of its list. */
    void remove() {
        prev.next = next;
        next.prev = prev;
        // A removed cell has no neighbours; it must be linked again before any neighbour is read.
        prev = null;
        next = null;
    }
}
