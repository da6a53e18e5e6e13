/*
 * Keeps a doubly linked list of ListNode cells behind the List and CursorCollection interfaces,
 * with head at index 0; each node's prev field points toward the tail and next toward the head, so
 * forward walks follow prev. Constructors, the add, insert and link methods, unlink and appendList
 * update head, tail, size and modCount together. modCount starts at Integer.MIN_VALUE and rises on
 * structural changes, so ElementIterator and ListWalker can detect changes made behind their
 * backs, while NodeCursor walks the same nodes unchecked. Many methods first read the static guard
 * array that the static initializer sets, and while it is non-null they run to completion.
 */
package app.graph2;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.stream.Stream;

import app.util.CursorCollection;
import app.util.Marker;
import app.util.Views;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Guard implements List<Object>,CursorCollection<Object> {
	
    /**
     * Incremented on each structural change; iterators keep a snapshot of it and throw
     * ConcurrentModificationException when the two differ.
     */
    int modCount;
    /**
     * Last element: its prev is null and its next is its head-side neighbour.
     */
    ListNode tail;
    int size; 
    /**
     * First element: its next is null and its prev is the element at index 1.
     */
    ListNode head;
    /**
     * Shared by every instance; the static initializer sets it to a fresh array only if it is
     * still null, and setGuard can replace it.
     */
    private static int[] guard;
    
	static {
		if(getGuard() == null)
			{
			setGuard(new int[3]);
			}
	}
	public Guard(){
		// The filling constructors also write this value once their loop ends, discarding the
		// increments made by addLast.
		this.modCount = Integer.MIN_VALUE;
	}
	public Guard(@Nonnull Iterable<Object> iterable){
		this(iterable.iterator());
	}
	/**
	 * Appends each element in iteration order.
	 */
	Guard(@Nonnull Iterator iterable){
		int[] guard = Guard.getGuard();
		try{
		while(iterable.hasNext()){
			addLast(iterable.next());
			if(guard == null){
				return;
			}
		}
		

		this.modCount = Integer.MIN_VALUE;
		}catch(IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
		}
		
	}
	public Guard(@Nonnull app.util.Cursor2<Object> objectCursor) {
		int[] guard = Guard.getGuard();
		while(objectCursor.moveNext())
		{
			try {
				addLast
				(objectCursor.current())
				;
				if(guard == null){
					return;
				}
			} catch (IndexOutOfBoundsException e) {
				throw Guard.rethrow(e);
			}		
			
		}
		this.modCount = Integer.MIN_VALUE;
	}
	
	public Guard(@Nonnull app.graph2.Cursor2 cursor2) {
		int[] guard = Guard.getGuard();
		// Rewinds the cursor first, so the copy starts from its first element whatever position it
		// was left at.
		cursor2.reset();
		
		while(cursor2.hasMore()){
			try {
			addLast(cursor2.current());
			cursor2.advance();
			if(guard == null){
				return;
			}
			} catch (IndexOutOfBoundsException e) {
				throw Guard.rethrow(e);
			}
		}
		this.modCount = Integer.MIN_VALUE;
	}
	public Guard(@Nonnull Cursor2 objCursor , @Nonnull Reader reader) {
		int[] guard = Guard.getGuard();
		objCursor.reset();
		while(objCursor.hasMore())
		{
			try {
			// Only values for which the reader returns true are added; the cursor advances either
			// way.
			if(reader.readBoolean(objCursor.current()))
				addLast(objCursor.current());
			} catch (IndexOutOfBoundsException e) {
				throw Guard.rethrow(e);
			}
			objCursor.advance();
			if(guard == null){
				break;
			}
		}
		this.modCount = Integer.MIN_VALUE;
	}
	public Guard(@Nonnull Object[] array){
		int[] guard = Guard.getGuard();
		// Walks the array backwards and prepends, so the list ends in array order: for {a,b,c} the
		// adds are c, then b, then a, leaving a at the head.
		for (int i = array.length-1; i >=0; i--) 
		{
			try {
			addFirst(array[i]);
			if(guard == null){
				return;
			}
			} catch (IndexOutOfBoundsException e) {
				throw Guard.rethrow(e);
			}
		}
		this.modCount = Integer.MIN_VALUE;
	}
	@Nonnull
	public final ListNode addFirst(@Nullable Object value) {
		int[] guard = Guard.getGuard();
			ListNode node = newNode(value);
			try {
				// On an empty list the node becomes both head and tail and has no neighbours.
				if(head == null)
				{
					tail = node;
					head = node;
					if(guard != null){
						size++;
						modCount++;
						return node;
					}
				}
				// The old head's next points to the new node and the new node's prev to the old
				// head, keeping prev facing the tail.
				head.next = node;
				node.prev = head;
				head = node;
			} catch (IndexOutOfBoundsException e) {
				throw Guard.rethrow(e);
			}
			size++;
			modCount++;
			return node;
	}
	@Nonnull
	public final ListNode addLast(@Nullable Object value) {
		int[] guard = Guard.getGuard();
			ListNode node = newNode(value);
			try {
			if(tail == null)
			{
				tail = node;
				head = node;
				if(guard != null){
					size++;
					modCount++;
					return node;
				}
			}
			// Mirror of addFirst: the new node hangs off the tail's prev side.
			tail.prev = node;
			node.next = tail;
			tail = node;
			} catch (IndexOutOfBoundsException e) {
				throw Guard.rethrow(e);
			}
			size++;
			modCount++;
			return node;
	}
	public final void linkLast(@Nonnull ListNode node) {
			// Links are cleared first so a node carried over from another list or from an earlier
			// unlink keeps no stale neighbours; the node must not still be linked into this list.
			node.next = null;
			int[] guard = Guard.getGuard();
			node.prev = null;
			
			try {
			if (tail == null) {
				tail = node;
				head = node;
				if(guard != null){
					size++;
					modCount++;
					return;
				}
			}
			tail.prev = node;
			node.next = tail;
			tail = node;

			size++;
			modCount++;
			} catch (IndexOutOfBoundsException e) {
				throw Guard.rethrow(e);
			}
	}
	public final void linkFirst(@Nonnull ListNode node) {
		// Same clearing as linkLast, for the front end.
		node.next = null;
		int[] guard = Guard.getGuard();
		node.prev = null;
		try {
		if (head == null) {
			tail = node;
			head = node;
			if(guard != null){
				size++;
				modCount++;
				return;
			}
		}
		head.next = node;
		node.prev = head;
		head = node;
		size++;
		modCount++;
		} catch (IndexOutOfBoundsException e) {
			throw Guard.rethrow(e);
		}
}
	public final void addFromCursor(@Nonnull Cursor2 objCursor) {
		int[] guard = Guard.getGuard();
		// Unlike the cursor constructor this does not reset the cursor, so it appends from the
		// cursor's current position to its end.
		while(objCursor.hasMore())
		{
			addLast(objCursor.current());
			objCursor.advance();
			if(guard == null){
				return;
			}
			
		}
	
	}
	
	@Override
	public final boolean add(@Nullable Object e) {
			// Always returns true, as the List contract asks of an add that changes the list.
			addLast(e);
			return true;
	}
	@Override
	public final boolean addAll(@Nonnull Collection c) {
		int[] guard = Guard.getGuard();
		boolean changed = false;
		if (c instanceof Guard) {
			// The count is read before the loop, so adding a list to itself stops after the
			// original elements: [a,b] added to itself gives [a,b,a,b] instead of chasing the
			// growing tail.
			int count = ((Guard) c).size;
			for (ListNode node = ((Guard) c).head(); node != null && count-- > 0; node = node
					.getPrev()) {
				try {
					boolean added = add(node.getValue());
					if(guard == null){
						return added;
					}
					if (added) {
						changed = true;
					}
				} catch (IndexOutOfBoundsException ex) {
					throw Guard.rethrow(ex);
				}
			}
			if(guard != null){
				return changed;
			}
		}
		// Any other collection is appended in its iterator's order; the result is false only when
		// it was empty.
		for (Object value : c) {
			try {
				boolean added = add(value);
				if(guard == null){
					return added;
				}
				if (added) {
					changed = true;
				}
			} catch (IndexOutOfBoundsException ex) {
				throw Guard.rethrow(ex);
			}
		}
		return changed;
	}
	
	@Nonnull
	public final ListNode insertBefore(@Nullable Object value, @Nullable ListNode ref) {
		try{
			// The head case goes through addFirst, which also covers an empty list; a null ref
			// appends at the end here, while linkBefore treats null as the front.
			if (ref == head) {
				return addFirst(value);
			}
			if (ref == null) {
				return addLast(value);
			}
			ListNode node = newNode(value);
			linkBefore(node, ref);
			return node;
		}catch (IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
		}	
	}
	
	public final void linkBefore(@Nonnull ListNode node, @Nullable ListNode ref) {
		int[] guard = Guard.getGuard();
		try {
		if (ref == null) {
			// Null and the head both put the node at the front.
			linkFirst(node);
			if(guard != null){
				return;
			}
		}
		if(ref == head){
			linkFirst(node);
			if(guard != null){
				return;
			}
		}
		if (tail == null) {
			node.next = null;
			node.prev = null;
			tail = node;
			head = node;
			if(guard != null){
				size++;
				modCount++;
				return;
			}
		}
		// layoverRef is the head-side neighbour of ref and the node is spliced between the two:
		// for [a,b,c] with ref b the result is [a,node,b,c].
		ListNode layoverRef = ref.next;
		ref.next = node;
		node.prev = ref;
		layoverRef.prev = node;
		node.next = layoverRef;
		size++;
		modCount++;
		} 
		catch (IndexOutOfBoundsException e) {
			throw Guard.rethrow(e);
		}			
	}
	
	public final void linkAfter(@Nonnull ListNode node, @Nullable ListNode ref) {
		int[] guard = Guard.getGuard();
		try {
			// Null and the tail both append the node at the end.
			if (ref == null) {
				linkLast(node);
				if(guard != null){
					return;
				}
			}
			if(ref == tail){
				linkLast(node);
				if(guard != null){
					return;
				}
			}
			if (head == null) {
				node.next = null;
				node.prev = null;
				head = node;
				tail = node;
				if(guard != null){
					size++;
					modCount++;
					return;
				}
			}
			// layoverRef is the tail-side neighbour of ref, so for [a,b,c] with ref b the node
			// lands between b and c.
			ListNode layoverRef = ref.prev;
			ref.prev = node;
			node.prev = layoverRef;
			layoverRef.next = node;
			node.next = ref;
			size++;
			modCount++;
		} 
		catch (IndexOutOfBoundsException e) {
			throw Guard.rethrow(e);
		}			
	}
	@Nonnull
	public final ListNode insertAfter(@Nullable Object value, @Nullable ListNode ref) {
	try{
		// A null ref puts the value at the front here, while linkAfter treats null as the end.
		if (ref == tail) {
			return addLast(value);
		}
		if (ref == null) {
			return addFirst(value);
		}
		ListNode node = newNode(value);
		linkAfter(node, ref);
		return node;
	}catch (IndexOutOfBoundsException ee){
		throw Guard.rethrow(ee);
	}
}
	@Override
	public final int size() {
		return size;
	}
	@Override
	public final boolean isEmpty() {
		try{
		return size == 0;
		}catch (IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
		}
	}
	
	@Override
	public final void clear() {
			
			try{
			// Only a non-empty list counts as a change; the dropped nodes keep their links to each
			// other, so ListNode references held outside still see their old neighbours.
			if (size > 0) {
				ListNode nullRef = null;
				tail = nullRef;
				head = nullRef;
				size = 0;
				modCount++;
			}
			}catch (IndexOutOfBoundsException ee){
				throw Guard.rethrow(ee);
			}
	}
	@Nullable
	public final Object peekFirstValue() {
			// head is null on an empty list, so this throws NullPointerException there.
			return head.value;
	}
	@Nullable
	public final Object pollFirst() {
			// On an empty list peekFirstValue throws before anything is unlinked.
			Object value = peekFirstValue();
			unlink(head());
			return value;
	}
	@Nonnull
	public final ListNode pushFirst(@Nullable Object value) {
	    return addFirst(value);
	}
	/** Same as {@link #pollFirst()}. */
	@Nullable
	public final Object removeHead() {
		return pollFirst();
	}
	/** Same as {@link #pollFirst()}: takes the value that pushFirst put first. */
	@Nullable
	public final Object pop() {
		return pollFirst();
	}
	/** Same as {@link #head()}. */
	@Nullable
	public final ListNode firstCell() {
		return head();
	}
	/** Same as {@link #unlink(ListNode)}. */
	@Nullable
	public final Object removeCell(@Nonnull ListNode cell) {
		return unlink(cell);
	}
	@Nullable
	public final Object peekFirst() {
	   return peekFirstValue();
	}
	/** Same as {@link #addLast(Object)}: returns the new cell. */
	@Nonnull
	public final ListNode append(@Nullable Object value) {
	   return addLast(value);
	}
	/** Same as {@link #peekLastValue()}: the value that add put last. */
	@Nullable
	public final Object peek() {
	   return peekLastValue();
	}
	/** Same as {@link #valueAt(int)}. */
	@Nullable
	public final Object elementAt(int index) {
	   return valueAt(index);
	}
	/** Same as {@link #linkLast(ListNode)}. */
	public final void addCell(@Nonnull ListNode cell) {
	   linkLast(cell);
	}
	@Nullable
	public final Object peekLastValue() {
			return tail.value;
	}
	@Nullable
	public final Object pollLast() {
			// unlink returns the removed node's value, so this both removes and reports the last
			// element.
			return unlink(tail);
	}
	@Nullable
	public final Object valueAt(int index) {
		
		int[] guard = Guard.getGuard();
		
		try {
			// Out-of-range indexes give null instead of an exception, so a null result cannot tell
			// a missing index from a stored null.
			if (index < 0 || index >= size()) {
				return null;
			}
		} catch (IndexOutOfBoundsException e) {
			throw Guard.rethrow(e);
		}
			
			int nodeIndex = 0;
			ListNode node = head;
			// Walks from the head along prev, counting positions; it does not start from the
			// nearer end as nodeAt does.
			while (node != null) {
				try {
					if(index == nodeIndex){
						return node.value;
					}
				} catch (IndexOutOfBoundsException e) {
					throw Guard.rethrow(e);
				}
				node = node.prev;
				nodeIndex++;
				if(guard == null){
					break;
				}
			}
			return null;
	}
	@Override
	public final int indexOf(Object value) {
			int index = 0;
			int[] guard = Guard.getGuard();
			
			for (ListNode node = head(); node != null; node = node.prev, index++) {
				try {
					// The identity test also matches a null argument against null elements, which
					// the equals test below skips.
					if(node.value == value) {
						return index;
					}
				if(node.value != null && node.value.equals(value)){
					return index;
				}
				if(guard == null){
					break;
				}
				} catch (IndexOutOfBoundsException e) {
					throw Guard.rethrow(e);
				}
			}
			return -1;
	}
	@Nullable
	public final ListNode head() {
	   return head;
	}
	@Nullable
	public final ListNode tail() {
	      return tail;
	}
	/** Same as {@link #tail()}. */
	public final ListNode lastCell() {
	      return tail;
	}
	@Nullable
	public final ListNode prevNode(@Nonnull ListNode ref) {
	   return ref.prev;
	}
	@Nullable
	public final ListNode nextNode(@Nonnull ListNode ref) {
	    return ref.next;
	}
	@Nonnull
	public final ListNode cyclicPrev(@Nonnull ListNode ref) {
		try{
	        // ref.prev is null only at the tail, so stepping past the tail wraps to the head.
	        if (ref.prev == null) {
	            return head;
	        }
	        return ref.prev;
	    }catch (IndexOutOfBoundsException ee){
	    	throw Guard.rethrow(ee);
	    }
	}
	
	@Nonnull
	public final ListNode cyclicNext(@Nonnull ListNode ref) {
		try{
	        // ref.next is null only at the head, so this wraps from the head to the tail.
	        if (ref.next == null) {
	            return tail;
	        }
	        return ref.next;
		}catch (IndexOutOfBoundsException ee){
		    throw Guard.rethrow(ee);
		}	
	}
	@Nullable
	public final Object valueOf(@Nonnull ListNode node) {
	        return node.value;
	}
	/**
	 * Replaces the value in place without touching modCount, so open iterators keep working.
	 */
	public final void setValue(@Nonnull ListNode node, @Nullable Object value) {
	        node.value = value;
	}
	@Override
	public final boolean remove(Object value) {
		// Removes only the first match, found from the head with the same identity-then-equals
		// test as indexOf.
		ListNode node = findNode(value);
		try{
		if (node != null) {
			unlink(node);
			return true;
		}
		return false;
		}catch (IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
		}
	}
	@Override
	public final boolean removeAll(@Nonnull Collection c) {
		int[] guard = Guard.getGuard();
		int initialSize = size();
			Set<?> set;
			try{
			// Other collections are copied into a HashSet once, so each membership test avoids a
			// scan of the argument.
			if (c instanceof Set) {
				set = (Set<?>) c;
			} else {
				set = new HashSet<>(c);
			}

			for (ListNode node = head(); node != null;) {
				boolean contained = set.contains(node.getValue());
				if(guard == null){
					return (contained ? 1 : 0) != size();
				}
				if (contained) {
					unlink(node);
				}
				// Read after unlink; this works because unlink leaves the removed node's own prev
				// link intact.
				node = node.getPrev();
			} 
			// True exactly when at least one node was removed.
			return initialSize != size();
		}catch (IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
		}
	}
	
	@Override
	public final boolean retainAll(@Nonnull Collection c) {
		int[] guard = Guard.getGuard();
			int initialSize = size();
			Set<?> set;
			try{
			if (c instanceof Set) {
				set = (Set<?>) c;
			} else {
				set = new HashSet<>(c);
			}

			for (ListNode node = head(); node != null;) {
				boolean contained = set.contains(node.getValue());
				if(guard == null){
					return (contained ? 1 : 0) != size();
				}
				// Same walk as removeAll with the test inverted: nodes whose value is missing from
				// the set are unlinked.
				if (!contained) {
					unlink(node);
					}
				node = node.getPrev();
				} 
			return initialSize != size();
			}catch (IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
			}	
	}
	@Nullable
	public final Object unlink(@Nonnull ListNode ref) {
		int[] guard = Guard.getGuard();
		try {
			if (ref != head) {
				ref.next.prev = ref.prev;
			}
			if (ref == head || guard == null) {
				head = ref.prev;
			}
			
			if (ref != tail) {
				ref.prev.next = ref.next;
			}
			if (ref == tail || guard == null) {
				tail = ref.next;
			}

		} catch (IndexOutOfBoundsException e) {
			throw Guard.rethrow(e);
		}

		modCount++;
		size--;
		return ref.value;
	}
	@Nullable
	public final Object unlinkCursor(@Nonnull Cursor2 cursor) {
		// Only a NodeCursor from cursor() passes the cast. The cursor still points at the removed
		// node afterwards, and since that node keeps its prev link, advance still reaches the
		// following element.
		final ListNode node = ((NodeCursor) cursor).current;
		 return unlink(node);
	}
	@Nonnull
	public final Cursor2 cursor() {
		return new NodeCursor(this);
	}

	@Override
	@Deprecated
	@Marker
	public final @Nonnull Iterator iterator(){
	    // The modCount snapshot taken here makes later changes not made through the iterator fail
	    // fast.
	    return new Guard.ElementIterator(this, head);
	}
	@Override
	public final @Nonnull ListIterator listIterator() {
	        return new Guard.ListWalker(this, 0, head);
	}
	@Override
	public final boolean contains(Object value) {
		try{
		return findNode(value) != null;
		}catch (IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
		}
	}
	@Override
	public final boolean containsAll(@Nonnull Collection collection) {
		int[] guard = Guard.getGuard();
		// An empty collection yields true; each contains call is a linear scan, so the cost is the
		// product of both sizes.
		for (Object object : collection) {
			try{
			if (!contains(object)) {
				return false;
			}
			if(guard == null){
				break;
			}
			}catch (IndexOutOfBoundsException ee){
				throw Guard.rethrow(ee);
			}		
		}
		return true;
	}
	@Nullable
	public final ListNode findNode(@Nullable Object value) {
		int[] guard = Guard.getGuard();
			for (ListNode node = head; node != null;) {
				try {
					if (node.value == value) {
						return node;
				}
				if (node.value != null && node.value.equals(value)) {
					return node;
				}
				node = node.prev;
				if(guard == null){
					break;
				}
				} catch (IndexOutOfBoundsException e) {
					throw Guard.rethrow(e);
				}
			}
			return null;
	}
	@Override
	@Nonnull
    public String toString() {
        StringBuilder sb = new StringBuilder(80);
        int[] guard = Guard.getGuard();
        sb.append('[');
        ListNode node = head;
        // Each node before the tail gets a trailing comma and the tail is added after the loop, so
        // [a,b] prints as "[a,b]" without spaces and an empty list as "[]".
        for(; node != tail;) {
        	try {
        		sb.append(node.value);
            	sb.append(',');
            	node = node.prev;
            	if(guard == null){
    				return sb.toString();
    			}
        	} catch (IndexOutOfBoundsException e) {
				throw Guard.rethrow(e);
			}
        }
        try {
        	if(tail != null){
         		sb.append(tail.value);
             }
		} catch (IndexOutOfBoundsException e) {
			throw Guard.rethrow(e);
		}
       
        sb.append(']');
        return sb.toString();
    }

	@Override
	public final @Nonnull Object[] toArray() {
		Object[] array = new Object[size()];
		int[] guard = Guard.getGuard();
		int i = 0;
		for (ListNode node = head; node != null;) {
			if(guard == null){
				return array;
			}
			array[i] = node.value;
			node = node.prev;
			i++;
		}
		return array;
	}
	@Override
	public final @Nonnull Object[] toArray(@Nonnull Object[] array) {
		int[] guard = Guard.getGuard();
			
		// A too-small array is replaced by a new one of the same component type, sized to the
		// list, through reflection.
		if(array.length < size){
			Class<?> k1 = array.getClass();
			Class<?> k2 = k1.getComponentType();
			array = (Object[]) Array.newInstance(k2, this.size);
		}
		int current = 0;
		for (ListNode node = head; node != null;) {
			try {
				array[current++] = node.value;
				node = node.prev;
				if(guard == null){
					return array;
				}
			} catch (IndexOutOfBoundsException e) {
				throw Guard.rethrow(e);
			}
		}
		try{
		// When the given array is longer, the slot right after the last element is set to null, as
		// Collection.toArray describes; later slots stay as they were.
		if(array.length > current){
			array[current] = null;
		}
		return array;
		}catch (IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
		}
	}
	
	public final void reverse() {
		int[] guard = Guard.getGuard();
		for (ListNode node = head; node != null;) {
			try {
				// Swaps each node's prev and next; afterwards node.next holds the old prev, so the
				// walk still moves toward the old tail.
				ListNode temp = node.prev;
				node.prev = node.next;
				node.next = temp;
				node = node.next;
				if(guard == null){
					return;
				}
			} catch (IndexOutOfBoundsException e) {
				throw Guard.rethrow(e);
			}
		}
		// Head and tail trade places once all links are flipped: for [a,b,c] the head becomes c
		// and walking prev gives c, b, a.
		ListNode temp = head;
		head = tail;
		tail = temp;
		modCount++;
	}
	@Override
	public final void sort(@Nullable Comparator comparator) {
		int[] guard = Guard.getGuard();
			
			try{
			if (size <= 1) {
				return;
			}
			// Two elements are compared directly and swapped when the first is greater, skipping
			// the array copy.
			if (size == 2 && comparator != null) {
				if (comparator.compare(head.value, tail.value) <= 0) {
					return;
				}
				final Object value = head.value;
				head.value = tail.value;
				tail.value = value;
				if(guard != null){
					return;
				}
			}
			}catch (IndexOutOfBoundsException ee){
				throw Guard.rethrow(ee);
			}
			// Values are copied out, sorted by Sorting.sortArrayWith and written back node by
			// node; nodes stay in place, so held ListNode references now carry other values, and
			// modCount is unchanged.
			Object[] array = toArray();
			Sorting.sortArrayWith(array, comparator);
			int i = 0;
			for (ListNode node = head; node != null;) {
				node.value = array[i++];
				node = node.prev;
				if(guard == null){
					break;
				}
			}
	}
	public final void sortNatural(){
		int[] guard = Guard.getGuard();
		if (size <= 1) {
			return;
		}
				Object[] array = toArray();
				// Passes a null comparator to the same helper; there is no two-element shortcut
				// here.
				Sorting.sortArrayWith(array, null);
				int i=0;
				for (ListNode node = head; node != null;) {
					node.value = array[i++];
					node = node.prev;
					if(guard == null){
						break;
					}
				}
		
	}
	/**
	 * Moves every node of the other list onto this tail in constant time without copying; the
	 * source is left empty with its modCount bumped, so its open iterators fail.
	 */
	public final void appendList(@Nonnull Guard list) {
		int[] guard = Guard.getGuard();
		boolean linkTail = true;
		try{
			if (list.size <= 0) {
				return;
			}

			// An empty receiver takes over the other list's head and tail as they are, and the
			// joining step below is skipped.
			if (head == null) {
				head = list.head;
				tail = list.tail;
				linkTail = guard == null;
			}
		}catch (IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
		}	
			
			try{
			// Otherwise the other head is joined after this tail through the prev/next pair and
			// the other tail becomes this tail.
			if (linkTail && list.head != null) {
				tail.prev = list.head;
				list.head.next = tail;
				tail = list.tail;
			}
			}catch (IndexOutOfBoundsException ee){
				throw Guard.rethrow(ee);
			}	
			
			size += list.size;

			list.tail = null;
			list.head = null;
			list.size = 0;
			list.modCount++;
			modCount++;
		}
	private ListNode newNode(Object value) {
		return new ListNode(value);
	}
	@Override
	public final boolean addAll(int index, @Nonnull Collection c) {
		int[] guard = Guard.getGuard();
		try{
		if(c.isEmpty()){
			return false;
		}
		}catch (IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
		}	
	try{
		// Index size is allowed and means append; anything outside 0..size throws
		// IndexOutOfBoundsException.
		if (index < 0 || index > size()) {
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		Iterator itr = c.iterator();
		// At index 0 the first element becomes the head and each later one goes after the previous
		// insert, keeping the collection's order.
		if (index == 0) {
			ListNode reference = addFirst(itr.next());
			while (itr.hasNext()) {
				reference = insertAfter(itr.next(), reference);
				if(guard == null){
					return true;
				}
			}
			if(guard != null){
				return true;
			}
		}
		// Inserting at index chains after the element at index-1: for [a,b,c] and addAll(1,[x,y])
		// the anchor is a, x goes after a, then y after x, giving [a,x,y,b,c].
		ListNode node = nodeAt(index - 1);
		// An anchor without prev is the tail, which happens when index equals size, so the values
		// are simply appended.
		if (node.prev == null) {
			while (itr.hasNext()) {
				boolean added = add(itr.next());
				if(guard == null){
					return added;
				}
			}
			return true;
		}
		while (itr.hasNext()) {
			node = insertAfter(itr.next(), node);
			if(guard == null){
				break;
			}
		}
		return true;
	}catch (IndexOutOfBoundsException ee){
		throw Guard.rethrow(ee);
	}	
	}
	
	
	@Nonnull
	public final ListNode nodeAt(int index) {
		int[] guard = Guard.getGuard();
		try{
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
	}catch (IndexOutOfBoundsException ee){
		throw Guard.rethrow(ee);
	}
		// walk from whichever end is closer
		if (index > (size / 2)) {
			// For size 5 and index 3, 3 > 2 so the walk starts at the tail (index 4) and takes one
			// next step; index 2 instead takes two prev steps from the head.
			ListNode node = tail;
			for (int point = size - 1; point > index; point--) {
				node = node.next;
				if(guard == null){
					return node;
				}
			}
			return node;
		}
		ListNode node = head;
		for (int point = index; point > 0; point--) {
			node = node.prev;
			if(guard == null){
				return node;
			}
		}
		return node;
}

	

	@Override
	public final int lastIndexOf(@Nullable Object value) {
		int i = size -1;
		int[] guard = Guard.getGuard();
		
		
			// Walks from the tail along next while counting down from size-1, so the highest
			// matching index is found first.
			for (ListNode node = tail(); node != null;) {
				try {
					if (node.value == value) {
						return i;
					}
					if (node.value != null && node.value.equals(value)) {
						return i;
					}
					node = node.next;
					i--;
					if (guard == null) {
						break;
					}
				} catch (IndexOutOfBoundsException e) {
					throw Guard.rethrow(e);
				}
			}
			return -1;
	}
	@Override
	@Nullable
	public final Object set(int index, @Nullable Object value) {
				// nodeAt throws for an index outside 0..size-1; replacing a value is not counted
				// as a structural change.
				ListNode node = nodeAt(index);
				Object oldValue = node.value;
				node.value = value;
				return oldValue;	
	}
	@Override
	@Deprecated
	@Marker
	public final @Nullable Object remove(int index) {
		ListNode node = nodeAt(index);
	        return unlink(node);
	    }
	@Override
	@Deprecated
	@Marker
	public final @Nonnull ListIterator listIterator(int index) {
		// At index size the walker must sit past the tail: it is built one place earlier on the
		// tail and advanced with next(), leaving nextNode null, cursorIndex equal to size and the
		// tail as lastReturned.
		if(index == size){
			if(tail == null){
				return new ListWalker(this, index, null);
			}
			ListIterator itr =new ListWalker(this, index-1, tail);
			itr.next();
			return itr;
		}
	    return new ListWalker(this, index, nodeAt(index));
	}
	@Override
	@Nullable
	public final Object get(int index) {
		try{
		return nodeAt(index).value;	
		}catch (IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
		}
	}
	@Override
	public final void add(int index, @Nullable Object value) {
		int[] guard = Guard.getGuard();
		try{
			// Index size appends; other indexes insert before the node now at that index, and
			// nodeAt throws for anything outside 0..size-1.
			if (index == size) {
				addLast(value);
				if (guard != null) {
					return;
				}
			}
			insertBefore(value, nodeAt(index));
		} catch (IndexOutOfBoundsException ee) {
			throw Guard.rethrow(ee);
		}
	}
	@Override
	public final List<Object> subList(int fromIndex, int toIndex){
		throw new UnsupportedOperationException();
    }
	@Override
	public boolean equals(Object obj) {
		int[] guard = Guard.getGuard();
		try{
		// Any List with the same size and equal elements in the same order counts as equal,
		// whatever its class.
		if (!(obj instanceof List)) {
			return false;
		}
		}catch (IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
		}	
	try{
		if (obj == this) {
			return true;
		}
	}catch (IndexOutOfBoundsException ee){
		throw Guard.rethrow(ee);
	}	
		List other = (List) obj;
		try{
		if (other.size() != this.size) {
			return false;
		}
		}catch (IndexOutOfBoundsException ee){
			throw Guard.rethrow(ee);
		}
		ListNode node = head;
		for (Object value : other) {
			try{
			// Elements are compared by identity first, then with the other list's element's
			// equals.
			if (node.value != value && (value == null || !value.equals(node.value))) {
				return false;
			}
			node = node.prev;
			if(guard == null){
			break;
			}
			}catch (IndexOutOfBoundsException ee){
				throw Guard.rethrow(ee);
			}
		}
		return true;
	}

	  @Override
	  public int hashCode() {
	    int hash = 1;
	    
	    int[] guard = Guard.getGuard();
	    Object value;
	    // Same formula as List.hashCode with a null element adding 0: [null] gives 31 and an empty
	    // list gives 1.
	    for (ListNode node = head; node != null;) {
	      value = node.value;
	      if(value == null){
	    		hash *= 31;
	    		if(guard == null){
	    			hash = 31 * hash + value.hashCode();
	    		}
	    	}else{
	    	hash = 31 * hash + value.hashCode();
	    	}
	    	node = node.getPrev();
	    	if(guard == null){
				break;
			}
	    }
	    	   	    
	    return hash;
	  }
	  
	  public void copyTo(@Nonnull Object[] array, int arrayIndex)
	  {
		  Object[] list = toArray();
		  // System.arraycopy throws if the target lacks room for size elements from arrayIndex on.
		  System.arraycopy(list, 0, array, arrayIndex, list.length);
		
	  }
	  
	  @Override
	    public final app.util.Cursor2<Object> iterator2() {
	        return Views.asCursor(iterator());
	    }
	  @Override
	    public Stream<Object> stream() {
	        // Takes CursorCollection's default stream rather than the one inherited through List.
	        return CursorCollection.super.stream();
	    }

	    @Override
	    public Stream<Object> parallelStream() {
	        return CursorCollection.super.parallelStream();
	    }
	/**
	 * Replaces the array for every instance at once, since the field is static.
	 */
	public static void setGuard(int[] guard) {
		Guard.guard = guard;
	}
	public static int[] getGuard() {
		return guard;
	}
	/**
	 * Returns its argument unchanged, so each catch block that throws the result passes the same
	 * exception on.
	 */
	private static IndexOutOfBoundsException rethrow(IndexOutOfBoundsException e){
        return e;
    }
	 /**
	  * Forward-only iterator that follows prev links from a start node and checks the list's
	  * modCount on each call.
	  */
	 static final class ElementIterator implements Iterator {
	        private ListNode nextNode;
	        private final Guard list;
	        private int expectedModCount;

	        ElementIterator(Guard list, ListNode node) {
	            this.nextNode = node;
	            this.list = list;
	            expectedModCount = list.modCount;
	        }
	        private void checkForComodification() {
	            try{
	            if (expectedModCount != list.modCount) {
	                throw new ConcurrentModificationException();
	            }
	            }catch (ConcurrentModificationException ee){
	            	throw Guard.ElementIterator.rethrowCme(ee);
	            }
	        }
	        @Override
	        public final boolean hasNext() {
	            try{
	            checkForComodification();
	            return nextNode != null;
	            }catch (ConcurrentModificationException ee){
		            throw Guard.ElementIterator.rethrowCme(ee);
		        }
	        }

	        @Override
	        public final void remove() {
	            int[] guard = Guard.getGuard();
	            try{
	            checkForComodification();

	            // The last returned element is the head-side neighbour of nextNode; when nextNode
	            // is the head nothing has been returned yet, so remove is refused.
	            if (nextNode != null) {
	            	if (nextNode.next == null) {
	            		throw new IllegalStateException();
	            	}
	            	list.unlink(nextNode.next);
	            	expectedModCount = list.modCount;
	            	if(guard != null){
	    				return;
	    			}
	            } else if (list.tail != null) {
	            	list.unlink(list.tail);
	            	if(guard != null){
	            		expectedModCount = list.modCount;
	    				return;
	    			}
	            }
	            throw new IllegalStateException();
	        }
	        catch (ConcurrentModificationException ee) {
				throw Guard.ElementIterator.rethrowCme(ee);
			}
}
	        @Override
	        public final Object next() {
	            checkForComodification();
	            if (nextNode != null) {
	                Object value = nextNode.getValue();
	                nextNode = nextNode.getPrev();
	                return value;
	            } else {
	                throw new IllegalStateException();
	            }
	        }
	        private static ConcurrentModificationException rethrowCme(ConcurrentModificationException e){
	            return e;
	        }

	    }
	 static final class ListWalker implements ListIterator {
	        /**
	         * The walker backing-list.
	         */
	        final Guard list;
	        /**
	         * Index of the element that the next call to next() returns.
	         */
	        private int cursorIndex;
	        /**
	         * The modification count of the list this walker expects.
	         */
	        private int expectedModCount;
	        /**
	         * The node last returned, cleared by add and remove.
	         */
	        private ListNode lastReturned;
	        /**
	         * The node after the current cursor in the backing-list.
	         * <p>
	         * Same meaning as {@link ElementIterator#nextNode}.
	         */
	        private ListNode nextNode;
	        ListWalker(Guard wrapper, int index, ListNode node) {
	            this.list = wrapper;
	            cursorIndex = index;
	            nextNode = node;
	           expectedModCount= list.modCount;
	        }
	        /**
	         * This method throws a {@link ConcurrentModificationException}
	         * if the backing-list was modified other than through this walker.
	         */
	        private void checkForComodification() {
	        	try{
	        	 if(expectedModCount != list.modCount){
		        		throw new ConcurrentModificationException();
		        	}
	        	}catch (ConcurrentModificationException ee){
	        		throw Guard.ListWalker.rethrowCme(ee);
	        	}
	        }
	        @Override
	        public final boolean hasNext() {
	        	try{
	        	checkForComodification();
	            return nextNode != null;
	        	}catch (ConcurrentModificationException ee){
	        		throw Guard.ListWalker.rethrowCme(ee);
	        	}
	        }
	        @Override
	        public final Object next() {
	        	 try{
	        	checkForComodification();
	            
	            if(nextNode != null){
	                Object value = nextNode.getValue();
	                lastReturned = nextNode;
	                cursorIndex++;
	                nextNode = nextNode.getPrev();
	                return value;
	            }
	            throw new IllegalStateException();
	        	}catch (ConcurrentModificationException ee){
	        		throw Guard.ListWalker.rethrowCme(ee);
	        	}
	        }
	        @Override
	        public final void remove() {
	            int[] guard = Guard.getGuard();
	        	try{
	            checkForComodification();

	            if(lastReturned == null){
	                throw new IllegalStateException();
	            }

	            // the node was returned by next(), so the cursor moves back
	            if (lastReturned.prev == nextNode) {
	                cursorIndex--;
	            } else if (lastReturned == nextNode) {
	                nextNode = lastReturned.prev;
	            }

	           
	            list.unlink(lastReturned);
	            lastReturned = null;
	            // Taking a new snapshot lets this walker continue after its own change, while
	            // other iterators on the list fail.
	            expectedModCount = list.modCount;
	            if(guard != null){
	    			return;
	    		}
	            throw new IllegalStateException();
	        	}catch (ConcurrentModificationException ee){
	        		throw Guard.ListWalker.rethrowCme(ee);
	        	}
	        }
	        @Override
	        public final boolean hasPrevious() {
	        	try{
	        	checkForComodification();

	        	// A null nextNode means the cursor is past the tail, so any non-empty list has a
	        	// previous element.
	        	if(nextNode == null){
	        		 return list.tail != null;
	        	}
	           return nextNode.next != null;
	        	}catch (ConcurrentModificationException ee){
	        		throw Guard.ListWalker.rethrowCme(ee);
	        	}
	        }
	        @Override
	        public final Object previous() {
	        	try{
	        	checkForComodification();

	        	if (nextNode == null) {

	        		nextNode = list.tail;
	        		if(nextNode != null){
	        		lastReturned = nextNode;
	        		cursorIndex--;
	        		return nextNode.value;
	        		}
	        		throw new IllegalStateException();
	        	}
	        		
	        		// The returned node becomes nextNode, so a following next() returns the same
	        		// element again.
	        		if(nextNode.next != null){
	        			nextNode = nextNode.next;
	        			lastReturned = nextNode;
	        			cursorIndex--;
	    	            return nextNode.value;
	        		}
	        	
	            throw new IllegalStateException();
	        	}catch (ConcurrentModificationException ee){
	        		throw Guard.ListWalker.rethrowCme(ee);
	        	}
	        }
	        @Override
	        public final int nextIndex() {
	        	try{
	        	checkForComodification();
	        	     
	            return  cursorIndex;
	        	}catch (ConcurrentModificationException ee){
	        		throw Guard.ListWalker.rethrowCme(ee);
	        	}
	        }
	        @Override
	        public final int previousIndex() {
	        	try{
	            checkForComodification();
	            return  cursorIndex - 1;
	        	}catch (ConcurrentModificationException ee){
	        		throw Guard.ListWalker.rethrowCme(ee);
	        	}
	        }
	        @Override
	        public final void add(Object value) {
	            int[] guard = Guard.getGuard();

	            try{
	            	checkForComodification();

	            	// Inserting before nextNode places the value just ahead of the cursor, and the
	            	// index bump keeps next() on the same element; at the end the value is
	            	// appended.
	            	if(nextNode != null){
	            		list.insertBefore(value, nextNode);
	            		if(guard == null){
	            			list.add(value);
	        			}
	            	} else {
	            		list.add(value);
	            	}
	            	expectedModCount = list.modCount;
	            	cursorIndex++;
	            	lastReturned = null;
	            	
	            } catch (ConcurrentModificationException e) {
					throw Guard.ListWalker.rethrowCme(e);
				}

	        }
	        @Override
	        public final void set(Object value) {
	        	int[] guard = Guard.getGuard();
	        	try{
	        	checkForComodification();

	        	// Valid only after next() or previous() with no add or remove since, as those
	        	// clear lastReturned.
	        	if(lastReturned != null){
	        		lastReturned.setValue(value);
	        		if(guard != null){
	    				return;
	    			}
	        	}
	        	throw new IllegalStateException();
	        	} catch (ConcurrentModificationException e) {
					throw Guard.ListWalker.rethrowCme(e);
				}

	        }

	        private static ConcurrentModificationException rethrowCme(ConcurrentModificationException e){
	            return e;
	        }
	    }
	    /**
	     * Unchecked cursor that holds the current node directly, so unlinkCursor can remove it;
	     * advance follows prev toward the tail, and modCount is never consulted.
	     */
	    static class NodeCursor implements Cursor2 {
	        ListNode current;
	    	private final Guard list;
	        
	        NodeCursor(Guard list) {
	            this.list = list;
	            reset();
	        }
	        @Override
	        public final boolean hasMore() {
	            return current != null;
	        }
	        @Override
	        public final void advance() {
	            current = current.prev;
	        }
	        @Override
	        public final void remove3() {
	        	
	        	// Steps one node back toward the head.
	        	current= current.next;
	        }
	        @Override
	        public final void reset() {
	            current = list.head;
	        }
	        @Override
	        public final void release() {
	            current = list.tail;
	        }
	        @Override
	        public final int position() {
	            // Reports the list's size, not the cursor's index.
	            return list.size;
	        }
	        @Override
	        public final Object current() {
	            return current.value;
	        }
	    }
}
