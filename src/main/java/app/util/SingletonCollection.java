/*
 * A fixed, read-only one-element Collection over the value held by SingleValueBase. Mutators throw
 * UnsupportedOperationException. Queries test the value directly, while the bulk and array
 * operations hand this collection to CollectionUtils.
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * <p>Represents exactly one value</p>
 *
 * @param <T> The type of the singleton
 */
@Deprecated
@Marker
public final class SingletonCollection<T> extends SingleValueBase<T> implements Collection<T>,QueryIterable<T> {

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
		
		// contains compares by reference, so an equal but distinct object reports false.
		return value==o;
	}
	
	@Override
	public Iterator<T> iterator() {

		return Views.asIterator(iterator2());
	}
	
	public final void copyTo(final T[] buffer, final int arrayIndex){
		
		// Only one slot is written, and arrayIndex must be a valid index of buffer.
		buffer[arrayIndex]=value;
	}
	
	@Override
	public final boolean remove(final Object o){
		
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final boolean containsAll(final Collection<?> c){
		
		return CollectionUtils.containsAll(this,c);
	}
	
	@Override
	public final boolean removeAll(final Collection<?> c){
		
		return CollectionUtils.removeAll(this,c);
	}
	
	@Override
	public final boolean retainAll(final Collection<?> c){
		
		return CollectionUtils.retainAll(this,c);
	}
	
	@Override
	public final boolean addAll(final Collection<? extends T> c){
		
		return CollectionUtils.addAll(this,c);
	}
	
	@Override
	public final boolean isEmpty(){
		
		// The result follows whatever size SingleValueBase reports.
		return size()<=0;
	}
	
	@Override
	public final Object[] toArray(){
		
		return CollectionUtils.toArray(iterator2(),size());
	}
	
	@Override
	public final<E> E[] toArray(final E[] a){
		
		return CollectionUtils.toTypedArray(iterator2(),size(),a);
	}
	
	public SingletonCollection(final T value) {
		
		super(value);
	}

	@Override
	public Stream<T> stream() {

		return Stream.of(value);
	}

	@Override
	public Stream<T> parallelStream() {

		// This returns the same single-element stream as stream; with one element there is nothing
		// to split.
		return Stream.of(value);
	}
}
