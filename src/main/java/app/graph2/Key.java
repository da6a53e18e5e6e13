/*
 * Typed key that passes its arguments on to TypeKey and also keeps the value class in its own
 * field.
 */
package app.graph2;

import app.util.Marker;

import javax.annotation.Nullable;

public class Key<TValue> extends TypeKey<TValue> {
  private final Class<TValue> valueClass;

  public Key(Class<TValue> valueClass, @Nullable Class aliasType, @Nullable String pkColumn) {
    super(valueClass, aliasType, pkColumn);
    this.valueClass = valueClass;
  }

  /**
   * Variant that also passes aliasScopeTable to TypeKey.
   */
  @Deprecated
  @Marker
  public Key(Class<TValue> valueClass, @Nullable Class aliasType, String aliasScopeTable,
             @Nullable String pkColumn) {
    super(valueClass, aliasType, aliasScopeTable, pkColumn);
    this.valueClass = valueClass;
  }

}
