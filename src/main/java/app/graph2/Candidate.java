/*
 * Shortest-path routines over a Graph: hop-count BFS, relaxation in topological order, Dijkstra
 * with optional node potentials, bidirectional Dijkstra, queue-based Bellman–Ford, Johnson
 * all-pairs distances, marking of shortest-path edges, hop-bounded neighbourhoods, and pairs of
 * edge-disjoint paths. The vector forms take per-edge costs indexed by Edge.index() and write
 * distances and predecessor edges into arrays indexed by Node2.getIndex(). The map forms turn
 * Reader costs into such arrays with edgeCostVector or nodeCostVector, call the vector form, and
 * copy results back with storeNodeValues and storeNodeEdges. Path rebuilding walks predecessor
 * edges back from the target until it meets a null entry, which is why several searches clear the
 * source's entry before returning. augmentWithCheckInto picks among the single-source searches,
 * and updateCostMatrix and disjointPathPairCore build on it by adding helper nodes or edges to the
 * graph for the run and removing them afterwards.
 */
package app.graph2;

import app.util.NumberUtils;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 最短路径相关算法的集合工具。
 */
public final class Candidate {

    /**
     * Only static methods are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private Candidate() {}


    /**
     * 单源跳数距离（BFS）。
     *
     * <p>从 {@code source} 计算图 G 中所有顶点的最短跳数距离，结果按顶点下标写入
     * {@code dist}（不可达顶点为 {@code Double.POSITIVE_INFINITY}）。
     * 若 {@code directed} 为真则仅沿出边遍历，否则同时沿入边遍历。</p>
     */
    public static final void distancesFrom(@Nonnull final Graph G,
                                          @Nonnull final Node2 source,
                                          final boolean directed,
                                          @Nonnull final double[] dist) {
        // Passing a null parent array makes distancesFromInto allocate its own scratch array, so
        // the caller gets distances only.
        distancesFromInto(G, source, directed, dist, (Edge[]) null);
    }

    /**
     * 单源跳数距离（BFS），并将每个顶点的前驱边写入 {@code parent}。
     * 源点在遍历期间以 {@link Graph#sentinelEdge()} 作为已访问标记，结束时重置为 null。
     */
    public static final void distancesFromInto(@Nonnull final Graph G,
                                              @Nonnull final Node2 source,
                                              final boolean directed,
                                              @Nonnull final double[] dist,
                                              @Nullable Edge[] parent) {
        // The parent array is needed even when the caller does not want it, because a null entry
        // is what marks a vertex as not yet visited.
        if (parent == null) {
            parent = new Edge[G.nodeCount()];
        }
        final int total = G.nodeCount();
        // Each vertex is enqueued at most once, since its parent entry is set before it is added,
        // so total + 1 slots are enough.
        final CircularBuffer Q = new CircularBuffer(total + 1);
        int j = 0;
        // A do-while runs its body before checking the bound, so it touches index 0 even when
        // total is 0.
        do {
            parent[j] = null;
            dist[j] = Double.POSITIVE_INFINITY;
            j++;
        } while (j < total);
        dist[source.getIndex()] = 0.0;
        // The sentinel makes the source look visited; without it an edge leading back into the
        // source would give it a parent and a distance of 1.
        parent[source.getIndex()] = G.sentinelEdge();
        Q.add(source);
        while (!Q.isEmpty()) {
            final Node2 k = (Node2) Q.poll();
            // BFS takes vertices in order of distance, so every neighbour found from k is one hop
            // farther; if k is at 2, each new neighbour gets 3.
            final double incomingDist = dist[k.getIndex()] + 1;
            for (Edge e_1 = k.getHead(); e_1 != null; e_1 = e_1.nextPrimary()) {
                final int succ = e_1.target().getIndex();
                Edge single_ref = parent[succ];
                // The first discovery is final because later discoveries can only come from
                // vertices at the same or greater distance.
                if (null == single_ref) {
                    parent[succ] = e_1;
                    dist[succ] = incomingDist;
                    Q.add(e_1.target());
                }
            }
            // In the undirected case the in-list edges are walked backwards to their source end,
            // so each edge is usable in both directions.
            if (!directed) {
                for (Edge e_1 = k.getSecondHead(); e_1 != null; e_1 = e_1.nextSecondary()) {
                    final int succ = e_1.source().getIndex();
                    Edge single_ref = parent[succ];
                    if (null == single_ref) {
                        parent[succ] = e_1;
                        dist[succ] = incomingDist;
                        Q.add(e_1.source());
                    }
                }
            }
        }
        // With the sentinel cleared, path rebuilding stops at the source instead of following a
        // sentinel edge.
        parent[source.getIndex()] = null;
    }

    /**
     * map 形式的单源跳数距离与前驱边。
     */
    public static final void distancesAndPredecessors(@Nonnull final Graph G,
                                                      @Nonnull final Node2 source,
                                                      final boolean directed,
                                                      @Nonnull final NodeMap distMap,
                                                      @Nonnull final NodeMap parMap) {
        // Fresh arrays are used and then copied into the maps, so the caller's maps get an entry
        // for every vertex, with unreached ones at infinity and null.
        final double[] single_ref = newNodeVector(G);
        final Edge[] parent = newEdgeArray(G);
        distancesFromInto(G, source, directed, single_ref, parent);
        storeNodeValues(G, single_ref, distMap);
        storeNodeEdges(G, parent, parMap);
    }

    /**
     * 按拓扑序求单源最短路（可含负权边）。
     *
     * @return 图无法拓扑排序时返回 false，否则返回 true
     */
    public static final boolean bellmanFordCosts(@Nonnull final Graph G,
                                                 @Nonnull final Node2 source,
                                                 @Nonnull final double[] costVector,
                                                 @Nonnull final double[] distVector) {
        // The null parent array makes bellmanFordInto allocate its own scratch array.
        return bellmanFordInto(G, source, costVector, distVector, (Edge[]) null);
    }

    /**
     * 向量形式的拓扑序最短路：先做拓扑排序，再按序沿出边松弛，前驱边写入 {@code parent}。
     */
    public static final boolean bellmanFordInto(@Nonnull final Graph G,
                                                @Nonnull final Node2 source,
                                                @Nonnull final double[] costVector,
                                                @Nonnull final double[] distVector,
                                                @Nullable Edge[] parent) {
        if (parent == null) {
            parent = new Edge[G.nodeCount()];
        }
        final int total = G.nodeCount();
        // tryTopoSort fills ranking with each vertex's position in a topological order, indexed by
        // vertex index.
        final int[] ranking = new int[total];
        // The early return comes before distVector and parent are reset, so on a cyclic graph they
        // keep whatever they held on entry.
        if (!ForestFactory.tryTopoSort(G, ranking)) {
            return false;
        }

        // load nodes sorted into an array
        final Node2[] nodes = new Node2[total];
        // Placing each vertex at its rank gives an array in topological order, which the
        // relaxation loop below walks from front to back.
        for (NodeIterator I = G.nodeIterator(); I.hasMore(); I.advance()) {
            final Node2 node = I.current2();
            nodes[ranking[node.getIndex()]] = node;
        }
        int v = 0;
        do {
            distVector[v] = Double.POSITIVE_INFINITY;
            parent[v] = null;
            v++;
        } while (v < total);
        distVector[source.getIndex()] = 0.0;
        // With no edges nothing can be relaxed, so the source keeps distance 0 and a null parent;
        // otherwise the sentinel marks it as reached.
        parent[source.getIndex()] = (G.edgeCount() == 0) ? null : G.sentinelEdge();
        // Every edge into u comes from a vertex earlier in the order, so dist[u] is final when u
        // is reached. Example: with s→a cost 2, s→b cost 5 and a→b cost −4, s sets a=2 and b=5,
        // then a lowers b to −2.
        for (int k = 0; k < total; ++k) {
            final Node2 u = nodes[k];
            final int ui = u.getIndex();
            Edge e;
            // This loop acts as an if: its body runs once when u has a parent (reached or the
            // source) and the break at its end leaves it; unreached vertices relax nothing.
            for (e = parent[ui]; e != null; ) {
                double du;
                du = distVector[ui];
                Edge f = u.getHead();
                do {
                    if (f == null) {
                        break /*do*/;
                    }
                    final int i = f.index();
                    final int vidx = f.target().getIndex();
                    e = parent[vidx];
                    // A vertex with no parent is taken on its first relaxation; after that only a
                    // strictly smaller distance replaces the parent edge.
                    if (e == null || (du + costVector[i]) < distVector[vidx]) {
                        parent[vidx] = f;
                        distVector[vidx] = du + costVector[i];
                    }
                    f = f.nextPrimary();
                } while (true);
                break /*for*/;
            }
        }
        // The source's sentinel is cleared so that path walks end there.
        parent[source.getIndex()] = null;
        return true;
    }

