package app.flow;

import app.binding.Component;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node;
import app.graph2.Bipartite;
import app.graph2.Marker;
import app.graph2.Node2;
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

/**
 * Splits a filtered graph into two sides, using the coloring held in the graph's index after
 * Bipartite.checkColoring accepts it.
 */
public final class PartitionBuilder {

    @Nonnull
    public final PartitionResult partition(@Nonnull Graph graph) {
        PartitionInputs inputs = new PartitionInputs();
        prepare(graph, inputs);
        return buildPartition(graph, inputs);
    }

    @Nonnull
    public final CompletionStage<PartitionResult> partitionAsync(@Nonnull Graph graph) {
        PartitionInputs inputs = new PartitionInputs();
        // Filters are selected on the calling thread. Only buildPartition is deferred, so later
        // filter changes do not affect this call.
        prepare(graph, inputs);
        return Promise.async(new Supplier<PartitionResult>() {            
            @Override
            public PartitionResult get() {
                return buildPartition(graph, inputs);
            }
        });
    }
    
    private static PartitionResult buildPartition(Graph graph, PartitionInputs inputs) {
        Marker[] markers = Frame.markers();
        try {
            Iterable<Node> vertices = inputs.hasVertexFilter ? inputs.vertices : null;
            Iterable<Component> edges = inputs.hasEdgeFilter ? inputs.edges : null;
            Evaluator eval = new Evaluator(graph, vertices, edges);
            // The graph's own index map serves as the coloring rather than a newly computed one.
            NodeMap colors = eval.getGraph().getIndex();
            // If the coloring fails the check, the result is marked invalid, with both groups
            // empty and an index that holds no nodes.
            if (!Bipartite.checkColoring(eval.getGraph(), colors)) {
                PartitionResult result = new PartitionResult();
                result.setValid(false);
                result.setAccepted(new PartitionGroup(LazySequence.EMPTY));
                result.setRejected(new PartitionGroup(LazySequence.EMPTY));
                DefaultValueMap<Node, PartitionGroup> temp = new DefaultValueMap<Node, PartitionGroup>(PartitionGroup.class);

                result.setIndex(new Binding<Node, PartitionGroup>(PartitionGroup.class, temp));
                return result;
            }
            ArrayList<Node> targetAccepted = new ArrayList<Node>();
            ArrayList<Node> targetRejected = new ArrayList<Node>();
            for (Node2 graphNode : eval.getGraph().nodes()) {
                // Only colorRed goes to accepted. Every other color value lands in rejected.
                ArrayList<Node> target = colors.read(graphNode) == Bipartite.colorRed ? targetAccepted : targetRejected;
                target.add(eval.toNode(graphNode));
                if (markers == null) {
                    break;
                }
            }
            PartitionGroup accepted = new PartitionGroup(LazySequence.<Node>fromList(targetAccepted));
            PartitionGroup rejected = new PartitionGroup(LazySequence.<Node>fromList(targetRejected));
            // Both loops map nodes onto the two shared group instances, which isSameGroup depends
            // on.
            DefaultValueMap<Node, PartitionGroup> temp = new DefaultValueMap<Node, PartitionGroup>(PartitionGroup.class);
            for (Node node : targetAccepted) {
                temp.put2(node, accepted);
                if (markers == null) {
                    break;
                }
            }
            for (Node node : targetRejected) {
                temp.put2(node, rejected);
                if (markers == null) {
                    break;
                }
            }

            PartitionResult result = new PartitionResult();
            result.setValid(true);
            result.setAccepted(accepted);
            result.setRejected(rejected);
            Binding<Node, PartitionGroup> binding = new Binding<Node, PartitionGroup>(
                PartitionGroup.class, temp, inputs.vertices);
            result.setIndex(binding);
            return result;
        } catch (RuntimeException e) {
            // Runtime failures surface as IllegalStateException, keeping the message and the
            // original cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Nonnull
    public final NodeSet<Node> getLabelFilters() {
        return labelFilters != null ? labelFilters : (labelFilters = new NodeSet<Node>());
    }

    public final void setLabelFilters(@Nonnull NodeSet<Node> value) {
        // Accepts null. The getter then creates a fresh empty set on its next call.
        labelFilters = value;
    }
    private NodeSet<Node> labelFilters;

    public final void applyLabelFilterCallback(@Nullable KeyValueAccess<Node, Boolean> callback) {
        getLabelFilters().setMatcher(callback);
    }

    public final void addLabelPredicate(@Nullable Predicate<Node> predicate) {
        getLabelFilters().setPredicate(predicate);
    }

    public final void addLabels(@Nullable Iterable<Node> minNodes) {
        getLabelFilters().setIterable(minNodes);
    }

    public final void addLabel(@Nullable Node value) {
        getLabelFilters().setItem(value);
    }

    @Nonnull
    public final NodeSet<Component> getMetricFilters() {
        return metricFilters != null ? metricFilters : (metricFilters = new NodeSet<Component>());
    }

    public final void setMetricFilters(@Nonnull NodeSet<Component> value) {
        metricFilters = value;
    }
    private NodeSet<Component> metricFilters;

    public final void applyMetricFilterCallback(@Nullable KeyValueAccess<Component, Boolean> callback) {
        getMetricFilters().setMatcher(callback);
    }

    public final void addMetricPredicate(@Nullable Predicate<Component> predicate) {
        getMetricFilters().setPredicate(predicate);
    }

    public final void addMetrics(@Nullable Iterable<Component> minEdges) {
        getMetricFilters().setIterable(minEdges);
    }

    public final void addMetric(@Nullable Component value) {
        getMetricFilters().setItem(value);
    }

    private void prepare(Graph graph, PartitionInputs inputs) {
        // Fields are read directly, so filters that were never configured are passed as null.
        inputs.select(graph, labelFilters, metricFilters);
    }


    /**
     * Carries only the node and edge selection made by Frame.select.
     */
    private static final class PartitionInputs extends Frame {
    }
    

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

        private Binding<Node, PartitionGroup> index;

        @Nonnull
        public final Binding<Node, PartitionGroup> getIndex() {
            return index;
        }

        final void setIndex(@Nonnull Binding<Node, PartitionGroup> value) {
            index = value;
        }

        public final boolean isSameGroup(@Nonnull Node label1, @Nonnull Node label2) {
            // Compares by reference. This works because all nodes on one side map to the same
            // PartitionGroup instance.
            return getIndex().get(label1) == getIndex().get(label2);
        }
    }
    
    public static final class PartitionGroup {
        PartitionGroup(LazySequence<Node> labels) {
            setLabels(labels);
        }

        private LazySequence<Node> labels;

        @Nonnull
        public final LazySequence<Node> getLabels() {
            return labels;
        }

        private void setLabels(@Nonnull LazySequence<Node> value) {
            labels = value;
        }
    }
}
