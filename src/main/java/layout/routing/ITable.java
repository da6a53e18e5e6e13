package layout.routing;

import app.layout.Analysis;
import app.layout.ChainLink;
import app.layout.Graph;

import javax.annotation.Nonnull;

/**
 * The partition grid stage of the layered layout: after the layout inside it has run, the rows
 * and columns of the graph's partition grid take the extents of the nodes they hold. A graph
 * without a partition grid only runs the layout inside.
 */
public class ITable extends ChainLink {

    @Override
    public void layout(@Nonnull Graph graph) {
        propagate(graph);
        final Analysis grid = Analysis.fromContext(graph);
        if (grid != null) {
            grid.layoutRows(graph);
            grid.layoutColumns(graph);
        }
    }
}
