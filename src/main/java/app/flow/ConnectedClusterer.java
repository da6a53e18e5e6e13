/*
 * Finds connected edges in a graph and reports them as features, with the nodes along them as
 * points. Callers set optional point and feature selections and the merge flag, then call fit or
 * fitAsync; both copy the selections into a new RunParams frame and pass it to runClustering.
 * runClustering restricts the graph through an Evaluator and asks ConnectedEdges.findCuts for the
 * edges, and gatherMembers walks those edges in order to list the nodes. A RuntimeException during
 * a run surfaces as an IllegalStateException.
 */
package app.flow;

import app.properties.DefaultValue;
import app.binding.Graph;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Endpoint;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.ConnectedEdges;
import app.graph2.ElementSet;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.ListEnumerable;
import app.util.Promise;

import java.util.ArrayList;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ConnectedClusterer {
    /**
     * Read by runClustering on each run and passed to ConnectedEdges.findCuts; the default of true
     * matches the DefaultValue annotations.
     */
    private boolean merge = true;
    /**
     * Selections stay null until getPoints or getFeatures creates them, and copyInputs reads the
     * fields directly, so a selection that was never touched reaches run.select as null.
     */
    private NodeSet<Node2> points;
    private NodeSet<Component2> features;

    @DefaultValue(
            booleanValue = true,
            type = DefaultValue.AttributeType.BOOLEAN_TYPE
    )
    public final boolean isMerge() {
        return this.merge;
    }

    @DefaultValue(
            booleanValue = true,
            type = DefaultValue.AttributeType.BOOLEAN_TYPE
    )
    public final void setMerge(boolean value) {
        this.merge = value;
    }

    @Nonnull
    public final ConnectedClusterer.ClusterOutput fit(@Nonnull final Graph gc) {
        ConnectedClusterer.RunParams run = new ConnectedClusterer.RunParams();

        copyInputs(gc, run);

        return runClustering(gc, run);
    }

    @Nonnull
    public final CompletionStage<ConnectedClusterer.ClusterOutput> fitAsync(@Nonnull final Graph gc) {
        final ConnectedClusterer.RunParams run = new ConnectedClusterer.RunParams();

        // copyInputs runs on the calling thread before Promise.supply defers runClustering, so the
        // frame is filled when fitAsync is called.
        copyInputs(gc, run);

        return Promise.supply((Supplier<ConnectedClusterer.ClusterOutput>) () -> runClustering(gc, run));
    }

    private ConnectedClusterer.ClusterOutput runClustering(Graph gc, ConnectedClusterer.RunParams run) {
        try {
            // the selected items are only passed on when a filter was set
            final Evaluator eval = new Evaluator(gc,
                    (run.hasVertexFilter ? run.vertices : null),
                    (run.hasEdgeFilter ? run.edges : null));

            // isMerge is read here during the run and is not stored in the frame, so with fitAsync
            // a later setMerge call can still change the outcome.
            final ElementSet connections = ConnectedEdges.findCuts(eval.getGraph(), this.isMerge());

            // With no edges, both sequences are set to EMPTY2 rather than left null, and
            // gatherMembers is never called without an edge at index 0.
            if (connections.size() == 0) {
                final ConnectedClusterer.ClusterOutput output = new ConnectedClusterer.ClusterOutput();
                output.setFeatures(LazySequence.EMPTY2);
                output.setPoints(LazySequence.EMPTY2);
                return output;
            }

            final ListEnumerable<Component2> subgraph = ListEnumerable.from(eval.toEdges(connections.edges()));
            final ConnectedClusterer.ClusterOutput result = new ConnectedClusterer.ClusterOutput();
            result.setFeatures((LazySequence) LazySequence.fromIterable(subgraph));
            result.setPoints(LazySequence.fromList(gatherMembers(subgraph)));

            return result;
        }
        catch (final RuntimeException re) {
            // The original exception is kept as the cause, along with its message.
            throw new IllegalStateException(re.getMessage(), re);
        }
    }

    private void copyInputs(Graph gc, ConnectedClusterer.RunParams run) {
        run.select(gc, this.points, this.features);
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

    /**
     * Lists the nodes along the edges in subgraph order and expects each edge to share a node with
     * the next one. The first two edges decide the direction; after that, each further edge
     * records the current node and then steps to that edge's opposite end. For a-b, b-c, c-d: b-c
     * touches b, so a is added and the walk starts at b; j=1 adds b and moves to c, and j=2 adds c
     * and moves to d, giving a, b, c.
     */
    private static ArrayList<Node2> gatherMembers(ListEnumerable<Component2> subgraph) {
        final ArrayList<Node2> members = new ArrayList<>();
        Node2 lastNode;

        // single edge subgraphs need to be handled separately
        final Component2 firstEdge = subgraph.getAt(0);

        // A single edge has no second edge to set the direction, so only its source node is
        // returned.
        if (subgraph.size() == 1) {
            members.add(ControlFlags.getSourceNode(firstEdge));
            return members;
        }

        // assume the chain continues at the target of the first edge,
        // and check whether the second edge touches that node.
        lastNode = ControlFlags.getTargetNode(firstEdge);

        // For a-b followed by c-a, the second edge misses b, so b is listed first and the walk
        // continues from a.
        if (ControlFlags.getSourceNode(subgraph.getAt(1)) != lastNode
                && ControlFlags.getTargetNode(subgraph.getAt(1)) != lastNode) {
            // the chain continues at the source, so the target comes first.
            members.add(lastNode);
            lastNode = ControlFlags.getSourceNode(firstEdge);
        } else {
            // the chain continues at the target, so the source comes first.
            members.add(ControlFlags.getSourceNode(firstEdge));
        }

        // walk along the chain, moving to the opposite end of each edge
        for (int j = 1; j < subgraph.size(); j++) {
            members.add(lastNode);
            // When the opposite owner is not a Node2, lastNode becomes null, and any later
            // iteration adds and passes that null.
            final Endpoint opposite = ControlFlags.getOppositeOwner(subgraph.getAt(j), lastNode);
            lastNode = opposite instanceof Node2
                    ? (Node2) opposite
                    : null;
        }

        return members;
    }

    /**
     * Its constructor and setters are package-private; on both of its return paths, runClustering
     * sets both sequences before returning the output.
     */
    public static final class ClusterOutput {
        private LazySequence<Node2> points;
        private LazySequence<Component2> features;

        ClusterOutput() {
        }

        @Nonnull
        public final LazySequence<Node2> getPoints() {
            return this.points;
        }

        final void setPoints(@Nonnull LazySequence<Node2> value) {
            this.points = value;
        }

        @Nonnull
        public final LazySequence<Component2> getFeatures() {
            return this.features;
        }

        final void setFeatures(@Nonnull LazySequence<Component2> value) {
            this.features = value;
        }
    }

    /**
     * Has no fields of its own; runClustering reads the filter flags and the selected vertices and
     * edges that it inherits from Frame.
     */
    private final static class RunParams extends Frame {

    }
}
