/*
 * Typed key that hands the value type, optional qualifier type, qualifier and, in the second
 * constructor, a description to TypeKey, and also keeps the value type in its own final field.
 */
package app.graph2;

import javax.annotation.Nullable;

import app.util.Marker;

@Deprecated
@Marker
public final class ClassValueKey<TValue>
   extends TypeKey<TValue> {
   private final Class<TValue> valueClass;

   public ClassValueKey(Class<TValue> valueType, @Nullable Class qualifierType, @Nullable String qualifier) {
      super(valueType, qualifierType, qualifier);
      this.valueClass = valueType;
   }

   @Deprecated
   @Marker
   public ClassValueKey(Class<TValue> valueType, @Nullable Class qualifierType, String qualifier, @Nullable String description) {
      super(valueType, qualifierType, qualifier, description);
      this.valueClass = valueType;
   }
}
