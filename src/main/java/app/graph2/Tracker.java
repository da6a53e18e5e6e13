/*
 * Scores edges from shortest-path counts between vertices, or with random weights, and writes the
 * scores into an EdgeMap. computeOn picks the mode. Random mode fills in weights among the given
 * vertices. Otherwise accumulateDependencies handles each source chosen by sampleVertices: a
 * breadth-first search counts shortest paths and records predecessor edges, then the vertices are
 * revisited in the reverse of the order they were reached, adding each one's dependency to its
 * predecessor edges. Edge direction is ignored, and scores from all sources add up in the map.
 */
package app.graph2;

import java.util.ArrayList;
import java.util.Random;

class Tracker {

    /**
     * A fixed seed makes samples and random weights repeat from run to run.
     */
    private static final long RANDOM_SEED = 1234l;

    private static final int MODE_ALL_EXACT = 0;
    private static final int MODE_SAMPLE = 1;
    private static final int MODE_LIMITED_PATH_LEN = 2;
    private static final int MODE_RANDOM_WEIGHT = 3;

    private int maxPathLength;
    /**
     * Null means every vertex is allowed; computeOnFiltered sets it only for the length of its
     * call.
     */
    private NodeMap vertexFilter;
    private int mode;
    private boolean normalized;

    Tracker() {
        setMode(Tracker.MODE_ALL_EXACT);
        setMaxPathLength(10);
        setNormalized(false);
    }

    /**
     * Both edge lists of each vertex are scanned, so an edge between two given vertices is drawn
     * twice and keeps the later value; edges leading outside the list keep their old value.
     */
    private void assignRandomWeights(Graph graph,
            NodeList2 vertices,
            EdgeMap weights) {
        Random random = new Random(RANDOM_SEED);
        NodeMap relevantVertices = Factory.nodeBooleans(new boolean[graph
                .nodeCount()]);

        for (NodeIterator it = vertices.iterator4(); it.ok();) {
            relevantVertices.set(it.current2(), true);
            it.next();
        }

        for (NodeIterator source = vertices.iterator4(); source.ok();) {
            for (Edge edge = source.current2().getSecondHead(); edge != null; edge = edge
                    .nextInEdge()) {
                if (relevantVertices.readBoolean(edge.source())) {
                    weights.setDouble(edge, random.nextDouble());
                }
            }
            for (Edge edge = source.current2().getHead(); edge != null; edge = edge
                    .nextOutEdge()) {
                if (relevantVertices.readBoolean(edge.target())) {
                    weights.setDouble(edge, random.nextDouble());
                }
            }
            source.next();
        }
    }

