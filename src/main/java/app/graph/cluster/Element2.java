package app.graph.cluster;

import java.util.List;

/** An element of a tree that the cluster steps walk ({@link EndpointStyleKind}). */
interface Element2 {

    /** True for an element with nothing below it. */
    boolean isLeaf();

    /** The elements right below this one. */
    List<? extends Element2> getChildren();
}
