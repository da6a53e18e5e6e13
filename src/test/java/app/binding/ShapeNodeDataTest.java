/*
 * Checks stripes of a table model. A label added to a row with no layout parameter gets the stripe
 * model's north position and becomes the row's first item. A nested row whose parent row was
 * removed has no root leaves.
 */
package app.binding;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph.labels.StripeLabelModel;
import org.junit.jupiter.api.Test;

/** A table stripe takes a label with the table's default label settings. */
class ShapeNodeDataTest {

    @Test
    void aRowLabelWithTheDefaultSettingsSitsAtTheStripesNorthSide() {
        final ShapeNodeData table = new ShapeNodeData();
        // The row is added at the top level (null parent) with size 60; the remaining arguments
        // stay null or -1.
        final Container2 row = table.addRow(null, 60, -1, null, null, null, -1);

        final Binding label = table.addLabel(row, "Row", null, null, null, null);

        assertSame(StripeLabelModel.northPosition, label.getLayoutParameter());
        assertSame(label, row.getItems().getAt(0));
    }

    @Test
    void aRowOfARemovedRowHasNoRootLeaves() {
        final ShapeNodeData table = new ShapeNodeData();
        final Container2 row = table.addRow(null, 60, -1, null, null, null, -1);
        final Container2 child = table.addRow(row, 30, -1, null, null, null, -1);
        // Once the parent row is removed, walking up from the nested row must yield nothing.
        table.removeCell(row);

        assertFalse(TreeUtil.getRootLeaves(child).iterator().hasNext());
    }
}
