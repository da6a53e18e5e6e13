/*
 * Finds the nodes reachable from a chosen set of start nodes by breadth-first expansion along
 * edges, optionally limited by depth, direction, a node filter and an edge filter. initializeState
 * passes the filters to SearchState.select and resolves the start nodes from the graph. traverse
 * builds an adjacency map that depends on the direction and expands one ring of neighbours per
 * step. BOTH runs a successor search and a predecessor search separately and merges them without
 * duplicates. The start nodes seed the visited set and are never themselves reported.
 */
package app.flow;

import app.properties.DefaultValue;
import app.properties.DefaultValue.AttributeType;
import app.binding.ControlFlags;
import app.binding.Component2;
import app.binding.Endpoint;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.LayoutException;
import app.graph2.SlotNode;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Holder;
import app.util.ListUtils;
import app.util.MapUtils;
import app.util.NullSafeSet;
import app.util.Promise;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Reachability {
    /**
     * Must have criteria before a search runs; initializeState throws otherwise.
     */
    private NodeSet<Node2> startNodes;

    // Travel along edges in the given direction. "Undirected" will walk against 
    // the edge direction as well.
    private EdgeDirection direction = EdgeDirection.UNDIRECTED;

    /**
     * Zero, the default, means no limit: traverse then uses the graph's node count as the step
     * budget.
     */
    private int maxDepth;

    private NodeSet<Node2> nodeFilter;

    private NodeSet<Component2> edgeFilter;

    public final @Nonnull NodeSet<Node2> getStartNodes() { // auto-expand
        if (startNodes != null)  return startNodes;
        startNodes = new app.layout.NodeSet<Node2>();
        return startNodes;
    }
    public final void setStartNodes(@Nonnull NodeSet<Node2> value) {
        // Unlike setNodeFilter and setEdgeFilter, this setter rejects null, since a search cannot
        // run without start nodes.
        if (value == null) throw Errors.nullNamed("value");
        startNodes = value;
    }
    /**
     * These helpers configure the lazily created start set through setMatcher, setPredicate,
     * setIterable and setItem.
     */
    public final void removeStartNodesWhere(@Nullable KeyValueAccess<Node2, Boolean> matcher) {
        getStartNodes().setMatcher(matcher);
    }
    public final void retainStartNodesWhere(@Nullable Predicate<Node2> predicate) {
        getStartNodes().setPredicate(predicate);
    }
    public final void addStartNodes(@Nullable Iterable<Node2> values) {
        getStartNodes().setIterable(values);
    }
    public final void addStartNode(@Nullable Node2 value) {
        getStartNodes().setItem(value);
    }

    // The depth to traverse, by default goes as far as is possible.
    @DefaultValue(intValue = 0, type = AttributeType.INT_TYPE)
    public final int getMaxDepth() {
        return maxDepth;
    }
    @DefaultValue(intValue = 0, type = AttributeType.INT_TYPE)
    public final void setMaxDepth(int value) {
        maxDepth = value;
    }

    @DefaultValue(type = AttributeType.ENUM_TYPE, classValue = EdgeDirection.class, stringValue = "UNDIRECTED")
    public final @Nonnull EdgeDirection getDirection() {
        return direction;
    }
    @DefaultValue(type = AttributeType.ENUM_TYPE, classValue = EdgeDirection.class, stringValue = "UNDIRECTED")
    public final void setDirection(@Nonnull EdgeDirection value) {
        // Only the four directions handled by traverse are accepted; any other EdgeDirection value
        // is rejected here rather than silently producing an empty result.
        if (value != EdgeDirection.BOTH
                && value != EdgeDirection.PREDECESSOR
                && value != EdgeDirection.SUCCESSOR
                && value != EdgeDirection.UNDIRECTED)
            throw Errors.invalidArgument("Direction must be one of Predecessor, Successor, Both, or Undirected", "value");
        direction = value;
    }

    // Limit the search to these nodes. Optional.
    public final @Nonnull NodeSet<Node2> getNodeFilter() { // auto-expand
        if (nodeFilter != null)  return nodeFilter;
        nodeFilter = new app.layout.NodeSet<Node2>();
        return nodeFilter;
    }
    public final void setNodeFilter(@Nonnull NodeSet<Node2> value) {
        nodeFilter = value;
    }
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

    // Limit the search to these edges. Optional.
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

    public @Nonnull ReachabilityResult computeReachable(@Nonnull Graph gc) {
        final Graph gc0 = gc;
        final SearchState ctx = new SearchState();
        initializeState(gc0, ctx);
        return traverse(gc0, ctx, getDirection());
    }

    /**
     * initializeState runs before the supplier is created, so a missing start set throws from this
     * call; only traverse is deferred.
     */
    public @Nonnull CompletionStage<ReachabilityResult> computeReachableAsync(@Nonnull Graph gc) {
        final Graph gc0 = gc;
        final SearchState ctx = new SearchState();
        initializeState(gc0, ctx);
        return Promise.supply(new Supplier<ReachabilityResult>() {
            @Override
            public ReachabilityResult get() {
                // The direction is read when the supplier runs, so a setDirection call made before
                // then changes the search.
                return traverse(gc, ctx, getDirection());
            }
        });
    }

    private void initializeState(Graph gc, SearchState ctx) {
        // The filters are handed to select before the start-node check, so filter resolution
        // happens even on a call that then fails.
        ctx.select(gc, nodeFilter, edgeFilter);

        if (startNodes == null || startNodes.hasCriteria() == false)
            throw new IllegalStateException("StartNodes have to be specified.");

        // The start nodes are the graph's nodes that match the start criteria, copied into a list
        // that seeds the search.
        ctx.nodes = Stream2.copyToList(startNodes.filter(gc.getNodes()));
    }

    private ReachabilityResult traverse(Graph gc, SearchState searchState, @Nonnull EdgeDirection direction) {
        SlotNode[] slots = Frame.getCache();

        // BOTH recurses twice with the same SearchState; traverse only reads searchState.nodes and
        // edges, so the second pass starts from the same seeds.
        if (direction == EdgeDirection.BOTH) {
            LazySequence<Node2> successors = traverse(gc, searchState, EdgeDirection.SUCCESSOR).getNodes();
            LazySequence<Node2> predecessors = traverse(gc, searchState, EdgeDirection.PREDECESSOR).getNodes();

            // Successors keep their order at the front of the result, and predecessors not already
            // seen are appended after them, so a node reachable both ways appears once.
            NullSafeSet<Node2> picked = new NullSafeSet<Node2>(successors);
            ArrayList<Node2> result = ListUtils.toArrayList(successors);

            for (Node2 node : predecessors) {
                if (picked.contains(node) == false) {
                    picked.add(node);
                    result.add(node);
                }
            }
            ReachabilityResult r = new ReachabilityResult();
            r.setNodes(LazySequence.<Node2>fromList(result));
            return r;
        }

        // Each loop pass uses one step, so maxDepth 2 reports only nodes within two edges of a
        // start node.
        int remainingSteps = getMaxDepth() > 0 ? getMaxDepth() : gc.getNodes().size();

        // The start nodes are marked visited up front, so they are never added to the result, even
        // when a cycle leads back to them.
        HashSet<Node2> nodes = Stream2.<Node2>toHashSet(searchState.nodes);
        ArrayList<Node2> current = ListUtils.toArrayList(searchState.nodes);

        // Build adjacency, both ways if not limited to directed edges.
        HashMap<Node2, ArrayList<Component2>> adjacency = new HashMap<Node2, ArrayList<Component2>>();
        // PREDECESSOR keys each edge by its target and SUCCESSOR by its source, so a lookup
        // returns the edges to walk from that node; UNDIRECTED keys each edge by both ends.
        for (Component2 edge : searchState.edges) {
            switch (direction) {
                case PREDECESSOR:
                    indexEdge(adjacency, ControlFlags.getTargetNode(edge), edge);
                    break;

                case SUCCESSOR:
                    indexEdge(adjacency, ControlFlags.getSourceNode(edge), edge);
                    break;

                case UNDIRECTED:
                    indexEdge(adjacency, ControlFlags.getSourceNode(edge), edge);
                    indexEdge(adjacency, ControlFlags.getTargetNode(edge), edge);
                    break;
            }
        }

        // Find the closure of connected nodes at the correct depth.
        ArrayList<Node2> result = new ArrayList<Node2>();

        try {
            // The search stops when a step finds no new nodes or when the step budget runs out,
            // whichever comes first.
            while (current.size() > 0 && remainingSteps > 0) {
                ArrayList<Node2> updated = new ArrayList<Node2>();

                for (Node2 node : current) {
                    Holder<ArrayList<Component2>> edges = new Holder<ArrayList<Component2>>();

                    if (MapUtils.lookup(adjacency, node, edges)) {
                        for (Component2 link : edges.value) {
                            // The neighbour is the edge's other end relative to the node being
                            // expanded, which makes one adjacency entry work for both undirected
                            // ends.
                            Endpoint owner = ControlFlags.getOppositeOwner(link, node);
                            Node2 nx = (owner instanceof Node2) ? (Node2)owner : null;

                            // HashSet.add returns false for a node already seen, so each node is
                            // recorded once, at the first ring where it appears.
                            if (nodes.add(nx)) {
                                result.add(nx);
                                updated.add(nx);
                            }
                        }
                    }
                }

                // Only nodes discovered in this ring are expanded in the next step, which gives
                // breadth-first order.
                current = updated;
                remainingSteps -= 1;
            }
        }
        catch (RuntimeException e) {
            // Any runtime failure during expansion is rethrown as IllegalStateException, keeping
            // the original message and cause.
            throw new IllegalStateException(e.getMessage(), e);
        }

        ReachabilityResult r = new ReachabilityResult();
        r.setNodes(LazySequence.<Node2>fromList(result));
        return r;
    }

    /**
     * Appends an edge to the node's list in the adjacency map, creating the list on first use.
     */
    private void indexEdge(HashMap<Node2, ArrayList<Component2>> adjacency, Node2 node, Component2 edge) {
        // A null node means an edge end is not a node, and that is reported as a LayoutException.
        if (node == null) throw new LayoutException("Graph contains edge to edge connections");

        Holder<ArrayList<Component2>> edges = new Holder<ArrayList<Component2>>();

        // MapUtils.lookup fills the holder when the key exists; otherwise a new list is stored, so
        // later edges of the same node share it.
        if (MapUtils.lookup(adjacency, node, edges) == false) {
            edges.value = new ArrayList<Component2>();
            adjacency.put(node, edges.value);
        }

        edges.value.add(edge);
    }

    /**
     * The per-run search state: nodes holds the resolved start nodes, and the edge set used by
     * traverse is the one produced by select.
     */
    private static final class SearchState extends Frame {
        public ArrayList<Node2> nodes;
    }

    /**
     * Holds the reachable nodes, excluding the start nodes, in discovery order.
     */
    public static final class ReachabilityResult {
        private LazySequence<Node2> nodes;

        ReachabilityResult() {}

        public final @Nonnull LazySequence<Node2> getNodes() {
            return nodes;
        }
        final void setNodes(@Nonnull LazySequence<Node2> value) {
            nodes = value;
        }
    }

}
