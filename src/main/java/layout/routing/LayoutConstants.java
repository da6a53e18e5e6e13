package layout.routing;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.TypeKey;
import app.graph2.TypeKey2;

import javax.annotation.Nonnull;

/**
 * The layered layouter that {@link Anchor} configures and runs, and the data it keeps for the
 * nodes of the layered graph.
 */
public class LayoutConstants {

    /**
     * The key of the node layout descriptors ({@link NodeParent}) of the nodes.
     */
    @Nonnull
    public static final TypeKey<NodeParent> nodeDescriptorKey = new TypeKey<>(
            NodeParent.class, LayoutConstants.class, "HierarchicLayouter", "NodeLayoutDescriptorDpKey");

    /**
     * The key of the edge layout descriptors ({@link RouterSettings}) of the edges.
     */
    @Nonnull
    public static final TypeKey<RouterSettings> edgeDescriptorKey = new TypeKey<>(
            RouterSettings.class, LayoutConstants.class, "HierarchicLayouter", "EdgeLayoutDescriptorDpKey");

    /**
     * The key under which the graph holds its {@link GridSnapper}.
     */
    @Nonnull
    static final TypeKey<Object> GRID_SNAPPER_KEY = new TypeKey<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter", "GridSnapperDpKey");

    /**
     * The key under which the layer constraints of the nodes are given.
     */
    @Nonnull
    public static final TypeKey2<Object> LAYER_CONSTRAINTS_KEY = new TypeKey2<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter", "LayerConstraintsDpKey");

    /**
     * Returns the room half the thickness of an edge takes on each side of a dummy node that stands
     * for it: half the width of the edge that the node data names, or 0 for a node without an edge.
     */
    static double costOf(@Nonnull Node2 node, @Nonnull NodeInfo2 state, @Nonnull Lookup lookup) {
        final Edge edge = state.getPortOfNode();
        if (edge == null) {
            return 0.0;
        }
        final EdgeLayout data = lookup.lookupAttr(edge);
        return data == null ? 0.0 : 0.5 * data.getCrossSize();
    }

    /**
     * The incremental hint of a node: how the node is put into an existing layering.
     */
    public static final class LayerInfo {

        /** The hint of a node that is laid out from scratch. */
        public static final LayerInfo DEFAULT = new LayerInfo(PlacementRule.NONE);

        /** The hint of a node whose layer is not known yet and is assigned incrementally. */
        public static final LayerInfo UNASSIGNED = new LayerInfo(PlacementRule.LAYER_INCREMENTALLY);

        /** The value of the hint's {@link PlacementRule}. */
        final byte kind;

        LayerInfo(@Nonnull PlacementRule rule) {
            this.kind = (byte) rule.getValue();
        }

        @Nonnull
        public PlacementRule getPlacement() {
            return PlacementRule.fromValue(kind);
        }
    }
}
