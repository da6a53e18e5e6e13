package app.layout2;

import app.layout.Graph;

/**
 * The organic layout that gives a whole graph its first positions before a circle is fitted to
 * them: a LayoutPipeline run with the force settings.
 */
class InitialOrganicLayout {

    /**
     * The settings listen to this pipeline, which is how applyQuality and setNodeRepulsion reach a
     * run.
     */
    private final LayoutPipeline pipeline = new LayoutPipeline(false);

    private final ForceLayoutSettings settings = new ForceLayoutSettings();

    InitialOrganicLayout() {
        pipeline.addListener(settings);
    }

    /** The quality of the run in [0, 1], which sets the settings' force modes and iteration cap. */
    void setQuality(double quality) {
        settings.applyQuality(quality);
    }

    /** Whether repeated runs give the same positions (a fixed random seed). */
    void setDeterministic(boolean deterministic) {
        // Determinism is the pipeline's enabled flag; false switches that flag off.
        pipeline.setEnabled(deterministic);
    }

    /** Whether a node is kept from ending its move on other nodes. */
    void setAvoidOverlaps(boolean noOverlaps) {
        // The pipeline takes the opposite flag, so avoiding overlaps means not allowing them.
        pipeline.setAllowOverlap(!noOverlaps);
    }

    /** The compactness in [0, 1]: the higher it is, the weaker the nodes repel each other. */
    void setCompactness(double compactness) {
        // Compactness 0.25 gives a repulsion of 0.75. Values outside [0, 1] give a repulsion
        // outside it.
        settings.setNodeRepulsion(1 - compactness);
    }

    /** The least length of an edge. */
    void setMinimumEdgeLength(double distance) {
        pipeline.setMinDistance(distance);
    }

    /** The greatest length of an edge. */
    void setMaximumEdgeLength(double distance) {
        pipeline.setMaxDistance(distance);
    }

    /** Only the force run itself lays out the graph: the orientation and labeling stages are off. */
    void disableOrientationAndLabeling() {
        pipeline.setOrientationEnabled(false);
        pipeline.updateLabelingState(false);
    }

    void layout(Graph graph) {
        pipeline.layout(graph);
    }
}
