package layout.routing;

import app.graph2.Accessors;
import app.graph2.CostCalculator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.graph2.TypeKey;
import app.layout.FilterMode;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Finds a layer for each node of a graph from layer constraints between its nodes
 * (LayerCompactor): relations "at least so many layers below", some with a weight that pulls
 * their two nodes together, and "in the same layer". The graph holds the {@link Constraints}
 * while they are collected; {@link #build} ranks a graph of the constraints, one node for the
 * nodes that share a layer and one edge for each relation, with the least weighted span
 * (network simplex), so the constraints must not contradict each other.
 */
final class ConstraintBuilder {

    /** The key under which the graph holds its constraints until they are disposed. */
    static final TypeKey<Object> CONSTRAINTS_KEY = new TypeKey<>(Object.class, ConstraintBuilder.class,
            "LayerCompactor", "ConstraintsDpKey");

    /**
     * False by default, so every relation weighs one until this is enabled.
     */
    private boolean enabled;

    /** Whether the weights of the relations count; while not, every relation weighs one. */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Empty constraints that the graph holds until they are disposed. */
    @Nonnull
    static Constraints createConstraints(@Nonnull Graph graph) {
        return new Constraints(graph);
    }

    /**
     * Gives each node of the graph in <code>ranks</code> the rank that the graph's constraints
     * ask for (the smallest is 0). The items of the constraints are the nodes' ids under
     * {@link FilterMode#nodeIdKey}, a node without an id standing for itself. The ranking runs on
     * a graph of its own, so no edge is added to <code>graph</code> and <code>createdEdges</code>
     * stays as it is.
     */
    void build(@Nonnull Graph graph, @Nonnull NodeMap ranks, @Nonnull ElementSet createdEdges) {
        final Reader held = graph.getDataProvider(CONSTRAINTS_KEY);
        final Constraints constraints = held != null ? (Constraints) held.read(graph) : null;
        final Reader ids = graph.getDataProvider(FilterMode.nodeIdKey);
        final Map<Object, Node2> byItem = new HashMap<>();
        for (NodeIterator it = graph.nodes(); it.ok(); it.next()) {
            final Node2 n = it.node();
            final Object id = ids != null ? ids.read(n) : null;
            // If two nodes share an id, the later one takes the entry, and constraints on that id
            // reach only that node.
            byItem.put(id != null ? id : n, n);
        }
        // the nodes of one layer share one node of the ranked graph
        final Map<Node2, Node2> sameLayer = new HashMap<>();
        if (constraints != null) {
            for (Object[] pair : constraints.sameLayer) {
                final Node2 a = byItem.get(pair[0]);
                final Node2 b = byItem.get(pair[1]);
                // Pairs that name an unknown item are skipped. Linking only distinct roots keeps
                // the parent map free of cycles, which would make find loop forever.
                if (a != null && b != null && find(sameLayer, a) != find(sameLayer, b)) {
                    sameLayer.put(find(sameLayer, a), find(sameLayer, b));
                }
            }
        }
        final app.graph2.Graph ranked = new app.graph2.Graph();
        final Map<Node2, Node2> rankNode = new HashMap<>();
        for (NodeIterator it = graph.nodes(); it.ok(); it.next()) {
            // One ranked node for each layer group, created in the graph's node order.
            final Node2 root = find(sameLayer, it.node());
            if (!rankNode.containsKey(root)) {
                rankNode.put(root, ranked.createNode());
            }
        }
        final EdgeMap minLengths = ranked.createEdgeMap();
        final EdgeMap weights = ranked.createEdgeMap();
        if (constraints != null) {
            for (Relation r : constraints.relations) {
                final Node2 upper = byItem.get(r.upper);
                final Node2 lower = byItem.get(r.lower);
                // Relations with an item that is not in the graph are dropped.
                if (upper == null || lower == null) {
                    continue;
                }
                final Node2 from = rankNode.get(find(sameLayer, upper));
                final Node2 to = rankNode.get(find(sameLayer, lower));
                // A relation between two nodes of one layer group is dropped, whatever its
                // distance.
                if (from != to) {
                    final app.graph2.Edge e = ranked.createEdge(from, to);
                    minLengths.setInt(e, r.distance);
                    weights.setInt(e, enabled ? r.weight : 1);
                }
            }
        }
        final NodeMap rankOf = ranked.createNodeMap();
        CostCalculator.measure(ranked, rankOf, weights, minLengths);
        for (NodeIterator it = graph.nodes(); it.ok(); it.next()) {
            final Node2 n = it.node();
            // Every node of the graph got a ranked node above, so this lookup always finds one.
            ranks.setInt(n, rankOf.getInt(rankNode.get(find(sameLayer, n))));
        }
    }

    private static Node2 find(Map<Node2, Node2> parent, Node2 n) {
        Node2 root = n;
        while (parent.containsKey(root)) {
            root = parent.get(root);
        }
        return root;
    }

    /** One relation: <code>lower</code> at least <code>distance</code> layers below <code>upper</code>. */
    private static final class Relation {
        final Object upper;
        final Object lower;
        final int distance;
        final int weight;

        Relation(Object upper, Object lower, int distance, int weight) {
            this.upper = upper;
            this.lower = lower;
            this.distance = distance;
            this.weight = weight;
        }
    }

    /**
     * The layer constraints of the items (node ids) of one graph, held by the graph under
     * {@link #CONSTRAINTS_KEY} until {@link #dispose}. A plain relation weighs one.
     */
    static final class Constraints {

        private Graph graph;
        final List<Relation> relations = new ArrayList<>();
        final List<Object[]> sameLayer = new ArrayList<>();

        Constraints(@Nonnull Graph graph) {
            this.graph = graph;
            // Creating the constraints is what makes the graph hold them. build finds them only
            // through this reader.
            graph.setReader(CONSTRAINTS_KEY, Accessors.constant((Object) this));
        }

        /** <code>item</code> at least <code>distance</code> layers below <code>reference</code>. */
        void addBelow(Object reference, Object item, int distance) {
            relations.add(new Relation(reference, item, distance, 1));
        }

        /** <code>item</code> at least <code>distance</code> layers above <code>reference</code>. */
        void addAbove(Object reference, Object item, int distance) {
            // The roles are swapped, so item becomes the upper end of the relation.
            relations.add(new Relation(item, reference, distance, 1));
        }

        /** As {@link #addBelow}, with a weight that pulls the two together. */
        void addBelowWeighted(Object reference, Object item, int distance, int weight) {
            relations.add(new Relation(reference, item, distance, weight));
        }

        /** As {@link #addAbove}, with a weight that pulls the two together. */
        void addAboveWeighted(Object reference, Object item, int distance, int weight) {
            relations.add(new Relation(item, reference, distance, weight));
        }

        /**
         * Only membership counts, so the order of the two items does not matter.
         */
        void addSameLayer(Object item, Object other) {
            sameLayer.add(new Object[]{item, other});
        }

        /** <code>next</code> in a later layer than <code>item</code>. */
        void addOrdered(Object item, Object next) {
            // Distance 1 with the plain weight of one.
            addBelow(item, next, 1);
        }

        /** Lets the graph go of the constraints. */
        void dispose() {
            // The graph is nulled, so a second call only clears the lists again.
            if (graph != null) {
                graph.removeReader(CONSTRAINTS_KEY);
                graph = null;
            }
            relations.clear();
            sameLayer.clear();
        }
    }
}
