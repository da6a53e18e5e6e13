/*
 * Computes shortest distances on a graph and groups nodes that share a distance. The solver object
 * holds lazily created settings: edge weights, minimum edge lengths, a time limit, and node and
 * target filters. Each solve call first runs configure, which copies those settings into a fresh
 * SolverConfig and rejects negative values. computeRoutes then restricts the graph, runs
 * CostCalculator to fill a distance table, bins nodes by distance, and wraps the results in
 * read-only Binding tables. The async variant validates on the caller's thread and defers only
 * computeRoutes.
 */
package app.flow;

import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.CostCalculator;
import app.graph2.EdgeMap;
import app.graph2.NodeMap;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Holder;
import app.util.MapUtils;
import app.util.Promise;

import java.time.Duration;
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
 * Implements a method for calculating shortest distances on a graph and grouping the nodes by
 * their distance.
 */
public class ShortestPathSolver {

    /**
     * Both stay null until a getter or a setter touches them, so configure may pass null to
     * QueryMaps.buildValueMap.
     */
    private CapacityMap<Component2, Integer> weights;
    private CapacityMap<Component2, Integer> lengths;

    /**
     * ZERO means no limit, and computeRoutes turns it into Long.MAX_VALUE milliseconds.
     */
    private Duration timeLimit = Duration.ZERO;

    /**
     * Lazily created like the maps above; configure passes them to config.select as they are, null
     * included.
     */
    private NodeSet<Node2> nodeFilter;
    private NodeSet<Component2> targetFilter;

    @Nonnull
    public final Duration getTimeLimit() {
        return this.timeLimit;
    }

    /**
     * Sets the time allowance. Infinite duration is reached with {@link java.time.Duration#ZERO}.
     */
    public final void setTimeLimit(@Nonnull Duration milliseconds) {
        this.timeLimit = milliseconds;
    }

    @Nonnull
    public final CapacityMap<Component2, Integer> getWeights() {
        // Every weight setter below goes through this getter, so the first call to any of them
        // creates an empty Integer CapacityMap.
        if (this.weights != null) {
            return this.weights;
        }
        return this.weights = new CapacityMap<>(Integer.class);
    }

    public final void setWeights(@Nonnull CapacityMap<Component2, Integer> weights) {
        this.weights = weights;
    }

    /**
     * How the function, mapper, default value and map sources combine is decided by CapacityMap.
     */
    public final void setWeightFunction(@Nullable Function<Component2, Integer> function) {
        getWeights().setFunction(function);
    }

    public final void setWeightMapper(@Nonnull KeyValueAccess<Component2, Integer> mapper) {
        getWeights().setMapper(mapper);
    }

    public final void setDefaultWeight(int value) {
        getWeights().setValue(value);
    }

    public final void putWeights(@Nullable Map<Component2, Integer> weights) {
        getWeights().setMap(weights);
    }

    @Nonnull
    public final CapacityMap<Component2, Integer> getLengths() {
        // Same lazy creation as getWeights, but for the separate minimum-length map.
        if (this.lengths != null) {
            return this.lengths;
        }
        return this.lengths = new CapacityMap<>(Integer.class);
    }

    public final void setLengths(@Nonnull CapacityMap<Component2, Integer> minimumLengths) {
        this.lengths = minimumLengths;
    }

    public final void setLengthFunction(@Nullable Function<Component2, Integer> function) {
        getLengths().setFunction(function);
    }

    public final void setLengthMapper(@Nonnull KeyValueAccess<Component2, Integer> mapper) {
        getLengths().setMapper(mapper);
    }

    public final void setDefaultLength(int value) {
        getLengths().setValue(value);
    }

    public final void putLengths(@Nullable Map<Component2, Integer> lengths) {
        getLengths().setMap(lengths);
    }

    /**
     * Calculates the shortest distances on the given graph.
     */
    @Nonnull
    public final ShortestPaths solve(@Nonnull final Graph graph) {
        // Snapshot the configuration into a frame.
        final SolverConfig config = new SolverConfig();
        // configure can throw IllegalStateException for a negative weight or length before any
        // routing work starts.
        this.configure(graph, config);

        return computeRoutes(graph, config);
    }

    /**
     * Calculates the shortest distances on the given graph, returning a future that will complete
     * with the result.
     */
    @Nonnull
    public final CompletionStage<ShortestPaths> solveAsync(@Nonnull final Graph graph) {
        // Snapshot the configuration into a frame.
        final SolverConfig config = new SolverConfig();
        this.configure(graph, config);

        // configure has already run synchronously, so validation errors come from solveAsync
        // itself; the supplier defers only computeRoutes.
        return Promise.supply(
            new Supplier<ShortestPaths>() {
                @Override
                public ShortestPaths get() {
                    return computeRoutes(graph, config);
                }
            }
        );
    }

