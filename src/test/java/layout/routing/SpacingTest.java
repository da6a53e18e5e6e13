/*
 * Stacks two 40 by 20 nodes, the bottom one at y 100 with a descriptor whose minimum distance is
 * 12, and checks what measureGap returns after applyPhase: a lone node at one end gives its own
 * descriptor's distance, and the pair of nodes gives 0.
 */
package layout.routing;

import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The spacing phase that measures the space between two stacked nodes from their descriptors and
 * the extents on their facing sides.
 */
class SpacingTest {

    @Test
    void aNodeAtOneEndKeepsItsDescriptorsDistanceAndTwoPlainNodesNeedNoMore() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 top = graph.createNode();
        Node2 bottom = graph.createNode();
        graph.setSize(top, 40, 20);
        graph.setSize(bottom, 40, 20);
        graph.setLocation(bottom, 0, 100);
        NodeParent wide = new NodeParent();
        wide.setMinDistance(12);
        NodeMap states = graph.createNodeMap();
        states.set(top, new LayeringRunner.LeafNode(new NodeParent(), null, null));
        states.set(bottom, new LayeringRunner.LeafNode(wide, null, null));
        // No edge map is given, since only node states are looked up here.
        Lookup lookup = new LayeringRunner.Resolver(states, null);

        SpacingCalculator spacing = new SpacingCalculator();
        spacing.applyPhase(graph, null, lookup);

        // With no node before it, the bottom node's gap is its own descriptor's 12.
        assertEquals(12, spacing.measureGap(graph, null, lookup, null, bottom));
        assertEquals(new NodeParent().getMinDistance(), spacing.measureGap(graph, null, lookup, top, null));
        assertEquals(0, spacing.measureGap(graph, null, lookup, top, bottom));
    }
}
