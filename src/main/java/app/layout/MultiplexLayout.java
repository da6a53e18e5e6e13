/*
 * Chooses, at each layout call, the Layouter to run for a graph by reading LAYOUT_KEY data off its
 * nodes, and falls back to the chained next layouter when no choice is found.
 */
package app.layout;

import app.graph2.Key;
import app.graph2.NodeIterator;
import app.graph2.Reader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MultiplexLayout extends ChainLink {

    @Nonnull
    public static final Key<Layouter> LAYOUT_KEY = new Key<>(Layouter.class, MultiplexLayout.class, "LayoutMultiplexer", "LayoutDpKey");

    public MultiplexLayout() {
        super((Layouter) null);
    }

    @Override
    public void layout(@Nonnull Graph graph) {
        // A null result means nothing is laid out and the graph is left untouched.
        Layouter next = findLayout(graph);
        if (next != null) {
            next.layout(graph);
        }
    }

    @Nullable
    protected Layouter findLayout(@Nonnull Graph graph) {
        boolean trace = Graph.getKey() != null;
        Reader keyReader = graph.getReader(LAYOUT_KEY);
        // With the key set, nodes are scanned in iterator order and the first non-null value wins;
        // for node values null, A, B the result is A.
        if (keyReader != null) {
            NodeIterator iter = graph.nodeIterator();
            while (iter.hasCurrent()) {
                Layouter next = (Layouter) keyReader.read(iter.node());
                // without a control token the first node's value is taken as is
                if (!trace || next != null) {
                    return next;
                }
                iter.next();
            }
        }

        // Reached when the graph has no reader for LAYOUT_KEY, has no nodes, or, with the key set,
        // every node yields null.
        return getNext();
    }
}
