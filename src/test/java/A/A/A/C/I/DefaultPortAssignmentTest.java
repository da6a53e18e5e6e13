package A.A.A.C.I;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The series-parallel layout's default port assignment: incoming ports on the top side, outgoing
 * on the bottom, spread in edge order, or at the x of the neighbouring region's endpoints.
 */
class DefaultPortAssignmentTest {

    @Test
    void portsAreSpreadOverTheSidesOrFollowTheEndpoints() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 node = graph.createNode();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        graph.setSize(node, 60, 20);
        graph.setLocation(node, 0, 0);
        Edge in = graph.createEdge(a, node);
        Edge out1 = graph.createEdge(node, a);
        Edge out2 = graph.createEdge(node, b);

        // ratio 0.5: two ports split the 60 wide side into gaps of 30, half a gap at each border
        new DefaultPortAssignment(LabelSpacing.DISTRIBUTED, 0.5).apply(graph, node);
        assertEquals(new Point(0, -10), graph.getTargetOffset(in));
        assertEquals(new Point(-15, 10), graph.getSourceOffset(out1));
        assertEquals(new Point(15, 10), graph.getSourceOffset(out2));

        DefaultPortAssignment atNode = new DefaultPortAssignment(LabelSpacing.CENTER, 0.5, LabelPosition.AT_NODE);
        List<Object> below = new ArrayList<>();
        below.add(new Region.Endpoint(out2, new Point(100, 90)));
        below.add(new Region.Endpoint(out1, new Point(22, 90)));
        atNode.setSecondaryNodes(below);
        atNode.apply(graph, node);
        // out1 follows its endpoint at x 22 (node center 30); out2's endpoint lies beyond the node
        assertEquals(new Point(-8, 10), graph.getSourceOffset(out1));
        assertEquals(new Point(30, 10), graph.getSourceOffset(out2));
        assertEquals(new Point(0, -10), graph.getTargetOffset(in));
    }
}
