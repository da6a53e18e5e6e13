package app.cache.index;

import javax.annotation.Nullable;

/**
 * Associates a value with a span.
 */
public interface Binding {

    /**
     * Get the associated value.
     *
     * @return the value, or null
     */
    @Nullable Object getValue();

}
