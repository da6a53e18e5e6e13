/*
 * Orders HeapNode entries by the comparator on their keys, smallest at slot 1, and hands back each
 * node so callers can later remove it or change its key. Every change ends in siftUp or siftDown,
 * which rewrite the index of each node they move. The array keeps slot 0 for the siftUp sentinel
 * and one slot past the last entry for siftDown.
 */
package A.A.A.C.L.penalty;

import app.graph2.Guard;

import java.util.Comparator;

// Binary min-heap stored from index 1; entries track their own index for key updates.

class BinaryHeap {
    /**
     * index names the node's current slot while it is in the heap; remove and the key methods
     * start their sift from it.
     */
    public static class HeapNode {
        // Mutable key and value for heapify operations.
        Object value;
        Object key;
        int index;

        HeapNode(Object key, Object data, int index) {
            this.key = key;
            this.value = data;
            this.index = index;
        }
        public Object getValue() { return value; }
        public Object getKey() { return key; }
    }
    private HeapNode[] heap;
    private int size;
    private int capacity;
    private Comparator<Object> comparator;

    public BinaryHeap(int capacity, Comparator<Object> cmp) {
        heap = new HeapNode[capacity + 2];
        size = 0;
        this.capacity = capacity;
        this.comparator = cmp;
    }
    public Guard values() {
        Guard r = new Guard();
        for (int i = 1; i <= size; i++) {
            r.add(heap[i].value);
        }
        return r;
    }
    public HeapNode insert(Object key, Object value) {
        if (size == capacity) {
            // A full heap grows by 1024: capacity 10 becomes 1034 on the 11th insert, with an
            // array length of 1036.
            capacity += 1024;
            HeapNode[] temp = new HeapNode[capacity + 2];
            System.arraycopy(heap, 0, temp, 0, heap.length);
            heap = temp;
        }
        ++size;
        HeapNode n = new HeapNode(key, value, size);
        // A new node enters at the first free slot and rises; from slot 4 it meets slots 2, then
        // 1, then the sentinel at 0, for as long as each parent's key is greater.
        siftUp(size, n);
        return n;
    }
    public void clear() {
        for (int i = heap.length-1; i >=0; i--) {
            heap[i] = null;
        }
        size = 0;
    }
    // Moves parents down while they are greater than `n`, then places `n` at position `i`.
    // (sift-up)
    void siftUp(int i, HeapNode n) {
        // heap[0] holds `n` as a sentinel so the loop stops at the root.
        heap[0] = n;
        int parent = i / 2;
        HeapNode parentNode = heap[parent];
        while (comparator.compare(parentNode.key, n.key) > 0) {
            heap[i] = parentNode;
            parentNode.index = i;
            i  = parent;
            parent = parent >> 1;
            parentNode = heap[parent];
        }
        heap[i] = n;
        n.index = i;
    }
    // Moves the smaller child up while it is less than `n`, then places `n` at position `i`.
    // (sift-down)
    void siftDown(int i, HeapNode n) {
        int child = i << 1;
        heap[size + 1] = heap[size];
        while (true) {
            if (child > size) {
                break;
            }
            HeapNode grandchildNode = heap[child];
            // The smaller child moves up; on a tie the left one is kept.
            if (child < size && comparator.compare(heap[child + 1].key, grandchildNode.key) < 0) {
                grandchildNode = heap[++child];
            }
            if (comparator.compare(n.key, grandchildNode.key) <= 0) {
                break;
            }
            heap[i] = grandchildNode;
            grandchildNode.index = i;
            i = child;
            child = child << 1;
        }
        heap[i] = n;
        n.index = i;
    }
    public void remove(HeapNode quickEntry) {
        // The last entry refills the hole: with keys 1,5,3,7,6 and 5 removed, 6 goes to slot 2; 6
        // exceeds 5, so it sifts down, meets only 7 and stays.
        HeapNode topNode = heap[size];
        heap[size] = null;
        size--;
        if (quickEntry != topNode) {
            if (comparator.compare(topNode.key, quickEntry.key) > 0) {                
                siftDown(quickEntry.index, topNode);
            } else {
                siftUp(quickEntry.index, topNode);
            }
        }
    }
    /**
     * Only sifts up, so the new key must not exceed the old one; increaseKey below is the mirror
     * case and only sifts down.
     */
    public void decreaseKey(HeapNode quickEntry, Object newKey) {        
        quickEntry.key = newKey;
        siftUp(quickEntry.index, quickEntry);
    }
    public void increaseKey(HeapNode quickEntry, Object newKey) {        
        quickEntry.key = newKey;
        siftDown(quickEntry.index, quickEntry);
    }
    /**
     * An equal key goes to increaseKey, whose siftDown leaves the node where it is.
     */
    public void update(HeapNode quickEntry, Object newKey) {
        if (comparator.compare(newKey, quickEntry.key) < 0) {
            decreaseKey(quickEntry, newKey);
        } else {
            increaseKey(quickEntry, newKey);
        }
    }
    public HeapNode peek() {
        // Returns null in a new heap, after clear, or once the last entry is removed.
        return heap[1];
    }
    public boolean isEmpty() {
        return size == 0;
    }
    public int getSize() {
        return size;
    }
    public HeapNode get(int i) {
        return heap[i];
    }
}
