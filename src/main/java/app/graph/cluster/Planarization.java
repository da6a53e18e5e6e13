package app.graph.cluster;

import app.graph2.DefaultReader;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeMap;
import app.graph2.Accessors;
import app.graph2.CostCalculator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a graph of face vector nodes over a source diagram so that routing through it crosses the
 * original edges at a cost.
 */
class Planarization extends Diagram {
    protected int dummyCount = 0;
    private NodeMap originalOrder;
    private Dominators leftFaceVectors;
    private Dominators vertexRanks;
    private Dominators rightVertexLabels;
    private EdgeMap edgeMap;
    private List<Object> leftOuterFace;
    private List<Object> rightOuterFace;
    private Diagram source;
    private Graph planarGraph;
    private CrossingMinimizer faceTester;
    private EdgeMap leftSideTester = null, rightSideTester = null;
    private final NodeMap vertexLabels;
    private EdgeMap edgeCosts;
    /**
     * Dummy edges of matching left-tested edges use 100.0 instead of this constant when the face
     * weight is 1.
     */
    public static final double DEFAULT_COST = 100.0;

    public Planarization(Diagram diagram, CrossingMinimizer faceTester) {
        super(new Graph());

        source = diagram;
        planarGraph = source.getGraph();

        this.faceTester = faceTester;

        originalOrder = planarGraph.newNodeMap();

        leftOuterFace = new ArrayList<Object>();
        rightOuterFace = new ArrayList<Object>();

        vertexLabels = super.getGraph().newNodeMap();
        edgeCosts = super.getGraph().newEdgeMap();
        leftFaceVectors = source.newSegmentMap();
        rightVertexLabels = source.newSegmentMap();
        edgeMap = super.getGraph().newEdgeMap();
    }

    /*
     * Sets the tester for edges whose inserted dummy edges cost 100 instead of
     * 10 when the edge's face weight is 1. An edge matches if it or its
     * opposite edge passes the test.
     */
    public void setLeftTester(EdgeMap edgeTester) {
        leftSideTester = edgeTester;
    }

    /*
     * Sets the tester for edges whose inserted dummy edges cost 1; it also
     * decides the node weights used while ranking.
     */
    public void setRightTester(EdgeMap edgeTester) {
        rightSideTester = edgeTester;
    }

