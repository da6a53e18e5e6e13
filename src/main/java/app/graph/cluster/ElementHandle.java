package app.graph.cluster;

import app.graph2.Guard;
import app.graph2.Node2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An element of the cluster tree ({@link RouteSolver}) of a grouped graph: the handle of a node
 * (or, for the head, of no node) with its parent and the handles linked below it.
 */
class ElementHandle implements Element2 {

    private final ElementHandle parent;
    private final Node2 node;
    private final List<ElementHandle> children = new ArrayList<>();

    /** The elements are what the handle stands for besides its node; no caller reads them. */
    ElementHandle(ElementHandle parent, Guard elements, Node2 node) {
        // The elements are dropped. The child is not linked to the parent here; the caller must
        // call link on the parent.
        this.parent = parent;
        this.node = node;
    }

    /** The node of the handle, null for the head. */
    Node2 getNode() {
        return node;
    }

    /** Same as {@link #getNode()}. */
    Node2 node() {
        return node;
    }

    /** Same as {@link #getParent()}. */
    @Override
    public Element2 parent() {
        return getParent();
    }

    /** True for a handle that stands for no node of the graph, such as the head. */
    public boolean isDummy() {
        return node == null;
    }

    /** True while the handle's node is in a graph (hiding or removing it takes it out). */
    boolean isVisible() {
        // A handle with no node, such as the head, is never visible.
        return node != null && node.graph() != null;
    }

    /** The handle above this one, null for the head. */
    ElementHandle getParent() {
        return parent;
    }

    /** Puts the handle below this one. */
    void link(ElementHandle child) {
        // Adds without checks: linking a child twice lists it twice, and the child's own parent
        // field is left untouched.
        children.add(child);
    }

    @Override
    public List<ElementHandle> getChildren() {
        // A read-only view: changes go through link, and later links show through it.
        return Collections.unmodifiableList(children);
    }

    /** True for a handle with nothing linked below it. */
    @Override
    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** True for the handle of a node of the graph: only such a handle's node may be grown. */
    boolean isEligible() {
        return !isDummy();
    }

    /** Same as {@link #link(ElementHandle)} (the name the route layout uses for a helper node's handle). */
    void setRoute(ElementHandle route) {
        link(route);
    }
}
