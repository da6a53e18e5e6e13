package app.curve;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Geometry;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Reader;
import app.layout.Dimensions;
import app.layout.Graph;
import app.layout.Keys;
import app.layout.LayoutFlags;
import app.layout.Layouter;
import app.layout.PointList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Implements edge bundling.
 */
class EdgeBundling implements Layouter {


    //local types

    /**
     * Holds internal state information for a node.
     */
    static class NodeState {

        /**
         * The kind separates the control nodes (KIND_NODE) created in createControlNodes from the
         * graph's own nodes, which initNodeStates gives KIND_EDGE.
         */
        public static final int KIND_NODE = 0;
        public static final int KIND_EDGE = 1;

        private int kind = KIND_NODE;

        /** Level of this node. */
        private int level;

        /** Neighbours of this node used when walking in backward and forward direction. */
        private Node2 leftNeighbour, rightNeighbour;

        /** Neighbour of this node used when walking in both directions. */
        private Node2 outerNode;

        /** The inner node of this node, may be null. */
        private Node2 innerNode;

        /** Previous and next node of this node. */
        private Node2 prevNode;
        private Node2 nextNode;
        private Node2 origin;

        /** Creates a new NodeState object. */
        public NodeState(final int kind) {
            this.kind = kind;
        }

        /** Returns the previous node. */
        Node2 getPrevNode() {
            return prevNode;
        }

        /** Sets the previous node. */
        void setPrevNode(final Node2 prev) {
            this.prevNode = prev;
        }

        /** Sets the next node. */
        void setNextNode(final Node2 next) {
            this.nextNode = next;
        }

        /** Returns the next node. */
        Node2 getNextNode() {
            return nextNode;
        }

        /** Returns the outer node. */
        Node2 getOuterNode() {
            return outerNode;
        }

        /** Sets the outer node. */
        void setOuterNode(final Node2 n) {
            this.outerNode = n;
        }

        /** Sets the left neighbour of this node. */
        void setLeftNeighbour(final Node2 nidx) {
            this.leftNeighbour = nidx;
        }

        /** Returns the left neighbour of this node. */
        Node2 getLeftNeighbour() {
            return this.leftNeighbour;
        }

        /** Returns the right neighbour of this node. */
        Node2 getRightNeighbour() {
            return rightNeighbour;
        }

        /** Sets the right neighbour of this node. */
        void setRightNeighbour(final Node2 nidx) {
            this.rightNeighbour = nidx;
        }

        /** Returns the inner node. */
        Node2 getInnerNode() {
            return innerNode;
        }

        /** Sets the inner node. */
        void setInnerNode(final Node2 n) {
            this.innerNode = n;
        }

        /** Returns the origin. */
        Node2 getOrigin() {
            return origin;
        }

        /** Sets the origin. */
        void setOrigin(final Node2 n) {
            this.origin = n;
        }

        /** Returns the level. */
        int getLevel() {
            return level;
        }

        /** Sets the level. */
        void setLevel(final int level) {
            this.level = level;
        }

        /** Returns the kind. */
        int getKind() {
            return this.kind;
        }
    }


    //static

    private static final byte DIRECTION_BACKWARD = 0;
    private static final byte DIRECTION_FORWARD = 1;
    private static final byte DIRECTION_BOTH = 2;
    /**
     * The data provider key for the EdgeBundling instance.
     */
    static final Object EDGE_BUNDLING_KEY = "y.layout.radial.EDGE_BUNDLING_DPKEY";


    //private

    private NodeMap nodeStates;
    private Graph graph;
    /** The control node created last for a node without inner node. */
    private Node2 centerNode;
    private Keys bundling;
    private NodeList2 controlNodes;


    //constructor

    /** Creates a new EdgeBundling object. */
    public EdgeBundling() {
        //default constructor
    }


    //methods

