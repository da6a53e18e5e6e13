package layout.routing;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.layout.ContextConfig;
import app.layout.LabelStyle;
import app.layout.LayeredGraphImpl;
import app.layout.PathValue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The labels of a bend node go as one block into the first gap along the edge that holds the block
 * with its margin on both sides; a reversed edge turns the labels' near and far places round.
 */
class LabelRunTest {

    @Test
    void aRunTakesTheFirstGapThatHoldsItWithItsMargins() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Edge edge = graph.createEdge(graph.createNode(), graph.createNode());
        Node2 bend = graph.createNode();
        NodeMap nodes = graph.createNodeMap();
        EdgeMap edges = graph.createEdgeMap();
        LayeringRunner.Resolver lookup = new LayeringRunner.Resolver(nodes, edges);
        nodes.set(bend, new LayoutConstants.BendData(edge, null));
        edges.set(edge, new EdgeAdapters.BaseEdge(null, 1.0, null, null, 0.0, 0));
        // The label is 20 wide, and its preference holds both the LEADING and the TRAILING bit,
        // joined by OR.
        ContextConfig label = new ContextConfig(new ContextConfig(20, 8).getShape(),
                PathValue.of(LabelStyle.fromCode(LabelStyle.LEADING.getValue() | LabelStyle.TRAILING.getValue())));
        ArrayList<ContextConfig> labels = new ArrayList<>();
        labels.add(label);
        // The 5 is the margin kept on each side of the block. The reader hands the label list only
        // for the bend node and null for every other node.
        RenderState strategy = new RenderState(graph, 5, 2, new DefaultReader() {
            @Override
            public Object read(Object node) {
                return node == bend ? labels : null;
            }
        });

        // The run goes from x 0 to x 100 along y 0.
        ItemRun run = new ItemRun(bend, lookup, new Point(0, 0), new Point(100, 0), true, strategy, edge);

        assertTrue(run.isOverlapping());
        // the block needs 20 + 2 * 5: no gap between 0, the taken places and 100 holds it, then
        // the last gap holds it exactly, then a gap after 25 holds it with room to spare
        assertFalse(run.findFreeSlot(new double[] {10, 25, 45, 70, 80}));
        // Without 80, the last gap is 70 to 100, which is exactly 30.
        assertTrue(run.findFreeSlot(new double[] {10, 25, 45, 70}));
        // After 25 the gap runs to 100, which is 75.
        assertTrue(run.findFreeSlot(new double[] {10, 25}));
        // Position 50 places the label at x 30 and y 50.
        run.setPosition(50);
        assertEquals(30, label.getX(), 1e-9);
        assertEquals(50, label.getY(), 1e-9);
    }

    @Test
    void aReversedEdgeTurnsNearAndFarRound() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Edge edge = graph.createEdge(graph.createNode(), graph.createNode());
        EdgeMap edges = graph.createEdgeMap();
        LayeringRunner.Resolver lookup = new LayeringRunner.Resolver(graph.createNodeMap(), edges);
        EdgeAdapters.BaseEdge data = new EdgeAdapters.BaseEdge(null, 1.0, null, null, 0.0, 0);
        edges.set(edge, data);
        PathValue near = PathValue.of(LabelStyle.NEAR);

        // With fresh edge data the near place stays near.
        RenderState.adjust(near, edge, lookup);
        assertTrue(near.isNear());

        data.setReversed(true);
        // The same value is adjusted again, so it turns from near to far.
        RenderState.adjust(near, edge, lookup);
        assertTrue(near.isFar());
        assertFalse(near.isNear());
    }
}
