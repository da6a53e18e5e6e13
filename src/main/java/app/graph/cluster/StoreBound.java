package app.graph.cluster;

/** A value of an {@link ElementStore} that is told which handle and which store it belongs to. */
interface StoreBound {

    /**
     * Called with the handle the value is kept under.
     */
    void bindHandle(ElementHandle handle);

    /**
     * Called with the store that holds the value.
     */
    void bindStore(ElementStore store);
}
