package app.graph.cluster;

import java.util.List;

/** An element of a tree that the cluster steps walk ({@link EndpointStyleKind}). */
interface Element2 {

    /** True for an element with nothing below it. */
    boolean isLeaf();

    /** The element right above this one, null for the top. */
    default Element2 parent() {
        // By default every element is a top; an element that has a parent overrides this.
        return null;
    }

    /** True for an element that stands for no node of the graph. */
    default boolean isDummy() {
        // By default every element stands for a node.
        return false;
    }

    /** The elements right below this one. */
    List<? extends Element2> getChildren();
}
