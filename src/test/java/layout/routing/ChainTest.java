/*
 * Builds by hand the structures that EdgeRouter3 works on: a Resolver with node and edge maps, a
 * LeafNode for each node, and three layers with the top node in layer 0 and the bottom node in
 * layer 2. createDummyChain splits the long edge through the empty middle layer. Once the bend
 * node has a position, assignEdgeBends turns that position into a bend of the original edge and
 * the bend node goes away.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * An edge that spans layers becomes a chain of bend nodes through the layers between its ends, and
 * takes the route of the chain back when the bend nodes go.
 */
class ChainTest {

    @Test
    void aLongEdgeRunsThroughTheBendNodesOfItsChain() {
        final LayeredGraphImpl graph = new LayeredGraphImpl();
        final Node2 top = graph.createNode();
        final Node2 bottom = graph.createNode();
        // The bottom node sits at y 300. The top node keeps its default location.
        graph.setLocation(bottom, 0, 300);
        final Edge edge = graph.createEdge(top, bottom);
        final LayeringRunner.Resolver lookup = new LayeringRunner.Resolver(graph.createNodeMap(), graph.createEdgeMap());
        final LayoutConstants.ItemFactory factory = new LayoutConstants.ItemFactory(graph, lookup);
        lookup.store.set(top, new LayeringRunner.LeafNode(new NodeParent(), null, null));
        lookup.store.set(bottom, new LayeringRunner.LeafNode(new NodeParent(), null, null));
        factory.setEdgeData(edge, new RouterSettings());
        final EdgeSection layers = new LayeringRunner.NodeList(lookup);
        layers.addNode(LayoutKey.NORMAL, 0).addNode(top);
        // Layer 1 is left empty, so the edge's chain has a layer between its ends to put a bend
        // node in.
        layers.addNode(LayoutKey.NORMAL, 1);
        layers.addNode(LayoutKey.NORMAL, 2);
        layers.getNode(2).addNode(bottom);
        final EdgeRouter3 chains = new EdgeRouter3();

        final ElementSet parts = chains.createDummyChain(graph, edge, layers, lookup, factory, true);

        // Two parts: top to the bend node, and the bend node to bottom. The first part's target is
        // the bend node.
        assertEquals(2, parts.size());
        final Node2 bend = parts.first().target();
        assertEquals(1, lookup.stateOf(bend).getIndex());
        graph.setCenter(bend, 70, 150);
        // The original edge is hidden while bends are assigned and unhidden afterwards, so
        // getRoute can then read the bends assigned to it.
        graph.hideEdge(edge);
        final OrthogonalEdgeRouter router = new OrthogonalEdgeRouter(graph, lookup);
        chains.assignEdgeBends(graph, lookup, router);
        graph.unhideEdge(edge);

        // Only top and bottom are left, so the bend node is gone.
        assertEquals(2, graph.nodeCount());
        final Point[] route = graph.getRoute(edge).toArray();
        // The three points are the source end, the bend at the bend node's center (70, 150), and
        // the target end.
        assertEquals(3, route.length);
        assertEquals(new Point(70, 150), route[1]);
    }
}
