package app.graph.cluster;

/**
 * The integrated tree stage of the orthogonal layout: the tree layout of
 * {@link TreeLayoutAlgorithm} in the given direction on the orthogonal layout's default grid (25),
 * linked with the chain (packing) stage, which looks for no chains in a graph it takes whole.
 */
class Bounds2 extends TreeLayoutAlgorithm {

    /** The orthogonal layout's default grid size. */
    private static final int GRID = 25;

    Bounds2(byte treeDirection, Callback packingStage) {
        // The packing stage is passed so that it skips its chain search for graphs this stage
        // takes whole.
        super(false, false, GRID, treeDirection, false, null, packingStage, true);
    }
}