    private void accumulateDependencies(Graph graph,
            NodeList2 vertices,
            EdgeMap contributions) {

        // Indexed by node index, so nodeCount must cover every index; entries are rebuilt for each
        // source so no counts carry over.
        VertexData[] vertexData = new VertexData[graph.nodeCount()];

        // Setting the edges among allowed vertices to 0 first makes the map hold only this run's
        // sums.
        propagateFrom(vertices, contributions, 0d);
        CachedState cachedState = CachedState.forGraph(graph);

        for (NodeIterator it = sampleVertices(vertices).iterator4(); it.ok();) {
            cachedState.check();
            Node2 relevantNode = it.current2();
            // A source rejected by the filter is skipped entirely.
            if (isAllowed(relevantNode)) {
                NodeList2 stack = new NodeList2();
                for (NodeIterator ni = vertices.iterator4(); ni.ok();) {
                    Node2 vertex = ni.current2();
                    vertexData[vertex.getIndex()] = new VertexData(vertex);
                    ni.next();
                }
                NodeList2 queue = new NodeList2();
                queue.add(relevantNode);

                VertexData sourceData = vertexData[relevantNode.getIndex()];
                // Other vertices start at distance Integer.MIN_VALUE, which the search reads as
                // unvisited.
                sourceData.sigma = 1d;
                sourceData.distance = 0;

                // breadth-first search counting shortest paths
                while (!queue.isEmpty()) {
                    Node2 vertex = queue.head2();
                    // addFirst puts later-reached, farther vertices at the front, so the second
                    // loop sees them before nearer ones.
                    stack.addFirst(vertex);
                    VertexData vertexDataStack = vertexData[vertex
                            .getIndex()];
                    for (EdgeIterator ei = vertex.edges(); ei.ok(); ei.next()) {
                        final Edge currentEdge = ei.currentEdge();
                        // opposite lets the search follow edges in either direction.
                        Node2 neighbor = currentEdge.opposite(vertex);
                        if (isAllowed(neighbor)) {
                            VertexData neighborData = vertexData[neighbor
                                    .getIndex()];
                            if (neighborData.distance < 0) {
                                neighborData.distance = vertexDataStack.distance + 1;
                                // In limited mode, a vertex past maxPathLength still gets its
                                // distance, count and predecessor edge, but it is not explored or
                                // stacked, so its paths add nothing. Example: with limit 10, a
                                // vertex at distance 11 stops here.
                                if (getMode() != MODE_LIMITED_PATH_LEN
                                        || neighborData.distance <= getMaxPathLength()) {
                                    queue.add(neighborData.getVertex());
                                }
                            }
                            // Every shortest path to the current vertex extends to the neighbor.
                            // Example: s is joined to a and b, and both are joined to t. Then a
                            // and b each get count 1, and t gets 2 with two predecessor edges.
                            if (neighborData.distance == (vertexDataStack.distance + 1)) {
                                neighborData.sigma += vertexDataStack.sigma;
                                neighborData.predecessors
                                        .add(currentEdge);
                            }
                        }
                    }
                }

                // accumulate dependencies in order of decreasing distance
                while (!stack.isEmpty()) {
                    Node2 vertex = stack.head2();
                    VertexData vertexDataStack = vertexData[vertex
                            .getIndex()];
                    for (EdgeIterator ei = vertexDataStack.predecessors
                            .newIterator(); ei.ok(); ei.next()) {
                        final Edge currentEdge = ei.currentEdge();
                        final VertexData predecessorVertexData = vertexData[currentEdge
                                .opposite(vertex).getIndex()];

                        if (isNormalized()) {
                            // The term here is the vertex's dependency plus 1, not divided by its
                            // path count, and the edge gains that term times the predecessor's
                            // count. In the example, a-t gets 1 and s-a gets (1+1)*1 = 2.
                            final double c = vertexDataStack.delta + 1d;
                            predecessorVertexData.delta += c;
                            contributions
                                    .setDouble(currentEdge,
                                            contributions
                                                    .getDouble(currentEdge)
                                                    + c
                                                    * predecessorVertexData.sigma);
                        } else {
                            // In the example, t has count 2 and dependency 0, so edges a-t and b-t
                            // each get 1*(1+0)/2 = 0.5 and a's dependency becomes 0.5. Edge s-a
                            // then gets 1*(1+0.5)/1 = 1.5. A count of 0 yields 0 instead of a
                            // division by zero.
                            final double c = ((vertexDataStack.sigma > 0d) ? (predecessorVertexData.sigma
                                    * (1d + vertexDataStack.delta) / vertexDataStack.sigma)
                                    : 0d);
                            predecessorVertexData.delta += c;
                            contributions.setDouble(currentEdge, contributions
                                    .getDouble(currentEdge)
                                    + c);
                        }
                    }
                }
            }
            it.next();
        }
    }

    protected boolean isAllowed(Node2 vertex) {
        // With a filter set, a vertex passes only if its value is above 0.
        return vertexFilter == null || vertexFilter.readInt(vertex) > 0;
    }

