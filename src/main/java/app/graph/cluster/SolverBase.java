package app.graph.cluster;

/** The base of the trees of handles that the cluster steps build: it keeps the head. */
abstract class SolverBase {

    /** The head of the tree, the handle of no node that the top-level handles hang from. */
    protected ElementHandle head;

    /** The head of the tree. */
    ElementHandle getStartPort() {
        // This stays null until a subclass builds the tree; root() returns the same head.
        return head;
    }

    /** Same as {@link #getStartPort()}. */
    ElementHandle root() {
        return head;
    }
}
