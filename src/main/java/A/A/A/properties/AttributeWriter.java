package A.A.A.properties;

import javax.annotation.Nonnull;

final class AttributeWriter {

    private AttributeWriter() {
    }

    @Nonnull
    static final GraphMLWriterChain addAttribute(@Nonnull GraphMLWriterChain context, @Nonnull String uri, @Nonnull String value) {
        return context.add(null, uri, null, value);
    }
}
