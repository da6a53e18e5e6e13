/*
 * Rotates a node group so that its two connecting edges line up with their outside anchors.
 * prepare records the root's centre, and apply finds, for each edge of the pair, the end outside
 * the group. It measures the angle between the vector joining the inside ends and the vector
 * joining the anchors, then rotates the group about the target point by that angle.
 */
package app.layout2;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Vector2D;
import app.layout.Graph;

import java.util.HashSet;

class SpringConstraint extends AbstractConstraint {
    private final double spacing;
    private Point anchorBox;

    SpringConstraint(NodeList2 list, Graph g, double length, boolean track) {
        super(list, g);
        this.spacing = length;
        this.ready = track;
    }

    @Override
    AbstractGraphCopier createForce() {
        SpacedLayout f = new SpacedLayout();
        f.setSpacing(spacing);
        return f;
    }

    @Override
    public void prepare(NodeGroup group) {
        // Taken at prepare time, so apply uses the root's position from that moment as a fallback
        // anchor.
        anchorBox = graph.getCenter(root);
        super.prepare(group);
    } // end of prepare()


    @Override
    protected void apply(NodeGroup group, Point target) {
        if (pair == null) return;
        HashSet set = new HashSet(nodes);
        Edge edge0 = pair.first();
        // The anchor is the end not in the group; if the source is in the group it is the target,
        // otherwise the source.
        Node2 anchor0 = set.contains(edge0.getSource()) ? edge0.getTarget() : edge0.getSource();
        Edge edge1 = pair.last();
        Node2 anchor1 = set.contains(edge1.getSource()) ? edge1.getTarget() : edge1.getSource();
        // When both edges share one anchor, the vector between anchors would be zero, so the
        // recorded root centre stands in as the second point.
        boolean matching = anchor0 == anchor1;
        Vector2D base = GeometryUtil.fromPoints(graph.getCenter(anchor0), matching ? anchorBox : graph.getCenter(anchor1));
        Vector2D cand = GeometryUtil.fromPoints(graph.getCenter(edge0.otherEnd(anchor0)), matching ? anchorBox : graph.getCenter(edge1.otherEnd(anchor1)));
        double angle = Vector2D.angleBetween(cand, base);
        RotatedNode style = new RotatedNode();
        style.setAngle(angle);
        style.setPivot(target);
        style.layoutGraph(this);
    } // end of apply()


}
