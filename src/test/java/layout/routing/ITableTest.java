package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Accessors;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.Analysis;
import app.layout.ColumnInfo;
import app.layout.LayeredGraphImpl;
import app.layout.Port;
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

    @Test
    void theLayeredLayoutPutsEveryNodeInsideItsCellAndSetsTheExtents() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Analysis grid = new Analysis(2, 2);
        NodeMap cells = graph.createNodeMap();
        int[][] rowAndColumn = {{0, 1}, {0, 0}, {1, 1}, {1, 0}, {1, 1}};
        Node2[] nodes = new Node2[5];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.createNode();
            graph.setSize(nodes[i], 40, 30);
            cells.set(nodes[i], grid.selectByIndex(rowAndColumn[i][0], rowAndColumn[i][1]));
        }
        graph.createEdge(nodes[0], nodes[2]);
        graph.createEdge(nodes[1], nodes[3]);
        graph.createEdge(nodes[0], nodes[3]);
        graph.createEdge(nodes[2], nodes[4]);
        graph.addDataProvider(Analysis.partitionGridKey, Accessors.constant(grid));
        graph.addDataProvider(Analysis.partitionCellIdKey, cells);

        new Anchor().layout(graph);

        assertTrue(grid.getColumn(0).getEnd() <= grid.getColumn(1).getWeight());
        assertTrue(grid.getRow(0).getLimit() <= grid.getRow(1).getOriginalWidth());
        for (int i = 0; i < nodes.length; i++) {
            Port column = grid.getColumn(rowAndColumn[i][1]);
            ColumnInfo row = grid.getRow(rowAndColumn[i][0]);
            assertTrue(graph.getX(nodes[i]) >= column.getWeight() && graph.getX(nodes[i]) + 40 <= column.getEnd(), "node " + i);
            assertTrue(graph.getY(nodes[i]) >= row.getOriginalWidth() && graph.getY(nodes[i]) + 30 <= row.getLimit(), "node " + i);
        }
    }
}
