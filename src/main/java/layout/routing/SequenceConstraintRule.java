package layout.routing;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Reader;
import app.layout.Graph;
import app.layout.GroupingDataKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The sequence constraints that a graph holds as an id graph under
 * {@link Anchor#sequenceConstraintsMementoKey} (see {@link OrderConstraintFactory}: an edge from
 * one id to another puts the first node in front of the second in their layer, and a node flagged
 * true goes to the start of its layer, one flagged false to its end), as the sequencers ask them.
 * A node is known by its id ({@link GroupingDataKeys#NODE_ID_KEY}) or else by itself.
 */
class SequenceConstraintRule implements CrossingRule {

    /**
     * Maps a node's id, or the node itself, to its node in the constraint graph; empty when that
     * graph has no id map.
     */
    private final Map<?, ?> idNodes;
    /**
     * Null when the constraint graph has no start/end data; then no node carries a flag.
     */
    private final Reader startOrEnd;
    /** For each node of the layering, the nodes of its layer it must stay in front of. */
    private final Map<Node2, Set<Node2>> inFront = new IdentityHashMap<>();
    /** For each node of the layering, the nodes of its layer it must stay behind. */
    private final Map<Node2, Set<Node2>> behind = new IdentityHashMap<>();
    /** For each node of the layering, the number of nodes in its layer. */
    private final Map<Node2, Integer> layerSizes = new IdentityHashMap<>();

    private SequenceConstraintRule(app.graph2.Graph constraints) {
        final Reader ids = constraints.getReader(SequenceConstraintKeys.ID2NODE_DP_KEY);
        this.idNodes = ids == null ? new HashMap<>() : (Map<?, ?>) ids.read(constraints);
        this.startOrEnd = constraints.getReader(SequenceConstraintKeys.HEAD_TAIL_DP_KEY);
    }

    /** The constraints the graph holds, or null. */
    @Nullable
    static SequenceConstraintRule of(@Nonnull app.graph2.Graph graph) {
        final app.graph2.Graph constraints = Graph2Views.find(graph);
        return constraints != null ? new SequenceConstraintRule(constraints) : null;
    }

    private Node2 idNodeOf(Node2 node, Reader ids) {
        // Without an id reader, or when a node has no id, the node itself is the key.
        final Object read = ids != null ? ids.read(node) : null;
        final Object id = read != null ? read : node;
        return (Node2) idNodes.get(id);
    }

    /** True (start), false (end) or null for an id node. */
    private Boolean flagOf(Node2 idNode) {
        return idNode == null || startOrEnd == null ? null : (Boolean) startOrEnd.read(idNode);
    }

    @Override
    public void prepare(@Nonnull Graph graph, @Nonnull Lookup lookup, boolean incremental) {
        // Cleared first, so nothing from an earlier layering stays; without a layering the maps
        // stay empty and the rule matches no node.
        inFront.clear();
        behind.clear();
        layerSizes.clear();
        final Reader layeringReader = graph.getReader(LayoutConstants.LAYERING_KEY);
        if (layeringReader == null) {
            return;
        }
        final EdgeSection layering = (EdgeSection) layeringReader.read(graph);
        final Reader ids = graph.getReader(GroupingDataKeys.NODE_ID_KEY);
        for (int i = 0; i < layering.getLayerIndex(); i++) {
            // Constraints only relate nodes of the same layer, so the id lookup is built per
            // layer.
            final Map<Node2, Node2> nodeOfId = new IdentityHashMap<>();
            final List<Node2> layer = new ArrayList<>();
            final Map<Node2, Boolean> flags = new IdentityHashMap<>();
            for (ListNode cell = layering.getNode(i).getPlacement().head(); cell != null; cell = cell.getPrev()) {
                final Node2 node = (Node2) cell.getValue();
                layer.add(node);
                inFront.put(node, new HashSet<Node2>());
                behind.put(node, new HashSet<Node2>());
                final Node2 idNode = idNodeOf(node, ids);
                flags.put(node, flagOf(idNode));
                if (idNode != null) {
                    // If two nodes of the layer share an id node, the later one in the walk wins.
                    nodeOfId.put(idNode, node);
                }
            }
            for (Node2 node : layer) {
                layerSizes.put(node, layer.size());
            }
            // a constraint path between two nodes of the layer orders them
            for (Map.Entry<Node2, Node2> from : nodeOfId.entrySet()) {
                // Depth-first search from each id node. It is set per start, so cycles end, and
                // the order is transitive: a path a→x→b puts a in front of b even when x is in
                // another layer.
                final Set<Node2> seen = new HashSet<>();
                final List<Node2> open = new ArrayList<>();
                open.add(from.getKey());
                while (!open.isEmpty()) {
                    final Node2 v = open.remove(open.size() - 1);
                    for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                        if (seen.add(e.target())) {
                            open.add(e.target());
                            final Node2 later = nodeOfId.get(e.target());
                            // A start node reached again over a cycle is not put in front of
                            // itself.
                            if (later != null && later != from.getValue()) {
                                inFront.get(from.getValue()).add(later);
                                behind.get(later).add(from.getValue());
                            }
                        }
                    }
                }
            }
            // the start flag puts a node in front of all others of its layer, the end flag behind
            for (Node2 node : layer) {
                final Boolean flag = flags.get(node);
                if (flag == null) {
                    continue;
                }
                for (Node2 other : layer) {
                    // Nodes with equal flags impose nothing on each other, but an unflagged node
                    // counts as different. In a layer holding a start node, a plain node and an
                    // end node, the start node goes in front of both and the end node behind both.
                    if (other != node && !flag.equals(flags.get(other))) {
                        (flag ? inFront : behind).get(node).add(other);
                        (flag ? behind : inFront).get(other).add(node);
                    }
                }
            }
        }
    }

    @Override
    public boolean isViolated(@Nonnull Graph graph, @Nonnull Node2 after, @Nonnull Node2 before) {
        // True when before must stay in front of after; a node outside the layering is never
        // constrained.
        final Set<Node2> front = inFront.get(before);
        return front != null && front.contains(after);
    }

    @Override
    public boolean matches(@Nonnull Graph graph, @Nonnull Node2 node) {
        final Set<Node2> front = inFront.get(node);
        final Set<Node2> back = behind.get(node);
        // && binds tighter than ||: the node matches when either set is non-empty.
        return front != null && !front.isEmpty() || back != null && !back.isEmpty();
    }

    @Override
    public void assignBounds(@Nonnull Graph graph, @Nonnull int[] starts, @Nonnull int[] widths) {
        for (Map.Entry<Node2, Set<Node2>> e : inFront.entrySet()) {
            final Node2 node = e.getKey();
            // Every key of inFront has a size, since both maps are filled together.
            final int layerSize = layerSizes.get(node);
            // The start slot is the number of nodes it must stay behind, and the width is what
            // remains. In a layer of 5, with 1 node in front and 2 behind it, start is 1 and width
            // 2; contradictory constraints would push the width to 0 or below, so it is kept at
            // least 1.
            starts[node.getIndex()] = behind.get(node).size();
            widths[node.getIndex()] = Math.max(1, layerSize - behind.get(node).size() - e.getValue().size());
        }
    }

    @Nonnull
    @Override
    public Comparator<Object> createOrder(@Nonnull Graph graph, @Nonnull Guard[] layers, @Nonnull final int[] order,
            boolean random) {
        final Map<Object, Integer> rank = new IdentityHashMap<>();
        // Seeded with the number of layers, so the same input gives the same random ties.
        final Random ties = random ? new Random(layers.length) : null;
        for (Guard layer : layers) {
            // take the nodes whose front constraints are met, the one at the smallest position
            // first (a random one with random ties)
            final List<Node2> open = new ArrayList<>();
            final Map<Node2, Integer> waiting = new IdentityHashMap<>();
            // Only partners in this layer count; a constraint partner outside it never blocks a
            // node.
            final Set<Object> members = Collections.newSetFromMap(new IdentityHashMap<>());
            for (ListNode cell = layer.head(); cell != null; cell = cell.getPrev()) {
                members.add(cell.getValue());
            }
            for (ListNode cell = layer.head(); cell != null; cell = cell.getPrev()) {
                final Node2 node = (Node2) cell.getValue();
                // behind holds the nodes that must come first, so count is how many of them still
                // have to be placed.
                final Set<Node2> front = behind.get(node);
                int count = 0;
                if (front != null) {
                    for (Node2 f : front) {
                        count += members.contains(f) ? 1 : 0;
                    }
                }
                waiting.put(node, count);
                if (count == 0) {
                    open.add(node);
                }
            }
            // Topological order per layer; ranks restart at 0, so they only compare within one
            // layer.
            int next = 0;
            while (!open.isEmpty()) {
                int pick = 0;
                // The open node at the smallest current position goes first, so unconstrained
                // nodes keep their sequence.
                for (int i = 1; i < open.size(); i++) {
                    if (order[open.get(i).getIndex()] < order[open.get(pick).getIndex()]) {
                        pick = i;
                    }
                }
                // With random ties the scan's choice is replaced by a random open node.
                if (ties != null) {
                    pick = ties.nextInt(open.size());
                }
                final Node2 node = open.remove(pick);
                rank.put(node, next++);
                final Set<Node2> later = inFront.get(node);
                if (later != null) {
                    for (Node2 l : later) {
                        final Integer count = waiting.get(l);
                        // Nodes with no waiting entry are in another layer and are skipped.
                        if (count != null && count > 0) {
                            waiting.put(l, count - 1);
                            if (count == 1) {
                                open.add(l);
                            }
                        }
                    }
                }
            }
            // nodes on a constraint cycle keep their positions behind the others
            for (Map.Entry<Node2, Integer> w : waiting.entrySet()) {
                // Nodes never opened (on a constraint cycle or waiting on one) rank after all
                // placed nodes and keep their mutual order: with next 3 and position 2 the rank is
                // 5.
                if (!rank.containsKey(w.getKey())) {
                    rank.put(w.getKey(), next + order[w.getKey().getIndex()]);
                }
            }
        }
        return new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                // Nodes without a rank compare by their current position.
                final Integer ra = rank.get(a);
                final Integer rb = rank.get(b);
                return Integer.compare(ra == null ? order[((Node2) a).getIndex()] : ra,
                        rb == null ? order[((Node2) b).getIndex()] : rb);
            }
        };
    }

    @Override
    public void dispose(@Nonnull Graph graph, @Nonnull Lookup lookup, boolean incremental) {
        inFront.clear();
        behind.clear();
        layerSizes.clear();
    }
}
