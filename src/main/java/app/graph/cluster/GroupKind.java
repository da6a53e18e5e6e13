package app.graph.cluster;

import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;

/** Puts the edge sequences of a routing run ({@link GraphContext}) in the graph's order. */
final class GroupKind {

    private GroupKind() {
    }

    /** Orders each node's sequence of entering edges as the edges stand at the node in the graph. */
    static void apply(GraphContext context) {
        for (Node2 v : context.getGraph().getNodeArray()) {
            ElementSet sequence = context.getEdges(v);
            ElementSet ordered = new ElementSet();
            for (EdgeIterator it = v.edges(); it.ok(); it.next()) {
                if (sequence.contains(it.edge())) {
                    ordered.add(it.edge());
                }
            }
            context.setIncomingEdges(v, ordered);
        }
    }
}
