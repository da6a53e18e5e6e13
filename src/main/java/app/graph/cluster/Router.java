package app.graph.cluster;

/**
 * The post-processing step of the orthogonal layout engine ({@link LayoutEngine}): it takes the
 * engine's embedding, builds the embedding the representation is made from, and after the layout
 * brings the coordinates back to the graph of the first one. Each member stands under two or three
 * names (the steps of this package use one or another): an implementation overrides one name of
 * each, and the others forward to it.
 */
interface Router {

    /** Takes the embedding to work on. */
    default void setDiagram(Diagram diagram) { attach(diagram); }

    /** Same as {@link #setDiagram(Diagram)}. */
    default void attach(Diagram diagram) { setDiagram(diagram); }

    /** The grid unit the engine lays out on. */
    default void setSpacing(int spacing) { setLevel(spacing); }

    /** Same as {@link #setSpacing(int)}. */
    default void setLevel(int spacing) { setSpacing(spacing); }

    /** Takes the engine's sweep stage (the edge paths it keeps), may be null. */
    default void setSweep(Point2 sweep) { setOffset(sweep); }

    /** Same as {@link #setSweep(Point2)}. */
    default void setOffset(Point2 sweep) { setSweep(sweep); }

    /** Same as {@link #setSweep(Point2)}. */
    default void setMargin(Point2 sweep) { setSweep(sweep); }

    /** Builds the embedding the representation is made from. */
    default void route() { layout(); }

    /** Same as {@link #route()}. */
    default void layout() { run(); }

    /** Same as {@link #route()}. */
    default void run() { route(); }

    /** The embedding {@link #route()} built. */
    default Diagram result() { return getOutput(); }

    /** Same as {@link #result()}. */
    default Diagram getOutput() { return getEmbedding(); }

    /** Same as {@link #result()}. */
    default Diagram getEmbedding() { return result(); }

    /** Brings the layout of the built embedding back to the graph of the first one. */
    default void finish() { assignCoordinates(); }

    /** Same as {@link #finish()}. */
    default void assignCoordinates() { applyCoordinates(); }

    /** Same as {@link #finish()}. */
    default void applyCoordinates() { finish(); }
}
