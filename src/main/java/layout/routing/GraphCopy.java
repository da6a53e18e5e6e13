package layout.routing;

import app.graph2.Node2;
import app.layout.Graph;
import app.layout.LayeredGraphImpl;

import javax.annotation.Nonnull;

/**
 * A copy of a layout graph, its nodes and edges, that knows the copy of each original node.
 */
class GraphCopy extends LayeredGraphImpl {

    /** The copies, made in the original's node order, so indexed by the original's index. */
    private final Node2[] copies;

    GraphCopy(@Nonnull Graph original) {
        super(original);
        // copyOf relies on this order: the copy of the original with index i sits at position i.
        copies = getNodeArray();
    }

    @Nonnull
    Node2 copyOf(@Nonnull Node2 original) {
        return copies[original.getIndex()];
    }
}
