package layout.routing;

import app.graph2.Guard;
import app.graph2.Node2;
import app.layout.Graph;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * The sequence constraints of a layering as the sequencing phases ask them: whether putting one
 * node of a layer in front of another goes against a constraint the user gave.
 */
interface CrossingRule {

    /**
     * Returns true when a constraint keeps {@code after} behind {@code before}, so that
     * {@code after} must not move in front of it.
     */
    boolean isViolated(@Nonnull Graph graph, @Nonnull Node2 after, @Nonnull Node2 before);

    /** Returns true when a constraint orders the node against another node of its layer. */
    boolean matches(@Nonnull Graph graph, @Nonnull Node2 node);

    /**
     * Reads the constraints for a sequencing of the layering the graph holds under
     * {@link LayoutConstants#LAYERING_KEY}.
     */
    void prepare(@Nonnull Graph graph, @Nonnull Lookup lookup, boolean incremental);

    /**
     * Gives each node the first position (<code>starts</code>) and the number of positions
     * (<code>widths</code>) in its layer that the constraints leave it, by node index.
     */
    void assignBounds(@Nonnull Graph graph, @Nonnull int[] starts, @Nonnull int[] widths);

    /** A node order of the layers that keeps the constraints, from the given positions. */
    @Nonnull
    Comparator<Object> createOrder(@Nonnull Graph graph, @Nonnull Guard[] layers, @Nonnull int[] order, boolean random);

    /** Drops what {@link #prepare} read. */
    void dispose(@Nonnull Graph graph, @Nonnull Lookup lookup, boolean incremental);
}
