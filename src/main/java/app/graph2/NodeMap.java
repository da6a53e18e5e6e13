/*
 * Node-keyed store that joins Reader, EntryStore and AttributeMap. It redeclares their object,
 * boolean, double and int set/read pairs, so one map type offers each of them with nullable keys.
 */
package app.graph2;

import javax.annotation.Nullable;

public interface NodeMap extends Reader, EntryStore, AttributeMap {
   @Override
   void set(@Nullable Object key, @Nullable Object value);

   @Override
   @Nullable
   Object read(@Nullable Object key);

   @Override
   void set(@Nullable Object key, boolean value);

   @Override
   boolean readBoolean(@Nullable Object key);

   @Override
   void set(@Nullable Object key, double value);

   @Override
   double readDouble(@Nullable Object key);

   @Override
   void set(@Nullable Object key, int value);

   @Override
   int readInt(@Nullable Object key);
}
