package app.layout2;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Vector2D;
import app.layout.Graph;

import java.util.HashSet;

/**
 * Spring constraint between a node list and the rest of the graph; each pair of edges leaving the
 * list yields a NodeStyle whose angle aligns the two edges.
 */
class SpringConstraint extends AbstractConstraint {
    private final double spacing;
    private Point anchorBox;

    SpringConstraint(NodeList2 list, Graph g, double length, boolean track) {
        super(list, g);
        this.spacing = length;
        this.ordered = track;
    }

    @Override
    Force createForce() {
        SpringForce f = new SpringForce();
        f.setSpacing(spacing);
        return f;
    }

    @Override
    public void prepare(NodeGroup group) {
        // The anchor position is captured before super.prepare runs, so apply sees the position
        // from the start of this round.
        anchorBox = graph.getPosition(anchor);
        super.prepare(group);
    } // end of prepare()


    @Override
    protected void apply(NodeGroup group, Point target) {
        if (pair == null) return;
        HashSet set = new HashSet(nodes);
        Edge edge0 = pair.first();
        // The anchor of an edge is its end outside the node list; if the source is inside the
        // list, the target is the anchor.
        Node2 anchor0 = set.contains(edge0.getSource()) ? edge0.getTarget() : edge0.getSource();
        Edge edge1 = pair.second();
        Node2 anchor1 = set.contains(edge1.getSource()) ? edge1.getTarget() : edge1.getSource();
        // When both edges share one anchor, the cached anchorBox stands in for the second
        // endpoint, so neither vector degenerates to zero length.
        boolean matching = anchor0 == anchor1;
        Vector2D base = VectorUtils.between(graph.getPosition(anchor0), matching ? anchorBox : graph.getPosition(anchor1));
        Vector2D cand = VectorUtils.between(graph.getPosition(edge0.otherEnd(anchor0)), matching ? anchorBox : graph.getPosition(edge1.otherEnd(anchor1)));
        double angle = Vector2D.angleBetween(cand, base);
        NodeStyle style = new NodeStyle();
        style.setAngle(angle);
        style.setPosition(target);
        style.attachTo(this);
    } // end of apply()


}
