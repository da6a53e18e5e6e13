package app.graph;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Geometry;
import app.graph2.TypeKey2;
import app.graph2.Vector2D;
import app.layout.Dimensions;
import app.layout.Graph;
import app.layout.Keys;
import app.layout.Layouter;
import app.layout.LayoutFlags;
import app.layout.PointList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * An abstract class that provides functionality for bundling an arborescence to edges of a graph.
 * It also provide methods for edge routing with polylines, splines and beziers.
 */
abstract class EdgeBundler implements app.layout.Layouter {

    /** Constant for walking to the right neighbor of a node. */
    protected static final byte MODE_START = 0;
    /** Constant for walking to the parent neighbor of a node. */
    protected static final byte MODE_END = 1;
    /** Constant for walking to the first child of a node. */
    protected static final byte MODE_BOTH = 2;

    /** Maps each node to its links. */
    protected NodeMap graph;
    /** The root graph on which the bundler operates. */
    protected Graph context;
    /** The layout configuration. */
    protected Keys layoutConfig;

    /** Key for bundle layout calculations. */
    static final TypeKey2<Keys> BUNDLE_LAYOUT_KEY = new TypeKey2<>(Keys.class, EdgeBundler.class, "BundleLayout","EdgeBundlingDpKey"); //$NON-NLS-1$

    /**
     * Determine whether the given edge should be contained in a bundle. In this function we check
     * whether its target is a leaf.
     * @param edge The edge of the graph.
     * @return <code>true</code> if the edge should be bundled
     */
    protected boolean isBundled(Edge edge) {
        return isLeaf(edge.getTarget());
    }

    /**
     * Determine if a vertex has links of the leaf kind.
     * @param node The vertex of the graph.
     * @return <code>true</code> if the vertex is a leaf, <code>false</code> otherwise
     */
    protected boolean isLeaf(Node2 node){
        return (getLinks(node) != null) && (getLinks(node).getKind() == NodeLinks.LEAF_KIND);
    }

    /**
     * Find common node between nodes u and v given the specified walking direction (mode).
     * If the mode is MODE_START, the chain of u follows the right neighbors and the chain of v
     * follows the parents; a node of the first chain is also common if its down node lies on the
     * second chain. Otherwise both chains follow the first children.
     * @param u The first vertex the we search from.
     * @param v The second vertex that is searched.
     * @param mode The walking mode.
     * @return The node that is common between the node u and v. In case nothing was found
     * <code>null</code> is returned.
     */
    protected Node2 findCommonNode(Node2 u, Node2 v, byte mode) {
        Node2 retval = null;
        NodeList2 chain1;
        NodeList2 chain2;
        if (mode == MODE_START) {
            chain1 = walkChain(u, MODE_START);
            chain2 = walkChain(v, MODE_END);
        }
        else {
            chain1 = walkChain(u, MODE_BOTH);
            chain2 = walkChain(v, MODE_BOTH);
        }

        // The hash set gives constant-time membership tests while the first chain is scanned in
        // walk order, so the first match found is the one nearest to u.
        HashSet set2 = new HashSet(chain2);
        // A chain of size one means the start node has no neighbour in that direction, and the
        // start node itself is returned without any search.
        if (chain1.size() == 1) {
            retval = u;
        }
        else if (chain2.size() == 1) {
            retval = v;
        }
        else{
            // The scan runs in chain order and stops at the first hit. With no hit the result
            // stays null.
            for(Node2 node : (Iterable<Node2>) (Iterable) chain1) {
                if (mode == MODE_START) {
                    // In start mode a node also counts as common when its down node lies on the
                    // second chain. Every node of the first chain must have links in the map, or
                    // this call fails.
                    if(set2.contains(getLinks(node).getDownNode()) || set2.contains(node)) {
                        retval = node;
                        break;
                    }
                }
                else {
                    if(set2.contains(node)) {
                        retval = node;
                        break;
                    }
                }
            }
        }
        return retval;
    }

    /**
	 * Initilaze the node list of the node map.
	 */
    protected void initNodes() {
        // Every node starts out as an inner node. Leaf kinds and the link fields are assigned
        // after this, so running it again resets all links.
        NodeIterator iter = context.nodes();
        while(iter.hasNext()) {
            NodeLinks links = new NodeLinks(NodeLinks.INNER_KIND);
            graph.put(iter.node(), links);
            iter.next();
        }
    }

