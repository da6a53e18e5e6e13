/*
 * Stacks a node's edge-route label boxes into sectors and writes each route's placement from them.
 * A subclass supplies computeSectors, which must return one shape per route in the order getLabels
 * gives the routes. placeNode pairs sectors and routes by index and asks each route's label placer
 * for a value built from the sector and the node's bounds. placeGraphNodes and placeAllNodes run
 * placeNode over a node list or over every node of the layout context, and computeBounds merges
 * the sectors into one box.
 */
package app.graph;

import app.layout.EdgeRoute;
import app.layout.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Shape2;

abstract class AbstractRingLayouter {
    private double spacing;
    private Graph layoutContext;
    private static final boolean debugFlag = false;

    AbstractRingLayouter(Graph gp, double spacing) {
        layoutContext = gp;
        this.spacing = spacing;
    }

    double getSpacing() {
        return spacing;
    }

    Graph getLayoutContext() {
        return layoutContext;
    }

    boolean isFullCircle() {
        return false;
    }

    /**
     * Returns the maximum width of the shapes of the node's routes.
     */
    double maxRadius(Node2 node) {
        EdgeRoute[] r = getLayoutContext().getLabels((Object) node);
        double rm = 0;
        for (int i = 0; i < r.length; i++) {
            Shape2 s = r[i].getBox();
            rm = Math.max(rm, s.getWidth());
        }
        return rm;
    }

    /**
     * Returns the summed height of the shapes of the node's routes,
     * including the spacing between them.
     */
    double totalWidth(Node2 node) {
        Shape2 s;
        double result = 0;
        EdgeRoute[] r = getLayoutContext().getLabels((Object) node);
        for (int i = 0; i < r.length; i++) {
            s = r[i].getBox();
            if (i > 0) {
                // Spacing goes only between neighbours: heights 10, 20 and 30 with spacing 5 give
                // 10+5+20+5+30 = 70, and no routes give 0.
                result += spacing;
            }
            result += s.getHeight();
        }

        return result;
    }

    /**
     * Computes one shape for each route of the given node.
     */
    abstract Shape2[] computeSectors(Node2 node);

    /**
     * Places the routes of the specified node into the computed sectors.
     */
    void placeNode(Node2 node) {
        // compute sectors
        Shape2[] sectors = computeSectors(node);

        // place each route of the specified node in its sector
        EdgeRoute[] routes = layoutContext.getLabels((Object) node);
        for (int i = 0; i < routes.length; i++) {
            EdgeRoute r = routes[i];
            // Sectors are matched to routes by index, so computeSectors must return at least as
            // many shapes as getLabels gives routes, in the same order.
            Shape2 s = sectors[i];
            r.setValue(r.getLabelPlacer().createValue(s, layoutContext.getBounds((Object) node)));
        }
    }

    void placeGraphNodes(NodeList2 nodes) {
        for (NodeIterator i = nodes.nodes(); i.valid(); i.next()) {
            Node2 node = i.node();
            placeNode(node);
        }
    }

    void placeAllNodes() {
        for (NodeIterator i = layoutContext.nodes(); i.valid(); i.next()) {
            Node2 node = i.node();
            placeNode(node);
        }
    }

    Shape2 computeBounds(Node2 node) {

        Shape2[] sectors = computeSectors(node);

        // A node without sectors gets null here rather than an inverted box.
        if (sectors.length == 0) {
            return null;
        }

        double xmin = Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        // The maximums start at negated MAX_VALUE, not MIN_VALUE, because MIN_VALUE is the
        // smallest positive double and would lose to negative coordinates.
        double xmax = -Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        double x1 = sectors[0].getUpX();
        double x2 = sectors[0].getUpY();

        // Union of the sector rectangles: sectors anchored at (0,0) sized 10x5 and at (2,-4) sized
        // 6x3 give anchor (0,-4) and size 10x9, and the result carries the first sector's up
        // vector.
        for (int i = 0; i < sectors.length; i++) {
            xmin = Math.min(xmin, sectors[i].getAnchorX());
            ymin = Math.min(ymin, sectors[i].getAnchorY());
            xmax = Math.max(xmax, sectors[i].getAnchorX() + sectors[i].getWidth());
            ymax = Math.max(ymax, sectors[i].getAnchorY() + sectors[i].getHeight());
        }

        return new Shape2(xmin, ymin, xmax - xmin, ymax - ymin, x1, x2);
    }
}