    /**
     * Temporarily adds the given edge to the given set, ranks the nodes of the
     * planar graph, creates face vector nodes for every segment and for the
     * left and right outer face, chains them by edges of cost 0 and connects
     * the face vectors on both sides of every original edge by dummy edges.
     */
    public void insertOuterFaceEdges(Edge e, ElementSet fc) {
        final Graph graph = super.getGraph();
        // The edge is only temporarily part of the set; it is removed again at the end of the
        // method, so it is hidden while ranking.
        fc.add(e);

        final int[] flags = Diagram.flags();
        // Ranks go into originalOrder, and every later vertex index and rank offset is read from
        // there.
        dummyCount = assignRanks(originalOrder, fc);
        vertexRanks = source.newSegmentMap();
        PathCandidate segment = null, currentSegment = null;
        final SegmentIterator iter = source.segments();
        do {
            if (!iter.valid()) {
                break;
            }
            segment = iter.current();
            // rightmost starts at 0, so a segment without edges gets Integer.MAX_VALUE as its rank
            // and an empty vector.
            int leftmost = Integer.MAX_VALUE, rightmost = 0;
            currentSegment = segment;
            if (flags == null) {
                break;
            }
            EdgeIterator edgeIter = currentSegment.edges();
            while (true) {
                try {
                    if (!edgeIter.valid()) {
                        break;
                    }
                } catch (final RuntimeException e1) {
                    throw wrapException(e1);
                }
                final Edge current = edgeIter.currentEdge();
                final Node2 lVertex = current.source();
                final Node2 rVertex = current.target();
                // Each segment spans from its smallest source index to its largest target index,
                // for example indices 2..5 give three face vector nodes.
                leftmost = Math.min(leftmost, getVertexIndex(lVertex));
                rightmost = Math.max(rightmost, getVertexIndex(rVertex));
                edgeIter.next();
                if (flags == null) {
                    break;
                }
            }

            vertexRanks.put(segment, leftmost);
            // The outer segment does not get its own vector; it extends the shared left and right
            // outer face lists in parallel, so both keep the same length.
            if (segment == source.getOuterFace()) {
                int i = 0;
                while (true) {
                    try {
                        if (i >= rightmost - leftmost) {
                            break;
                        }
                    } catch (final RuntimeException e1) {
                        throw wrapException(e1);
                    }
                    Node2 leftVertex = graph.newNode();
                    leftOuterFace.add(leftVertex);
                    // Outer labels are "LO"/"RO" plus the absolute rank, while inner nodes are
                    // labelled with the bare rank as an Integer.
                    vertexLabels.set(leftVertex, "LO" + (leftmost + i));
                    Node2 rightVertex = graph.newNode();
                    try {
                        rightOuterFace.add(rightVertex);
                        vertexLabels.set(rightVertex, "RO" + (leftmost + i));
                    } catch (final RuntimeException e1) {
                        throw wrapException(e1);
                    }
                    ++i;
                    if (flags == null) {
                        break;
                    }
                }
            } else {
                final ArrayList<Object> leftVector = new ArrayList<Object>(Math.max(0, rightmost - leftmost));
                int i = 0;
                while (true) {
                    try {
                        if (i >= rightmost - leftmost) {
                            break;
                        }
                    } catch (final RuntimeException e1) {
                        throw wrapException(e1);
                    }
                    final Node2 vertex = graph.newNode();
                    try {
                        vertexLabels.set(vertex, leftmost + i);
                        leftVector.add(vertex);
                    } catch (final RuntimeException e1) {
                        throw wrapException(e1);
                    }
                    ++i;
                    if (flags == null) {
                        break;
                    }
                }
                // Vector position k stands for rank leftmost + k, which is how the dummy edge loop
                // indexes with i - rankOffset.
                setLeftFaceVector(segment, leftVector);
            }
            iter.next();
        } while (flags != null);

        /* Chain the face vector nodes of every inner segment. */
        int startIndex = 1;
        final SegmentIterator si = source.segments();
        while (true) {
            if (!si.valid()) {
                break;
            }
            segment = si.current();
            currentSegment = segment;
            final boolean outer = currentSegment.equals(source.getOuterFace());
            if (flags == null) {
                startIndex = outer ? 1 : 0;
                break;
            }
            if (!outer) {
                final List<Object> leftVector = getLeftFaceVector(segment);
                int i = 1;
                while (true) {
                    try {
                        if (i >= leftVector.size()) {
                            break;
                        }
                    } catch (final RuntimeException e1) {
                        throw wrapException(e1);
                    }
                    Edge leftEdge = graph.createEdge((Node2) leftVector.get(i - 1), (Node2) leftVector.get(i));
                    try {
                        // Cost 0 lets a path move along a face without counting a crossing.
                        setCost(leftEdge, 0);
                    } catch (final RuntimeException e1) {
                        throw wrapException(e1);
                    }
                    ++i;
                    if (flags == null) {
                        break;
                    }
                }
            }
            si.next();
        }

        int i = startIndex;
        while (true) {
            if (i >= leftOuterFace.size()) {
                // Resets the index so the right outer chain also starts at position 1.
                i = 1;
                break;
            }
            Edge leftEdge = graph.createEdge((Node2) leftOuterFace.get(i - 1), (Node2) leftOuterFace.get(i));
            try {
                setCost(leftEdge, 0);
            } catch (final RuntimeException e1) {
                throw wrapException(e1);
            }
            ++i;
            if (flags == null) {
                break;
            }
        }
        while (true) {
            if (i >= rightOuterFace.size()) {
                break;
            }
            Edge rightEdge = graph.createEdge((Node2) rightOuterFace.get(i - 1), (Node2) rightOuterFace.get(i));
            if (flags == null) {
                break;
            }
            try {
                setCost(rightEdge, 0);
            } catch (final RuntimeException e1) {
                throw wrapException(e1);
            }
            ++i;
        }
        /* Connect the face vectors on both sides of every edge by dummy edges. */
        EdgeIterator planEdges = planarGraph.edges();
        while (true) {
            if (!planEdges.valid()) {
                break;
            }

            Edge edge = planEdges.currentEdge();
            // The edge and its opposite lie in the two faces on either side, so a dummy edge
            // between their vectors stands for crossing the edge.
            Edge twin = source.getReverse(planEdges.currentEdge());
            // An edge still to go in has no twin: it is on no face and is not crossed.
            if (twin == null) {
                planEdges.next();
                continue;
            }
            final PathCandidate segA = source.getFace(edge);
            final PathCandidate segB = source.getFace(twin);
            List<Object> adjA = getFaceVector(edge);
            List<Object> adjB = getFaceVector(twin);
            try {
                if (flags == null) {
                    return;
                }

                // Falls back to the outer faces when a segment has no vector of its own; the outer
                // segment never gets one.
                adjA = (adjA != null) ? adjA : leftOuterFace;
                adjB = (adjB != null) ? adjB : rightOuterFace;
            } catch (final RuntimeException e1) {
                throw wrapException(e1);
            }
            final int rankOffsetA = vertexRanks.readInt(segA);
            final int rankOffsetB = vertexRanks.readInt(segB);
            // One dummy edge is added for each rank from min up to max - 1, so an edge between
            // ranks 3 and 6 yields three crossing edges.
            final int min = Math.min(originalOrder.readInt(edge.source()), originalOrder.readInt(edge.target()));
            final int max = Math.max(originalOrder.readInt(edge.source()), originalOrder.readInt(edge.target()));
            i = min;
            while (true) {
                boolean shouldContinue = false;
                try {
                    shouldContinue = i < max;
                } catch (final RuntimeException e1) {
                    throw wrapException(e1);
                }

                if (!shouldContinue) {
                    break;
                }
                // Subtracting the segment's leftmost rank turns an absolute rank into a vector
                // position; a rank outside the vector throws IndexOutOfBoundsException.
                final Edge newDummyEdge = graph.createEdge((Node2) adjA.get(i - rankOffsetA),
                        (Node2) adjB.get(i - rankOffsetB));

                try {
                    // The right tester wins over the left tester; a matching edge is always cheap,
                    // with cost 1.
                    if ((rightSideTester != null) && (rightSideTester.readBoolean(edge))) {
                        setCost(newDummyEdge, 1);
                    } else {
                        boolean leftSideSet = false;

                        try {
                            if ((leftSideTester != null) && (leftSideTester.readBoolean(edge) || leftSideTester.readBoolean(twin))) {
                                final int weight = source.getWeight(edge);
                                // Any face weight other than 1 is used as the cost unchanged in
                                // both branches; only weight 1 maps to 100 or 10.
                                setCost(newDummyEdge, (weight == 1) ? 100.0 : weight);
                                leftSideSet = true;
                            }
                        } catch (final RuntimeException e1) {
                            throw wrapException(e1);
                        }

                        try {
                            if (!leftSideSet) {
                                final int weight = source.getWeight(edge);
                                setCost(newDummyEdge, (weight == 1) ? 10.0 : weight);
                            }
                        } catch (final RuntimeException e1) {
                            throw wrapException(e1);
                        }
                    }
                } catch (final RuntimeException e1) {
                    throw wrapException(e1);
                }
                // Every dummy edge records the original edge it crosses, for getMappedEdge.
                setMappedEdge(newDummyEdge, edge);
                ++i;
                if (flags == null) {
                    break;
                }
            }
            planEdges.next();
        }

        // The source is disposed before the edge is taken out of fc again.
        source.disposeSegmentMap(rightVertexLabels);
        fc.remove(e);
    }