    /**
     * map 形式的拓扑序最短路。
     */
    public static final boolean bellmanFordWithMaps(@Nonnull final Graph G,
                                                   @Nonnull final Node2 source,
                                                   @Nonnull final Reader cost,
                                                   @Nonnull final NodeMap distMap,
                                                   @Nonnull final NodeMap parMap) {
        // The Reader costs are copied into an array indexed by edge, and the boolean from
        // bellmanFordInto is passed through unchanged, including false for a cyclic graph.
        final double[] costs = edgeCostVector(G, cost);
        final double[] single_ref = newNodeVector(G);
        final Edge[] parent = newEdgeArray(G);
        final boolean single = bellmanFordInto(G, source, costs, single_ref, parent);
        storeNodeValues(G, single_ref, distMap);
        storeNodeEdges(G, parent, parMap);
        return single;
    }

    /**
     * Dijkstra 最短路径（非负权边），可选点势。
     *
     * @return 从 source 到 target 的路径边；不可达时为空集合
     */
    @Nonnull
    public static final ElementSet shortestPathEdges(@Nonnull final Graph G,
                                                  @Nonnull final Node2 source,
                                                  @Nullable final Node2 target,
                                                  final boolean directed,
                                                  @Nonnull final double[] costVector,
                                                  @Nullable final double[] potentialVector) {
        // Both arrays are local, so only the rebuilt edge set leaves this method.
        final Edge[] parent = new Edge[G.nodeCount()];
        final double[] single_ref = new double[G.nodeCount()];
        final double dist = dijkstraCore(G, source, target, directed, costVector, potentialVector, single_ref, parent);
        // dijkstraCore gives infinity both when target is unreachable and when target is null, so
        // a null target always yields an empty set.
        if (dist != Double.POSITIVE_INFINITY) {
            return pathEdges(source, target, parent);
        }
        return new ElementSet();
    }

    /**
     * map 形式的 Dijkstra 最短路径（边权重 + 点势）。
     */
    @Nonnull
    public static final ElementSet shortestPathByCost(@Nonnull final Graph G,
                                                   @Nonnull final Node2 source,
                                                   @Nullable final Node2 target,
                                                   final boolean directed,
                                                   @Nonnull final Reader cost,
                                                   @Nonnull final Reader pot) {
        final double[] costVector = edgeCostVector(G, cost);
        final double[] potentialVector = nodeCostVector(G, pot);
        return shortestPathEdges(G, source, target, directed, costVector, potentialVector);
    }

    /**
     * 单源单汇 Dijkstra：返回最短距离并填充前驱边向量。
     */
    public static final double shortestPathCost(@Nonnull final Graph G,
                                                @Nonnull final Node2 source,
                                                @Nullable final Node2 target,
                                                final boolean directed,
                                                @Nonnull final double[] costVector,
                                                @Nullable final double[] potentialVector,
                                                @Nonnull final Edge[] parent) {
        // A throwaway distance array is passed; the caller keeps only the returned cost and the
        // filled parent array.
        return dijkstraCore(G, source, target, directed, costVector, potentialVector,
                new double[G.nodeCount()], parent);
    }

    /**
     * map 形式的 Dijkstra 距离查询。
     */
    public static final double shortestPathCostMapped(@Nonnull final Graph G,
                                                      @Nonnull final Node2 source,
                                                      @Nullable final Node2 target,
                                                      final boolean directed,
                                                      @Nonnull final Reader cost,
                                                      @Nonnull final Reader pot,
                                                      @Nonnull final NodeMap parMap) {
        // Node potentials are read from the second Reader and added to the queue priority;
        // distances and returned cost exclude them.
        final double[] costs = edgeCostVector(G, cost);
        final double[] potentialVector = nodeCostVector(G, pot);
        final Edge[] parent = newEdgeArray(G);
        final double result = shortestPathCost(G, source, target, directed, costs, potentialVector, parent);
        storeNodeEdges(G, parent, parMap);
        return result;
    }

    /**
     * Dijkstra 核心。{@code target} 为 null 时处理所有可达顶点；
     * {@code potentialVector} 非 null 时加到优先级上。
     *
     * @return 到 target 的距离；target 为 null 或不可达时为正无穷
     */
    private static double dijkstraCore(final Graph G,
                                     final Node2 source,
                                     final Node2 target,
                                     final boolean directed,
                                     final double[] costVector,
                                     final double[] potentialVector,
                                     final double[] distVector,
                                     final Edge[] parent) {
        // The fringe holds reached vertices keyed by tentative distance plus the optional
        // potential.
        final IndexedPriorityQueue2 fringe = new IndexedPriorityQueue2(G);
        double dist_du;
        int G_size = G.nodeCount();
        // With no vertices there is nothing to reset or search.
        if (G_size == 0) {
            return Double.POSITIVE_INFINITY;
        }
        int i = 0;
        do {
            parent[i] = null;
            distVector[i] = Double.POSITIVE_INFINITY;
            i++;
        } while (i < G_size);
        // Only the source starts in the fringe; its parent stays null, so it is recognised as the
        // root later.
        distVector[source.getIndex()] = 0.0;
        fringe.insert(source, 0.0);
        // The loop runs until the fringe is empty unless the target is polled first.
        for (Node2 u, v; !fringe.isEmpty(); ) {
            u = fringe.poll();
            // The target's distance is returned the moment it leaves the fringe; vertices still
            // queued may keep tentative distances and parents.
            if (target != null && target == u) {
                return distVector[u.getIndex()];
            }
            dist_du = distVector[u.getIndex()];
            Edge e_1, f = u.getHead();
            do {
                if (f == null) {
                    break /*do*/;
                }
                v = f.target();
                final int vidx = v.getIndex();
                final int edge_index = f.index();
                final double new_dist = dist_du + costVector[edge_index];
                e_1 = parent[vidx];
                // A null parent means first discovery. The source is excluded because its parent
                // stays null although its distance is already 0, so it must not be treated as new.
                if ((e_1 == null) && (v != source)) {
                    distVector[vidx] = new_dist;
                    // The priority is distance plus potential; with a null potential vector it is
                    // the plain distance.
                    fringe.insert(v, new_dist + ((potentialVector != null) ? potentialVector[vidx] : 0));
                    parent[vidx] = f;
                }
                else if (new_dist < distVector[vidx]) {
                    distVector[vidx] = new_dist;
                    double potential_target = (potentialVector != null) ? potentialVector[vidx] : 0;
                    if (fringe.contains(v)) {
                        fringe.increase(v, new_dist + potential_target);
                    }
                    else {
                        fringe.insert(v, new_dist + potential_target);
                    }
                    parent[vidx] = f;
                }
                f = f.nextPrimary();
            } while (true);
            // Undirected search also follows in-list edges backwards, with the same
            // first-discovery and improvement rules as the out-list pass.
            if (!directed) {
                f = u.getSecondHead();
                while (f != null)
                {
                    v = f.source();
                    final int vidx = v.getIndex();
                    final int edge_index = f.index();
                    final double new_dist = dist_du + costVector[edge_index];
                    e_1 = parent[vidx];
                    if ((e_1 == null) && (v != source)) {
                        distVector[vidx] = new_dist;
                        fringe.insert(v, new_dist + ((potentialVector != null) ? potentialVector[vidx] : 0));
                        parent[vidx] = f;
                    }
                    else if (new_dist < distVector[vidx]) {
                        distVector[vidx] = new_dist;
                        double potential_target_1 = (potentialVector != null) ? potentialVector[vidx] : 0;
                        if (fringe.contains(v)) {
                            fringe.increase(v, new_dist + potential_target_1);
                        }
                        else {
                            fringe.insert(v, new_dist + potential_target_1);
                        }
                        parent[vidx] = f;
                    }
                    f = f.nextSecondary();
                }
            }
        }
        // Reached when the fringe empties without polling target, including every call with a null
        // target.
        return Double.POSITIVE_INFINITY;
    }


