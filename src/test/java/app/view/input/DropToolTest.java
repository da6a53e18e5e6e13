/*
 * Checks the stripe that DropTool makes for a dragged stripe: it has the dragged stripe's kind,
 * the dragged stripe as its parent, and the table's default size for that kind. Each createHandle
 * call is preceded by updateItem with the same stripe, and the test does both for a column and for
 * a row of one table.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.Container2;
import app.binding.LabelBuilder;
import app.binding.LabelNode;
import app.binding.ShapeNodeData;
import app.binding.TreeUtil;
import org.junit.jupiter.api.Test;

/** The stripe drop mode makes the dropped stripe: a column for a column, a row for a row. */
class DropToolTest {

    @Test
    void theDroppedStripeIsANewStripeOfTheDraggedKindWithTheTableDefaultSize() {
        final ShapeNodeData table = new ShapeNodeData();
        // addBuilder makes a column and addRow makes a row; each gets a child stripe so the
        // dragged stripes are not leaves.
        final LabelBuilder column = table.addBuilder(null, 80, -1, null, null, null, -1);
        table.addBuilder(column, 40, -1, null, null, null, -1);
        final Container2 row = table.addRow(null, 60, -1, null, null, null, -1);
        table.addRow(row, 30, -1, null, null, null, -1);
        final DropTool tool = new DropTool();

        tool.updateItem(column);
        final LabelNode newColumn = tool.createHandle(null, column);
        assertTrue(newColumn instanceof LabelBuilder);
        // The new stripe is placed under the dragged stripe itself, not under the dragged stripe's
        // parent.
        assertSame(column, TreeUtil.getParent(newColumn));
        // A new column takes its width from the table's label properties.
        assertEquals(table.getLabelProperties().getSize(), newColumn.getWidth());

        tool.updateItem(row);
        final LabelNode newRow = tool.createHandle(null, row);
        assertTrue(newRow instanceof Container2);
        assertSame(row, TreeUtil.getParent(newRow));
        // A new row takes the size held in the node properties and reports it through getWidth
        // too, as the column does.
        assertEquals(table.getNodeProperties().getSize(), newRow.getWidth());
    }
}
