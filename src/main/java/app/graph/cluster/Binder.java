package app.graph.cluster;

/**
 * The first phase of the orthogonal layout engine ({@link LayoutEngine}): it works on the
 * engine's embedding before the representation is built (a phase with a time budget also
 * implements {@link Routable}).
 */
interface Binder {

    /** Takes the embedding to work on. */
    void setDiagram(Diagram diagram);

    /** Does the phase's work on the embedding. */
    void run();

    /** Ends the phase once the layout is done. */
    void finish();
}
