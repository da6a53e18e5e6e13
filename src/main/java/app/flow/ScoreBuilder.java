/*
 * Computes, for the selected part of a graph, a per-node coloring, a renumbering of those colors
 * into consecutive group indices, a group count and a total score. Four lazily created
 * CapacityMaps hold per-node counts and sums and per-edge weights and ranges. prepare reads these
 * maps and the two filter sets and fills a ScoreInputs frame with a selection and value lookups.
 * buildResult passes readers over those lookups to Scoring and renumbers the resulting colors. It
 * then builds a ScoreResult, which sorts the nodes into one list per group index. computeAsync
 * runs prepare immediately and defers only buildResult.
 */
package app.flow;

import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.SlotNode;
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

public class ScoreBuilder {
    @Nonnull
    public final CapacityMap<Node2, Integer> getCounts() {
        // Created on first access with Integer values; the other three maps below follow the same
        // pattern with Double values.
        return countsByLabel != null ? countsByLabel : (countsByLabel = new CapacityMap<>(Integer.class));
    }

    public final void setCounts(@Nonnull CapacityMap<Node2, Integer> value) {
        // Unlike the filter setters, this one rejects null by throwing what Errors.nullNamed
        // builds, and the current map stays in place.
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        countsByLabel = value;
    }
    private CapacityMap<Node2, Integer> countsByLabel;

    public final void applyCountFunction(@Nullable Function<Node2, Integer> mapper) {
        // Like the other helpers for each map, this configures the lazily created map rather than
        // replacing it.
        getCounts().setFunction(mapper);
    }

    public final void applyCountCallback(@Nonnull KeyValueAccess<Node2, Integer> mapper) {
        getCounts().setMapper(mapper);
    }

    public final void addCount(int value) {
        getCounts().setValue(value);
    }

    public final void putCounts(@Nullable Map<Node2, Integer> map) {
        getCounts().setMap(map);
    }

    @Nonnull
    public final CapacityMap<Node2, Double> getSums() {
        return sumsByLabel != null ? sumsByLabel : (sumsByLabel = new CapacityMap<>(Double.class));
    }

    public final void setSums(@Nonnull CapacityMap<Node2, Double> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        sumsByLabel = value;
    }
    private CapacityMap<Node2, Double> sumsByLabel;

    public final void applySumFunction(@Nullable Function<Node2, Double> mapper) {
        getSums().setFunction(mapper);
    }

    public final void applySumCallback(@Nonnull KeyValueAccess<Node2, Double> mapper) {
        getSums().setMapper(mapper);
    }

    public final void addSum(double value) {
        getSums().setValue(value);
    }

    public final void putSums(@Nullable Map<Node2, Double> map) {
        getSums().setMap(map);
    }

    @Nonnull
    public final CapacityMap<Component2, Double> getWeights() {
        return weightsByMetric != null ? weightsByMetric : (weightsByMetric = new CapacityMap<>(Double.class));
    }

    public final void setWeights(@Nonnull CapacityMap<Component2, Double> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        weightsByMetric = value;
    }
    private CapacityMap<Component2, Double> weightsByMetric;

    public final void applyWeightFunction(@Nullable Function<Component2, Double> mapper) {
        getWeights().setFunction(mapper);
    }

    public final void applyWeightCallback(@Nonnull KeyValueAccess<Component2, Double> mapper) {
        getWeights().setMapper(mapper);
    }

    public final void addWeight(double value) {
        getWeights().setValue(value);
    }

    public final void putWeights(@Nullable Map<Component2, Double> map) {
        getWeights().setMap(map);
    }

    @Nonnull
    public final CapacityMap<Component2, Double> getRanges() {
        return rangesByMetric != null ? rangesByMetric : (rangesByMetric = new CapacityMap<>(Double.class));
    }

    public final void setRanges(@Nonnull CapacityMap<Component2, Double> value) {
        if (value == null) {
            throw Errors.nullNamed("value");
        }

        rangesByMetric = value;
    }
    private CapacityMap<Component2, Double> rangesByMetric;

    public final void applyRangeFunction(@Nullable Function<Component2, Double> mapper) {
        getRanges().setFunction(mapper);
    }

    public final void applyRangeCallback(@Nonnull KeyValueAccess<Component2, Double> mapper) {
        getRanges().setMapper(mapper);
    }

    public final void addRange(double value) {
        getRanges().setValue(value);
    }

    public final void putRanges(@Nullable Map<Component2, Double> map) {
        getRanges().setMap(map);
    }

    @Nonnull
    public final ScoreResult compute(@Nonnull Graph graph) {
        // A fresh frame is made for each call, so separate calls never share selections or
        // lookups.
        ScoreInputs inputs = new ScoreInputs();
        prepare(graph, inputs);
        return buildResult(graph, inputs);
    }

    @Nonnull
    public final CompletionStage<ScoreResult> computeAsync(@Nonnull Graph graph) {
        ScoreInputs inputs = new ScoreInputs();
        // The selection and value lookups are built here on the calling thread, before
        // Promise.supply receives the supplier that runs buildResult.
        prepare(graph, inputs);
        return Promise.supply(new Supplier<ScoreResult>() {            
            @Override
            public ScoreResult get() {
                return buildResult(graph, inputs);
            }
        });
    }

