package app.binding;

import javax.annotation.Nonnull;

/**
 * The folding view as the folding undo (UndoableEditSupport) reads it: its item model and view
 * graph, and the keys by which the manager's states are addressed from a view item.
 */
final class EditorHost {
    final ItemModel model;
    final Graph graph;

    EditorHost(@Nonnull ItemModel model, @Nonnull Graph graph) {
        this.model = model;
        this.graph = graph;
    }

    static int indexOf(@Nonnull GraphNode bend) {
        return ControlFlags.indexOfBendInEdge(bend);
    }

    // An end of an edge state: the view port with no master port at the end of its view edge. The
    // key holds the state's own reference (FoldingManager.stateOf finds the state by it): the state of
    // the view edge's master edge whose connection has the view edge's master ends.
    EditorKey portKeyFor(@Nonnull Endpoint2 port) {
        // The port must carry at least one edge. Only the first one at either end is used.
        Component2 edge = graph.getEdgesAt(port, EdgeDirection.ALL).getAt(0);
        // The flag is true when the port is the edge's head. FoldingManager.portOf maps true to
        // the state's start.
        return new EditorKey(edge.getHead() == port, stateRef(edge));
    }

    private ItemRef stateRef(Component2 viewEdge) {
        ConnectionPair connection = new ConnectionPair(model, viewEdge);
        // Matches on identical ends and equal bound flags, not on ConnectionPair.equals. A
        // connection whose ends are equal but distinct objects does not match here.
        for (java.util.Map.Entry<ConnectionPair, ViewState> entry
                : model.getManager().getEdgeStates(connection.getEdge())) {
            ConnectionPair key = entry.getKey();
            if (key.getSource() == connection.getSource() && key.getTarget() == connection.getTarget()
                    && key.isSourceBound() == connection.isSourceBound()
                    && key.isTargetBound() == connection.isTargetBound()) {
                return entry.getValue().computeSegment();
            }
        }
        // With no matching state, the reference is built from the view edge itself, so
        // FoldingManager.stateOf may find nothing for it.
        return new ItemRef(model, viewEdge);
    }

    ContextKey nodeLabelKey(@Nonnull Binding label) {
        // The label's owner must be a node. The key holds its master node, by which the node
        // states are looked up.
        return new ContextKey(ControlFlags.indexOfLabelInOwner(label), model.getMasterItem((Node2) label.getOwner()));
    }

    PortKey edgeLabelKey(@Nonnull Binding label) {
        // The label's owner must be an edge. The key reaches the edge state through stateRef, like
        // portKeyFor.
        return new PortKey(ControlFlags.indexOfLabelInOwner(label), stateRef((Component2) label.getOwner()));
    }
}
