package A.A.A.C.L.penalty;

import app.graph2.Edge;

import javax.annotation.Nonnull;

/**
 * What the routing keeps of an edge: the edge and the entries of its two end nodes.
 */
class EdgeEntry {

    private final Edge edge;
    private final NodeEntry source;
    private final NodeEntry target;
    private final Engine engine;

    /**
     * The fields are final, so an entry keeps the edge, node entries and engine it was built with.
     */
    EdgeEntry(@Nonnull Edge edge, @Nonnull NodeEntry source, @Nonnull NodeEntry target,
              @Nonnull Engine engine) {
        this.edge = edge;
        this.source = source;
        this.target = target;
        this.engine = engine;
    }
}
