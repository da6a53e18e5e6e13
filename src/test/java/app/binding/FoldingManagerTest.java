package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geometry.Bounds;
import app.geometry.SizeD;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The folding manager keeps the expanded state of master nodes and the states collapsed nodes are
 * shown with; label changes of a state are routed back to that state.
 */
class FoldingManagerTest {

    private final DefaultGraphContext graph = new DefaultGraphContext();
    private final FoldingManager manager = new FoldingManager(graph);
    // Without a licence key the graph does not take the node, so it stands outside the master graph.
    private final Node2 node = graph.createNode(new Bounds(10, 20, 30, 40));

    @Test
    void expandedStateFollowsThePredicateUntilItIsSet() {
        assertTrue(manager.isExpanded(node));

        manager.setExpandedPredicate(n -> false);
        assertFalse(manager.isExpanded(node));

        manager.setExpanded(node, true);
        assertTrue(manager.isExpanded(node));
    }

    @Test
    void recordingRefusesNodesOutsideTheMasterGraph() {
        assertThrows(IllegalArgumentException.class, () -> manager.recordCreated(node));
        assertThrows(IllegalArgumentException.class, () -> manager.recordCreated(null));
    }

    @Test
    void labelChangesOfANodeStateReachTheState() {
        assertFalse(manager.hasViewState(node));
        NodeViewState state = manager.getViewState(node);
        assertSame(state, manager.getViewState(node));
        assertEquals(node.getPointView().getX(), state.getLayout().getX());

        PropertyBinding label = state.createAction("first", null, null, SizeD.ZERO, null);
        label.setLabel("second");

        assertEquals("second", state.actions().getAt(0).getLabel());
        state.apply(label);
        assertEquals(0, state.actions().size());
    }

    @Test
    void aDisabledStyleStillCommitsTheEdgeStateOfSeveralEdges() {
        // Stands in for a graph that holds the nodes, which the unlicensed graph does not.
        DefaultGraphContext holding = new DefaultGraphContext() {
            @Override
            public boolean containsItem(EditableItem item) {
                return true;
            }

            @Override
            public boolean isGroup(Node2 node) {
                return false;
            }
        };
        Node2 source = holding.createNode(new Bounds(10, 20, 30, 40));
        Node2 target = holding.createNode(new Bounds(100, 20, 30, 40));
        Component2 edge = holding.createEdge(source, target, null, null);
        ViewState state = new FoldingManager(holding).createEdgeState(
                new ConnectionPair(edge, source, true, target, true), null, null);
        state.createAction("pending", null, null, SizeD.ZERO, null);
        DefaultLookup style = new DefaultLookup();
        style.setEnabled(false);

        style.arrangeEdges(state, null, edge, Arrays.asList(edge, edge));

        assertEquals(0, state.actions().size());
    }
}
