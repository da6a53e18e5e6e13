/*
 * Builds a chain above, hub, below plus three leaves tied to the hub by edges that the
 * directedness reader marks with 0, then runs the edge orderer's steps in their needed order:
 * orderEdges, assignOrder on layers built by hand, then applyOrder. Between the first and second
 * steps the graph holds only the three chain nodes, and afterwards the leaves are back, two beside
 * the hub in its layer and one in the layer after it.
 */
package layout.routing;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.Graph;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The leaves that hang off a node by an undirected edge are taken out for the layering and put
 * back around that node: beside it in its layer and in the layer after it.
 */
class LeafGroupingTest {

    @Test
    void undirectedLeavesGatherAroundTheirNode() {
        final LayeredGraphImpl graph = new LayeredGraphImpl();
        final Node2 above = graph.createNode();
        final Node2 hub = graph.createNode();
        final Node2 below = graph.createNode();
        // The leaf edges are kept so the directedness reader below can tell them from the two
        // chain edges.
        final List<Edge> undirected = new ArrayList<>();
        graph.createEdge(above, hub);
        graph.createEdge(hub, below);
        final Node2[] leaves = new Node2[3];
        for (int i = 0; i < leaves.length; i++) {
            leaves[i] = graph.createNode();
            undirected.add(graph.createEdge(hub, leaves[i]));
        }
        // Returns 0 for the three leaf edges and 1 for the chain edges; only the 0-marked edges
        // are expected to be taken out with their leaves.
        graph.addDataProvider(Anchor.edgeDirectednessKey, new DefaultReader() {
            @Override
            public double readDouble(Object e) {
                return undirected.contains(e) ? 0 : 1;
            }
        });
        final LayeringRunner.Resolver lookup = new LayeringRunner.Resolver(graph.createNodeMap(), graph.createEdgeMap());
        final LayoutConstants.ItemFactory factory = new LayoutConstants.ItemFactory(graph, lookup);
        // Every node gets a state with a default descriptor before the orderer runs, since
        // lookup.stateOf is read for a leaf at the end.
        for (Node2 n : graph.getNodeArray()) {
            lookup.store.set(n, new LayeringRunner.LeafNode(new NodeParent(), null, null));
        }
        for (Edge e : graph.getEdgeArray()) {
            factory.setEdgeData(e, new RouterSettings());
        }
        // The beforeEdge hook reverses each edge it is handed; the other two hooks do nothing.
        final EdgeRouteVisitor reverser = new EdgeRouteVisitor() {
            @Override
            public void beforeRouting(Graph g, Lookup l) {
            }

            @Override
            public void beforeEdge(Graph g, Lookup l, Edge e) {
                g.reverseEdge(e);
            }

            @Override
            public void afterRouting(Graph g, Lookup l) {
            }
        };
        final EdgeOrderer grouping = new EdgeOrderer(reverser, new RoutingState(lookup), lookup, graph);

        // Three nodes remain after this call, so all three leaves have been removed for the
        // layering.
        grouping.orderEdges(graph, null);
        assertEquals(3, graph.nodeCount());
        // Stands in for a layering of the remaining chain: above in layer 0, hub in layer 1, below
        // in layer 2.
        final EdgeSection layers = new LayeringRunner.NodeList(lookup);
        layers.addNode(LayoutKey.NORMAL, 0).addNode(above);
        layers.addNode(LayoutKey.NORMAL, 1).addNode(hub);
        layers.addNode(LayoutKey.NORMAL, 2).addNode(below);
        grouping.assignOrder(graph, layers);
        final List<Edge> recorded = new ArrayList<>();
        // The callback only collects the edges applyOrder hands out; two are expected.
        grouping.applyOrder(graph, layers, (g, e) -> recorded.add(e));

        // All six nodes are back, and the layer index stays at 3, so the third leaf goes into the
        // existing layer 2 with below.
        assertEquals(6, graph.nodeCount());
        assertEquals(3, layers.getLayerIndex());
        // one leaf on each side of the hub in its layer, the third in the layer after it
        assertEquals(List.of(leaves[1], hub, leaves[0]), new ArrayList<Object>(layers.getNode(1).getPlacement()));
        assertEquals(2, lookup.stateOf(leaves[2]).getIndex());
        assertEquals(2, recorded.size());
    }
}
