package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Node2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Edges that leave (or reach) one node together and are routed as one bundle up to a shared
 * target node: the node, the edges, the direction of the bundle, the bundle's target node once it
 * is placed and the edge that joins the node to it.
 */
class Route {

    private final Node2 node;
    private final ElementSet network;
    private final boolean reverse;
    private final Object key;
    private final boolean prepared;
    private final Engine engine;
    private Node2 parent;
    private Edge edge;

    /**
     * @param node    the node the edges share
     * @param network the edges of the bundle
     * @param reverse whether the edges reach the node rather than leave it
     * @param prepare whether the bundle is prepared for routing when it is made
     * @param key     the group key the edges share at the node
     * @param engine  the engine of the running layout, which the bundle belongs to
     */
    Route(@Nonnull Node2 node, @Nonnull ElementSet network, boolean reverse, boolean prepare,
          @Nullable Object key, @Nonnull Engine engine) {
        this.node = node;
        this.network = network;
        this.reverse = reverse;
        this.key = key;
        this.prepared = prepare;
        this.engine = engine;
    }

    @Nonnull
    Node2 getNode() {
        return node;
    }

    @Nonnull
    ElementSet getNetwork() {
        return network;
    }

    boolean isForward() {
        return !reverse;
    }

    boolean isReverse() {
        return reverse;
    }

    /**
     * The bundle's target node, null until it is placed.
     */
    @Nullable
    Node2 getParent() {
        return parent;
    }

    void setParent(@Nullable Node2 parent) {
        this.parent = parent;
    }

    boolean hasParent() {
        return parent != null;
    }

    /**
     * The edge that joins the node to the bundle's target node, null until it is made.
     */
    @Nullable
    Edge getEdge() {
        return edge;
    }

    void setEdge(@Nullable Edge edge) {
        this.edge = edge;
    }
}
