/*
 * Builds one node's force vector from its edges: for each neighbour it adds the offset from this
 * node to that neighbour, scaled by a factor chosen by mode. Self-loops and neighbours closer than
 * 0.001 add nothing, and edge weights come from the context's layout graph.
 */
package app.layout2;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;

class RepulsionForce implements StepFactory {
    /**
     * 1 scales by inverse weight, 2 by distance over squared weight, and any other value goes
     * through MathUtil.power.
     */
    private int mode = 1;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public Vector2D create(LayoutNode side2, LayoutContext source, ForceAccumulator values) {
        Node2 node1 = side2.getRefNode();
        Vector2D listener1 = side2.getCenter();
        // Cleared first, so the result holds only this node's sum and not whatever the caller
        // passed in.
        values.reset();
        EdgeIterator edges = node1.edges();
        while (edges.hasNext()) {
            Edge edge = edges.currentEdge();
            Node2 other = edge.otherEnd(node1);
            // Self-loops are skipped: their offset would be zero.
            if (other != node1) {
                GraphView stats = source.getLayoutGraph();
                LayoutNode side21 = stats.getNode(other);
                double weight = stats.getEdge(edge).getValue();
                Vector2D listener2 = side21.getCenter();
                double dx = listener2.getX() - listener1.getX();
                double dy = listener2.getY() - listener1.getY();
                double dz = listener2.getZ() - listener1.getZ();
                double magnitude = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (magnitude < 0.001) {  // nodes are almost in the same spot
                    // The skip advances here because continue bypasses the advance at the loop's
                    // end; without it the loop would never move on.
                    edges.advance();
                    continue;
                }
                // A zero weight becomes 0.001 so the divisions below stay finite.
                weight = weight == 0 ? 0.001 : weight;
                double mult;
                // Mode 1 gives dx/w; mode 2 gives dx*d/w^2, so with d=2 and w=1 the term doubles;
                // other modes defer to MathUtil.power.
                switch (mode) {
                    case 1:
                        mult = 1 / weight;
                        break;
                    case 2:
                        mult = magnitude / (weight * weight);
                        break;
                    default:
                        mult = MathUtil.power(magnitude / weight, mode) / magnitude;
                        break;
                }
                values.add(dx * mult, dy * mult, dz * mult);
            }
            edges.advance();
        }  // end of while(edges.hasNext())
        return values;
    }
}
