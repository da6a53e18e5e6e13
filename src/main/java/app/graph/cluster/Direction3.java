package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The iterative subgraph search of {@link SolverTask}: it takes the run's edges (not the mates
 * the run added) one by one in the graph's order and keeps each that leaves the kept ones planar;
 * the others leave the graph with their mates and are the result, the edges the task routes in.
 */
class Direction3 implements Direction2 {

    private ElementSet result;

    @Override
    public void solve(GraphContext context) {
        List<Edge> kept = new ArrayList<>();
        result = new ElementSet();
        for (Edge e : context.getGraph().getEdgeArray()) {
            // Mates are never tested; they leave the graph together with their edge.
            if (context.isAuxiliary(e)) {
                continue;
            }
            kept.add(e);
            // Each edge is tested together with all the edges kept before it, so the result
            // depends on the graph's edge order.
            if (!Core.isPlanar(context.getGraph(), kept)) {
                kept.remove(kept.size() - 1);
                result.add(e);
            }
        }
        // Edges are hidden only after the search, so every planarity test ran on the same graph.
        for (EdgeIterator it = result.edges(); it.ok(); it.next()) {
            context.getGraph().hideEdge(context.getMate(it.edge()));
            context.getGraph().hideEdge(it.edge());
        }
    }

    @Override
    public ElementSet getResult() {
        return result;
    }
}
