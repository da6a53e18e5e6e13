package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.NodeMap;

/**
 * The first phase of the orthogonal layout in incremental mode: the planarization of
 * {@link Optimizer}, where the edges marked incremental, and the edges at nodes marked
 * incremental, are left out first and go back in after the rest is embedded.
 */
class EdgeRouter3 extends Optimizer {

    private EdgeMap incrementalEdges;
    private NodeMap incrementalNodes;
    private boolean orthogonal = true;

    void setIncrementalEdges(EdgeMap incrementalEdges) {
        this.incrementalEdges = incrementalEdges;
    }

    void setIncrementalNodes(NodeMap incrementalNodes) {
        this.incrementalNodes = incrementalNodes;
    }

    /** Whether the layout it serves is orthogonal. */
    void setOrthogonal(boolean orthogonal) {
        this.orthogonal = orthogonal;
    }

    @Override
    ElementSet leaveOut(Diagram diagram) {
        ElementSet marked = new ElementSet();
        for (Edge e : diagram.getGraph().getEdgeArray()) {
            // An edge is left out when it is marked itself or when either of its ends is marked; a
            // null map marks nothing. Hiding takes the edge out of the graph for the embedding,
            // and the returned set is what brings it back in.
            if (incrementalEdges != null && incrementalEdges.getBool(e)
                    || incrementalNodes != null && (incrementalNodes.getBool(e.source()) || incrementalNodes.getBool(e.target()))) {
                marked.add(e);
                diagram.getGraph().hideEdge(e);
            }
        }
        return marked;
    }
}
