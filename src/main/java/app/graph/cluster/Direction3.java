package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.ElementSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The iterative subgraph search of {@link SolverTask}: it takes the run's edges (not the mates
 * the run added) one by one in the graph's order and keeps each that leaves the kept ones planar.
 */
class Direction3 implements Direction2 {

    private ElementSet result;

    @Override
    public void solve(GraphContext context) {
        List<Edge> kept = new ArrayList<>();
        for (Edge e : context.getGraph().getEdgeArray()) {
            if (context.isAuxiliary(e)) {
                continue;
            }
            kept.add(e);
            if (!Core.isPlanar(context.getGraph(), kept)) {
                kept.remove(kept.size() - 1);
            }
        }
        result = new ElementSet(kept.toArray(new Edge[0]));
    }

    @Override
    public ElementSet getResult() {
        return result;
    }
}
