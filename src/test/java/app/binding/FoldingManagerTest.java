package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geometry.Bounds;
import app.geometry.SizeD;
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
        // With no predicate set, a node counts as expanded.
        assertTrue(manager.isExpanded(node));

        // The predicate decides the state until a state is set for the node.
        manager.setExpandedPredicate(n -> false);
        assertFalse(manager.isExpanded(node));

        manager.setExpanded(node, true);
        assertTrue(manager.isExpanded(node));
    }

    @Test
    void recordingRefusesNodesOutsideTheMasterGraph() {
        // The node is not in the master graph, and null is refused as well.
        assertThrows(IllegalArgumentException.class, () -> manager.recordCreated(node));
        assertThrows(IllegalArgumentException.class, () -> manager.recordCreated(null));
    }

    @Test
    void labelChangesOfANodeStateReachTheState() {
        assertFalse(manager.hasViewState(node));
        NodeViewState state = manager.getViewState(node);
        // The first call creates the state, and later calls return the same one.
        assertSame(state, manager.getViewState(node));
        // The state starts from the node's layout, at x 10.
        assertEquals(node.getPointView().getX(), state.getLayout().getX());

        PropertyBinding label = state.createAction("first", null, null, SizeD.ZERO, null);
        // Changing the label on the binding also changes the state's stored entry.
        label.setLabel("second");

        assertEquals("second", state.actions().getAt(0).getLabel());
        // Applying the binding takes it out of the state's list.
        state.apply(label);
        assertEquals(0, state.actions().size());
    }
}
