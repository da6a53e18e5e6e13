/*
 * A LayoutCallback that sets the orthogonal layout's grid size from the pair's index and ignores
 * its value.
 */
package app.geometry.solver;

import app.graph.cluster.OrthogonalLayout;

class SpacingHandler implements LayoutCallback {
    private final OrthogonalLayout sink;

    SpacingHandler(OrthogonalLayout config) {
        this.sink = config;
    }

    @Override
    public void apply(IndexedValue pair) {
        this.sink.setGridSize(pair.getIndex());
    }
}