    /**
     * 无终点的 Dijkstra：计算 source 到所有可达顶点的最短距离，
     * 结果写入第二个向量（按顶点下标）。
     */
    public static final void computeDistancesPotential(@Nonnull final Graph G,
                                                      @Nonnull final Node2 source,
                                                      final boolean directed,
                                                      @Nonnull final double[] costVector,
                                                      @Nonnull final double[] potentialVector) {
        // The null parent makes computeDistancesPotentialInto allocate a scratch predecessor
        // array.
        computeDistancesPotentialInto(G, source, directed, costVector, potentialVector, (Edge[]) null);
    }

    /**
     * 向量与前驱边形式的无终点 Dijkstra。距离写入 {@code potentialVector}，
     * 前驱边写入 {@code parent}。
     */
    public static final void computeDistancesPotentialInto(@Nonnull final Graph G,
                                                              @Nonnull final Node2 source,
                                                              final boolean directed,
                                                              @Nonnull final double[] costVector,
                                                              @Nonnull final double[] potentialVector,
                                                              @Nullable Edge[] parent) {
        // dijkstraCore writes every parent entry, so a scratch array is needed even when the
        // caller wants none.
        if (parent == null) {
            parent = new Edge[G.nodeCount()];
        }
        // A null target keeps dijkstraCore running until every reachable vertex is settled, and a
        // null potential gives plain priorities; the distances land in the array passed here as
        // potentialVector.
        dijkstraCore(G, source, null, directed, costVector, null, potentialVector, parent);
    }

    /**
     * map 形式的无终点 Dijkstra。
     */
    public static final void computeDistancesPotentialMaps(@Nonnull final Graph G,
                                                                         @Nonnull final Node2 source,
                                                                         final boolean directed,
                                                                         @Nonnull final Reader cost,
                                                                         @Nonnull final NodeMap distMap,
                                                                         @Nonnull final NodeMap parMap) {
        // The vector named pot receives the distances, which are then copied into distMap.
        final double[] costs = edgeCostVector(G, cost);
        final double[] pot = newNodeVector(G);
        final Edge[] parent = newEdgeArray(G);
        computeDistancesPotentialInto(G, source, directed, costs, pot, parent);
        storeNodeValues(G, pot, distMap);
        storeNodeEdges(G, parent, parMap);
    }


    /**
     * 双向 Dijkstra 求 firstNode 到 lastNode 的最短路长度，前驱边写入 {@code pred}。
     *
     * @return firstNode 到 lastNode 的最短路长度，不可达时为 {@code POSITIVE_INFINITY}
     */
    public static final double pathCostAlongEdges(@Nonnull final Graph G,
                                                      @Nonnull final Node2 firstNode,
                                                      @Nonnull final Node2 lastNode,
                                                      final boolean directed,
                                                      @Nonnull final double[] cost,
                                                      @Nonnull final Edge[] pred) {
        // Only the final pred entries come back; the per-direction work arrays inside
        // bidirectionalDijkstra are discarded.
        return bidirectionalDijkstra(G, firstNode, lastNode, directed, cost, pred);
    }

    /**
     * 双向 Dijkstra 求路径边集合；不可达时为空集合。
     */
    @Nonnull
    public static final ElementSet shortestPathEdgesByCost(@Nonnull final Graph G,
                                                          @Nonnull final Node2 firstNode,
                                                          @Nonnull final Node2 lastNode,
                                                          final boolean directed,
                                                          @Nonnull final double[] cost) {
        // pred starts all null, and only entries on the found path are written, so pathEdges can
        // walk it from lastNode.
        final Edge[] pred = new Edge[G.nodeCount()];
        final double dist = pathCostAlongEdges(G, firstNode, lastNode, directed, cost, pred);
        // Infinity means the two searches never met, so an empty set is returned.
        if (!NumberUtils.isPositiveInfinity(dist)) {
            return pathEdges(firstNode, lastNode, pred);
        }
        return new ElementSet();
    }

    /**
     * map 形式的双向 Dijkstra 路径查询。
     */
    @Nonnull
    public static final ElementSet shortestPathByCostOnly(@Nonnull final Graph G,
                                                                            @Nonnull final Node2 source,
                                                                            @Nonnull final Node2 target,
                                                                            final boolean directed,
                                                                            @Nonnull final Reader cost) {
        // The costs from the Reader go into an edge-indexed array and then to the array form.
        final double[] costs = edgeCostVector(G, cost);
        return shortestPathEdgesByCost(G, source, target, directed, costs);
    }

    /**
     * map 形式的双向 Dijkstra 距离查询，前驱边写入 {@code parMap}。
     */
    public static final double shortestPathCostRecording(@Nonnull final Graph G,
                                                         @Nonnull final Node2 source,
                                                         @Nonnull final Node2 target,
                                                         final boolean directed,
                                                         @Nonnull final Reader cost,
                                                         @Nonnull final NodeMap parMap) {
        // The whole pred array is copied into parMap, including null entries for vertices off the
        // path.
        final double[] costs = edgeCostVector(G, cost);
        final Edge[] parent = newEdgeArray(G);
        final double dist = bidirectionalDijkstra(G, source, target, directed, costs, parent);
        storeNodeEdges(G, parent, parMap);
        return dist;
    }

