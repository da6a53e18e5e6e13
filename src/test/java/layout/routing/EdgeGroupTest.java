/*
 * Builds two layers by hand, gives the edges BaseEdge data carrying a group id, installs a
 * RoutingState under ROUTING_STATE_KEY, and runs EdgeRouter4.route. The router inserts a layer
 * holding one meeting node and replaces the grouped edges with edges through it. restoreEdges then
 * gives the original edges back, each bent at the meeting node's position.
 */
package layout.routing;

import app.graph2.Accessors;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The edges of one target group meet in a group node of a layer put in before their target, and
 * get their routes back through that node when the group layers go.
 */
class EdgeGroupTest {

    @Test
    void theEdgesOfATargetGroupMeetInOneNode() {
        final LayeredGraphImpl graph = new LayeredGraphImpl();
        final Node2 left = graph.createNode();
        final Node2 right = graph.createNode();
        final Node2 target = graph.createNode();
        graph.setLocation(right, 100, 0);
        graph.setLocation(target, 50, 200);
        final Edge a = graph.createEdge(left, target);
        final Edge b = graph.createEdge(right, target);
        final LayeringRunner.Resolver lookup = new LayeringRunner.Resolver(graph.createNodeMap(), graph.createEdgeMap());
        final LayoutConstants.ItemFactory factory = new LayoutConstants.ItemFactory(graph, lookup);
        for (Node2 n : graph.getNodeArray()) {
            lookup.store.set(n, new LayeringRunner.LeafNode(new NodeParent(), null, null));
        }
        for (Edge e : new Edge[] {a, b}) {
            // Here the group id is the fourth constructor argument, with the third null. The
            // source-group test below swaps the two, and that alone turns target grouping into
            // source grouping.
            lookup.mapper.set(e, new EdgeAdapters.BaseEdge(new RouterSettings(), 1, null, "group", 0, 0));
        }
        final EdgeSection layers = new LayeringRunner.NodeList(lookup);
        final Branch top = layers.addNode(LayoutKey.NORMAL, 0);
        top.addNode(left);
        top.addNode(right);
        layers.addNode(LayoutKey.NORMAL, 1).addNode(target);
        // Every read of this key returns the same RoutingState, built on the same Resolver that
        // the test fills.
        graph.setReader(LayoutConstants.ROUTING_STATE_KEY, Accessors.constant(new RoutingState(lookup)));
        final EdgeRouter4 grouping = new EdgeRouter4();

        grouping.route(graph, layers, lookup, factory, null, null, null, null);

        // Three layers: the two built here plus the inserted group layer at index 1, which pushes
        // the target's layer to index 2.
        assertEquals(3, layers.getLayerIndex());
        assertEquals(LayoutKey.TARGET_GROUP_NODES, layers.getNode(1).getOwnerEdge());
        // The meeting node has the two grouped edges coming in from left and right, and one edge
        // going out to the target.
        final Node2 meeting = (Node2) layers.getNode(1).getPlacement().first();
        assertEquals(1, meeting.outDegree());
        assertEquals(2, meeting.inDegree());
        // Edge a stays out of the graph until restoreEdges.
        assertFalse(graph.containsEdge(a));
        // Moving the meeting node to a known center gives the restored routes a bend that can be
        // checked.
        graph.setCenter(meeting, 70, 100);

        grouping.restoreEdges(graph);

        // Three nodes means the meeting node is removed again.
        assertEquals(3, graph.nodeCount());
        for (Edge e : new Edge[] {a, b}) {
            final Point[] route = graph.getRoute(e).toArray();
            assertEquals(3, route.length);
            // Each route runs from its source end, through the bend at (70, 100), to its target
            // end.
            assertEquals(new Point(70, 100), route[1]);
        }
    }

    @Test
    void theEdgesOfASourceGroupLeaveThroughOneNode() {
        final LayeredGraphImpl graph = new LayeredGraphImpl();
        final Node2 source = graph.createNode();
        final Node2 left = graph.createNode();
        final Node2 right = graph.createNode();
        final LayeringRunner.Resolver lookup = new LayeringRunner.Resolver(graph.createNodeMap(), graph.createEdgeMap());
        for (Node2 n : graph.getNodeArray()) {
            lookup.store.set(n, new LayeringRunner.LeafNode(new NodeParent(), null, null));
        }
        for (Node2 target : new Node2[] {left, right}) {
            // The edges are created inline, with the group id as the third BaseEdge argument.
            lookup.mapper.set(graph.createEdge(source, target),
                    new EdgeAdapters.BaseEdge(new RouterSettings(), 1, "group", null, 0, 0));
        }
        final EdgeSection layers = new LayeringRunner.NodeList(lookup);
        layers.addNode(LayoutKey.NORMAL, 0).addNode(source);
        final Branch below = layers.addNode(LayoutKey.NORMAL, 1);
        below.addNode(left);
        below.addNode(right);
        graph.setReader(LayoutConstants.ROUTING_STATE_KEY, Accessors.constant(new RoutingState(lookup)));

        new EdgeRouter4().route(graph, layers, lookup, new LayoutConstants.ItemFactory(graph, lookup),
                null, null, null, null);

        // The group layer goes in at index 1, between the source and its two targets.
        assertEquals(LayoutKey.SOURCE_GROUP_NODES, layers.getNode(1).getOwnerEdge());
        final Node2 meeting = (Node2) layers.getNode(1).getPlacement().first();
        // The meeting node has one edge in from the source and two edges out to the targets.
        assertEquals(1, meeting.inDegree());
        assertEquals(2, meeting.outDegree());
    }
}
