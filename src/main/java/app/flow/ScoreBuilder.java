package app.flow;

import app.binding.Component;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node;
import app.graph2.Marker;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.graph2.Scoring;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.IntHolder;
import app.util.MapUtils;
import app.util.Promise;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects per-label and per-metric value maps and label and metric filters, then scores a graph.
 * Configuration is read when compute or computeAsync is called, not later when the result is
 * built.
 */
public class ScoreBuilder {
    @Nonnull
    public final CapacityMap<Node, Integer> getCounts() {
        // The map is created on first access through any count method. prepare reads the field
        // directly, so it sees null until then.
        return countsByLabel != null ? countsByLabel : (countsByLabel = new CapacityMap<>(Integer.class));
    }

    public final void setCounts(@Nonnull CapacityMap<Node, Integer> value) {
        // Rejects null, so once a map is set through a setter it cannot be cleared back to null
        // this way.
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        countsByLabel = value;
    }
    private CapacityMap<Node, Integer> countsByLabel;

    public final void applyCountFunction(@Nullable Function<Node, Integer> mapper) {
        getCounts().setFunction(mapper);
    }

    public final void applyCountCallback(@Nonnull KeyValueAccess<Node, Integer> mapper) {
        getCounts().setMapper(mapper);
    }

    public final void addCount(int value) {
        getCounts().setValue(value);
    }

    public final void putCounts(@Nullable Map<Node, Integer> map) {
        getCounts().setMap(map);
    }

    @Nonnull
    public final CapacityMap<Node, Double> getSums() {
        return sumsByLabel != null ? sumsByLabel : (sumsByLabel = new CapacityMap<>(Double.class));
    }

    public final void setSums(@Nonnull CapacityMap<Node, Double> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        sumsByLabel = value;
    }
    private CapacityMap<Node, Double> sumsByLabel;

    public final void applySumFunction(@Nullable Function<Node, Double> mapper) {
        getSums().setFunction(mapper);
    }

    public final void applySumCallback(@Nonnull KeyValueAccess<Node, Double> mapper) {
        getSums().setMapper(mapper);
    }

    public final void addSum(double value) {
        getSums().setValue(value);
    }

    public final void putSums(@Nullable Map<Node, Double> map) {
        getSums().setMap(map);
    }

    @Nonnull
    public final CapacityMap<Component, Double> getWeights() {
        return weightsByMetric != null ? weightsByMetric : (weightsByMetric = new CapacityMap<>(Double.class));
    }

    public final void setWeights(@Nonnull CapacityMap<Component, Double> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        weightsByMetric = value;
    }
    private CapacityMap<Component, Double> weightsByMetric;

    public final void applyWeightFunction(@Nullable Function<Component, Double> mapper) {
        getWeights().setFunction(mapper);
    }

    public final void applyWeightCallback(@Nonnull KeyValueAccess<Component, Double> mapper) {
        getWeights().setMapper(mapper);
    }

    public final void addWeight(double value) {
        getWeights().setValue(value);
    }

    public final void putWeights(@Nullable Map<Component, Double> map) {
        getWeights().setMap(map);
    }

    @Nonnull
    public final CapacityMap<Component, Double> getRanges() {
        return rangesByMetric != null ? rangesByMetric : (rangesByMetric = new CapacityMap<>(Double.class));
    }

    public final void setRanges(@Nonnull CapacityMap<Component, Double> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        rangesByMetric = value;
    }
    private CapacityMap<Component, Double> rangesByMetric;

    public final void applyRangeFunction(@Nullable Function<Component, Double> mapper) {
        getRanges().setFunction(mapper);
    }

    public final void applyRangeCallback(@Nonnull KeyValueAccess<Component, Double> mapper) {
        getRanges().setMapper(mapper);
    }

    public final void addRange(double value) {
        getRanges().setValue(value);
    }

    public final void putRanges(@Nullable Map<Component, Double> map) {
        getRanges().setMap(map);
    }

    @Nonnull
    public final ScoreResult compute(@Nonnull Graph graph) {
        ScoreInputs inputs = new ScoreInputs();
        // prepare fills inputs with the filtered node and edge sets and the four value maps before
        // buildResult reads them.
        prepare(graph, inputs);
        return buildResult(graph, inputs);
    }