    /**
	 * Take a node and walk either starting from the right node of the one provided, the parent or the first child.
	 * @param node The node that we start to walk.
	 * @param mode The direction we walk in
	 * @return The node itself followed by the nodes that are found on the walk
	 */
    protected NodeList2 walkChain(Node2 node, byte mode) {
        NodeList2 list = new NodeList2();
        list.add( node );

        // The walk stops only at a null neighbour. A cycle in the links would never end and would
        // keep growing the list.
        Node2 nextNode = neighbour(node, mode);
        while (nextNode != null) {
            list.add(nextNode);
            nextNode = neighbour(nextNode, mode);
        }
        return list;
    }

    /**
	 * Walk along a chain of nodes dependent of the direction provided.
	 * @param nodeA The starting node.
	 * @param nodeB The ending node
	 * @param mode The direction that we want to walk on
	 * @return the list of nodes from the starting node up to and including the ending node.
	 */
    protected NodeList2 walkBetween(Node2 nodeA, Node2 nodeB, byte mode) {
        NodeList2 list = new NodeList2();
        boolean done = false;
        Node2 walk = nodeA;
        // The loop ends only when nodeB is reached. If nodeB is not on the walk from nodeA, the
        // walk hits a null neighbour and fails on the next lookup of links.
        while (! done) {
            list.add( walk );
            if( walk.equals(nodeB) ) {
                done = true;
            }
            else{
                walk = neighbour( walk, mode );
            }
        }
        return list;
    }

    /**
	 * Retrieve the link of one node.
	 * @param node The node which we want to get the links from.
	 * @return the data structure that saves all the links from one node.
	 */
    protected NodeLinks getLinks(Node2 node) {
        // This returns null for a node that has no links. isLeaf checks for that, but the walking
        // methods do not.
        return (NodeLinks) graph.get( node );
    }

    /**
	 * Add a list of links to the node map.
	 * @param node The key the uniquely identifies the links.
	 * @param links The links that correspond to this node.
	 */
    protected void setLinks(Node2 node, NodeLinks links) {
        graph.put( node, links );
    }

    /**
	 * Mark the edges whose curve configuration is reversed and apply the given spacing to them.
	 * @param layoutGraph The graph that contains all the nodes and edges
	 * @param edges Iterator that identifies all the edges that exist in the graph.
	 * @param spacing The spacing that is applied.
	 */
    protected void bundleAll(Graph layoutGraph, EdgeIterator edges, double spacing) {
        // The dimensions layouter is only used to carry the spacing and its data key. It is
        // applied once, and only when at least one edge was marked.
        Dimensions il = new Dimensions((Layouter)null);
        il.setMaxError( spacing );
        Object insetsKey = il.getSelectedEdgesDpKey();

        boolean isReversed = false;
        EdgeMap map = Factory.createSourceProperty();

        while (edges.hasNext()){
            Edge edge = edges.edge();

            LayoutFlags cfg = getCurveConfig(layoutGraph, edge);
	        // The variable holds the reversed flag of the edge's curve configuration. Only edges
	        // with the flag set go into the map.
	        boolean forward = cfg.isReversed();

            if(forward){
                map.put(edge, true);
                isReversed = true;
            }
            edges.next();
        }

        if(isReversed){
            // The map is registered under the layouter's key only while the layouter runs, and it
            // is removed right after so it does not stay on the graph.
            layoutGraph.addDataProvider( insetsKey, map);
            il.layout( layoutGraph );
            layoutGraph.removeDataProvider( insetsKey );
        }
    }

    /**
	 * Apply the discovered bundles to all edges of the graph. The positions of the bends
	 * in the middle of an edge are retrieved and not the last and the first point.
	 * @param layoutGraph The graph that contains all the edges.
	 * @param edges All edges that should have the bend points added
	 */
    protected void applyBundles(Graph layoutGraph, ElementSet edges) {
        if(edges != null && !edges.isEmpty() ) {

            EdgeIterator iter = edges.newIterator();
            while (iter.hasNext()) {
                Edge edge = iter.edge();

                Point[] points;
                LayoutFlags cfg = getCurveConfig(layoutGraph, edge);
                double strength = layoutConfig.getStrength();
                points = computeRoute(edge, strength, cfg.isEnabled());

                PointList prev = layoutGraph.getPointList(edge);
                // Any existing bend points are discarded, so the edge ends up with only the route
                // computed here.
                prev.clear();

                ArrayList spline = EdgeBundler.sampleSpline(points);

                // The first and last samples are the end points of the edge, so only the inner
                // samples become bends. An empty sample list adds no bends.
                for(int i=1; i < spline.size()-1; i++) {
                    Point p = (Point) spline.get(i);
                    prev.addPoint( p.x, p.y );
                }
                iter.next();
            }
        }
    }

