package app.graph.cluster;

/**
 * The last phase of the orthogonal layout for the fixed box and fixed mixed layout styles: the
 * compaction of {@link LayoutPhase}, run on the embedding the style's post-processor built.
 */
class LineLayout extends LayoutPhase {

    @Override
    boolean writesBends() {
        // True makes run() create the bend optimizer and skip building blocks.
        return true;
    }
}
