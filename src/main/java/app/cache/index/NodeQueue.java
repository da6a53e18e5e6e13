package app.cache.index;

import app.graph2.EntryStore;
import app.graph2.Reader;
import app.graph2.Ring;

/**
 * <p>A queue of objects kept at integer indexes. This class
 * is unsynchronized.</p>
 */

class NodeQueue {

  /** The node queue */
  private Ring items;
  /**
   * The reader and the store must view the same node-to-entry mapping, because entries are written
   * through owner and read back through keyOf.
   */
  private Reader keyOf;
  private EntryStore owner;

  /** New NodeQueue with the given initial size, node-to-entry reader and entry store */
  public NodeQueue(int initialSize, Reader nodeTranslator, EntryStore itsPropertyStore) {
    keyOf = nodeTranslator;
    owner = itsPropertyStore;
    items = new Ring(initialSize);
  }

  /** Insert the desired node at the specified index */
  public void insertAt(Object node, int index) {
    // a new entry with the given index
    Ring.Entry entry = this.items.allocate(index, node);
    // associate the node with its entry
    this.owner.put(node, entry);

  }

  /** Move the designated node to a new index */
  public void moveTo(Object node, int index) {
    // The node must already be queued; otherwise the entry read is null and is handed to the ring
    // as is.
    Ring.Entry entry = (Ring.Entry) this.keyOf.read(node);
    items.moveTo(entry, index);
  }

  /** Move the designated node before the given index */
  public void moveBefore(Object node, int ref) {
    Ring.Entry entry = (Ring.Entry) this.keyOf.read(node);
    items.moveBefore(entry, ref);
  }

  /** Move the designated node after the given index */
  public void moveAfter(Object node, int ref) {
    Ring.Entry entry = (Ring.Entry) this.keyOf.read(node);
    items.moveAfter(entry, ref);
  }

  /** Dequeue and return the head of this queue */
  public Object pollFirst() {
    // On an empty queue first() yields no entry, so callers should check isEmpty first.
    Ring.Entry entry = items.first();
    items.remove(entry);
    Object node = entry.value;
    // Clearing the stored entry makes contains report false for the polled node.
    this.owner.put(node, null);
    return node;
  }

  /** Return the head of this queue */
  public Object peekFirst() {
    return items.first().value;
  }

  /**
   * The index of the head entry; it requires a non-empty queue.
   */
  public int firstIndex() {
    return items.first().index;
  }

  /** Is the given node in the queue? */
  public boolean contains(Object item) {
    // Membership is judged by the stored entry alone, not by searching the ring.
    return this.keyOf.read(item) != null;
  }

  /** Test for an empty queue condition*/
  public boolean isEmpty() {
    return items.isEmpty();
  }

  public int size() {
    return items.size();
  }

  public int indexOf(Object node) {
    // This throws NullPointerException for a node that is not queued.
    return ((Ring.Entry) this.keyOf.read(node)).index;
  }

  public void remove(Object node) {
    Ring.Entry entry = (Ring.Entry) this.keyOf.read(node);
    items.remove(entry);
    // Stored entries are cleared so that contains stays consistent with the ring.
    this.owner.put(node, null);
  }

  public void clear() {
    String[] table = GraphIndex.getStringTable();
    // Each node is polled one at a time so its stored entry is cleared; with the string table set,
    // only one node is removed.
    while (!this.isEmpty()) {
      this.pollFirst();
      if (table != null) {
        return;
      }
    }
    items.clear();
  }

  public void release() {
    // After release every method fails on null fields, so the queue must not be used again.
    this.keyOf = null;
    this.owner = null;
    this.items = null;
  }

}