    /**
     * 双向 Dijkstra 核心：从两端交替扩展，两侧相遇且距离和等于当前上界时重建路径。
     */
    private static double bidirectionalDijkstra(final Graph G,
                                                final Node2 firstNode,
                                                final Node2 lastNode,
                                                final boolean directed,
                                                final double[] cost,
                                                final Edge[] pred) {
        // Direction 0 searches forwards from firstNode and direction 1 backwards from lastNode;
        // portendingNode holds the start of each direction.
        final Node2[] portendingNode = new Node2[2];
        portendingNode[0] = firstNode;
        portendingNode[1] = lastNode;
        // d and pi hold distances and discovery edges per direction; a vertex counts as reached
        // from a side when its pi entry there is non-null or it is that side's start.
        final double[][] d = new double[2][G.nodeCount()];
        final Edge[][] pi = new Edge[2][G.nodeCount()];
        final IndexedPriorityQueue2[] Q = new IndexedPriorityQueue2[2];
        Q[0] = new IndexedPriorityQueue2(G);
        Q[1] = new IndexedPriorityQueue2(G);
        Q[0].insert(portendingNode[0], 0.0);
        Q[1].insert(portendingNode[1], 0.0);
        // true while no meeting point (and thus no upper bound) is known yet
        boolean firstLevel = firstNode != lastNode;
        // Used only after firstLevel turns false. When firstNode equals lastNode, firstLevel
        // starts false, so a bound of 0 lets the stop test succeed at once.
        double upperBound = 0;
        // Each round polls at most one vertex from each non-empty queue, so the two searches grow
        // in step.
        while (!(Q[0].isEmpty() && Q[1].isEmpty())) {
            for (int directon = 0; directon < 2; directon++) {
                if (Q[directon].isEmpty()) {
                    continue;
                }
                final Node2 u = Q[directon].poll();
                final int ui = u.getIndex();
                // The search stops when u was reached from the other side and settled there, being
                // absent from that queue, and its two distances add up to the best known meeting
                // cost.
                if (((u == portendingNode[1 - directon]) || (pi[1 - directon][ui] != null))
                        && (!Q[1 - directon].contains(u))
                        && (d[0][ui] + d[1][ui] == upperBound)) {
                    Node2 pointingTarget = u;
                    // The first half of the path is rebuilt by following forward discovery edges
                    // from u back to firstNode, copying each into pred.
                    while (pointingTarget != firstNode) {
                        pred[pointingTarget.getIndex()] = pi[0][pointingTarget.getIndex()];
                        pointingTarget = pred[pointingTarget.getIndex()].otherEnd(pointingTarget);
                    }
                    pointingTarget = u;
                    Edge e_1;
                    // The second half follows backward discovery edges from u towards lastNode;
                    // each edge is stored as the pred of its far end, so pred reads as one chain
                    // from lastNode to firstNode.
                    while ((e_1 = pi[1][pointingTarget.getIndex()]) != null) {
                        pointingTarget = e_1.otherEnd(pointingTarget);
                        pred[pointingTarget.getIndex()] = e_1;
                    }
                    return upperBound;
                }
                // dist_u is this direction's settled distance of u.
                final double dist_u = d[directon][ui];
                Edge e_1;
                boolean isReverse;
                // Undirected search starts on the out-list and falls back to the in-list if it is
                // empty. Directed forward search uses out-edges, and directed backward search uses
                // in-edges so it walks edges against their direction.
                if (!directed) {
                    e_1 = u.getHead();
                    isReverse = false;
                    if (e_1 == null) {
                        e_1 = u.getSecondHead();
                        isReverse = true;
                    }
                }
                else if (directon == 0) {
                    e_1 = u.getHead();
                    isReverse = false;
                }
                else {
                    e_1 = u.getSecondHead();
                    isReverse = true;
                }
                while (e_1 != null) {
                    // otherEnd gives the neighbour whichever list the edge came from.
                    final Node2 v = e_1.otherEnd(u);
                    final int vidx = v.getIndex();
                    final double new_dist = dist_u + cost[e_1.index()];
                    Edge single_ref = pi[directon][vidx];
                    // First discovery from this side; the side's own start is skipped because its
                    // pi entry stays null.
                    if ((single_ref == null) && (v != portendingNode[directon])) {
                        d[directon][vidx] = new_dist;
                        Q[directon].insert(v, new_dist);
                    }
                    else if (new_dist < d[directon][vidx]) {
                        Q[directon].increase(v, new_dist);
                        d[directon][vidx] = new_dist;
                    }
                    else {
                        e_1 = isReverse ? e_1.nextSecondary() : e_1.nextPrimary();
                        if ((e_1 == null) && (!directed) && (!isReverse)) {
                            isReverse = true;
                            e_1 = u.getSecondHead();
                        }
                        continue;
                    }
                    // The edge that reached or improved v is kept as its discovery edge on this
                    // side.
                    pi[directon][vidx] = e_1;
                    // If v is also reached from the other side, the sum of its distances is a path
                    // cost; the first such sum sets the bound and later ones replace it only when
                    // smaller, for example 3+4 sets 7 and 2+4 lowers it to 6.
                    if (((v == portendingNode[1 - directon]) || (pi[1 - directon][vidx] != null))
                            && (firstLevel || (d[0][vidx] + d[1][vidx] < upperBound))) {
                        firstLevel = false;
                        upperBound = d[0][vidx] + d[1][vidx];
                    }
                    // Same advance as in the no-improvement branch, including the switch to the
                    // in-list for undirected search.
                    e_1 = isReverse ? e_1.nextSecondary() : e_1.nextPrimary();
                    if ((e_1 == null) && (!directed) && (!isReverse)) {
                        isReverse = true;
                        e_1 = u.getSecondHead();
                    }
                }
            }
        }
        // Both queues ran empty without a meeting that passed the stop test; lastNode's pred entry
        // is cleared and infinity returned.
        pred[portendingNode[1].getIndex()] = null;
        return Double.POSITIVE_INFINITY;
    }


    /**
     * 基于队列的 Bellman–Ford 单源最短路（允许负权边）。
     *
     * @return 无负权环时返回 true
     */
    public static final boolean augmentIfPossible(@Nonnull final Graph G,
                                                @Nonnull final Node2 source,
                                                final boolean directed,
                                                @Nonnull final double[] costVector,
                                                @Nonnull final double[] distVector) {
        // The null parent makes findAugmentingPath allocate its own predecessor array.
        return findAugmentingPath(G, source, directed, costVector, distVector, (Edge[]) null);
    }

    /**
     * 向量与前驱边形式的队列 Bellman–Ford。
     *
     * <p>在 n 轮内队列清空则返回 true；否则视为存在负权环并返回 false，
     * 此时重新整理前驱边。</p>
     */
    public static final boolean findAugmentingPath(@Nonnull final Graph G,
                                                  @Nonnull final Node2 source,
                                                  final boolean directed,
                                                  @Nonnull final double[] costVector,
                                                  @Nonnull final double[] distVector,
                                                  @Nullable Edge[] parent) {
        if (parent == null) {
            parent = new Edge[G.nodeCount()];
        }
        // cycles counts completed passes over the queue; each pass ends at a null separator.
        int cycles = 0;
        final int n = G.nodeCount();
        // An empty graph has no paths to relax, so it reports success at once.
        if (0 == n) {
            return true;
        }
        // inQueue keeps each vertex queued at most once, so n vertices plus one separator fit in n
        // + 1 slots.
        final CircularBuffer q = new CircularBuffer(n + 1);
        final boolean[] inQueue = new boolean[n];
        int i = 0;
        do {
            parent[i] = null;
            distVector[i] = Double.POSITIVE_INFINITY;
            i++;
        } while (i < n);
        // Only the source starts with a finite distance; every other vertex becomes reachable
        // through relaxation.
        distVector[source.getIndex()] = 0.0;
        {
            q.add(source);
            inQueue[source.getIndex()] = true;
        }
        // null separates the passes inside the queue
        q.add(null);
        do {
            // After n passes without the queue emptying, relaxations are still going on, which is
            // taken as a negative cycle.
            if (cycles >= n) {
                Edge single_ref;
                // The source's parent is set only by lowering its distance below 0, that is by a
                // path that returns to it with negative total cost; then false is returned without
                // the predecessor repair below.
                single_ref = parent[source.getIndex()];
                if (null != single_ref) {
                    return false;
                }
                break;
            }
            else {
                final Node2 u = (Node2) q.poll();
                // Reaching the separator closes a pass; if nothing was enqueued during it,
                // distances are final and the method returns true, otherwise a new separator opens
                // the next pass.
                if (u == null) {
                    cycles++;
                    if (q.isEmpty()) {
                        return true;
                    }
                    q.add(null);
                    continue;
                }
                final int ui = u.getIndex();
                // u is marked out of the queue before its edges are relaxed, so a later
                // improvement can enqueue it again.
                inQueue[ui] = false;
                final double dist_u = distVector[ui];
                Edge e_1 = u.getHead(), f_1 = null;
                Edge f_2;
                while (e_1 != null) {
                    final Node2 v = e_1.target();
                    final int vidx = v.getIndex();
                    final double new_dist = dist_u + costVector[e_1.index()];
                    Edge single_ref = parent[vidx];
                    // A vertex is updated on first reach (never the source) or on a strictly
                    // shorter distance, and is enqueued only if not already waiting.
                    if (((single_ref == null) && (v != source)) || (new_dist < distVector[vidx])) {
                        distVector[vidx] = new_dist;
                        parent[vidx] = e_1;
                        if (!inQueue[vidx]) {
                            q.add(v);
                            inQueue[vidx] = true;
                        }
                    }
                    e_1 = e_1.nextPrimary();
                }
                // In undirected mode in-list edges are relaxed from their source end with the same
                // cost. Any negative edge can then be crossed back and forth, lowering both ends
                // each pass until the pass limit is hit.
                if (!directed) {
                    f_1 = u.getSecondHead();
                }
                {
                    f_2 = f_1;
                    while (f_2 != null) {
                        final Node2 v = f_2.source();
                        final int vidx = v.getIndex();
                        final int a = f_2.index();
                        final double new_dist = dist_u + costVector[a];
                        final Edge single_ref2 = parent[vidx];
                        if (((single_ref2 == null) && (v != source)) || (new_dist < distVector[vidx])) {
                            distVector[vidx] = new_dist;
                            parent[vidx] = f_2;
                            if (!inQueue[vidx]) {
                                q.add(v);
                                inQueue[vidx] = true;
                            }
                        }
                        f_2 = f_2.nextSecondary();
                    }
                }
            }
        } while (true);
        // An edge is flagged when it is not the stored parent edge of its target. On an undirected
        // graph, it is also flagged when it is not the parent edge of its source. These flags feed
        // Connectivity.markReach, which fills flags.
        boolean[] flags = new boolean[G.nodeCount()];
        boolean[] b_1 = new boolean[G.edgeCount()];
        EdgeIterator m;
        for (m = G.edgeIterator(); m.hasMore(); m.advance()) {
            Edge f_2, f_1, e_1 = m.currentEdge();
            f_2 = e_1;
            f_1 = parent[e_1.target().getIndex()];
            if (f_2 != f_1) {
                final int ei = e_1.index();
                b_1[ei] = true;
            }
        }
        if (!directed) {
            m = G.edgeIterator();
            while (m.hasMore()) {
                Edge f_2, f_1, e_1 = m.currentEdge();
                f_2 = e_1;
                f_1 = parent[e_1.source().getIndex()];
                if (f_2 != f_1) {
                    final int ei = e_1.index();
                    b_1[ei] = true;
                }
                m.advance();
            }
        }
        Connectivity.markReach(G, source, directed, b_1, flags);
        // visited is shared across all markReachable calls below, so each vertex is entered at
        // most once however many start points there are.
        boolean[] visited = new boolean[G.nodeCount()];
        NodeIterator i_1 = G.nodeIterator();
        while (i_1.hasMore()) {
            Node2 v = i_1.current2();
            // Vertices still flagged in inQueue are those left pending when the pass limit ended
            // the loop; each unvisited one starts a depth-first walk that rewrites parent entries.
            final boolean elm = inQueue[v.getIndex()];
            if (elm && (!visited[v.getIndex()])) {
                markReachable(G, v, directed, flags, visited, parent);
            }
            i_1.advance();
        }
        // This path always reports a negative cycle; only the parent entries differ from the early
        // return.
        return false;
    }

