package layout.routing;

import app.graph2.Node2;
import app.layout.Block;
import app.layout.ContextConfig;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The end labels of the layered layout: the label groups (NodeLayout) that stand at each node,
 * as each group attaches itself to its node, and the measures of one label box beside its edge.
 */
class LayoutOptions2 {

    private final Map<Node2, ArrayList<NodeLayout>> nodeLabels = new HashMap<>();

    /**
     * The orientation support that turns the labels of one group to the side they stand on and
     * back.
     */
    @Nonnull
    static Block createBlockList(@Nonnull Graph graph) {
        return new Block();
    }

    /**
     * The distance that a label box keeps from its edge: its descriptor's margin for a label
     * beside the edge, none for a label on it.
     */
    static double measure(@Nonnull ContextConfig box) {
        return NodeLayout.getChildMargin(box);
    }

    /** Attaches the label group to the node it stands at. */
    void apply(@Nonnull Node2 node, @Nonnull NodeLayout labels) {
        nodeLabels.computeIfAbsent(node, n -> new ArrayList<>()).add(labels);
    }

    /** The label groups attached to the node, in attach order; null when none is. */
    ArrayList getNodeLabels(@Nonnull Node2 node) {
        return nodeLabels.get(node);
    }
}
