package app.graph2;

import app.util.Marker;

/**
 * An array-based min binary heap.
 *
 * <P><strong>Notes:</strong></P>
 * <UL>
 * 	<LI>The heap array is 1-based; the first entry is the "hole". This is to
 * 		allow the sift up and sift down operations to hold the key and value
 * 		extracted during a removal or set operation in a local variable without
 * 		needing to throw away that vlaue when its natural place is reached.
 * 	</LI>
 * 	<LI>The heap array is initialized to a specified size upon construction,
 * 		but may grown arbitrarily to accomodate more values being added to the
 * 		heap. As a result, it need not be fully used, so the heap Array is not
 * 		accessed directly from outside this implementation. Use the {@link #peek()}
 * 		method to read the root without extracting it.
 * 	</LI>
 * </UL>
 * @see #MinHeap2(int)
 * @see #add(int, Object)
 * @see #peek()
 * @see #clear()
 */
@Deprecated @Marker
public class MinHeap2
{
	/**
	 * A node of this min-heap. This is exposed to user code as a handle for
	 * operations such as {@link MinHeap2#remove(HeapNode)}.
	 * Care must be taken to ensure that a node is only used with the heap from
	 * which it was constructed.
	 *
	 * The node index is mutated by the operations of the heap as the node is
	 * relocated, until it is removed or the heap is discarded.
	 */
	@Deprecated @Marker
	public static class HeapNode
	{
		@Deprecated @Marker
		public int key;
		@Deprecated @Marker
		public Object value;

		int index;

		HeapNode(int key, Object value, int index)
		{
			this.key = key;
			this.value = value;
			this.index = index;
		}
	}

	private HeapNode[] heap;
	private int size;
	private int capacity;

	/**
	 * Constructs a new heap with given capacity.
	 * @param capacity the initial size of the underlying heap array.
	 */
	public MinHeap2(int capacity)
	{
		// Slot 0 is the sentinel used by siftUp and slot size + 1 is written by siftDown, so the
		// array needs two entries beyond capacity. Nodes live in slots 1..size.
		heap = new HeapNode[ capacity + 2 ];

		size = 0;
		this.capacity = capacity;
	}

	/**
	 * Adds an entry to this heap. The heap may expand it's capacity to
	 * accomodate the addition in which case the entire content of the heap
	 * will be copied to a new, larger array. This is necessarily an expensive
	 * operation, so this class intended to be used with a capacity that should
	 * be sufficient to store as many items as will be fed to the heap.
	 *
	 * Call-time is O(log(n)), allocation is constant and occurs only when the
	 * heap needs to expand its capacity.
	 *
	 * @param key the key under which the value is to be added.
	 * @param value the value to add to the heap.
	 */
	public HeapNode add(int key, Object value)
	{
		if(size == capacity)
		{
			// Growth is a fixed 1024 slots. The copy also carries slot 0 and the spare slot, which
			// are null between operations.
			capacity += 1024;
			final HeapNode[] expand = new HeapNode[ capacity + 2 ];
			System.arraycopy(heap, 0, expand, 0, heap.length);
			heap = expand;
		}
		// Size is raised first so the new node starts its sift from the new last slot, index size.
		size++;
		final HeapNode inserting = new HeapNode(key, value, size);
		siftUp(size, inserting);
		return inserting;
	}

	/**
	 * Clears this heap. Call time is O(n).
	 */
	public void clear()
	{
		// Slots are nulled so the heap drops its references. The array and capacity are kept.
		for(int i = 1; i <= size; i++)
		{
			heap[i] = null;
		}
		size = 0;
	}

	/**
	 * Sifts upward the value contained in the given element of this heap until
	 * it occupies the insertion position given child.
	 *
	 * @param child the current from which to begin the sift. This parameter
	 * 		specifies the index of the node in the heap on which this sift is
	 * 		performed.
	 * @param inserting the node being sifted into its final location.
	 */
	public void siftUp(int child, HeapNode inserting)
	{
		// The node being sifted is parked in slot 0, the parent of the root. When the sift reaches
		// index 1, parent becomes 0 and the comparison sees the node's own key, which is not
		// greater, so the loop ends without a bounds check.
		heap[ 0 ] = inserting;

		int parent = child / 2;

		HeapNode p = heap[parent]; // retrieve the parent value.

		// The comparison is strict, so a node stops below a parent with an equal key.
		while (p.key > inserting.key)
		{
			// Store this parent value at its child() in the heap
			heap[child] = p;
			p.index = child;
			// and advance. Makes the 'parent' the new 'child()', and gets the
			// new parent of this new child.
			child = parent;
			parent >>= 1;
			p = heap[parent];
		}

		// Store the value being added
		heap[child] = inserting;
		inserting.index = child;

		// Slot 0 must not keep a reference once the sift ends.
		heap[ 0 ] = null; // clean up.
	}