    /**
     * map 形式的队列 Bellman–Ford。
     */
    public static final boolean findAugmentingPathMaps(@Nonnull final Graph G,
                                                      @Nonnull final Node2 source,
                                                      final boolean directed,
                                                      @Nonnull final Reader cost,
                                                      @Nonnull final NodeMap distMap,
                                                      @Nonnull final NodeMap parMap) {
        // Distances and parents are copied into the maps whichever boolean comes back, so on false
        // they hold the partial state.
        final double[] costs = edgeCostVector(G, cost);
        final double[] single_ref = newNodeVector(G);
        final Edge[] parent = newEdgeArray(G);
        final boolean single = findAugmentingPath(G, source, directed, costs, single_ref, parent);
        storeNodeValues(G, single_ref, distMap);
        storeNodeEdges(G, parent, parMap);
        return single;
    }

    /**
     * 递归 DFS：从 u 出发标记可达顶点；对 {@code reach} 中标记的顶点，
     * 把到达它的边记为前驱边。
     */
    private static void markReachable(final Graph G,
                                      final Node2 u,
                                      final boolean directed,
                                      final boolean[] reach,
                                      final boolean[] visited,
                                      final Edge[] parent) {
        // Marking before recursing stops the walk from going round a cycle.
        visited[u.getIndex()] = true;
        Edge v_1;
        for (v_1 = u.getHead(); v_1 != null; v_1 = v_1.nextPrimary()) {
            final Node2 v = v_1.target();
            final int vidx = v.getIndex();
            if (!visited[vidx]) {
                // Every unvisited neighbour is walked, but only those flagged in reach have their
                // parent replaced by the edge used to get there.
                if (reach[vidx]) {
                    parent[vidx] = v_1;
                }
                // Recursion depth grows with the length of the depth-first path, up to the number
                // of vertices.
                markReachable(G, v, directed, reach, visited, parent);
            }
        }
        // Undirected walks also follow in-list edges backwards to their source end.
        if (!directed) {
            v_1 = u.getSecondHead();
            while (v_1 != null) {
                final Node2 v = v_1.source();
                final int vidx = v.getIndex();
                if (!visited[vidx]) {
                    if (reach[vidx]) {
                        parent[vidx] = v_1;
                    }
                    markReachable(G, v, directed, reach, visited, parent);
                }
                v_1 = v_1.nextSecondary();
            }
        }
    }


    /**
     * 自动选择算法的单源最短路。
     */
    public static final boolean augmentWithCheck(@Nonnull final Graph G,
                                                @Nonnull final Node2 source,
                                                final boolean directed,
                                                @Nonnull final double[] costVector,
                                                @Nonnull final double[] distVector) {
        // The null parent makes augmentWithCheckInto allocate its own predecessor array.
        return augmentWithCheckInto(G, source, directed, costVector, distVector, (Edge[]) null);
    }

    /**
     * 向量与前驱边形式：有向时先尝试拓扑序最短路；否则若无负权边使用 Dijkstra，
     * 有负权边时使用队列 Bellman–Ford。
     */
    public static final boolean augmentWithCheckInto(@Nonnull final Graph G,
                                                     @Nonnull final Node2 source,
                                                     final boolean directed,
                                                     @Nonnull final double[] costVector,
                                                     @Nonnull final double[] distVector,
                                                     @Nullable Edge[] parent) {
        if (parent == null) {
            parent = new Edge[G.nodeCount()];
        }
        // For directed graphs topological relaxation handles any edge costs; it fails only on a
        // cycle, and then the choice falls through to the cost scan below.
        if (directed) {
            if (bellmanFordInto(G, source, costVector, distVector, parent)) {
                return true;
            }
        }
        // The scan stops at the first negative cost; zero costs leave positive_costs true.
        boolean positive_costs = true;
        {
            Edge e;
            for (EdgeIterator I = G.edgeIterator(); I.hasMore(); I.advance()) {
                e = I.currentEdge();
                final double c = costVector[e.index()];
                // zTest is −1, 0 or 1 for negative, zero or positive c; only −1 counts.
                final int zTest = c < 0.0 ? -1 : (c == 0.0 ? 0 : 1);
                if (zTest < 0) {
                    positive_costs = false;
                    break;
                }
            }
        }
        boolean found;
        // With no negative cost the full Dijkstra run is used and always reports success.
        if (positive_costs) {
            computeDistancesPotentialInto(G, source, directed, costVector, distVector, parent);
            found = true;
        }
        else {
            // Negative costs go to queue-based Bellman–Ford, whose false result means a negative
            // cycle.
            found = findAugmentingPath(G, source, directed, costVector, distVector, parent);
        }
        return found;
    }

    /**
     * map 形式的自动选择单源最短路。
     */
    public static final boolean augmentWithCheckMaps(@Nonnull final Graph G,
                                                    @Nonnull final Node2 source,
                                                    final boolean directed,
                                                    @Nonnull final Reader cost,
                                                    @Nonnull final NodeMap distMap,
                                                    @Nonnull final NodeMap parMap) {
        // Results are copied into the maps whichever algorithm ran and whatever it returned.
        final double[] costs = edgeCostVector(G, cost);
        final double[] single_ref = newNodeVector(G);
        final Edge[] parent = newEdgeArray(G);
        final boolean single = augmentWithCheckInto(G, source, directed, costs, single_ref, parent);
        storeNodeValues(G, single_ref, distMap);
        storeNodeEdges(G, parent, parMap);
        return single;
    }


