package app.layout2;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.layout.Graph;

/**
 * A layout implementation that places nodes side by side in a row, separated by the spacing.
 */
class SpacedLayout extends AbstractGraphCopier
{
    private double spacing;
    
    public double getSpacing() {
        return this.spacing;
    }
    
    public void setSpacing(final double spacing) {
        this.spacing = spacing;
    }
    
    public SpacedLayout() {
        super();
        this.spacing = 5.0d;
    }
    
    /**
     * Places the nodes in a row and then moves all of them to the height of the largest half extent.
     */
    @Override
    protected void prepare(final Graph graph) {
        // Nodes are laid left to right. x advances by half of a node's extent before its center
        // and again after it, plus the spacing. For example, halves 2 and 3 with spacing 5 give
        // centers at 2 and 12.
        double max = 0.0d;
        double x = 0.0d;
        NodeIterator it = graph.nodeIterator();
        while (it.hasMore()) {
            final Node2 node = it.current2();
            final double dist = GeometryUtil.distanceFromCenter(graph, node) * 0.5d;
            max = Math.max(max, dist);
            x += dist;
            graph.setCenter(node, x, 0.0d);
            it.advance();
            x += dist + this.spacing;
        }
        // Every node gets the largest half extent as its y, so the row's y-coordinate equals the
        // biggest half extent rather than zero.
        it = graph.nodeIterator();
        while (it.hasMore()) {
            final Node2 node = it.current2();
            graph.setCenter(node, graph.getCenterX(node), max);
            it.advance();
        }
    }
}
