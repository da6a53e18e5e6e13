package app.graph.cluster;

/**
 * A compaction step that adds the distances a face's shape needs to the two distance matrices
 * (the one of each direction) of an orthogonal representation. The member stands under two names
 * (the compactors of this package use one or the other): an implementation overrides one, and the
 * other forwards to it.
 */
interface Compactor {

    /**
     * An implementation must override one of the two. With neither overridden, each default calls
     * the other until the stack overflows.
     */
    default void initialize(LayoutContext context, DistanceMatrix forward, DistanceMatrix backward) {
        compact(context, forward, backward);
    }

    /** Same as {@link #initialize(LayoutContext, DistanceMatrix, DistanceMatrix)}. */
    default void compact(LayoutContext context, DistanceMatrix forward, DistanceMatrix backward) {
        initialize(context, forward, backward);
    }
}