    /**
	 * Compute the routed points of one edge given the specified strength. The strength is a factor
	 * of the length of the edge that expresses how curved the edge will look like.
	 * @param edge The edge of which we want to compute the bend points.
	 * @param strength The strength factor.
	 * @param reversed The flag taken from the curve configuration of the edge.
	 * @return The polyline points of the edge. The source and the target are still included
	 */
    protected abstract Point[] computeRoute(Edge edge, double strength, boolean reversed);

    @Override
	public abstract void layout(Graph graph);

    private Node2 neighbour(Node2 node, byte direction) {
        NodeLinks links = getLinks( node );
        if( direction == MODE_START ) {
            return links.getRightNode();
        }
        else if( direction == MODE_END ) {
            return links.getParentNode();
        }
        else {
            return links.getFirstChild();
        }
    }

    private static Point bezierPoint(Point[] ctrlPoints, double t) {

        // This is the uniform cubic B-spline basis matrix. Its entries are divided by 6 below. For
        // example, at t = 0 the weights are 1/6, 4/6, 1/6 and 0.
        double[][] tVector, matrix = {{-1.0, 3.0, -3.0, 1.0},{3.0, -6.0, 3.0, 0.0},{-3.0, 0.0, 3.0, 0.0},{1.0, 4.0, 1.0, 0.0}}, pVector;

        tVector = multiply(new double[][] {{Math.pow(t, 3), Math.pow(t, 2), t, 1.0}}, matrix);
        pVector = new double[][] {{ctrlPoints[0].x}, {ctrlPoints[1].x}, {ctrlPoints[2].x}, {ctrlPoints[3].x}};

        double x = multiply(tVector, pVector)[0][0] / 6;

        pVector = new double[][] {{ctrlPoints[0].y}, {ctrlPoints[1].y}, {ctrlPoints[2].y}, {ctrlPoints[3].y}};

        double y = multiply(tVector, pVector)[0][0] / 6;

        return new Point(x, y);
    }

    private static Point quadraticPoint(Point[] ctrlPoints, double t) {

        // This is the quadratic Bezier form. At t = 0 it gives the first control point, and at t =
        // 1 it gives the third.
        double x = (1 - t) * (1 - t) * ctrlPoints[0].x + 2 * (1 - t) * t * ctrlPoints[1].x + t * t * ctrlPoints[2].x;

        double y =  (1 - t) * (1 - t) * ctrlPoints[0].y + 2 * (1 - t) * t * ctrlPoints[1].y + t * t * ctrlPoints[2].y;

        return new Point(x, y);
    }

    private static double[][] multiply(double[][] matrix1, double[][] matrix2) {

        // matrix1 must have as many columns as matrix2 has rows. Only the first row of each matrix
        // is used to read those sizes.
        double[][] res = new double[matrix1.length][matrix2[0].length];
        for (int i = 0; i < matrix1.length; i++) {

            for (int j = 0; j < matrix2[0].length; j++) {

                res[i][j] = 0.0;
                for (int k = 0; k < matrix1[0].length; k++) {
                    res[i][j] += matrix1[i][k] * matrix2[k][j];
                }
            }
        }
        return res;
    }

    private static ArrayList removeClose(ArrayList points, double threshold) {

        boolean modified = true;

        while(modified) {
            modified = false;
            // After each removal the scan starts again from the front, so every kept neighbour
            // pair ends up at least the threshold apart. The list is changed in place.
            for(int i=0; i < points.size()-1 && !modified; i++){

                double dist = ((Point)points.get(i)).distanceTo((Point)points.get(i+1));
                if(dist < threshold) {
                    points.remove(i+1);
                    modified = true;
                }
            }
        }
        return points;
    }

