package app.graph.cluster;

/** Is handed each element of a tree by {@link EndpointStyleKind#tempBounds}. */
interface Visitor {

    /**
     * Called for each element of the tree that tempBounds walks.
     */
    void visit(Element2 element);
}