    private ScoreResult buildResult(Graph graph, ScoreInputs inputs) {
        SlotNode[] markers = Frame.getCache();
        try {
            // The selection is passed only when its filter flag is set; otherwise the Evaluator
            // receives null in its place.
            Iterable<Node2> vertices = inputs.hasVertexFilter ? inputs.vertices : null;
            Iterable<Component2> edges = inputs.hasEdgeFilter ? inputs.edges : null;
            Evaluator eval = new Evaluator(graph, vertices, edges);
            DefaultValueMap<Node2, Integer> labelColoring = new DefaultValueMap<Node2, Integer>(Integer.class);
            // Every node starts at -1, so a node that never receives a color reads as -1; this map
            // becomes the result's primary index.
            labelColoring.setDefaultValue(-1);
            // labelColors is built by QueryMaps over labelColoring and is the coloring that both
            // Scoring calls work with.
            NodeMap labelColors = QueryMaps.entityMapper(eval, labelColoring, null, false);
            // A reader is created only for a lookup that prepare produced; missing lookups reach
            // Scoring as null.
            Reader countReader = inputs.labelCounts != null ? eval.createReader(Node2.class, inputs.labelCounts) : null;
            Reader metricSumReader = inputs.metricSums != null ? eval.createReader(Component2.class, inputs.metricSums) : null;
            Reader labelSumReader = inputs.labelSums != null ? eval.createReader(Node2.class, inputs.labelSums) : null;
            Reader metricWeightReader = inputs.metricWeights != null ? eval.createReader(Component2.class, inputs.metricWeights) : null;
            // ScoreResult uses this count as the number of group lists, so every non-negative
            // group index must stay below it.
            int count = Scoring.computeCount(eval.getGraph(), labelColors, countReader, labelSumReader, metricSumReader, metricWeightReader);
            // The score reads the coloring through labelColors viewed as a Reader, together with
            // the metric sums reader.
            double total = Scoring.score(eval.getGraph(), (Reader) labelColors, metricSumReader);
            // renumbers the label colors into consecutive group indices, keeping -1 as is
            HashMap<Integer, Integer> remaps = new HashMap<Integer, Integer>();
            // Seeding -1 keeps nodes without a color at -1 and stops them from taking up a group
            // index.
            remaps.put(-1, -1);
            DefaultValueMap<Node2, Integer> groupings = new DefaultValueMap<Node2, Integer>(Integer.class);
            groupings.setDefaultValue(-1);
            int newColor = 0;
            for (app.graph2.Node2 graphNode : eval.getGraph().getNodeArray()) {
                Node2 node = eval.toNode(graphNode);
                int color = labelColors.readInt(graphNode);
                IntHolder newValue = new IntHolder();
                // lookupInt reports whether this color already has an index and passes a stored
                // one back through newValue; otherwise the next free index is assigned. Example:
                // colors 5, -1, 5, 2 in node order become 0, -1, 0, 1, and newColor ends at 2.
                if (!MapUtils.lookupInt(remaps, color, newValue)) {
                    newValue.value = newColor++;
                    remaps.put(color, newValue.value);
                }
                groupings.put2(node, newValue.value);
                if (markers == null) {
                    break;
                }
            }
            // count sizes the group lists, labelColoring becomes the primary index and groupings
            // the secondary index.
            return new ScoreResult(
                count,
                new Binding<Node2, Integer>(Integer.class, labelColoring),
                new Binding<Node2, Integer>(Integer.class, groupings),
                total);
        } catch (RuntimeException e) {
            // Any runtime failure while scoring or grouping reaches callers as
            // IllegalStateException, with the original as its cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

        @Nonnull
    public final NodeSet<Node2> getLabelFilters() {
        // Creates the label filter set on first use and returns the same instance on later calls.
        return labelFilters != null ? labelFilters : (labelFilters = new NodeSet<Node2>());
    }

    public final void setLabelFilters(@Nonnull NodeSet<Node2> value) {
        labelFilters = value;
    }
    private NodeSet<Node2> labelFilters;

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

    private void prepare(Graph graph, ScoreInputs inputs) {
        // Passes the fields, not the getters, so a filter set or value map that was never
        // requested or assigned arrives as null.
        inputs.select(graph, this.labelFilters, this.metricFilters);
        // Each configured map is combined with the selected edges or vertices into a lookup;
        // buildResult skips the reader for any lookup left null.
        inputs.metricSums = QueryMaps.<Component2, Double>buildValueMap(
            Double.class,
            this.weightsByMetric,
            inputs.edges);
        inputs.labelSums = QueryMaps.<Node2, Double>buildValueMap(
            Double.class,
            this.sumsByLabel,
            inputs.vertices);
        inputs.metricWeights = QueryMaps.<Component2, Double>buildValueMap(
            Double.class,
            this.rangesByMetric,
            inputs.edges);
        inputs.labelCounts = QueryMaps.<Node2, Integer>buildValueMap(
            Integer.class,
            this.countsByLabel,
            inputs.vertices);
    }

    /**
     * The selection frame plus the four value lookups that prepare fills; buildResult treats a
     * null field as absent.
     */
    private static final class ScoreInputs extends Frame {
        public KeyValueAccess<Node2, Double> labelSums;
        public KeyValueAccess<Component2, Double> metricSums;
        public KeyValueAccess<Component2, Double> metricWeights;
        public KeyValueAccess<Node2, Integer> labelCounts;
    }

    /**
     * Holds the outcome of one scoring run: a primary index of raw colors, a secondary index of
     * consecutive group numbers, the node list of each group, a map from each node to its list,
     * and the total score.
     */
    public static final class ScoreResult {
        private Binding<Node2, Integer> primaryIndex;

        @Nonnull
        public final Binding<Node2, Integer> getPrimaryIndex() {
            return primaryIndex;
        }

        final void setPrimaryIndex(@Nonnull Binding<Node2, Integer> value) {
            primaryIndex = value;
        }    
        private Binding<Node2, Integer> secondaryIndex;
        private Binding<Node2, EdgeListHolder> groups;
        private LazySequence<EdgeListHolder> groupedLabels;
        private double total;

        /**
         * Precondition: every non-negative value in groupings is below count. Entries at -1 belong
         * to no group and are filtered out.
         */
        ScoreResult(int count, Binding<Node2, Integer> primaries, Binding<Node2, Integer> groupings, double t) {
            setSecondaryIndex(groupings);
            SlotNode[] markers = Frame.getCache();
            setPrimaryIndex(primaries);

            // One empty list per group index, so list i collects the nodes whose grouping value is
            // i.
            ArrayList<ArrayList<Node2>> targetGroups = new ArrayList<ArrayList<Node2>>(count);
            for (int i = 0; i < count; ++i) {
                targetGroups.add(new ArrayList<Node2>());

                if (markers == null) {
                    break;
                }
            }

            // With count zero there are no lists, so the entries are not walked at all.
            if (count > 0) {
                for (Map.Entry<Node2, Integer> item : Stream2.where(groupings, new Function<Map.Entry<Node2, Integer>, Boolean>() {
                    @Override
                    public Boolean apply(Map.Entry<Node2, Integer> that) {
                        return that.getValue().intValue() > -1;
                    }
                })) {
                    // Example: with count 2 and groupings a→0, b→-1, c→1, d→0, list 0 holds a and
                    // d, list 1 holds c, and b is in neither.
                    ArrayList<Node2> group = targetGroups.get(item.getValue());
                    if (markers == null) {
                        break;
                    }
                    group.add(item.getKey());
                }
            }

            // Wraps each list in an EdgeListHolder in the same order, so groups.get(i) is the
            // holder for group i.
            final ArrayList<EdgeListHolder> groups = Stream2.copyToList(Stream2.<ArrayList<Node2>, EdgeListHolder>select(
            targetGroups, new Function<ArrayList<Node2>, EdgeListHolder>() {
                @Override
                public EdgeListHolder apply(ArrayList<Node2> that) {
                    EdgeListHolder item = new EdgeListHolder();
                    item.setEdgeList(LazySequence.fromList(that));
                    return item;
                }
            }));

            DefaultValueMap<Node2, EdgeListHolder> temp =
                new DefaultValueMap<Node2, EdgeListHolder>(EdgeListHolder.class);
            if (count > 0) {
                // Maps each grouped node to its group's holder; nodes at -1 get no entry.
                for (Map.Entry<Node2, Integer> item : Stream2.where(groupings, new Function<Map.Entry<Node2, Integer>, Boolean>() {
                    @Override
                    public Boolean apply(Map.Entry<Node2, Integer> that) {
                        return that.getValue().intValue() > -1;
                    }
                })) {
                    temp.put2(item.getKey(), groups.get(item.getValue()));
                    if (markers == null) {
                        return;
                    }
                }
            }
            setGroups(new Binding<Node2, EdgeListHolder>(EdgeListHolder.class, temp));
            // Exposes the holders in group-index order.
            setGroupedLabels(LazySequence.fromList(groups));
            setTotal(t);
        }

        @Nonnull
        public final Binding<Node2, Integer> getSecondaryIndex() {
            return secondaryIndex;
        }

        final void setSecondaryIndex(@Nonnull Binding<Node2, Integer> value) {
            secondaryIndex = value;
        }

        @Nonnull
        public final Binding<Node2, EdgeListHolder> getGroups() {
            return groups;
        }

        final void setGroups(@Nonnull Binding<Node2, EdgeListHolder> value) {
            groups = value;
        }

        @Nonnull
        public final LazySequence<EdgeListHolder> getGroupedLabels() {
            return groupedLabels;
        }

        final void setGroupedLabels(@Nonnull LazySequence<EdgeListHolder> value) {
            groupedLabels = value;
        }

        /**
         * The total that Scoring.score computed for this run.
         */
        public final double getTotal() {
            return total;
        }

        final void setTotal(double value) {
            total = value;
        }
    }
}
