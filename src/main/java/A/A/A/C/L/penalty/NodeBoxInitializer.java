/*
 * Places a box around every graph node into the search context when the search expands. It
 * attaches the objects related to a visited constraint under NODE_BOXES until that constraint is
 * finished.
 */
package A.A.A.C.L.penalty;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.SlotNode;
import app.layout.Graph;

class NodeBoxInitializer extends ExtensionBase {

    @Override
    public void onExpand(SearchContext context, LineLayout structure) {
        super.onExpand(context,structure);
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        Graph graph = context.getGraph();
        NodeIterator it =  graph.nodeIterator();
        while (it.hasNext()) {
            Node2 nd = it.node();
            NodeSize sz = boxOf(graph, nd);
            Point p = graph.getCenter(nd);
            // The box is centred on the node: a centre of (50, 40) and a size of 20 x 10 give (40,
            // 35, 20, 10).
            double x = p.getX() - sz.width * .5;
            double y = p.getY() - sz.height * .5;
            getContext().addWrapper(new Rect(x, y, sz.width, sz.height), nd);
            it.advance();
            if (buffers != null) {
                break;
            }
        }
    }

    @Override
    public void onVisit(Constraint n) {
        // Stored for the duration of the visit; onFinish removes it again.
        n.put(Accumulator.NODE_BOXES, getContext().getRelated(n));
    }

    @Override
    public void onFinish(Constraint n) {
        n.remove(Accumulator.NODE_BOXES);
    }

    /**
     * Returns the size of the box placed around the specified node, by default the node size.
     */
    protected NodeSize boxOf(Graph graph, Node2  p) {
        return graph.getSize(p);
    }

}