    /**
     * Johnson 全源最短路距离矩阵：临时加入一个连向所有顶点的辅助顶点求势，
     * 重新赋权后对每个顶点运行 Dijkstra。
     *
     * @return 存在负权环时返回 false
     */
    public static final boolean updateCostMatrix(@Nonnull final Graph G,
                                                  final boolean directed,
                                                  @Nonnull final double[] costVector,
                                                  @Nonnull final double[][] allDist) {
        // pCount is the edge count before helper edges are added; only that many entries come from
        // costVector.
        final int pCount = G.edgeCount();
        // A helper vertex is added and joined to every other vertex so that one search from it
        // reaches all of them.
        final Node2 firstNode = G.createNode();
        final ElementSet D = new ElementSet();
        for (NodeIterator i = G.nodeIterator(); i.hasMore(); i.advance()) {
            final Node2 v = i.current2();
            // The helper vertex is skipped so it gets no edge to itself.
            if (v != firstNode) {
                D.addLast(G.connect(firstNode, v));
            }
        }
        // cost and pot are sized after the helper vertex and edges were added, so their indices
        // fit.
        final double[] cost = new double[G.edgeCount()];
        final double[] pot = new double[G.nodeCount()];
        final Edge[] parent = new Edge[G.nodeCount()];
        // Entries from pCount on stay 0, so any edge indexed there costs nothing in the helper
        // search.
        System.arraycopy(costVector, 0, cost, 0, pCount);
        // Each vertex's distance from the helper becomes its potential; a directed edge of cost 0
        // to every vertex gives each one a potential of at most 0.
        final boolean neg_cycle = !findAugmentingPath(G, firstNode, directed, cost, pot, parent);
        // The helper edges and vertex are removed before the negative-cycle check can return, so G
        // is restored on both paths.
        while (!D.isEmpty()) {
            G.removeEdge(D.head2());
        }
        G.removeNode(firstNode);
        if (!neg_cycle) {
            // Reweighting c' = pot[u] + c − pot[v] makes every cost non-negative. Example:
            // pot[u]=−2, pot[v]=−5, c=−1 gives −2 − 1 + 5 = 2.
            for (EdgeIterator I_1 = G.edgeIterator(); I_1.hasMore(); I_1.advance()) {
                final Edge f = I_1.currentEdge();
                final int fi = f.index();
                cost[fi] = pot[f.source().getIndex()] + costVector[fi] - pot[f.target().getIndex()];
            }
        }
        else {
            return false;
        }
        // One Dijkstra run per vertex fills that vertex's row of allDist; parent is reused as
        // scratch and its contents are not kept.
        for (NodeIterator i_1 = G.nodeIterator(); i_1.hasMore(); i_1.advance()) {
            computeDistancesPotentialInto(G, i_1.current2(), directed, cost, allDist[i_1.current2().getIndex()], parent);
        }
        // The limits keep the loops inside both allDist and pot.
        int plim = Math.min(G.nodeCount(), allDist.length);
        for (int p = 0; p < plim; ++p)
        {
            final double pc = pot[p];
            int qlim = Math.min(G.nodeCount(), pot.length);
            for (int q = 0; q < qlim; ++q) {
                // Adding pot[q] − pot[p] turns reweighted distances back into real ones; with the
                // example above, 2 + (−5) − (−2) = −1. Infinite entries stay infinite.
                allDist[p][q] += pot[q] - pc;
            }
        }
        return true;
    }


    /**
     * 标记所有位于 firstNode 到 lastNode 的某条最短（跳数）路径上的边。
     */
    public static final void collectCriticalEdges(@Nonnull final Graph G,
                                                  @Nonnull final Node2 firstNode,
                                                  @Nonnull final Node2 lastNode,
                                                  final boolean directed,
                                                  @Nonnull final EdgeMap is_critical) {
        // Nothing to mark in an empty graph.
        if (G.isEmpty()) {
            return;
        }
        // map_distance gets hop distances from firstNode; onPath marks vertices already found on a
        // shortest path to lastNode.
        final NodeMap map_distance = Factory.nodeInts(new int[G.nodeCount()]);
        final NodeMap onPath = Factory.nodeBooleans(new boolean[G.nodeCount()]);
        // The loops below use M[v] as the vertices at distance v, as filled here together with
        // map_distance.
        final NodeList2[] M = RankBuilder.buildLayers(G, new NodeList2(firstNode), directed, map_distance, 0);
        int v;
        // An in-edge of lastNode is on a shortest path exactly when its source is one hop closer
        // to firstNode.
        for (Edge w = lastNode.getSecondHead(); w != null; w = w.nextSecondary()) {
            final Node2 u = w.source();
            if (map_distance.readInt(u) + 1 == map_distance.readInt(w.target())) {
                is_critical.set(w, true);
                onPath.set(u, true);
            }
        }
        // For undirected graphs out-list edges of lastNode are checked as well, with their target
        // as the closer end.
        if (!directed){
            for (Edge w = lastNode.getHead(); w != null; w = w.nextPrimary()) {
                final Node2 u = w.target();
                if (map_distance.readInt(u) + 1 == map_distance.readInt(w.source())) {
                    is_critical.set(w, true);
                    onPath.set(u, true);
                }
            }
        }
        // Layers are walked from just below lastNode down to 1; layer 0 holds only firstNode and
        // needs no further edges.
        v = map_distance.readInt(lastNode) - 1;
        while (v > 0) {
            // Only vertices already marked on a path extend the marking, so edges leading only to
            // dead ends are never marked.
            for (NodeIterator I = M[v].iterator4(); I.hasMore(); I.advance()) {
                if (onPath.readBoolean(I.current2())) {
                    Edge w = I.current2().getSecondHead();
                    while (w != null) {
                        final Node2 u = w.source();
                        if (map_distance.readInt(u) + 1 == map_distance.readInt(w.target())) {
                            is_critical.set(w, true);
                            onPath.set(u, true);
                        }
                        w = w.nextSecondary();
                    }
                    if (!directed){
                        w = I.current2().getHead();
                        while (w != null) {
                            final Node2 u = w.target();
                            if (map_distance.readInt(u) + 1 == map_distance.readInt(w.source())) {
                                is_critical.set(w, true);
                                onPath.set(u, true);
                            }
                            w = w.nextPrimary();
                        }
                    }
                }
            }
            v--;
        }
    }


    /**
     * 使用 {@link LayoutGraph} 求解 start_node 到 end_node 的路径。
     */
    @Nonnull
    public static final Guard solveRoute(@Nonnull final Graph G,
                                                    @Nonnull final Reader length,
                                                    @Nonnull final Node2 start_node,
                                                    @Nonnull final Node2 end_node,
                                                    final int k) {
        // A new solver is created per call, so no state is shared between calls.
        final LayoutGraph solver = new LayoutGraph();
        return solver.solve(G, length, start_node, end_node, k);
    }

    /**
     * 同 {@link #solveRoute}，返回 {@link Cursor2}。
     */
    @Nonnull
    public static final Cursor2 solveRouteList(@Nonnull final Graph G,
                                                        @Nonnull final Reader length,
                                                        @Nonnull final Node2 start_node,
                                                        @Nonnull final Node2 end_node,
                                                        final int k) {
        // Same setup as solveRoute, but the solver's enumerator is returned.
        final LayoutGraph solver = new LayoutGraph();
        return solver.createEnumerator(G, length, start_node, end_node, k);
    }

    /** 每条边权重均为 1 的代价向量。 */
    @Nonnull
    public static final double[] unitCosts(@Nonnull final Graph G) {
        // Array indexed by Edge.index(), sized by the current edge count.
        final double[] unit = new double[G.edgeCount()];
        int i = 0;
        while (i < G.edgeCount()) {
            unit[i] = 1;
            i++;
        }
        return unit;
    }


    /**
     * 从前驱边向量重建路径上的顶点（含起止）。
     *
     * @param source  起点（路径根）
     * @param target  终点
     * @param parent  前驱边向量（按顶点下标索引）
     * @return 路径上的顶点；target 没有前驱边时为空
     */
    @Nonnull
    public static final NodeList2 pathNodes(@Nonnull final Node2 source,
                                          @Nonnull final Node2 target,
                                          @Nonnull final Edge[] parent) {
        // The array is wrapped as a Reader so that one walker serves both arrays and maps.
        return pathNodesByCost(source, target, Accessors.lookupObjects(parent));
    }

    /**
     * {@link #pathNodes} 的属性查找形式（从 {@code pred} 读取前驱边）。
     */
    @Nonnull
    public static final NodeList2 pathNodesByCost(@Nonnull final Node2 source,
                                                  @Nonnull final Node2 target,
                                                  @Nonnull final Reader pred) {
        // Vertices are added from target back to the root, so the list is in reverse path order.
        final NodeList2 result = new NodeList2();
        Node2 u = target;
        Edge w = (Edge) pred.read(u);
        // A target with no predecessor yields an empty list, which covers both an unreached target
        // and target equal to the root.
        if (w != null) {
            result.addLast(u);
            do {
                u = w.otherEnd(u);
                result.addLast(u);
                w = (Edge) pred.read(u);
            } while (w != null);
        }
        return result;
    }

    /**
     * 从前驱边向量重建路径上的边集合。
     *
     * @param source  起点（路径根）
     * @param target  终点
     * @param parent  前驱边向量（按顶点下标索引）
     * @return 路径上的边
     */
    @Nonnull
    public static final ElementSet pathEdges(@Nonnull final Node2 source,
                                          @Nonnull final Node2 target,
                                          @Nonnull final Edge[] parent) {
        // Same wrapping as pathNodes, with edges collected.
        return pathEdgesByCost(source, target, Accessors.lookupObjects(parent));
    }