    @Override
    public void layout(final Graph graph) {
        this.graph = graph;

        // The provider must hold a Keys instance for the graph. Otherwise the layout stops before
        // anything is changed.
        Reader dp = this.graph.getDataProvider(EDGE_BUNDLING_KEY);
        if (dp == null || !(dp.read(graph) instanceof Keys)) {
            throw new IllegalStateException("No DataProvider holding EdgeBundling instance registered");
        }
        bundling = (Keys) dp.read(graph);

        nodeStates = graph.createNodeMap();
        final NodeGroup ngroup = new NodeGroup(graph);

        // States must exist before inner nodes are loaded. Inner nodes must be known before
        // control nodes are created, because createControlNodes branches on them. untangleNodes
        // needs the prev, next and origin links set there.
        initNodeStates();
        loadNodeWeights();

        createControlNodes();
        untangleNodes();
        ngroup.flushPending();

        // Routing reads the centers of the control nodes, so it must run before addBends removes
        // them.
        routeEdges(graph, selectEdges());
        addBends();
        // 4 is the maximum error handed to the curve fitter.
        bundleEdges(graph, graph.edgeIterator(), 4d);

        //cleanup
        graph.disposeNodeMap(nodeStates);
    }

    private ElementSet selectEdges() {
        final ElementSet edges = new ElementSet();
        //collect selected edges
        {
            for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance()) {
                Edge e = it.currentEdge();

                //add all edges not skipped to the layout list
                if (!isSkipped(e)) {
                    edges.add(e);
                }
            }
        }
        return edges;
    }

    /** Decides whether an edge is left out of the routing. */
    private boolean isSkipped(final Edge e) {
        // Edges whose source is a control node are not routed.
        return isFreeNode(e.getSourceNode());
    }

    /** Removes the control nodes from the graph again. */
    private void addBends() {

        //remove center nodes again
        int nCount = 0;
        // Every control node recorded by createControlNodes is removed, so the graph again holds
        // only its own nodes.
        int nMax = controlNodes.size();
        while (nCount < nMax) {
            graph.removeNode((Node2) controlNodes.get(nCount));
            ++nCount;
        }
    }

    /** Runs some edge bundling on the given edges. */
    private void bundleEdges(final Graph graph, final EdgeIterator it, final double mbError) {

        // we route the edges, now do some edge bundling
        Dimensions db = new Dimensions((Layouter) null);
        db.setMaxError(mbError);
        Object defpkey = db.getSelectedEdgesDpKey();
        EdgeMap edges = Factory.createSourceProperty();
        {
            boolean restrict = false;

            //mark the edges whose descriptor asks for it
            while (it.hasMore()) {
                Edge e = it.currentEdge();
                {
                    boolean reverse = getEdgeStyle(graph, e).isReversed();
                    if (reverse) {
                        edges.set(e, true);
                        restrict = true;
                    }
                }

                it.advance();
            }

            //run the bundler only if any edge was marked
            if (restrict) {
                // The marking provider is registered only for the fitting call and removed right
                // after, so the graph's providers are left as before.
                graph.addDataProvider(defpkey, edges);
                db.layout(graph);

                //revert modification
                graph.removeDataProvider(defpkey);
            }
        }
    }

    /** Performs the actual edge routing. */
    private void routeEdges(final Graph graph, final ElementSet edges) {
        //layout all edges in the graph
        {
            for (EdgeIterator it = edges.newIterator(); it.hasMore(); it.advance()) {
                Edge e = it.currentEdge();
                LayoutFlags p = getEdgeStyle(graph, e);
                PointList pl = graph.getPointList(e);
                pl.clear();
                //edge ending points shall be the nodes' centers
                graph.setTargetOffset(e, new Point(0.0d, 0.0d));
                graph.setSourceOffset(e, new Point(0.0d, 0.0d));
                //compute curve
                ArrayList points = sampleCurve(computeControlPoints(e, bundling.getStrength(), p.isEnabled()));

                //skip first and last point
                int pcnt = 1;
                {
                    for (int pmax = points.size() - 1; pcnt < pmax; ++pcnt) {
                        Point pt = (Point) points.get(pcnt);
                        pl.addPoint(pt.x, pt.y);
                    }
                }
            }
        }
    }

    /**
     * Returns the descriptor registered for the given edge or, if there is none, a new one created from the default
     * descriptor of the bundling settings.
     */
    private LayoutFlags getEdgeStyle(final Graph graph_, final Edge e) {
        //retrieve data provider
        Reader dp = graph_.getDataProvider(Keys.EDGE_BUNDLE_DESCRIPTOR_KEY);
        //allow the data provider to be missing or to return null
        if (dp != null) {
            Object p = dp.read(e);
            if (p != null) {
                return (LayoutFlags) p;
            }
        }

        //use a default parameter set
        return new LayoutFlags(bundling.getDefaultDescriptor());
    }

    /**
     * Computes the control points of the curve for the given edge by following the control nodes from the source to
     * the target.
     */
    private Point[] computeControlPoints(final Edge e, final double strength, final boolean traverseForward) {
        //follow the undirected path from e.source to e.target
        Node2 src = e.getSourceNode();
        Node2 tgt = e.getTargetNode();

        // Real nodes are mapped to their control nodes. The path is walked over the neighbour
        // links set up by createControlNodes and untangleNodes.
        src = getState(src).getOrigin();
        tgt = getState(tgt).getOrigin();

        final byte dir;
        {
            // A forward traversal walks the left (BACKWARD) links from the source. The target side
            // is then walked with the right (FORWARD) links. Otherwise both ends follow the outer
            // links.
            dir = traverseForward ? DIRECTION_BACKWARD : DIRECTION_BOTH;
        }

        // A node without inner node has a single center node whose prev and next are itself, so
        // for such nodes this step leaves src and tgt unchanged.
        if (dir == DIRECTION_BACKWARD) {
            tgt = getState(tgt).getPrevNode();
        } else {
            src = getState(src).getNextNode();
            tgt = getState(tgt).getNextNode();
        }

        //find the first common node in the path
        Node2 n = findCommonNode(src, tgt, dir);

        NodeList2 visitedNodes;
        // With no common node, the source's chain is followed by the target's chain reversed, so
        // the list still ends at tgt.
        if (n == null) //handle disconnected paths
        {
            //neighbours of the source followed by the neighbours of the target in reversed order
            visitedNodes = collectNeighbours(src, dir == DIRECTION_BACKWARD ? DIRECTION_BACKWARD : DIRECTION_BOTH);
            Node2[] txa = collectNeighbours(tgt, dir == DIRECTION_BACKWARD ? DIRECTION_FORWARD : DIRECTION_BOTH).toNodeArray();
            {
                for (int i = txa.length - 1; i >= 0; --i) {
                    visitedNodes.add(txa[i]);
                }
            }
        } else {

            //build path from src up to n
            if (!(n == tgt || n == getState(tgt).getPrevNode())) {
                visitedNodes = collectPath(src, n, dir == DIRECTION_BACKWARD ? DIRECTION_BACKWARD : DIRECTION_BOTH);
            } else {
                visitedNodes = null;
            }

            if (!(n == src || n == getState(src).getPrevNode())) {
                //append the path from tgt up to n in reversed order
                Node2 nsrc = tgt;
                // In the backward walk the target side stops at the prev node of the common node.
                // That node is already in the list from the source side. The last created center
                // node is exempt, because it is its own prev node.
                Node2 ntgt = dir == DIRECTION_BACKWARD && n != centerNode ? getState(n).getPrevNode() : n;
                NodeList2 ps = collectPath(nsrc, ntgt,
                                           dir == DIRECTION_BACKWARD ? DIRECTION_FORWARD : DIRECTION_BOTH);
                if (visitedNodes == null) {
                    visitedNodes = new NodeList2();
                }

                {
                    HashSet set = new HashSet(visitedNodes);
                    Node2[] nodes = ps.toNodeArray();
                    // The target-side path is added from its far end, so the resulting list runs
                    // from src to tgt.
                    for (int i = nodes.length - 1; i >= 0; i--) {
                        Node2 in = nodes[i];

                        //skip entries already contained
                        NodeState state = getState(in);
                        if (!(set.contains(state) || set.contains(state.getPrevNode()))) {
                            visitedNodes.add(in);
                        }

                    }
                }
            }
            if (visitedNodes == null) {
                visitedNodes = new NodeList2();
                visitedNodes.add(n);
            }
        }
        final ArrayList points = new ArrayList();
        for (int i = 0; i < visitedNodes.size(); ++i) {
            n = (Node2) visitedNodes.get(i);
            {
                points.add(graph.getCenter(n));
            }
        }

        return resample(points, strength);
    }

    /**
     * Resamples array <code>pts</code> with the mediation factor <code>mediation</code> which lies in the interval
     * [0,1].
     */
    private static Point[] resample(final ArrayList pts,
                                    final double mediation) {
        final Point[] newpts = new Point[pts.size()];

        {
            //mediate each point

            int last = pts.size() - 1;

            //end points are kept fixed
            newpts[0] = (Point) pts.get(0);
            // Both end points are copied unchanged. An empty list gives index -1 here, so pts
            // needs at least one point.
            newpts[last] = (Point) pts.get(last);
            for (int i = 1; i < last; ++i) {
                Point p = (Point) pts.get(i);

                //interpolate on the straight line between the end points
                double medx = newpts[0].x + (double) i / last * (newpts[last].x - newpts[0].x);

                double medy = newpts[0].y + (double) i / last * (newpts[last].y - newpts[0].y);

                //compute the new x,y using the mediation
                double x = p.x * mediation + (1d - mediation) * medx;
                double y = p.y * mediation + (1d - mediation) * medy;

                //set the new point
                newpts[i] = new Point(x, y);
            }
        }
        return newpts;
    }

    /**
     * Spans a quadratic curve or several cubic B-spline segments over <code>pts</code> and computes points on each
     * curve.
     */
    private static ArrayList sampleCurve(final Point[] pts) {
        final ArrayList curvePts = new ArrayList();

        // Fewer than three control points give an empty list, so routeEdges adds no bends and the
        // edge stays straight between the centers.
        if (pts.length < 3) {
            return curvePts;
        }

        //simply compute quadratic points
        if (pts.length == 3) {
            curvePts.add(quadraticPoint(pts, 0d));
            {
                // The curve is sampled in steps of 0.01 after the point at t = 0.
                for (double t = 0.01d; t <= 1d; t += 0.01d) {
                    //get point at distance t
                    Point qp = quadraticPoint(pts, t);
                    //and remember it
                    curvePts.add(qp);
                }
            }
            removeClosePoints(curvePts, 5d);
            return simplifyCurve(curvePts, 0, curvePts.size() - 1, 1f);
        }

        //compute the points
        //create array holding four points, cause we need to represent four points for a cubic function
        Point[] cp = new Point[4];

        {
            // The first point is placed three times, so the first segment starts exactly on
            // pts[0]. At t = 0 the weights 1, 4, 1 of three equal points give (1+4+1)/6 of that
            // point.
            for (int i = 0; i < cp.length - 1; ++i) {
                cp[i] = pts[0];
            }
        }

        Point lastPt = cp[0];
        Point p;

        {
            // The loop runs two steps past the last index, and cp[3] stays on the last point. The
            // final segment then ends exactly on it, and 4 points give 5 segments of 11 samples
            // each.
            for (int i = 1; i < pts.length + 2; ++i) {
                {
                    cp[3] = i < pts.length ? pts[i] : pts[pts.length - 1];
                }

                int subdivisions = 10;
                // The end of the previous segment is added again as the start of this one, so
                // every join point is in the list twice.
                curvePts.add(lastPt);
                {
                    for (int j = 1; j <= subdivisions; ++j) {
                        //compute a new point
                        p = cubicPoint(cp, j / (double) subdivisions);
                        //and remember it
                        curvePts.add(p);
                        lastPt = p;
                    }
                }
                //prepare next build process
                cp[0] = cp[1];
                cp[1] = cp[2];
                cp[2] = cp[3];
            }
        }

        removeClosePoints(curvePts, 5d);
        return simplifyCurve(curvePts, 0, curvePts.size() - 1, 1f);
    }

    /**
     * Computes a point on a uniform cubic B-spline segment.
     *
     * @param ps The 4 defining points p0,p1,p2,p3 as array with the structure {p0,p1,p2,p3}
     * @param t  An interpolation parameter in the interval [0,1].
     * @return The computed point with coordinates truncated to integers.
     */
    private static Point cubicPoint(final Point[] ps,
                                    final double t) {
        final double t3 = Math.pow(t, 3);
        final double t2 = Math.pow(t, 2);
        final double[][] toff = {{t3, t2, t, 1d}};
        // This is the uniform cubic B-spline basis matrix. The sum is divided by 6 below, so that
        // (1, 4, 1) at t = 0 weights the points into their average.
        final double[][] c = {{-1d, 3d, -3d, 1d},
            {3d, -6d, 3d, 0d},
            {-3d, 0d, 3d, 0d},
            {1d, 4d, 1d, 0d}};
        double[][] p;

        // the x-coordinates
        double[][] xpts = {{ps[0].getX()},
            {ps[1].getX()},
            {ps[2].getX()},
            {ps[3].getX()}};
        p = multiplyMatrices(multiplyMatrices(toff, c), xpts);
        final double x = p[0][0] / 6d;

        // the y-coordinates
        double[][] ypts = {{ps[0].getY()},
            {ps[1].getY()},
            {ps[2].getY()},
            {ps[3].getY()}};
        p = multiplyMatrices(multiplyMatrices(toff, c), ypts);
        final double y = p[0][0] / 6d;

        // The coordinates are cut to whole numbers toward zero, so 12.7 becomes 12 and -3.4
        // becomes -3. The quadratic path keeps its fractions.
        return new Point((int) x, (int) y);
    }

    /**
     * Computes a point on a quadratic curve. Solves the equation: m = (1-t)(1-t)*m_0 + 2(1-t)t*m_1 + (t*t)*m_2
     *
     * @param ps the 3 defining coordinates P_0, P_1 and P_2
     * @param t  an interpolation parameter in the interval [0,1]
     */
    private static Point quadraticPoint(final Point[] ps,
                                        final double t) {
        // At t = 0 this gives ps[0], and at t = 1 it gives ps[2]. ps[1] only pulls the curve and
        // is not passed through.
        double x = (Math.pow(1d - t, 2d) * ps[0].getX()) + (2 * (1d - t) * t * ps[1].getX()) + (Math.pow(t, 2d) * ps[2]
            .getX());
        double y = (Math.pow(1d - t, 2d) * ps[0].getY()) + (2 * (1d - t) * t * ps[1].getY()) + (Math.pow(t, 2d) * ps[2]
            .getY());

        return new Point(x, y);
    }

    /**
     * Calculates the product of two matrices.
     *
     * @param A left matrix, each row is an array of <code>double</code>s
     * @param B right matrix, each row is an array of <code>double</code>s
     * @return the product matrix <code>A*B</code>.
     */
    private static double[][] multiplyMatrices(final double[][] A,
                                               final double[][] B) {
        // The result has A.length rows and B[0].length columns. A's column count must equal B's
        // row count. In cubicPoint this is 1x4 times 4x4 times 4x1, giving a single value.
        double[][] result = new double[A.length][B[0].length];

        for (int i = 0; i < A.length; i++) {
            {
                for (int j = 0; j < B[0].length; j++) {
                    result[i][j] = 0;
                    {
                        for (int k = 0; k < A[0].length; k++) {
                            result[i][j] += A[i][k] * B[k][j];
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Simplifies a polyline for a drawn curve so only points that lie far enough from the segment between the end
     * points of their part stay on the list.
     *
     * @param pts     A list of <code>Point</code>s that make up the curve.
     * @param a       The index of the first <code>Point</code> in <code>pts</code>.
     * @param b       The index of the last <code>Point</code> in <code>pts</code>.
     * @param epsilon The distance threshold, points closer than this value to the segment are regarded as
     *                superfluous and thus removed.
     * @return A new list holding the remaining points.
     */
    private static ArrayList simplifyCurve(final ArrayList pts,
                                           final int a,
                                           final int b,
                                           final float epsilon) {
        // The distance is measured to the segment from pts[a] to pts[b]. A point more than epsilon
        // away splits the range, and the same rule is applied to both parts.
        float maxDist = 0f;
        int i = a;
        int maxDistPos = 0;
        ArrayList lpts = new ArrayList();

        for (++i; i < b; ++i) {
            Point c = (Point) pts.get(i);
            Point p1 = (Point) pts.get(a);
            Point p2 = (Point) pts.get(b);
            float dist = (float) Geometry.distanceToSegment(c.x, c.y, p1.x, p1.y, p2.x, p2.y);

            if (dist > maxDist) {
                maxDist = dist;
                maxDistPos = i;
            }
        }

        if (maxDist > epsilon) {
            // recurse
            ArrayList pts1 = simplifyCurve(pts, a, maxDistPos, epsilon);
            // Both halves include maxDistPos, so each split point appears twice in the result. It
            // ends the first part and starts the second. When b is at most a + 1 the loop finds
            // nothing and only pts[a] and pts[b] are returned.
            ArrayList pts2 = simplifyCurve(pts, maxDistPos, b, epsilon);
            lpts.addAll(pts1);
            lpts.addAll(pts2);
        } else {
            lpts.add(pts.get(a));
            lpts.add(pts.get(b));
        }
        return lpts;
    }

    /**
     * Removes the points too close to the first point from the start of the specified point sequence and the points
     * too close to the last point from its end.
     *
     * @param pts       A list of <code>Point</code>s that make up the curve.
     * @param threshold The distance below which points are deleted in the process.
     */
    private static void removeClosePoints(final ArrayList pts,
                                          final double threshold) {
        Point lastPt;

        // With fewer than three points nothing is removed. The walks start after the first and
        // before the last point and stop at the first point at least threshold away.
        if (pts.size() < 3) {
            return;
        }

        // cut off too near successors of the first point
        {
            Iterator it = pts.iterator();
            lastPt = (Point) it.next();
            while (it.hasNext()) {
                Point p = (Point) it.next();
                double dist = lastPt.distanceTo(p);
                if (dist < threshold) {
                    it.remove();
                } else {
                    break;
                }
            }
        }

        if (pts.size() < 3) {
            return;
        }

        // cut off too near predecessors of the last point
        {
            ListIterator it = pts.listIterator(pts.size());
            lastPt = (Point) it.previous();
            while (it.hasPrevious()) {
                Point p = (Point) it.previous();
                double dist = lastPt.distanceTo(p);
                if (dist < threshold) {
                    it.remove();
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Finds the first node of the neighbours of node n that is also reached from node o.
     */
    private Node2 findCommonNode(final Node2 n,
                                 final Node2 o,
                                 final byte dir) {
        Node2 ret = null;
        NodeList2 ch1, ch2;
        if (dir == DIRECTION_BACKWARD) {
            ch1 = collectNeighbours(n, DIRECTION_BACKWARD);
            ch2 = collectNeighbours(o, DIRECTION_FORWARD);
        } else {
            // compute in order
            ch1 = collectNeighbours(n, DIRECTION_BOTH);
            ch2 = collectNeighbours(o, DIRECTION_BOTH);
        }
        HashSet map = new HashSet(ch2);

        // A chain that holds only its start node means that node has no neighbour in that
        // direction, and it becomes the common node itself.
        if (ch1.size() == 1) {
            ret = n;
        } else if (ch2.size() == 1) {
            ret = o;
        } else {
            {
                for (Iterator it = ch1.iterator(); it.hasNext(); ) {
                    Node2 cidx = (Node2) it.next();

                    if (dir == DIRECTION_BACKWARD) {
                        // In the backward walk a node also counts as common when its prev node
                        // lies on the other chain.
                        Node2 p = getState(cidx).getPrevNode();
                        if (map.contains(p) || map.contains(cidx)) {
                            ret = cidx;
                            break;
                        }
                    } else {
                        if (map.contains(cidx)) {
                            ret = cidx;
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns a list of neighbours of node <code>root</code> starting with <code>root</code>,
     * whose left (when {@link #DIRECTION_BACKWARD}), right (when {@link #DIRECTION_FORWARD}) or outer (when
     * {@link #DIRECTION_BOTH}) neighbourhood is iterated.
     */
    private NodeList2 collectNeighbours(final Node2 root,
                                        final byte dir) {
        //iterate and add every neighbour node to the list
        final NodeList2 visitedNodes = new NodeList2();
        visitedNodes.add(root);
        Node2 n = getNeighbour(root, dir);
        // The neighbour links must end in null in the given direction. A cycle of links would keep
        // this loop running.
        while (n != null) {
            visitedNodes.add(n);
            n = getNeighbour(n, dir);
        }
        return visitedNodes;
    }

    /** Returns the nodes that lie on the path from node src to node tgt. */
    private NodeList2 collectPath(final Node2 src,
                                  final Node2 tgt,
                                  final byte dir) {
        // collect neighbourhood
        final NodeList2 visitedNodes = new NodeList2();
        //iterate on the path and stop as soon as tgt is reached
        Node2 n = src;
        {
            boolean recurse = true;
            // Both src and tgt are in the result. tgt must be reachable from src along dir,
            // because the walk stops only on equality.
            while (recurse) {
                visitedNodes.add(n);
                //only iterate if n is not tgt yet
                recurse = !n.equals(tgt);
                if (recurse) {
                    //next neighbour
                    n = getNeighbour(n, dir);
                }
            }
        }
        return visitedNodes;
    }

    /** Returns the neighbour of node <code>n</code> in the given direction. */
    private Node2 getNeighbour(final Node2 n,
                               final byte nidx) {
        NodeState s = getState(n);
        {
            // Any direction other than BACKWARD or FORWARD uses the outer node.
            if (nidx == DIRECTION_BACKWARD) {
                return s.getLeftNeighbour();
            }
        }

        {
            if (nidx == DIRECTION_FORWARD) {
                return s.getRightNeighbour();
            }
        }

        return s.getOuterNode();
    }

    /** Decides, if node n is one of the control nodes created by this algorithm. */
    private boolean isFreeNode(final Node2 n) {
        {
            if (getState(n) == null) {
                return false;
            }

            return getState(n).getKind() == NodeState.KIND_NODE;
        }
    }


    /** Links the control nodes of each node having an inner node to the control nodes of that inner node. */
    private void untangleNodes() {


        for (NodeIterator eit = graph.nodeIterator(); eit.hasMore(); eit.advance()) {
            Node2 n = eit.current2();

            // The graph iterator also yields the control nodes created earlier. Their KIND_NODE
            // states make them skip here.
            if (isFreeNode(n)) {
                //keep this node as is
                continue;
            }

            NodeState state = getState(n);

            // take the inner node
            Node2 in = state.getInnerNode();
            if (in != null) {
                NodeState istate = getState(in);
                // control node of the inner node and its neighbours
                Node2 iorig = istate.getOrigin();
                Node2 iprev, inext;
                {
                    iprev = getState(iorig).getPrevNode();
                    inext = getState(iorig).getNextNode();
                }

                // control node of n and its neighbours
                Node2 orig = state.getOrigin();
                NodeState ostate = getState(orig);
                Node2 oprev, onext;
                {
                    oprev = ostate.getPrevNode();
                    onext = ostate.getNextNode();
                }

                // The control node of n links leftward to the control node of its inner node. The
                // prev and next nodes of both are linked as well: the right link from oprev to
                // iprev and the outer link from onext to inext.
                ostate.setLeftNeighbour(iorig);
                {
                    getState(oprev).setRightNeighbour(iprev);
                    getState(onext).setOuterNode(inext);
                }

                {
                    graph.createEdge(orig, iorig);
                    graph.createEdge(iprev, oprev);
                    graph.createEdge(onext, inext);
                }
            }
        }
    }

    /**
     * Creates the control nodes for every node: three nodes for a node having an inner node, otherwise a single
     * center node.
     */
    private void createControlNodes() {
        controlNodes = new NodeList2();
        {
            // The node array is taken before the loop, so control nodes created here are not
            // visited again.
            final Node2[] nodes = graph.getNodeArray();
            for (int j = 0, i2 = nodes.length; j < i2; j++) {
                Node2 n = nodes[j];
                double x = graph.getCenterX(n);
                double y = graph.getCenterY(n);

                NodeState state = getState(n);

                //only provide different center node if we have some inner node - otherwise into central node
                if (state.getInnerNode() != null) {
                    //use 2 nodes to split the neighbours into again two parts

                    Node2 nodea = graph.createNode();
                    Node2 nodeb = graph.createNode();
                    Node2 cn = graph.createNode();

                    controlNodes.add(nodea);
                    controlNodes.add(nodeb);
                    controlNodes.add(cn);

                    // setup new links - direction is left (prev) right (next)
                    // nodea
                    NodeState nstatea = new NodeState(NodeState.KIND_NODE);
                    {
                        nstatea.setPrevNode(nodeb);
                        nstatea.setNextNode(cn);
                    }
                    nstatea.setOrigin(n);

                    // The real node's origin points to its first control node, and each control
                    // node's origin points back to the real node.
                    state.setOrigin(nodea);

                    // node b
                    NodeState nstateb = new NodeState(NodeState.KIND_NODE);
                    {
                        nstateb.setPrevNode(nodea);
                        nstateb.setNextNode(cn);
                    }
                    nstateb.setOrigin(n);

                    // cn
                    NodeState cstate = new NodeState(NodeState.KIND_NODE);
                    {
                        cstate.setPrevNode(cn);
                        cstate.setNextNode(cn);
                    }
                    cstate.setOrigin(n);

                    //define node states for virtual nodes
                    setState(nodea, nstatea);
                    setState(nodeb, nstateb);
                    setState(cn, cstate);

                    // Example: a center at (100,50) gives nodea at (95,45), nodeb at (105,55) and
                    // cn at (100,50).
                    final double offset = 5;
                    graph.setCenter(cn, new Point(x, y));
                    graph.setCenter(nodea, new Point(x - offset, y - offset));
                    graph.setCenter(nodeb, new Point(x + offset, y + offset));
                } else {
                    //create new center node
                    centerNode = graph.createNode();
                    controlNodes.add(centerNode);

                    NodeState nstatea = new NodeState(NodeState.KIND_NODE);
                    {
                        nstatea.setPrevNode(centerNode);
                        nstatea.setNextNode(centerNode);
                    }
                    nstatea.setOrigin(n);

                    state.setOrigin(centerNode);

                    //define node states for virtual nodes
                    setState(centerNode, nstatea);

                    //setup center node
                    graph.setCenter(centerNode, new Point(x, y));
                }
            }
        }
    }

    /** Prepares the envelope for each node to hold/pass its information. */
    private void initNodeStates() {
        // create new node state for each node
        {
            for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
                NodeState state = new NodeState(NodeState.KIND_EDGE);
                //store state info
                nodeStates.set(it.current2(), state);
            }
        }
    }

    /**
     * <p>Loads the inner node of any node from the weight data provider and sets the innerNode property to it.</p>
     */
    private void loadNodeWeights() {
        Reader nodeWeights = graph.getDataProvider(PathFinder.WEIGHT_KEY);

        {
            for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
                Node2 n = it.current2();
                // Every node is read from the provider. A null result leaves the node without an
                // inner node and gives it a single center node.
                getState(n).setInnerNode((Node2) nodeWeights.read(n));
            }
        }
    }

    /** Returns the node data for the specified node n. */
    private NodeState getState(final Node2 n) {
        return (NodeState) nodeStates.read(n);
    }

    /** Sets the node data for the specified node n to the specified state. */
    private void setState(final Node2 n,
                          final NodeState state) {
        nodeStates.set(n, state);
    }
}
