/*
 * Checks the series-parallel layout on small graphs of 40 by 30 nodes: a diamond of two branches
 * between a top and a bottom node, that diamond with a bridge that breaks the series-parallel
 * shape, and a three-node series with a direct edge beside it. Each test builds its graph, sets
 * options on a fresh layout, runs it, and reads node coordinates and edge end points back from the
 * same graph. The assertions compare relative positions against gaps taken from the node sizes,
 * not exact coordinates, except where a fork end or a label is pinned to a node side or a port.
 */
package A.A.A.C.I;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.LayoutException;
import app.graph2.Node2;
import app.graph2.Shape2;
import app.layout.ContextConfig;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;
import app.layout.PathKind;
import app.layout.PathValue;
import app.layout.ports.ForkPortAssignment;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The series-parallel layout: the parallel branches between two nodes side by side, each series
 * below the node before it; other graphs through its stage for the edges outside a
 * series-parallel part.
 */
class SeriesParallelLayoutTest {

    /**
     * Fills the caller's array with 40 by 30 nodes and wires them as a diamond: 0 forks to 1 and
     * 2, and both join at 3. The array needs at least four slots; only indexes 0 to 3 get edges.
     * Callers keep the array so they can find the nodes after layout.
     */
    private static LayeredGraphImpl graphOf(Node2[] nodes) {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.createNode();
            graph.setSize(nodes[i], 40, 30);
        }
        graph.createEdge(nodes[0], nodes[1]);
        graph.createEdge(nodes[0], nodes[2]);
        graph.createEdge(nodes[1], nodes[3]);
        graph.createEdge(nodes[2], nodes[3]);
        return graph;
    }

    @Test
    void parallelBranchesStandSideBySideBetweenTheirEnds() {
        Node2[] nodes = new Node2[4];
        LayeredGraphImpl graph = graphOf(nodes);

        new SeriesParallelLayout().layout(graph);

        // Adding the height 30 requires node 1 to sit more than a full node height below node 0,
        // so the two cannot touch vertically.
        assertTrue(graph.getY(nodes[0]) + 30 < graph.getY(nodes[1]));
        assertEquals(graph.getY(nodes[1]), graph.getY(nodes[2]), 1e-9);
        // The two branches share a row, so they must be at least one node width (40) apart in x.
        assertTrue(Math.abs(graph.getX(nodes[1]) - graph.getX(nodes[2])) >= 40);
        assertTrue(graph.getY(nodes[1]) + 30 < graph.getY(nodes[3]));
        // Every one of the four edges, including both joins into node 3, must run downward from
        // its source end to its target end.
        for (Edge e : graph.getEdgeArray()) {
            assertTrue(graph.getSourcePoint(e).getY() < graph.getTargetPoint(e).getY(), "edge " + e);
        }
    }

    @Test
    void aGroupNodeWithoutChildrenStandsInItsBranchAsAPlainNode() {
        Node2[] nodes = new Node2[4];
        LayeredGraphImpl graph = graphOf(nodes);
        // Node 2 becomes a group that no node names as its parent, because the parent reader
        // overrides nothing and returns the DefaultReader default for every node.
        Node2 group = nodes[2];
        // Each node serves as its own id.
        graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
            @Override
            public Object read(Object n) {
                return n;
            }
        });
        graph.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {});
        graph.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
            @Override
            public boolean readBoolean(Object n) {
                return n == group;
            }
        });

        new SeriesParallelLayout().layout(graph);

        // The empty group sits on the same row as node 1 and a node width away, just as node 2
        // does in the plain diamond.
        assertEquals(graph.getY(nodes[1]), graph.getY(group), 1e-9);
        assertTrue(Math.abs(graph.getX(nodes[1]) - graph.getX(group)) >= 40);
    }

    @Test
    void aGraphThatIsNotSeriesParallelIsLaidOutWithoutOverlaps() {
        Node2[] nodes = new Node2[4];
        LayeredGraphImpl graph = graphOf(nodes);
        // the bridge 1 -> 2 joins the two branches from 0 to 3
        graph.createEdge(nodes[1], nodes[2]);
        // The check runs before layout, so the rest of the test only continues on a graph that
        // takes the non-series-parallel path.
        assertFalse(SeriesParallelLayout.isSeriesParallel(graph));
        SeriesParallelLayout layout = new SeriesParallelLayout();
        layout.setEdgeRouterEnabled(true);

        layout.layout(graph);

        // The counts are unchanged: four nodes and five edges (the four diamond edges plus the
        // bridge). Any helper elements the layout adds must therefore be gone afterwards.
        assertEquals(4, graph.nodeCount());
        assertEquals(5, graph.edgeCount());
        // Each of the 6 unordered pairs is checked. Two 40 by 30 boxes cannot overlap if they are
        // 40 apart in x or 30 apart in y.
        for (int i = 0; i < nodes.length; i++) {
            for (int j = i + 1; j < nodes.length; j++) {
                boolean apartX = Math.abs(graph.getX(nodes[i]) - graph.getX(nodes[j])) >= 40;
                boolean apartY = Math.abs(graph.getY(nodes[i]) - graph.getY(nodes[j])) >= 30;
                assertTrue(apartX || apartY, i + " overlaps " + j);
            }
        }
    }

    @Test
    void atNodeForksLeaveAndEnterTheSidesTowardTheirBranches() {
        Node2[] nodes = new Node2[4];
        LayeredGraphImpl graph = graphOf(nodes);
        SeriesParallelLayout layout = new SeriesParallelLayout();
        // The fork assignment is built with DISTRIBUTED spacing and 0.5, switched to the AT_NODE
        // fork style, and installed as the layout's default port assignment.
        ForkPortAssignment fork = new ForkPortAssignment(LabelSpacing.DISTRIBUTED, 0.5);
        fork.setForkStyle(LabelPosition.AT_NODE);
        layout.setDefaultPortAssignment(fork);

        layout.layout(graph);

        // The branch with the smaller x is taken as the left one.
        Node2 left = graph.getX(nodes[1]) < graph.getX(nodes[2]) ? nodes[1] : nodes[2];
        for (Edge e : graph.getEdgeArray()) {
            // Picks the branch node of a fork edge: the target of an edge leaving node 0, or the
            // source of an edge entering node 3. Any other edge yields null and is skipped. In the
            // diamond all four edges are fork edges.
            Node2 branch = e.source() == nodes[0] ? e.target() : e.target() == nodes[3] ? e.source() : null;
            if (branch != null) {
                // the fork's end on the top or bottom node lies on its west or east side, toward the branch
                boolean atTop = e.source() == nodes[0];
                double x = atTop ? graph.getSourcePoint(e).getX() : graph.getTargetPoint(e).getX();
                double west = graph.getX(atTop ? nodes[0] : nodes[3]);
                // The test takes getX as the west border, so west + 40 is the east border of a
                // 40-wide node. The left branch's end must lie on the west border and the right
                // branch's end on the east border.
                assertEquals(branch == left ? west : west + 40, x, 1e-9, "edge " + e);
            }
        }
    }

    @Test
    void aSourceLabelOfAnEdgeSplitBesideASeriesStandsAtItsSourcePort() {
        // A series top, middle, bottom with the direct edge top to bottom beside it; only the
        // direct edge carries a label.
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 top = graph.createNode(), middle = graph.createNode(), bottom = graph.createNode();
        graph.setSize(top, 40, 30);
        graph.setSize(middle, 40, 30);
        graph.setSize(bottom, 40, 30);
        graph.createEdge(top, middle);
        graph.createEdge(middle, bottom);
        Edge direct = graph.createEdge(top, bottom);
        // The reader returns a one-element array holding this label for the direct edge and null
        // for the other two.
        ContextConfig label = new ContextConfig(new Shape2(0, 8, 20, 8, 0, -1), new PathValue());
        graph.addDataProvider(PathKind.edgeLabelLayoutKey, new DefaultReader() {
            @Override
            public Object read(Object e) {
                return e == direct ? new ContextConfig[] {label} : null;
            }
        });
        SeriesParallelLayout layout = new SeriesParallelLayout();
        layout.setReverseEdges(true);

        layout.layout(graph);

        // the label box (20 wide) is centred on the edge's source port, not on the node's centre
        assertEquals(graph.getSourcePoint(direct).getX(), label.getX() + 10, 1e-9);
    }

    @Test
    void reversedEdgesWithoutEdgeLabelsAreLaidOutBesideASeries() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 top = graph.createNode(), middle = graph.createNode(), bottom = graph.createNode();
        graph.setSize(top, 40, 30);
        graph.setSize(middle, 40, 30);
        graph.setSize(bottom, 40, 30);
        graph.createEdge(top, middle);
        graph.createEdge(middle, bottom);
        Edge direct = graph.createEdge(top, bottom);
        SeriesParallelLayout layout = new SeriesParallelLayout();
        layout.setReverseEdges(true);
        // without the labeling stage the graph has no edge label boxes
        layout.setLabelingEnabled(false);

        layout.layout(graph);

        // With labeling off, the direct edge beside the series must still run downward from source
        // end to target end.
        assertTrue(graph.getSourcePoint(direct).getY() < graph.getTargetPoint(direct).getY());
    }

    @Test
    void aGraphThatIsNotSeriesParallelIsRefusedWithItsEdgeDescriptorsBack() {
        Node2[] nodes = new Node2[4];
        LayeredGraphImpl graph = graphOf(nodes);
        graph.createEdge(nodes[1], nodes[2]);
        // One SegmentLengths object is handed out for every edge.
        SegmentLengths descriptor = new SegmentLengths();
        DefaultReader descriptors = new DefaultReader() {
            @Override
            public Object read(Object e) {
                return descriptor;
            }
        };
        graph.addDataProvider(SeriesParallelLayout.edgeLayoutDescriptorKey, descriptors);

        // doLayout is called directly, and the bridged diamond must make it throw a
        // LayoutException.
        assertThrows(LayoutException.class, () -> new SeriesParallelLayout().doLayout(graph));

        // Even after the exception, the key still maps to the very reader registered before,
        // checked by identity.
        assertSame(descriptors, graph.getDataProvider(SeriesParallelLayout.edgeLayoutDescriptorKey));
    }
}
