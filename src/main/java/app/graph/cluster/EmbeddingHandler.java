package app.graph.cluster;

import app.graph2.Node2;

/**
 * Per-node answers for the orthogonal representation of a {@link LayoutContext}. Each member
 * stands under two names (the handlers of this package use one or the other): an implementation
 * overrides one name of each pair, and the other forwards to it.
 */
interface EmbeddingHandler {

    /** Same as {@link #place(LayoutContext)}. */
    default void setGraph(LayoutContext context) { place(context); }

    /** Takes the context that the other members answer for. */
    default void place(LayoutContext context) { setGraph(context); }

    /**
     * The two names of each pair call each other. An implementation that overrides neither name of
     * a pair recurses without end, and the first call throws StackOverflowError.
     */
    default boolean isPlanar() { return isActive(); }

    default boolean isActive() { return isPlanar(); }

    default boolean isEdgeInsertable() { return isVertical(); }

    default boolean isVertical() { return isEdgeInsertable(); }

    /**
     * The same rule holds for every pair below: override at least one name, and the other then
     * forwards to it.
     */
    default boolean isLeftInsertable(Node2 node) { return hasPosition(node); }

    default boolean hasPosition(Node2 node) { return isLeftInsertable(node); }

    default boolean isRightInsertable(Node2 node) { return isAssigned(node); }

    default boolean isAssigned(Node2 node) { return isRightInsertable(node); }

    default int getLeftCost(Node2 node) { return columnOf(node); }

    default int columnOf(Node2 node) { return getLeftCost(node); }

    default int getFaceCost(Node2 node) { return rowOf(node); }

    default int rowOf(Node2 node) { return getFaceCost(node); }

    default int getNodeCost(Node2 node) { return depthOf(node); }

    default int depthOf(Node2 node) { return getNodeCost(node); }

    default int getNodeRank(Node2 node) { return offsetOf(node); }

    default int offsetOf(Node2 node) { return getNodeRank(node); }

    default double getDefaultCost() { return weight(); }

    default double weight() { return getDefaultCost(); }

    default int getDefaultWeight() { return arity(); }

    default int arity() { return getDefaultWeight(); }

    /** Same as {@link #commit()}. */
    default void reset() { commit(); }

    /** Ends the work on the context. */
    default void commit() { reset(); }
}
