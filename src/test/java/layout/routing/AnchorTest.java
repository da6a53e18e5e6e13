package layout.routing;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The layered layout as the library's start runs it: its stages around the layouter it configures.
 */
class AnchorTest {

    @Test
    void theStartsGraphIsLaidOutInLayersAlongItsEdges() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2[] nodes = new Node2[5];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.createNode();
            graph.setSize(nodes[i], 40, 30);
        }
        graph.createEdge(nodes[0], nodes[1]);
        graph.createEdge(nodes[0], nodes[2]);
        graph.createEdge(nodes[1], nodes[3]);
        graph.createEdge(nodes[2], nodes[3]);
        graph.createEdge(nodes[3], nodes[4]);

        new Anchor().layout(graph);

        for (Edge e : graph.getEdgeArray()) {
            // each edge points down into a later layer
            assertTrue(graph.getY(e.target()) >= graph.getY(e.source()) + 30, "edge " + e);
        }
        assertEquals(graph.getY(nodes[1]), graph.getY(nodes[2]));
        assertTrue(Math.abs(graph.getX(nodes[1]) - graph.getX(nodes[2])) >= 40);
        assertEquals(5, graph.nodeCount());
        assertEquals(5, graph.edgeCount());
    }
}
