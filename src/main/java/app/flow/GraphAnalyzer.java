/*
 * Answers structural questions about a Graph narrowed by optional vertex and edge filters:
 * connectivity, cycles, regularity, balance, self-loops, parallel or duplicate edges, densities
 * and weighted measures. The filters live in two lazily created NodeSet fields that the add and
 * set methods fill. Most queries build a fresh Frame from the graph and the current filters, so a
 * filter change affects the next query. Algorithmic queries go through buildSubgraph, which wraps
 * the filtered view in an Evaluator and passes its graph to helpers in app.graph2 and
 * app.graph.cluster, turning any RuntimeException into an IllegalStateException. Edge-grouping and
 * counting queries iterate the Frame directly.
 */
package app.flow;

import app.layout.NodeSet;
import app.layout.Evaluator;
import app.graph.cluster.GraphFacade;
import app.graph2.Connectivity;
import app.graph2.ForestFactory;
import app.graph2.Bipartite;
import app.graph2.Graphs;
import app.graph2.CycleDetector;
import app.util.Errors;
import app.util.Stream2;
import app.util.Holder;
import app.util.MapUtils;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.Endpoint;
import app.binding.Component2;
import app.binding.EdgeDirection;
import app.binding.Node2;
import app.binding.KeyValueAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class GraphAnalyzer
{
    /**
     * The graph every query reads; set once in the constructor and never null after the
     * constructor returns.
     */
    private final Graph graph;

    /**
     * Null until a vertex getter or add method first touches it, or until setVertexFilter replaces
     * it; topologicalOrder treats null in both filter fields as the whole graph.
     */
    private NodeSet<Node2> vertexFilter;
    /**
     * Edge counterpart of vertexFilter, created lazily in the same way.
     */
    private NodeSet<Component2> edgeFilter;

    public GraphAnalyzer(@Nonnull Graph g) {
        // The assignment happens before the null test, so a null argument still throws before the
        // object can be used.
        if ((this.graph = g) == null) throw Errors.nullNamed("graph");
    }

    /**
     * Creates the filter on first access and keeps it, so later calls return the same instance;
     * calling this alone is enough to make vertexFilter non-null.
     */
    public final @Nonnull NodeSet<Node2> getVertexFilter() {
        return this.vertexFilter != null ? this.vertexFilter : (this.vertexFilter = new NodeSet<Node2>());
    }

    public final void setVertexFilter(@Nonnull NodeSet<Node2> value) {
        this.vertexFilter = value;
    }

    /**
     * Each vertex add method passes one criterion to the lazily created vertex filter; NodeSet
     * decides how the criteria combine.
     */
    public final void addVertexRule(final @Nullable KeyValueAccess<Node2, Boolean> entry) {
        getVertexFilter().setMatcher(entry);
    }

    public final void addVertexPredicate(final @Nullable Predicate<Node2> predicate) {
        getVertexFilter().setPredicate(predicate);
    }

    public final void addVertices(final @Nullable Iterable<Node2> vertices) {
        getVertexFilter().setIterable(vertices);
    }

    public final void addVertex(final @Nullable Node2 vertex) {
        getVertexFilter().setItem(vertex);
    }

    /**
     * Same lazy creation as getVertexFilter, for edges.
     */
    public final @Nonnull NodeSet<Component2> getEdgeFilter() {
        return this.edgeFilter != null ? this.edgeFilter : (this.edgeFilter = new NodeSet<Component2>());
    }

    public final void setEdgeFilter(@Nonnull NodeSet<Component2> value) {
        this.edgeFilter = value;
    }

    /**
     * Passes the criterion to the lazily created edge filter, as the vertex add methods do.
     */
    public final void addEdgeRule(final @Nullable KeyValueAccess<Component2, Boolean> entry) {
        getEdgeFilter().setMatcher(entry);
    }

    public final void addEdgePredicate(final @Nullable Predicate<Component2> predicate) {
        getEdgeFilter().setPredicate(predicate);
    }

    public final void addEdges(final @Nullable Iterable<Component2> edges) {
        getEdgeFilter().setIterable(edges);
    }

    public final void addEdge(final @Nullable Component2 edge) {
        getEdgeFilter().setItem(edge);
    }

    /**
     * Builds a new filtered graph on every call, so each query sees the filters as they are at
     * that moment.
     */
    private app.graph2.Graph asGraph()
    {
        return buildSubgraph().getGraph();
    }

    private @Nonnull Evaluator buildSubgraph()
    {
        // Frame reads the current filter fields; a field that was never created is passed as null.
        final Frame frame = new Frame(this.graph, this.vertexFilter, this.edgeFilter);

        // A side whose filter flag is off is passed as null rather than as the Frame's collection,
        // so the Evaluator gets no restriction for that side.
        return new Evaluator(this.graph,
            frame.hasVertexFilter ? (Iterable) frame.vertices : null,
            frame.hasEdgeFilter ? (Iterable) frame.edges : null);
    }

    public final boolean isConnected() { return checkConnected(true); }

    /**
     * With checkSelfLoops true the answer comes from ForestFactory.tryTopoSort on the filtered
     * graph, given a scratch int array sized to the whole graph's node count rather than the
     * filtered count. With false it delegates to checkBalanced(false). Any RuntimeException on
     * either path is rethrown as an IllegalStateException that keeps the message and cause.
     */
    public final boolean checkConnected(boolean checkSelfLoops)
    {
        try
        {
            if (checkSelfLoops)
            {
                return ForestFactory.tryTopoSort(asGraph(), new int[this.graph.getNodes().size()]);
            }
            else
            {
                return checkBalanced(false);
            }
        }
        catch (RuntimeException e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    public final boolean isDisconnected() { return isNotConnected(true); }

    /**
     * Negation of {@link #checkConnected(boolean)}.
     */
    public final boolean isNotConnected(boolean value) { return !checkConnected(value); }

    /**
     * Delegates to GraphFacade.containsNode on a freshly built filtered graph; this and the
     * one-line queries below wrap runtime failures in the same way.
     */
    public final boolean isCyclic() { try { return new GraphFacade().containsNode(asGraph()); } catch (RuntimeException e) { throw new IllegalStateException(e.getMessage(), e); } }

    public final boolean isStronglyConnected() { try { return Connectivity.isConnected(asGraph()); } catch (RuntimeException e) { throw new IllegalStateException(e.getMessage(), e); } }

    public final boolean isBipartite() { try { return Connectivity.isSingleCut(asGraph()); } catch (RuntimeException e) { throw new IllegalStateException(e.getMessage(), e); } }

    public final boolean isEulerian() { try { return Connectivity.isBiconnected(asGraph()); } catch (RuntimeException e) { throw new IllegalStateException(e.getMessage(), e); } }

    public final boolean isSimpleGraph() { try { return Bipartite.isBipartite(asGraph()); } catch (RuntimeException e) { throw new IllegalStateException(e.getMessage(), e); } }

    /**
     * directed selects Graphs.isTree, otherwise Graphs.isTreeLike; the subgraph is built only
     * inside the chosen branch.
     */
    public final boolean isTree(boolean directed) { try { return directed ? Graphs.isTree(asGraph()) : Graphs.isTreeLike(asGraph()); } catch (RuntimeException e) { throw new IllegalStateException(e.getMessage(), e); } }

    public final boolean isKRegular(int degree) { try { return Graphs.isKRegular(asGraph(), degree); } catch (RuntimeException e) { throw new IllegalStateException(e.getMessage(), e); } }

    public final boolean isRegular() { return checkRegular(true); }

    /**
     * checkSelfLoops chooses Graphs.isRegularGraph when true and Graphs.isRegularMultigraph when
     * false; isRegular passes true.
     */
    public final boolean checkRegular(boolean checkSelfLoops)
    {
        try
        {
            if (checkSelfLoops)
            {
                return Graphs.isRegularGraph(asGraph());
            }
            else
            {
                return Graphs.isRegularMultigraph(asGraph());
            }
        }
        catch (RuntimeException e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    public final boolean isBalanced() { return checkBalanced(true); }

    /**
     * The flag goes straight to Graphs.checkBalancedGraph; checkConnected(false) also ends up
     * here.
     */
    public final boolean checkBalanced(boolean checkSelfLoops)
    {
        try { return Graphs.checkBalancedGraph(asGraph(), checkSelfLoops); } catch (RuntimeException e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    /**
     * Scans only the edges the Frame yields, so a self-loop dropped by a filter does not count; it
     * stops at the first one found.
     */
    public final boolean hasSelfLoop()
    {
        final Frame frame = new Frame(this.graph, this.vertexFilter, this.edgeFilter);

        for (Component2 edge : frame.edges)
        {
            if (ControlFlags.isSelfLoop(edge))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false at the first self-loop or the first repeated endpoint pair. Pairs are compared
     * without direction, so A→B followed by B→A counts as parallel. An empty edge set yields true.
     */
    public final boolean hasNoParallelEdges()
    {
        final Frame frame = new Frame(this.graph, this.vertexFilter, this.edgeFilter);

        final HashSet<EdgeKey> edgeSet = new HashSet<EdgeKey>();

        for (Component2 edge : frame.edges)
        {
            // An edge whose endpoint owner is not a Node2 makes the answer false immediately,
            // instead of throwing as the grouping methods do.
            if ((!(edge.getHead().getOwner() instanceof Node2))
                ||
                (!(edge.getTail().getOwner() instanceof Node2)))
            {
                return false;
            }

            if (ControlFlags.isSelfLoop(edge))
            {
                return false;
            }

            // HashSet.add returns false when an equal EdgeKey is already present, which is how a
            // repeat is detected.
            if (!edgeSet.add(new EdgeKey(edge, false)))
            {
                return false;
            }
        }

        return true;
    }

    public final boolean hasUniqueEdges() { return checkUniqueEdges(true); }

    /**
     * Returns true as soon as two edges share the same endpoints.
     *
     * @param checkDirection If true, edges are compared together with their direction.
     */
    public final boolean checkUniqueEdges(boolean checkDirection)
    {
        // Every key gets the same checkDirection value, which keeps EdgeKey.equals and hashCode
        // consistent within the set. With false, A→B and B→A collide; with true they do not. An
        // empty edge set returns false.
        final Frame frame = new Frame(this.graph, this.vertexFilter, this.edgeFilter);

        final HashSet<EdgeKey> edgeSet = new HashSet<EdgeKey>();

        for (Component2 edge : frame.edges)
        {
            if (!edgeSet.add(new EdgeKey(edge, checkDirection)))
            {
                return true;
            }
        }

        return false;
    }

    public final @Nonnull Iterable<Iterable<Component2>> getEdgeComponents() { return computeEdgeComponents(true); }

    /**
     * Groups the edges of every vertex by their opposite vertex and collects the groups holding more than one edge.
     *
     * @param direction If true, the edges from ControlFlags.getIncomingEdges are grouped; otherwise all incident
     *                  edges are grouped and vertices already handled are skipped as opposites.
     */
    public final @Nonnull Iterable<Iterable<Component2>> computeEdgeComponents(final boolean direction)
    {
        // Holds the vertices in the graph that the vertex filter excludes, or null when there is
        // no vertex filter; it is used to reject opposite vertices.
        final HashSet<Node2> hashset;

        final Frame frame = new Frame(this.graph, this.vertexFilter, this.edgeFilter);

        // The complement is built by removing each filtered vertex from the full node set; for
        // example, nodes {A,B,C} with filter {A,B} leave {C}.
        if (frame.hasVertexFilter)
        {
            final HashSet<Node2> vertices = Stream2.toHashSet(graph.getNodes());

            for (Node2 vertex : frame.vertices)
            {
                vertices.remove(vertex);
            }

            hashset = vertices;
        }
        else hashset = null;

        // Likewise holds the edges the edge filter excludes, or null when no edge filter is set.
        final HashSet<Component2> edges;

        if (frame.hasEdgeFilter)
        {
            final HashSet<Component2> set = Stream2.toHashSet(graph.getEdges());

            for (Component2 edge : frame.edges)
            {
                set.remove(edge);
            }

            edges = set;
        }
        else edges = null;

        final ArrayList<Iterable<Component2>> list = new ArrayList<Iterable<Component2>>();
        // Vertices already processed in undirected mode. An edge to such a vertex was already
        // grouped from that vertex's side, so skipping it stops each group from being reported
        // twice.
        final HashSet<Node2> visited = new HashSet<Node2>();

        for (final Node2 vertex : frame.vertices)
        {
            // Maps each opposite vertex to the edges that join it to the current vertex; it is
            // rebuilt for every vertex, so a group never spans two source vertices.
            final HashMap<Node2, Set<Component2>> mappedEdges = new HashMap<Node2, Set<Component2>>();

            for (Component2 edge : direction ? ControlFlags.getIncomingEdges(this.graph, vertex) :
                                               this.graph.getEdgesAt(vertex, EdgeDirection.ALL))
            {
                // An edge is considered only if the edge filter did not remove it.
                if ((edges == null) || (!edges.contains(edge)))
                {
                    final Endpoint oppositeEndpoint = ControlFlags.getOppositeOwner(edge, vertex);
                    final Node2 opposite = (oppositeEndpoint instanceof Node2 ? (Node2) oppositeEndpoint : null);
                    
                    if (opposite == null)
                    {
                        throw new IllegalStateException("Graph has edge to edge connections");
                    }

                    // Opposite vertices that the vertex filter excludes are ignored.
                    if (hashset == null || (!hashset.contains(opposite)))
                    {
                        if (direction || !visited.contains(opposite))
                        {
                            // When lookup returns false, a new set is stored under opposite and
                            // also held in entry.value; the edge is then added to the set in
                            // entry.value.
                            final Holder  entry = new Holder(); if (!MapUtils.lookup(mappedEdges, opposite, entry))
                            {
                                mappedEdges.put(opposite, (Set<Component2 >)
                                                                 (entry.value = new HashSet<Component2>()));
                            }

                            ((Set) entry.value).add(edge);
                        }
                    }
                }
            }

            // Only sets of two or more edges are reported. Example in undirected mode: A has edges
            // e1 and e2 to B and e3 to C. A yields the group {e1,e2}; later, B skips A because A
            // is already in visited, so the pair is reported once.
            for (Set<Component2> cluster : mappedEdges.values())
            {
                if (cluster.size() <= 1)
                {
                    continue;
                }

                list.add(cluster);
            }

            // Marking the vertex only after its edges are grouped is what lets later vertices skip
            // it.
            if (!direction)
            {
                visited.add(vertex);
            }
        }

        return list;
    }

    public final @Nonnull Iterable<Iterable<Component2>> getIncidentEdgeGroups(final @Nonnull Node2 vertex) { return computeIncidentEdgeGroups(vertex, true); }

    public final @Nonnull Iterable<Iterable<Component2>> computeIncidentEdgeGroups(final @Nonnull Node2 vertex, boolean direction)
    {
        final Frame frame = new Frame(this.graph, this.vertexFilter, this.edgeFilter);

        final ArrayList list = new ArrayList();

        // Null when neither filter is set, meaning every incident edge counts; otherwise only
        // edges the Frame yields pass.
        final HashSet<Component2> _filteredEdges = !frame.hasVertexFilter && !frame.hasEdgeFilter ? null : Stream2.toHashSet(frame.edges);

        // In directed mode, edges from getOutgoingEdges and from getIncomingEdges are grouped in
        // separate calls, so an edge from one list never shares a group with one from the other.
        // For example, two edges from the first list and one from the second, all to the same
        // neighbour, give one group of two; in the other mode the same three edges form one group
        // of three.
        if (direction)
        {
            groupByEndpoint(vertex, ControlFlags.getOutgoingEdges(this.graph, vertex), list, _filteredEdges);
            groupByEndpoint(vertex, ControlFlags.getIncomingEdges(this.graph, vertex), list, _filteredEdges);
        }
        else
        {
            groupByEndpoint(vertex, this.graph.getEdgesAt(vertex, EdgeDirection.ALL), list, _filteredEdges);
        }

        return list;
    }
    
    /**
     * Groups the given edges by the vertex on their far side and appends each group of two or more
     * to list. Throws if a far side is not a Node2.
     */
    private void groupByEndpoint(final @Nonnull Node2 vertex, final Iterable<Component2> tail, List<Set<Component2>> list, final HashSet<Component2> filteredEdges)
    {
        // Keyed by opposite vertex and created fresh on each call, so each call groups only its
        // own edge list.
        final HashMap<Node2, Set<Component2>> mappedEdges = new HashMap<Node2, Set<Component2>>();

        for (final Component2 edge : tail)
        {
            if ((filteredEdges == null) || filteredEdges.contains(edge))
            {
                final Endpoint oppositeEndpoint = ControlFlags.getOppositeOwner(edge, vertex);
                final Node2 opposite = (oppositeEndpoint instanceof Node2 ? (Node2) oppositeEndpoint : null);

                if (opposite == null)
                {
                    throw new IllegalStateException("Graph has edge to edge connections");
                }

                // Same lookup-or-create pattern as in computeEdgeComponents: a new set is stored
                // when lookup returns false, and the edge goes into entry.value.
                Holder entry = new Holder();

                if (!MapUtils.lookup(mappedEdges, opposite, entry))
                {
                    entry.value = new HashSet<Component2>();

                    mappedEdges.put(opposite, (Set<Component2 >)
                                                     (entry.value));
                }

                ((Set) entry.value).add(edge);
            }
        }

        for (Set<Component2> cluster : mappedEdges.values())
        {
            if (cluster.size() > 1) list.add(cluster);
        }
    }

    public final @Nonnull Iterable<Component2> getAdjacentEdges(final @Nonnull Component2 edge) { return computeAdjacentEdges(edge, true); }

    /**
     * Finds edges between head and tail of a given edge.
     *
     * @param edge An edge.
     */
    public final @Nonnull Iterable<Component2> computeAdjacentEdges(final @Nonnull Component2 edge, final boolean directed)
    {
        // Collects edges, other than the given one, that join its source to its target.
        final ArrayList<Component2> list = new ArrayList<Component2>();

        final Node2 head = ControlFlags.getSourceNode(edge);

        final Node2 oppositeHead = ControlFlags.getTargetNode(edge);

        // Both ends must be Node2 vertices, otherwise the query has no vertex pair to compare.
        if ((head == null) || (oppositeHead == null))
        {
            throw new IllegalStateException("Graph has edge to edge connections");
        }

        // In directed mode only the edges that ControlFlags.getIncomingEdges returns for the
        // source are scanned; otherwise every edge at the source is. The given edge is skipped by
        // identity. Example: e1 and e2 both join u to v; querying e1 with directed false returns
        // [e2].
        for (final Component2 outgoing : (directed ? ControlFlags.getIncomingEdges(this.graph, head) :
                                          this.graph.getEdgesAt(head, EdgeDirection.ALL)))
        {
            if (outgoing != edge)
            {
                final Endpoint oppositeNeighbour = ControlFlags.getOppositeOwner(outgoing, head);
                final Node2 neighbour = (oppositeNeighbour instanceof Node2 ? (Node2) oppositeNeighbour : null);

                if (neighbour == null)
                {
                    throw new IllegalStateException("Graph has edge to edge connections");
                }

                if (neighbour == oppositeHead)
                {
                    list.add(outgoing);
                }
            }
        }

        // Filters are applied only once matches exist, and only then is the Frame built.
        if (list.size() > 0)
        {
            final Frame frame = new Frame(this.graph, this.vertexFilter, this.edgeFilter);

            // Both endpoints have to pass the vertex filter.
            if (frame.hasVertexFilter
                && (!Stream2.contains(frame.vertices, head) || !Stream2.contains(frame.vertices, oppositeHead)))
            {
                list.clear();
            }

            // Returns early when no match is left or no edge filter is set; otherwise it removes
            // the matches the edge filter does not yield.
            if (list.size() <= 0 || !frame.hasEdgeFilter)
            {
                return list;
            }

            final Set<Component2> hashset = Stream2.<Component2>toHashSet(frame.edges);

            list.removeIf(new Predicate<Component2>() {
                @Override
                public boolean test(Component2 candidate) {
                    return !hashset.contains(candidate);
                }
            });
        }

        return list;
    }

    /**
     * The hand-written path runs only when neither filter field was ever created. Once any filter
     * getter or add method has run, even with nothing added, the Evaluator path below is used.
     */
    public final @Nonnull Iterable<Node2> topologicalOrder()
    {
        if ((vertexFilter == null) && (edgeFilter == null))
        {
            // Kahn's algorithm on the whole graph: vertices whose remaining count reaches zero are taken next.
            final HashMap<Node2, Integer> degrees = new HashMap<Node2, Integer>();
            // Position of each vertex in the result; preset to -1 and overwritten when the vertex
            // is taken.
            final HashMap<Node2, Integer> order = new HashMap<Node2, Integer>();
            // Vertices ready to emit, used as a stack: the one added last is taken first.
            final ArrayList<Node2> ready = new ArrayList<Node2>();

            for (Node2 vertex : this.graph.getNodes())
            {
                // putIndex stores the vertex's incoming-edge count and returns it, so a vertex
                // with no incoming edges starts in ready.
                if (putIndex(degrees, this.graph.getEdgesAt(vertex, EdgeDirection.INCOMING).size(), vertex) == 0)
                {
                    ready.add(vertex);
                }

                order.put(vertex, -1);
            }

            int index = 0;

            while (ready.size() > 0)
            {
                final Node2 vertex = ready.get(ready.size() - 1);
                ready.remove(ready.size() - 1);
                order.put(vertex, index++);

                for (Component2 edge : ControlFlags.getIncomingEdges(this.graph, vertex))
                {
                    final Node2 target = ControlFlags.getTargetNode(edge);

                    if (target == null)
                    {
                        throw new IllegalStateException("Graph contains edge-to-edge connections.");
                    }

                    // Each scanned edge lowers its target's count by one; when the count reaches
                    // zero the target becomes ready.
                    final int remaining = degrees.get(target).intValue() - 1;

                    degrees.put(target, remaining);

                    if (remaining == 0)
                    {
                        ready.add(target);
                    }
                }
            }

            // Vertices whose counts never reached zero are never taken, so fewer indices than
            // vertices are handed out and the graph is rejected.
            if (index != this.graph.getNodes().size())
            {
                throw new IllegalStateException("Graph must be acyclic.");
            }

            // Each taken vertex has a distinct index from 0 to size minus one, so placing vertices
            // by index fills the array exactly.
            final Node2[] sorted = new Node2[this.graph.getNodes().size()];

            for (Node2 vertex : this.graph.getNodes())
            {
                sorted[order.get(vertex).intValue()] = vertex;
            }

            return java.util.Arrays.asList(sorted);
        }

        // Filtered path: sorts the Evaluator's graph with ForestFactory.topologicalSort and maps
        // the result back to Node2 through the same Evaluator.
        final Evaluator toposort = buildSubgraph();

        return toposort.toNodes(ForestFactory.topologicalSort(toposort.getGraph()));
    }

    /**
     * Records count for vertex and returns it, so the caller can test it inline.
     */
    private static int putIndex(final HashMap<Node2, Integer> known_index, int count, final Node2 vertex) {    known_index.put( vertex, count );    return count;  }

    /**
     * Hash key that compares edges by their endpoint owners rather than by identity; directed
     * decides whether reversed endpoints count as equal.
     */
    final static private class EdgeKey implements Cloneable
    {
        private final Component2 edge;
        private final boolean directed;

        public EdgeKey()
        {
            this.edge = null; this.directed = false;
        }

        public EdgeKey(Component2 entry, boolean checkDirection)
        {
            this.edge = entry; this.directed = checkDirection;
        }

        /**
         * Compares owners by identity; when directed is false the swapped pairing is also
         * accepted. Only this key's flag is consulted, so all keys in one set must share the same
         * flag.
         */
        public final boolean sameEndpoints(final @Nonnull EdgeKey other)
        {
            boolean result = this.edge.getHead().getOwner() == other.edge.getHead().getOwner() &&
                             this.edge.getTail().getOwner() == other.edge.getTail().getOwner();

            if (this.directed)
            {
                return result;
            }

            result = result ||
                                this.edge.getHead().getOwner() == other.edge.getTail().getOwner() &&
                                this.edge.getTail().getOwner() == other.edge.getHead().getOwner();

            return result;
        }

        @Override
        public boolean equals(Object o)
        {
            if (null == o)
            {
                return false;
            }

            if (!(o instanceof EdgeKey))
            {
                return false;
            }

            return sameEndpoints((EdgeKey) o);
        }

        @Override
        public int hashCode()
        {
            // Directed hashing weights head over tail, so reversed pairs usually differ: owner
            // hashes 3 and 5 give 3*31+5=98 forward and 5*31+3=158 reversed. Undirected hashing
            // sums them, giving 8 either way, which matches equals accepting swapped endpoints.
            if (this.directed)
            {
                return this.edge.getHead().getOwner().hashCode() * 31 +
                    this.edge.getTail().getOwner().hashCode();
            }

            return this.edge.getHead().getOwner().hashCode() +
                    this.edge.getTail().getOwner().hashCode();
        }

        @Override
        public EdgeKey clone()
        {
            // Shallow copy through Object.clone; the class implements Cloneable, so the catch
            // branch is not reached.
            try { return (EdgeKey) super.clone(); } catch (CloneNotSupportedException e) { throw new InternalError(); }
        }
    }

    public final double getEdgeDensity() { return computeEdgeDensity(true); }

    /**
     * Calculates the ratio of edges to vertices in the filtered graph.
     *
     * @param checkDirection If false, the ratio is doubled.
     */
    public final double computeEdgeDensity(boolean checkDirection)
    {
        final Frame frame = new Frame(this.graph, this.vertexFilter, this.edgeFilter);

        // Without filters the full graph's edge count is used directly; otherwise the Frame's
        // edges are counted.
        final int edges = !frame.hasVertexFilter && !frame.hasEdgeFilter ?
            graph.getEdges().size() :
            Stream2.count(frame.edges);

        final int nodes = frame.hasVertexFilter ? Stream2.count(frame.vertices)
                                                        : this.graph.getNodes().size();

        // Example: 6 edges over 4 vertices gives 1.5 with checkDirection true and 3.0 with false.
        // With zero vertices the double division gives Infinity, or NaN when there are also no
        // edges.
        int cardinality = !checkDirection ? 2 : 1;

        return cardinality * (((double) edges / nodes));
    }

    public final double getAverageWeight(final @Nonnull KeyValueAccess<Component2, Double> weight) { return computeAverageWeight(weight, true); }

    /**
     * Sums the weight of each filtered edge, divides by the filtered vertex count, and doubles the
     * result when not directed. For example, weights 1.5 and 2.5 over 3 vertices give about 1.33,
     * or 2.67 undirected. Every edge needs a non-null weight, since doubleValue is called on it.
     */
    public final double computeAverageWeight(final @Nonnull KeyValueAccess<Component2, Double> weight, final boolean isDirected)
    {
        final Frame frame = new Frame(this.graph, this.vertexFilter, this.edgeFilter);

        double weightXY = 0.0;

        for (Component2 edge : frame.edges)
        {
            weightXY += weight.get(edge).doubleValue();
        }

        int cardinality = !isDirected ? 2 : 1;

        return cardinality * ((weightXY) / (frame.hasVertexFilter ? Stream2.count(frame.vertices)
                                                                        : this.graph.getNodes().size()));
    }

    public final double getWeightedMeasure(final @Nonnull KeyValueAccess<Component2, Double> weight) { return computeWeightedMeasure(weight, true); }

    /**
     * The weight reader comes from the same Evaluator whose graph is measured, so weights resolve
     * against that graph's edges; directed is passed to CycleDetector.diameter unchanged.
     */
    public final double computeWeightedMeasure(final @Nonnull KeyValueAccess<Component2, Double> weight, boolean directed) {
        final Evaluator evaluator = buildSubgraph();
        return CycleDetector.diameter(
            evaluator.getGraph(),
            directed,
            evaluator.createReader(Component2.class, weight)
            );
    }

    public final double getMeasure() { return computeMeasure(true); }

    /**
     * Clustering coefficient from CycleDetector, computed on a freshly built filtered graph.
     */
    public final double computeMeasure(boolean directed) { return CycleDetector.clusteringCoefficient(asGraph(), directed); }
}
