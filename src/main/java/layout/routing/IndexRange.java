/*
 * Computes the inclusive range of row ranks that a node spans in the analysis attached to the
 * graph.
 */
package layout.routing;

import app.graph2.Node2;
import app.layout.Analysis;
import app.layout.Connector;
import app.layout.ColumnInfo;
import app.layout.Graph;

import java.util.Collection;

/**
 * Inclusive {@code [min, max]} range of the cell indices of a node.
 */
class IndexRange {

    private final int min;
    private final int max;

    IndexRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMax() {
        return this.max;
    }

    public int getMin() {
        return this.min;
    }

    public static final IndexRange rangeOf(Node2 node, Graph context) {
        boolean loop = LayoutFlags.isSecondary();
        Analysis scs = Analysis.fromContext(context);
        // Without an analysis the range is [0, 0].
        if (scs == null) {
            return new IndexRange(0, 0);
        }
        Connector scn = (Connector) context.getDataProvider(Analysis.partitionCellIdKey).get(node);
        if (scn != null && !scn.getRows().isEmpty()) {
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            // Tracks the lowest and highest rank of the node's rows; with
            // LayoutFlags.isSecondary() off the loop stops after the first row, so min equals max.
            for (Object se : scn.getRows()) {
                int idx = ((ColumnInfo) se).getRank();
                min = Math.min(min, idx);
                max = Math.max(max, idx);
                if (!loop) {
                    break;
                }
            }
            return new IndexRange(min, max);
        }
        // A node without rows spans every row; an empty row list gives [0, -1].
        return new IndexRange(0, scs.getRowList().size() - 1);
    }
}
