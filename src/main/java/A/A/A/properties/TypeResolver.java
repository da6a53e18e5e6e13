package A.A.A.properties;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Classes implementing this interface resolve type names in two directions.
 */
public interface TypeResolver {
  /**
   * Provides access to a type via a type name.
   * @param context The serialization context.
   * @param qualifiedName The name for which to request the class.
   * @return The <code>Class</code> for the type name or null if none exists.
   */
  @Nullable
  Class resolveClass(@Nonnull SerializationContext context, @Nonnull QualifiedName qualifiedName);

  /**
   * Provides access to a namespace-qualified name which represents the specified type.
   * @param context The view context.
   * @param type The type to resolve.
   * @return The name for the specified type.
   */
  @Nonnull
  QualifiedName resolveType(@Nonnull ViewContext context, @Nonnull Type type);
}
