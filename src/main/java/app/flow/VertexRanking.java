/*
 * Assigns each vertex of a filtered graph an integer through Connectivity.countStrong and reports
 * the count that call returns. rank and rankAsync both resolve the vertex and edge selections in
 * prepare. compute then builds an Evaluator, hands countStrong a per-node map that defaults to -1,
 * and wraps that map in a Binding together with the count. VertexRankResult can afterwards filter
 * vertices by a minimum value.
 */
package app.flow;

import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Connectivity;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class VertexRanking {

    /**
     * Pairs the per-node values with the count from countStrong; both are set once in the
     * constructor, and the setters are private.
     */
    public static final class VertexRankResult {

        private int count;
        private Binding<Node2, Integer> ranks;

        VertexRankResult(
                @Nonnull Binding<Node2, Integer> ranks,
                int count) {
            setRanks(ranks);
            setCount(count);
        }

        public final int getCount() {
            return count;
        }

        private void setCount(int value) {
            count = value;
        }

        @Nonnull
        public final Binding<Node2, Integer> getRanks() {
            return ranks;
        }

        private void setRanks(@Nonnull Binding<Node2, Integer> value) {
            ranks = value;
        }

        /**
         * Scans every entry of ranks and keeps the nodes whose value is at least rank, so the
         * bound is inclusive: with a=0, b=2, c=1 and rank 1, b and c are returned and a is not.
         * The list is built eagerly, in the Binding's iteration order.
         */
        @Nonnull
        public final LazySequence<Node2> verticesWithRankAtLeast(int rank) {
            List<Node2> result = new ArrayList<>();
            for (Map.Entry<Node2, Integer> e : getRanks()) {
                Node2 v = e.getKey();
                // Unboxes the stored Integer, so the comparison is done on int values.
                int r = e.getValue();
                if (r >= rank) {
                    result.add(v);
                }
            }
            return LazySequence.fromList(result);
        }

    }

    /**
     * Both selections are created on demand by their getters; prepare passes the raw fields, so an
     * untouched selection reaches config.select as null.
     */
    private NodeSet<Node2> vertexSelection;
    private NodeSet<Component2> edgeSelection;

    @Nonnull
    public final VertexRankResult rank(@Nonnull Graph gc) {
        VertexRankConfig config = new VertexRankConfig();
        prepare(gc, config);
        return compute(gc, config);
    }

    @Nonnull
    public final CompletionStage<VertexRankResult> rankAsync(@Nonnull Graph canvas) {
        VertexRankConfig config = new VertexRankConfig();
        // Selection resolution happens on the calling thread; only compute runs inside the
        // supplied task.
        prepare(canvas, config);
        return Promise.supply(new Supplier<VertexRankResult>() {
            @Override
            public VertexRankResult get() {
                return compute(canvas, config);
            }
        });
    }

    private static VertexRankResult compute(Graph gc, VertexRankConfig config) {
        try {
            Iterable<Node2> filteredVertices = config.hasVertexFilter ? config.vertices : null;
            Iterable<Component2> filteredEdges = config.hasEdgeFilter ? config.edges : null;
            // Each side without a filter is given to the Evaluator as null.
            Evaluator eval = new Evaluator(gc, filteredVertices, filteredEdges);
            DefaultValueMap<Node2, Integer> nodeIndex = new DefaultValueMap<>(Integer.class);
            // Nodes that receive no value from countStrong read as -1 through the resulting
            // Binding.
            nodeIndex.setDefaultValue(-1);
            // countStrong receives nodeIndex only through entityMapper, and nodeIndex is what the
            // result exposes, so the values the routine stores there become the ranks; its return
            // value becomes the count.
            int count = Connectivity.countStrong(eval.getGraph(), QueryMaps.entityMapper(eval, nodeIndex, null, false));
            return new VertexRankResult(new Binding<>(Integer.class, nodeIndex), count);
        } catch (RuntimeException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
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

    private void prepare(Graph gc, VertexRankConfig config) {
        config.select(gc, vertexSelection, edgeSelection);
    }

    /**
     * Adds nothing to Frame; a fresh instance per call keeps concurrent async calls from sharing a
     * config.
     */
    private static final class VertexRankConfig extends Frame {
    }

}