	/**
	 * Sifts downward the value contained in the given element of this heap
	 * until it occupies the insertion position given parent.
	 *
	 * @param parent the index from which to begin the sift.
	 * @param inserting the node being sifted into is final location.
	 */
	public void siftDown(int parent, HeapNode inserting)
	{
		int child = parent << 1;

		// The slot past the last node holds a copy of it during the sift and is nulled again on
		// exit. The capacity + 2 sizing keeps this index in range even when size equals capacity.
		heap[ size + 1 ] = heap[ size ];

		while (child <= size)
		{
			HeapNode c = heap[child];

			// child < size guarantees that a right child exists. On equal keys the left child is
			// kept.
			if ((child < size) && (heap[child + 1].key < c.key))
			{
				c = heap[++child]; // simply advance to the right child.
			}

			// Equal keys stop the sift, so a node never moves below a child with the same key.
			if (inserting.key > c.key)
			{
				// Store this child value at its parent() in the heap
				heap[parent] = c;
				c.index = parent;
				// and advance. Makes the 'child()' the new 'parent', and
				// gets the new child of this new parent.
				parent = child;
				child <<= 1;
			}
			else { break; }
		}

		// Store the value being added
		heap[parent] = inserting;
		inserting.index = parent;

		heap[ size + 1 ] = null;
	}

	/**
	 * Removes the given node from this heap.
	 */
	public void remove(HeapNode node)
	{
		final HeapNode bottom = heap[size];
		// The last slot is emptied and size lowered before sifting, so the sift never reads the
		// old last position. The bottom node then refills the removed node's slot. The node must
		// currently be in this heap.
		heap[size] = null;

		size--;
		// move the bottom node into the removed node's place and sift it from there.
		if(node == bottom) { return; }
		// A larger key can only break the order below the slot, and a smaller or equal one only
		// above it.
		if(bottom.key > node.key) { this.siftDown(node.index, bottom); }
		else
		{
			siftUp(node.index, bottom);
		}
	}


	/**
	 * Sets the key of a node of this heap to a value no larger than its
	 * current key and sifts the node upward.
	 */
	public void decreaseKey(HeapNode node, int newKey)
	{
		node.key = newKey;
		// This only sifts upward, so a new key above the current one would leave the heap out of
		// order. setKey picks the right direction.
		siftUp(node.index, node);
	}

	/**
	 * Sets the key of a node of this heap to a value no smaller than its
	 * current key and sifts the node downward.
	 */
	public void increaseKey(HeapNode node, int newKey)
	{
		node.key = newKey;
		siftDown(node.index, node);
	}

	/**
	 * Changes the key for the value stored in the given heap element and sifts
	 * that value into its proper place.
	 *
	 * @param node the node
	 * @param newKey the new key for that value.
	 */
	public void setKey(HeapNode node, int newKey)
	{
		// Equal keys go through increaseKey, where siftDown leaves the node in place.
		if(newKey < node.key) { decreaseKey(node, newKey); }
		else { increaseKey(node, newKey); }
	}


	/**
	 * Retrieves, but does not remove, the minimum element of this heap.
	 */
	public HeapNode peek() { return heap[1]; }

	/**
	 * Determines whether this heap is empty.
	 */
	public boolean isEmpty() { return size == 0; }

	/**
	 * Compute the size of this heap. This is the number of elements that can be
	 * pulled from the root before the heap is exhausted.
	 */
	public int getSize() { return size; }


	/**
	 * Checks the shape of this heap for conformance to the heap property on
	 * keys in an inefficient but correct manner. If the heap is left sane
	 * after each operation, the function should always return true.
	 */
	public boolean isValid()
	{
		for(int i = 2; i <= size; i++)
		{
			// Each node i >= 2 is compared against its parent i/2, which takes O(n).
			if(heap[i].key < heap[ i/2 ].key)
			{
				Logger.log("check failed at "+i);
				Logger.log("child = "+heap[i].key+" parent = "+heap[ i/2 ].key);
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("boxing")
	private int keyAt(int i) { return (heap[i] == null) ? -1 : heap[i].key; }
	@SuppressWarnings("boxing")
	private Object valueAt(int i) { return (heap[i] == null) ? null : heap[i].value; }
}