    /**
     * {@link #pathEdges} 的属性查找形式（从 {@code pred} 读取前驱边）。
     */
    @Nonnull
    public static final ElementSet pathEdgesByCost(@Nonnull final Node2 source,
                                                   @Nonnull final Node2 target,
                                                   @Nonnull final Reader pred) {
        // Edges are added from target towards the root; the walk ends at the first null
        // predecessor, so the root's entry must be null.
        final ElementSet L = new ElementSet();
        Node2 u = target;
        Edge e1 = (Edge) pred.read(u);
        while (e1 != null) {
            L.addLast(e1);
            u = e1.otherEnd(u);
            e1 = (Edge) pred.read(u);
        }
        return L;
    }

    /**
     * Each edge's cost goes into the slot given by its index, the layout every vector search here
     * reads.
     */
    private static double[] edgeCostVector(final Graph G, final Reader cost) {
        final double[] costs = new double[G.edgeCount()];
        for (EdgeIterator I = G.edgeIterator(); I.hasMore(); I.advance()) {
            final Edge e = I.currentEdge();
            costs[e.index()] = cost.readDouble(e);
        }
        return costs;
    }

    /**
     * Each vertex's value goes into the slot given by its vertex index.
     */
    private static double[] nodeCostVector(final Graph G, final Reader cost) {
        final double[] costs = new double[G.nodeCount()];
        for (NodeIterator I = G.nodeIterator(); I.hasMore(); I.advance()) {
            final Node2 v = I.current2();
            costs[v.getIndex()] = cost.readDouble(v);
        }
        return costs;
    }

    /**
     * Zero-filled; the searches reset every entry before use.
     */
    private static double[] newNodeVector(final Graph G) {
        return new double[G.nodeCount()];
    }

    /**
     * One slot per vertex, not per edge, because it holds each vertex's predecessor edge.
     */
    private static Edge[] newEdgeArray(final Graph G) {
        return new Edge[G.nodeCount()];
    }

    /**
     * Copies each vertex's value into the map by vertex index.
     */
    private static void storeNodeValues(final Graph G, final double[] values, final NodeMap map) {
        for (NodeIterator I = G.nodeIterator(); I.hasMore(); I.advance()) {
            final Node2 v = I.current2();
            map.set(v, values[v.getIndex()]);
        }
    }

    /**
     * Copies predecessor edges into the map, including nulls for the root and unreached vertices.
     */
    private static void storeNodeEdges(final Graph G, final Edge[] edges, final NodeMap map) {
        for (NodeIterator I = G.nodeIterator(); I.hasMore(); I.advance()) {
            final Node2 v = I.current2();
            map.set(v, edges[v.getIndex()]);
        }
    }

    /**
     * 从 source 出发按跳数做至多 {@code maxDistance} 层的 BFS，收集到达的顶点与最短路边。
     * 若 {@code marked} 非 null，则只保留位于 source 到被标记顶点的最短路径上的顶点与边。
     */
    public static final void collectHopNeighborhood(@Nonnull final Graph G,
                                                    @Nonnull final Node2 source,
                                                    @Nonnull final Reader marked,
                                                    final boolean directed,
                                                    final int maxDistance,
                                                    @Nullable final ElementSet edges,
                                                    @Nullable final NodeList2 nodes) {
        // Without a source, a positive depth or any output list the call does nothing, and the
        // output lists are not cleared.
        if (source != null && maxDistance >= 1 && (edges != null || nodes != null)) {
            if (nodes != null) {
                nodes.clear();
            }
            if (edges != null) {
                edges.clear();
            }
            // reached collects every labelled vertex; it is the caller's list when one is given.
            final NodeList2 reached = nodes != null ? nodes : new NodeList2();
            // level of a node is its hop distance plus one; 0 means not reached
            final NodeMap level = Factory.nodeInts(new int[G.nodeCount()]);
            // Each vertex is enqueued at most once, since its level is set when it is enqueued, so
            // vertex count plus the marker slot is enough.
            final CircularBuffer queue = new CircularBuffer(G.nodeCount() + 1);
            // marks the end of a BFS level inside the queue
            final Object levelEnd = new Object();
            // The source is followed by the level marker, so the marker reaches the front once the
            // source's neighbours have been labelled.
            queue.offerLast(source);
            queue.offerLast(levelEnd);
            level.set(source, 1);
            reached.add(source);
            // currentLevel is the level given to vertices found from the layer now being expanded.
            int currentLevel = 2;
            // The marker is always in the queue, so size 1 means only the marker is left and the
            // search is over.
            while (queue.size() > 1) {
                // At the marker one layer is done and the marker moves to the back. Example: for
                // maxDistance 1 it is met with currentLevel 2, so the search stops after labelling
                // one-hop neighbours; for 2 it goes on once more.
                if (queue.peek() == levelEnd) {
                    queue.offerLast(queue.removeFirst());
                    if (currentLevel > maxDistance) {
                        break;
                    }
                    currentLevel++;
                }
                final Node2 u = (Node2) queue.removeFirst();
                for (Edge e = u.getHead(); e != null; e = e.nextPrimary()) {
                    final Node2 v = e.target();
                    final int lv = level.readInt(v);
                    // Level 0 means unlabelled; the vertex gets the next level, the edge is kept
                    // and the vertex is queued.
                    if (lv == 0) {
                        queue.offerLast(v);
                        level.set(v, currentLevel);
                        if (edges != null) {
                            edges.add(e);
                        }
                        reached.add(v);
                    } else if (lv == currentLevel && edges != null) {
                        edges.add(e);
                    }
                }
                // Directed search follows out-edges only.
                if (directed) {
                    continue;
                }
                for (Edge e = u.getSecondHead(); e != null; e = e.nextSecondary()) {
                    final Node2 v = e.source();
                    final int lv = level.readInt(v);
                    if (lv == 0) {
                        queue.offerLast(v);
                        level.set(v, currentLevel);
                        if (edges != null) {
                            edges.add(e);
                        }
                        reached.add(v);
                    } else if (lv == currentLevel && edges != null) {
                        edges.add(e);
                    }
                }
            }
            // Without a marked Reader, the BFS result is the answer.
            if (marked == null) {
                return;
            }
            // The queue is reused for a backward walk from the marked vertices.
            queue.clear();
            // a negative level marks nodes that lie on a path to a marked node
            for (NodeIterator I = reached.iterator4(); I.hasMore(); I.advance()) {
                final Node2 v = I.current2();
                // Marked vertices get a negative level and start the walk; their position among
                // reached decides queue order.
                if (marked.readBoolean(v)) {
                    level.set(v, -level.readInt(v));
                    queue.offerLast(v);
                }
            }
            // Both lists are rebuilt from the backward walk, so only vertices and edges on
            // shortest paths to marked vertices remain.
            if (nodes != null) {
                nodes.clear();
            }
            if (edges != null) {
                edges.clear();
            }
            // Each dequeued vertex is added to nodes and scanned for neighbours one level nearer
            // the source.
            while (!queue.isEmpty()) {
                final Node2 u = (Node2) queue.removeFirst();
                // Negating restores u's level, which is one more than its hop distance.
                final int lu = -level.readInt(u);
                if (nodes != null) {
                    nodes.add(u);
                }
                for (Edge e = u.getSecondHead(); e != null; e = e.nextSecondary()) {
                    final Node2 v = e.source();
                    final int lv = level.readInt(v);
                    // A neighbour already on the walk and one level nearer adds only its edge, so
                    // it is not queued twice.
                    if (lv < 0 && -lv + 1 == lu) {
                        if (edges != null) {
                            edges.add(e);
                        }
                    } else if (lv > 0 && lv + 1 == lu) {
                        if (edges != null) {
                            edges.add(e);
                        }
                        queue.offerLast(v);
                        level.set(v, -lv);
                    }
                }
                if (directed) {
                    continue;
                }
                // Undirected graphs also follow out-list edges backwards from u, with the same two
                // cases.
                for (Edge e = u.getHead(); e != null; e = e.nextPrimary()) {
                    final Node2 v = e.target();
                    final int lv = level.readInt(v);
                    if (lv < 0 && -lv + 1 == lu) {
                        if (edges != null) {
                            edges.add(e);
                        }
                    } else if (lv > 0 && lv + 1 == lu) {
                        if (edges != null) {
                            edges.add(e);
                        }
                        queue.offerLast(v);
                        level.set(v, -lv);
                    }
                }
            }
        }
    }