    protected void setRightVertexLabel(PathCandidate segment, Node2 rightVertexLabel) {
        rightVertexLabels.put(segment, rightVertexLabel);
    }

    protected Node2 getRightVertexLabel(PathCandidate segment) {
        return (Node2) rightVertexLabels.read(segment);
    }

    /* Retrieve the original edge mapped to the specified edge. */
    protected Edge getMappedEdge(Edge e) {
        return (Edge) edgeMap.get(e);
    }

    /* Map the specified edge to its original edge. */
    protected void setMappedEdge(Edge dummy, Edge original) {
        edgeMap.set(dummy, original);
    }

    /* Sets the value for all edges. */
    public void setAllCosts(double value) {
        final int[] flags = Diagram.flags();
        final EdgeIterator edgeIter = getGraph().edges();
        while (true) {
            if (!edgeIter.valid()) {
                break;
            }
            edgeCosts.setDouble(edgeIter.current(), value);
            edgeIter.next();
            if (flags == null) {
                break;
            }
        }
    }

    /* Retrieves the edge map which holds the cost mappings. */
    protected EdgeMap getCosts() {
        return edgeCosts;
    }

    /* Retrieves an edge's cost set by setCost. */
    protected double getCost(Edge edge) {
        return edgeCosts.getDouble(edge);
    }

