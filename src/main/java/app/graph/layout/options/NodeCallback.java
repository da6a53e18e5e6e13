package app.graph.layout.options;

import app.layout.Graph;
import app.graph2.Node2;

import javax.annotation.Nonnull;

/**
 * Callback that receives a graph together with one of its nodes.
 */
public interface NodeCallback
{
    /**
     * Receives a graph together with a node of that graph; both must be non-null.
     */
    void placeNodes(@Nonnull Graph graph, @Nonnull Node2 root);
}
