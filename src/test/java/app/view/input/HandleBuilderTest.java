package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.binding.Binding;
import app.binding.Container2;
import app.binding.Graph;
import app.binding.ShapeNodeData;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.labels.StripeLabelModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The label handle shows the position of the label's model whose center lies nearest the pointer,
 * and the dropped label takes it. The graph answers by name (see EdgeEndHandleTest).
 */
class HandleBuilderTest {

    @Test
    void theDroppedLabelTakesThePositionNearestTheDropPoint() {
        final ShapeNodeData table = new ShapeNodeData();
        // The row has insets of 20 on every side, and the label is 20 by 10.
        final Container2 row = table.addRow(null, 60, -1, new Insets(20), null, null, -1);
        table.addBuilder(null, 100, -1, null, null, null, -1);
        final Binding label = table.addLabel(row, "Row", null, null, new SizeD(20, 10), null);
        final StripeLabelModel model = (StripeLabelModel) label.getLayoutParameter().getModel();
        final Appearance east = model.getPosition(StripeLabelModel.StripeSide.EAST);
        final List<Object[]> calls = new ArrayList<>();
        final Graph graph = EdgeEndHandleTest.item(Graph.class, Map.of(), calls);
        // The context hands out the recording graph for any lookup, whatever type is asked for.
        final ToolContext context = EdgeEndHandleTest.item(ToolContext.class, Map.of("lookup", graph), null);

        // the row is 100 by 60; the east position's center is 10 inside its right side
        final HandleBuilder handle = new HandleBuilder(label);
        handle.attach(context);
        handle.updateBounds(context, new Point(50, 10), new Point(85, 35));
        // (90, 30) is 10 in from the right side at 100 and half of 60 down. The pointer at (85,
        // 35) lies nearest this position.
        assertEquals(new Point(90, 30), PointUtils.toPoint(handle.getLayout()));
        handle.transformBounds(context, new Point(50, 10), new Point(85, 35));

        // The graph's one recorded call gives the label the east position.
        assertEquals(1, calls.size());
        assertEquals(List.of(label, east), Arrays.asList(calls.get(0)));
    }
}