    protected NodeList2 sampleVertices(
            NodeList2 relevantVertices) {
        if (getMode() == Tracker.MODE_SAMPLE) {
            Random rnd = new Random(RANDOM_SEED);
            NodeList2 chosenVertices = new NodeList2();
            ArrayList vertexList = new ArrayList(relevantVertices);
            // Example: 1024 vertices give round(10*log2 1024) = 100 sources, while 16 give 40,
            // capped at 16; a single vertex gives 0.
            int sampleSize = Math.min(
                    relevantVertices.size(),
                    (int) Math.round((10 * (java.lang.Math.log(relevantVertices
                            .size()) / java.lang.Math.log(2)))));
            for (int sampleCount = 0; sampleCount < sampleSize; sampleCount++) {
                int nextIndex = rnd.nextInt(vertexList.size());
                chosenVertices.add(vertexList
                        .get(nextIndex));
                if (nextIndex == vertexList.size() - 1) {
                    vertexList.remove(vertexList.size() - 1);
                } else {
                    // The picked slot takes the last element, so no vertex is chosen twice and
                    // each pick costs constant time.
                    vertexList.set(nextIndex, vertexList.remove(vertexList
                            .size() - 1));
                }
            }
            return chosenVertices;
        } else {
            return relevantVertices;
        }
    }

    void computeAll(Graph graph, EdgeMap result) {
        computeOn(graph, new NodeList2(graph.nodes()),
                result);
    }

    void computeOn(Graph graph,
            NodeList2 vertices,
            EdgeMap result) {
        // For a graph without edges or an empty list, nothing is written and the result map keeps
        // its values.
        if ((graph.edgeCount() == 0 || vertices.isEmpty())) {
            return;
        }
        if (getMode() == Tracker.MODE_RANDOM_WEIGHT) {
            assignRandomWeights(graph, vertices, result);
            return;
        }
        accumulateDependencies(graph, vertices, result);

    }

    void computeOnFiltered(Graph graph,
            NodeList2 vertices,
            NodeMap filter,
            EdgeMap result) {
        if ((graph.edgeCount() == 0 || vertices.isEmpty())) {
            return;
        }
        // The filter applies only to this call and is reset to null after computeOn returns.
        vertexFilter = filter;
        computeOn(graph, vertices, result);
        vertexFilter = null;
    }

    void setMode(int mode) {
        // The value is stored before the switch, so any int becomes the mode; the cases only
        // return.
        switch (this.mode = mode) {
        case MODE_ALL_EXACT:
        case MODE_LIMITED_PATH_LEN:
        case MODE_SAMPLE:
        case MODE_RANDOM_WEIGHT:
            return;
        }
    }

    int getMode() {
        return mode;
    }

    int getMaxPathLength() {
        return maxPathLength;
    }

    void setMaxPathLength(int maxPathLength) {
        // Example: 1 is rejected with IllegalArgumentException, and 2 is accepted.
        if (maxPathLength > 1) {
            this.maxPathLength = maxPathLength;
        } else {
            throw new IllegalArgumentException(
                    "Maximum path length must be greater than 1.");
        }
    }

    boolean isNormalized() {
        return normalized;
    }

    void setNormalized(boolean normalized) {
        this.normalized = normalized;
    }

    /**
     * Sets eps on every out- and in-edge of each allowed vertex whose other end is also allowed.
     */
    protected void propagateFrom(NodeList2 sourceVertices,
            EdgeMap m, double eps) {
        for (NodeIterator it = sourceVertices.iterator4(); it.ok(); it.next()) {
            final Node2 v = it.current2();
            if (isAllowed(v)) {
                for (Edge e = v.getHead(); e != null; e = e.nextOutEdge())
                    if (isAllowed(e.opposite(v)))
                        m.setDouble(e, eps);

                for (Edge e = v.getSecondHead(); e != null; e = e.nextInEdge())
                    if (isAllowed(e.opposite(v)))
                        m.setDouble(e, eps);
            }
        }
    }

    /**
     * Holds per-vertex state for one source's search: distance from the source, count of shortest
     * paths, accumulated dependency, and the edges through which shortest paths arrive.
     */
    private static class VertexData {

        private final Node2 vertex;

        double delta;
        double sigma;
        int distance;

        final ElementSet predecessors;

        VertexData(Node2 relevantVertex) {
            vertex = relevantVertex;
            delta = 0d;
            sigma = 0d;
            // A negative distance marks the vertex as not yet reached.
            distance = Integer.MIN_VALUE;
            predecessors = new ElementSet();
        }

        Node2 getVertex() {
            return vertex;
        }

    }

}
