package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A min-priority queue of the nodes of a graph with double keys: a binary heap that knows each
 * node's place (by node index), so that a node's key can be changed in logarithmic time.
 */
public class IndexedPriorityQueue2 {

  private Node2[] heap;
  private double[] keys;
  /** Place of each node (by index) in the heap, -1 when the node is not queued. */
  private int[] place;
  private int size;

  public IndexedPriorityQueue2(@Nonnull Graph graph) {
    // At least 1, so that the doubling in insert grows the arrays even for an empty graph: copyOf
    // with 0 * 2 would stay at length 0.
    int n = Math.max(1, graph.nodeCount());
    heap = new Node2[n];
    keys = new double[n];
    place = new int[n];
    java.util.Arrays.fill(place, -1);
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int size() {
    return size;
  }

  public void clear() {
    for (int i = 0; i < size; i++) {
      // Only the first size slots hold nodes, so clearing costs O(size) rather than O(node count).
      place[heap[i].getIndex()] = -1;
      heap[i] = null;
    }
    size = 0;
  }

  public boolean contains(@Nonnull Node2 node) {
    int i = node.getIndex();
    // A node whose index lies beyond place counts as not queued, so insert can still take nodes
    // added after construction.
    return i < place.length && place[i] >= 0;
  }

  /** Queues node with the given key; a node already queued gets the key instead. */
  public void insert(@Nonnull Node2 node, double key) {
    if (contains(node)) {
      updateKey(node, key);
      return;
    }
    int i = node.getIndex();
    if (i >= place.length) {
      // At least i + 1 slots, else double. The new slots are filled with -1 first so they read as
      // not queued.
      int[] grown = new int[Math.max(i + 1, place.length * 2)];
      java.util.Arrays.fill(grown, -1);
      System.arraycopy(place, 0, grown, 0, place.length);
      place = grown;
    }
    if (size == heap.length) {
      heap = java.util.Arrays.copyOf(heap, size * 2);
      keys = java.util.Arrays.copyOf(keys, size * 2);
    }
    heap[size] = node;
    keys[size] = key;
    place[i] = size;
    // The new node starts in the last slot, the old size; size is raised before the sift.
    siftUp(size++);
  }

  /** Same as {@link #insert(Node2, double)}. */
  public void add(@Nonnull Node2 node, double key) {
    insert(node, key);
  }

  /** Gives a queued node a new key, smaller or larger. */
  public void updateKey(@Nonnull Node2 node, double key) {
    // The node must be queued: place holds -1 otherwise.
    int p = place[node.getIndex()];
    double old = keys[p];
    keys[p] = key;
    // An equal key goes to siftDown, which stops at once.
    if (key < old) {
      siftUp(p);
    } else {
      siftDown(p);
    }
  }

  /** Same as {@link #updateKey(Node2, double)}: raises the node's priority (lowers its key). */
  public void increase(@Nonnull Node2 node, double key) {
    updateKey(node, key);
  }

  /** Same as {@link #updateKey(Node2, double)}. */
  public void decreaseKey(@Nonnull Node2 node, double key) {
    updateKey(node, key);
  }

  /** The key of a queued node. */
  public double getKey(@Nonnull Node2 node) {
    return keys[place[node.getIndex()]];
  }

  /** The node with the smallest key, or null when empty. */
  @Nullable
  public Node2 peek() {
    return size == 0 ? null : heap[0];
  }

  /** The smallest key; the queue must not be empty. */
  public double peekKey() {
    return keys[0];
  }

  /** Takes the node with the smallest key out; the queue must not be empty. */
  @Nonnull
  public Node2 poll() {
    Node2 top = heap[0];
    removeAt(0);
    return top;
  }

  /** Same as {@link #poll()}. */
  @Nonnull
  public Node2 removeFirst() {
    return poll();
  }

  /** Takes a queued node out. */
  public void remove(@Nonnull Node2 node) {
    if (contains(node)) {
      removeAt(place[node.getIndex()]);
    }
  }

  private void removeAt(int p) {
    place[heap[p].getIndex()] = -1;
    size--;
    // Moving the last element into the gap keeps the heap packed in slots 0 to size - 1.
    if (p < size) {
      heap[p] = heap[size];
      keys[p] = keys[size];
      place[heap[p].getIndex()] = p;
      heap[size] = null;
      // The moved element may belong below or above p, so both sifts run; at most one of them
      // moves it.
      siftDown(p);
      siftUp(p);
    } else {
      heap[size] = null;
    }
  }

  private void siftUp(int p) {
    while (p > 0) {
      int parent = (p - 1) / 2;
      // Equal keys stop the climb, so ties are never swapped.
      if (keys[parent] <= keys[p]) {
        break;
      }
      swap(p, parent);
      p = parent;
    }
  }

  private void siftDown(int p) {
    while (true) {
      int child = 2 * p + 1;
      if (child >= size) {
        break;
      }
      // The smaller child is taken; a tie goes to the left child.
      if (child + 1 < size && keys[child + 1] < keys[child]) {
        child++;
      }
      if (keys[p] <= keys[child]) {
        break;
      }
      swap(p, child);
      p = child;
    }
  }

  private void swap(int a, int b) {
    Node2 n = heap[a];
    heap[a] = heap[b];
    heap[b] = n;
    double k = keys[a];
    keys[a] = keys[b];
    keys[b] = k;
    // Keeps place[heap[i].getIndex()] == i for every queued slot.
    place[heap[a].getIndex()] = a;
    place[heap[b].getIndex()] = b;
  }
}
