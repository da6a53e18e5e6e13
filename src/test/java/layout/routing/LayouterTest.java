package layout.routing;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The layered layouter that the layered layout runs: layers, bend nodes for long edges, node
 * placement and the routes of the edges.
 */
class LayouterTest {

    /**
     * Fills the given array in place with five nodes, each 40 by 30. The edges run 0 to 1 and 2,
     * both of those to 3, and 3 to 4, which gives the layers {0}, {1, 2}, {3}, {4}.
     */
    private static LayeredGraphImpl diamond(Node2[] nodes) {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.createNode();
            graph.setSize(nodes[i], 40, 30);
        }
        graph.createEdge(nodes[0], nodes[1]);
        graph.createEdge(nodes[0], nodes[2]);
        graph.createEdge(nodes[1], nodes[3]);
        graph.createEdge(nodes[2], nodes[3]);
        graph.createEdge(nodes[3], nodes[4]);
        return graph;
    }

    @Test
    void aLongEdgeBendsInTheLayersItCrossesAndAnEdgeAgainstTheFlowKeepsItsDirection() {
        Node2[] nodes = new Node2[5];
        LayeredGraphImpl graph = diamond(nodes);
        Edge longEdge = graph.createEdge(nodes[0], nodes[4]);
        Edge back = graph.createEdge(nodes[4], nodes[0]);
        // The edge order is taken before the layout so that it can be checked afterwards.
        Edge[] order = graph.getEdgeArray();

        new LayoutConstants().doLayout(graph);

        // the bend nodes are gone again, and the edges run as they were given
        assertEquals(5, graph.nodeCount());
        assertArrayEquals(order, graph.getEdgeArray());
        assertEquals(nodes[4], back.source());
        Point[] bends = graph.getBendPointList(longEdge).toArray();
        assertEquals(2, bends.length);
        // The edge from 0 to 4 crosses the layers of nodes 1 and 3, and it bends once in each.
        assertEquals(graph.getCenterY(nodes[1]), bends[0].getY());
        assertEquals(graph.getCenterY(nodes[3]), bends[1].getY());
        // the turned edge leaves node 4 upwards, through the bends in the layers of nodes 3 and 1
        Point[] backBends = graph.getBendPointList(back).toArray();
        assertEquals(2, backBends.length);
        assertEquals(graph.getCenterY(nodes[3]), backBends[0].getY());
        assertEquals(graph.getCenterY(nodes[1]), backBends[1].getY());
        // The turned edge still starts at the center of node 4.
        assertEquals(graph.getCenter(nodes[4]), graph.getSourcePoint(back));
    }

    @Test
    void theSketchSequencerKeepsTheOrderOfTheDrawing() {
        Node2[] nodes = new Node2[5];
        LayeredGraphImpl graph = diamond(nodes);
        // node 2 is drawn left of node 1
        graph.setLocation(nodes[1], 300, 0);
        graph.setLocation(nodes[2], 0, 0);
        LayoutConstants layouter = new LayoutConstants();
        layouter.setSequencer(new EdgeRouter2());

        layouter.doLayout(graph);

        assertTrue(graph.getX(nodes[2]) < graph.getX(nodes[1]));
    }

    @Test
    void theCompactArrangementPutsAComponentBelowOnceTheLayeringIsWiderThanDeep() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        for (int i = 0; i < 4; i++) {
            graph.createEdge(graph.createNode(), graph.createNode());
        }

        // Four components of two nodes each. All side by side they would give two layers, so the
        // count of 4 shows one component placed below.
        int count = new LayeringRunner(new SwappableLayerer(new HierarchyLayout()))
                .score(graph, graph.createNodeMap(), new app.graph2.ElementSet());

        // three components side by side in two layers, the fourth below them
        assertEquals(4, count);
    }
}
