/*
 * Keeps graph nodes in a MinHeap keyed by doubles and stores each node's heap handle in an array
 * indexed by node index. With these handles, key changes, removal and membership tests reach a
 * node's entry without searching the heap. insert records the handle, poll and remove clear it,
 * and the key-changing methods look it up.
 */
package app.graph2;

import app.util.Marker;

@Deprecated
@Marker
public class PortSide {
    private MinHeap heap;
    private MinHeap.Node[] entries;
    private Graph graph;

    public PortSide(Graph g) {
        graph = g;
        heap = new MinHeap(g.nodeCount());
        entries = new MinHeap.Node[g.nodeCount()];
    }

    public void insert(Node2 e, double key) {
        MinHeap.Node he = heap.insert(key, e);
        if (e.getIndex() < entries.length)
            entries[e.getIndex()] = he;
        else {
            // Growth example: with 4 slots and index 9, the array becomes max(8, 10) = 10 long;
            // the index+1 term also covers an array that started empty.
            MinHeap.Node[] tmp = new MinHeap.Node[Math.max(2 * entries.length, e.getIndex() + 1)];
            System.arraycopy(entries, 0, tmp, 0, entries.length);
            entries = tmp;
            entries[e.getIndex()] = he;
        }
    }

    public void increase(Node2 e, double key) {
        MinHeap.Node he = entries[e.getIndex()];
        heap.decreaseKey(he, key);
    }

    public void flush() {
    }

    public void decrease(Node2 e, double key) {
        MinHeap.Node he = entries[e.getIndex()];
        heap.increaseKey(he, key);
    }

    public void updateKey(Node2 e, double key) {
        heap.updateKey(entries[e.getIndex()], key);
    }

    public Node2 poll() {
        MinHeap.Node he = heap.peek();
        Node2 n = (Node2) he.value;
        heap.remove(he);
        // Clearing the slot makes contains report false for the polled node.
        entries[n.getIndex()] = null;
        return n;
    }

    public Node2 peek() {
        return (Node2) heap.peek().value;
    }

    public double peekKey() {
        return heap.peek().xkey;
    }

    public boolean contains(Node2 e) {
        return e.getIndex() < entries.length && entries[e.getIndex()] != null;
    }

    public boolean isEmpty() {
        return heap.isEmpty();
    }

    public int size() {
        return heap.count();
    }

    public double keyOf(Node2 e) {
        return entries[e.getIndex()].xkey;
    }

    public void remove(Node2 e) {
        heap.remove(entries[e.getIndex()]);
        entries[e.getIndex()] = null;
    }

    public void clear() {
        // Only slots of nodes currently in the graph are cleared before the heap is emptied.
        NodeIterator ni = graph.nodes();
        while (ni.ok()) {
            if (contains(ni.current2()))
                entries[ni.current2().getIndex()] = null;
            ni.next();
        }
        heap.clear();
    }

}
