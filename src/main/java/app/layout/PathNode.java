package app.layout;

import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.Rectangle2;

import javax.annotation.Nonnull;

/**
 * Places a node around other nodes: gives the bounds that a group node takes for its children
 * (see {@link FeatureFlags}).
 */
public interface PathNode
{
    /**
     * The bounds for node, given the nodes it is placed around.
     */
    @Nonnull
    Rectangle2 positionNode(@Nonnull Graph graph, @Nonnull Node2 node, @Nonnull NodeList2 children);
}
