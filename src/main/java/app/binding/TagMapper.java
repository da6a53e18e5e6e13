package app.binding;

import javax.annotation.Nonnull;

/**
 * What a mapper registry records about a registered mapper: the types of its keys and values.
 */
public final class TagMapper {
  /**
   * Raw types; TagMapper checks nothing about keys or values against them.
   */
  private final Class keyType;
  private final Class valueType;

  public TagMapper(@Nonnull Class keyType, @Nonnull Class valueType) {
    this.keyType = keyType;
    this.valueType = valueType;
  }

  /**
   * The description of the given mapper, registered for keys and values of the given types.
   */
  static <K, V> TagMapper create(Class<K> keyType, Class<V> valueType, KeyValueAccess<K, V> mapper) {
    // The mapper itself is not kept; only the two types are recorded.
    return new TagMapper(keyType, valueType);
  }

  @Nonnull
  public final Class getKeyType() {
    return keyType;
  }

  @Nonnull
  public final Class getValueType() {
    return valueType;
  }
}
