/*
 * Supplies a layout node's children by reading a per-node list through a reader that subclasses
 * choose from the graph. Yields an empty list when the reader or the stored value is null.
 */
package app.layout2;

import app.graph2.Reader;
import app.layout.Graph;

import java.util.Collections;
import java.util.List;

abstract class ChildListProvider extends ChildrenForce {

    @Override
    protected List<Object> children(LayoutNode node, LayoutContext ctx) {
        Reader r = resolveAttribute(ctx.getGraph().getGraph());
        if (r == null) return Collections.emptyList();
        List<Object> lst = (List<Object>) r.read(node.getRefNode());
        return lst == null ? Collections.emptyList() : lst;
    }

    protected abstract Reader resolveAttribute(Graph g);
}
