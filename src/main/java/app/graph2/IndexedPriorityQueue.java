/*
 * Min-priority queue of arbitrary values built on MinHeap, storing each value's heap node through
 * listener and reading it back through entryMap. Lookups by value (priority changes, contains,
 * priorityOf, remove) only see what listener's writes make readable through entryMap, so the two
 * must share storage. Removal writes null, which contains then reports as absent.
 */
package app.graph2;

import app.util.Marker;

@Deprecated
@Marker
public class IndexedPriorityQueue {
  private Reader entryMap;
  private EntryStore listener;
  private MinHeap heap;

  public IndexedPriorityQueue(int capacity, Reader entryMap, EntryStore listener) {
    this.entryMap = entryMap;
    this.listener = listener;
    heap = new MinHeap(capacity);
  }

  
  public void add(Object value, double qualifier) {
    MinHeap.Node node = heap.insert(qualifier, value);
    listener.set(value, node);
  }

  
  public void decreasePriority(Object value, double newQualifier) {
    MinHeap.Node node = (MinHeap.Node) entryMap.read(value);
    heap.decreaseKey(node, newQualifier);
  }

  
  public void increasePriority(Object value, double newQualifier) {
    MinHeap.Node node = (MinHeap.Node) entryMap.read(value);
    heap.increaseKey(node, newQualifier);
  }

  public void updatePriority(Object value, double newQualifier) {
    MinHeap.Node node = (MinHeap.Node) entryMap.read(value);
    heap.updateKey(node, newQualifier);
  }

  
  /**
   * Removes the entry with the smallest key, clears its stored node and returns its value.
   */
  public Object getValueType() {
    MinHeap.Node node = heap.peek();
    Object value = node.value;
    heap.remove(node);
    listener.set(value, null);
    return value;
  }

  public Object peek() {
    return heap.peek().value;
  }

  
  public double getQualifier() {
    return heap.peek().xkey;
  }

  
  public boolean contains(Object value) {
    return entryMap.read(value) != null;
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  public int size() {
    return heap.count();
  }

  public double priorityOf(Object value) {
    return ((MinHeap.Node) entryMap.read(value)).xkey;
  }

  public void remove(Object value) {
    MinHeap.Node node = (MinHeap.Node) entryMap.read(value);
    heap.remove(node);
    listener.set(value, null);
  }

  /**
   * Drains entries one by one so each value's stored node is reset to null, then clears the heap.
   */
  public void getQualifierType() {
    int[] _guard = Guard.getGuard();
    while (!isEmpty()) {
      getValueType();
      if (_guard == null) return;
    }
    heap.clear();
  }

  /**
   * Drops all three references; after this every other method throws NullPointerException.
   */
  public void release() {
    entryMap = null;
    listener = null;
    heap = null;
  }

}