    /**
     * Calculates the shortest distances on the graph, restricted to the selected nodes and edges,
     * and groups the nodes by distance.
     */
    private static ShortestPaths computeRoutes(Graph graph, SolverConfig config) {
        // Any RuntimeException from routing or binning is rethrown as IllegalStateException with
        // the same message and the original as cause.
        try {
            // Restrict the graph to the selected nodes and edges.
            Evaluator positions = new Evaluator(graph,
                config.hasVertexFilter ? config.vertices : null,
                config.hasEdgeFilter ? config.edges : null
            );

            // CostCalculator writes distances into this table through the distances NodeMap view;
            // the binning loop reads them back via table.entries().
            DefaultValueMap<Node2, Integer> table = new DefaultValueMap<>(Integer.class);
            NodeMap distances = QueryMaps.entityMapper(positions, table, null, false);

            final EdgeMap weights = QueryMaps.attributeTransform(positions, config.weights);
            final EdgeMap lengths = QueryMaps.attributeTransform(positions, config.lengths);

            // Example: a 1.5 second limit becomes 1500, while Duration.ZERO becomes
            // Long.MAX_VALUE, so the run is never cut short.
            long maxTime = (config.timeLimit.equals(Duration.ZERO))
                ? Long.MAX_VALUE
                : config.timeLimit.toMillis();

            // Runs on the graph restricted by the Evaluator, so nodes removed by the filter get no
            // entry in table.
            CostCalculator.measure(positions.getGraph(), distances, weights, lengths, maxTime);

            // Group the nodes into bins by distance.
            final HashMap<Integer, ArrayList<Node2>> bins = new HashMap<>();

            DefaultValueMap<Node2, PathInfo> nodePaths = new DefaultValueMap<>(PathInfo.class);

            for (Map.Entry<Node2, Integer> entry : table.entries()) {
                // lookup fills the holder when the distance already has a bin; otherwise a new
                // list is registered. For example, A→2, B→5, C→2 yields bins {2:[A,C], 5:[B]},
                // with order inside a bin following table.entries().
                Holder<ArrayList<Node2>> bin = new Holder<>();

                if (!MapUtils.lookup(bins, entry.getValue(), bin)) {
                    // Add a new bin.
                    bin.value = new ArrayList<>();
                    bins.put(entry.getValue(), bin.value);
                }

                bin.value.add(entry.getKey());
            }

            // Each distinct distance gets exactly one PathInfo object, and nodePaths shares it
            // among all nodes in that bin. With the bins above, nodePaths.get(A) and
            // nodePaths.get(C) return the same instance.
            final DefaultValueMap<Integer, PathInfo> lengthPaths = new DefaultValueMap<>(PathInfo.class);

            for (Map.Entry<Integer, ArrayList<Node2>> entry : bins.entrySet()) {
                PathInfo info = new PathInfo();
                info.setDistance(entry.getKey());
                info.setPath(LazySequence.fromList(entry.getValue()));
                lengthPaths.put2(entry.getKey(), info);

                for (Node2 node : entry.getValue()) {
                    nodePaths.put2(node, info);
                }
            }

            ShortestPaths routes = new ShortestPaths();
            // The distance and path tables use every node of the unfiltered graph as keys. Nodes
            // missing from table therefore read the default value that Binding's constructor
            // installs when none is set. bins.keySet() is not a List, so Binding copies it.
            routes.setDistances(new Binding<Node2, Integer>(Integer.class, table, graph.getNodes()));
            routes.setPathsByLength(new Binding<Integer, PathInfo>(PathInfo.class, lengthPaths, bins.keySet()));
            routes.setPaths(new Binding<Node2, PathInfo>(PathInfo.class, nodePaths, graph.getNodes()));
            return routes;
        } catch (RuntimeException error) {
            throw new IllegalStateException(error.getMessage(), error);
        }
    }

    @Nonnull
    public final NodeSet<Node2> getNodeFilter() {
        if (this.nodeFilter != null) {
            return this.nodeFilter;
        }
        return this.nodeFilter = new NodeSet<>();
    }

    public final void setNodeFilter(@Nonnull NodeSet<Node2> filter) {
        this.nodeFilter = filter;
    }

    /**
     * Each node-filter method forwards a single source to the lazily created NodeSet, calling its
     * setter rather than appending.
     */
    public final void addNodeRule(@Nullable KeyValueAccess<Node2, Boolean> matcher) {
        getNodeFilter().setMatcher(matcher);
    }

    public final void addNodePredicate(@Nullable Predicate<Node2> predicate) {
        getNodeFilter().setPredicate(predicate);
    }

    public final void addNodes(@Nullable Iterable<Node2> entries) {
        getNodeFilter().setIterable(entries);
    }

    public final void addNode(@Nullable Node2 entries) {
        getNodeFilter().setItem(entries);
    }

