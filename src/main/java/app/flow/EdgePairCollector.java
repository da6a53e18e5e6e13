/*
 * Builds one (source, target) node pair for each edge of the graph that an Evaluator constructs
 * from the graph and the optional vertex and edge selections. A caller configures selections
 * through the add* and set*Selection methods, then calls collectEdgePairs or its async form. Both
 * first run prepare to resolve the selections into a fresh per-call config, then collect walks the
 * evaluator's edges and maps each endpoint back to a Node2. The pairs are returned wrapped in a
 * LazySequence inside an EdgePairResult.
 */
package app.flow;

import app.binding.Component2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EdgePairCollector {

    /**
     * Holds the two endpoints of one edge; the constructor and setters are package-private, so
     * only code in this package can build or change a pair.
     */
    public static final class EdgePair {

        private Node2 source;
        private Node2 target;

        EdgePair(@Nonnull Node2 s, @Nonnull Node2 t) {
            setSource(s);
            setTarget(t);
        }

        @Nonnull
        public final Node2 getSource() {
            return source;
        }

        final void setSource(@Nonnull Node2 value) {
            source = value;
        }

        @Nonnull
        public final Node2 getTarget() {
            return target;
        }

        final void setTarget(@Nonnull Node2 value) {
            target = value;
        }

    }

    /**
     * pairs stays null until setPairs is called, which collect does before returning the result.
     */
    public static final class EdgePairResult {

        private LazySequence<EdgePair> pairs;

        EdgePairResult() {
        }

        @Nonnull
        public final LazySequence<EdgePair> getPairs() {
            return pairs;
        }

        final void setPairs(@Nonnull LazySequence<EdgePair> value) {
            pairs = value;
        }

    }

    /**
     * Both selections start null and are created on demand by their getters; prepare reads the
     * fields directly, so a selection that no getter or add* method ever touched reaches
     * config.select as null.
     */
    private NodeSet<Node2> vertexSelection;
    private NodeSet<Component2> edgeSelection;

    @Nonnull
    public final EdgePairCollector.EdgePairResult collectEdgePairs(@Nonnull Graph gc) {
        EdgePairConfig config = new EdgePairConfig();
        prepare(gc, config);
        return collect(gc, config);
    }

    @Nonnull
    public final CompletionStage<EdgePairCollector.EdgePairResult> collectEdgePairsAsync(@Nonnull Graph canvas) {
        EdgePairConfig config = new EdgePairConfig();
        prepare(canvas, config);
        return Promise.supply(new Supplier<EdgePairCollector.EdgePairResult>() {
            @Override
            public EdgePairCollector.EdgePairResult get() {
                return collect(canvas, config);
            }
        });
    }

    /**
     * Any RuntimeException from the evaluator or the edge walk is rethrown as
     * IllegalStateException with the original message and cause, so callers see a single exception
     * type.
     */
    private static EdgePairCollector.EdgePairResult collect(Graph gc, EdgePairConfig config) {
        try {
            // When a filter flag is false the Evaluator receives null for that side instead of the
            // resolved collection.
            Iterable<Node2> filteredVertices = config.hasVertexFilter ? config.vertices : null;
            Iterable<Component2> filteredEdges = config.hasEdgeFilter ? config.edges : null;
            Evaluator eval = new Evaluator(gc, filteredVertices, filteredEdges);
            final ElementSet edges = new ElementSet();
            edges.addAll(java.util.Arrays.asList(eval.getGraph().getEdgeArray()));
            // Sized to the edge count because the loop adds exactly one pair per edge.
            List<EdgePair> pairs = new ArrayList<>(edges.size());
            for (EdgeIterator it = edges.newIterator(); it.hasNext(); it.advance()) {
                Edge e = it.currentEdge();
                // The endpoints belong to the evaluator's internal graph, so eval.toNode converts
                // each one back to a Node2 before the pair is stored.
                Node2 fromNode = eval.toNode(e.getSource());
                Node2 toNode = eval.toNode(e.getTarget());
                pairs.add(new EdgePair(fromNode, toNode));
            }
            EdgePairResult result = new EdgePairResult();
            result.setPairs(LazySequence.fromList(pairs));
            return result;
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

    /**
     * Forwards to the vertex selection's matcher, creating the selection first if it does not
     * exist yet.
     */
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

    /**
     * Must run before collect, which reads hasVertexFilter, hasEdgeFilter, vertices and edges from
     * the config that select fills here.
     */
    private void prepare(Graph gc, EdgePairConfig config) {
        config.select(gc, vertexSelection, edgeSelection);
    }

    /**
     * Adds no members to Frame; a new instance is created for every call, so concurrent async
     * calls do not share a config.
     */
    private static final class EdgePairConfig extends Frame {
    }

}