    /* Sets the cost for an edge. */
    protected void setCost(Edge edge, double cost) {
        edgeCosts.setDouble(edge, cost);
    }

    protected void setVertexLabel(Node2 vertex, Object label) {
        vertexLabels.set(vertex, label);
    }

    protected Object getVertexLabel(Node2 vertex) {
        return vertexLabels.get(vertex);
    }

    /**
     * Retrieve the rank on the leftmost vertex that corresponds to the given
     * path segment.
     */
    protected int getRank(PathCandidate segment) {
        return vertexRanks.readInt(segment);
    }

    protected int getVertexIndex(Node2 vertex) {
        return originalOrder.readInt(vertex);
    }

    /* Retrieve the face vector at the specified segment. */
    private List<Object> getLeftFaceVector(PathCandidate segment) {
        return (List) leftFaceVectors.read(segment);
    }

    /* Set the given node list as the face vector to the specified segment. */
    private void setLeftFaceVector(PathCandidate segment, List<Object> facevector) {
        leftFaceVectors.put(segment, facevector);
    }

    /*
     * Get the face vector of the input edge's segment; if the segment has none,
     * the left or right outer face vector depending on the edge's level.
     */
    protected List<Object> getFaceVector(Edge edge) {
        final PathCandidate segment = source.getFace(edge);
        final int[] flags = Diagram.flags();
        List<Object> vec = getLeftFaceVector(segment);
        do {
            if (vec != null) {
                break;
            }
            // Level 1 edges fall back to the left outer face and all others to the right one; a
            // segment that has its own vector is returned first.
            if (faceTester.getLevel(edge) == 1) {
                vec = leftOuterFace;
                if (flags != null) {
                    break;
                }
            }
            vec = rightOuterFace;
        } while (flags == null);
        return vec;
    }

    /* Get the left outer face vector. */
    protected List<Object> getLeftOuterFace() {
        return leftOuterFace;
    }

    /* Get the right outer face vector. */
    protected List<Object> getRightOuterFace() {
        return rightOuterFace;
    }

    /*
     * General query as to whether the given face vector is either the left or
     * the right outer face vector.
     */
    protected boolean isOuterFaceVector(List<Object> face) {
        try {
            // Uses List.equals, so two lists with equal elements also match, not only the same
            // instance.
            return (face.equals(leftOuterFace) || face.equals(rightOuterFace));
        } catch (final RuntimeException e) {
            throw wrapException(e);
        }
    }