    @Nonnull
    public final NodeSet<Component2> getTargetFilter() {
        if (this.targetFilter != null) {
            return this.targetFilter;
        }
        return this.targetFilter = new NodeSet<>();
    }

    public final void setTargetFilter(@Nonnull NodeSet<Component2> filter) {
        this.targetFilter = filter;
    }

    /**
     * Same forwarding as the node filter, applied to the target NodeSet that configure passes to
     * select.
     */
    public final void addTargetRule(@Nullable KeyValueAccess<Component2, Boolean> matcher) {
        getTargetFilter().setMatcher(matcher);
    }

    public final void addTargetPredicate(@Nullable Predicate<Component2> predicate) {
        getTargetFilter().setPredicate(predicate);
    }

    public final void addTargets(@Nullable Iterable<Component2> entries) {
        getTargetFilter().setIterable(entries);
    }

    public final void addTarget(@Nullable Component2 entry) {
        getTargetFilter().setItem(entry);
    }

    /**
     * select must run first, because it fills config.edges, which the weight and length maps are
     * built over and checked against.
     */
    private void configure(Graph graph, SolverConfig config) {
        // Apply the node and edge selections to the frame.
        config.select(graph, this.nodeFilter, this.targetFilter);

        // Build lookup map for weights.
        config.weights = QueryMaps.buildValueMap(Integer.class, this.weights, config.edges);
        // A null map means no weights are configured, and the check is skipped. Otherwise every
        // selected edge is read, and a single weight of -1 aborts the solve.
        if (config.weights != null) {
            for (Component2 edge : config.edges) {
                int value = config.weights.get(edge);
                if (value < 0) {
                    throw new IllegalStateException("Edge weights must not be negative.");
                }
            }
        }
        // Build lookup map for link lengths.
        config.lengths = QueryMaps.buildValueMap(Integer.class, this.lengths, config.edges);
        // Both exit paths copy the time limit, so the early return leaves config.timeLimit as
        // complete as the normal path does.
        if (config.lengths == null) {
            // No minimum edge lengths configured.
            config.timeLimit = this.getTimeLimit();
            return;
        }
        // Ensure that there are no negative lengths for links.
        for (Component2 edge : config.edges) {
            // Same per-edge check as for weights, applied to minimum lengths.
            int len = config.lengths.get(edge);
            if (len < 0) {
                throw new IllegalStateException("Minimum edge lengths must not be negative.");
            }
        }

        config.timeLimit = this.getTimeLimit();
    }

    /**
     * Holds the configuration parameters for a single solver run.
     */
    private static final class SolverConfig extends Frame {
        /**
         * configure fills these fields. The vertices, edges and has-filter flags read by
         * computeRoutes come from Frame through select.
         */
        public KeyValueAccess<Component2, Integer> weights;
        public KeyValueAccess<Component2, Integer> lengths;
        public Duration timeLimit = Duration.ZERO;
    }

    /**
     * Contains the results from the solver.
     */
    public static final class ShortestPaths {
        /**
         * computeRoutes sets all three fields once. The constructor is package-private, so callers
         * only read the results.
         */
        private Binding<Node2, Integer> distances;
        private Binding<Node2, PathInfo> paths;
        private Binding<Integer, PathInfo> pathsByLength;

        ShortestPaths() {
        }

        /**
         * A table of the minimal distance for each node.
         */
        @Nonnull
        public final Binding<Node2, Integer> getDistances() {
            return this.distances;
        }

        final void setDistances(@Nonnull Binding<Node2, Integer> value) {
            this.distances = value;
        }

        /**
         * A table that maps each node to the group of nodes with the same distance.
         */
        @Nonnull
        public final Binding<Node2, PathInfo> getPaths() {
            return this.paths;
        }

        final void setPaths(@Nonnull Binding<Node2, PathInfo> value) {
            this.paths = value;
        }

        /**
         * Bins all nodes by their distance. The key is the distance measured and the value
         * contains all nodes whose distance equals the key.
         */
        @Nonnull
        public final Binding<Integer, PathInfo> getPathsByLength() {
            return this.pathsByLength;
        }

        final void setPathsByLength(@Nonnull Binding<Integer, PathInfo> value) {
            this.pathsByLength = value;
        }
    }

    /**
     * Groups the nodes that share the same distance.
     */
    public static final class PathInfo {
        /**
         * The bin's node list, wrapped by LazySequence.fromList. distance equals the bin's key in
         * pathsByLength.
         */
        private LazySequence<Node2> path;
        private int distance;

        PathInfo() {}

        /**
         * The nodes that share this distance.
         */
        @Nonnull
        public final LazySequence<Node2> getPath() {
            return path;
        }

        final void setPath(@Nonnull LazySequence<Node2> value) {
            path = value;
        }

        /**
         * The distance shared by the nodes of this group.
         */
        public final int getDistance() {
            return distance;
        }

        final void setDistance(int value) {
            distance = value;
        }
    }
}
