/*
 * Runs Anchor.layout on small graphs and checks the node positions, edge ends and routes it
 * produces. Tests set options before the run in one of two ways: through the Anchor's accessors
 * and setters, or through readers registered on the graph under keys such as directedness,
 * subcomponent descriptors, port constraints, layer hints and grouping data. Most nodes come from
 * graphOf, so every node is 40 wide and 30 high. The assertions use those two numbers as the
 * smallest gaps that layers and neighbours must keep. Several tests also check that the run leaves
 * the graph's node count, edge count and edge ends as they were.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.GroupingDataKeys;
import app.layout.HintKeys;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The layered layout as the library's start runs it: its stages around the layouter it configures.
 */
class AnchorTest {

    /**
     * Fills the caller's array in place and returns the graph. Callers pass an empty array of the
     * size they want and then refer to nodes by index. Every node is 40 by 30, and later
     * assertions add those numbers to positions.
     */
    private static LayeredGraphImpl graphOf(Node2[] nodes) {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.createNode();
            graph.setSize(nodes[i], 40, 30);
        }
        return graph;
    }

    @Test
    void theStartsGraphIsLaidOutInLayersAlongItsEdges() {
        Node2[] nodes = new Node2[5];
        LayeredGraphImpl graph = graphOf(nodes);
        // A diamond 0→1, 0→2, 1→3, 2→3 followed by 3→4. Nodes 1 and 2 are both one step from node
        // 0, so they can share a layer.
        graph.createEdge(nodes[0], nodes[1]);
        graph.createEdge(nodes[0], nodes[2]);
        graph.createEdge(nodes[1], nodes[3]);
        graph.createEdge(nodes[2], nodes[3]);
        graph.createEdge(nodes[3], nodes[4]);

        new Anchor().layout(graph);

        // The check allows any vertical gap of at least 30, one node height, so it holds however
        // far apart the layers end up.
        for (Edge e : graph.getEdgeArray()) {
            // each edge points down into a later layer
            assertTrue(graph.getY(e.target()) >= graph.getY(e.source()) + 30, "edge " + e);
        }
        // Nodes 1 and 2 share a layer. Their x positions differ by at least the node width of 40,
        // so the two boxes do not overlap.
        assertEquals(graph.getY(nodes[1]), graph.getY(nodes[2]));
        assertTrue(Math.abs(graph.getX(nodes[1]) - graph.getX(nodes[2])) >= 40);
        // The counts match what graphOf and the five createEdge calls made, so the run leaves no
        // extra nodes or edges in the graph.
        assertEquals(5, graph.nodeCount());
        assertEquals(5, graph.edgeCount());
    }

    @Test
    void theSequencingRemovesTheCrossingsOfTheGraphsOrder() {
        Node2[] nodes = new Node2[6];
        LayeredGraphImpl graph = graphOf(nodes);
        // in the graph's order the edges 0-5, 1-4 and 2-3 cross each other
        graph.createEdge(nodes[0], nodes[5]);
        graph.createEdge(nodes[1], nodes[4]);
        graph.createEdge(nodes[2], nodes[3]);
        // Every edge runs from one of nodes 0, 1, 2 to one of nodes 3, 4, 5. A crossing therefore
        // shows up as a swapped order between just these two rows.
        graph.createEdge(nodes[0], nodes[4]);

        new Anchor().layout(graph);

        Edge[] edges = graph.getEdgeArray();
        // For each pair of edges, the sign of the x difference at the sources must match the sign
        // at the targets. A negative product means the pair changes order between the layers,
        // which is a crossing. A pair that shares an end gives zero at that end and passes, and an
        // edge paired with itself gives a square, which is never negative.
        for (Edge a : edges) {
            for (Edge b : edges) {
                double top = graph.getX(a.source()) - graph.getX(b.source());
                double bottom = graph.getX(a.target()) - graph.getX(b.target());
                assertTrue(top * bottom >= 0, a + " crosses " + b);
            }
        }
    }

    @Test
    void layerConstraintsPlaceNodesAboveOrBesideOthers() {
        Node2[] nodes = new Node2[5];
        LayeredGraphImpl graph = graphOf(nodes);
        graph.createEdge(nodes[0], nodes[1]);
        graph.createEdge(nodes[1], nodes[2]);
        Anchor anchor = new Anchor();
        // The constraint builder is fetched from the Anchor for this graph and filled before
        // layout runs. Nodes 3 and 4 have no edges, so only these two calls decide where they go.
        PathBuilder constraints = anchor.getLabelLayout(graph);
        // 3 above the first node of the chain, 4 in the layer of the second
        constraints.connectNodes(nodes[3], nodes[0]);
        constraints.linkNodes(nodes[4], nodes[1]);

        anchor.layout(graph);

        assertTrue(graph.getY(nodes[3]) < graph.getY(nodes[0]));
        assertTrue(graph.getY(nodes[0]) < graph.getY(nodes[1]));
        assertTrue(graph.getY(nodes[1]) < graph.getY(nodes[2]));
        // Node 4 has no edges, so its y equal to node 1's comes only from the linkNodes call.
        assertEquals(graph.getY(nodes[1]), graph.getY(nodes[4]));
    }

    @Test
    void sequenceConstraintsOrderTheNodesOfALayer() {
        Node2[] nodes = new Node2[5];
        LayeredGraphImpl graph = graphOf(nodes);
        for (int i = 1; i < nodes.length; i++) {
            graph.createEdge(nodes[0], nodes[i]);
        }
        Anchor anchor = new Anchor();
        // Node 0 points to all four other nodes, so nodes 1 to 4 share one layer. Only the order
        // constraints added below decide their order within it.
        OrderConstraintFactory constraints = (OrderConstraintFactory) anchor.getNodeLayout(graph);
        // 3 in front of 1 in front of 2, 4 at the start of the layer
        constraints.addEntry(nodes[3], nodes[1]);
        constraints.addEntry(nodes[1], nodes[2]);
        constraints.moveToStart(nodes[4]);

        anchor.layout(graph);

        // The constraints together require the left-to-right order 4, 3, 1, 2.
        assertTrue(graph.getX(nodes[4]) < graph.getX(nodes[3]));
        assertTrue(graph.getX(nodes[3]) < graph.getX(nodes[1]));
        assertTrue(graph.getX(nodes[1]) < graph.getX(nodes[2]));
    }

    @Test
    void anEdgeOfNegativeDirectednessPointsUp() {
        Node2[] nodes = new Node2[3];
        LayeredGraphImpl graph = graphOf(nodes);
        Edge down = graph.createEdge(nodes[0], nodes[1]);
        Edge up = graph.createEdge(nodes[1], nodes[2]);
        // A directedness of 1.0 keeps the edge pointing down. A value of -1.0 makes node 2 end up
        // above node 1, even though the edge runs from node 1 to node 2.
        EdgeMap directedness = Factory.createSourceProperty();
        directedness.set(down, 1.0);
        directedness.set(up, -1.0);
        graph.setReader(Anchor.edgeDirectednessKey, directedness);

        new Anchor().layout(graph);

        assertTrue(graph.getY(nodes[0]) < graph.getY(nodes[1]));
        assertTrue(graph.getY(nodes[2]) < graph.getY(nodes[1]));
        // The edge object keeps node 1 as its source, so the upward placement does not reverse the
        // edge in the graph.
        assertEquals(nodes[1], up.source());
    }

    /**
     * Builds the chain 0→1→2→3 and gives nodes 2 and 3 the same LayoutOptions instance. Its lambda
     * places them on one row, 100 apart in x. The descriptor map is registered under
     * Anchor.subcomponentDescriptorKey, and the given policy is passed through unchanged.
     */
    private static LayeredGraphImpl chainWithSubcomponent(Node2[] nodes, PlacementPolicy policy) {
        LayeredGraphImpl graph = graphOf(nodes);
        graph.createEdge(nodes[0], nodes[1]);
        graph.createEdge(nodes[1], nodes[2]);
        graph.createEdge(nodes[2], nodes[3]);
        // the subcomponent {2, 3} is laid out side by side, 100 apart
        LayoutOptions side = new LayoutOptions(g -> {
            g.setLocation(nodes[2], 0, 0);
            g.setLocation(nodes[3], 100, 0);
        }, policy);
        NodeMap descriptors = Factory.createSourceReadable();
        descriptors.set(nodes[2], side);
        descriptors.set(nodes[3], side);
        graph.setReader(Anchor.subcomponentDescriptorKey, descriptors);
        return graph;
    }

    @Test
    void aSubcomponentIsLaidOutByItsOwnLayouterAndMovedAsAWhole() {
        // Under both policies, the run may move the pair as a whole but must keep its own layout:
        // an x offset of exactly 100 and one shared y.
        for (PlacementPolicy policy : new PlacementPolicy[] {PlacementPolicy.ALWAYS_INTEGRATED, PlacementPolicy.AUTOMATIC}) {
            Node2[] nodes = new Node2[4];
            LayeredGraphImpl graph = chainWithSubcomponent(nodes, policy);

            new Anchor().layout(graph);

            assertEquals(100, graph.getX(nodes[3]) - graph.getX(nodes[2]), 1e-9, policy.name());
            assertEquals(graph.getY(nodes[2]), graph.getY(nodes[3]), 1e-9, policy.name());
            assertTrue(graph.getY(nodes[0]) < graph.getY(nodes[1]), policy.name());
            assertTrue(graph.getY(nodes[1]) < graph.getY(nodes[2]), policy.name());
            // The counts are those of the chain, so nothing added for the subcomponent stays in
            // the graph.
            assertEquals(4, graph.nodeCount());
            assertEquals(3, graph.edgeCount());
        }
    }

    @Test
    void anIsolatedSubcomponentIsCentredUnderItsRootBelowTheDrawing() {
        Node2[] nodes = new Node2[5];
        LayeredGraphImpl graph = chainWithSubcomponent(nodes, PlacementPolicy.ISOLATED);
        // This extra edge gives the root, node 1, a second child besides the subcomponent.
        graph.createEdge(nodes[1], nodes[4]);

        new Anchor().layout(graph);

        // The root's center is its x plus half of the 40 width. The box runs from node 2's left
        // edge to node 3's right edge, so its center is (x2 + x3 + 40) / 2. For example, x2 = 0
        // and x3 = 100 give 70, which must equal the root's center.
        double rootCenter = graph.getX(nodes[1]) + 20;
        double boxCenter = (graph.getX(nodes[2]) + graph.getX(nodes[3]) + 40) / 2;
        assertEquals(rootCenter, boxCenter, 1e-9);
        // the other child of the root takes the layer below it; the subcomponent comes after
        assertEquals(graph.getY(nodes[4]) + 30 + 20, graph.getY(nodes[2]), 1e-9);
        assertEquals(graph.getY(nodes[2]), graph.getY(nodes[3]), 1e-9);
    }

    @Test
    void anEdgeBetweenTwoSubcomponentsKeepsItsEnds() {
        Node2[] nodes = new Node2[4];
        LayeredGraphImpl graph = graphOf(nodes);
        graph.createEdge(nodes[0], nodes[1]);
        Edge between = graph.createEdge(nodes[1], nodes[2]);
        graph.createEdge(nodes[2], nodes[3]);
        NodeMap descriptors = Factory.createSourceReadable();
        // Nodes 1 and 2 each get their own LayoutOptions, built with only the layout lambda, so
        // the edge between them runs from one descriptor's node to the other's.
        descriptors.set(nodes[1], new LayoutOptions(g -> g.setLocation(nodes[1], 0, 0)));
        descriptors.set(nodes[2], new LayoutOptions(g -> g.setLocation(nodes[2], 0, 0)));
        graph.setReader(Anchor.subcomponentDescriptorKey, descriptors);

        new Anchor().layout(graph);

        assertEquals(3, graph.edgeCount());
        assertEquals(nodes[1], between.source());
        assertEquals(nodes[2], between.target());
        assertTrue(graph.getY(nodes[1]) < graph.getY(nodes[2]));
    }

    @Test
    void aRunThatStopsAfterSequencingLeavesTheEdgesTheirDirection() {
        Node2[] nodes = new Node2[2];
        LayeredGraphImpl graph = graphOf(nodes);
        Edge down = graph.createEdge(nodes[0], nodes[1]);
        Edge back = graph.createEdge(nodes[1], nodes[0]);
        Anchor anchor = new Anchor();
        // The two edges 0→1 and 1→0 form a cycle. The run stops after sequencing, and the
        // assertions check that each edge still has its original source.
        anchor.setStopAfterSequencing(true);

        anchor.layout(graph);

        assertEquals(nodes[0], down.source());
        assertEquals(nodes[1], back.source());
    }

    @Test
    void portConstraintsPutTheEndsOnTheirSidesAndTheOrthogonalRouteLeavesThem() {
        Node2[] nodes = new Node2[3];
        LayeredGraphImpl graph = graphOf(nodes);
        Edge across = graph.createEdge(nodes[0], nodes[1]);
        Edge down = graph.createEdge(nodes[1], nodes[2]);
        // The edge across gets weak constraints, east at the source and west at the target. The
        // edge down gets a strong south constraint at its source, together with an explicit source
        // offset.
        EdgeMap sources = Factory.createSourceProperty();
        EdgeMap targets = Factory.createSourceProperty();
        sources.set(across, EdgeLabel.create(Compass.EAST, false));
        targets.set(across, EdgeLabel.create(Compass.WEST, false));
        // a strong constraint keeps the end 10 right of the center
        sources.set(down, EdgeLabel.create(Compass.SOUTH, true));
        graph.setSourceOffset(down, new Point(10, 15));
        graph.setReader(Keys.SOURCE_PORT_CONSTRAINT_KEY, sources);
        graph.setReader(Keys.TARGET_PORT_CONSTRAINT_KEY, targets);
        Anchor anchor = new Anchor();
        // The edge style is set on the default edge descriptor's routing style before layout, so
        // it applies to both edges.
        anchor.getDefaultEdgeDescriptor().getRoutingStyle().setEdgeStyle(EdgeStyle.ORTHOGONAL);

        anchor.layout(graph);

        Point start = graph.getSourcePoint(across);
        Point end = graph.getTargetPoint(across);
        // An east end sits on the right border, at x + 40, halfway down the node. A west end sits
        // on the left border, at x, halfway down.
        assertEquals(new Point(graph.getX(nodes[0]) + 40, graph.getCenterY(nodes[0])), start);
        assertEquals(new Point(graph.getX(nodes[1]), graph.getCenterY(nodes[1])), end);
        Point[] route = graph.getPath(across).toArray();
        // the route leaves to the right and comes in from the left
        assertEquals(start.getY(), route[1].getY(), 1e-9);
        assertTrue(route[1].getX() > start.getX());
        assertEquals(end.getY(), route[route.length - 2].getY(), 1e-9);
        assertTrue(route[route.length - 2].getX() < end.getX());
        // The expected point is the center plus the offset (10, 15). With a height of 30, a y
        // offset of 15 from the center lands exactly on the bottom border, y + 30.
        assertEquals(new Point(graph.getCenterX(nodes[1]) + 10, graph.getY(nodes[1]) + 30), graph.getSourcePoint(down));
        // The target of edge down has no constraint, so it ends at the center of node 2.
        assertEquals(graph.getCenter(nodes[2]), graph.getTargetPoint(down));
    }

    @Test
    void anEdgeWithinOneLayerRunsAboveTheNodesBetweenItsEnds() {
        for (boolean orthogonal : new boolean[] {false, true}) {
            Node2[] nodes = new Node2[4];
            LayeredGraphImpl graph = graphOf(nodes);
            graph.createEdge(nodes[0], nodes[1]);
            graph.createEdge(nodes[0], nodes[2]);
            graph.createEdge(nodes[0], nodes[3]);
            Edge within = graph.createEdge(nodes[1], nodes[3]);
            Anchor anchor = new Anchor();
            // As in the layer-constraint test, linkNodes puts node 3 in node 1's layer. Node 0 is
            // the parent of nodes 1, 2 and 3, so all three share one layer and the edge from 1 to
            // 3 stays inside it.
            anchor.getLabelLayout(graph).linkNodes(nodes[3], nodes[1]);
            anchor.setOrthogonalEdgeRouting(orthogonal);

            anchor.layout(graph);

            Node2 between = nodes[2];
            assertEquals(graph.getY(nodes[1]), graph.getY(between));
            assertEquals(graph.getY(nodes[3]), graph.getY(between));
            // Both comparisons have the same result only when node 2 lies between nodes 1 and 3 in
            // x, whichever of the two is on the left.
            assertTrue(graph.getX(nodes[1]) < graph.getX(between) == graph.getX(between) < graph.getX(nodes[3]));
            Point[] route = graph.getPath(within).toArray();
            // The route starts at the center of node 1 and ends at the center of node 3.
            assertEquals(graph.getCenter(nodes[1]), route[0]);
            assertEquals(graph.getCenter(nodes[3]), route[route.length - 1]);
            for (int i = 1; i < route.length; i++) {
                // a segment over the node between keeps the node-to-edge distance above it
                if (Math.min(route[i - 1].getX(), route[i].getX()) < graph.getX(between) + 40
                        && Math.max(route[i - 1].getX(), route[i].getX()) > graph.getX(between)) {
                    // A smaller y is higher, so the whole segment must sit at least the minimum
                    // node-to-edge distance above the top of node 2.
                    assertTrue(Math.max(route[i - 1].getY(), route[i].getY())
                            <= graph.getY(between) - anchor.getMinimumNodeToEdgeDistance(), "orthogonal " + orthogonal);
                }
            }
        }
    }

    @Test
    void anIncrementalRunPutsAHintedNodeIntoTheSketchsLayersAlongItsEdges() {
        Node2[] nodes = new Node2[5];
        LayeredGraphImpl graph = graphOf(nodes);
        // graphOf made five nodes. Removing the last one means the first run lays out only the
        // chain 0→1→2→3.
        graph.removeNode(nodes[4]);
        for (int i = 0; i < 3; i++) {
            graph.createEdge(nodes[i], nodes[i + 1]);
        }
        Anchor anchor = new Anchor();
        anchor.layout(graph);
        // The y positions from the first run serve as the sketch that the incremental run must
        // keep.
        double[] ys = new double[4];
        for (int i = 0; i < 4; i++) {
            ys[i] = graph.getY(nodes[i]);
        }
        nodes[4] = graph.createNode();
        graph.setSize(nodes[4], 40, 30);
        graph.createEdge(nodes[3], nodes[4]);
        NodeMap hints = Factory.createSourceReadable();
        // The hint comes from the Anchor's own layer data provider for the new node and is read
        // under HintKeys.layerHintsKey. The incremental mode is set before the second run.
        hints.set(nodes[4], anchor.getLayerDataProvider().mapFirst(nodes[4]));
        graph.setReader(HintKeys.layerHintsKey, hints);
        anchor.setIncrementalMode(UpdateMode.INCREMENTAL);

        anchor.layout(graph);

        for (int i = 0; i < 4; i++) {
            // The nodes of the sketch keep their y exactly, within 1e-9.
            assertEquals(ys[i], graph.getY(nodes[i]), 1e-9);
        }
        // Node 4 lands strictly below node 3's bottom, y3 + 30.
        assertTrue(graph.getY(nodes[4]) > graph.getY(nodes[3]) + 30);
    }

    @Test
    void aGroupNodeEnclosesItsChildrenWhichAreLayeredInsideIt() {
        Node2[] nodes = new Node2[6];
        LayeredGraphImpl graph = graphOf(nodes);
        Node2 group = nodes[1];
        // The id map sends each node to itself. The parent map makes nodes 2 and 3 children of
        // node 1, the group flag marks node 1, and the insets are 10 on every side.
        NodeMap parents = graph.createNodeMap();
        NodeMap groups = graph.createNodeMap();
        NodeMap insets = graph.createNodeMap();
        NodeMap ids = graph.createNodeMap();
        for (Node2 n : nodes) {
            ids.set(n, n);
        }
        parents.set(nodes[2], group);
        parents.set(nodes[3], group);
        groups.setBool(group, true);
        insets.set(group, new NodeSpacing(10, 10, 10, 10));
        graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, ids);
        graph.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, parents);
        graph.addDataProvider(GroupingDataKeys.GROUP_KEY, groups);
        graph.addDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY, insets);
        graph.createEdge(nodes[0], nodes[2]);
        graph.createEdge(nodes[2], nodes[3]);
        graph.createEdge(nodes[3], nodes[4]);
        // 5 lies in a layer beside the group's children
        graph.createEdge(nodes[0], nodes[5]);
        graph.createEdge(nodes[5], nodes[4]);

        new Anchor().layout(graph);

        for (Node2 child : new Node2[] {nodes[2], nodes[3]}) {
            // Both children start 10 to the right of the group's left edge, which is the left
            // inset.
            assertEquals(graph.getX(group) + 10, graph.getX(child), 1e-9);
            assertTrue(graph.getY(child) >= graph.getY(group) + 10);
            // Each child, 30 high, lies inside the group's height minus the 10 insets at the top
            // and bottom.
            assertTrue(graph.getY(child) + 30 <= graph.getY(group) + graph.getHeight(group) - 10);
        }
        assertTrue(graph.getY(nodes[0]) + 30 <= graph.getY(group));
        assertTrue(graph.getY(group) + graph.getHeight(group) <= graph.getY(nodes[4]));
        // These are the top-level nodes and the group. Two boxes count as apart when one lies
        // fully left, right, above or below the other. A box compared with itself is skipped.
        Node2[] outside = {nodes[0], group, nodes[4], nodes[5]};
        for (Node2 a : outside) {
            for (Node2 b : outside) {
                boolean apart = graph.getX(a) + graph.getWidth(a) <= graph.getX(b) || graph.getX(b) + graph.getWidth(b) <= graph.getX(a)
                        || graph.getY(a) + graph.getHeight(a) <= graph.getY(b) || graph.getY(b) + graph.getHeight(b) <= graph.getY(a);
                assertTrue(a == b || apart, a + " overlaps " + b);
            }
        }
    }

    @Test
    void aPlacementPassTheCallerInstallsAfterARunStays() {
        Node2[] nodes = new Node2[2];
        LayeredGraphImpl graph = graphOf(nodes);
        graph.createEdge(nodes[0], nodes[1]);
        Anchor anchor = new Anchor();
        anchor.layout(graph);
        // The placement pass is installed only after a first run. The second run must keep this
        // same object rather than put its own pass in place.
        PlacementPass own = new PortCandidateOptimizer();
        anchor.getHierarchicLayouter().setPlacementPass(own);

        anchor.layout(graph);

        assertEquals(own, anchor.getHierarchicLayouter().getPlacementPass());
    }
}
