/*
 * Arranges a graph's nodes evenly on a circle around the bounds point. layout picks a radius (the
 * farthest node from the centre, or a fixed base radius), builds candidate points on a circle of
 * that radius plus offset, and gives each candidate in turn the cheapest unplaced node by distance
 * with an angle penalty. Placed nodes are moved to their candidates, sorted into order around the
 * circle by OffsetComparator, and respaced at equal angles on finalRadius, starting from the first
 * node's angle. costModel keeps that order, and listener, when set, marks each placed node.
 */
package app.layout2;

import app.graph2.CachedState;
import app.graph2.Cursor2;
import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.layout.Graph;
import app.layout.Layouter;

import java.util.Comparator;

import javax.annotation.Nonnull;

class CircularLayout implements Layouter {
    /**
     * When set, each node is marked true here as soon as a candidate point claims it.
     */
    private NodeMap listener;

    private Point bounds;
    boolean autoRadius = true;
    /**
     * Read after candidate assignment; when true, layout writes no node positions at all.
     */
    boolean finished = false;
    /**
     * Widens only the candidate circle; the final ring uses finalRadius without it.
     */
    double offset = 0;
    private double baseRadius;
    /**
     * Rebuilt on every layout call: nodes in the order candidates claimed them, later re-sorted
     * into ring order.
     */
    private NodeList2 costModel;
    double finalRadius;
    /**
     * Returned when the cosine is exactly zero, i.e. the node sits at a right angle to the centre
     * as seen from the candidate.
     */
    private static final double INFINITE_COST = 65537.0;

    public Point getBounds() {
        return bounds;
    }

    public void setBounds(Point bounds) {
        this.bounds = bounds;
    }

    boolean isAutoRadius() {
        return autoRadius;
    }

