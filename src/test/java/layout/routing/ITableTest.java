/*
 * Checks how two layouts treat a grid partition that is attached to the graph. ITable reorders the
 * grid's rows only when rows are selectable. Anchor puts each node inside the bounds of its row
 * and column, both top to bottom and left to right. Each test attaches the grid through
 * partitionGridKey and each node's cell through partitionCellIdKey, then runs the layout. The
 * assertions read ranks and bounds back from the same Analysis and row or column objects
 * afterwards, so they see what the layout wrote into them.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Accessors;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.Analysis;
import app.layout.ColumnInfo;
import app.layout.Direction;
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
        // Row 0 stays enabled and empty, and the only node goes into disabled row 1.
        grid.getRow(1).setEnabled(false);
        // Exactly one axis is selectable in each run, so the two runs differ only in whether the
        // rows may be reordered.
        grid.setRowsSelectable(rowsSelectable);
        grid.setColumnsSelectable(!rowsSelectable);
        NodeMap cells = graph.createNodeMap();
        cells.set(a, grid.select(grid.getRow(1), grid.getColumn(0)));
        // The layout finds the grid and the cells only through these two data providers, one
        // constant for every element and one map from node to cell.
        graph.addDataProvider(Analysis.partitionGridKey, Accessors.constant(grid));
        graph.addDataProvider(Analysis.partitionCellIdKey, cells);
        new ITable().layout(graph);
        // The rank is read from the row object taken before layout, so it shows the layout's
        // result: 1 means row 0 now comes after row 1.
        return first.getRank();
    }

    @Test
    void rowsAreReorderedOnlyWhenTheRowsAreSelectable() {
        // With selectable rows, row 1 with its node moves to rank 0 and pushes row 0 to rank 1;
        // with only columns selectable, row 0 keeps rank 0.
        assertEquals(1, firstRowRankAfterLayout(true));
        assertEquals(0, firstRowRankAfterLayout(false));
    }

    @Test
    void theLayeredLayoutPutsEveryNodeInsideItsCellAndSetsTheExtents() {
        Analysis grid = new Analysis(2, 2);
        // Each pair is {row, column} for the node of the same index; nodes 2 and 4 share cell (1,
        // 1), so one cell can hold several nodes.
        int[][] rowAndColumn = {{0, 1}, {0, 0}, {1, 1}, {1, 0}, {1, 1}};
        Node2[] nodes = new Node2[5];
        LayeredGraphImpl graph = gridGraph(grid, nodes, rowAndColumn);
        graph.createEdge(nodes[0], nodes[2]);
        graph.createEdge(nodes[1], nodes[3]);
        // Node 0 in column 1 to node 3 in column 0 is the one edge that crosses columns.
        graph.createEdge(nodes[0], nodes[3]);
        graph.createEdge(nodes[2], nodes[4]);

        new Anchor().layout(graph);

        // Column 0 has to end before column 1 begins and row 0 before row 1, so neighbouring cells
        // keep their index order and do not overlap.
        assertTrue(grid.getColumn(0).getEnd() <= grid.getColumn(1).getWeight());
        assertTrue(grid.getRow(0).getLimit() <= grid.getRow(1).getOriginalWidth());
        for (int i = 0; i < nodes.length; i++) {
            Port column = grid.getColumn(rowAndColumn[i][1]);
            ColumnInfo row = grid.getRow(rowAndColumn[i][0]);
            // 40 and 30 are the width and height gridGraph gives every node, so the whole box, not
            // just its corner, has to fit in the column along x and the row along y.
            assertTrue(graph.getX(nodes[i]) >= column.getWeight() && graph.getX(nodes[i]) + 40 <= column.getEnd(), "node " + i);
            assertTrue(graph.getY(nodes[i]) >= row.getOriginalWidth() && graph.getY(nodes[i]) + 30 <= row.getLimit(), "node " + i);
        }
    }

    /**
     * Fills nodes with new 40 by 30 nodes in order and puts node i in the cell at rowAndColumn[i],
     * given as {row, column}.
     */
    private static LayeredGraphImpl gridGraph(Analysis grid, Node2[] nodes, int[][] rowAndColumn) {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        NodeMap cells = graph.createNodeMap();
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.createNode();
            graph.setSize(nodes[i], 40, 30);
            cells.set(nodes[i], grid.selectByIndex(rowAndColumn[i][0], rowAndColumn[i][1]));
        }
        graph.addDataProvider(Analysis.partitionGridKey, Accessors.constant(grid));
        graph.addDataProvider(Analysis.partitionCellIdKey, cells);
        return graph;
    }

    @Test
    void theRowsKeepTheirOrderWhateverTheEdgesAndTheExtentsHoldTheirNodesInAHorizontalLayout() {
        // 1 in row 0, 0 and 2 in row 1: 2 without edges, then with an edge into 0, which points up
        for (boolean backEdge : new boolean[] {false, true}) {
            Node2[] nodes = new Node2[3];
            // Node 1 is the only node in row 0; nodes 0 and 2 share row 1 of a single column.
            LayeredGraphImpl graph = gridGraph(new Analysis(2, 1), nodes, new int[][] {{1, 0}, {0, 0}, {1, 0}});
            if (backEdge) {
                graph.createEdge(nodes[0], nodes[1]);
                graph.createEdge(nodes[2], nodes[0]);
            } else {
                graph.createEdge(nodes[1], nodes[0]);
            }

            new Anchor().layout(graph);

            // In both runs, row 0's node lies wholly above every row-1 node, even when an edge
            // runs from row 1 up into row 0.
            assertTrue(graph.getY(nodes[1]) + 30 <= graph.getY(nodes[0]), "back edge " + backEdge);
            assertTrue(graph.getY(nodes[1]) + 30 <= graph.getY(nodes[2]), "back edge " + backEdge);
            // the edge within row 1 keeps pointing down
            assertTrue(!backEdge || graph.getY(nodes[2]) + 30 <= graph.getY(nodes[0]));
        }

        Analysis grid = new Analysis(2, 2);
        int[][] rowAndColumn = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};
        Node2[] nodes = new Node2[4];
        LayeredGraphImpl graph = gridGraph(grid, nodes, rowAndColumn);
        graph.createEdge(nodes[0], nodes[2]);
        graph.createEdge(nodes[1], nodes[3]);
        graph.createEdge(nodes[0], nodes[3]);
        Anchor anchor = new Anchor();
        anchor.setOrientation(Direction.LEFT_TO_RIGHT);

        anchor.layout(graph);

        for (int i = 0; i < nodes.length; i++) {
            // the rows lie along x, the columns along y
            ColumnInfo row = grid.getRow(rowAndColumn[i][0]);
            Port column = grid.getColumn(rowAndColumn[i][1]);
            // Under left-to-right orientation, a node's x is checked against its row's bounds and
            // its y against its column's.
            assertTrue(graph.getX(nodes[i]) >= row.getOriginalWidth() && graph.getX(nodes[i]) + 40 <= row.getLimit(), "node " + i);
            assertTrue(graph.getY(nodes[i]) >= column.getWeight() && graph.getY(nodes[i]) + 30 <= column.getEnd(), "node " + i);
        }
    }
}
