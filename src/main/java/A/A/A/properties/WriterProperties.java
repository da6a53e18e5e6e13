package A.A.A.properties;

import app.binding.Component2;
import app.binding.GraphElementType;
import app.binding.Binding;
import app.binding.SelectionMode;

import java.net.URI;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Contains the keys of the properties that are used for persistence purposes.
 */
public final class WriterProperties {
  /**
   * Specifies which elements must not have user tags.
   */
  @Nonnull
  public static final TypedKey<GraphElementType> disableUserTags = new TypedKey<>(GraphElementType.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.DisableUserTags", GraphElementType.NONE);

  /**
   * Specifies which elements must not have style information.
   */
  @Nonnull
  public static final TypedKey<GraphElementType> disableStyles = new TypedKey<>(GraphElementType.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.DisableStyles", GraphElementType.NONE);

  /**
   * Specifies which elements must not have item information.
   */
  @Nonnull
  public static final TypedKey<GraphElementType> disableItems = new TypedKey<>(GraphElementType.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.DisableItems", GraphElementType.NONE);

  /**
   * Specifies which elements must not have geometry information.
   */
  @Nonnull
  public static final TypedKey<GraphElementType> disableGeometry = new TypedKey<>(GraphElementType.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.DisableGeometry", GraphElementType.NONE);

  /**
   * Specifies whether user tags must not be written to the stripe.
   */
  @Nonnull
  public static final TypedKey<SelectionMode> disableStripeUserTags = new TypedKey<>(SelectionMode.class, "yworks.yFiles.GraphML.Writer.SerializationProperties.DisableStripeUserTags", SelectionMode.NONE);

  /**
   * Specifies whether styles must not be written to the stripe.
   */
  @Nonnull
  public static final TypedKey<SelectionMode> disableStripeStyles = new TypedKey<>(SelectionMode.class, "yworks.yFiles.GraphML.Writer.SerializationProperties.DisableStripeStyles", SelectionMode.NONE);

  /**
   * Specifies whether labels must not be written to the stripe.
   */
  @Nonnull
  public static final TypedKey<SelectionMode> disableStripeLabels = new TypedKey<>(SelectionMode.class, "yworks.yFiles.GraphML.Writer.SerializationProperties.DisableStripeLabels", SelectionMode.NONE);

  /**
   * Specifies whether graph persistence information must not be written.
   */
  @Nonnull
  public static final TypedKey<Boolean> disableGraphSettings = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.DisableGraphSettings", false);

  /**
   * Specifies whether the case of property names is ignored when names are looked up.
   */
  @Nonnull
  public static final TypedKey<Boolean> ignorePropertyCase = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.IgnorePropertyCase", false);

  /**
   * Specifies whether the output is indented during serialization.
   */
  @Nonnull
  public static final TypedKey<Boolean> indentOutput = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.IndentOutput", true);

  /**
   * Key for an ObjectPair of wrapped objects; its default is a pair whose two members are both
   * null.
   */
  static final TypedKey<ObjectPair> wrappedObject = new TypedKey<>(ObjectPair.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.WrappedObject", new ObjectPair());

  /**
   * Holds the object that is currently being serialized.
   */
  static final TypedKey<Object> currentSerializedItem = new TypedKey<>(Object.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.CurrentSerializedItem", null);

  /**
   * Holds the key declaration scope of the currently being serialized item.
   */
  @Nonnull
  public static final TypedKey<ElementKind2> currentKeyScope = new TypedKey<>(ElementKind2.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.CurrentKeyScope", ElementKind2.ALL);

  /**
   * Holds the edge object that is represented by the element that is being serialized.
   */
  @Nonnull
  public static final TypedKey<Component2> representedEdge = new TypedKey<>(Component2.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.RepresentedEdge", null);

  /**
   * Forces the serializer to always write an enclosing tag when writing a subobject.
   */
  static final TypedKey<Boolean> forceEnclosingTag = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.ForceEnclosingTag", false);

  /**
   * If set to <code>true</code>, default node styles are written.
   */
  @Nonnull
  public static final TypedKey<Boolean> writeNodeStyleDefault = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.WriteNodeStyleDefault", false);

  /**
   * If set to <code>true</code>, default edge styles are written.
   */
  @Nonnull
  public static final TypedKey<Boolean> writeEdgeStyleDefault = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.WriteEdgeStyleDefault", false);

  /**
   * If set to <code>true</code>, default port styles are written.
   */
  @Nonnull
  public static final TypedKey<Boolean> writePortStyleDefault = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.WritePortStyleDefault", true);

  /**
   * If set to <code>true</code>, defaults are written for the stripe.
   */
  @Nonnull
  public static final TypedKey<Boolean> writeStripeDefaults = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.WriteStripeDefaults", true);

  /**
   * If set, decides for which labels the size is written.
   */
  @Nonnull
  public static final TypedKey<Predicate<Binding>> writeLabelSizePredicate = new TypedKey<>((Class) Predicate.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.WriteLabelSizePredicate", null);

  /**
   * If set to <code>true</code>, label sizes are parsed.
   */
  @Nonnull
  public static final TypedKey<Boolean> parseLabelSize = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.ParseLabelSize", true);

  /**
   * The base URI against which relative resource references are resolved.
   */
  @Nonnull
  public static final TypedKey<URI> baseUri = new TypedKey<>(URI.class, "yWorks.yFiles.GraphML.BaseUri", null);

  /**
   * If <code>true</code>, relative resource references are rewritten.
   */
  @Nonnull
  public static final TypedKey<Boolean> rewriteRelativeResourceUris = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.RewriteRelativeResourceUris", true);

  /**
   * If <code>true</code>, XAML deserialization errors will be ignored.
   */
  @Nonnull
  public static final TypedKey<Boolean> ignoreXamlDeserializationErrors = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Xaml.XamlDeserializer.IgnoreXamlDeserializationErrors", false);

  // the current writer pass.
  static final TypedKey<Integer> pass = new TypedKey<>(Integer.class, "yWorks.yFiles.GraphML.Writer.Pass", 0);

  /**
   * Optional comment for the top of the written document; it is absent by default.
   */
  static final TypedKey<String> headerComment = new TypedKey<>(String.class, "yWorks.yFiles.GraphML.Writer.HeaderComment", null);

  // the namespaces that are written at the top-level element: by default GraphML's, as the default namespace.
  static final TypedKey<Map<String, String>> toplevelNamespaces = new TypedKey<>((Class) Map.class, "yWorks.yFiles.GraphML.Writer.ToplevelNamespaces", java.util.Collections.singletonMap("http://graphml.graphdrawing.org/xmlns", ""));

  /**
   * Map of namespaces to schema locations; it is null unless set.
   */
  static final TypedKey<Map<String, String>> schemaLocations = new TypedKey<>((Class) Map.class, "yWorks.yFiles.GraphML.Writer.SchemaLocations", null);

  /**
   * Schema locations are written only when this is set to true; the default is false.
   */
  static final TypedKey<Boolean> writeSchemaLocations = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.WriteSchemaLocations", false);

  /**
   * The id of the current graph used by the parser.
   */
  static final TypedKey<String> graphId = new TypedKey<>(String.class, "yWorks.yFiles.GraphML.Parser.GraphId", null);

  /**
   * Defines whether external references should be cached.
   */
  @Nonnull
  public static final TypedKey<Boolean> cacheExternalReferences = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.CacheExternalReferences", true);

  /**
   * Defines whether XAML primitives are written in element syntax.
   */
  static final TypedKey<Boolean> inPrimitivesElementSyntax = new TypedKey<>(Boolean.class, "yWorks.yFiles.GraphML.Writer.XamlSerializer.InPrimitivesElementSyntax", false);

  // factory that creates the contexts used to serialize default values.
  @Nonnull
  static final TypedKey<SerializerFactory> defaultValueSerializerFactory = new TypedKey<>(SerializerFactory.class, "yWorks.yFiles.GraphML.DefaultValueSerializerFactory", null);

  /**
   * The maximum depth of resource dependencies to follow when rewriting relative resource references.
   * @see #rewriteRelativeResourceUris
   */
  public static final TypedKey<Integer> rewriteRelativeResourceUrisMaxDepth = new TypedKey<>(Integer.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.RewriteRelativeResourceUrisMaxDepth", null);

  // uninstantiated
  private WriterProperties() {
  }

  /**
   * Immutable pair of two objects that may be null. Equality and the hash code are based on both
   * members, in order.
   */
  static final class ObjectPair implements Cloneable {
    private final Object first;
    private final Object second;

    public ObjectPair() {
      this.first = null;
      this.second = null;
    }

    /**
     * Returns the first member, which is null when the no-argument constructor built this pair.
     */
    final Object getFirst() {
      return first;
    }

    final Object getSecond() {
      return second;
    }

    /**
     * Stores both members as given; either one may be null.
     */
    public ObjectPair(final Object first, final Object second) {
      this.first = first;
      this.second = second;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (!(obj instanceof ObjectPair)) {
        return false;
      }
      final ObjectPair other = (ObjectPair) obj;
      // Members are equal when they are the same reference or equal by equals(). Two null members
      // count as equal.
      return (this.first == other.first || this.first != null && this.first.equals(other.first))
              && (this.second == other.second || this.second != null && this.second.equals(other.second));
    }

    @Override
    public int hashCode() {
      // When both members are null the hash is 0. Example: hashes 2 and 5 give 2*31+5 = 67.
      return (this.first != null ? this.first.hashCode() : 0) * 31 + (this.second != null ? this.second.hashCode() : 0);
    }

    @Override
    public ObjectPair clone() {
      try {
        // A shallow clone is enough, since the fields are final and the members are shared, not
        // copied.
        return (ObjectPair) super.clone();
      } catch (CloneNotSupportedException e) {
        // Reaching this line means the class cannot be cloned, which breaks the contract of this
        // pair.
        throw new InternalError();
      }
    }
  }
}
