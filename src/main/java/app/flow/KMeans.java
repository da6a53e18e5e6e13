/*
 * Groups the selected nodes of a graph into clusters by position and reports their labels,
 * per-cluster member lists, centroids and a score. copyInputs copies settings and selections into
 * a RunParams frame. runClustering then builds weight maps over an Evaluator view, lets
 * Scoring.selectClusterCount choose the cluster count, and reads labels back from labelMap to
 * build the clusters. Centroids are averaged from node centers and packed with the score into a
 * KMeansResult. fit does all of this directly; fitAsync fills the frame at call time and defers
 * the rest through Promise.supply.
 */
package app.flow;

import app.properties.DefaultValue;
import app.binding.Graph;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.geometry.Geometry;
import app.geometry.Point;
import app.graph2.NodeMap;
import app.graph2.Scoring;
import app.layout.Evaluator;
import app.layout.Mercator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;
import app.util.MutableDouble;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class KMeans {
    /**
     * These defaults match the DefaultValue annotations: EUCLIDEAN, 100 iterations and one
     * cluster.
     */
    private KMeans.DistanceMetric metric = KMeans.DistanceMetric.EUCLIDEAN;
    private int maxIterations = 100;
    private int numClusters = 1;
    private Iterable<Point> initialCentroids;
    private NodeSet<Node2> points;
    /**
     * Selections stay null until getPoints or getFeatures creates them, and copyInputs reads the
     * fields directly, so a selection that was never touched reaches run.select as null.
     */
    private NodeSet<Component2> features;

    @DefaultValue(
            type = DefaultValue.AttributeType.ENUM_TYPE,
            classValue = KMeans.DistanceMetric.class,
            stringValue = "EUCLIDEAN"
    )
    @Nonnull
    public final KMeans.DistanceMetric getMetric() {
        return this.metric;
    }

    @DefaultValue(
            type = DefaultValue.AttributeType.ENUM_TYPE,
            classValue = KMeans.DistanceMetric.class,
            stringValue = "EUCLIDEAN"
    )
    public final void setMetric(@Nonnull KMeans.DistanceMetric value) {
        // Only the three constants pass. A null value fails all three comparisons and is rejected
        // with the same error.
        if (value != KMeans.DistanceMetric.EUCLIDEAN && value != KMeans.DistanceMetric.MANHATTAN && value != KMeans.DistanceMetric.CHEBYCHEV) {
            throw Errors.invalidArgument("Metric must be a valid DistanceMetric", "value");
        } else {
            this.metric = value;
        }
    }

    @DefaultValue(
            intValue = 1,
            type = DefaultValue.AttributeType.INT_TYPE
    )
    public final int getNumClusters() {
        return this.numClusters;
    }

    @DefaultValue(
            intValue = 1,
            type = DefaultValue.AttributeType.INT_TYPE
    )
    public final void setNumClusters(int value) {
        // Zero and negative counts are rejected. Large counts are accepted and later capped at the
        // number of selected points.
        if (value <= 0) {
            throw new IllegalArgumentException("Number of clusters may not be 0 or negative.");
        } else {
            this.numClusters = value;
        }
    }

    @DefaultValue(
            intValue = 100,
            type = DefaultValue.AttributeType.INT_TYPE
    )
    public final int getMaxIterations() {
        return this.maxIterations;
    }

    @DefaultValue(
            intValue = 100,
            type = DefaultValue.AttributeType.INT_TYPE
    )
    public final void setMaxIterations(int value) {
        // No range check is made here; the value goes unchanged to Scoring.selectClusterCount.
        this.maxIterations = value;
    }

    @Nullable
    public final Iterable<Point> getInitialCentroids() {
        return this.initialCentroids;
    }

    /**
     * Null means no starting centroids, and runClustering then passes null to Scoring instead of
     * an array.
     */
    public final void setInitialCentroids(@Nullable Iterable<Point> value) {
        this.initialCentroids = value;
    }

    @Nonnull
    public final KMeans.KMeansResult fit(@Nonnull final Graph gc) {
        KMeans.RunParams run = new KMeans.RunParams();

        copyInputs(gc, run);

        return runClustering(gc, run);
    }

    @Nonnull
    public final CompletionStage<KMeans.KMeansResult> fitAsync(@Nonnull final Graph gc) {
        final KMeans.RunParams run = new KMeans.RunParams();

        copyInputs(gc, run);

        // copyInputs runs before the work is deferred, so metric, numClusters and maxIterations
        // are fixed at call time and later setter calls do not affect this run. initialCentroids
        // is copied only as a reference, so the run reads whatever that iterable holds when the
        // run executes.
        return Promise.supply((Supplier<KMeans.KMeansResult>) () -> runClustering(gc, run));
    }

    private KMeans.KMeansResult runClustering(Graph gc, KMeans.RunParams run) {
        try {
            // the selected items are only passed on when a filter was set
            final Evaluator eval = new Evaluator(gc,
                    (run.hasVertexFilter ? run.vertices : null),
                    (run.hasEdgeFilter ? run.edges : null));

            // create a map to store assignment information
            final DefaultValueMap<Node2, Integer> labelMap = new DefaultValueMap<>(Integer.class);

            // points without an assignment keep the default label -1
            labelMap.setDefaultValue(-1);

            // create a weight map based on the assignment information
            final NodeMap labelWeightMap = QueryMaps.entityMapper(eval, labelMap, null, false);

            // create a weight map based on the position information
            final NodeMap pointWeightMap = QueryMaps.entityMapper(eval, KeyValueAccess.fromFunction(new Function<Node2, app.graph2.Point>() {
                public app.graph2.Point apply(Node2 node) {
                    // Each node is placed at the center of its rectangle, projected by
                    // Mercator.toPoint into the point type the scoring code takes.
                    return Mercator.toPoint(Geometry.center(Geometry.toRect(node.getPointView())));
                }
            }), null, false);

            final app.graph2.DistanceMetric bestMetric = toDistanceType(run.metric);

            // initialize the min of cluster count and point count
            final int minK = Math.min(run.numClusters, Stream2.count(run.vertices));

            // Given centroids are projected the same way as the node positions, so both are in the
            // same coordinates.
            final app.graph2.Point[] initialCentroids =
                    run.initialCentroids != null
                            ? Stream2.toArray(
                            app.graph2.Point.class,
                            Stream2.select(run.initialCentroids, new Function<Point, app.graph2.Point>() {
                                public app.graph2.Point apply(Point point) {
                                    return Mercator.toPoint(point);
                                }
                            }))
                            : null;

            // bestK sizes the cluster lists below, so every label in labelMap must lie in 0 to
            // bestK-1. Any other label makes clusters.get throw, and the catch turns that into an
            // IllegalStateException.
            int bestK = Scoring.selectClusterCount(
                    eval.getGraph(),
                    labelWeightMap,
                    pointWeightMap,
                    bestMetric,
                    minK,
                    run.maxIterations,
                    initialCentroids);

            // compute global score for later
            final double score = Scoring.computeScore(eval.getGraph(), labelWeightMap, null);

            // pre-allocate list of clusters
            final ArrayList<ArrayList<Node2>> clusters = new ArrayList<>(bestK);
            final ArrayList<EdgeListHolder> clusterHolders = new ArrayList<>(bestK);

            // fill clusters with empty lists
            for (int i = 0; i < bestK; i++) {
                final ArrayList<Node2> list = new ArrayList<>();
                clusters.add(list);
                final EdgeListHolder holder = new EdgeListHolder();

                holder.setEdgeList(LazySequence.fromList(list));
                clusterHolders.add(holder);
            }

            final DefaultValueMap<Node2, EdgeListHolder> pointHolderMap = new DefaultValueMap<>(EdgeListHolder.class);

            // fill the clusters with points according to their label in the label map
            for (Map.Entry<Node2, Integer> entry : labelMap.entries()) {
                // Each entry puts its node into the list for its label and maps the node to that
                // cluster's holder, which backs getPointClusters.
                final ArrayList<Node2> list = clusters.get(entry.getValue());
                list.add(entry.getKey());
                pointHolderMap.put2(entry.getKey(), clusterHolders.get(entry.getValue()));
            }

            final ArrayList<Point> centroids = new ArrayList<>(bestK);
            final DefaultValueMap<EdgeListHolder, Point> centroidMap = new DefaultValueMap<>(Point.class);

            // Centroids are kept both in cluster order, matching getClusters, and keyed by holder
            // for centroidOf.
            for (final EdgeListHolder clusterHolder : clusterHolders) {
                final Point centroid = computeCentroid(clusterHolder);
                centroids.add(centroid);
                centroidMap.put2(clusterHolder, centroid);
            }

            KMeans.KMeansResult result = new KMeans.KMeansResult(centroidMap, score);
            result.setPointClusterIds(new Binding<Node2, Integer>(Integer.class, labelMap));
            result.setPointClusters(new Binding<Node2, EdgeListHolder>(EdgeListHolder.class, pointHolderMap));
            result.setClusters(LazySequence.fromList(clusterHolders));
            result.setCentroids(LazySequence.fromList(centroids));

            return result;
        }
        catch (final RuntimeException re) {
            throw new IllegalStateException(re.getMessage(), re);
        }
    }

    private void copyInputs(Graph gc, KMeans.RunParams run) {
        run.select(gc, this.points, this.features);
        run.metric = this.getMetric();
        run.numClusters = this.getNumClusters();
        run.maxIterations = this.getMaxIterations();
        run.initialCentroids = this.getInitialCentroids();
    }

    @javax.annotation.Nonnull
    private static Point computeCentroid(@javax.annotation.Nonnull EdgeListHolder clusterHolder) {
        int count = clusterHolder.getEdgeList().size();

        // An empty cluster would divide by zero, so it gets Point.ORIGIN instead.
        if (count == 0) {
            return Point.ORIGIN;
        } else {
            MutableDouble sumX = new MutableDouble(0.0D);
            MutableDouble sumY = new MutableDouble(0.0D);

            clusterHolder.getEdgeList().forEach(new Consumer<Node2>() {
                public void accept(Node2 node) {
                    Point center = Geometry.center(Geometry.toRect(node.getPointView()));
                    sumX.value += center.x;
                    sumY.value += center.y;
                }
            });
            return new Point(sumX.value / (double) count, sumY.value / (double) count);
        }
    }

    @Nonnull
    public final NodeSet<Node2> getPoints() {
        return this.points != null ? this.points : (this.points = new NodeSet<>());
    }

    public final void setPoints(@Nonnull NodeSet<Node2> value) {
        this.points = value;
    }

    /**
     * These four methods configure the point set through getPoints, which creates the set on first
     * use.
     */
    public final void addPointFilter(@Nullable KeyValueAccess<Node2, Boolean> filter) {
        this.getPoints().setMatcher(filter);
    }

    public final void addPointPredicate(@Nullable Predicate<Node2> predicate) {
        this.getPoints().setPredicate(predicate);
    }

    public final void addAllPoints(@Nullable Iterable<Node2> items) {
        this.getPoints().setIterable(items);
    }

    public final void addPoint(@Nullable Node2 item) {
        this.getPoints().setItem(item);
    }

    @Nonnull
    public final NodeSet<Component2> getFeatures() {
        return this.features != null ? this.features : (this.features = new NodeSet<>());
    }

    public final void setFeatures(@Nonnull NodeSet<Component2> value) {
        this.features = value;
    }

    public final void addFeatureFilter(@Nullable KeyValueAccess<Component2, Boolean> filter) {
        this.getFeatures().setMatcher(filter);
    }

    public final void addFeaturePredicate(@Nullable Predicate<Component2> predicate) {
        this.getFeatures().setPredicate(predicate);
    }

    public final void addAllFeatures(@Nullable Iterable<Component2> items) {
        this.getFeatures().setIterable(items);
    }

    public final void addFeature(@Nullable Component2 item) {
        this.getFeatures().setItem(item);
    }

    @javax.annotation.Nonnull
    private static app.graph2.DistanceMetric toDistanceType(@javax.annotation.Nonnull KMeans.DistanceMetric value) {
        switch (value) {
            case EUCLIDEAN:
                return app.graph2.DistanceMetric.EUCLIDEAN_SQUARED;
            case MANHATTAN:
                return app.graph2.DistanceMetric.MANHATTAN;
            case CHEBYCHEV:
                return app.graph2.DistanceMetric.CHEBYCHEV;
            default:
                throw Errors.invalidArgument("Unknown metric", "metric");
        }
    }

    public enum DistanceMetric {
        /**
         * These ids are what getValue returns and what fromValue searches for.
         */
        EUCLIDEAN(0),
        MANHATTAN(1),
        CHEBYCHEV(2);

        private final int value;

        DistanceMetric(int id) {
            this.value = id;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Searches the constants in order; an id with no match, such as 3, throws
         * IllegalArgumentException.
         */
        public static final KMeans.DistanceMetric fromValue(int value) {
            for (KMeans.DistanceMetric additionalValue : values()) {
                if (value == additionalValue.value) {
                    return additionalValue;
                }
            }

            throw new IllegalArgumentException("Enum has no value " + value);
        }
    }

    /**
     * Holds one run's output. runClustering calls each package-private setter once, and the
     * centroid map is fixed at construction.
     */
    public static final class KMeansResult {
        private final DefaultValueMap<EdgeListHolder, Point> centroidMap;
        private Binding<Node2, Integer> pointClusterIds;
        private Binding<Node2, EdgeListHolder> pointClusters;
        private LazySequence<EdgeListHolder> clusters;
        private LazySequence<Point> centroids;
        private double inertia;

        /**
         * inertia receives the score that runClustering computes over the label weight map.
         */
        KMeansResult(@Nonnull DefaultValueMap<EdgeListHolder, Point> centroidMap, double inertia) {
            this.centroidMap = centroidMap;
            this.setInertia(inertia);
        }

        @Nonnull
        public final Binding<Node2, Integer> getPointClusterIds() {
            return this.pointClusterIds;
        }

        final void setPointClusterIds(@Nonnull Binding<Node2, Integer> value) {
            this.pointClusterIds = value;
        }

        @Nonnull
        public final Binding<Node2, EdgeListHolder> getPointClusters() {
            return this.pointClusters;
        }

        final void setPointClusters(@Nonnull Binding<Node2, EdgeListHolder> value) {
            this.pointClusters = value;
        }

        @Nonnull
        public final LazySequence<EdgeListHolder> getClusters() {
            return this.clusters;
        }

        final void setClusters(@Nonnull LazySequence<EdgeListHolder> value) {
            this.clusters = value;
        }

        @Nonnull
        public final LazySequence<Point> getCentroids() {
            return this.centroids;
        }

        final void setCentroids(@Nonnull LazySequence<Point> value) {
            this.centroids = value;
        }

        /**
         * Looks up the centroid computed for one of this result's cluster holders, such as an
         * element of getClusters or a value from getPointClusters.
         */
        @Nonnull
        public final Point centroidOf(@Nonnull EdgeListHolder cluster) {
            return this.centroidMap.get(cluster);
        }

        public final double getInertia() {
            return this.inertia;
        }

        final void setInertia(double value) {
            this.inertia = value;
        }
    }

    /**
     * Adds a snapshot of the settings for one run to the Frame selection state. copyInputs fills
     * it, and runClustering only reads it.
     */
    private final static class RunParams extends Frame {
        KMeans.DistanceMetric metric;
        int numClusters;
        int maxIterations;
        Iterable<Point> initialCentroids;
    }
}
