package layout.routing;

import app.graph2.Edge;
import app.layout.Graph;

import javax.annotation.Nonnull;

/**
 * Takes note of the edges whose leaf the leaf grouping (EdgeOrderer) moved next to its group node
 * within the group node's layer. A caller of the grouping hands it in; nothing in the library
 * implements it.
 */
interface SegmentRecorder {

    /**
     * Gets the graph being grouped and the edge whose leaf was moved.
     */
    void record(@Nonnull Graph graph, @Nonnull Edge edge);
}
