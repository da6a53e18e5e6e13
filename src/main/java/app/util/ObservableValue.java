/*
 * Holds one value that starts unset; getValue throws until setValue has run once. setValue sends
 * listeners a "HasValue" event on the first assignment and a "Value" event whenever the new value
 * differs by Objects.equals.
 */
package app.util;

import app.util.ChangeListener.ListenerChain;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ObservableValue<T> {
	
	private T value;
	private boolean hasValue;
	
	@Nullable
	public final T getValue() {
		
		if(!hasValue()){
			
			throw new IllegalStateException("Value may not be queried before a value has been determined.");
		}
		
		return value;
	}
	private final void storeValue(@Nullable final T value){
		this.value=value;
	}
	
	public final boolean hasValue() {
		
		return hasValue;
	}
	
	public final void setValue(@Nullable final T value) {
		
        // changed is worked out before storing. For example, setValue(null) on a fresh instance
        // compares null with null, so only HasValue fires.
        final boolean changed = !Objects.equals(this.value,value);
        storeValue(value);
        
        if(!hasValue){
        	
        	hasValue=true;
        	
        	if(listeners!=null){
        		
        		// HasValue fires before Value, so listeners that receive Value already see
        		// hasValue as true.
        		listeners.onChanged(this, new ContentRectEventArgs("HasValue"));			
        	}
        }
        
        if (changed && listeners != null) {

            listeners.onChanged(this, new ContentRectEventArgs("Value"));
        }
    }
	
	public final void addListener(@Nonnull final ChangeListener<ContentRectEventArgs> listener){
		
		listeners=ArrayUtil.add(listeners, ListenerChain.of(listener));	
	}
	
	public final void removeListener(@Nonnull final ChangeListener<ContentRectEventArgs> listener){
		
		listeners = ArrayUtil.remove(listeners, ListenerChain.of(listener));
	}

	private ListenerChain<ContentRectEventArgs> listeners;
}
