/*
 * Checks TableEditorInputMode on a CanvasLike. createHandle adds a stripe under a given stripe
 * with the table's default size, deleteSelection removes the selected stripes together with their
 * descendants, and deleteItem leaves a top-level stripe in place while the hierarchy policy is
 * ROW.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.LabelBuilder;
import app.binding.LabelNode;
import app.binding.SelectionMode;
import app.binding.ShapeNodeData;
import app.binding.TreeUtil;
import app.util.Stream2;
import app.view.CanvasLike;
import org.junit.jupiter.api.Test;

/** The table editing mode on the graph control: it adds and deletes the stripes of a table. */
class TableEditorInputModeTest {

    @Test
    void anAddedStripeTakesTheDefaultSizeAndADeletedSelectionGoesWithItsChildren() {
        final CanvasLike control = new CanvasLike();
        control.setSize(300, 200);
        final TableEditorInputMode editor = new TableEditorInputMode();
        control.setCurrentInputMode(editor);
        final ShapeNodeData table = new ShapeNodeData();
        final LabelBuilder first = table.addBuilder(null, 80, -1, null, null, null, -1);
        // inner is nested under first, so the deletion below shows that descendants are removed
        // too.
        final LabelBuilder inner = table.addBuilder(first, 40, -1, null, null, null, -1);
        final LabelBuilder second = table.addBuilder(null, 50, -1, null, null, null, -1);

        // A size of -1.0 gives the new stripe the table's default label size, as the width check
        // below confirms.
        final LabelNode added = editor.createHandle(second, 0, -1.0);
        assertTrue(added instanceof LabelBuilder);
        assertSame(second, TreeUtil.getParent(added));
        assertEquals(table.getLabelProperties().getSize(), added.getWidth());

        editor.getStateProvider().setSelected(first, true);
        editor.deleteSelection();
        assertFalse(Stream2.toList(table.getLabelBuilder().getChildren()).contains(first));
        // Searching the whole tree, not only the direct children, shows that inner went with its
        // parent.
        assertFalse(Stream2.toList(TreeUtil.getAllNodes(table.getLabelBuilder())).contains(inner));
        // The unselected sibling second, together with the stripe added under it, is left in
        // place.
        assertTrue(Stream2.toList(table.getLabelBuilder().getChildren()).contains(second));
    }

    @Test
    void aColumnIsNotDeletedWhileTheHierarchyPolicyAllowsOnlyRows() {
        final CanvasLike control = new CanvasLike();
        control.setSize(300, 200);
        final TableEditorInputMode editor = new TableEditorInputMode();
        control.setCurrentInputMode(editor);
        final ShapeNodeData table = new ShapeNodeData();
        final LabelBuilder first = table.addBuilder(null, 80, -1, null, null, null, -1);
        table.addBuilder(null, 50, -1, null, null, null, -1);

        // Under the ROW policy, deleting the top-level stripe first leaves it among the table's
        // children.
        editor.setHierarchyPolicy(SelectionMode.ROW);
        editor.deleteItem(first);
        assertTrue(Stream2.toList(table.getLabelBuilder().getChildren()).contains(first));
    }
}
