package layout.routing;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.layout.ContextConfig;
import app.layout.LayeredGraphImpl;
import app.layout.PathKind;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The labels of a node take room on the sides of the node that the layout keeps free.
 */
class NodeLabelSpaceTest {

    @Test
    void aLabelAboveTheNodeWidensItsTopSide() {
        final LayeredGraphImpl graph = new LayeredGraphImpl();
        final Node2 node = graph.createNode();
        graph.setSize(node, 40, 30);
        graph.setLocation(node, 100, 200);
        // a label 20 wide and 10 high whose top-left stands 10 left of and 30 above the node's center
        final ContextConfig label = new ContextConfig(20, 10);
        label.setLocation(-10, -30);
        graph.setReader(PathKind.nodeLabelLayoutKey, new DefaultReader() {
            @Override
            public Object read(Object n) {
                // Only this node carries labels; every other node reads null, so it is the only
                // one whose sides can widen.
                return n == node ? new ContextConfig[] {label} : null;
            }
        });
        final LayeringRunner.Resolver lookup = new LayeringRunner.Resolver(graph.createNodeMap(), graph.createEdgeMap());
        final NodeParent descriptor = new NodeParent();
        final LayeringRunner.LeafNode data = new LayeringRunner.LeafNode(descriptor, null, null);
        // The placer records the label room in the data stored for the node, so the test keeps a
        // handle on the same object to read back.
        lookup.store.set(node, data);

        new LabelPlacer(LayoutOptions2.of(graph)).placeLabels(graph, lookup,
                (byte) descriptor.getConsiderMode().getValue(), false);

        // in the node's own coordinates the label reaches 15 above its top, over x 10 to 30
        assertEquals(-15, data.getSideInfo(0).minWithin(10, 30), 1e-9);
        // Past the label's right edge at x 30 the top side keeps no extra room.
        assertEquals(0, data.getSideInfo(0).minWithin(31, 40), 1e-9);
        // Placing labels reserves room but leaves the node where it stood.
        assertEquals(100, graph.getX(node), 1e-9);
    }
}
