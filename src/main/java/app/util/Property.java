package app.util;

/**
 * <p>Provides a pair of callbacks to get/set a single value</p>
 * @param <T> The CONTENT type of the property
 */
@Deprecated
@Marker
public interface Property<T> {

	/**
	 * Stores the value for later reads through getValue.
	 */
	void setValue(final T value);
	
	T getValue();	
}
