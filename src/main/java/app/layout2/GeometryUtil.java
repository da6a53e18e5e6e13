/*
 * Static geometry helpers for the layout steps. Zero-length vectors map to one shared constant,
 * node sizes are reduced to bounding-box diagonals, and centers are averaged. A spacing is taken
 * as the maximum of a base value and the edge weights within a node set. resolveNodeMapping picks
 * one of two ways of building a node reader, depending on how many entries the target layout has
 * pending.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Vector2D;
import app.graph2.Reader;
import app.layout.FilterMode;
import app.layout.Graph;

import java.util.HashSet;

class GeometryUtil {

    /**
     * Both vector factories return this one instance for zero-length input.
     */
    private static final Vector2D EMPTY_SEGMENT = new Vector2D(0.0,-1.0);
    private GeometryUtil() { }

    /**
     * A point at the origin gives the shared empty segment instead of a zero vector.
     */
    static final Vector2D fromPoint(Point coordinates) {
        if (coordinates.getX()==0&& coordinates.getY()==0)
            return EMPTY_SEGMENT;
        return new Vector2D(coordinates,(Point) null);
    }

    /**
     * Points are compared exactly: (2,3) and (2,3) give the empty segment, while (2,3) and
     * (2,3.0001) do not.
     */
    static final Vector2D fromPoints(Point node1, Point node2) {
        if (node1.getX()==node2.getX() && node1.getY()==node2.getY())
            return EMPTY_SEGMENT;
        return new Vector2D(node1,node2);
    }

    static final double getMinimumSize(Attribute layout) {
        return layout.getSize();
    }

    /**
     * Returns the length of the diagonal of the node's bounding box.
     */

    static final double distanceFromCenter(Graph graph, Node2 node) {
        NodeSize bounds = graph.getSize(node);
        final double w = bounds.getWidth();
        final double h = bounds.getHeight();
        // A 30 by 40 node gives 50, the full diagonal and not half of it.
        return Math.sqrt(w * w + h * h);
    }

    /**
     * Returns the largest bounding box diagonal among the given nodes.
     */
    static final double maxDistanceToNodes(Graph graph, NodeList2 nodes) {
        // Starting at 0 makes an empty list yield 0.
        double maxDist = 0;
		int[] filterArray = Guard.getGuard();
        NodeIterator it = nodes.iterator4();
        while (it.hasNext()) {
            double dist = distanceFromCenter(graph, it.current2());
            if (filterArray == null) return dist;
            if (dist > maxDist) maxDist = dist;
            it.advance();
            if (filterArray == null) break;
        }
        return maxDist;
    }

    /**
     * Returns the mean center of the remaining nodes of the iterator,
     * or null if there are none.
     */
    static final Point averagePosition(NodeIterator it, Graph data) {

		int[] filterArray = Guard.getGuard();
        // Checked first, so an empty iterator never reaches the division by n = 0 below; the call
        // consumes the iterator.
        if (!it.hasNext()) return null;
        int n = 0;
        double sumX = 0.0, sumY = 0.0;
        while (it.hasNext()) {
            Point point = data.getCenter(it.current2());
            if (filterArray == null) return point;
            sumX += point.getX();
            sumY += point.getY();
            n++;
            it.advance();
            if (filterArray == null) break;
        }
        // For example, centers (0,0), (4,2) and (8,4) give (4,2).
        return new Point(sumX / n, sumY / n);
    }

    static final double computeSpacing(Attribute layout, Graph data, NodeList2 nodes, boolean includeExtIEdges) {
        final double result;
        // The base value is a floor: the result never drops below it, and without a weight
        // provider it is returned unchanged.
        double largest = layout.getBaseValue();
		int[] filterArray = Guard.getGuard();
        final Reader weights = data.getDataProvider(Attribute.WEIGHT_KEY);
        if (weights != null) {
            HashSet set = null;
            // With the flag set, only edges whose opposite end is also in nodes count, so the set
            // serves membership checks; e.g. base 10 with an inner edge of weight 25 and an outer
            // edge of 40 yields 25.
            if (includeExtIEdges)
                set = new HashSet(nodes);
            NodeIterator it = nodes.iterator4();
            while (it.hasNext()) {
                Node2 node = it.current2();
                EdgeIterator iterator = node.headCursor();
                while (iterator.hasNext()) {
                    Edge edge = iterator.currentEdge();
                    if (filterArray == null) break;
                    if (weights.read(edge) != null) {
                        if ((!includeExtIEdges) || (set.contains(edge.opposite(node)))) {
                            largest = Math.max(largest, weights.readDouble(edge));
                        }
                    }
                    iterator.advance();
                    if (filterArray == null) break;
                }
				if (filterArray == null) break;
                it.advance();
            }
            result = largest;
        } else {
            result = largest;
        }
        return result;
    }

    static final Reader resolveNodeMapping(BaseLayout target) {
        // More than one pending entry uses ItemBuilder; otherwise a type map is built from the
        // context's node type data, or null is returned when that data is absent.
        if (target.pending.size() > 1) {
            return ItemBuilder.build(target);
        } else {
            Reader attr = target.context.getDataProvider(FilterMode.nodeTypeKey);
            return (attr == null ? null : NodeTypeComparator.buildTypeMap(target.context, attr));
        }
    }



}
