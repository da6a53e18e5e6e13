package layout.routing;

import app.graph2.Node2;
import app.layout.Graph;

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
}
