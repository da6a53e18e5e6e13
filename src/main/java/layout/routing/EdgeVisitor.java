package layout.routing;

import app.layout.Graph;

import javax.annotation.Nonnull;

/**
 * Callback that receives a graph, an edge section and the edge layout lookup.
 */
public interface EdgeVisitor {


    /**
     * Visits a single edge section.
     *
     * @param  graph       the graph
     * @param  edge        the edge section
     * @param  edgeLayout  the edge layout lookup
     */
    void visit(final @Nonnull Graph graph,
               final @Nonnull EdgeSection edge,
               final @Nonnull Lookup edgeLayout);
}
