package app.graph2;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Container2
{

    /**
     * Extracts the tree edges on a path from start node to target node.
     * A tree walk from the start records the parent edge of each node;
     * backtracking these parent edges from the target recovers the path. If
     * the backtracking does not end at the start node, the path will be void.
     *
     * @param graph
     *            the base graph
     * @param start
     *            the start node
     * @param target
     *            the target node
     * @param hierarchical
     *            flag handed to the tree walker
     * @return the edges forming the path in reverse order, if existing
     */
	@Nonnull
    public static final ElementSet extractPath(@Nonnull Graph graph,
                                                @Nonnull Node2 start,
                                                @Nonnull Node2 target,
                                                boolean hierarchical)
    {
        final ElementSet path = new ElementSet();
        final NodeMap parent = graph.createNodeMap();
        final ParentRecorder recorder = new ParentRecorder(parent);
        recorder.setReuse(hierarchical);
        recorder.setRecurse(false);
        recorder.walkFrom(graph, start);
        // Each reached node maps to the edge it was reached by. A target that was not reached
        // reads null and gives an empty path.
        final Edge first = (Edge) parent.read(target);
        if (first != null) {
            path.addLast(first);
            Node2 u = first.opposite(target);
            // Edges are appended while walking back, so the set runs from the target towards the
            // start.
            while (parent.read(u) != null) {
                final Edge e = (Edge) parent.read(u);
                u = e.opposite(u);
                path.addLast(e);
            }
            // A walk ending at any node other than start yields no path.
            if (u != start) {
                path.clear();
            }
        }
        // The node map is released on every path through this method, because there is a single
        // return.
        graph.releaseNodeMap(parent);

        return path;
    }

    /**
     * Computes a longest path in a tree-like graph. For each node the two
     * longest branches are recorded; the node with the largest sum of both
     * defines the path.
     *
     * @param graph
     *            the graph
     * @return the set of edges forming the longest path
     */
    @Nonnull
    public static final ElementSet longestPath(@Nonnull final Graph graph) {

        // Labels are indexed by getIndex, so node indices must run from 0 to the node count minus
        // one.
        final NodeLabel[] label = new NodeLabel[graph.getNodeCount()];

        for (int i = 0; i < label.length; ++i) {
            label[i] = new NodeLabel();
        }

        final TwoBestUpdater updater = new TwoBestUpdater(label);
        updater.setReuse(false);
        updater.collectDistinct(graph);

        Node2 startnode = null;
        // Starting below zero lets the first node win even when every sum is 0.
        int tlen = -1;
        for (NodeIterator nodes = graph.nodes(); nodes.hasMore(); nodes.advance()) {
            final Node2 u = nodes.current2();
            final NodeLabel l = label[u.getIndex()];
            if (l.bestDist + l.secondDist > tlen) {
                tlen = l.bestDist + l.secondDist;
                startnode = u;
            }
        }

        final ElementSet path = new ElementSet();
        // The best branch is followed until a node with no bestEdge. addFirst puts it in front, so
        // the path runs from that node to startnode. Example: bestDist 3 and secondDist 2 at
        // startnode give a path of 5 edges.
        for (Node2 u = startnode;;) {
            final Edge e = label[u.getIndex()].bestEdge;
            if (e == null) {
                break;
            }
            path.addFirst(e);
            u = e.opposite(u);
        }
        // the second branch starts with the second best edge and then follows the best edges
        Node2 u = startnode;
        Edge e = label[u.getIndex()].secondEdge;
        while (e != null) {
            path.addLast(e);
            u = e.opposite(u);
            e = label[u.getIndex()].bestEdge;
        }

        return path;
    }
    
    /**
     * Computes a path of maximal length through an acyclic directed graph,
     * counting every edge with weight one.
     *
     * @param hierarchy
     *            the network
     * @return the edges forming the path
     */
    @Nonnull
    public static final ElementSet shortestPaths(@Nonnull final Graph hierarchy)
    {
        // With unit weights the result is a path with the most edges.
        return weightedPaths(hierarchy, null);
    }
    
    /**
     * Computes a path of maximal total weight through an acyclic directed
     * graph. An auxiliary start node is linked to all nodes without incoming
     * edges and all nodes without outgoing edges are linked to an auxiliary
     * target node; both are removed again afterwards.
     *
     * @param graph
     *            the acyclic graph
     * @param weights
     *            the weights of the edges, unit weights if null
     * @return the edges forming the path, without the auxiliary edges
     */
	@Nonnull
    public static final ElementSet weightedPaths(
    		@Nonnull final Graph graph, @Nonnull Reader weights)
    {
        // A graph without edges returns an empty set before any auxiliary node is added.
        if (graph.getEdgeCount() == 0) {
            return new ElementSet();
        }
        if (weights == null) {
            weights = new UnitWeight();
        }
        /// Auxiliary related objects for advanced computation
        // a node imitating the actual start node s before the source
        Node2 start = graph.addNode();
        // a node imitating the actual target t behind the sink
        Node2 target = graph.addNode();
        // maps each node to the edge of its best path
        NodeMap parent = graph.createNodeMap();
        // maps accumulated weights, that is, distances from the source to
        // each node
        NodeMap distance = graph.createNodeMap();
        // Reader are copied into a local edge map so the auxiliary edges can take weight 0
        // without writing to the caller's reader.
        EdgeMap newWeight = graph.createEdgeMap();

        for (EdgeIterator it=graph.edges();it.hasMore();it.advance())
            newWeight.set(it.currentEdge(), weights.readInt(it.currentEdge()));
        distance.set(target, -1);

        /// Initialize the graph attaching shortcuts to source and target...
        for (NodeIterator nodes = graph.nodes(); nodes.hasMore(); nodes.advance()) {
            final Node2 u = nodes.current2();
            if ( u != start && u != target){
                distance.set(u, -1);
                // a node may be attached to both the start and the target
                if (u.getSecondSize() == 0){
                    // Zero weight keeps the auxiliary edges from changing the total weight of any
                    // path.
                    newWeight.set(graph.addEdge(start, u), 0);
                }
                if (u.getSize() == 0){
                    newWeight.set(graph.addEdge(u, target), 0);
                }
            }
        }

        /// Traverse the network calculating weights from the source
        final NodeList2 order = ForestFactory.topologicalSort(graph);
        // Nodes come in topological order, so every edge into u is relaxed before u is read and
        // its distance is final. The loop ends only once head2 has emptied the list. On ties the
        // first edge found is kept.
        for (; !order.isEmpty();) {
            final Node2 u = order.head2();
            final int d = distance.readInt(u);
            for (EdgeIterator edges = u.outEdges(null); edges.hasMore(); edges
                .advance()) {
                final Edge e = edges.currentEdge();
                final Node2 v = e.target();
                final int dv = distance.readInt(v);
                // keep the larger accumulated weight
                if (d + newWeight.readInt(e) > dv) {
                    distance.set(v, d + newWeight.readInt(e));
                    parent.set(v, e);
                }
            }
        }

        /// Backtrack from target to start, leaving out the auxiliary edges
        final ElementSet shortestPath = new ElementSet();
        // Backtracking starts at the source of the target's parent edge, so the auxiliary edge
        // into the target is left out, and the check below leaves out the edge leaving the start.
        // Example: start->a->b->target gives only a->b.
        Node2 u = ((Edge) parent.read(target)).source();
        while (u != start) {
            final Edge e = (Edge) parent.read(u);
            u = e.source();
            if (u != start) {
                shortestPath.addFirst(e);
            }
        }

        // remove the auxiliary nodes again
        graph.removeNode(start);
        graph.removeNode(target);
        graph.releaseNodeMap(distance);
        graph.releaseNodeMap(parent);
        graph.releaseEdgeMap(newWeight);
        
        return shortestPath;
    }

    /**
     * Returns a sequence of nodes which define a given path.
     *
     * @param path
     *            the path
     * @return the ordered nodes
     */
    @Nonnull
    public static final NodeList2 pathNodes(@Nonnull final ElementSet path)
    {
        final NodeList2 nodes = new NodeList2();
        if (path.isEmpty()) { return nodes; }

        ListNode t = path.head();
        Edge e = (Edge) t.getValue();
        
        if (path.size() > 1){
            t = t.getPrev();
            Edge f = (Edge) t.getValue();
            
            Node2 u = null;
            // The endpoint of e shared with the next edge f is listed second, so the sequence
            // continues into f. Example: e=(a,b), f=(b,c) gives a, b, then c.
            if (e.source() == f.source() || e.source() == f.target()){
                nodes.add(e.target());
                nodes.add(e.source());
                u = e.source();
            }else{
                nodes.add(e.source());
                nodes.add(e.target());
                u = e.target();
            }
            
            // The walk starts again at f and moves on through getPrev. Each edge adds its endpoint
            // opposite the last node.
            for (; t != null;){
                e = (Edge) t.getValue();
                u = e.opposite(u);
                nodes.add(u);
                t = t.getPrev();
            }
        }else{
            // A single edge is listed source first.
            nodes.add(e.source());
            nodes.add(e.target());
        }
        return nodes;
    }

    // utility class to store the two best paths to each node
    private static class NodeLabel {
        /**
         * Fields start at null and 0, so a node never updated has no branch.
         */
        Edge bestEdge; // edge of the longest path
        Edge secondEdge; // edge of the second longest path

        int bestDist; // distance of the longest path
        int secondDist; // distance of the second longest path
    }

    private static final class UnitWeight extends AbstractTypedMap{
        public UnitWeight() {}

        @Override
        public int readInt(Object k) {
            // Every key reads 1, so a path's weight equals its number of edges.
            return 1;
        }
    }

    // the first and second last path edges to each node 
    private final static class TwoBestUpdater extends DfsVisitor {
        private final NodeLabel[] labels;

        public TwoBestUpdater(final NodeLabel[] labels) {
            this.labels = labels;
        }

        @Override
        protected void onLink(final Edge e, final Node2 u) {
        	
            final Node2 v = e.opposite(u);
            final NodeLabel lv = this.labels[v.getIndex()];
            final NodeLabel lu = this.labels[u.getIndex()];
            // direct update
            if (lu.bestDist + 1 > lv.bestDist) {
                lv.secondDist = lv.bestDist;
                lv.secondEdge = lv.bestEdge;
                lv.bestDist = lu.bestDist + 1;
                lv.bestEdge = e;
            } else if (lu.bestDist + 1 > lv.secondDist) {
                // update second best
                lv.secondDist = lu.bestDist + 1;
                lv.secondEdge = e;
            }
        }
    }

    private static final class ParentRecorder extends DfsVisitor {
        private final NodeMap parents;

        public ParentRecorder(final NodeMap parents) {
            this.parents = parents;
        }

        @Override
        protected void onLink(final Edge e, final Node2 n) {
            this.parents.set(n, e);
        }
    }

    /**
     * Propagates reachability from the start node along the allowed edges,
     * visiting the given nodes in order until the end node is met, and tells
     * whether the end node has been reached.
     *
     * @param graph
     *            the graph base
     * @param deg
     *            the nodes in processing order
     * @param start
     *            a source node
     * @param end
     *            an end node
     * @param allowed
     *            flags for edge usage
     * @return whether the end node has been reached
     */
	public static final boolean canAugment(@Nonnull final Graph graph,
                                            @Nonnull final NodeList2 deg,
                                            @Nonnull final Node2 start,
                                            @Nonnull final Node2 end,
                                            @Nonnull final EdgeMap allowed)
    {
        final NodeMap visited = graph.createNodeMap();
        for (final NodeIterator nodes = graph.nodes(); nodes.hasMore(); nodes
            .advance()) {
            visited.set(nodes.current2(), false);
        }
        visited.set(start, true);

        // Marks are final only if every node with an allowed edge into v comes earlier in deg. The
        // walk stops at end without expanding it.
        for (final NodeIterator nodes = deg.iterator4(); nodes.hasMore(); nodes
            .advance()) {
            final Node2 v = nodes.current2();
            if (v.equals(end)) {
                break;
            }
            // Only marked nodes pass the mark on, so nodes listed before start are never expanded.
            if (visited.readBoolean(v)) {
                // mark all targets of allowed edges incident to v
                for (final EdgeIterator edges = v.outEdges(null); edges
                    .hasMore(); edges.advance()) {
                    if (allowed.readBoolean(edges.currentEdge())) {
                        visited.set(edges.currentEdge().target(), true);
                    }
                }
            }
        }
        // whether the end node has been reached
        final boolean result = visited.readBoolean(end);

        graph.releaseNodeMap(visited);

        return result;
    }

    /**
     * Runs along the graph in topological order and propagates weights of
     * the elements.
     *
     * @param graph
     *            the base graph data structure
     * @param start
     *            a source node
     * @param cost
     *            weight values of the edges
     * @param distance
     *            (varying) values of the nodes
     * @param allowed
     *            flags for good edges
     */
	public static final void propagateWeights(@Nonnull final Graph graph,
                                               @Nonnull final Node2 start,
                                               @Nonnull final EdgeMap cost,
                                               @Nonnull final NodeMap distance,
                                               @Nonnull final EdgeMap allowed)
    {
        // Every node starts at this value and start at 0. A target is raised only when d plus the
        // edge cost exceeds its stored value.
        final double OFFSET = -100.0;
        final NodeList2 deg = ForestFactory.topologicalSort(graph);
        for (NodeIterator nodes = deg.iterator4(); nodes.hasMore(); nodes.advance()) {
            distance.set(nodes.current2(), OFFSET);
        }
        distance.set(start, 0.0);

        // Topological order fixes each node's value before its outgoing edges are read. Only edges
        // flagged in allowed take part.
        for (NodeIterator nodes = deg.iterator4(); nodes.hasMore(); nodes.advance()) {
            final Node2 u = nodes.current2();
            final double d = distance.readDouble(u);
            for (EdgeIterator edges = u.outEdges(null); edges.hasMore(); edges
                .advance()) {
                final Edge e = edges.currentEdge();
                if (allowed.readBoolean(e)) {
                    final double dv = distance
                        .readDouble(e.target());
                    if (d + cost.readDouble(e) > dv) {
                        distance.set(e.target(),
                                     d + cost.readDouble(e));
                    }
                }
            }
        }
    }

    /**
     * Marks the edges that lie between the start and the target node. A
     * forward search marks all nodes reachable from the start node, a
     * reverse search along the secondary adjacencies marks all nodes from
     * which the target node can be reached. An edge is marked if its source
     * was reached by the forward search and its target by the reverse search.
     *
     * @param graph
     *            the graph
     * @param start
     *            the start node
     * @param target
     *            the target node
     * @param marked
     *            the truth value for the edges
     */
    public static final void markBetween(@Nonnull final Graph graph, @Nonnull final Node2 start,
                                          @Nonnull final Node2 target, @Nonnull final EdgeMap marked)
    {
        // Flags are indexed by getIndex and sized to the node count.
        boolean[] forward = new boolean[graph.getNodeCount()];
        markReachableForward(start, forward);
        boolean[] reverse = new boolean[graph.getNodeCount()];
        markReachableBackward(target, reverse);

        // Every edge receives true or false, so earlier values in marked are overwritten.
        for (EdgeIterator edges = graph.edges(); edges.hasMore(); edges.advance()) {
            final Edge e = edges.currentEdge();
            boolean good = forward[e.source().getIndex()]
                    && reverse[e.target().getIndex()];
            marked.set(e, good);
        }
    }

    /**
     * Decomposes the graph into chains of endpoint nodes, following the
     * chain in both directions from each unvisited endpoint.
     */
    @Nonnull
    public static final ElementSet[] decomposePaths(
    	@Nonnull final Graph g, final boolean hierarchical)
    {
        Guard paths = new Guard();
        NodeMap visited = Factory.nodeBooleans(new boolean[g.getNodeCount()]);
        for (NodeIterator it = g.nodes(); it.hasMore(); it.advance()){
            Node2 u = it.current2();
            if ( ! visited.readBoolean(u) ){
                ElementSet path = new ElementSet();
                if (isEndpoint(u, hierarchical)){
                    visited.set(u, true);
                    Edge out = otherEdge(u, null); 
                    // A node whose first edge is used is skipped but stays visited.
                    if (out.isSelfLoop()){
                        continue;
                    }
                    Edge in = otherEdge(u, out);
                    Node2 cur = out.opposite(u); 
                    path.addFirst(out);
                    // Nodes passing isEndpoint are followed until one fails it or was already
                    // visited. Edges in this direction go to the front and edges in the other
                    // direction go to the back. Example: a cycle of three such nodes yields its
                    // three edges once, because the other direction begins at a visited node.
                    while (isEndpoint(cur, hierarchical) && !visited.readBoolean(cur)){
                        visited.set(cur, true);
                        out = otherEdge(cur, out);                         
                        path.addFirst(out);
                        cur = out.opposite(cur); 
                    }
                    // continue in the other direction from u
                    cur = in.opposite(u); 
                    if (!visited.readBoolean(cur)){
                        path.addLast(in);
                        while (isEndpoint(cur, hierarchical) && !visited.readBoolean(cur)){
                            visited.set(cur, true);
                            in = otherEdge(cur, in); 
                            path.addLast(in);
                            cur = in.opposite(cur); 
                        }
                    }
                }
                // A node failing isEndpoint yields an empty set, which is not kept.
                if (path.size() > 0){
                    paths.add(path);
                }
            }     
        }
        return (ElementSet[]) paths.toArray(new ElementSet[
                                                                 paths.size()]);
    }

    @Nonnull
    public static final ElementSet[] decomposePathsBetween(
    	@Nonnull final Graph graph, @Nonnull final Node2 start,
        @Nonnull final Node2 target, final boolean hierarchical)
    {
        return FragmentSearch.findFragments(
            graph, start, target, hierarchical, null);
    }

    @Nonnull
    public static final Cursor2 findPathsBetween(@Nonnull final Graph g,
            @Nonnull final Node2 source,
            @Nonnull final Node2 target,
            final boolean hierarchical)
    {
        return FragmentSearch.iterateFragments(
            g, source, target, hierarchical);
    }

    @Nonnull
    public static final ElementSet[] findPathsFiltered(
    	@Nonnull final Graph g, @Nonnull final Node2 source,
        @Nonnull final Node2 target, final boolean hierarchical,
        @Nullable final Predicate<ElementSet> filter)
    {
        return FragmentSearch.findFragments(
            g, source, target, hierarchical, filter);
    }

    static final boolean isEndpoint(Node2 in, boolean hierarchical){
        // In hierarchical mode a node needs exactly one edge in each of the two adjacencies.
        // Otherwise any two incident edges qualify.
        return hierarchical ? in.getSecondSize() == 1 && in.getSize() == 1 : in.getTotalSize() == 2;
    }

    static final Edge otherEdge(Node2 u, Edge out){
        Edge e;
        // Adjacencies are checked in a fixed order, and the edge equal to out is passed over. With
        // out null the first edge found is returned. A node whose only edge is out throws.
        if ((e = u.getSecondHead()) != null && e != out){
            return e;
        }
        if ((e = u.getHead()) != null && e != out){
            return e;
        }
        if ((e = u.getTail()) != null && e != out){
            return e;
        }
        if ((e = u.getSecondTail()) != null && e != out){
            return e;
        }
        throw new IllegalStateException("otherEdge failed");
    }

    private static void markReachableForward(Node2 source,
        boolean[] flags) {
        flags[source.getIndex()] = true;
        final NodeList2 tovisit = new NodeList2();
        tovisit.addLast(source);
        while (!tovisit.isEmpty()) {
            final Node2 u = tovisit.head2();
            // The primary adjacency is walked from its tail via prevPrimary towards e.to(). A flag
            // is set before a node is queued, so each node is queued once.
            for (Edge e = u.getTail(); e != null; e = e.prevPrimary()) {
                Node2 v = e.target();
                final int index = v.getIndex();
                if (!flags[index]) {
                    flags[index] = true;
                    tovisit.addLast(v);
                }
            }
        }
    }

    private static void markReachableBackward(Node2 source,
        boolean[] flags) {
        flags[source.getIndex()] = true;
        final NodeList2 tovisit = new NodeList2();
        tovisit.addLast(source);
        while (!tovisit.isEmpty()) {
            final Node2 u = tovisit.head2();
            // The secondary adjacency leads to e.from(), so edges are followed against their
            // direction.
            for (Edge e = u.getSecondTail(); e != null; e = e.prevSecondary()) {
                Node2 v = e.source();
                final int index = v.getIndex();
                if (!flags[index]) {
                    flags[index] = true;
                    tovisit.addLast(v);
                }
            }
        }
    }

    private Container2() {}
}
