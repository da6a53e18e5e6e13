package layout.routing;

import app.graph2.Accessors;
import app.graph2.Reader;
import app.layout.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What the layering of one group level hands to its phases: the grid snapper and the layout's
 * context, bound on the graph from begin to end; end puts back what the graph held before.
 */
final class LayoutSession {

    private final GridSnapper snapper;
    private final LayoutOptions2 options;
    private Reader previousSnapper;
    private Reader previousContext;

    LayoutSession(@Nullable GridSnapper snapper, @Nonnull LayoutOptions2 options) {
        this.snapper = snapper;
        this.options = options;
    }

    /**
     * Call begin and end in pairs. A second begin before end overwrites the recorded readers, and
     * end can then restore only the ones seen by that second begin.
     */
    void begin(@Nonnull Graph graph) {
        previousSnapper = graph.getReader(LayoutConstants.GRID_SNAPPER_KEY);
        previousContext = graph.getReader(LayoutOptions2.CONTEXT_KEY);
        graph.setReader(LayoutConstants.GRID_SNAPPER_KEY, Accessors.constant(snapper));
        graph.setReader(LayoutOptions2.CONTEXT_KEY, Accessors.constant(options));
    }

    void end(@Nonnull Graph graph) {
        restore(graph, LayoutConstants.GRID_SNAPPER_KEY, previousSnapper);
        restore(graph, LayoutOptions2.CONTEXT_KEY, previousContext);
    }

    /**
     * A key that held no reader before begin is removed. Leaving this session's snapper or options
     * bound would let them outlive the session.
     */
    private static void restore(Graph graph, Object key, Reader previous) {
        if (previous != null) {
            graph.setReader(key, previous);
        } else {
            graph.removeReader(key);
        }
    }
}
