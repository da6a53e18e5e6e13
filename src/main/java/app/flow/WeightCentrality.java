/*
 * Sums, for each node, the weights of the selected edges it touches, counting each edge at its
 * source, its target or both, and also divides those sums by the largest sum. Weights come from a
 * lazily created CapacityMap; with no weight configured, each edge counts as 1. centrality and
 * centralityAsync first run validate, which rejects both direction flags being false, resolves the
 * selections into a per-call config and requires every selected edge weight to be positive.
 * compute then walks config.edges directly, fills in zero for selected vertices without counted
 * edges, and records the smallest and largest sums.
 */
package app.flow;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.LayoutException;
import app.layout.CapacityMap;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WeightCentrality {

    /**
     * minimum and maximum hold the smallest and largest raw weight sums, not normalized values;
     * both are 0 when no node got any value.
     */
    public static final class WeightCentralityResult {

        private Binding<Node2, Double> weightSums;
        private Binding<Node2, Double> normalizedWeights;
        private double minimum;
        private double maximum;

        WeightCentralityResult() {
        }

        @Nonnull
        public final Binding<Node2, Double> getWeightSums() {
            return weightSums;
        }

        final void setWeightSums(@Nonnull Binding<Node2, Double> value) {
            weightSums = value;
        }

        @Nonnull
        public final Binding<Node2, Double> getNormalizedWeights() {
            return normalizedWeights;
        }

        final void setNormalizedWeights(@Nonnull Binding<Node2, Double> value) {
            normalizedWeights = value;
        }

        public final double getMaximum() {
            return maximum;
        }

        final void setMinimum(double value) {
            minimum = value;
        }

        public final double getMinimum() {
            return minimum;
        }

        final void setMaximum(double value) {
            maximum = value;
        }

    }

    /**
     * Created on first access by getWeightMap; validate passes the raw field, so it reaches
     * buildValueMap as null when no weight method was called.
     */
    private CapacityMap<Component2, Double> weightMap;
    private boolean considerIncoming;
    /**
     * Only outgoing edges count by default; with both flags true an edge adds its weight to its
     * source and to its target, so a self-loop adds twice to the same node.
     */
    private boolean considerOutgoing = true;
    private NodeSet<Node2> vertexSelection;
    private NodeSet<Component2> edgeSelection;

    @Nonnull
    public final CapacityMap<Component2, Double> getWeightMap() {
        if (weightMap == null) {
            weightMap = new CapacityMap<>(Double.class);
        }
        return weightMap;
    }

    public final void setWeightMap(@Nonnull CapacityMap<Component2, Double> value) {
        // Checked explicitly because @Nonnull is not enforced at run time.
        if (value == null) {
            throw Errors.nullNamed("value");
        }
        weightMap = value;
    }

    public final void applyWeightFunction(@Nullable Function<Component2, Double> func) {
        getWeightMap().setFunction(func);
    }

    public final void applyWeightRule(@Nonnull KeyValueAccess<Component2, Double> rule) {
        getWeightMap().setMapper(rule);
    }

    public final void setUniformWeight(double value) {
        getWeightMap().setValue(value);
    }

    public final void applyWeightMap(@Nullable Map<Component2, Double> map) {
        getWeightMap().setMap(map);
    }

    public final boolean isConsiderIncoming() {
        return considerIncoming;
    }

    public final void setConsiderIncoming(boolean value) {
        considerIncoming = value;
    }

    public final boolean isConsiderOutgoing() {
        return considerOutgoing;
    }

    public final void setConsiderOutgoing(boolean value) {
        considerOutgoing = value;
    }

    @Nonnull
    public final NodeSet<Node2> getVertexSelection() {
        if (vertexSelection == null) {
            vertexSelection = new NodeSet<>();
        }
        return vertexSelection;
    }

    public final void setVertexSelection(@Nonnull NodeSet<Node2> value) {
        vertexSelection = value;
    }

    public final void addVertexFilter(@Nullable KeyValueAccess<Node2, Boolean> filter) {
        getVertexSelection().setMatcher(filter);
    }

    public final void addVertexPredicate(@Nullable Predicate<Node2> predicate) {
        getVertexSelection().setPredicate(predicate);
    }

    public final void addVertices(@Nullable Iterable<Node2> vertices) {
        getVertexSelection().setIterable(vertices);
    }

    public final void addVertex(@Nullable Node2 vertex) {
        getVertexSelection().setItem(vertex);
    }

    @Nonnull
    public final NodeSet<Component2> getEdgeSelection() {
        if (edgeSelection == null) {
            edgeSelection = new NodeSet<>();
        }
        return edgeSelection;
    }

    public final void setEdgeSelection(@Nonnull NodeSet<Component2> value) {
        edgeSelection = value;
    }

    public final void addEdgeFilter(@Nullable KeyValueAccess<Component2, Boolean> filter) {
        getEdgeSelection().setMatcher(filter);
    }

    public final void addEdgePredicate(@Nullable Predicate<Component2> predicate) {
        getEdgeSelection().setPredicate(predicate);
    }

    public final void addEdges(@Nullable Iterable<Component2> edges) {
        getEdgeSelection().setIterable(edges);
    }

    public final void addEdge(@Nullable Component2 edge) {
        getEdgeSelection().setItem(edge);
    }

    @Nonnull
    public final WeightCentralityResult centrality(@Nonnull Graph gc) {
        WeightCentralityConfig config = new WeightCentralityConfig();
        validate(gc, config);
        return compute(gc, config);
    }

    @Nonnull
    public final CompletionStage<WeightCentralityResult> centralityAsync(@Nonnull Graph canvas) {
        WeightCentralityConfig config = new WeightCentralityConfig();
        // validate runs on the calling thread, so a flag or weight error throws here instead of
        // through the returned stage.
        validate(canvas, config);
        return Promise.supply(new Supplier<WeightCentralityResult>() {
            @Override
            public WeightCentralityResult get() {
                return compute(canvas, config);
            }
        });
    }

    private void validate(Graph gc, WeightCentralityConfig config) {
        // Rejected up front because with neither direction enabled no edge would add to any node.
        if (!isConsiderIncoming() && !isConsiderOutgoing()) {
            throw new IllegalStateException(
                    "ConsiderIncomingEdges and ConsiderOutgoingEdges may not both be false.");
        }
        config.select(gc, vertexSelection, edgeSelection);

        // Built over the resolved selected edges; the positivity check below runs only when a map
        // comes back.
        config.weightFunction = QueryMaps.buildValueMap(
                Double.class, weightMap, config.edges
        );
        if (config.weightFunction != null) {
            for (Component2 edge : config.edges) {
                double weight = config.weightFunction.get(edge);
                // Strictly positive: 0.5 passes, while 0.0 and every negative value throw.
                if (weight <= 0) {
                    throw new IllegalStateException(
                            "Edge weights for weight centrality must be positive."
                    );
                }
            }
        }
    }

    /**
     * Runs without an Evaluator and without exception wrapping, so a LayoutException for an edge
     * whose endpoint is not a node reaches the caller unchanged. The direction flags are read from
     * the instance here rather than copied into config by validate.
     */
    private WeightCentralityResult compute(Graph gc, WeightCentralityConfig config) {
        DefaultValueMap<Node2, Double> nodeWeights = new DefaultValueMap<>(Double.class);
        double nodeMax = Double.NEGATIVE_INFINITY;
        double nodeMin = Double.POSITIVE_INFINITY;
        // A null weight function means each counted edge adds 1, so the sums become edge counts
        // per node.
        boolean countOnly = config.weightFunction == null;
        for (Component2 edge : config.edges) {
            if (isConsiderOutgoing()) {
                Node2 node = ControlFlags.getSourceNode(edge);
                // A null source node is treated as an edge attached to another edge, and it aborts
                // the whole computation.
                if (node == null) {
                    throw new LayoutException("Graph contains edge to edge connections");
                }
                // The running sum starts from whatever nodeWeights returns for a node not yet
                // stored; the -1.0 default is installed only after both loops, so moving
                // setDefaultValue above this loop would start every sum at -1.
                double weight = nodeWeights.get(node);
                if (countOnly) {
                    weight += 1;
                } else {
                    weight += config.weightFunction.get(edge);
                }
                nodeWeights.put2(node, weight);
            }
            if (isConsiderIncoming()) {
                Node2 node = ControlFlags.getTargetNode(edge);
                if (node == null) {
                    throw new LayoutException("Graph contains edge to edge connections");
                }
                double weight = nodeWeights.get(node);
                if (countOnly) {
                    weight += 1;
                } else {
                    weight += config.weightFunction.get(edge);
                }
                nodeWeights.put2(node, weight);
            }
        }
        Set<Node2> knownNodes = new HashSet<>();
        // Min and max are first taken only over nodes that got a sum from at least one edge.
        // Example, outgoing only: edges a→b weight 2 and b→c weight 3 give a=2 and b=3, so min is
        // 2 and max is 3 at this point.
        for (Map.Entry<Node2, Double> e : nodeWeights.entries()) {
            Node2 vertex = e.getKey();
            knownNodes.add(vertex);
            double w = e.getValue();
            if (nodeMax < w) {
                nodeMax = w;
            }
            if (nodeMin > w) {
                nodeMin = w;
            }
        }
        // Nodes without any edges get an explicit weight of zero, so every
        // node of the selection has a stored value.
        for (Node2 vertex : config.vertices) {
            // Continuing the example, c has no outgoing edge, so it is stored as 0.0 and pulls
            // nodeMin down to 0 while nodeMax stays 3.
            if (!knownNodes.contains(vertex)) {
                nodeWeights.put2(vertex, 0.0);
                nodeMin = 0;
            }
        }
        // The infinite starting values survive only when no node received any value, as with no
        // edges and no vertices, and are then reset to 0.
        if (nodeMin == Double.POSITIVE_INFINITY) {
            nodeMin = 0;
        }
        if (nodeMax == Double.NEGATIVE_INFINITY) {
            nodeMax = 0;
        }
        // From here on, lookups of nodes that were never stored return -1.0, while isolated
        // selected vertices already hold an explicit 0.0.
        nodeWeights.setDefaultValue(-1.0);
        DefaultValueMap<Node2, Double> target = new DefaultValueMap<>(Double.class);
        target.setDefaultValue(-1.0);
        for (Map.Entry<Node2, Double> e : nodeWeights.entries()) {
            Node2 k = e.getKey();
            // Sums are never negative, so dividing by the max maps them into 0 to 1: in the
            // example a=2/3, b=1, c=0. A max of 0 means every stored sum is 0, and each normalized
            // value is set to 0 instead of dividing by zero.
            double v = nodeMax != 0.0 ? (e.getValue() / nodeMax) : 0.0;
            target.put2(k, v);
        }
        WeightCentralityResult result = new WeightCentralityResult();
        result.setWeightSums(new Binding<>(Double.class, nodeWeights));
        result.setNormalizedWeights(new Binding<>(Double.class, target));
        result.setMinimum(nodeMin);
        result.setMaximum(nodeMax);
        return result;
    }

    private static class WeightCentralityConfig extends Frame {

        /**
         * Set by validate and left null when buildValueMap returns null, which compute treats as
         * count-only mode.
         */
        public KeyValueAccess<Component2, Double> weightFunction;

    }

}
