package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Accessors;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.Analysis;
import app.layout.ColumnInfo;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class ITableTest {

    /** Row 1 (disabled) holds the only node, so reordering the rows moves it before row 0. */
    private static int firstRowRankAfterLayout(boolean rowsSelectable) {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 a = graph.createNode();
        Analysis grid = new Analysis(2, 1);
        ColumnInfo first = grid.getRow(0);
        grid.getRow(1).setEnabled(false);
        grid.setRowsSelectable(rowsSelectable);
        grid.setColumnsSelectable(!rowsSelectable);
        NodeMap cells = graph.createNodeMap();
        cells.set(a, grid.select(grid.getRow(1), grid.getColumn(0)));
        graph.addDataProvider(Analysis.partitionGridKey, Accessors.constant(grid));
        graph.addDataProvider(Analysis.partitionCellIdKey, cells);
        new ITable().layout(graph);
        return first.getRank();
    }

    @Test
    void rowsAreReorderedOnlyWhenTheRowsAreSelectable() {
        assertEquals(1, firstRowRankAfterLayout(true));
        assertEquals(0, firstRowRankAfterLayout(false));
    }
}
