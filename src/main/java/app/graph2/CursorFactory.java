package app.graph2;

import javax.annotation.Nonnull;

/**
 * Interface to an ordering for nodes.
 */
public interface CursorFactory {

    /**
     * Creates a <code>NodeIterator</code> to iterate over the nodes of the
     * given graph in some prescribed order.
     *
     * @param g the graph.
     * @return the <code>NodeIterator</code>
     */
    @Nonnull
    NodeIterator cursorOf(@Nonnull Graph g);

}