    void setAutoRadius(boolean auto) {
        this.autoRadius = auto;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    void setBaseRadius(double baseRadius) {
        this.baseRadius = baseRadius;
    }

    public NodeList2 getCostModel() {
        return costModel;
    }

    public double getFinalRadius() {
        return finalRadius;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setListener(NodeMap listener) {
        this.listener = listener;
    }

    /**
     * The first point is at angle 0. Each level i (1, 2, 4, ... while i < 2n) then adds the odd
     * multiples of PI/i, filling gaps between earlier points. For 3 nodes: 0, PI, PI/2, 3PI/2,
     * then the four odd quarter-steps PI/4..7PI/4, stopping before i = 8. That makes 8 points, and
     * an empty graph yields only the point at 0.
     */
    private Guard candidatePoints(Graph g, double radius, double offsetX, double offsetY) {
        Guard positions = new Guard();
        positions.add(pointOnCircle(offsetX, offsetY, radius, 0, 0));
        Node2[] nodes = g.getNodeArray();
        for (int i = 1; i < 2 * nodes.length; i *= 2) {
            for (int j = 1; j < 2 * i; j += 2) {
                positions.add(pointOnCircle(offsetX, offsetY, radius, j, i));
            }
        }
        return positions;
    }  // end of candidatePoints()


    /**
     * Distance scaled by 1 + (4/(100c))^8, which matters only near c = 0. For c = 0.5 the factor
     * is about 1 + 1.7e-9, for c = 0.04 it is 2, and for c = 0.02 it is 257. Zero distance returns
     * 0 before the angle is looked at.
     */
    double penalizedCost(double x1, double y1, double x2, double y2, double cTheta) {
        double cost = Point.distance(x1, y1, x2, y2);
        if (cost == 0) return 0;
        if (cTheta == 0) return INFINITE_COST;
        if (cTheta == 1 || cTheta == -1) {
            return cost;
        }
        cost = cost * (1 + Math.pow(4 / (cTheta * 100), 8));
        return cost;
    }  // end of penalizedCost()


    /**
     * Cosine of the angle at (x0, y0) between the rays to the two other points: their dot product
     * over the product of their lengths.
     */
    private double cosineAngle(double x0, double y0, double x1, double y1, double x2, double y2) {
        double ux = x1 - x0;
        double uy = y1 - y0;
        double vx = x2 - x0;
        double vy = y2 - y0;
        double numerator = ux * vx + uy * vy;
        double u = Math.sqrt(ux * ux + uy * uy);
        double v = Math.sqrt(vx * vx + vy * vy);
        return numerator / (u * v);
    }


    /**
     * Skips nodes already marked in ignore and keeps the lowest cost seen. The angle is measured
     * at the candidate, between the node and the circle centre. Ties keep the earlier node because
     * the comparison is strict. Returns null once every node is marked.
     */
    private Node2 pickBest(Point pos, Graph g, Node2[] targets, NodeMap ignore, double offsetX,
            double offsetY) {
        Node2 best = null;
        double bestCost = Double.MAX_VALUE;
        for (int i = 0; i < targets.length; i++) {
            Node2 n = targets[i];
            if (ignore.readBoolean(n)) continue;
            double x = g.getX(n);
            double y = g.getY(n);
            double cos = cosineAngle(pos.x, pos.y, x, y, offsetX, offsetY);
            double cost = penalizedCost(pos.x, pos.y, x, y, cos);
            if (cost < bestCost) {
                bestCost = cost;
                best = n;
            }
        }
        return best;
    }


    private double edgeCost(Graph g, Node2 node, Point pos) {
        double graphX = g.getX(node);
        double graphY = g.getY(node);
        return pos.distanceTo(graphX, graphY);
    }  // end of edgeCost()


    /**
     * Visits each unordered pair once (j starts after i) and returns half the largest
     * centre-to-centre distance.
     */
    private double maxPairCost(Graph g) {
        double maxCost = 0;
        Node2[] targets = g.getNodeArray();
        for (int i = 0; i < targets.length; i++) {
            Node2 node1 = targets[i];
            Point pos1 = g.getCenter(node1);
            for (int j = i + 1; j < targets.length; j++) {
                Node2 node2 = targets[j];
                double cost = edgeCost(g, node2, pos1);
                maxCost = Math.max(maxCost, cost);
            }
        }
        return maxCost / 2;
    }   // end of maxPairCost()


    /**
     * Calculates max cost using largest distance between position in the map and some other point.
     */
    private double maxNodeCost(Graph g, double centerX, double centerY) {
        // Starts from 0, so an empty graph gives a radius of 0.
        double result = 0;
        NodeIterator iter = g.nodeIterator();
        while (iter.hasNext()) {
            Node2 node = iter.node();
            Point pos = g.getCenter(node);
            result = Math.max(result, pos.distanceTo(centerX, centerY));
            iter.advance();
        }
        return result;
    }


    @Override
    public void layout(@Nonnull Graph map) {
        final double offsetX = bounds.getX();
        final double offsetY = bounds.getY();
        // An auto radius reaches the farthest node centre, so no node starts outside the ring.
        finalRadius = autoRadius ? maxNodeCost(map, offsetX, offsetY) : baseRadius;
        Guard candidates = candidatePoints(map, finalRadius + offset, offsetX, offsetY);
        NodeMap selected = map.createNodeMap();
        NodeMap tempState = map.createNodeMap();
        Node2[] nodes = map.getNodeArray();
        int count = 0;
        costModel = new NodeList2();
        boolean fail = false;
        CachedState state = CachedState.of(map);
        Cursor2 cursor = candidates.cursor();
        // Candidates are consumed in generation order, so the coarsely spread early points claim
        // nodes first. Each node is claimed at most once, so later candidates find nothing.
        for (; cursor.hasNext() && !fail; cursor.advance()) {
            state.check();
            if (count > nodes.length) break;
            Point position = (Point)cursor.current();
            Node2 target = pickBest(position, map, nodes, selected, offsetX, offsetY);
            // pickBest already skips selected nodes, so this test effectively filters the null
            // returned once every node has a point.
            if (target != null && !selected.readBoolean(target)) {
                tempState.put(target, position);
                costModel.add(target);
                if (listener != null) {
                    listener.put(target, true);
                }
                count++;
                selected.put(target, true);
            }
        }
        fail = finished;
        if (!fail && nodes.length > 0) {  // move nodes to their chosen candidate points
            // Nodes are first moved to their candidate points; the ring step below reads the first
            // node's centre back to get its starting angle.
            NodeIterator iter = map.nodeIterator();
            while (iter.hasNext()) {
                Node2 node = iter.node();
                Point p = (Point)tempState.get(node);
                if (p != null) {
                    map.setCenter(node, p);
                }
                iter.advance();
            }
            // The reference point is the leftmost point of the candidate circle, so the comparator
            // orders nodes as one walk around the circle starting there.
            costModel.sort(new OffsetComparator(tempState, offsetX - (finalRadius + offset), offsetY));  // assign real node coordinates
            Node2 start = costModel.first();
            NodeIterator nodesIter = costModel.nodes();
            // Angle of the first sorted node around the centre; the rest follow at 360/n degrees,
            // e.g. 90 degrees apart for 4 placed nodes.
            double angle = Math.atan2(map.getCenterY(start) - offsetY, map.getCenterX(start) - offsetX);
            double angleDelta = Geometry.toRadians(360.0 / nodesIter.size());
            nodesIter.toFirst();
            while (nodesIter.hasNext()) {
                // The final coordinates sit around the bounds point.
                double x = offsetX + Math.cos(angle) * finalRadius;
                double y = offsetY + Math.sin(angle) * finalRadius;
                map.setCenter(nodesIter.node(), x, y);
                angle += angleDelta;
                nodesIter.advance();
            }
        }
        // Both temporary maps are released once positions are written, on every path through
        // layout.
        map.disposeNodeMap(tempState);
        map.disposeNodeMap(selected);
    }


    private Point pointOnCircle(double centerX, double centerY, double radius, int sequence, int level) {
        // Sequence 0 maps to angle 0 without dividing by level; otherwise the angle is
        // PI*sequence/level, e.g. 3 and 4 give 3PI/4.
        double theta = sequence == 0 ? 0 : (Math.PI * sequence) / level;
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        return new Point(centerX + cos * radius, centerY + sin * radius);
    }


    /**
     * Nodes at or below the reference y come first, nearest to the reference point first. Nodes
     * above it come after, farthest first. Since chord length grows steadily along each half
     * circle, this traces the circle in one direction.
     */
    private static class OffsetComparator implements Comparator<Object> {
        private NodeMap map;
        private final double dx;
        private final double dy;

        public OffsetComparator(NodeMap map, double dx, double dy) {
            this.map = map;
            this.dx = dx;
            this.dy = dy;
        }

        private Point positionOf(Object o) {
            return (Point)map.get(o);
        }


        @Override
        public int compare(Object o1, Object o2) {
            Point t1 = positionOf(o1);
            Point t2 = positionOf(o2);
            int result = 0;
            if (t1.y <= dy && t2.y > dy) {
                result = -1;
            } else if (t1.y > dy && t2.y <= dy) {
                result = 1;
            } else {
                double dist1 = Point.distance(t1.x, t1.y, dx, dy);
                double dist2 = Point.distance(t2.x, t2.y, dx, dy);
                if (t1.y > dy && t2.y > dy) {
                    result = dist1 > dist2 ? -1 : dist1 < dist2 ? 1 : 0;
                } else {
                    result = dist1 > dist2 ? 1 : dist1 < dist2 ? -1 : 0;
                }
            }
            return result;
        }
    }

    /**
     * Gives layout a bounds point to read before setBounds is ever called.
     */
    public CircularLayout() {
        bounds = new Point();
    }
}
