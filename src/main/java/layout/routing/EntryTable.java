/*
 * Declares a keyed table of object entries with read, reset, put, add, remove and
 * containment-check operations.
 */
package layout.routing;

import javax.annotation.Nonnull;

public interface EntryTable {
   @Nonnull
   Object read();

   void reset();

   void putEntry(@Nonnull Object newKey, @Nonnull Object newValue);

   void addEntry(@Nonnull Object key, @Nonnull Object value);

   void removeEntry(@Nonnull Object key);

   void containsEntry(@Nonnull Object key);
}
