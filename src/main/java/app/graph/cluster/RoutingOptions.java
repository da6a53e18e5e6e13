package app.graph.cluster;

/**
 * The first phase of the orthogonal layout engine ({@link LayoutEngine}) under the names its
 * implementations use: {@link #setContext(Diagram)} takes the embedding, {@link #initialize()}
 * readies it and {@link #execute()} does the work; the engine's {@link Binder} names forward to
 * them.
 */
interface RoutingOptions extends Binder {

    /** Takes the embedding to work on. */
    void setContext(Diagram diagram);

    /** Readies the embedding before the work. */
    void initialize();

    /** Does the phase's work on the embedding. */
    void execute();

    @Override
    default void setDiagram(Diagram diagram) {
        setContext(diagram);
    }

    /**
     * Binder's run readies the embedding before doing the work, so execute always sees what
     * initialize set up.
     */
    @Override
    default void run() {
        initialize();
        execute();
    }

    /**
     * This phase has nothing to bring back after the layout, so finish does nothing.
     */
    @Override
    default void finish() {
    }
}
