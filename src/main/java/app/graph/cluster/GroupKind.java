package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;

/** Puts the edge sequences of a routing run ({@link GraphContext}) in a planar order. */
final class GroupKind {

    private GroupKind() {
    }

    /**
     * Orders each node's sequence of entering edges as a planar embedding of the run's edges in the
     * graph (each stands at a node as itself where it enters it, else as its mate); where they are
     * not planar, as the edges stand at the node in the graph.
     */
    static void apply(GraphContext context) {
        java.util.List<Edge> edges = new java.util.ArrayList<>();
        for (Edge e : context.getGraph().getEdgeArray()) {
            if (!context.isAuxiliary(e)) {
                edges.add(e);
            }
        }
        java.util.Map<Node2, java.util.List<Edge>> embedding = Core.embed(context.getGraph(), edges);
        for (Node2 v : context.getGraph().getNodeArray()) {
            ElementSet sequence = context.getEdges(v);
            ElementSet ordered = new ElementSet();
            if (embedding != null) {
                for (Edge e : embedding.get(v)) {
                    ordered.add(e.target() == v && !ordered.contains(e) ? e : context.getMate(e));
                }
                context.setIncomingEdges(v, ordered);
                continue;
            }
            for (EdgeIterator it = v.edges(); it.ok(); it.next()) {
                if (sequence.contains(it.edge())) {
                    ordered.add(it.edge());
                }
            }
            context.setIncomingEdges(v, ordered);
        }
    }
}
