package layout.routing;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Layouter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The subcomponent stage of the layered layout. The nodes that the graph marks with one
 * subcomponent descriptor ({@link Anchor#subcomponentDescriptorKey}) are laid out by the
 * descriptor's own layouter, apart from the rest of the graph. While the layout inside this stage
 * runs, an integrated subcomponent is one node of the subcomponent's size, at which the edges
 * between the subcomponent and the rest end; afterwards the subcomponent is moved onto the place
 * that node got (the automatic policy integrates too). An isolated subcomponent is left out of the
 * layout inside and then placed below the drawing, a layer distance apart, centred under its root
 * (the single node of the rest it hangs on) when it has one. A descriptor without a layouter, or
 * with the owning layout as its layouter, leaves its nodes to the layout inside.
 */
class RoutingOptions extends ChainLink {

    /** The layout this stage belongs to; set before each run. */
    Anchor owner;

    @Override
    public void layout(@Nonnull Graph graph) {
        // Without a reader under the key nothing is a subcomponent, and the whole graph goes to
        // the layout inside.
        final Reader descriptors = graph.getReader(Anchor.subcomponentDescriptorKey);
        final Map<LayoutOptions, NodeList2> groups = new LinkedHashMap<>();
        if (descriptors != null) {
            for (NodeIterator it = graph.nodes(); it.ok(); it.next()) {
                final LayoutOptions options = (LayoutOptions) descriptors.read(it.node());
                // A descriptor with no layouter, or with the owner as its layouter, is skipped so
                // its nodes stay with the layout inside. The LinkedHashMap keeps first-seen order,
                // which fixes the order of the separate layouts and the stacking of isolated
                // parts.
                if (options != null && options.getAnchor() != null && options.getAnchor() != owner) {
                    groups.computeIfAbsent(options, o -> new NodeList2()).add(it.node());
                }
            }
        }
        if (groups.isEmpty()) {
            propagate(graph);
            return;
        }

        // each subcomponent is laid out on its own nodes alone
        for (Map.Entry<LayoutOptions, NodeList2> group : groups.entrySet()) {
            // A HashSet keeps the membership checks in the node and edge scans constant time.
            final Set<Object> members = new HashSet<Object>(group.getValue());
            final NodeGroup others = new NodeGroup(graph);
            for (Node2 n : graph.getNodeArray()) {
                if (!members.contains(n)) {
                    // With all other nodes hidden along with their edges, the subcomponent's
                    // layouter sees only its own nodes and inner edges.
                    others.removeNodeAndEdges(n);
                }
            }
            try {
                final Layouter layouter = group.getKey().getAnchor();
                layouter.layout(graph);
            } finally {
                // The finally shows the other nodes again even if the layouter throws.
                others.unhideAll();
            }
        }

        // an isolated subcomponent is left out while the layout inside runs
        final Map<NodeList2, Node2> isolated = new LinkedHashMap<>();
        for (Map.Entry<LayoutOptions, NodeList2> group : groups.entrySet()) {
            if (group.getKey().getPlacement() == PlacementPolicy.ISOLATED) {
                // The root is resolved before anything is hidden or moved.
                isolated.put(group.getValue(), group.getKey().resolveRoot(graph));
            }
        }
        // Isolated nodes stay hidden until bottom is measured, so they do not count in it.
        final NodeGroup left = new NodeGroup(graph);
        for (NodeList2 nodes : isolated.keySet()) {
            for (NodeIterator it = nodes.nodes(); it.ok(); it.next()) {
                left.removeNodeAndEdges(it.node());
            }
        }

        // each other subcomponent stands in as one node while the layout inside runs
        final List<NodeList2> integrated = new ArrayList<>();
        final List<Node2> standIns = new ArrayList<>();
        final List<Rectangle2> boxes = new ArrayList<>();
        final List<ChildEdge> childEdges = new ArrayList<>();
        final NodeGroup hidden = new NodeGroup(graph);
        for (NodeList2 nodes : groups.values()) {
            if (isolated.containsKey(nodes)) {
                continue;
            }
            integrated.add(nodes);
            final Set<Object> members = new HashSet<Object>(nodes);
            final ElementSet inner = new ElementSet();
            for (Edge e : graph.getEdgeArray()) {
                if (members.contains(e.source()) && members.contains(e.target())) {
                    inner.add(e);
                }
            }
            final Rectangle2 box = GraphUtils.collectBounds(graph, nodes.nodes(), inner.edges(), false);
            final Node2 standIn = graph.createNode();
            // At least 1 by 1, so a subcomponent whose bounds have zero width or height still gets
            // a node with size.
            graph.setSize(standIn, Math.max(1, box.width), Math.max(1, box.height));
            graph.setLocation(standIn, box.originX, box.originY);
            for (Edge e : graph.getEdgeArray()) {
                final boolean fromChild = members.contains(e.source());
                if (fromChild != members.contains(e.target())) {
                    final ChildEdge edge = new ChildEdge(e, fromChild ? e.source() : e.target());
                    childEdges.add(edge);
                    graph.changeEdge(e, fromChild ? standIn : e.source(), fromChild ? e.target() : standIn);
                }
            }
            for (NodeIterator it = nodes.nodes(); it.ok(); it.next()) {
                hidden.removeNodeAndEdges(it.node());
            }
            standIns.add(standIn);
            boxes.add(box);
        }
        try {
            // The finally restores the graph even if the layout inside throws. integrated,
            // standIns and boxes share one index.
            propagate(graph);
        } finally {
            hidden.unhideAll();
            int i = 0;
            for (NodeList2 nodes : integrated) {
                final Node2 standIn = standIns.get(i);
                final Rectangle2 box = boxes.get(i++);
                GraphUtils.translateNodes(graph, nodes.nodes(),
                        graph.getX(standIn) - box.originX, graph.getY(standIn) - box.originY);
            }
            // last changed first, so that an edge between two subcomponents gets its own ends back
            for (int k = childEdges.size() - 1; k >= 0; k--) {
                final ChildEdge edge = childEdges.get(k);
                graph.changeEdge(edge.getEdge(), edge.getSourceNode(), edge.getTargetNode());
                GraphUtils.resetPath(graph, edge.getEdge(), false);
            }
            for (Node2 standIn : standIns) {
                graph.removeNode(standIn);
            }
            // Measured before the isolated nodes are shown, so bottom covers only the laid-out
            // drawing. An empty drawing stacks from y 0.
            double bottom = 0;
            for (NodeIterator it = graph.nodes(); it.ok(); it.next()) {
                bottom = Math.max(bottom, graph.getY(it.node()) + graph.getHeight(it.node()));
            }
            left.unhideAll();
            for (Map.Entry<NodeList2, Node2> e : isolated.entrySet()) {
                // Each isolated subcomponent goes below the one before, in first-seen order.
                bottom = placeBelow(graph, e.getKey(), e.getValue(), bottom);
            }
        }
    }

    /**
     * Moves an isolated subcomponent a layer distance below <code>bottom</code>, centred under its
     * root when it has one and else at the left, and lets the edges between it and the rest be
     * routed anew. Returns the new bottom.
     */
    private double placeBelow(Graph graph, NodeList2 nodes, Node2 root, double bottom) {
        final Set<Object> members = new HashSet<Object>(nodes);
        final ElementSet inner = new ElementSet();
        for (Edge e : graph.getEdgeArray()) {
            final boolean source = members.contains(e.source());
            if (source && members.contains(e.target())) {
                inner.add(e);
            } else if (source || members.contains(e.target())) {
                // Edges between the subcomponent and the rest lose their paths, since one end is
                // about to move.
                GraphUtils.resetPath(graph, e, true);
            }
        }
        final Rectangle2 box = GraphUtils.collectBounds(graph, nodes.nodes(), inner.edges(), false);
        // 20 is used when no owner is set.
        final double gap = owner != null ? owner.getMinimumLayerDistance() : 20;
        // A root at x 100 with width 40 and a box width of 60 give x 90. Without a root the box's
        // left edge goes to x 0.
        final double x = root != null ? graph.getX(root) + (graph.getWidth(root) - box.width) / 2 : 0;
        GraphUtils.translateNodes(graph, nodes.nodes(), x - box.originX, bottom + gap - box.originY);
        // The new bottom is bottom plus gap plus the box height, so the next subcomponent goes
        // below this one.
        return bottom + gap + box.height;
    }

    /**
     * An edge between a node of a subcomponent (the child node) and a node outside it, with its
     * original ends.
     */
    static final class ChildEdge {
        private final Edge edge;
        private final Node2 source;
        private final Node2 target;
        private final Node2 child;

        /**
         * The ends are taken here, before changeEdge moves one of them, so they are the ends to
         * restore.
         */
        ChildEdge(@Nonnull Edge edge, @Nonnull Node2 child) {
            this.edge = edge;
            this.source = edge.source();
            this.target = edge.target();
            this.child = child;
        }

        Edge getEdge() {
            return edge;
        }

        Node2 getSourceNode() {
            return source;
        }

        Node2 getTargetNode() {
            return target;
        }

        Node2 getChildNode() {
            return child;
        }
    }
}
