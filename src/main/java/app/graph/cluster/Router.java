package app.graph.cluster;

/**
 * The post-processing step of the orthogonal layout engine ({@link LayoutEngine}): it takes the
 * engine's embedding, builds the embedding the representation is made from, and after the layout
 * brings the coordinates back to the graph of the first one. Each member stands under two or three
 * names (the steps of this package use one or another): an implementation writes the first name of
 * each, the others forward to it.
 */
interface Router {

    /** Takes the embedding to work on. */
    void setDiagram(Diagram diagram);

    /** Same as {@link #setDiagram(Diagram)}. */
    default void attach(Diagram diagram) { setDiagram(diagram); }

    /** The grid unit the engine lays out on. */
    void setSpacing(int spacing);

    /** Same as {@link #setSpacing(int)}. */
    default void setLevel(int spacing) { setSpacing(spacing); }

    /** Takes the engine's sweep stage (the edge paths it keeps), may be null. */
    void setSweep(Point2 sweep);

    /** Same as {@link #setSweep(Point2)}. */
    default void setOffset(Point2 sweep) { setSweep(sweep); }

    /** Same as {@link #setSweep(Point2)}. */
    default void setMargin(Point2 sweep) { setSweep(sweep); }

    /** Builds the embedding the representation is made from. */
    void route();

    /** Same as {@link #route()}. */
    default void layout() { route(); }

    /** Same as {@link #route()}. */
    default void run() { route(); }

    /** The embedding {@link #route()} built. */
    Diagram result();

    /** Same as {@link #result()}. */
    default Diagram getOutput() { return result(); }

    /** Same as {@link #result()}. */
    default Diagram getEmbedding() { return result(); }

    /** Brings the layout of the built embedding back to the graph of the first one. */
    void finish();

    /** Same as {@link #finish()}. */
    default void assignCoordinates() { finish(); }

    /** Same as {@link #finish()}. */
    default void applyCoordinates() { finish(); }
}
