package app.graph.cluster;

/**
 * The two edge slots of an {@link AbstractNode}, first (left) and second (right); each holds an
 * entry ({@link Canvas2}) with one edge, or nothing.
 */
class EdgeSlots {
    private Canvas2 first;

    private Canvas2 second;

    Canvas2 firstEntry() {
        return first;
    }

    Canvas2 secondEntry() {
        return second;
    }

    Default getFirst() {
        return first == null ? null : first.getEdge();
    }

    Default getSecond() {
        return second == null ? null : second.getEdge();
    }

    /** True when both slots hold an edge. */
    boolean isComplete() {
        return first != null && second != null;
    }

    /** The edge in the slot other than the given edge's. */
    Default getOther(Default edge) {
        // Compared by identity. If a slot is empty, a null argument matches it and returns the
        // other slot's edge.
        if (edge == getFirst()) {
            return getSecond();
        }
        if (edge == getSecond()) {
            return getFirst();
        }
        throw new RuntimeException("Edge " + edge + " not in a slot!");
    }

    /** Puts the edge in the first slot and returns its entry. */
    Canvas2 leftSlot(Default edge) {
        // Replaces whatever entry the slot held; the earlier entry is not told.
        first = new Canvas2(this, edge);
        return first;
    }

    /** Puts the edge in the second slot and returns its entry. */
    Canvas2 rightSlot(Default edge) {
        second = new Canvas2(this, edge);
        return second;
    }

    /** Empties the slot that holds the entry. */
    void release(Canvas2 entry) {
        // Compared by identity with the entry. An entry the slot no longer holds, such as one
        // replaced by a later leftSlot, changes nothing.
        if (first == entry) {
            first = null;
        } else if (second == entry) {
            second = null;
        }
    }

    /** An edge in neither slot is held nowhere here: there is nothing to remove. */
    void remove(Default edge) {
    }

    @Override
    public String toString() {
        return "[" + getFirst() + ", " + getSecond() + "]";
    }
}
