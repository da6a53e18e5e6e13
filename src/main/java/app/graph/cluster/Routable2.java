package app.graph.cluster;

/**
 * The step of the orthogonal layout that gives the orthogonal representation ({@link
 * LayoutContext}) its angles and bends. Each member stands under three or four names (the steps of this
 * package use one or another): an implementation overrides one name of each, and the others
 * forward to it.
 */
interface Routable2 {

    /** Takes the representation to work on. */
    default void setContext(LayoutContext context) { setNetwork(context); }

    /** Same as {@link #setContext(LayoutContext)}. */
    default void setNetwork(LayoutContext context) { setGraph(context); }

    /** Same as {@link #setContext(LayoutContext)}. */
    default void setGraph(LayoutContext context) { setContext(context); }

    /** Gives the representation its angles and bends. */
    default void assignLabels() { optimize(); }

    /** Same as {@link #assignLabels()}. */
    default void optimize() { route(); }

    /** Same as {@link #assignLabels()}. */
    default void route() { run(); }

    /** Same as {@link #assignLabels()} (the name the engine calls). */
    default void run() { assignLabels(); }

    /** The cost of the last run (its bends). */
    default int getLength() { return getResult(); }

    /** Same as {@link #getLength()}. */
    default int getResult() { return getCost(); }

    /** Same as {@link #getLength()}. */
    default int getCost() { return getLength(); }
}
