package app.graph.cluster;

/**
 * A tree stage of the orthogonal layout engine that hands its zones (the orientations and shapes
 * of the tree's edges) to the engine's label placer: {@link LayoutEngine} sets the placer's zone
 * provider to the stage's delegate.
 */
abstract class DelegatingConstraints extends AbstractTreeLayout {

    /**
     * Starts null and stays null until setDelegate runs; nothing here checks the value that is
     * set.
     */
    private ZoneResolver delegate;

    /** The zones the label placer is to read, may be null. */
    ZoneResolver getDelegate() {
        return delegate;
    }

    void setDelegate(ZoneResolver delegate) {
        this.delegate = delegate;
    }
}
