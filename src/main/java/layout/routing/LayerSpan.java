package layout.routing;

import app.graph2.Node2;
import app.graph2.Reader;
import app.layout.Analysis;
import app.layout.ColumnInfo;
import app.layout.Connector;
import app.layout.Graph;

import javax.annotation.Nonnull;

/**
 * The rows of the partition grid that a node may be layered in, first and last by rank. Without a
 * grid of more than one row every node spans row 0 alone; a node without a cell spans all rows.
 */
final class LayerSpan {

    private final int first;
    private final int last;

    private LayerSpan(int first, int last) {
        this.first = first;
        this.last = last;
    }

    @Nonnull
    static LayerSpan of(@Nonnull Node2 node, @Nonnull Graph graph) {
        final Analysis grid = Analysis.fromContext(graph);
        final int rows = grid == null ? 0 : grid.getRowList().size();
        // With zero or one row every node is put in row 0, even a node with a cell.
        if (rows <= 1) {
            return new LayerSpan(0, 0);
        }
        final Reader cells = graph.getReader(Analysis.partitionCellIdKey);
        final Connector cell = (Connector) cells.read(node);
        if (cell == null) {
            // A node outside all cells may go in any row from 0 to rows - 1.
            return new LayerSpan(0, rows - 1);
        }
        int first = Integer.MAX_VALUE;
        // A cell without rows leaves first at MAX_VALUE and last at -1, so first > last.
        int last = -1;
        for (Object row : cell.getRows()) {
            final int rank = ((ColumnInfo) row).getRank();
            first = Math.min(first, rank);
            last = Math.max(last, rank);
        }
        return new LayerSpan(first, last);
    }

    int getFirst() {
        return first;
    }

    int getLast() {
        return last;
    }
}
