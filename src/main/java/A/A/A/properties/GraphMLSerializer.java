package A.A.A.properties;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;

/**
 * Serializer implementation for individual part elements of GraphML.
 */
final class GraphMLSerializer extends GraphMLWriterBase {
  private final GraphMLWriterRef converter;

  /**
   * Creates and initializes a new instance of this class with the given inner
   * context and the given converter.
   *
   * @param context the serialization context
   * @param converter the writer converter part
   */
  public GraphMLSerializer(@Nonnull final ViewContext context, @Nonnull final GraphMLWriterRef converter) {
    super(context);
    // Marks this serializer as writing pass 2 with GraphML key scope.
    this.setProperty(WriterProperties.pass, 2);
    this.setProperty(WriterProperties.currentKeyScope, ElementKind2.GRAPHML);

    // Registers the converter so that lookups for PropertyAccessor resolve to it.
    this.putInstance(PropertyAccessor.class, converter);
    this.converter = converter;
  }

  @Override
  public void writeItem(final Type source_type, final ViewContext context, final Object source) throws WriteException {
    final WriteItem registration;
    // Objects that have a registration are written as references and not written inline.
    if ((registration = this.converter.getReference(context, source)) != null) {
      final Object temp0 = source;
      try {
        // When this very object is the reference being written, its registered value is written in
        // full; otherwise only the registration is written.
        if (context.lookupKey(SharedReferenceKeys.writingReference) == temp0) {
          super.writeItem(Object.class, context, registration.getValue());
          return;
        } else {
          getDelegate().writeItem(WriteItem.class, context, registration);
        }
        return;
      } catch (WriteException otherwise) {
        throw wrapException(otherwise);
      }
    }
    try {
      super.writeItem(source_type, context, source);
    } catch (WriteException otherwise) {
      throw wrapException(otherwise);
    }
  }

  private static WriteException wrapException(WriteException otherwise) {
    return otherwise;
  }
}
