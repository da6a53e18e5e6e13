/*
 * A fixed, read-only one-element List over the value held by SingleValueBase. Mutators throw
 * UnsupportedOperationException. contains, indexOf and get test the value directly. List iterators
 * and sublists come from a Collections.singletonList holding the same value.
 */
package app.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Stream;

/**
 * <p>ListView of CONTENT-singleton</p>
 *
 * @param <T> The CONTENT type
 */
@Deprecated
@Marker
public final class SingletonList<T> extends SingleValueBase<T> implements List<T>,ListEnumerable<T>,QueryIterable<T> {

	@Override
	public final boolean add(final T e){
		
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final void clear(){
		
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final boolean contains(final Object o){
		
		// Comparison is by reference, so an equal but distinct object reports false.
		return value==o;
	}
	
	public final void copyTo(final T[] buffer,final int arrayIndex){
		
		buffer[arrayIndex]=value;
	}
	
	@Override
	public final boolean remove(final Object o){
		
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final int indexOf(final Object o){
		
		// indexOf and lastIndexOf use == as contains does. An equal but distinct object gives -1.
		return o==value?0:-1;
	}
	
	@Override
	public int lastIndexOf(final Object o){
		
		return o==value?0:-1;
	}
	
	@Override
	public ListIterator<T> listIterator() {

		// The iterator comes from Collections.singletonList, whose set, add and remove throw
		// UnsupportedOperationException.
		return singleton.listIterator();
	}

	@Override
	public ListIterator<T> listIterator(final int index) {
			
		return singleton.listIterator(index);
	}
	
	@Override
	public List<T> subList(final int fromIndex,final int toIndex){
		
		// Bounds are checked by the singleton list: subList(0,1) is the whole list, (0,0) is
		// empty, and (1,2) throws IndexOutOfBoundsException.
		return singleton.subList(fromIndex, toIndex);
	}
	
	@Override
	public final void add(final int index,final T element){
		
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final T remove(final int index){
		
		throw new UnsupportedOperationException();
	}
	
	@Override
	public T get(final int index){
		
		// Only index 0 is valid. Any other index, including a negative one, throws
		// IllegalArgumentException.
		if(index==0){
			
			return value;
		}
	
		throw new IllegalArgumentException();
	}
	
	@Override
	public T set(final int index,final T element){
		
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final boolean containsAll(final Collection<?> c){
		
		return CollectionUtils.containsAll(this,c);
	}
	
	@Override
	public final boolean removeAll(final Collection<?> c){
		
		return CollectionUtils.removeAll(this, c);
	}
	
	@Override
	public final boolean retainAll(final Collection<?> c){
		
		return CollectionUtils.retainAll(this, c);
	}
	
	@Override
	public final boolean addAll(final Collection<? extends T> c){
		
		return CollectionUtils.addAll(this, c);
	}
	
	@Override
	public boolean addAll(final int index,final Collection<? extends T> c) {

		throw new UnsupportedOperationException();
	}
	
	@Override
	public final boolean isEmpty(){
		
		return size()<=0;
	}
	
	@Override
	public final Object[] toArray() {

		return CollectionUtils.toArray(iterator2(), size());
	}

	@Override
	public final<E> E[] toArray(final E[] arr) {

		return CollectionUtils.toTypedArray(iterator2(), size(), arr);
	}

	@Override
	public Iterator<T> iterator() {

		// iterator wraps iterator2 from the base class, not the singleton list used by
		// listIterator.
		return Views.asIterator(iterator2());
	}
	
	public SingletonList(final T value) {

		super(value);
		
		// The singleton list is built from the same value passed to the base class, so both views
		// hold the same element.
		this.singleton=Collections.singletonList(value);
	}
	
	private List<T> singleton;

	@Override
	public Stream<T> stream() {

		return Stream.of(value);
	}

	@Override
	public Stream<T> parallelStream() {

		return Stream.of(value);
	}
}
