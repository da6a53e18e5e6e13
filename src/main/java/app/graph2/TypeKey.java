package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A typed key for the data of a graph (the key of {@link Graph#addDataProvider} and of the maps):
 * the type of its values, the class that declares it and its name. Keys are equal only to
 * themselves.
 */
public class TypeKey<TValue> {
  /**
   * equals and hashCode are not overridden, so two keys with equal fields are still different
   * keys. Share one instance.
   */
  private final Class<TValue> valueType;
  @Nullable
  private final Class declaringClass;
  @Nullable
  private final String name;
  @Nullable
  private final String description;

  public TypeKey(@Nonnull Class<TValue> valueType, @Nullable Class declaringClass,
      @Nullable String name) {
    this(valueType, declaringClass, name, null);
  }

  public TypeKey(@Nonnull Class<TValue> valueType, @Nullable Class declaringClass,
      @Nullable String name, @Nullable String description) {
    this.valueType = valueType;
    this.declaringClass = declaringClass;
    this.name = name;
    this.description = description;
  }

  @Nonnull
  public final Class<TValue> getValueType() {
    return valueType;
  }

  @Nullable
  public final Class getDeclaringClass() {
    return declaringClass;
  }

  @Nullable
  public final String getName() {
    return name;
  }

  @Nullable
  public final String getDescription() {
    return description;
  }

  @Override
  @Nonnull
  public String toString() {
    // For example, class Foo, a null name and description "x" give "Foo.key (x)".
    return (declaringClass != null ? declaringClass.getSimpleName() + "." : "")
        + (name != null ? name : "key") + (description != null ? " (" + description + ")" : "");
  }
}
