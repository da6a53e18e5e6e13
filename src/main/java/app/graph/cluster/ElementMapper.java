package app.graph.cluster;

/** Maps the items of a wrapped collection ({@link AbstractWrapperNode}) to what it shows. */
interface ElementMapper {

    /**
     * Gives one mapped value for each item of the wrapped collection.
     */
    Object map(Candidate item);
}
