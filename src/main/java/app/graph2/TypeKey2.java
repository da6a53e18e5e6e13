/*
 * Typed key that passes the value class, an optional context class and a name to TypeKey, and also
 * keeps the value class in its own field; the deprecated constructor additionally forwards a
 * description.
 */
package app.graph2;

import app.util.Marker;
import javax.annotation.Nullable;

public class TypeKey2<TValue> extends TypeKey<TValue> {
   private final Class<TValue> valueType;

   public TypeKey2(Class<TValue> type, @Nullable Class context, @Nullable String name) {
      super(type, context, name);
      this.valueType = type;
   }

   @Marker
   @Deprecated
   public TypeKey2(Class<TValue> type, @Nullable Class context, String name, @Nullable String description) {
      super(type, context, name, description);
      this.valueType = type;
   }
}
