package app.graph.cluster;

/** Something that gives the element of a tree that a walk over the tree starts from. */
interface Context4 {

    /** The top element, null for an empty tree. */
    Element2 getElement();
}
