package app.graph.cluster;

/** Makes the value that an {@link ElementStore} keeps for each element of its tree. */
interface Context2 {

    /**
     * Called for each element of the tree the store keeps a value for.
     */
    Object createValue();
}
