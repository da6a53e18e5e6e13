/*
 * Checks that the model graph refuses nodes, which defaults it returns for a plain contained node,
 * and undo and redo of an action added inside an undoable edit.
 */
package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geometry.Bounds;
import org.junit.jupiter.api.Test;

/**
 * The model graph runs behind the licence check: without a key it takes no elements.
 */
class ModelGraphTest {

    @Test
    void withoutAKeyTheGraphTakesNoNodes() {
        DefaultGraphContext graph = new DefaultGraphContext();

        Node2 node = graph.createNode(new Bounds(0, 0, 30, 30));

        assertEquals(0, graph.getNodes().size());
        // createNode still returns a node object, but the graph neither lists nor contains it.
        assertFalse(graph.containsItem((EditableItem) node));
    }

    @Test
    void aPlainNodeOfTheGraphTakesThePlainNodeDefaults() {
        // Without a key the graph takes no node, so this one stands in for a plain node it holds.
        DefaultGraphContext graph = new DefaultGraphContext() {
            @Override
            public boolean containsItem(EditableItem item) {
                return true;
            }

            @Override
            public boolean isGroup(Node2 node) {
                return false;
            }
        };
        Node2 node = graph.createNode(new Bounds(0, 0, 30, 30));

        // Both checks compare by identity: the realizer factory is the node defaults' labels
        // object, and the style is their ports object.
        assertSame(graph.getNodeDefaults().getLabels(), ControlFlags.getRealizerFactory(graph, node));
        assertSame(graph.getNodeDefaults().getPorts(), ControlFlags.getStyleOf(graph, node));
    }

    @Test
    void withUndoEnabledAnEditRecordsItsActions() {
        DefaultGraphContext graph = new DefaultGraphContext();
        // Undo is switched on before the edit is opened and before the action is added.
        ControlFlags.setUndoEnabled(graph, true);
        int[] runs = new int[2];

        Lifecycle edit = graph.createUndoableEdit("Undo move", "Redo move");
        graph.addUndoableAction("u", "r", () -> runs[0]++, () -> runs[1]++);
        edit.onStop();

        UndoManager2 engine = graph.lookup(UndoManager2.class);
        assertTrue(engine.canUndo());
        // The engine reports the edit's name, not the action's own "u".
        assertEquals("Undo move", engine.getUndoName());
        engine.undo();
        engine.redo();
        // One undo and one redo run each callback exactly once.
        assertEquals(1, runs[0]);
        assertEquals(1, runs[1]);
    }
}
