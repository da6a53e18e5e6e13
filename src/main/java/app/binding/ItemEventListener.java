package app.binding;

import app.util.Marker;

/** Handler that receives three values. */
@Marker
@Deprecated
@FunctionalInterface
public interface ItemEventListener<T1, T2, T3>
{
	/**
	 * The three values are passed in the order the caller gives them.
	 */
	void accept( T1 t1, T2 t2, T3 t3 );
}
