package layout.routing;

import app.graph2.Edge;
import app.graph2.Reader;
import app.graph2.TypeKey;
import app.layout.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The edges of the original graph that end at a group's content rather than at its border (they
 * are routed into the group, to the recursive endpoint), as a caller may hand them in on the
 * graph under {@link #KEY}. Without it no edge counts as one.
 */
interface PortGroupIndex {

    @Nonnull
    TypeKey<PortGroupIndex> KEY = new TypeKey<>(PortGroupIndex.class, PortGroupIndex.class, "HierarchicLayouter",
            "RecursiveEdgesDpKey");

    /** The index the graph holds, or null. */
    @Nullable
    static PortGroupIndex of(@Nonnull Graph graph) {
        final Reader reader = graph.getReader(KEY);
        // The reader is read with the graph as argument and the result is cast. A reader under KEY
        // must yield a PortGroupIndex.
        return reader == null ? null : (PortGroupIndex) reader.read(graph);
    }

    boolean contains(@Nonnull Edge edge);

    /** Whether the edge grouping leaves these edges to their port groups at all. */
    boolean isActive();
}
