/*
 * Runs the layerers of the layered layout through LayeringRunner, which reports the number of
 * layers and fills a node-to-layer map and a set of reversed edges. Most tests wrap the layerer
 * under test directly. One test runs HierarchyLayout on its own, and one checks a whole Anchor
 * layout. The graphs are chains, cycles, parallel edges, given ranks, node positions and nested
 * groups. Each is small enough that the expected layers can be worked out by hand.
 * assertEdgesPointDown is the shared check that every edge ends in a lower layer than it starts.
 */
package layout.routing;

import app.graph2.Accessors;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The layerers of the layered layout, run the way the layout runs them: wrapped for the
 * components of the graph and read back as a node layering.
 */
class LayeringTest {

    /**
     * Reads the layer of the edge's source when source is true, and of its target otherwise.
     */
    private static int layer(NodeMap layers, LayeredGraphImpl graph, Edge edge, boolean source) {
        return layers.readInt(source ? edge.source() : edge.target());
    }

    /**
     * Requires every edge's source to sit in a strictly smaller layer than its target, as the
     * edges stand after any reversal.
     */
    private static void assertEdgesPointDown(LayeredGraphImpl graph, NodeMap layers) {
        for (EdgeIterator it = graph.edges(); it.hasMore(); it.advance()) {
            Edge edge = it.currentEdge();
            assertTrue(layer(layers, graph, edge, true) < layer(layers, graph, edge, false), "edge " + edge);
        }
    }

    @Test
    void optimalLayeringBreaksACycleAndLayersAlongTheEdges() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        Node2 c = graph.createNode();
        Node2 d = graph.createNode();
        graph.createEdge(a, b);
        graph.createEdge(b, c);
        graph.createEdge(c, a);
        graph.createEdge(c, d);
        NodeMap layers = graph.createNodeMap();
        ElementSet reversed = new ElementSet();

        // The cycle is a, b, c, and c also leads to d; reversed collects each edge the layerer
        // turned round.
        int count = new LayeringRunner(new CoreWrapper(new HierarchyLayout())).score(graph, layers, reversed);

