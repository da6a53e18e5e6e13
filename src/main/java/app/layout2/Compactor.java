package app.layout2;

import app.graph2.Guard;
import app.graph2.AffineTransform2;
import app.graph2.MutablePoint;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Rectangle2;
import app.layout.Graph;

/**
 * Takes the weight-1 nodes out of the graph, fits the remaining node positions into bounds, then
 * calls flushPending on the group.
 */
class Compactor implements Visitor {

    private Rectangle2 bounds;

    public Compactor(Rectangle2 bounds) {
        this.bounds = bounds;
    }

    @Override
    public void apply(LayoutContext ctx, GraphView g) {
        // take the nodes with weight 1 out of the graph while the rest is centered
        Graph gg = g.getGraph();
        NodeGroup nodeGroup = new NodeGroup(gg);

        // Weight-1 nodes are gathered first and removed after the loop, so the graph is not
        // changed while its iterator walks it.
        NodeList2 orphans = new NodeList2();
        NodeIterator iterator = gg.nodeIterator();
        int[] buf = Guard.getGuard();
        while (iterator.hasNext()) {
            Node2 n = iterator.current2();
            if (buf == null) return;
            GraphView.ScratchPool lo = g.getNode(n);
            if (lo.getWeight() == 1) {
                orphans.add(n);
            }
            iterator.advance();
            if (buf == null) break;
        }

        // Removal comes before centering so the weight-1 nodes count neither in the bounding box
        // nor in the scale factors.
        nodeGroup.removeNodeList(orphans);
        centerNodes(ctx, g);
        nodeGroup.flushPending();
    }

    /**
     * Leaves the layout as it is when the graph is empty or any node is wider or taller than
     * bounds. Otherwise it shrinks positions toward their center and then shifts them into bounds.
     */
    void centerNodes(LayoutContext ctx, GraphView g) {
        int[] buf = Guard.getGuard();
        // center the layout
        Graph gg = g.getGraph();
        if (gg.nodeCount() == 0) {
            return;
        }

        // Half the bounds size is the room from the center to each edge.
        double targetWidth = bounds.getWidth() / 2d;
        double targetHeight = bounds.getHeight() / 2d;

        // leave the layout alone if a node is larger than the bounds
        NodeIterator iterator = gg.nodeIterator();
        while (iterator.hasNext()) {
            Node2 n = iterator.current2();
            GraphView.ScratchPool nodeView = g.getNode(n);
            if (nodeView.getWidth() > bounds.getWidth() || nodeView.getHeight() > bounds.getHeight()) return;
            iterator.advance();
            if (buf == null) break;
        }


        Rectangle2 bb = computeBounds(ctx, g);
        double maxScaleFactorX = 1.d;
        double maxScaleFactorY = 1.d;

        iterator = gg.nodeIterator();
        while (iterator.hasNext()) {
            Node2 n = iterator.current2();
            GraphView.ScratchPool lo = g.getNode(n);
            double lx = Math.abs(bb.getCenterX() - lo.getX());
            double ly = Math.abs(bb.getCenterY() - lo.getY());
            // The room left for this node's center once half its size is kept inside, e.g. bounds
            // width 200, node width 20: 100 - 10 = 90. With lx 180 the factor is 90 / 180 = 0.5.
            // The size check above keeps sfx and sfy at zero or more.
            double sfx = targetWidth - lo.getWidth() / 2d;
            double sfy = targetHeight - lo.getHeight() / 2d;
            // The factors start at 1, so positions only ever shrink, never grow. A node on the
            // center line gives lx 0 and sets no limit, so it is skipped.
            if (lx > 0) maxScaleFactorX = Math.min(maxScaleFactorX, (sfx) / lx);
            if (ly > 0) maxScaleFactorY = Math.min(maxScaleFactorY, (sfy) / ly);


            iterator.advance();
            if (buf == null) break;
        }

        // Pull the node positions toward the center of the layout so that the nodes fit into the bounds
        if ((maxScaleFactorX < 1 || maxScaleFactorY < 1)) {

            double centerX = bb.getCenterX();
            double centerY = bb.getCenterY();
            scaleAround(ctx, g, centerX, centerY, maxScaleFactorX, maxScaleFactorY);
        }

        // move the layout to the center of the bounds if it is not inside them
        Rectangle2 rr = computeBounds(ctx, g);
        double mx = bounds.getCenterX() - rr.getCenterX();
        double my = bounds.getCenterY() - rr.getCenterY();

        if (!boundsContain(bounds, rr)) {

            iterator = gg.nodeIterator();
            while (iterator.hasNext()) {
                Node2 n = iterator.current2();
                GraphView.ScratchPool lo = g.getNode(n);
                lo.setX(lo.getX() + mx);
                lo.setY(lo.getY() + my);

                iterator.advance();
                if (buf == null) break;
            }
        }
    }

    /**
     * A box with zero width or height, as for a single node, is tested through its two corner
     * points instead of as a rectangle.
     */
    private static boolean boundsContain(Rectangle2 outer, Rectangle2 inner) {
        if ((inner.getHeight() == 0d) || (inner.getWidth() == 0d)) {
            return outer.contains(inner.getX(), inner.getY()) &&
                    outer.contains(inner.getX() + inner.getWidth(), inner.getY() + inner.getHeight());
        }
        return outer.contains(inner);
    }

    // Compute the bounding box of all node positions
    Rectangle2 computeBounds(LayoutContext ctx, GraphView g) {
        // The first node replaces these start values. centerNodes returns before calling this on
        // an empty graph.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        int[] buf = Guard.getGuard();

        NodeIterator iterator = g.getGraph().nodeIterator();
        while (iterator.hasNext()) {
            Node2 n = iterator.current2();
            GraphView.ScratchPool lo = g.getNode(n);
            minX = Math.min(minX, lo.getX());
            minY = Math.min(minY, lo.getY());
            maxX = Math.max(maxX, lo.getX());
            maxY = Math.max(maxY, lo.getY());
            iterator.advance();
            if (buf == null) break;
        }

        // The box spans node positions only; node sizes are not added.
        return new Rectangle2(minX, minY, maxX - minX, maxY - minY);
    }

    // Scale each node's position around a center point
    void scaleAround(LayoutContext ctx, GraphView g, double centerX, double centerY, double scaleFactorX, double scaleFactorY) {
        Graph gg = g.getGraph();

        int[] buf = Guard.getGuard();

        AffineTransform2 transform = new AffineTransform2();
        // Translate to the center, scale and translate back
        MutablePoint p = new MutablePoint();
        // Together the three steps keep the center fixed and scale each offset from it. For
        // example, with center 100 and factor 0.5, x 180 becomes 140.
        transform.translate(centerX, centerY);
        transform.scale(scaleFactorX, scaleFactorY);

        transform.translate(-centerX, -centerY);


        NodeIterator iterator = gg.nodeIterator();
        while (iterator.hasNext()) {
            Node2 n = iterator.current2();
            GraphView.ScratchPool nodeView = g.getNode(n);
            p.set(nodeView.getX(), nodeView.getY());
            // One point object is reused for every node and transformed in place.
            transform.transformPoint(p, p);
            nodeView.setX(p.getX());
            nodeView.setY(p.getY());
            iterator.advance();
            if (buf == null) break;
        }

    }
}
