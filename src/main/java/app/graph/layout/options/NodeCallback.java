package app.graph.layout.options;

import graph.drawing.lib.layout.Graph;
import graph.drawing.lib.base.Node2;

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
