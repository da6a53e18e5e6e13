package app.graph.cluster;

/**
 * A binary min-heap of node slots for the labelling (shortest path) computation of
 * {@link MinCostFlowSolver}. A slot's key is kept in its label field and its heap position in its
 * rank field, so a key can be decreased without searching.
 */
class LabelHeap {

    private Slot[] slots;
    private int size;

    LabelHeap(int capacity) {
        slots = new Slot[capacity + 1];
    }

    void clear() {
        for (int i = 1; i <= size; i++) {
            slots[i] = null;
        }
        size = 0;
    }

    boolean isEmpty() {
        return size == 0;
    }

    /**
     * Inserts the slot with the given key.
     */
    void insert(int key, Slot slot) {
        if (size + 1 == slots.length) {
            Slot[] larger = new Slot[2 * slots.length];
            System.arraycopy(slots, 0, larger, 0, slots.length);
            slots = larger;
        }
        slot.label = key;
        slot.rank = ++size;
        slots[size] = slot;
        siftUp(size);
    }

    /**
     * Returns the slot with the smallest key without removing it, null when the heap is empty.
     */
    Slot pop() {
        return size == 0 ? null : slots[1];
    }

    /**
     * Removes the slot from the heap.
     */
    void remove(Slot slot) {
        int pos = slot.rank;
        Slot last = slots[size];
        slots[size--] = null;
        if (last != slot) {
            slots[pos] = last;
            last.rank = pos;
            siftDown(pos);
            siftUp(last.rank);
        }
    }

    /**
     * Lowers the key of a slot that is in the heap to the given value.
     */
    void remove(Slot slot, int key) {
        slot.label = key;
        siftUp(slot.rank);
    }

    private void siftUp(int pos) {
        Slot slot = slots[pos];
        while (pos > 1 && slots[pos / 2].label > slot.label) {
            slots[pos] = slots[pos / 2];
            slots[pos].rank = pos;
            pos /= 2;
        }
        slots[pos] = slot;
        slot.rank = pos;
    }

    private void siftDown(int pos) {
        Slot slot = slots[pos];
        int child;
        while ((child = 2 * pos) <= size) {
            if (child < size && slots[child + 1].label < slots[child].label) {
                child++;
            }
            if (slots[child].label >= slot.label) {
                break;
            }
            slots[pos] = slots[child];
            slots[pos].rank = pos;
            pos = child;
        }
        slots[pos] = slot;
        slot.rank = pos;
    }
}
