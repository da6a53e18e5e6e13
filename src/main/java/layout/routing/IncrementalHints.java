package layout.routing;

import app.graph2.TypeKey;

import javax.annotation.Nonnull;

/**
 * Keys of the incremental layering.
 */
final class IncrementalHints {

    private IncrementalHints() {
    }

    /**
     * True for each node that an incremental layerer inserts into the given layering; the other
     * nodes keep their layers.
     */
    @Nonnull
    static final TypeKey<Boolean> INCREMENTAL_NODES_KEY = new TypeKey<>(
            Boolean.class, IncrementalHints.class, "HierarchicLayouter", "IncrementalNodesDpKey");
}
