/*
 * Declares two boolean accept checks on a SearchState, one of which also receives a Graph and a
 * NodeMap.
 */
package app.graph2;

interface Clustering {
    boolean accept(Graph g, NodeMap nodeMap, SearchState su);

    boolean accept(SearchState su);
}
