/*
 * Holds constants for shared-reference handling. Plain strings name the attributes and keys. Each
 * typed key carries its value class, a qualified name and a default that applies when a context
 * has no value set.
 */
package A.A.A.properties;

import java.util.function.Predicate;

/**
 * Holds the names and keys used for shared references.
 */
final class SharedReferenceKeys {
  static final String refIdAttribute = "refid";

  static final String keyAttribute = "Key";

  static final String sharedAttribute = "Shared";

  static final String sharedDataAttribute = "SharedData";

  static final String sharedDataKey = "SharedData";

  static final String graphMLReferenceKey = "GraphMLReference";

  static final String threadLocalParseContextKey = "yWorks.GraphML.GraphMLConstants.GraphMLThreadLocalParseContextKey";

  /**
   * Defaults to null. GraphMLSerializer compares it by identity with the item being written. On a
   * match it writes the registered value itself; otherwise it writes the reference registration.
   */
  static final TypedKey<Object> writingReference = new TypedKey<>(Object.class, "yWorks.yFiles.GraphML.Writer.WritingReference", null);

  static final TypedKey<Mode> sharedCurrentObject = new TypedKey<>(Mode.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.SharedCurrentObject", Mode.AUTO);

  static final TypedKey<Boolean> writeSharedReferences = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.WriteSharedReferences", true);

  static final TypedKey<Object> noObjectRegistration = new TypedKey<>(Object.class, "yWorks.yFiles.GraphML.Writer.NoObjectRegistration", null);

  /**
   * The raw Predicate class is cast because a generic class literal cannot be written; the default
   * is null.
   */
  static final TypedKey<Predicate<Object>> shouldConvertUnshared = new TypedKey<>((Class) Predicate.class, "yWorks.yFiles.GraphML.Parser.ShouldConvertUnshared", null);

  // uninstantiated
  private SharedReferenceKeys() {
  }
}
