package app.graph.cluster;

import app.graph2.Key;
import app.graph2.Reader;
import app.layout.Graph;
import app.layout.Keys;

import javax.annotation.Nonnull;

/**
 * The layout {@link OrthogonalLayout} hands graphs with marked (directed) edges or edge hints
 * (port constraints at an edge's ends) to. It lays them out with the orthogonal layout's own
 * stages, the marks and hints taken off the graph for the run and put back after it: the marked
 * edges and the hinted ends are routed like any other.
 */
public class ElementUtil extends OrthogonalLayout {

    /** Edge data marking the directed edges, as {@link OrthogonalLayout#DIRECTED_EDGE_DP_KEY}. */
    @Nonnull
    public static final Key<Boolean> MARKED_EDGE_KEY = OrthogonalLayout.DIRECTED_EDGE_DP_KEY;

    @Override
    public void doLayout(@Nonnull final Graph graph) {
        // The keys whose providers are taken off for the run and put back after it.
        final Object[] keys = {MARKED_EDGE_KEY, Keys.SOURCE_PORT_CONSTRAINT_KEY, Keys.TARGET_PORT_CONSTRAINT_KEY};
        final Reader[] kept = new Reader[keys.length];
        for (int i = 0; i < keys.length; i++) {
            kept[i] = graph.getDataProvider(keys[i]);
            graph.removeDataProvider(keys[i]);
        }
        // The finally block puts the providers back even when the layout throws. A key that had no
        // provider gets none back, because null providers are skipped.
        try {
            super.doLayout(graph);
        } finally {
            for (int i = 0; i < keys.length; i++) {
                if (kept[i] != null) {
                    graph.addDataProvider(keys[i], kept[i]);
                }
            }
        }
    }
}
