package layout.routing;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.layout.Analysis;
import app.layout.ChainLink;
import app.layout.ColumnInfo;
import app.layout.Connector;
import app.layout.Graph;
import app.layout.Port;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The partition grid stage of the layered layout: while the layout inside it runs, each column of
 * the graph's partition grid is a swim lane of the layouter, in the order of the columns; then the
 * rows and columns take the extents of the nodes they hold, along the axes that the layout's
 * orientation gives them. A graph without a partition grid only runs the layout inside.
 */
public class ITable extends ChainLink {

    /**
     * False means the layout runs top to bottom or bottom to top, so rows lie along y and columns
     * along x.
     */
    private boolean horizontal;

    /**
     * Tells the stage that the layout inside runs left to right or right to left, so that the rows
     * lie along x and the columns along y.
     */
    void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    @Override
    public void layout(@Nonnull Graph graph) {
        final Analysis grid = Analysis.fromContext(graph);
        if (grid == null) {
            // Without a grid no lanes are set up and no row or column is measured.
            propagate(graph);
            return;
        }
        final Reader cells = graph.getReader(Analysis.partitionCellIdKey);
        // The caller's lane reader is kept so it can be put back after the layout inside.
        final Reader lanes = graph.getReader(LayoutConstants.portAssignmentKey);
        final Map<Port, LayoutNode> columnLanes = new HashMap<>();
        final NodeMap laneOf = graph.createNodeMap();
        for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
            final Connector cell = (Connector) cells.read(it.current2());
            if (cell != null) {
                final Port column = cell.getColumn();
                LayoutNode lane = columnLanes.get(column);
                // There is one lane per column, shared by all nodes of that column; its insets and
                // minimum width come from the column.
                if (lane == null) {
                    lane = new LayoutNode(column, column.getLevel(), true);
                    lane.setLeftInset(column.getLeftInset());
                    lane.setRightInset(column.getRightInset());
                    lane.setMinimumWidth(column.getMinWidth());
                    columnLanes.put(column, lane);
                }
                laneOf.set(it.current2(), lane);
            }
        }
        // This replaces any lanes the graph had for the layout inside; nodes without a cell get no
        // lane.
        graph.setReader(LayoutConstants.portAssignmentKey, laneOf);
        try {
            propagate(graph);
        } finally {
            // This runs in finally so the lane map goes and the caller's reader comes back even
            // when the layout inside throws.
            graph.removeReader(LayoutConstants.portAssignmentKey);
            if (lanes != null) {
                graph.setReader(LayoutConstants.portAssignmentKey, lanes);
            }
            graph.disposeNodeMap(laneOf);
        }
        // a column without nodes follows the column before it
        final List<Object> columns = new ArrayList<>(grid.getColumnList());
        // A null comparator sorts by the columns' natural order, and that order decides where an
        // empty column starts.
        Collections.sort(columns, null);
        double end = 0.0;
        for (Object o : columns) {
            final Port column = (Port) o;
            // An empty column spans twice its start, end plus its left inset. With end 100, insets
            // 5 and 5 and minimum width 20, it gets weight 100 and width 20.
            final double[] span = span(graph, cells, column, !horizontal, end + column.getLeftInset());
            column.setWeight(span[0] - column.getLeftInset());
            column.setComputedWidth(Math.max(column.getMinWidth(),
                    span[1] - span[0] + column.getLeftInset() + column.getRightInset()));
            // The next column, if empty, starts where this one reports its end after its weight
            // and width were set.
            end = column.getEnd();
        }
        // Rows are measured only after all columns; the grid then lays out rows before columns.
        layoutRowExtents(graph, grid, cells);
        grid.layoutRows(graph);
        grid.layoutColumns(graph);
    }

    /**
     * Gives each row the extent of its nodes with its insets, at least its minimum height; a row
     * without nodes follows the row before it.
     */
    private void layoutRowExtents(Graph graph, Analysis grid, Reader cells) {
        final List<Object> rows = new ArrayList<>(grid.getRowList());
        Collections.sort(rows, null);
        double end = 0.0;
        for (Object o : rows) {
            final ColumnInfo row = (ColumnInfo) o;
            final double[] span = span(graph, cells, row, horizontal, end + row.getTopInset());
            // As for columns: an empty row gets the end of the row before it as its start, and its
            // insets or minimum height as its height.
            row.setOriginalWidth(span[0] - row.getTopInset());
            row.setComputedHeight(Math.max(row.getMinHeight(),
                    span[1] - span[0] + row.getTopInset() + row.getBottomInset()));
            end = row.getLimit();
        }
    }

    /**
     * The first and last coordinate, along x or else y, of the nodes in the row or column; for
     * one without nodes, the given coordinate twice.
     */
    private static double[] span(Graph graph, Reader cells, Object rowOrColumn, boolean alongX, double empty) {
        // The start values lie beyond any coordinate, so first > last afterwards means that no
        // node lay in the row or column.
        double first = Double.MAX_VALUE;
        double last = -Double.MAX_VALUE;
        for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
            final Node2 n = it.current2();
            final Connector cell = (Connector) cells.read(n);
            // One comparison against both the row and the column of the cell lets the same method
            // measure rows and columns.
            if (cell != null && (cell.getRow() == rowOrColumn || cell.getColumn() == rowOrColumn)) {
                final double start = alongX ? graph.getX(n) : graph.getY(n);
                first = Math.min(first, start);
                // The far side is start plus size: a node at x 10 with width 30 spans 10 to 40.
                last = Math.max(last, start + (alongX ? graph.getWidth(n) : graph.getHeight(n)));
            }
        }
        return first > last ? new double[] {empty, empty} : new double[] {first, last};
    }
}
