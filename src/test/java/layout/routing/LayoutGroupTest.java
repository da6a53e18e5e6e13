package layout.routing;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * A group of nodes that one root node stands in for: the edges between the group and the nodes
 * outside it end at the root while it stands in, and get their own ends back afterwards.
 */
class LayoutGroupTest {

    @Test
    void theGroupsOwnEdgesEndAtTheRootAndGetTheirEndsBack() {
        final LayeredGraphImpl graph = new LayeredGraphImpl();
        final Node2 outside = graph.createNode();
        final Node2 other = graph.createNode();
        final Node2 member = graph.createNode();
        final Node2 after = graph.createNode();
        // the outside nodes' first edges lead elsewhere
        final Edge toOther = graph.createEdge(outside, other);
        final Edge into = graph.createEdge(outside, member);
        final Edge fromOther = graph.createEdge(other, after);
        final Edge out = graph.createEdge(member, after);
        final NodeList2 members = new NodeList2();
        members.add(member);
        final LayoutGroup group = new LayoutGroup(null, graph, members, false);
        group.addIncoming(new RoutingOptions.ChildEdge(into, member));
        group.addOutgoing(new RoutingOptions.ChildEdge(out, member));

        group.updateEdgeEnds(graph);

        assertSame(group.getRoot(), into.source());
        assertSame(group.getRoot(), out.target());
        assertSame(outside, toOther.source());
        assertSame(after, fromOther.target());

        group.redirectEdges(graph);

        assertSame(outside, into.source());
        assertSame(after, out.target());
    }
}
