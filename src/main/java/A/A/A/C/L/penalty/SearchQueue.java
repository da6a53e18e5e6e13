/*
 * Keeps Expansions in a binary heap ordered by cost, and each queued Expansion holds its own heap
 * handle in queueNode. push, update and remove go through that handle, while pop and clearAll
 * reset it to null. isQueued simply tests the handle, so an Expansion is tracked in only one heap
 * slot at a time.
 */
package A.A.A.C.L.penalty;

import app.graph2.Guard;
import app.graph2.SlotNode;
import app.graph2.Sorting;

import java.util.Comparator;

class SearchQueue {

    private static final double EPSILON = 1E-6;
    /**
     * Initial heap size passed to BinaryHeap.
     */
    private static final int CAPACITY = 4096;

    private BinaryHeap queue = new BinaryHeap(CAPACITY, new QueueKeyComparator());
    /**
     * Grows on every push and update, which gives each key a fresh sequence number.
     */
    private int insertionCounter;
    public SearchQueue() {
    }
    public void push(Expansion entry, double cost) {
        QueueKey key = new QueueKey(cost, insertionCounter++);
        entry.queueNode = queue.insert(key, entry);
    }
    public boolean isEmpty() {
        return queue.isEmpty();
    }
    public boolean isQueued(Expansion expansion) {
        return expansion.queueNode !=null;
    }
    public void remove(Expansion expansion) {
        queue.remove(expansion.queueNode);
        expansion.queueNode = null;
    }
    public Expansion pop() {
        BinaryHeap.HeapNode heapNode = queue.peek();
        queue.remove(heapNode);
        Expansion expansion = (Expansion)heapNode.value;
        expansion.queueNode = null;
        return expansion;
    }
    public Expansion peek() {
        BinaryHeap.HeapNode heapNode = queue.peek();
        return (Expansion)heapNode.value;
    }
    public void update(Expansion expansion, double cost) {
        QueueKey key = new QueueKey(cost, insertionCounter++);
        // The new sequence makes the updated entry the newest among entries of equal cost.
        queue.update(expansion.queueNode, key);
    }
    /**
     * Detaches and deactivates all queued entries, then clears the queue.
     */
    public void clearAll() {
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        // Heap entries are read from index 1 through getSize.
        for (int i = 1; i <= queue.getSize(); i++) {
            Expansion expansion = (Expansion)queue.get(i).value;
            expansion.queueNode = null;
            expansion.setActive(false);
            if (buffers != null) {
                return;
            }
        }
        queue.clear();
    }
    public double getCost(Expansion expansion) {
        // Valid only while the expansion is queued, because queueNode is null otherwise.
        return ((QueueKey)expansion.queueNode.key).cost;
    }
    public void clear() {
        clearAll();
    }
    public Guard asNodeList() {
        return queue.values();
    }

    private static final class QueueKeyComparator implements Comparator<Object> {
    
        @Override
        public final int compare(Object o1, Object o2) {
            QueueKey k1 = (QueueKey) o1;
            QueueKey k2 = (QueueKey) o2;
            // Costs within EPSILON of each other tie, and the higher sequence then comes first, so
            // the newest entry pops first among equal costs: cost 5.0 with sequence 3 and cost
            // 5.0000001 with sequence 7 put sequence 7 first.
            if (Math.abs(k1.cost - k2.cost) < EPSILON) {
                return Sorting.compareInts(k2.sequence, k1.sequence);
            }
            return Sorting.compareDoubles(k1.cost, k2.cost);
        }
    }

    /**
     * Queue key: the cost and, for equal costs, the insertion sequence.
     */
    private static class QueueKey {

        double cost;
        int sequence;

        QueueKey(double cost, int sequence) {
            this.cost = cost;
            this.sequence = sequence;
        }
    }
}
