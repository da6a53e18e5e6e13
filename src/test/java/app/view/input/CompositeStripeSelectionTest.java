/*
 * Checks that the listener a CompositeStripeSelection registers for table removal updates the
 * graph selection for the labels of the removed table's stripes. The graph selection is a proxy
 * built by EdgeEndHandleTest.item that records the arguments of every call except contains.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.binding.Binding;
import app.binding.ShapeNodeData;
import app.view.DualListModel;
import app.view.ElementModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CompositeStripeSelectionTest {

    @Test
    void aRemovedTableTakesTheLabelsOfItsStripesOutOfTheSelection() {
        final ShapeNodeData table = new ShapeNodeData();
        final Binding label = table.addLabel(table.addRow(null, 60, -1, null, null, null, -1), "Row", null, null, null, null);
        final List<Object[]> calls = new ArrayList<>();
        // Answering contains with true makes the label count as selected, so the removal has
        // something to take out.
        final ElementModel graphSelection = EdgeEndHandleTest.item(ElementModel.class, Map.of("contains", true), calls);
        final CompositeStripeSelection selection = new CompositeStripeSelection(graphSelection,
            EdgeEndHandleTest.item(DualListModel.class, Map.of(), null));
        // Calls made while the selection is constructed are cleared so that only those caused by
        // the removal are counted.
        calls.clear();

        CompositeStripeSelection.tableRemovedListener(selection, CompositeStripeSelection.tableRemovedKey).accept(table);
        assertEquals(1, calls.size());
        // The single recorded call passes the row's label with false, which deselects it.
        assertEquals(Arrays.asList(label, false), Arrays.asList(calls.get(0)));
    }
}
