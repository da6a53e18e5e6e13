package layout.routing;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Sorting;
import app.layout.Graph;
import app.layout.NodeBounds;

import javax.annotation.Nonnull;

/**
 * Layers the nodes from the sketch: nodes whose vertical extents overlap share a layer, and a node
 * whose extent lies below all extents seen so far opens the next layer. The extent of a node is
 * its height times the damping plus the offset on both sides, kept between the lower and the
 * upper limit, centred on the node.
 */
public class TreeLayout implements EdgeVisitor {

    private final double lowerLimit = 0.0;
    private final double upperLimit = Double.MAX_VALUE;
    private double offset;
    private final double damping = 1.0;

    public double getLowerLimit() {
        return lowerLimit;
    }

    public double getUpperLimit() {
        return upperLimit;
    }

    public double getOffset() {
        return offset;
    }

    /**
     * Sets the length added to a node's extent on both sides (0 by default).
     */
    public void setOffset(double offset) {
        this.offset = offset;
    }

    public double getDamping() {
        return damping;
    }

    private double extent(NodeBounds bounds) {
        // The extent is clamped to [lowerLimit, upperLimit]. With height 30, damping 1 and offset
        // 5 it is 30 + 10 = 40.
        return Math.max(lowerLimit, Math.min(upperLimit, bounds.getHeight() * damping + 2 * offset));
    }

    private double top(Graph graph, Node2 node) {
        final NodeBounds bounds = graph.getNodeBounds(node);
        // This centres the extent on the node. With y 100, height 30 and extent 40 the top is 100
        // + 0.5 * (30 - 40) = 95 and the bottom is 135.
        return bounds.getY() + 0.5 * (bounds.getHeight() - extent(bounds));
    }

    private double bottom(Graph graph, Node2 node) {
        final NodeBounds bounds = graph.getNodeBounds(node);
        return bounds.getY() + 0.5 * (bounds.getHeight() + extent(bounds));
    }

    @Override
    public void visit(@Nonnull Graph graph, @Nonnull EdgeSection layers, @Nonnull Lookup lookup) {
        final Node2[] nodes = new Node2[graph.nodeCount()];
        int count = 0;
        for (NodeIterator it = graph.nodes(); it.hasMore(); it.advance()) {
            nodes[count++] = it.current2();
        }
        // An empty graph adds no layer at all.
        if (count == 0) {
            return;
        }
        final double[] tops = new double[count];
        for (int i = 0; i < count; i++) {
            // Node indices must run from 0 to count - 1, or this write falls outside tops.
            tops[nodes[i].getIndex()] = top(graph, nodes[i]);
        }
        Sorting.sortArrayWith(nodes, (first, second) ->
                Sorting.compareDoubles(tops[((Node2) first).getIndex()], tops[((Node2) second).getIndex()]));
        int layer = 0;
        // upper is the lowest bottom of any node in the current layer, so a node opens a new layer
        // only below all of them.
        double upper = bottom(graph, nodes[0]);
        // The topmost node always opens layer 0.
        layers.addNode(LayoutKey.NORMAL, 0).addNode(nodes[0]);
        for (int i = 1; i < count; i++) {
            // Touching extents count as overlapping and stay in the same layer.
            if (tops[nodes[i].getIndex()] > upper) {
                layer++;
                layers.addNode(LayoutKey.NORMAL, layer);
                upper = bottom(graph, nodes[i]);
            } else {
                upper = Math.max(upper, bottom(graph, nodes[i]));
            }
            layers.getNode(layer).addNode(nodes[i]);
        }
    }
}
