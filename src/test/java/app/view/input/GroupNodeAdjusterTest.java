/*
 * Asks a GroupNodeAdjuster whether grouping can run, first while inactive, then while active with
 * nothing selected, then with one node selected.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.DefaultGraphContext;
import app.binding.Node2;
import app.geometry.Bounds;
import org.junit.jupiter.api.Test;

/** The grouping commands' can-execute answers. */
class GroupNodeAdjusterTest {

    /**
     * The question is a SnapResult for the command; applyDragState fills in its answer, and the
     * same object is returned to be read.
     */
    static SnapResult ask(GroupNodeAdjuster tool, ContextUtil command) {
        final SnapResult question = new SnapResult(command, null, null);
        tool.applyDragState(null, question);
        return question;
    }

    @Test
    void groupingIsOfferedOnlyByAnActiveToolForSelectedNodes() {
        final DefaultGraphContext graph = new DefaultGraphContext();
        final GroupNodeAdjuster tool = new GroupNodeAdjuster(graph);
        // A tool that was never made active reports that grouping cannot run.
        assertFalse(ask(tool, ContextUtil.GROUP_SELECTION).canExecute());

        tool.setActive(true);
        final SnapResult empty = ask(tool, ContextUtil.GROUP_SELECTION);
        assertFalse(empty.canExecute());
        // Active but with an empty selection, the tool still marks the question handled while
        // answering that grouping cannot run.
        assertTrue(empty.isHandled());

        // without a licence key the node stays outside the graph, but it can be selected
        final Node2 node = graph.createNode(new Bounds(0, 0, 30, 30));
        // Selecting through the tool's own selection is enough for grouping to be offered.
        tool.getSelection().setSelected(node, true);
        assertTrue(ask(tool, ContextUtil.GROUP_SELECTION).canExecute());
    }
}
