package app.graph.cluster;

/**
 * A step that embeds the graph of a planar embedding ({@link Diagram}) upward, inserting the
 * edges that do not fit with crossings, on the levels and first edges a {@link CrossingMinimizer}
 * keeps.
 */
interface Embedder {

    /** The embedding whose graph is embedded. */
    void setPlanarInfo(Diagram info);

    /** The levels and first edges the step reads and writes. */
    void setState(CrossingMinimizer state);

    /** Embeds the graph. */
    void embed();

    /** Takes what the step added for the later steps out of the graph again. */
    void prune();
}
