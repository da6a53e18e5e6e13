/*
 * Constrains a node group by spacing. createForce supplies a row layouter with the given spacing,
 * and computeBounds reports the box around the group's nodes. apply checks how far the first route
 * segments of the constraint's two edges overlap that box, and runs a horizontal and/or vertical
 * Separation when the overlaps together exceed the box's size.
 */
package app.layout2;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.LineSegment;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.layout.Graph;
import app.layout.GraphUtils;

class SpacingConstraint extends AbstractConstraint {
    private final double spacing;

    SpacingConstraint(NodeList2 nodes, Graph graph, double spacing, boolean orderedNodes) {
        super(nodes, graph);
        this.spacing = spacing;
        // Whether the nodes arrive ordered is stored as the base class's ready flag.
        this.ready = orderedNodes;
    }

    @Override
    AbstractGraphCopier createForce() {
        RectangularLayouter e = new RectangularLayouter();
        e.rowLeft(spacing);
        return e;
    } // end of createForce()


    @Override
    protected Rect computeBounds() {
        Rectangle2 rect = GraphUtils.collectBounds(graph, nodes.iterator4(), new ElementSet().edges(), false);
        return new Rect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    } // end of bounds()

    @Override
    protected boolean isLocked() {
        return false;
    }


    @Override
    protected void apply(NodeGroup pair, Point target) {
        // Without an edge pair there is nothing to measure.
        if (this.pair == null) return;
        Rectangle2 bounds = GraphUtils.collectBounds(graph, nodes.iterator4(), new ElementSet().edges(), false);
        Edge edge1 = this.pair.first();
        NodeSize over1 = overlapOf(graph.getRoute(edge1).segmentAt(0), bounds);
        Edge edge2 = this.pair.last();
        NodeSize over2 = overlapOf(graph.getRoute(edge2).segmentAt(0), bounds);
        Separation sep = new Separation();
        // For example, a box 30 wide with overlaps of 20 and 15 gives 35 > 30, so a horizontal
        // separation runs. Both checks can fire in one call.
        if (over1.getWidth() + over2.getWidth() > bounds.getWidth()) {
            sep.setVertical(false);
            sep.layoutGraph(this);
        }

        if (over1.getHeight() + over2.getHeight() > bounds.getHeight()) {
            sep.setVertical(true);
            sep.layoutGraph(this);
        }
    } // end of apply()


    private static NodeSize overlapOf(LineSegment segment, Rectangle2 bounds) {
        // The segment's extent is clipped to the box on each axis; negative sizes mean no overlap
        // and are clamped to 0. For example, x from 10 to 50 against a box spanning 20..40 gives
        // dx 20 and dw 20.
        double dx = Math.max(Math.min(segment.getStart().getX(), segment.getEnd().getX()), bounds.getX());
        double dw = Math.min(Math.max(segment.getStart().getX(), segment.getEnd().getX()), bounds.getX() + bounds.getWidth()) - dx;
        double dy = Math.max(Math.min(segment.getStart().getY(), segment.getEnd().getY()), bounds.getY());
        double dh = Math.min(Math.max(segment.getStart().getY(), segment.getEnd().getY()), bounds.getY() + bounds.getHeight()) - dy;
        return new NodeSize(Math.max(0, dw), Math.max(0, dh));
    }
}
