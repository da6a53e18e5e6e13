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
 * rows and columns take the extents of the nodes they hold. A graph without a partition grid only
 * runs the layout inside.
 */
public class ITable extends ChainLink {

    @Override
    public void layout(@Nonnull Graph graph) {
        final Analysis grid = Analysis.fromContext(graph);
        if (grid == null) {
            propagate(graph);
            return;
        }
        final Reader cells = graph.getReader(Analysis.partitionCellIdKey);
        final Reader lanes = graph.getReader(LayoutConstants.portAssignmentKey);
        final Map<Port, LayoutNode> columnLanes = new HashMap<>();
        final NodeMap laneOf = graph.createNodeMap();
        for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
            final Connector cell = (Connector) cells.read(it.current2());
            if (cell != null) {
                final Port column = cell.getColumn();
                LayoutNode lane = columnLanes.get(column);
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
        graph.setReader(LayoutConstants.portAssignmentKey, laneOf);
        try {
            propagate(graph);
        } finally {
            graph.removeReader(LayoutConstants.portAssignmentKey);
            if (lanes != null) {
                graph.setReader(LayoutConstants.portAssignmentKey, lanes);
            }
            graph.disposeNodeMap(laneOf);
        }
        // a column without nodes follows the column before it
        final List<Object> columns = new ArrayList<>(grid.getColumnList());
        Collections.sort(columns, null);
        double end = 0.0;
        for (Object o : columns) {
            final Port column = (Port) o;
            final LayoutNode lane = columnLanes.get(column);
            column.setWeight(lane == null ? end : lane.getX());
            column.setComputedWidth(lane == null
                    ? Math.max(column.getMinWidth(), column.getLeftInset() + column.getRightInset()) : lane.getWidth());
            end = column.getEnd();
        }
        layoutRowExtents(graph, grid, cells);
        grid.layoutRows(graph);
        grid.layoutColumns(graph);
    }

    /**
     * Gives each row the extent of its nodes with its insets, at least its minimum height; a row
     * without nodes follows the row before it.
     */
    private static void layoutRowExtents(Graph graph, Analysis grid, Reader cells) {
        final List<Object> rows = new ArrayList<>(grid.getRowList());
        Collections.sort(rows, null);
        double end = 0.0;
        for (Object o : rows) {
            final ColumnInfo row = (ColumnInfo) o;
            double top = Double.MAX_VALUE;
            double bottom = -Double.MAX_VALUE;
            for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
                final Node2 n = it.current2();
                final Connector cell = (Connector) cells.read(n);
                if (cell != null && cell.getRow() == row) {
                    top = Math.min(top, graph.getY(n));
                    bottom = Math.max(bottom, graph.getY(n) + graph.getHeight(n));
                }
            }
            if (top > bottom) {
                top = end + row.getTopInset();
                bottom = top;
            }
            row.setOriginalWidth(top - row.getTopInset());
            row.setComputedHeight(Math.max(row.getMinHeight(),
                    bottom - top + row.getTopInset() + row.getBottomInset()));
            end = row.getLimit();
        }
    }
}