        // one edge of the cycle is reversed, and then every edge points to a lower layer
        assertEquals(1, reversed.size());
        // No edge is dropped or added: the reversed edge is still one of the four.
        assertEquals(4, graph.edgeCount());
        assertEdgesPointDown(graph, layers);
        // Any single reversal leaves a path through three nodes, such as b, c, a when a -> b is
        // turned, so at least three layers are needed.
        assertTrue(count >= 3);
    }

    @Test
    void componentsAreLaidOutSideBySide() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        Node2 c = graph.createNode();
        Node2 x = graph.createNode();
        Node2 y = graph.createNode();
        graph.createEdge(a, b);
        graph.createEdge(b, c);
        graph.createEdge(x, y);
        NodeMap layers = graph.createNodeMap();

        // The chain a, b, c needs layers 0 to 2 and x, y needs 0 to 1, so the count is that of the
        // deeper component.
        int count = new LayeringRunner(new CoreWrapper(new HierarchyLayout())).score(graph, layers, new ElementSet());

        // both components start at the top layer
        assertEquals(3, count);
        assertEquals(0, layers.readInt(a));
        assertEquals(0, layers.readInt(x));
        assertEquals(2, layers.readInt(c));
        assertEquals(1, layers.readInt(y));
    }

    @Test
    void topologicalLayeringShiftsASourceDownToItsSuccessor() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        Node2 c = graph.createNode();
        Node2 d = graph.createNode();
        Node2 s = graph.createNode();
        graph.createEdge(a, b);
        graph.createEdge(b, c);
        graph.createEdge(c, d);
        graph.createEdge(s, d);
        FallbackLayerer layerer = new FallbackLayerer();
        // s has no predecessors and its one successor d ends the chain a, b, c, d; the last
        // assertion requires s directly above d.
        layerer.setPolicy(RerankingMode.DOWN_SHIFT);
        NodeMap layers = graph.createNodeMap();

        new LayeringRunner(layerer).score(graph, layers, new ElementSet());

        assertEdgesPointDown(graph, layers);
        assertEquals(layers.readInt(d) - 1, layers.readInt(s));
    }

    @Test
    void aCycleLaidOutWithTopmostLayeringKeepsItsEdgeDirections() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        Node2 c = graph.createNode();
        Edge ab = graph.createEdge(a, b);
        Edge bc = graph.createEdge(b, c);
        Edge ca = graph.createEdge(c, a);
        Anchor anchor = new Anchor();
        // The whole layout runs here, not just the layering, so edge directions are checked as the
        // caller sees them afterwards.
        anchor.setLayoutStrategy(LayoutStrategy.HIERARCHICAL_TOPMOST);

        anchor.layout(graph);

        // the edge the layering turns against the cycle is turned back
        assertEquals(a, ab.source());
        assertEquals(b, bc.source());
        assertEquals(c, ca.source());
        assertEquals(a, ca.target());
    }

    @Test
    void breadthFirstLayeringStartsAtTheFirstNode() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        Node2 c = graph.createNode();
        Node2 d = graph.createNode();
        graph.createEdge(a, b);
        graph.createEdge(c, a);
        graph.createEdge(b, d);
        graph.createEdge(c, d);
        NodeMap layers = graph.createNodeMap();

        // Starting from a, b is reached by an outgoing edge and c by an incoming one, so both land
        // in layer 1 and d in layer 2.
        int count = new LayeringRunner(new CoreLayerer()).score(graph, layers, new ElementSet());

        // the edges are followed either way: c comes right below a like b does
        assertEquals(3, count);
        assertEquals(0, layers.readInt(a));
        assertEquals(1, layers.readInt(b));
        assertEquals(1, layers.readInt(c));
        // Here c -> a runs from layer 1 up to layer 0, so this layering does not give downward
        // edges.
        assertEquals(2, layers.readInt(d));
    }

    @Test
    void weightedCycleBreakingKeepsTheHeavierDirection() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        graph.createEdge(a, b);
        graph.createEdge(a, b);
        graph.createEdge(a, b);
        Edge back = graph.createEdge(b, a);
        HierarchyLayout layerer = new HierarchyLayout();
        // HierarchyLayout is scored directly, without LayeringRunner, so its own score fills the
        // reversed set.
        layerer.setOptimized(true);
        NodeMap layers = graph.createNodeMap();
        ElementSet reversed = new ElementSet();

        layerer.score(graph, layers, reversed);

        // the three parallel edges outweigh the single one against them
        assertEquals(1, reversed.size());
        // Turning b -> a costs one edge, and turning the three a -> b edges would cost three; so
        // only back is reversed, and a and b take layers 0 and 1.
        assertEquals(back, reversed.first());
        assertEquals(0, layers.readInt(a));
        assertEquals(1, layers.readInt(b));
    }

    @Test
    void givenLayerIdsAreMadeConsecutive() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        Node2 c = graph.createNode();
        Node2 d = graph.createNode();
        Edge up = graph.createEdge(a, b);
        graph.createEdge(b, d);
        // Given ranks by creation order are a 7, b 3, c 7, d 10. The distinct values 3, 7 and 10
        // become layers 0, 1 and 2, which gives a 1, b 0, c 1 and d 2.
        graph.addDataProvider(Optimizer.RANK_KEY, Factory.nodeInts(new int[] {7, 3, 7, 10}));
        NodeMap layers = graph.createNodeMap();
        ElementSet reversed = new ElementSet();

        assertEquals(3, new LayeringRunner(new Optimizer()).score(graph, layers, reversed));
        assertEquals(1, layers.readInt(a));
        assertEquals(0, layers.readInt(b));
        assertEquals(1, layers.readInt(c));
        assertEquals(2, layers.readInt(d));
        // the edge against the given layers is reported
        assertEquals(1, reversed.size());
        // a -> b runs from layer 1 to layer 0, against the given ranks, while b -> d runs downward
        // and is kept.
        assertEquals(up, reversed.first());
    }

    @Test
    void sketchLayeringGroupsOverlappingRows() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        Node2 c = graph.createNode();
        graph.createEdge(a, c);
        graph.createEdge(b, c);
        // a spans 0..10 and b 5..20, so they overlap; c starts below both at 25
        graph.setSize(a, 30, 10);
        graph.setLocation(a, 0, 0);
        graph.setSize(b, 30, 15);
        graph.setLocation(b, 50, 5);
        graph.setSize(c, 30, 5);
        graph.setLocation(c, 20, 25);
        NodeMap layers = graph.createNodeMap();

        // Two layers result: a and b, whose extents overlap, share layer 0, and c lies below both
        // in layer 1.
        assertEquals(2, new LayeringRunner(new TreeLayout()).score(graph, layers, new ElementSet()));
        assertEquals(0, layers.readInt(a));
        assertEquals(0, layers.readInt(b));
        assertEquals(1, layers.readInt(c));

        // an offset of 3 widens each extent on both sides: c (22..33) then reaches into b's (2..23)
        TreeLayout widened = new TreeLayout();
        widened.setOffset(3);
        // a widens to -3..13 and overlaps b, and b overlaps c, so the chain of overlaps puts all
        // three nodes in one layer.
        assertEquals(1, new LayeringRunner(widened).score(graph, layers, new ElementSet()));
    }

    @Test
    void tightTreeLayeringShortensTheEdges() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        Node2 c = graph.createNode();
        Node2 d = graph.createNode();
        Node2 s = graph.createNode();
        graph.createEdge(a, b);
        graph.createEdge(b, c);
        graph.createEdge(c, d);
        graph.createEdge(s, d);
        FallbackLayerer layerer = new FallbackLayerer();
        // The chain a, b, c, d fixes four layers, and s is pulled down so that its edge to d spans
        // one layer.
        layerer.setPolicy(RerankingMode.TIGHT_TREE);
        NodeMap layers = graph.createNodeMap();

        // Four layers come from the chain a, b, c, d alone; s adds none.
        assertEquals(4, new LayeringRunner(layerer).score(graph, layers, new ElementSet()));
        assertEdgesPointDown(graph, layers);
        assertEquals(layers.readInt(d) - 1, layers.readInt(s));
    }

    @Test
    void groupLayeringKeepsAGroupsContentInLayersOfItsOwn() {
        // x -> y -> z -> b, a -> b, with a and b in the group g
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 x = graph.createNode();
        Node2 y = graph.createNode();
        Node2 z = graph.createNode();
        Node2 g = graph.createNode();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        graph.createEdge(x, y);
        graph.createEdge(y, z);
        graph.createEdge(z, b);
        graph.createEdge(a, b);
        NodeMap parents = graph.createNodeMap();
        NodeMap groups = graph.createNodeMap();
        parents.set(a, g);
        parents.set(b, g);
        groups.setBool(g, true);
        graph.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, parents);
        graph.addDataProvider(GroupingDataKeys.GROUP_KEY, groups);
        // The snapper key reads null for every element.
        graph.addDataProvider(LayoutConstants.GRID_SNAPPER_KEY, Accessors.constant(null));
        LayoutConstants layouter = new LayoutConstants();
        EdgeBendRouter layerer = new EdgeBendRouter(layouter, layouter.getLayerer(), null,
                graph.createNodeMap(), false, GroupAlignment.CENTER);
        NodeMap layers = graph.createNodeMap();

        // the group stands as one node below z, and its content is laid out below that: a does
        // not move up beside z as it would without the group
        assertEquals(5, new LayeringRunner(layerer).score(graph, layers, new ElementSet()));
        // x, y, z, a and b take layers 0 to 4 in turn, so a comes after z and b after a.
        assertEquals(List.of(0, 1, 2, 3, 4), List.of(layers.readInt(x), layers.readInt(y),
                layers.readInt(z), layers.readInt(a), layers.readInt(b)));
    }

    @Test
    void incrementalGroupLayeringLinksTheGroupsBelowTheDeepestSharedOne() {
        // t -> a with t in the group g and a in the group h inside g; the edge itself is hidden
        // while the levels are layered, so only the temporary edge t -> h keeps a below t
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 g = graph.createNode();
        Node2 h = graph.createNode();
        Node2 a = graph.createNode();
        Node2 t = graph.createNode();
        Edge ta = graph.createEdge(t, a);
        NodeMap parents = graph.createNodeMap();
        NodeMap groups = graph.createNodeMap();
        parents.set(h, g);
        parents.set(t, g);
        parents.set(a, h);
        groups.setBool(g, true);
        groups.setBool(h, true);
        graph.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, parents);
        graph.addDataProvider(GroupingDataKeys.GROUP_KEY, groups);
        graph.addDataProvider(LayoutConstants.GRID_SNAPPER_KEY, Accessors.constant(null));
        Reader hints = new DefaultReader() {
            @Override
            public Object read(Object key) {
                // Only edge ta gets a hint, LayerInfo.DEFAULT; every other element reads null.
                return key == ta ? LayoutConstants.LayerInfo.DEFAULT : null;
            }
        };
        LayoutConstants layouter = new LayoutConstants();
        EdgeBendRouter layerer = new EdgeBendRouter(layouter, layouter.getLayerer(), hints,
                graph.createNodeMap(), true, GroupAlignment.CENTER);
        NodeMap layers = graph.createNodeMap();

        // The layering uses two layers, with a directly below t; the layers of g and h are not
        // checked.
        assertEquals(2, new LayeringRunner(layerer).score(graph, layers, new ElementSet()));
        assertEquals(layers.readInt(t) + 1, layers.readInt(a));
    }
}
