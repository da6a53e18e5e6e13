package app.graph.cluster;

import app.graph2.ElementSet;

/**
 * A subgraph search of {@link SolverTask}: it picks the edges of the run's graph that make up the
 * subgraph the task goes on with.
 */
interface Direction2 {

    /** Searches the subgraph in the run's graph. */
    void solve(GraphContext context);

    /** The edges of the subgraph the last search found. */
    ElementSet getResult();
}