    /**
     * Remove the points that are closer than the threshold to the first point, then the trailing
     * points before the last one that are closer than the threshold to the last point.
     */
    private static void trimSharpTurns(ArrayList points, double threshold) {

        // Lists with fewer than three points are left as they are so that both end points survive.
        if(points.size() < 3) {
            return;
        }

        Iterator i = points.iterator();
        Point first = (Point) i.next();
        // Every later point within the threshold of the first point is removed, including the last
        // point. The size is checked again below for this reason.
        while (i.hasNext()) {
            if( first.distanceTo( (Point)i.next() ) < threshold ) {
                i.remove();
            }
        }

        if(points.size() < 3) {
            return;
        }

        ListIterator li = points.listIterator(points.size());
        Point last = (Point) li.previous();
        // Removal starts with the point just before the last one and stops at the first point that
        // is at least the threshold away.
        while (li.hasPrevious() && last.distanceTo( (Point) li.previous() ) < threshold) {
            li.remove();
        }
    }

    private static ArrayList douglasPeucker(ArrayList points, int first, int last, float epsilon) {

        float dMax = 0F;
        int index = first;

        ArrayList retval = new ArrayList();

        Point p0,p1;
        // This finds the inner point farthest from the line between first and last. With no inner
        // points dMax stays 0 and only the two ends are kept.
        for (int i = first + 1; i < last; i++) {
            p0 = (Point)points.get(i);
            p1 = (Point)points.get(first);
            Point p2 = (Point) points.get(last);

            float d = (float) Geometry.distanceToSegment(p0.x, p0.y, p1.x, p1.y, p2.x, p2.y);

            if (d > dMax) {
                index = i;
                dMax = d;
            }
        }

        if (dMax > epsilon) {
            ArrayList list1 = douglasPeucker(points, first, index, epsilon);
            ArrayList list2 = douglasPeucker(points, index, last, epsilon);

            retval.addAll(list1);
            // The split point ends list1 and starts list2, so it appears twice in the result.
            retval.addAll(list2);
        }
        else {
            retval.add( points.get(first) );
            retval.add( points.get(last) );
        }
        return retval;
    }

    private LayoutFlags getCurveConfig(Graph layoutGraph, Edge edge) {
        LayoutFlags val = null;

        Reader reader = layoutGraph.getReader(Keys.EDGE_BUNDLE_DESCRIPTOR_KEY);
        if (reader != null) {
            Object obj = reader.read(edge);
            if (obj != null) {
                val = (LayoutFlags) obj;
            }
        }

        // Edges with no curve value, or graphs with no curve reader, fall back to a fresh copy of
        // the configured default flags.
        if(val == null) {
            val = new LayoutFlags( layoutConfig.getDefaultDescriptor() );
        }
        return val;
    }

    /**
	 * Take the control points of a spline (a quadratic curve for three points, a cubic B-spline
     * otherwise) and sample the points of the curve. The samples are simplified with the
     * Douglas-Peucker algorithm.
     * @param points The control points of the spline.
     * @return The simplified samples of the curve; empty if fewer than three points are given.
     */
    static final ArrayList sampleSpline(Point[] points) {
        ArrayList samples = new ArrayList();

        int n = points.length;

        if( points.length < 3) {
            return samples;
        }

        if( n == 3) {
            samples.add( quadraticPoint(points, 0.00) );

            // The floating-point steps add up to slightly off values, so the last sample may fall
            // just short of t = 1.
            for (double ts = 0.01; ts <= 1.00; ts += 0.01) {
                samples.add(quadraticPoint(points, ts));
            }
            trimSharpTurns(samples, 5);
            samples = douglasPeucker(samples, 0, samples.size() - 1, 1F);
            return samples;
        }

        // Continue with splines, degree of freedom is 3.
        Point[] ctrlPoints = new Point[4];
        // The first three control points repeat the start point, which pulls the B-spline to begin
        // exactly at the first point.
        for (int i = 0; i < ctrlPoints.length - 1; ++i) {
            ctrlPoints[i] = points[0];
        }

        Point current = ctrlPoints[0];
        Point p = null;
        // The loop runs n + 1 segments. The last point is repeated in the final segments so the
        // curve reaches it. For example, 4 points give 5 segments, each with 11 samples.
        for (int cic = 1; cic < points.length + 2; ++cic) {

            if( cic < n) {
                ctrlPoints[3] = points[cic];
            }
            else {
                ctrlPoints[3] = points[n-1];
            }

            samples.add(current);
            for (int counter = 1; counter <= 10; counter += 1) {
                p = EdgeBundler.bezierPoint(ctrlPoints, counter / 10.00);
                samples.add(p);
            }
            current = p;
            // The control window moves one point forward for the next segment.
            ctrlPoints[0] = ctrlPoints[1];
            ctrlPoints[1] = ctrlPoints[2];
            ctrlPoints[2] = ctrlPoints[3];
        }

        trimSharpTurns(samples, 5);

        samples = douglasPeucker(samples, 0, samples.size() - 1, 1F);
        return samples;
    }

