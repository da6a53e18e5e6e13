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
        // a hub joined to the crossings of each group that edges leave (the outermost first), where
        // the edges stay planar with it, so that the group's leaving edges lie in one face round its
        // children and its border can pass through them; the hubs go again once it is embedded
        java.util.List<Node2> groups = new java.util.ArrayList<>(context.getCrossedGroups().keySet());
        java.util.Collections.reverse(groups);
        java.util.List<Node2> hubs = new java.util.ArrayList<>();
        for (Node2 group : groups) {
            Node2 hub = context.getGraph().createNode();
            java.util.List<Edge> spokes = new java.util.ArrayList<>();
            for (Node2 b : context.getCrossings().get(group)) {
                if (context.getGraph().contains(b)) {
                    spokes.add(context.getGraph().createEdge(hub, b));
                }
            }
            hubs.add(hub);
            edges.addAll(spokes);
            if (!Core.isPlanar(context.getGraph(), edges)) {
                edges.removeAll(spokes);
            }
        }
        java.util.Map<Node2, java.util.List<Edge>> embedding = Core.embed(context.getGraph(), edges);
        for (Node2 hub : hubs) {
            context.getGraph().removeNode(hub);
        }
        for (Node2 v : context.getGraph().getNodeArray()) {
            ElementSet sequence = context.getEdges(v);
            ElementSet ordered = new ElementSet();
            if (embedding != null) {
                for (Edge e : embedding.get(v)) {
                    if (context.getGraph().contains(e)) {
                        ordered.add(e.target() == v && !ordered.contains(e) ? e : context.getMate(e));
                    }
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
