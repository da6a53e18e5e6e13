package layout.routing;

import app.graph2.Guard;
import app.graph2.Reader;
import app.graph2.TypeKey;
import app.layout.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A step that the barycenter sequencer runs on each layer it has ordered, and on all layers at
 * the end, to move nodes into the places an extra cost asks for. The graph hands it in under
 * {@link #KEY}.
 */
interface Guide {

    /**
     * The graph hands in the step under this key; of casts what it reads, so an object of another
     * type under the key throws.
     */
    @Nonnull
    TypeKey<Guide> KEY = new TypeKey<>(Guide.class, Guide.class, "DefaultLayerSequencer", "ExtraCostDpKey");

    /** The step the graph holds, or null. */
    @Nullable
    static Guide of(@Nonnull Graph graph) {
        final Reader reader = graph.getReader(KEY);
        return reader == null ? null : (Guide) reader.read(graph);
    }

    /** Moves nodes of one ordered layer; the positions are in <code>order</code>. */
    void apply(@Nonnull Guard layer, @Nonnull int[] order, @Nonnull Lookup lookup);

    /** Moves nodes of all layers. */
    void applyAll(@Nonnull Lookup lookup, @Nonnull int[] order, @Nonnull Guard[] layers);
}
