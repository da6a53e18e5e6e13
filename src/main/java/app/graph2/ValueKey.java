package app.graph2;

import javax.annotation.Nullable;

import app.util.Marker;

/**
 * A ValueKey is a logical name for values of the given type.
 */
public class ValueKey<TValue> extends TypeKey<TValue> {
  private final Class<TValue> valueClass;

/**
 * creates a new ValueKey
 * @param type denotes the type of the referenced object
 * @param keyObject may be null
 * @param name is the name of this key
 */
  public ValueKey(Class<TValue> type, @Nullable Class keyObject, @Nullable String name) {
    // valueClass repeats the type handed to the superclass so this class can keep its own copy.
    super(type, keyObject, name);
    valueClass = type;
  }

  /**
   * 
   * @deprecated
   * @param type
   * @param keyObject
   * @param name
   * @param name_obsolet 
   */
  @Deprecated
  @Marker
  public ValueKey(Class<TValue> type, @Nullable Class keyObject, String name, @Nullable String name_obsolet) {
    // The extra name is passed on unchanged; valueClass is set the same as in the main
    // constructor.
    super(type, keyObject, name, name_obsolet);
    valueClass = type;
  }
}
