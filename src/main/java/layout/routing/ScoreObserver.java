package layout.routing;

import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Reader;
import app.graph2.TypeKey;
import app.layout.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A check of the groups whose bounds the barycenter sequencer must keep: it tells which group
 * nodes it watches and restores their bounds in a layer after an ordering. The graph hands it in
 * under {@link #KEY}.
 */
interface ScoreObserver {

    /**
     * The graph must register a reader under this key for of() to find a check.
     */
    @Nonnull
    TypeKey<ScoreObserver> KEY = new TypeKey<>(ScoreObserver.class, ScoreObserver.class, "DefaultLayerSequencer", "GroupBoundsDpKey");

    /** The check the graph holds, or null. */
    @Nullable
    static ScoreObserver of(@Nonnull Graph graph) {
        // Null when the graph has no reader for the key; whatever the reader gives is cast, so it
        // must be a ScoreObserver.
        final Reader reader = graph.getReader(KEY);
        return reader == null ? null : (ScoreObserver) reader.read(graph);
    }

    /** True when the bounds of the given group node are kept. */
    boolean accepts(Node2 group);

    /** Restores the bounds in one layer; the positions are in <code>order</code>. */
    void check(@Nonnull Guard layer, @Nonnull int[] order, int layerIndex);

    /** Restores the bounds in all layers. */
    void update(@Nonnull Guard[] layers, @Nonnull int[] order);
}
