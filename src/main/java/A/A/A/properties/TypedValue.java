package A.A.A.properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class TypedValue {
  // the raw value that must be converted.
  private final Object value;

  // a default value.
  private final Object defaultValue;

  // the type of the raw value.
  private final Class valueType;

  /**
   * Not final, unlike the other fields, though no setter is shown.
   */
  private Class targetType;

  // initializes a new instance of this class with a raw string value and a default value.
  public TypedValue(@Nonnull String value, @Nullable Object defaultValue) {
    // A raw string value whose target type is left as Object.
    this(value, String.class, defaultValue, Object.class);
  }

  /**
   * The value types are not checked; valueType is taken on trust to describe the value.
   */
  public TypedValue(@Nonnull Object value, Class valueType, @Nullable Object defaultValue, Class targetType) {
    this.value = value;
    this.valueType = valueType;
    this.targetType = targetType;
    this.defaultValue = defaultValue;
  }

  // gets the default value.
  @Nonnull
  public final Object getDefaultValue() {
    return this.defaultValue;
  }

  // gets the type that this value must be converted to.
  public final Class getTargetType() {
    return this.targetType;
  }

  // gets the raw value that must be converted.
  @Nullable
  public final Object getValue() {
    return this.value;
  }

  // gets the type of the original value.
  public final Class getValueType() {
    return valueType;
  }
}
