package app.graph.cluster;

import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeMap;
import java.util.ArrayList;

/**
 * The router that {@link MinCostFlowSolver} hands a request to when the destination can no
 * longer be reached: it sends the supply from the source to the destination at minimum cost over
 * the capacities of the paths (each path edge carries up to its path's level, other edges
 * nothing), without resolving the conflicts of the bundles.
 */
class FallbackSolver implements EdgeRouter {

    @Override
    public int route(Graph network, Node2 src, Node2 dst,
                     EdgeMap cost, EdgeMap flow, int supply,
                     ArrayList paths, ArrayList bundles, EdgeMap backEdges, EdgeMap forwardEdges) {
        EdgeMap capacities = network.createEdgeMap();
        NodeMap supplies = network.createNodeMap();
        try {
            // Edges on no path are never set here. An edge on several paths ends up with the last
            // path's level.
            for (int p = 0; p < paths.size(); p++) {
                PathBundle path = (PathBundle) paths.get(p);
                for (EdgeIterator edges = path.edgeIterator(); edges.hasNext(); edges.advance()) {
                    capacities.set(edges.currentEdge(), path.getLevel());
                }
            }
            // Equal and opposite supplies make all the flow run from src to dst.
            supplies.set(src, supply);
            supplies.set(dst, -supply);
            return new CostScalingMinCostFlow().solve(network, null, capacities, cost, supplies, flow, null);
        } finally {
            network.disposeEdgeMap(capacities);
            network.disposeNodeMap(supplies);
        }
    }
}
