/*
 * Splits the nodes of a graph into two groups by two-coloring it, and records for each node which
 * group it landed in. Callers configure optional node and edge filters through NodeSet fields that
 * are created lazily. partition or partitionAsync first runs prepare to fill a PartitionInputs
 * frame from those filters. buildPartition then builds an Evaluator over that selection, checks it
 * for a two-coloring and assembles a PartitionResult. When no coloring is found, the result is
 * marked invalid and carries empty groups and an empty index.
 */
package app.flow;

import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Bipartite;
import app.graph2.SlotNode;
import app.graph2.NodeMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Promise;

import java.util.ArrayList;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class PartitionBuilder {

    @Nonnull
    public final PartitionResult partition(@Nonnull Graph graph) {
        // A fresh frame is made for each call, so separate calls never share selection state.
        PartitionInputs inputs = new PartitionInputs();
        prepare(graph, inputs);
        return buildPartition(graph, inputs);
    }

    @Nonnull
    public final CompletionStage<PartitionResult> partitionAsync(@Nonnull Graph graph) {
        PartitionInputs inputs = new PartitionInputs();
        // prepare runs on the calling thread; only buildPartition runs inside the supplier given
        // to Promise.supply.
        prepare(graph, inputs);
        return Promise.supply(new Supplier<PartitionResult>() {            
            @Override
            public PartitionResult get() {
                return buildPartition(graph, inputs);
            }
        });
    }
    
    private static PartitionResult buildPartition(Graph graph, PartitionInputs inputs) {
        SlotNode[] markers = Frame.getCache();
        try {
            // The selected vertices and edges are passed only when the matching filter flag is
            // set; otherwise null goes to the Evaluator in their place.
            Iterable<Node2> vertices = inputs.hasVertexFilter ? inputs.vertices : null;
            Iterable<Component2> edges = inputs.hasEdgeFilter ? inputs.edges : null;
            Evaluator eval = new Evaluator(graph, vertices, edges);
            // A node map of the graph receives the coloring that the check computes.
            NodeMap colors = eval.getGraph().createNodeMap();
            // A false result takes the invalid branch, which returns before any node is grouped.
            if (!Bipartite.checkColoring(eval.getGraph(), colors)) {
                PartitionResult result = new PartitionResult();
                result.setValid(false);
                result.setAccepted(new PartitionGroup(LazySequence.EMPTY2));
                result.setRejected(new PartitionGroup(LazySequence.EMPTY2));
                // The invalid result still gets an index, but it is built over an empty map, so no
                // lookup finds a stored group.
                DefaultValueMap<Node2, PartitionGroup> temp = new DefaultValueMap<Node2, PartitionGroup>(PartitionGroup.class);

                result.setIndex(new Binding<Node2, PartitionGroup>(PartitionGroup.class, temp));
                return result;
            }
            ArrayList<Node2> targetAccepted = new ArrayList<Node2>();
            ArrayList<Node2> targetRejected = new ArrayList<Node2>();
            for (app.graph2.Node2 graphNode : eval.getGraph().getNodeArray()) {
                // Nodes colored Bipartite.colorRed go to the accepted list and every other color
                // goes to the rejected list; eval.toNode converts each graph node back to the
                // caller's node type.
                ArrayList<Node2> target = colors.read(graphNode) == Bipartite.colorRed ? targetAccepted : targetRejected;
                target.add(eval.toNode(graphNode));
                if (markers == null) {
                    break;
                }
            }
            PartitionGroup accepted = new PartitionGroup(LazySequence.<Node2>fromList(targetAccepted));
            PartitionGroup rejected = new PartitionGroup(LazySequence.<Node2>fromList(targetRejected));
            // Maps each node to the one shared accepted or rejected PartitionGroup instance;
            // isSameGroup relies on that sharing.
            DefaultValueMap<Node2, PartitionGroup> temp = new DefaultValueMap<Node2, PartitionGroup>(PartitionGroup.class);
            for (Node2 node : targetAccepted) {
                temp.put2(node, accepted);
                if (markers == null) {
                    break;
                }
            }
            for (Node2 node : targetRejected) {
                temp.put2(node, rejected);
                if (markers == null) {
                    break;
                }
            }

            PartitionResult result = new PartitionResult();
            result.setValid(true);
            result.setAccepted(accepted);
            result.setRejected(rejected);
            Binding<Node2, PartitionGroup> binding = new Binding<Node2, PartitionGroup>(
                PartitionGroup.class, temp, inputs.vertices);
            result.setIndex(binding);
            return result;
        } catch (RuntimeException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Nonnull
    public final NodeSet<Node2> getLabelFilters() {
        return labelFilters != null ? labelFilters : (labelFilters = new NodeSet<Node2>());
    }

    public final void setLabelFilters(@Nonnull NodeSet<Node2> value) {
        labelFilters = value;
    }
    private NodeSet<Node2> labelFilters;

    /**
     * Like the other label helpers below, this configures the label filter set and creates it
     * first if needed.
     */
    public final void applyLabelFilterCallback(@Nullable KeyValueAccess<Node2, Boolean> callback) {
        getLabelFilters().setMatcher(callback);
    }

    public final void addLabelPredicate(@Nullable Predicate<Node2> predicate) {
        getLabelFilters().setPredicate(predicate);
    }

    public final void addLabels(@Nullable Iterable<Node2> minNodes) {
        getLabelFilters().setIterable(minNodes);
    }

    public final void addLabel(@Nullable Node2 value) {
        getLabelFilters().setItem(value);
    }

    @Nonnull
    public final NodeSet<Component2> getMetricFilters() {
        return metricFilters != null ? metricFilters : (metricFilters = new NodeSet<Component2>());
    }

    public final void setMetricFilters(@Nonnull NodeSet<Component2> value) {
        metricFilters = value;
    }
    private NodeSet<Component2> metricFilters;

    public final void applyMetricFilterCallback(@Nullable KeyValueAccess<Component2, Boolean> callback) {
        getMetricFilters().setMatcher(callback);
    }

    public final void addMetricPredicate(@Nullable Predicate<Component2> predicate) {
        getMetricFilters().setPredicate(predicate);
    }

    public final void addMetrics(@Nullable Iterable<Component2> minEdges) {
        getMetricFilters().setIterable(minEdges);
    }

    public final void addMetric(@Nullable Component2 value) {
        getMetricFilters().setItem(value);
    }

    /**
     * Passes the fields rather than the getters, so a filter set that was never requested or
     * assigned reaches select as null.
     */
    private void prepare(Graph graph, PartitionInputs inputs) {
        inputs.select(graph, labelFilters, metricFilters);
    }


    /**
     * Holds the selection that select computes from the graph and both filter sets; buildPartition
     * reads its vertex and edge fields and its filter flags.
     */
    private static final class PartitionInputs extends Frame {
    }
    

    /**
     * Read-only outside the package; buildPartition fills every field before returning it.
     */
    public static final class PartitionResult {
        PartitionResult() {
        }

        private boolean valid;

        public final boolean isValid() {
            return valid;
        }

        final void setValid(boolean value) {
            valid = value;
        }

        private PartitionGroup accepted;

        @Nonnull
        public final PartitionGroup getAccepted() {
            return accepted;
        }

        final void setAccepted(@Nonnull PartitionGroup value) {
            accepted = value;
        }

        private PartitionGroup rejected;

        @Nonnull
        public final PartitionGroup getRejected() {
            return rejected;
        }

        final void setRejected(@Nonnull PartitionGroup value) {
            rejected = value;
        }

        private Binding<Node2, PartitionGroup> index;

        @Nonnull
        public final Binding<Node2, PartitionGroup> getIndex() {
            return index;
        }

        final void setIndex(@Nonnull Binding<Node2, PartitionGroup> value) {
            index = value;
        }

        /**
         * Compares the group instances by identity. Example: for nodes a and b both colored red,
         * both lookups return the single accepted instance, so the result is true; for a red node
         * and a node of another color, the lookups return accepted and rejected, so it is false.
         */
        public final boolean isSameGroup(@Nonnull Node2 label1, @Nonnull Node2 label2) {
            return getIndex().get(label1) == getIndex().get(label2);
        }
    }
    
    /**
     * One side of the partition, wrapping its nodes as a LazySequence; it can only be constructed
     * inside this package.
     */
    public static final class PartitionGroup {
        PartitionGroup(LazySequence<Node2> labels) {
            setLabels(labels);
        }

        private LazySequence<Node2> labels;

        @Nonnull
        public final LazySequence<Node2> getLabels() {
            return labels;
        }

        private void setLabels(@Nonnull LazySequence<Node2> value) {
            labels = value;
        }
    }
}
