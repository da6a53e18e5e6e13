package app.graph.cluster;

import app.graph2.EdgeMap;
import app.graph2.Graph;

/**
 * The flow orthogonalizer ({@link EdgeRouter7}) as a base to build on: it keeps the network it
 * shapes and that network's graph, whose data the run reads (the group borders under
 * {@link GroupBorderFlipper#GROUP_BORDER_KEY}), and takes a bend cost for each edge in place of
 * the embedding's edge weights. {@link #prepareLabels()} is its run.
 */
class AreaSection extends EdgeRouter7 {

    /** The network the run shapes. */
    protected LayoutContext network;

    /** The graph whose data the run reads. */
    protected Graph dataStore;

    @Override
    public void setGraph(LayoutContext ctx) {
        super.setGraph(ctx);
        network = ctx;
        dataStore = ctx.getGraph();
    }

    /** The bend cost of each edge of the network's graph, null for the edge weights. */
    public void setEdgeCosts(EdgeMap costs) {
        edgeCosts = costs;
    }

    /** Same as {@link #setPreserveEdgeOrder(boolean)}. */
    public void setPreserveOrder(boolean preserveOrder) {
        setPreserveEdgeOrder(preserveOrder);
    }

    @Override
    public void route() {
        prepareLabels();
    }

    /** Shapes the network's edges: the orthogonalizer's run. */
    public void prepareLabels() {
        super.route();
    }
}
