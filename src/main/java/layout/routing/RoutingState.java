package layout.routing;

import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeList2;

import javax.annotation.Nonnull;

/**
 * Brings the node data of a layering up to date after a sequencer wrapper took nodes out of its
 * layers or put them back: {@link #begin} gives each node the layer it stands in, {@link #finish}
 * its place in that layer. The layouter hands it to the sequencing under
 * {@link LayoutConstants#ROUTING_STATE_KEY}.
 */
final class RoutingState {

    private final Lookup lookup;
    private final NodeList2 nodes = new NodeList2();
    /**
     * Depth of nested changes: each begin() adds one and each end() takes one off, so isActive()
     * stays true until the outermost change is closed.
     */
    private int changes;

    RoutingState(@Nonnull Lookup lookup) {
        this.lookup = lookup;
    }

    /**
     * Opens a change of the layered graph's structure (nodes hidden, edge ends moved to another
     * node), closed by {@link #end()}; changes nest. The node data are brought up to date by
     * {@link #begin(EdgeSection)} and {@link #finish}.
     */
    void begin() {
        changes++;
    }

    /** Closes the change that the last {@link #begin()} opened. */
    void end() {
        changes--;
    }

    /** True while a change of the structure is open. */
    boolean isActive() {
        return changes > 0;
    }

    /** The nodes of the layers that {@link #begin(EdgeSection)} brought up to date last. */
    @Nonnull
    NodeList2 getNodeList() {
        return nodes;
    }

    /** True when the node takes part in the layering: it has node data. */
    boolean isRouted(@Nonnull Node2 node) {
        return lookup.stateOf(node) != null;
    }

    /** The node data of a node of the layering (its layer, place and extent); null for another node. */
    NodeInfo2 getRouteOf(@Nonnull Node2 node) {
        return lookup.stateOf(node);
    }

    /** Gives each node of the layers the layer it stands in. */
    void begin(@Nonnull EdgeSection layers) {
        // Cleared first, so the list holds only the nodes of this call's layers.
        nodes.clear();
        // Every node standing in a layer must have node data of the layering's kind; setBranch is
        // called on it without a null check.
        for (int i = 0; i < layers.getLayerIndex(); i++) {
            final Branch layer = layers.getNode(i);
            for (ListNode cell = layer.getPlacement().head(); cell != null; cell = cell.getPrev()) {
                ((LayeringRunner.NodeContext) lookup.stateOf((Node2) cell.getValue())).setBranch(layer);
                nodes.add(cell.getValue());
            }
        }
    }

    /** Gives each node of the layers its place in its layer, counted from the front. */
    void finish(@Nonnull EdgeSection layers) {
        for (int i = 0; i < layers.getLayerIndex(); i++) {
            // Places restart at 0 in each layer and follow the walk from head(); a layer of three
            // nodes gets 0, 1 and 2.
            int position = 0;
            for (ListNode cell = layers.getNode(i).getPlacement().head(); cell != null; cell = cell.getPrev()) {
                ((LayeringRunner.NodeContext) lookup.stateOf((Node2) cell.getValue())).setPosition(position++);
            }
        }
    }

    /** Drops the layers that no node stands in any longer. */
    void finishLayers(@Nonnull EdgeSection layers) {
        for (int i = layers.getLayerIndex() - 1; i >= 0; i--) {
            final Branch layer = layers.getNode(i);
            if (layer.getPlacement().isEmpty()) {
                layer.getValue();
            }
        }
    }
}
