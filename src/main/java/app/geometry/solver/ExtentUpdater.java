/*
 * Copies a pair onto an Anchor: the index becomes the node-to-node distance, and the larger of
 * index and value becomes the layer distance, e.g. (10,25) gives 25.
 */
package app.geometry.solver;

import layout.routing.Anchor;

class ExtentUpdater implements LayoutCallback {
    private final Anchor sink;

    ExtentUpdater(Anchor config) {
        this.sink = config;
    }

    @Override
    public void apply(IndexedValue pair) {
        double maxDim = Math.max(pair.getIndex(), pair.getValue());
        this.sink.setMinimumLayerDistance(maxDim);
        this.sink.setMinimumNodeToNodeDistance(pair.getIndex());
    }
}
