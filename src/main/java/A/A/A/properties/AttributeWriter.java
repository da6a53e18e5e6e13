/*
 * Writes one namespaced attribute to a GraphML writer chain from a URI and a value, passing null
 * for the other two arguments.
 */
package A.A.A.properties;

import javax.annotation.Nonnull;

final class AttributeWriter {

    private AttributeWriter() {
    }

    @Nonnull
    static final GraphMLWriterChain write(@Nonnull GraphMLWriterChain context, @Nonnull String uri, @Nonnull String value) {
        return context.writeQualifiedAttribute(null, uri, null, value);
    }
}
