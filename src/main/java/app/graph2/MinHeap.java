package app.graph2;

/**
 * implementation of standard binary min heap
 *
 */
class MinHeap {
/*Invariants
  Obvious  p( size >= 0 )
  Haupt.Invar. p( capacity == heap.length - 2)
*/

/**
 * <pre style="font-family: Times New Roman;">
 * heap[1] ... heap[size] compose the binary heap part of size.
 *
 * heap.length = (capacity + 2), which means:
 *
 * Reason the 2 extra elements for:
 * heap[0] temporary space for inserted value during siftup
 * heap[size+1] extra slot for siftdown
 *
 * heap[size+2] ... heap[heap.length-1] are reserved for extracted
 * Nodes kept for reuse.
 * </pre>
 */
  private Node[] heap;
/**
 * number of elements in heap
 */
  private int size;

/**
 * (heap.length -2) maximum number of elements which
 * could be entered until an extend of the heap-array is done
 */
  private int capacity;

/** 
 * constructor initializes the heap-array
 * @param initialCapacity sets the capacity of the heap array
 */
  public MinHeap(int initialCapacity) {
    // Two extra slots: heap[0] is the siftUp sentinel and heap[size+1] the siftDown scratch slot.
    heap = new Node[initialCapacity + 2];
    size = 0;
    capacity = initialCapacity;

  }

/**
 * inserting an element into the heap
 * @param value associated value to insert
 * @param key associated key to insert
 * @return new created Node entry
 */
  public Node insert(double key, Object value) {

    // Growth keeps the reserved Nodes above size+2, since the whole old array is copied.
    if (size == capacity) {   // heap.length - 2
      capacity += 1024;
      Node[] copy = new Node[capacity + 2];
      System.arraycopy(heap, 0, copy, 0, heap.length);
      this.heap = copy;
    }

    Node node = null;
    // A Node parked at heap[size+2] by remove is reused instead of allocating a new one; the slot
    // is cleared so it is not handed out twice.
    if ((size + 2) < heap.length) {
      node = heap[size + 2];
      heap[size + 2] = null;
    }
    ++size;
    if (node == null) {
      node = new Node(key, value, size);
    } else {
      node.xkey = key;
      node.value = value;
      node.index = size;
    }

    siftUp(size, node);

    return node;

  }     // insert

  public void clear() {
    for (int i = 1; i <= size; ++i) {
      this.heap[i] = null;
    }
    this.size = 0;

  }

/**
 * <pre>
 *   Move the specified element from the specified index-heap-slot to its correct place
 *   in the heap based on the priorities of the elements. Assumes the every
 *   element except the specified one is correctly in the heap.
 * </pre>
 */
  public void siftUp(int index, Node node) {
    // traverse up until fits
    heap[0] = node;     // sentinel
    // For the root the parent index is 0, where the sentinel sits; the loop then stops because a
    // key never compares greater than itself. A NaN key ends the loop at once.
    int parindex = index / 2;              // floor( index / 2 )

    Node n = heap[parindex];
    while (n.xkey > node.xkey) {
      heap[index] = n;          // move up
      n.index = index;
      index = parindex;
      parindex = index >> 1;     // aequivalent index/2
      n = heap[parindex];
    }
    heap[index] = node;
    node.index = index;     // correct index value

  }  //  siftUp

/**
 * <pre>
 *   Move the specified element down to its correct place in the heap based on
 *   the priorities of the elements. Assumes the every element except the
 *   specified one is correctly in the heap.
 * </pre>
 */
  public void siftDown(int index, Node node) {
    // traverse down until fits
    int childindex = index << 1;     // aequivalent index * 2
    // Copies the last element into heap[size+1]; the loop never reads past size, so this slot only
    // needs to exist.
    heap[size + 1] = heap[size];         // sentinel

    while (childindex <= size) {     // aequivalent heap[index].key has children
      Node child = heap[childindex];
      if (childindex < size) {     // two children
        Node rightchild = heap[childindex + 1];
        if (rightchild.xkey < child.xkey) {
          child = rightchild;
          ++childindex;         // right child instead
        }
      }
      // Equal keys stop the descent, so ties keep the node at the higher position.
      if (node.xkey <= child.xkey) {
        break;                     // !!! early break
      }
      heap[index] = child;      // move child up
      child.index = index;
      index = childindex;
      childindex = index << 1;     // aequivalent index * 2
    }
    heap[index] = node;     // correct array value
    node.index = index;

  }  //  siftDown

/** <pre>
 *  remove the node in the heap at given index
 *  (if necessary restore heap invariant via insertion) 
 * </pre>
 * @param node
 */
  public void remove(Node node) {
    // The last element fills the hole left by node; when node is itself last nothing needs
    // sifting.
    Node extra = heap[size];
    heap[size] = null;

    --size;

    if (node != extra) {    // and now build a valid heap

      // Direction depends on how extra compares with the removed key: a larger key may belong
      // lower, a smaller one higher.
      if (extra.xkey > node.xkey) {
        siftDown(node.index, extra);
      } else {
        siftUp(node.index, extra);
      }
    }

    // The removed Node is parked just past the live part and its value dropped so it holds no
    // reference while waiting for reuse.
    if ((size + 2) < heap.length) {
      heap[size + 2] = node;
      node.value = null;
    }

  }  // remove

