package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keys must be non-null; only the Object overload accepts a null value.
 */
public interface EntryStore {
    
    public void set(@Nonnull Object key, @Nullable Object value);
    
    public void set(@Nonnull Object key, int value);
    
    public void set(@Nonnull Object key, double value);
    
    public void set(@Nonnull Object key, boolean value);

    /** Same as {@link #set(Object, Object)}. */
    public default void put(@Nonnull Object key, @Nullable Object value) {
        set(key, value);
    }

    /** Same as {@link #set(Object, int)}. */
    public default void setInt(@Nonnull Object key, int value) {
        set(key, value);
    }

    /** Same as {@link #set(Object, double)}. */
    public default void setDouble(@Nonnull Object key, double value) {
        set(key, value);
    }

    /** Same as {@link #set(Object, boolean)}. */
    public default void setBoolean(@Nonnull Object key, boolean value) {
        set(key, value);
    }

    /** Same as {@link #set(Object, boolean)}. */
    public default void setFlag(@Nonnull Object key, boolean value) {
        set(key, value);
    }

    /** Same as {@link #set(Object, boolean)}. */
    public default void setBool(@Nonnull Object key, boolean value) {
        set(key, value);
    }

    /** Same as {@link #set(Object, boolean)}. */
    public default void putBool(@Nonnull Object key, boolean value) {
        set(key, value);
    }
}
