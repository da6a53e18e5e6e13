package app.graph.cluster;

/**
 * The last phase of the orthogonal layout for the box and mixed layout styles: the compaction of
 * {@link LayoutPhase}, run on the embedding the style's post-processor built.
 */
class BoxLayout extends LayoutPhase {

    @Override
    boolean writesBends() {
        return true;
    }
}
