/*
 * Checks EdgeSplitter, which wraps a core layout set with setParent. While the core layout runs, a
 * long edge is split by extra nodes marked under FilterMode.affectedNodesKey. Afterwards those
 * nodes become bend points of the original edge, which is left as the graph's only edge.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Reader;
import app.layout.FilterMode;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class EdgeSplitterTest {

    @Test
    void splitsALongEdgeForTheCoreLayoutAndTurnsTheSplitNodesIntoBends() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a = g.createNode();
        Node2 b = g.createNode();
        g.setCenter(b, 350, 0);
        Edge edge = g.createEdge(a, b);
        // A one-element array lets the lambda count, since a lambda cannot assign a local
        // variable.
        int[] seen = new int[1];
        EdgeSplitter splitter = new EdgeSplitter();
        // The core layout sees the split nodes marked and lifts them.
        splitter.setParent(graph -> {
            Reader split = graph.getDataProvider(FilterMode.affectedNodesKey);
            for (NodeIterator it = graph.nodes(); it.hasMore(); it.advance()) {
                if (split.readBoolean(it.current2())) {
                    seen[0]++;
                    // Lifting each split node to y 50 shows up later as the y of every bend.
                    graph.setCenter(it.current2(), graph.getCenterX(it.current2()), 50);
                }
            }
        });

        splitter.layout(g);

        assertEquals(2, seen[0]);
        assertEquals(2, g.nodeCount());
        assertEquals(1, g.edgeCount());
        assertSame(edge, g.getEdgeArray()[0]);
        PointPath bends = g.getBendPointList(edge);
        assertEquals(2, bends.size());
        for (Point p : bends.toArray()) {
            assertEquals(50, p.getY(), 1e-9);
        }
        // The marker provider is removed again after layout.
        assertTrue(g.getDataProvider(FilterMode.affectedNodesKey) == null);
    }

    @Test
    void leavesEdgesShorterThanTwoSegmentsWhole() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a = g.createNode();
        Node2 b = g.createNode();
        // With b only 199 from a, the edge falls short of two segments, so no split node is added.
        g.setCenter(b, 199, 0);
        g.createEdge(a, b);
        int[] nodes = new int[1];
        EdgeSplitter splitter = new EdgeSplitter();
        splitter.setParent(graph -> nodes[0] = graph.nodeCount());

        splitter.layout(g);

        // The core layout sees only a and b.
        assertEquals(2, nodes[0]);
        assertEquals(0, g.getBendPointList(g.getEdgeArray()[0]).size());
    }
}
