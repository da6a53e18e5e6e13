package app.graph.cluster;

/**
 * Follows an embedding run on a {@link Diagram}: it notes how many nodes the graph has when the
 * run starts and, when it finishes, tells the embedding, so the nodes the run added (its
 * crossings) are the ones past that count.
 */
class RunTracker {

    private final Diagram diagram;
    private int nodeCount;

    RunTracker(Diagram diagram) {
        this.diagram = diagram;
    }

    /**
     * Call this before the run adds any node, so that the count holds only the graph's own nodes.
     */
    void start() {
        nodeCount = diagram.getGraph().nodeCount();
    }

    void finish() {
        diagram.setNodeCount(nodeCount);
    }
}
