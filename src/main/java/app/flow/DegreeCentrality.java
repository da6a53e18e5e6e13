/*
 * Computes degree centrality for the nodes of a Graph, counting incoming edges, outgoing edges or
 * both, depending on two flags. calculate and calculateAsync first reject the case where both
 * flags are false. They then build a DegreeContext, which resolves the optional node and edge
 * filters into the nodes to score and the edges that may be counted. computeDegrees counts each
 * node's edges through countIncomingEdges and countOutgoingEdges, records the minimum and maximum
 * totals, and divides every total by the maximum. The raw and normalized maps are returned
 * together in a DegreeResult.
 */
package app.flow;

import app.properties.DefaultValue;
import app.properties.DefaultValue.AttributeType;
import app.binding.ControlFlags;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.EditableItem;
import app.binding.EdgeDirection;
import app.binding.Endpoint;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.SlotNode;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.Promise;
import app.util.Stream2;

import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DegreeCentrality {

    /**
     * False unless set, matching its DefaultValue annotation; when true, edges arriving at a node
     * add to its degree.
     */
    private boolean considerIncomingEdges;

    /**
     * The constructor sets this to true, so a new instance counts outgoing edges only.
     */
    private boolean considerOutgoingEdges;

    /**
     * Created on first access by getNodeFilter; whether it narrows anything is decided by
     * hasCriteria in DegreeContext.
     */
    private NodeSet<Node2> nodeFilter;

    /**
     * Specify if edges to predecessors are considered.
     */
    @DefaultValue(type=AttributeType.BOOLEAN_TYPE, booleanValue=false)
    public final boolean getConsiderIncomingEdges() {
        return considerIncomingEdges;
    }
    @DefaultValue(type=AttributeType.BOOLEAN_TYPE, booleanValue=false)
    public final void setConsiderIncomingEdges(boolean value) {
        considerIncomingEdges = value;
    }

    /**
     * Specify if edges to successors are considered.
     */
    @DefaultValue(type=AttributeType.BOOLEAN_TYPE, booleanValue=true)
    public final boolean getConsiderOutgoingEdges() {
        return considerOutgoingEdges;
    }
    @DefaultValue(type=AttributeType.BOOLEAN_TYPE, booleanValue=true)
    public final void setConsiderOutgoingEdges(boolean value) {
        considerOutgoingEdges = value;
    }

    /**
     * Created on first access by getEdgeFilter; used for counting only when DegreeContext sets
     * hasEdgeFilter.
     */
    private NodeSet<Component2> edgeFilter;

    /**
     * Only the outgoing flag needs setting here, because a boolean field already starts false, as
     * the incoming default requires.
     */
    public DegreeCentrality() {
        setConsiderOutgoingEdges(true);
    }

    public @Nonnull DegreeResult calculate(@Nonnull Graph gc) {
        final Graph gc0 = gc;
        // Runs before any graph work, so a call with both flags off throws IllegalStateException
        // without touching the graph.
        checkDirectionFlags();

        // getNodeFilter and getEdgeFilter never return null, so the context always receives filter
        // objects, even empty ones.
        final DegreeContext ctx = new DegreeContext(gc0, getNodeFilter(), getEdgeFilter());
        return computeDegrees(gc0, ctx);
    }

    public @Nonnull CompletionStage<DegreeResult> calculateAsync(@Nonnull Graph graph) {
        final Graph gc0 = graph;
        // The flag check happens at call time, so the exception is thrown by calculateAsync itself
        // rather than carried in the returned stage.
        checkDirectionFlags();

        return Promise.supply(new Supplier<DegreeResult>() {
            @Override
            public DegreeResult get() {
                // The filters are read inside the supplier, so any filter changes made before the
                // supplier runs affect the result.
                final DegreeContext ctx = new DegreeContext(gc0, getNodeFilter(), getEdgeFilter());
                return computeDegrees(gc0, ctx);
            }
        });
    }

    private void checkDirectionFlags() {
        if (getConsiderIncomingEdges() == false && getConsiderOutgoingEdges() == false)
            throw new IllegalStateException("ConsiderIncomingEdges and ConsiderOutgoingEdges may not both be false.");
    }

    /**
     * Fills one map with each node's raw degree and a second map with that degree divided by the
     * largest degree found, then packs both maps, plus the extremes, into a DegreeResult.
     */
    private DegreeResult computeDegrees(Graph graph, DegreeContext ctx) {
        DefaultValueMap<Node2, Double> raw = new DefaultValueMap<>(Double.class);
        // Nodes that were not scored read as -1 instead of a real degree, which keeps them apart
        // from isolated nodes scoring 0.
        raw.setDefaultValue(-1d);

        SlotNode[] slots = Frame.getCache();
        
        // Starting at the opposite infinities means the first node sets both bounds; with no
        // nodes, the result reports min as +Infinity and max as -Infinity.
        double minDegree = Double.POSITIVE_INFINITY;
        double maxDegree = Double.NEGATIVE_INFINITY;

        for (Node2 node : ctx.nodes) {
            // A disabled direction contributes 0, so with only outgoing enabled a node with 3
            // in-edges and 2 out-edges scores 2.
            int incoming = getConsiderIncomingEdges() ? countIncomingEdges(graph, node, ctx) : 0;
            int outgoing = getConsiderOutgoingEdges() ? countOutgoingEdges(graph, node, ctx) : 0;
            int total = incoming + outgoing;

            raw.put2(node, (double)total);

            // Totals are ints compared against doubles, so the bounds hold exact integer values.
            if (maxDegree < total)  maxDegree = total;
            if (minDegree > total)  minDegree = total;
        }

        // Normalize degrees.

        DefaultValueMap<Node2, Double> normalized = new DefaultValueMap<>(Double.class);
        normalized.setDefaultValue(-1d);

        for (Map.Entry<?, Double> pair : raw.entries()) {
            Object node = pair.getKey();
            double n = (double)pair.getValue();

            // Example: totals 0, 2 and 4 give a max of 4 and normalized values 0, 0.5 and 1; when
            // every total is 0, each node gets 0 instead of a division by zero.
            n = (maxDegree != 0) ? n / maxDegree : 0;

            normalized.put2((Node2) node, n);
        }

        // The Binding wrappers are built over the same maps filled above.
        DegreeResult r = new DegreeResult();
        r.setDegrees(new Binding<Node2, Double>(Double.class, raw));
        r.setNormalizedDegrees(new Binding<Node2, Double>(Double.class, normalized));
        r.setMinDegree(minDegree);
        r.setMaxDegree(maxDegree);

        return r;
    }

    /**
     * Returns how many incoming edges at q count: all of them with no edge filter, otherwise only
     * those contained in ctx.edges.
     */
    private static int countIncomingEdges(Graph graph, Endpoint q, DegreeContext ctx) {
        // The cast assumes every Endpoint passed here is also an EditableItem; a node from another
        // graph is rejected with an invalid-argument error.
        if (graph.containsItem((EditableItem) q) == false)
            throw Errors.invalidArgument("Port owner is not in this graph.", "owner");

        // An endpoint with no bindings has degree 0 in this direction, which skips the edge
        // lookup.
        if (q.getBindings().size() == 0)  return 0;

        ListEnumerable<Component2> edges = graph.getEdgesAt(q, EdgeDirection.INCOMING);

        // Stream2.contains is called once per edge, so when ctx.edges is a hash set the count
        // stays linear in the node's edges.
        if (ctx.hasEdgeFilter) {
            return Stream2.countMatching(edges, new Function<Component2, Boolean>() {
                @Override
                public Boolean apply(Component2 edge) {
                    return Stream2.contains(ctx.edges, edge);
                }
            });
        } else {
            return edges.size();
        }
    }

    /**
     * Mirrors countIncomingEdges, but queries the OUTGOING edges at q.
     */
    private static int countOutgoingEdges(Graph graph, Endpoint q, DegreeContext ctx) {
        if (graph.containsItem((EditableItem) q) == false)
            throw Errors.invalidArgument("Port owner is not in this graph.", "owner");

        if (q.getBindings().size() == 0)  return 0;

        ListEnumerable<Component2> edges = graph.getEdgesAt(q, EdgeDirection.OUTGOING);

        if (ctx.hasEdgeFilter) {
            return Stream2.countMatching(edges, new Function<Component2, Boolean>() {
                @Override
                public Boolean apply(Component2 edge) {
                    return Stream2.contains(ctx.edges, edge);
                }
            });
        } else {
            return edges.size();
        }
    }

    /**
     * Lazily creates an empty NodeSet, so callers can configure the filter without creating one
     * first.
     */
    public final @Nonnull NodeSet<Node2> getNodeFilter() { // auto-expand
        if (nodeFilter != null)  return nodeFilter;
        nodeFilter = new app.layout.NodeSet<Node2>();
        return nodeFilter;
    }
    public final void setNodeFilter(@Nonnull NodeSet<Node2> value) {
        nodeFilter = value;
    }
    /**
     * These helpers, and their edge-filter twins below, delegate to the lazily created set's
     * setMatcher, setPredicate, setIterable and setItem.
     */
    public final void removeNodeFilterWhere(@Nullable KeyValueAccess<Node2, Boolean> matcher) {
        getNodeFilter().setMatcher(matcher);
    }
    public final void retainNodeFilterWhere(@Nullable Predicate<Node2> predicate) {
        getNodeFilter().setPredicate(predicate);
    }
    public final void addNodeFilters(@Nullable Iterable<Node2> values) {
        getNodeFilter().setIterable(values);
    }
    public final void addNodeFilter(@Nullable Node2 value) {
        getNodeFilter().setItem(value);
    }

    /**
     * Same lazy creation as getNodeFilter, for the edge filter.
     */
    public final @Nonnull NodeSet<Component2> getEdgeFilter() { // auto-expand
        if (edgeFilter != null)  return edgeFilter;
        edgeFilter = new app.layout.NodeSet<Component2>();
        return edgeFilter;
    }
    public final void setEdgeFilter(@Nonnull NodeSet<Component2> value) {
        edgeFilter = value;
    }
    public final void removeEdgeFilterWhere(@Nullable KeyValueAccess<Component2, Boolean> matcher) {
        getEdgeFilter().setMatcher(matcher);
    }
    public final void retainEdgeFilterWhere(@Nullable Predicate<Component2> predicate) {
        getEdgeFilter().setPredicate(predicate);
    }
    public final void addEdgeFilters(@Nullable Iterable<Component2> values) {
        getEdgeFilter().setIterable(values);
    }
    public final void addEdgeFilter(@Nullable Component2 value) {
        getEdgeFilter().setItem(value);
    }

    /**
     * Holds the output of one computation; only this package can construct it or call its setters.
     */
    public static final class DegreeResult {
        private Binding<Node2, Double> degrees;
        private Binding<Node2, Double> normalizedDegrees;
        /**
         * The smallest and largest raw degree among the scored nodes.
         */
        private double minDegree;
        private double maxDegree;

        DegreeResult() {}

        public final @Nonnull Binding<Node2, Double> getDegrees() {
            return degrees;
        }
        final void setDegrees(@Nonnull Binding<Node2, Double> value) {
            degrees = value;
        }

        public final @Nonnull Binding<Node2, Double> getNormalizedDegrees() {
            return normalizedDegrees;
        }
        final void setNormalizedDegrees(@Nonnull Binding<Node2, Double> value) {
            normalizedDegrees = value;
        }

        public final double getMinDegree() {
            return minDegree;
        }
        final void setMinDegree(double value) {
            minDegree = value;
        }

        public final double getMaxDegree() {
            return maxDegree;
        }
        final void setMaxDegree(double value) {
            maxDegree = value;
        }
    }

    /**
     * Resolves the filters once per run into the nodes to score and the edges that may be counted.
     */
    private static final class DegreeContext {
        Iterable<Node2> nodes;
        Iterable<Component2> edges;
        boolean hasNodeFilter;
        boolean hasEdgeFilter;

        public DegreeContext(@Nonnull Graph gc, @Nullable NodeSet<Node2> nodeFilter, @Nullable NodeSet<Component2> edgeFilter) {
            initialize(gc, nodeFilter, edgeFilter);
        }

        private void initialize(@Nonnull Graph gc, @Nullable NodeSet<Node2> nodeFilter, @Nullable NodeSet<Component2> edgeFilter) {
            SlotNode[] slots = Frame.getCache();
            
            // A filter counts as active only if it is non-null and hasCriteria reports true, so an
            // empty auto-created set leaves the whole graph in scope.
            this.hasNodeFilter = nodeFilter != null && nodeFilter.hasCriteria();
            this.hasEdgeFilter = edgeFilter != null && edgeFilter.hasCriteria();

            // The filtered nodes are copied into a hash set so that the membership tests in the
            // edge predicate below are cheap.
            if (hasNodeFilter) {
                nodes = Stream2.toHashSet(nodeFilter.filter(gc.getNodes()));
                // keep only edges whose both ends are among the filtered nodes
                edges = Stream2.toHashSet(Stream2.where(
                        hasEdgeFilter ? edgeFilter.filter(gc.getEdges()) : gc.getEdges(),
                        new Function<Component2, Boolean>() {
                            @Override
                            public Boolean apply(Component2 edge) {
                                // The predicate reads the nodes field, which has already been
                                // assigned on the line above, so the lookup uses the filtered set.
                                return Stream2.contains(nodes, ControlFlags.getSourceNode(edge)) &&
                                           Stream2.contains(nodes, ControlFlags.getTargetNode(edge));
                            }
                        }));
            } else {
                // With no node filter, the graph's own node collection is used directly, without
                // copying.
                nodes = gc.getNodes();
                // Edges are copied into a hash set only when an edge filter applies; otherwise the
                // graph's edge collection is passed through unchanged.
                edges = hasEdgeFilter ? Stream2.toHashSet(edgeFilter.filter(gc.getEdges())) : gc.getEdges();
            }
        }
    }
}
