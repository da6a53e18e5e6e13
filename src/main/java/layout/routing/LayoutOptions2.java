package layout.routing;

import app.graph2.Edge;
import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.Reader;
import app.graph2.TypeKey;
import app.layout.Block;
import app.layout.ContextConfig;
import app.layout.Graph;
import app.layout.PathKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The end labels of the layered layout: the label groups (NodeLayout) that stand at each node,
 * as each group attaches itself to its node, the measures of one label box beside its edge, and
 * the distance kept between two edges where neither end is a node of the drawing.
 */
class LayoutOptions2 {

    /** The key under which a layout hands its context to the phases that read it. */
    static final TypeKey<Object> CONTEXT_KEY = new TypeKey<>(
            Object.class, LayoutOptions2.class, "HierarchicLayouter", "EndLabelContextDpKey");

    /**
     * Both maps are keyed by node. Each list keeps its entries in the order they were added, and
     * duplicates are kept.
     */
    private final Map<Node2, ArrayList<NodeLayout>> nodeLabels = new HashMap<>();
    private final Map<Node2, ArrayList<NodePlacement>> placements = new HashMap<>();
    private final Graph graph;
    private final double spacing;
    @Nullable
    private OrthogonalEdgeRouter router;

    LayoutOptions2(@Nonnull Graph graph, double spacing) {
        this.graph = graph;
        this.spacing = spacing;
    }

    /**
     * The context that the graph holds under {@link #CONTEXT_KEY}; without one a new context
     * with the spacing phase's default distance between edges.
     */
    @Nonnull
    static LayoutOptions2 of(@Nonnull Graph graph) {
        final Reader reader = graph.getReader(CONTEXT_KEY);
        final Object context = reader != null ? reader.read(graph) : null;
        // A reader that is missing, returns null or returns another type yields a new context on
        // every call. That context is not stored in the graph, so whatever is attached to it is
        // not kept after the call.
        return context instanceof LayoutOptions2
                ? (LayoutOptions2) context
                : new LayoutOptions2(graph, new EdgeList().getMinimumEdgeToEdgeDistance());
    }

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
        // The list is created on the first attach to a node, so a node in the map always has at
        // least one group.
        nodeLabels.computeIfAbsent(node, n -> new ArrayList<>()).add(labels);
    }

    /**
     * The boxes of the label groups attached to the node, which the end segments at the node keep
     * clear of; null when no group is attached.
     */
    ArrayList<Rect> getNodeObstacles(@Nonnull Node2 node) {
        final ArrayList<NodeLayout> groups = nodeLabels.get(node);
        // A node without groups returns null, not an empty list.
        if (groups == null) {
            return null;
        }
        final ArrayList<Rect> boxes = new ArrayList<>();
        for (NodeLayout group : groups) {
            // The boxes are built anew on each call, one for each group in attach order.
            boxes.add(new Rect(group, graph));
        }
        return boxes;
    }

    /** Places the label box beside its edge at the node of its slot. */
    void place(@Nonnull NodePlacement placement) {
        // The placement is filed under the node of its slot, which is where getEdgeObstacles looks
        // for it.
        placements.computeIfAbsent(placement.getSlot().getVertex(), n -> new ArrayList<>()).add(placement);
    }

    /** The label boxes placed beside the edges at the node; null when none is. */
    ArrayList<NodePlacement> getEdgeObstacles(@Nonnull Node2 node) {
        return placements.get(node);
    }

    /** The label boxes placed beside the edges at the node, as the graph's context holds them. */
    static ArrayList<NodePlacement> getNodeEdges(@Nonnull Node2 node, @Nonnull Graph graph) {
        // When the graph holds no context, of returns a fresh one with no placements, so this
        // returns null.
        return of(graph).getEdgeObstacles(node);
    }

    /** The orthogonal router that routes the edges beside these labels, or null. */
    OrthogonalEdgeRouter getRouter() {
        return router;
    }

    void setRouter(@Nullable OrthogonalEdgeRouter router) {
        this.router = router;
    }

    /**
     * The label boxes of the edge as the graph gives them (PathKind.edgeLabelLayoutKey): all of
     * them, or only those that stand at one of its ends; null when the edge has none.
     */
    ContextConfig[] getContexts(@Nonnull Graph graph, @Nonnull Edge edge, boolean all) {
        final Reader labels = graph.getReader(PathKind.edgeLabelLayoutKey);
        final ContextConfig[] boxes = labels == null ? null : (ContextConfig[]) labels.read(edge);
        // With no label reader the result is null. With all set, the array is returned as the
        // graph gives it, even when it is empty.
        if (boxes == null || all) {
            return boxes;
        }
        final ArrayList<ContextConfig> ends = new ArrayList<>();
        for (ContextConfig box : boxes) {
            // A box without a descriptor, or whose descriptor is neither near nor far, is left
            // out.
            if (box.getDescriptor() != null && (box.getDescriptor().isNear() || box.getDescriptor().isFar())) {
                ends.add(box);
            }
        }
        // An empty filtered result becomes null, so callers see null both for an edge with no
        // labels and for one with no end labels.
        return ends.isEmpty() ? null : ends.toArray(new ContextConfig[0]);
    }

    /** The label groups attached to the node, in attach order; null when none is. */
    ArrayList getNodeLabels(@Nonnull Node2 node) {
        return nodeLabels.get(node);
    }

    /** Reads the label groups of a node: null for a node without labels. */
    @Nonnull
    Reader getReader() {
        return Factory.wrapMapAsReadable((Map) nodeLabels);
    }

    /** The distance kept between two edges. */
    double getSpacing() {
        return spacing;
    }
}