    /**
     * Moves the inner points towards the straight line between the first and the last point,
     * given the smoothing weight. The first and the last point are kept.
     */
    static final Point[] smoothPoints(ArrayList points, double weight) {
        Point[]  newPoints = new Point[ points.size() ];

        int count = points.size() - 1 ;
        newPoints[0] = (Point) points.get(0);
        newPoints[count] = (Point) points.get(count);

        for (int i = 1; i < count; i++) {
            Point p = (Point) points.get(i);
            // Each inner point is blended with the point at fraction i/count along the chord. With
            // weight 1 the points stay the same, and with weight 0 they lie evenly on the chord.
            // Fewer than two points make the array too small for these indexes.
            newPoints[i] = new Point(weight * p.x + (1 - weight) * ((newPoints[0].x + (((double)i/(double)count) * (newPoints[count].x - newPoints[0].x)))),
                    weight * p.y + (1 - weight) * ((newPoints[0].y + (((double)i/(double)count) * (newPoints[count].y - newPoints[0].y)))));
        }

        return newPoints;
    }

    /**
     * Returns the normalized direction that lies halfway on the arc between the two vectors,
     * rotated further by an angle derived from the spacing value.
     */
    static final Vector2D midpointArc(Vector2D a, Vector2D b, double spacing) {
        Vector2D midPoint;
        double angle;

        // The code rotates from whichever vector has the smaller angle to the other, so the
        // midpoint is found along the shorter arc.
        if (Vector2D.angleBetween(a, b) <= Math.PI) {
            angle = Vector2D.angleBetween(a, b);
            midPoint = a;
        } else {
            angle = Vector2D.angleBetween(b, a);
            midPoint = b;
        }

        Vector2D middle = midPoint.rotate(angle / 2 + Geometry.toRadians(spacing));
        middle.normalize();
        return middle;
    }

    /**
     * Control point of a group of nodes. At most the first 3 nodes are used. In case there are
     * 2 nodes, the control point is their midpoint. When there are 3 or more nodes, we estimate
     * the control point as the intersection between the perpendicular vectors defined by each
     * pair of the first three nodes. For fewer than 2 nodes <code>null</code> is returned.
     */
    static final Point controlPoint(NodeIterator nodeIter, Graph graph) {
        // The iterator is moved forward by this method, so callers cannot use it again.
        if( nodeIter.size() < 2) {
            return null;
        }

        if(nodeIter.size() == 2) {

            // treat it as node position
            Point node1, node2;
            node1 = graph.getCenter( nodeIter.node() );
            nodeIter.next();
            node2 = graph.getCenter( nodeIter.node() );

            return Point.midpoint(node1, node2);
        }

        Point node1, node2, node3;
        node1 = graph.getCenter( nodeIter.node() );
        nodeIter.next();
        node2 = graph.getCenter( nodeIter.node() );
        nodeIter.next();
        node3 = graph.getCenter( nodeIter.node() );

        Vector2D pv1 = Vector2D.perpendicular(new Vector2D(node1, node2));
        Point midPoint1 = Point.midpoint(node1, node2);
        Point midPoint2 = Point.midpoint(node2, node3);
        Vector2D pv2 = Vector2D.perpendicular(new Vector2D(node2, node3));

        // With three nodes the result is where the perpendicular bisectors of the two pairs cross.
        // That point is the centre of the circle through all three nodes.
        return Geometry.rayIntersection(midPoint1, pv1, midPoint2, pv2);
    }

