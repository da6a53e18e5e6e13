package app.graph.cluster;

import app.graph2.Key;

/** The keys under which the routing steps of the orthogonal layout hand data on in the graph. */
final class RoutingKeys {

    /**
     * The face map ({@link Dominators}) of the routing graph that {@link LayoutEngine2} builds: it
     * marks the faces that the rings of the expanded nodes enclose.
     */
    static final Key<Object> DOMINATORS = new Key<>(Object.class, RoutingKeys.class, "RoutingKeys", "DominatorsDpKey");

    private RoutingKeys() {
    }
}
