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
}
