package app.binding;

import javax.annotation.Nonnull;

/**
 * Holds a link, its two nodes and whether each node is bound.
 */
public class ConnectionPair {
    public ConnectionPair(@Nonnull Component2 connector,
                          @Nonnull Node2 source, boolean sourceValid,
                          @Nonnull Node2 target, boolean targetValid) {
        this.edge = connector;
        this.source = source;
        this.target = target;
        this.sourceBound = sourceValid;
        this.targetBound = targetValid;
    }

    /**
     * Creates an instance from the given link, resolving it and its nodes with the
     * given {@link GraphEditorContext}.
     */
    public ConnectionPair(@Nonnull GraphEditorContext graph,
                          @Nonnull Component2 item) {
        // The link and both nodes are taken through graph.getMasterItem. The head owner becomes the
        // source and the tail owner the target.
        this.edge = graph.getMasterItem(item);
        // The owners are cast to Node2, so a head or tail whose owner is not a Node2 throws
        // ClassCastException.
        source = graph.getMasterItem((Node2) item.getHead().getOwner());
        target = graph.getMasterItem((Node2) item.getTail().getOwner());
        // Bound means the node was collapsed when this pair was built. The flag is not updated
        // later.
        sourceBound = !graph.isExpanded((Node2) item.getHead().getOwner());
        targetBound = !graph.isExpanded((Node2) item.getTail().getOwner());
    }

    /**
     * Gets the link.
     */
    @Nonnull
    public final Component2 getEdge() {
        return edge;
    }

    /**
     * Gets the source node.
     */
    @Nonnull
    public final Node2 getSource() {
        return source;
    }

    /**
     * Gets the target node.
     */
    @Nonnull
    public final Node2 getTarget() {
        return target;
    }

    /**
     * Specifies whether the source node is bound.
     */
    public final boolean isSourceBound() {
        return sourceBound;
    }

    public final boolean isTargetBound() {
        return targetBound;
    }

    private final Component2 edge;
    private final Node2 source, target;
    private final boolean sourceBound, targetBound;
}
