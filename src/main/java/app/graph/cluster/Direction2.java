package app.graph.cluster;

import app.graph2.ElementSet;

/**
 * A subgraph search of {@link SolverTask}: it picks the edges of the run's graph that make up a
 * planar subgraph the task goes on with, and takes the others out of the graph.
 */
interface Direction2 {

    /** Searches the subgraph in the run's graph. */
    void solve(GraphContext context);

    /** The edges the last search took out of the graph: the task routes them in again. */
    ElementSet getResult();
}
