package app.graph.cluster;

/**
 * The last phase of the orthogonal layout engine ({@link LayoutEngine}): it turns the orthogonal
 * representation into the graph's coordinates (a phase with a time budget also implements
 * {@link Routable}).
 */
interface Chain {

    /** The grid unit the engine lays out on. */
    void setSpacing(int spacing);

    /** Takes the representation to work on. */
    void setContext(LayoutContext context);

    /** Does the phase's work. */
    void run();
}