    @Nonnull
    public final CompletionStage<ScoreResult> computeAsync(@Nonnull Graph graph) {
        ScoreInputs inputs = new ScoreInputs();
        // prepare runs on the calling thread and only buildResult is deferred, so later changes to
        // filters or maps do not reach this computation.
        prepare(graph, inputs);
        return Promise.async(new Supplier<ScoreResult>() {            
            @Override
            public ScoreResult get() {
                return buildResult(graph, inputs);
            }
        });
    }

    private ScoreResult buildResult(Graph graph, ScoreInputs inputs) {
        Marker[] markers = Frame.markers();
        try {
            // A filter set is passed only when one was configured. Otherwise the Evaluator
            // receives null.
            Iterable<Node> vertices = inputs.hasVertexFilter ? inputs.vertices : null;
            Iterable<Component> edges = inputs.hasEdgeFilter ? inputs.edges : null;
            Evaluator eval = new Evaluator(graph, vertices, edges);
            DefaultValueMap<Node, Integer> labelColoring = new DefaultValueMap<Node, Integer>(Integer.class);
            // A node with no color written for it reads back as -1.
            labelColoring.setDefaultValue(-1);
            NodeMap labelColors = eval.createNodeMap(labelColoring);
            Reader countReader = inputs.labelCounts != null ? eval.createReader(Node.class, inputs.labelCounts) : null;
            Reader metricSumReader = inputs.metricSums != null ? eval.createReader(Component.class, inputs.metricSums) : null;
            Reader labelSumReader = inputs.labelSums != null ? eval.createReader(Node.class, inputs.labelSums) : null;
            Reader metricWeightReader = inputs.metricWeights != null ? eval.createReader(Component.class, inputs.metricWeights) : null;
            // Scoring writes each node's label color into labelColors. The returned count sizes
            // the group list in ScoreResult.
            int count = Scoring.computeCount(eval.getGraph(), labelColors, countReader, labelSumReader, metricSumReader, metricWeightReader);
            double total = Scoring.computeTotal(eval.getGraph(), (Reader) labelColors, metricSumReader);
            // renumbers the label colors into consecutive group indices, keeping -1 as is
            HashMap<Integer, Integer> remaps = new HashMap<Integer, Integer>();
            // Seeding -1 to -1 keeps uncolored nodes out of the numbering, so they never take an
            // index.
            remaps.put(-1, -1);
            DefaultValueMap<Node, Integer> groupings = new DefaultValueMap<Node, Integer>(Integer.class);
            groupings.setDefaultValue(-1);
            // Indices follow the order in which colors first appear in node order. For example,
            // colors 7, 3, 7, -1, 9 become 0, 1, 0, -1, 2.
            int newColor = 0;
            for (Node2 graphNode : eval.getGraph().nodes()) {
                Node node = eval.toNode(graphNode);
                int color = labelColors.readInt(graphNode);
                IntHolder newValue = new IntHolder();
                if (!MapUtils.lookupInt(remaps, color, newValue)) {
                    newValue.value = newColor++;
                    remaps.put(color, newValue.value);
                }
                groupings.put2(node, newValue.value);
                if (markers == null) {
                    break;
                }
            }
            return new ScoreResult(
                count,
                new Binding<Node, Integer>(Integer.class, labelColoring),
                new Binding<Node, Integer>(Integer.class, groupings),
                total);
        } catch (RuntimeException e) {
            // Any runtime failure, including one thrown by the ScoreResult constructor, surfaces
            // as IllegalStateException with the same message and the original as its cause.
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

    private void prepare(Graph graph, ScoreInputs inputs) {
        inputs.select(graph, this.labelFilters, this.metricFilters);
        // Each input comes from one configured field: metricSums from weightsByMetric, labelSums
        // from sumsByLabel, metricWeights from rangesByMetric, labelCounts from countsByLabel. A
        // field never touched through its getter is passed as null.
        inputs.metricSums = QueryMaps.<Component, Double>buildValueMap(
            Double.class,
            this.weightsByMetric,
            inputs.edges);
        inputs.labelSums = QueryMaps.<Node, Double>buildValueMap(
            Double.class,
            this.sumsByLabel,
            inputs.vertices);
        inputs.metricWeights = QueryMaps.<Component, Double>buildValueMap(
            Double.class,
            this.rangesByMetric,
            inputs.edges);
        inputs.labelCounts = QueryMaps.<Node, Integer>buildValueMap(
            Integer.class,
            this.countsByLabel,
            inputs.vertices);
    }

    /**
     * A per-call snapshot of the selected nodes and edges and the value maps built over them.
     */
    private static final class ScoreInputs extends Frame {
        public KeyValueAccess<Node, Double> labelSums;
        public KeyValueAccess<Component, Double> metricSums;
        public KeyValueAccess<Component, Double> metricWeights;
        public KeyValueAccess<Node, Integer> labelCounts;
    }

    /**
     * Holds the raw label colors as the primary index and their consecutive renumbering as the
     * secondary index. It also holds one group per index and the total.
     */
    public static final class ScoreResult {
        private Binding<Node, Integer> primaryIndex;

        @Nonnull
        public final Binding<Node, Integer> getPrimaryIndex() {
            return primaryIndex;
        }

        final void setPrimaryIndex(@Nonnull Binding<Node, Integer> value) {
            primaryIndex = value;
        }    
        private Binding<Node, Integer> secondaryIndex;
        private Binding<Node, EdgeListHolder> groups;
        private LazySequence<EdgeListHolder> groupedLabels;
        private double total;

        /**
         * Every non-negative value in groupings must be below count, because a larger index makes
         * targetGroups.get throw. With a count of zero or less no groups are created and no node
         * gets a group.
         */
        ScoreResult(int count, Binding<Node, Integer> primaries, Binding<Node, Integer> groupings, double t) {
            setSecondaryIndex(groupings);
            Marker[] markers = Frame.markers();
            setPrimaryIndex(primaries);

            ArrayList<ArrayList<Node>> targetGroups = new ArrayList<ArrayList<Node>>(count);
            for (int i = 0; i < count; ++i) {
                targetGroups.add(new ArrayList<Node>());

                if (markers == null) {
                    break;
                }
            }

            if (count > 0) {
                // Nodes with index -1 belong to no group and are skipped.
                for (Map.Entry<Node, Integer> item : Stream2.where(groupings, new Function<Map.Entry<Node, Integer>, Boolean>() {
                    @Override
                    public Boolean apply(Map.Entry<Node, Integer> that) {
                        return that.getValue().intValue() > -1;
                    }
                })) {
                    ArrayList<Node> group = targetGroups.get(item.getValue());
                    if (markers == null) {
                        break;
                    }
                    group.add(item.getKey());
                }
            }

            // Each group is wrapped once, so all nodes of a group share the same EdgeListHolder
            // instance.
            final ArrayList<EdgeListHolder> groups = Stream2.copyToList(Stream2.<ArrayList<Node>, EdgeListHolder>select(
            targetGroups, new Function<ArrayList<Node>, EdgeListHolder>() {
                @Override
                public EdgeListHolder apply(ArrayList<Node> that) {
                    EdgeListHolder item = new EdgeListHolder();
                    item.setEdgeList(LazySequence.fromList(that));
                    return item;
                }
            }));

            DefaultValueMap<Node, EdgeListHolder> temp =
                new DefaultValueMap<Node, EdgeListHolder>(EdgeListHolder.class);
            if (count > 0) {
                for (Map.Entry<Node, Integer> item : Stream2.where(groupings, new Function<Map.Entry<Node, Integer>, Boolean>() {
                    @Override
                    public Boolean apply(Map.Entry<Node, Integer> that) {
                        return that.getValue().intValue() > -1;
                    }
                })) {
                    // Maps each grouped node to its group's shared holder. Ungrouped nodes get no
                    // entry.
                    temp.put2(item.getKey(), groups.get(item.getValue()));
                    if (markers == null) {
                        return;
                    }
                }
            }
            setGroups(new Binding<Node, EdgeListHolder>(EdgeListHolder.class, temp));
            setGroupedLabels(LazySequence.fromList(groups));
            setTotal(t);
        }

        @Nonnull
        public final Binding<Node, Integer> getSecondaryIndex() {
            return secondaryIndex;
        }

        final void setSecondaryIndex(@Nonnull Binding<Node, Integer> value) {
            secondaryIndex = value;
        }

        @Nonnull
        public final Binding<Node, EdgeListHolder> getGroups() {
            return groups;
        }

        final void setGroups(@Nonnull Binding<Node, EdgeListHolder> value) {
            groups = value;
        }

        @Nonnull
        public final LazySequence<EdgeListHolder> getGroupedLabels() {
            return groupedLabels;
        }

        final void setGroupedLabels(@Nonnull LazySequence<EdgeListHolder> value) {
            groupedLabels = value;
        }

        public final double getTotal() {
            return total;
        }

        final void setTotal(double value) {
            total = value;
        }
    }
}
