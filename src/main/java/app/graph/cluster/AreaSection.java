package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeMap;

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
        // The parent is set up first; getCost and route read network and dataStore, so setGraph
        // must come before them.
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

    /** The corners ({@link EdgeRoute}s in a {@link Guard}) of each node of a drawing to keep, may be null. */
    private NodeMap nodeInfo;

    /** Receives each edge's shape after the run (the twin's with reverse), may be null. */
    private EdgeMap resultMap;

    private boolean reverse;

    void setNodeInfo(NodeMap nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    /** The edges at junctions whose bends are free; the flow decides them. */
    void setBends(EdgeMap bends) {
    }

    /** The edges' starting lengths; the compaction decides the lengths. */
    void setDistances(EdgeMap distances) {
    }

    void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    void setResultMap(EdgeMap resultMap) {
        this.resultMap = resultMap;
    }

    /** The flow's cost, plus the penalty of each corner of the drawing whose bends are not kept. */
    @Override
    public int getCost() {
        int cost = super.getCost();
        // Without nodeInfo no node is visited, and the cost is the flow's alone.
        for (Node2 v : nodeInfo != null ? dataStore.getNodeArray() : new Node2[0]) {
            Object corners = nodeInfo.get(v);
            // An entry that is not a Guard adds nothing.
            for (int i = 0; corners instanceof Guard && i < ((Guard) corners).size(); i++) {
                EdgeRoute corner = (EdgeRoute) ((Guard) corners).get(i);
                // Only corners whose first edge is still in the graph count, and only when that
                // edge's angle minus one differs from the corner's bends.
                if (dataStore.contains(corner.first()) && network.getAngle(corner.first()) - 1 != corner.getBends()) {
                    cost += corner.getPenalty();
                }
            }
        }
        return cost;
    }

    @Override
    public void route() {
        prepareLabels();
        // Without a result map nothing is written.
        for (Edge e : resultMap != null ? dataStore.getEdgeArray() : new Edge[0]) {
            Edge twin = network.getDiagram().getReverse(e);
            // With reverse, the twin's shape is taken where a twin exists; a missing shape is
            // written as "".
            String shape = network.getShape(reverse && twin != null ? twin : e);
            resultMap.set(e, shape == null ? "" : shape);
        }
    }

    /** Shapes the network's edges: the orthogonalizer's run. */
    public void prepareLabels() {
        super.route();
    }
}