  public void decreaseKey(Node node, double key) {
    node.xkey = key;
    siftUp(node.index, node);
  }

  public void increaseKey(Node node, double key) {
    node.xkey = key;
    siftDown(node.index, node);
  }  // increase key

  public void updateKey(Node node, double key) {
    // Equal keys go through siftDown, which leaves the node in place.
    if (key < node.xkey) {
      decreaseKey(node, key);
    } else {
      increaseKey(node, key);
    }
  }  // updateKey

  public Node peek() {
    // Returns null on an empty heap unless a stale entry remains in slot 1.
    return heap[1];
  }  // peek

  public boolean isEmpty() {
    return size == 0;
  }

  public int count() {
    return size;
  }

  public boolean isValidHeap() {
    boolean res = true;
    int size = this.size;
    for (int index = 2; index <= size; ++index) {
      double child = heap[index].xkey;
      double parent = heap[index / 2].xkey;
      int dif = child < parent ? -1 : (child == parent ? 0 : 1);
      if (dif < 0) {
        Logger.log("check failed at " + index);
        Logger.log("child = " + heap[index].xkey
            + " parent = " + heap[index / 2].xkey);
        return false;
      }
      res = res && (dif >= 0);
    }
    return res;
  }  // isValidHeap

  private double keyAt(int idx) {
    return ((heap[idx] == null) ? Double.NaN : heap[idx].xkey);
  }

  private Object valueAt(int idx) {
    return ((heap[idx] == null) ? null : heap[idx].value);
  }

/**
 * data structure of a single heap-node
 */
  static class Node {
/**
 * is the heap-key used to sort the heap
 */
    double xkey;
/**
 * the referenced object.
 */
    Object value;
/**
 * the array slot in the heap array list where this node
 * is listed as an element.
 */
    int index;

/*
  Invariant:
  for all Nodes in the heap: nodes
  { heap[nodes.index] == nodes }
  
  implicit:

  heap[1] ... heap[size] is a valid min heap !
  
  heap[size+2] ... heap[heap.length-1]
  are the reserved (=deleted) Nodes  
  
  localization of Nodes in reserved slots -> reuse memory
*/
/**
 * constructs a new Node
 * @param k is the key to sort
 * @param v is the referenced item
 * @param idx the array slot in the heap array list where this node
 * is listed as an element.
 */
    Node(double k, Object v, int idx) {
      xkey = k;
      value = v;
      index = idx;

    }
  }
}  // MinHeap