    /**
     * Estimate a point at the given distance (scale) from the first node, in a direction derived
     * from the angle towards the second node.
     */
    static final Point offsetPoint(Graph layoutGraph, Node2 nodeA, Node2 nodeB, double aWidth, double aHeight, double scale) {
        Point source, target;

        source = layoutGraph.getCenter( nodeA );
        target = layoutGraph.getCenter( nodeB );

        double tWidth = aWidth;
        double tHeight= aHeight;
        double wh_sq = Math.min(tWidth, tHeight);

        // The point sw lies half of the smaller size to the right of the source. Only its
        // direction matters, because the vector is normalised and then scaled.
        Point sw = new Point( source.x + wh_sq / 2, source.y );

        Vector2D v1;
        Vector2D sw2 = new Vector2D(sw, source);
        v1 = sw2.rotate( Vector2D.angleBetween(sw2, new Vector2D(target, source)) );
        v1.normalize();
        v1.scale( scale );
        return new Point( source.x + v1.getX(), source.y + v1.getY() );
    }

    /**
     * The links of one node, as stored in the node map.
     */
    protected static class NodeLinks {
        /** The constant for leaf nodes. */
        public static final int LEAF_KIND = 0;
        /** The constant for non-leaf nodes. */
        public static final int INNER_KIND = 1;

        private int kind;
        private int degree;

        private Node2 upNode;
        private Node2 downNode;

        private Node2 leftNode;
        private Node2 rightNode;

        private Node2 parentNode;
        private Node2 firstChild;
        private Node2 lastChild;

        /**
         * Create the links of a node given the kind (leaf, non leaf).
         * @param kind The kind of the node.
         */
        public NodeLinks(int kind) {
            super();
            this.kind = kind;
        }

        /**
         * The down neighbor of the node.
         * @return The down node if set, <code>null</code> otherwise.
         */
        Node2 getDownNode() {
            return downNode;
        }

        /**
         * Set the down neighbor of the node.
         * @param node The new down node.
         */
        void setDownNode(Node2 node) {
            this.downNode = node;
        }

        /**
         * Set the left node to the current links container.
         * @param node The node that should become left.
         */
        void setLeftNode(Node2 node) {
            this.leftNode = node;
        }

        /**
         * The node on the left.
         * @return The left node if found, <code>null</code> otherwise.
         */
        Node2 getLeftNode() {
            return leftNode;
        }

        /**
         * The first child of current node.
         * @return The first child if found, <code>null</code> otherwise.
         */
        Node2 getFirstChild() {
            return firstChild;
        }

        /**
         * Let the current node be the first child of the current links.
         * @param node The node that acts as the first child.
         */
        void setFirstChild(Node2 node) {
            this.firstChild = node;
        }

        /**
         * The parent of the node.
         * @return The parent node if set, <code>null</code> otherwise.
         */
        Node2 getParentNode() {
            return parentNode;
        }

        /**
         * Set the parent of the node.
         * @param node The new parent.
         */
        void setParentNode(Node2 node) {
            this.parentNode = node;
        }

        /**
         * Right neighbor of the current node.
         * @return The right node.
         */
        Node2 getRightNode() {
            return rightNode;
        }

        /**
         * Set the current node as the right neighbor of the links container.
         * @param node The neighbor of the current node.
         */
        void setRightNode(Node2 node) {
            this.rightNode = node;
        }

        /**
         * The last child of the node.
         * @return The last child node.
         */
        Node2 getLastChild() {
            return lastChild;
        }

        /**
         * Set the last child of the node.
         * @param node The new last child of the node.
         */
        void setLastChild(Node2 node) {
            this.lastChild = node;
        }

        /**
         * The up neighbor of the node.
         * @return The up node
         */
        Node2 getUpNode() {
            return upNode;
        }

        /**
         * Set the up node neighbor.
         * @param node The new up node Neighbor.
         */
        void setUpNode(Node2 node) {
            this.upNode = node;
        }

        /**
         * The next node towards the root: a tree node's parent, or a target-side dummy's link up
         * the tree (the parent walk). The same link as the parent node.
         */
        Node2 getLeftNeighbor() {
            return parentNode;
        }

        void setLeftNeighbor(Node2 node) {
            this.parentNode = node;
        }

        /** A hub dummy's link up the tree (the first-child walk): the same link as the first child. */
        void setRightNeighbor(Node2 node) {
            this.firstChild = node;
        }

        /**
         * The degree of the current node.
         * @return The degree of the node.
         */
        int getDegree() {
            return degree;
        }

        /**
         * Set the degree of the current node.
         */
        void setDegree(int degree) {
            this.degree = degree;
        }

        /**
         * Get this current type of nodes.
         * @return the kind of this node.
         */
        int getKind() {
            return kind;
        }
    }
}
