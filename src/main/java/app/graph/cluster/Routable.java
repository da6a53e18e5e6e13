package app.graph.cluster;

/**
 * A step of the orthogonal layout that keeps to a time limit. The member stands under three names
 * (the steps of this package use one or another): an implementation overrides one, and the
 * others forward to it.
 */
interface Routable {

    /** Sets the time (in milliseconds) the step may take. */
    default void setTimeLimit(long limit) { setDeadline(limit); }

    /** Same as {@link #setTimeLimit(long)}. */
    default void setDeadline(long limit) { setLimit(limit); }

    /** Same as {@link #setTimeLimit(long)}. */
    default void setLimit(long limit) { setTimeLimit(limit); }
}
