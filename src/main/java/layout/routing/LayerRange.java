package layout.routing;

import app.graph2.Node2;
import app.graph2.Reader;
import app.layout.Analysis;
import app.layout.ColumnInfo;
import app.layout.Connector;
import app.layout.Graph;

import javax.annotation.Nonnull;

/**
 * The rows of the partition grid that the cell of a node spans (LayerCompactor): the lowest and
 * the highest rank of the rows of its cell ({@link Analysis#partitionCellIdKey}).
 */
final class LayerRange {

    private final int min;
    private final int max;

    private LayerRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /** The range of the node's cell; a node without a cell spans no row (0 to -1). */
    @Nonnull
    static LayerRange of(@Nonnull Node2 node, @Nonnull Graph graph) {
        final Reader cells = graph.getDataProvider(Analysis.partitionCellIdKey);
        final Connector cell = cells != null ? (Connector) cells.read(node) : null;
        if (cell == null) {
            return new LayerRange(0, -1);
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Object row : cell.getRows()) {
            min = Math.min(min, ((ColumnInfo) row).getRank());
            max = Math.max(max, ((ColumnInfo) row).getRank());
        }
        return new LayerRange(min, max);
    }

    int getMin() {
        return min;
    }

    int getMax() {
        return max;
    }
}