    /*
     * Access to the complementary outer face vector; fails if the given vector
     * is neither the left nor the right outer face vector.
     */
    protected List<Object> otherOuterFaceVector(List<Object> face) {
        try {
            if (face.equals(leftOuterFace)) {
                return rightOuterFace;
            }
        } catch (final RuntimeException e) {
            throw wrapException(e);
        }
        try {
            if (face.equals(rightOuterFace)) {
                return leftOuterFace;
            }
        } catch (final RuntimeException e) {
            throw wrapException(e);
        }
        // Callers must pass one of the two outer face lists.
        throw new RuntimeException("given vector equals neither the left nor the right outer face vector!");
    }

    /**
     * Assigns ranks to the nodes of the planar graph into the given map. The
     * given edges and all edges whose level is not 1 are hidden while ranking
     * and restored afterwards.
     */
    int assignRanks(NodeMap dummyOrder, ElementSet edges) {
        final int[] flags = Diagram.flags();
        // A hidden edge comes back last at its source, so the outgoing order of every node (the
        // source's cyclic order) is noted here and sorted back after the ranking.
        final Map<Object, Integer> outOrder = new HashMap<>();
        for (Node2 v : planarGraph.getNodeArray()) {
            for (EdgeIterator it = v.outEdges(); it.ok(); it.advance()) {
                outOrder.put(it.currentEdge(), outOrder.size());
            }
        }
        final EdgeIterator iter = edges.newIterator();
        do {
            if (!iter.valid()) {
                break;
            }
            // Edges in the set are hidden for the whole ranking, so they do not constrain the
            // ranks.
            planarGraph.hideEdge(iter.currentEdge());
            iter.next();
        } while (flags != null);
        final NodeGroup hiding = new NodeGroup(planarGraph);
        EdgeIterator edgeIter = planarGraph.edges();
        while (true) {
            if (!edgeIter.valid()) {
                break;
            }
            final Edge e = edgeIter.currentEdge();
            try {
                if (faceTester.getLevel(e) != 1) {
                    // Only level 1 edges remain visible while ranking; the group is restored right
                    // after the ranking.
                    hiding.deleteEdge(e);
                }
            } catch (final RuntimeException e1) {
                throw wrapException(e1);
            }
            edgeIter.next();
            if (flags == null) {
                break;
            }
        }

        final FaceCostFunction faceCost = new FaceCostFunction(this);

        // Every edge gets length provider 1 and Long.MAX_VALUE is passed as the limit; the
        // returned rank is stored in dummyCount.
        final int rank = CostCalculator.measure(planarGraph, dummyOrder, faceCost, Accessors.constant(1), Long.MAX_VALUE);
        hiding.unhideAll();

        // Restores the set's edges after the hidden level edges, in the reverse order of hiding.
        final EdgeIterator restoreIter = edges.newIterator();
        do {
            if (!restoreIter.valid()) {
                break;
            }
            planarGraph.unhideEdge(restoreIter.currentEdge());
            restoreIter.next();
        } while (flags != null);
        for (Node2 v : planarGraph.getNodeArray()) {
            v.sortPrimary((a, b) -> Integer.compare(outOrder.get(a), outOrder.get(b)));
        }

        return rank;
    }

    @Override
    public void release() {
        final Graph g = super.getGraph();
        // originalOrder belongs to the source graph, so it is disposed there and not on the face
        // graph.
        planarGraph.disposeNodeMap(originalOrder);
        g.disposeEdgeMap(edgeCosts);
        ((EditableDiagram) source).disposeSegmentMap(leftFaceVectors);
        ((EditableDiagram) source).disposeSegmentMap(vertexRanks);
        g.disposeEdgeMap(edgeMap);
        g.disposeNodeMap(vertexLabels);
        super.release();
    }

    private static RuntimeException wrapException(RuntimeException parent) {
        return parent;
    }

    private final static class FaceCostFunction extends DefaultReader {
        private final Planarization planarization;

        public FaceCostFunction(Planarization on) {
            this.planarization = on;
        }

        @Override
        public int readInt(Object node) {
            // Edges that pass the right tester get weight 0; all others, and every edge when no
            // right tester is set, weight 1.
            return planarization.rightSideTester != null && planarization.rightSideTester.readBoolean(node) ? 0 : 1;
        }
    }
}
