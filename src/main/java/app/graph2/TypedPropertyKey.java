/*
 * Property key that hands its value class, optional context class and name to TypeKey and stores
 * the value class locally as well; its deprecated constructor also passes a description to the
 * superclass.
 */
package app.graph2;

import app.util.Marker;
import javax.annotation.Nullable;

public class TypedPropertyKey<TValue> extends TypeKey<TValue> {
   private final Class<TValue> valueType;

   public TypedPropertyKey(Class<TValue> type, @Nullable Class context, @Nullable String name) {
      super(type, context, name);
      this.valueType = type;
   }

   @Marker
   @Deprecated
   public TypedPropertyKey(Class<TValue> type, @Nullable Class context, String name, @Nullable String description) {
      super(type, context, name, description);
      this.valueType = type;
   }
}