    /**
     * 求 source 到 target 的两条边不交路径（Suurballe）。
     *
     * @return 两条路径的边集合；无解时为 {@code null}
     */
    @Nullable
    public static final ElementSet[] disjointPathPair(@Nonnull final Graph G,
                                                        @Nonnull final Node2 source,
                                                        @Nonnull final Node2 target,
                                                        final boolean directed,
                                                        @Nonnull final Reader cost) {
        // The search runs on ir, and results are turned back into edges of G afterwards.
        final SplitGraphView ir = new SplitGraphView(G);
        final EdgeMap cost_map = Factory.createSourceProperty();
        // Edge costs are written per edge of ir into cost_map by fillOriginalTotals.
        ir.fillOriginalTotals(ir.edgeIterator(), cost, cost_map);
        // Source and target are turned into their counterparts in ir before the search.
        ElementSet[] r = disjointPathPairCore(ir, ir.copyNode(source), ir.copyNode(target), directed, cost_map);
        if (null != r) {
            // Both edge sets are turned back into edges of G by copyEdges.
            r = new ElementSet[] { ir.copyEdges(r[0]), ir.copyEdges(r[1]) };
        }
        return r;
    }

    /**
     * Suurballe 内核：第一次最短路后按势重新赋权并反转路径边，
     * 第二次最短路后由两棵前驱树拼出两条边不交路径。图在返回前恢复原状。
     */
    private static ElementSet[] disjointPathPairCore(final Graph G,
                                                         final Node2 firstNode,
                                                         final Node2 lastNode,
                                                         final boolean directed,
                                                         Reader cost_map) {
        // L collects every edge this method adds so each one can be removed before returning.
        final ElementSet L = new ElementSet();
        EdgeMap new_cost = Factory.createSourceProperty();
        EdgeMap reverseOf = null;
        if (!directed) {
            // add a reversed copy of every edge so the graph can be treated as directed
            reverseOf = Factory.createSourceProperty();
            final EdgeIterator I = G.edgeIterator();
            // The count is read once, before any edge is added, so the loop runs once per edge
            // present at the start even though G grows.
            for (int i = G.edgeCount(); i > 0; i--) {
                final Edge e = I.currentEdge();
                // Original edges get their cost in new_cost too, because new_cost then replaces
                // cost_map for the whole graph.
                new_cost.set(e, cost_map.readDouble(e));
                Edge single_ref = G.connect(e.target(), e.source());
                reverseOf.set(single_ref, e);
                L.add(single_ref);
                new_cost.set(single_ref, cost_map.readDouble(e));
                I.advance();
            }
            // cost_map now covers original and added edges, and new_cost is fresh for the reduced
            // costs below.
            cost_map = new_cost;
            new_cost = Factory.createSourceProperty();
        }
        final NodeMap dist1 = Factory.createSourceReadable();
        final NodeMap pi1 = Factory.createSourceReadable();
        // The first search treats the graph as directed, which the added reverse copies make valid
        // for undirected input.
        augmentWithCheckMaps(G, firstNode, true, cost_map, dist1, pi1);
        // No path to lastNode: the added edges are removed and null is returned with no edge
        // reversed.
        if (pi1.read(lastNode) == null) {
            for (EdgeIterator i = L.newIterator(); i.hasMore(); i.advance()) {
                G.removeEdge(i.currentEdge());
            }
            return null;
        }
        final NodeGroup cu = new NodeGroup(G);
        // Reduced cost is c + d(u) − d(v); an edge on a shortest path from firstNode, say with
        // d(u)=3, c=2, d(v)=5, gets 0.
        for (EdgeIterator e = G.edgeIterator(); e.hasMore(); e.advance()) {
            Edge f = e.currentEdge();
            final double du = dist1.readDouble(f.source());
            final double dv = dist1.readDouble(f.target());
            new_cost.set(f, cost_map.readDouble(f) - dv + du);
            // Edges entering firstNode are passed to cu.deleteEdge, and cu.flushPending is called
            // only after the second search.
            if (f.target() == firstNode) {
                cu.deleteEdge(f);
            }
        }
        // 1 = edge of the first path, 2 = edge also used by the second path
        final EdgeMap onPath = Factory.createSourceProperty();
        // First-path edges are reversed and marked 1; with reduced cost 0 they can be crossed
        // backwards at no extra cost.
        for (EdgeIterator i = pathEdgesByCost(firstNode, lastNode, pi1).newIterator(); i.hasMore(); i.advance()) {
            final Edge e = i.currentEdge();
            G.reverseEdge(e);
            onPath.set(e, 1);
        }
        final NodeMap single_ref = Factory.createSourceReadable();
        // The second search uses reduced costs on the modified graph, and only its predecessors
        // are kept.
        augmentWithCheckMaps(G, firstNode, true, new_cost, Factory.createSourceReadable(), single_ref);
        EdgeIterator j;
        Edge e;
        int i;
        ElementSet[] result = null;
        // If the second search cannot reach lastNode, result stays null, but the graph is still
        // restored below.
        if (single_ref.read(lastNode) != null) {
            for (j = pathEdgesByCost(firstNode, lastNode, single_ref).newIterator(); j.hasMore(); j.advance()) {
                e = j.currentEdge();
                i = onPath.readInt(e);
                // A first-path edge also used in reverse by the second path is marked 2; the two
                // uses cancel and such an edge belongs to neither final path.
                if (i == 1) {
                    onPath.set(e, 2);
                }
            }
            result = new ElementSet[2];
            // The two paths come from the same pair of maps in opposite order, switching at each
            // edge marked 2.
            result[0] = pathFromMaps(G, firstNode, lastNode, single_ref, pi1, onPath, reverseOf);
            result[1] = pathFromMaps(G, firstNode, lastNode, pi1, single_ref, onPath, reverseOf);
        }
        // flushPending follows the second search so that the edges into firstNode handed to
        // deleteEdge are handled only after both searches ran.
        cu.flushPending();
        // Every edge marked 1 or 2 was reversed for the second search and is reversed again here.
        for (j = G.edgeIterator(); j.hasMore(); j.advance()) {
            e = j.currentEdge();
            i = onPath.readInt(e);
            if (i != 0) {
                // Every edge still marked 1 or 2 was reversed for the second search, and it is
                // reversed again here, so the graph is back in its earlier shape before the added
                // reverse copies are removed.
                G.reverseEdge(e);
            }
        }
        // Removing the added reverse copies leaves only the edges G had on entry.
        for (j = L.newIterator(); j.hasMore(); j.advance()) {
            e = j.currentEdge();
            G.removeEdge(e);
        }
        return result;
    }

    /**
     * 由两个前驱 map 重建路径边集合；遇到 {@code mCheck} 为 2 的边时交换两个 map。
     */
    private static ElementSet pathFromMaps(final Graph G,
                                               final Node2 firstNode,
                                               final Node2 lastNode,
                                               final NodeMap pred1,
                                               final NodeMap pred2,
                                               final Reader mCheck,
                                               final Reader rev) {
        final ElementSet result = new ElementSet();
        // pi is the map being followed and pi2 the one to switch to.
        NodeMap pi = pred1;
        NodeMap pi2 = pred2;
        // The first edge into lastNode is taken from pred1 without checking its mark.
        Edge e = (Edge) pi.read(lastNode);
        result.addLast(mappedEdge(e, rev));
        Node2 u = e.otherEnd(lastNode);
        while (u != firstNode) {
            e = (Edge) pi.read(u);
            final int checkvalue = mCheck.readInt(e);
            // At an edge marked 2 the walk switches maps and rereads the edge into u from the
            // other one, so the cancelled edge is never added.
            if (checkvalue == 2) {
                final NodeMap swap = pi;
                pi = pi2;
                pi2 = swap;
                e = (Edge) pi.read(u);
            }
            result.addLast(mappedEdge(e, rev));
            u = e.otherEnd(u);
        }
        return result;
    }

    /**
     * Added reverse copies map to their original edge, so callers see only edges that existed on
     * entry; with no map or no entry the edge is returned as is.
     */
    private static Edge mappedEdge(final Edge e, final Reader rev) {
        if (rev != null) {
            final Edge g = (Edge) rev.read(e);
            if (g != null) {
                return g;
            }
        }
        return e;
    }

}
