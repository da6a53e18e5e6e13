package app.graph;

import app.graph2.CursorFactory;
import app.graph2.DistanceMetric;
import app.graph2.Geometry;
import app.graph2.Accessors;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.graph2.Scoring;
import app.graph2.Sorting;
import app.graph2.Vector2D;
import app.layout.AbstractLayout;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.util.Marker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Arranges nodes in a circle. */
public class RadialLayouter extends AbstractLayout
{
/**
 * This is the per-try growth of the radius in computeRadius, e.g. 100, 105, 110.25. The radius
 * grows geometrically, so even a poor first guess needs few tries.
 */
private static final double GROWTH_FACTOR = 1.05;
/** The graph that is being laid out. */
private Graph layoutGraph;
/** The sequencer. */
private CursorFactory sequencer;
/** The fixed radius is used when adaptiveRadius is false. */
private double fixedRadius;
/** Minimum distance between the boundaries of adjacent nodes. */
private int minNodeDistance;
/** Adaptive radius is true if the circle's radius is allowed to be changed. */
private boolean adaptiveRadius;
/** The circle's radius. */
private double radius;
/** In case the largest node is very small, we want to assume it is at least a certain size. */
private double minRadius;
/** Used by computeRadius. */
private double maxNodeRadius;
/** Contains the diameters of nodes (plus an allowance for minNodeDistance). */
private double[] nodeSpans;
/** Used by computeRadius. */
private double totalNodeSpan;
/** Whether nodes are sequenced by their angle around the graph's center. */
private boolean sortByAngle = false;
/** Subtracted from each node's angle when sequencing by angle. */
private double angleOffset = 0.0;
/** Whether a sequencer has been set explicitly. */
private boolean sequencerCached = false;
/**
 * The default sequencer is built lazily. Setters that change the choice clear it, so the next
 * getSequencer call rebuilds it with the current flags.
 */
private CursorFactory cachedSequencer;
/** The start angle. */
private double startAngle = 0.0;
/** Whether the finished circle is mirrored at its vertical or its horizontal axis. */
private boolean horizontalMirroring, verticalMirroring;
@Deprecated
@Marker
public Graph getLayoutGraph() { return layoutGraph; }
@Deprecated
@Marker
public double getMaxNodeRadius() { return maxNodeRadius; }
@Deprecated
@Marker
public double getTotalNodeSpan() { return totalNodeSpan; }
/**
 * Gets the node list.
 *
 * @return the node list
 */
@Deprecated
@Marker
public NodeList2 getNodeList() { return nodeList; }
/**
 * Sets the node list.
 *
 * @param nodeList the new node list
 */
@Deprecated
@Marker
public void setNodeList(NodeList2 nodeList) { this.nodeList = nodeList; }
/** The nodes in the order of the last layout run. */
private NodeList2 nodeList;
/** Whether nodes are sequenced cluster by cluster. */
private boolean useClustering = false;
/**
 * Sets the start angle.
 *
 * @param startAngle the new start angle
 */
public void setStartAngle(double startAngle)
    {this.startAngle = startAngle; }
/**
 * Gets the start angle.
 *
 * @return the start angle
 */
public double getStartAngle()
    {return startAngle; }
/**
 * Gets the angle offset.
 *
 * @return the angle offset
 */
double getAngleOffset()
{
    return angleOffset;
}
/**
 * Sets the angle offset.
 *
 * @param angleOffset the new angle offset
 */
void setAngleOffset(double angleOffset)
{
    this.angleOffset = angleOffset;
}
/**
 * Gets the sort by angle.
 *
 * @return the sort by angle
 */
public boolean isSortByAngle()
{
    return sortByAngle;
}
/**
 * Sets the sort by angle.
 *
 * @param sortByAngle the new sort by angle
 */
public void setSortByAngle(boolean sortByAngle)
{
    this.sortByAngle = sortByAngle;
    // The cached sequencer is dropped so the new flag takes effect on the next getSequencer call.
    this.cachedSequencer = null;
}
/**
 * Checks if is use clustering.
 *
 * @return true, if is use clustering
 */
boolean isUseClustering()
{
    return this.useClustering;
}
/**
 * Sets the use clustering.
 *
 * @param useClustering the new use clustering
 */
void setUseClustering(boolean useClustering)
{
    this.useClustering = useClustering;
    this.cachedSequencer = null;
}
/** Creates a layouter with default settings. */
public RadialLayouter()
{
    fixedRadius = 200;
    minNodeDistance = 30;
    adaptiveRadius = true;
    minRadius = 5;
}
/**
 * Gets the minimum distance in pixels between any node pair.
 *
 * @return the minimum distance in pixels between any node pair.
 */
public int getMinNodeDistance() { return minNodeDistance; }
/**
 * Sets the minimum distance in pixels between any node pair.
 *
 * @param d the new minimum distance in pixels between any node pair.
 */
public void setMinNodeDistance(int d)
{
    if (d < 0)
        throw new IllegalArgumentException("Negative minimum node distance: " + d);
    minNodeDistance = d;
}
/**
 * Gets the fixed radius of this layouter. Used by the constructor and when adaptiveRadius is set to false.
 *
 * @return the fixed radius of this layouter.
 */
public double getFixedRadius() { return fixedRadius; }
/**
 * Sets the fixed radius of this layouter. Used by the constructor and when adaptiveRadius is set to false.
 * <br><br>
 * A radius of 0.0 is allowed, and will result in all nodes to be positioned at one and the same point.
 *
 * @param r the new fixed radius of this layouter.
 */
public void setFixedRadius(double r)
{
    if (r < 0)
        throw new IllegalArgumentException("Negative fixed radius: " + r);
    fixedRadius = r;
}
/**
 * Gets the minimum radius of this layouter (used when adaptiveRadius is true).
 *
 * @return the minimum radius of this layouter (used when adaptiveRadius is true).
 */
public double getMinRadius() { return minRadius; }
/**
 * Sets the minimum radius of this layouter (used when adaptiveRadius is true). Even if the computed radius is smaller,
 * the proposed radius will not go below this threshold.
 *
 * @param m the new minimum radius of this layouter (used when adaptiveRadius is true).
 */
public void setMinRadius(double m)
{
    if (m < 0)
        throw new IllegalArgumentException("Negative minimum radius: " + m);
    minRadius = m;
}
/**
 * Gets whether the radius is to be calculated automatically.
 *
 * @return whether the radius is to be calculated automatically.
 */
public boolean isAdaptiveRadius() { return adaptiveRadius; }
/**
 * When set to true (i.e. default) the layout's circle will be as small as possible (but with the same
 * center point). When set to false, the radius will be equal to the value set by fixedRadius.
 *
 * @param b when set to true (i.e. default) the layout's circle will be as small as possible (but with the same center
 * point).
 */
public void setAdaptiveRadius(boolean b) { adaptiveRadius = b; }
/**
 * Gets the current sequencer. If no sequencer is set, it silently installs one.
 *
 * @return the sequencer
 */
@Nullable
public CursorFactory getSequencer()
{
    // An explicitly set sequencer takes precedence over both useClustering and sortByAngle.
    if (sequencerCached)
        return sequencer;

    // Use clustering when explicitly requested before sort choices
    if (cachedSequencer == null)
    {
        if (useClustering)
        {
            // The sequencer keeps the graph current at this call. The instance stays cached until
            // a setting change or the next doLayout clears it.
            cachedSequencer = new ClusterSequencer(layoutGraph, (byte) DistanceMetric.EUCLIDEAN_SQUARED.getShortValue());
            return cachedSequencer;
        }

        // If the caller wants an angularly sorted iteration, use an angle sequencer
        if (sortByAngle)
        {
            cachedSequencer = new AngleSequencer(this);
        }
        else
        {
            cachedSequencer = new GraphMatcher();
        }
    }

    return cachedSequencer;
}
/**
 * Sets the sequencer; passing null restores the default sequencer.
 *
 * @param sequencer a new sequencer value, or null for the default
 */
public void setSequencer(@Nullable CursorFactory sequencer)
{
    // Clearing both fields means the next getSequencer call builds a fresh default from the
    // current flags.
    if (sequencer == null)
    {
        sequencerCached = false;
        cachedSequencer = null;
    }
    else
    {
        this.sequencer = sequencer;
        sequencerCached = true;
    }
}
/**
 * Gets the radius that was calculated by the last layout run.
 *
 * @return the radius that was calculated by the last layout run.
 */
public double getRadius() { return radius; }
/**
 * Forces a horizontal mirroring (or not).
 *
 * @param b <code>true</code> forces a horizontal mirroring.
 */
public void setHorizontalMirroring(boolean b) { horizontalMirroring = b; }
/**
 * Forces a vertical mirroring (or not).
 *
 * @param b <code>true</code> forces a vertical mirroring.
 */
public void setVerticalMirroring(boolean b) { verticalMirroring = b; }
/** Mirrors the placed nodes at the axes through the circle's center, the origin. */
@Override
protected void restoreGraph(@Nonnull Graph graph)
{
    for (NodeIterator it = graph.nodes(); it.hasMore(); it.advance())
        graph.setCenter(it.current2(), horizontalMirroring ? -graph.getCenterX(it.current2()) : graph.getCenterX(it.current2()),
                verticalMirroring ? -graph.getCenterY(it.current2()) : graph.getCenterY(it.current2()));
}
/** {@inheritDoc} */
@Override
public void doLayout(@Nonnull Graph graph)
{
    // This is set first, because the cluster sequencer and the placement helpers read layoutGraph.
    layoutGraph = graph;
    if (useClustering)
        cachedSequencer = null;

    // Unless the caller set a sequencer manually we center
    // the angle sequencer on the graph's bounds
    GraphUtils.resetPaths(graph,true);

    CursorFactory newSequencer = getSequencer();

    // These conditions match the branch in getSequencer that creates an AngleSequencer, so the
    // cast holds. Changing either place alone breaks the cast.
    if (!sequencerCached && sortByAngle && !useClustering)
    {
        Rectangle2     h = GraphUtils.collectBounds(graph, graph.nodes(), new ElementSet().edges(), false);
        ((AngleSequencer) newSequencer).setCenter(new Point(h.getCenterX(), h.getCenterY()));
    }

    NodeIterator n = newSequencer.cursorOf(graph);

    setNodeList(new NodeList2(n));

    if (isAdaptiveRadius())
    {
        // An empty graph returns here, before computeRadius divides by the node count. The radius
        // keeps its value from the previous run.
        if (graph.isEmpty())
            return;
        double rMax = findLargestNodeRadius(n);
        // computing the radius also places the nodes
        radius = computeRadius(n, rMax);
        return;
    }
    radius = fixedRadius;

    // With a fixed radius, the angles are equal and ignore node sizes and minNodeDistance.
    placeOnCircle(n, 0);
}
/**
 * Places the nodes delivered by a sequencer on a circle with the given radius.
 * @param n the sequencer, or null for the current one
 * @param r the radius
 */
void layoutNodes(CursorFactory n, double r)
{
    Placement p;

    if (n == null)
        n = getSequencer();

    if (n instanceof ClusterSequencer)
    {
        ClusterSequencer c = (ClusterSequencer) n;
        // Cluster sequencing passes its cluster ids; otherwise every node gets cluster id 0.
        p = new Placement(r, c.cursorOf(layoutGraph), c.getClusterMap());
        p.apply(layoutGraph);
        return;
    }
    p = new Placement(r, n.cursorOf(layoutGraph), Accessors.constant(Integer.valueOf(0)));
    p.apply(layoutGraph);
}
/**
 * Computes the smallest radius, growing it by GROWTH_FACTOR, at which the nodes can be placed on the circle
 * without any adjacent nodes closer than minNodeDistance. Each node gets an angular space proportional to its
 * size. The nodes are left at the positions of the last try.
 *
 * @param n <code>NodeIterator</code> for the circumference traversal
 * @param rMax lower bound for the radius.
 * @return the radius
 */
@Deprecated
@Marker
public double computeRadius(NodeIterator n, double rMax)
{
    Node2[] nodes = collectNodes(n);
    // The sectors fill exactly one full turn: angle * totalNodeSpan = (2*pi / count / avgNodeSpan)
    // * (avgNodeSpan * count) = 2*pi. Example: 4 nodes of span 100 give angle0 = pi/2, angle =
    // pi/200 per unit of span, so each sector is pi/2.
    double   angle0 = Geometry.toRadians(360.0/nodes.length);  //the polar angle resolution available
    double r, angle; //compound step size
    // This must run before canPlaceNodes, which reads nodeSpans by index. The iterator is reset
    // here as in collectNodes, so nodeSpans[i] belongs to nodes[i].
    computeNodeSpans(n);
    double avgNodeSpan = totalNodeSpan/nodes.length;
    // This is the circle whose circumference equals the summed spans. With the example above it is
    // 400 / (2*pi), about 63.7.
    r = totalNodeSpan/(2.0*Math.PI); //1st approx
    if (r < rMax)
        r = rMax;
    // angle per unit of node span
    angle = angle0 / avgNodeSpan;
    // Each failed try multiplies the radius by GROWTH_FACTOR, so the loop ends at the first radius
    // of the form r0 * 1.05^k that passes. The nodes stay where that passing try put them.
    while (!canPlaceNodes(nodes, r, angle))
    {
        r *= GROWTH_FACTOR;
    }

    return r;
}
/**
 * Traverses a node iterator and assembles the nodes as an array.
 *
 * @param n a node iterator.
 * @return a node array.
 */
private static Node2[] collectNodes(NodeIterator n)
{
    // The iterator may already have been consumed, so it is reset before counting and reading.
    n.reset();
    Node2[] nodes = new Node2[n.size()];
    for (int i = 0; n.hasMore(); i++)
    {
        nodes[i] = n.current2();
        n.advance();
    }
    return nodes;
}
/**
 * Places the given nodes on the circumference, each in an angular space proportional to its span. The first
 * node is centered on the start angle.
 *
 * @param nodes an array of n consecutive nodes.
 * @param r the radius of the circle.
 * @param angLim the angle per unit of node span.
 * @return true if the placement leaves at least minNodeDistance between any two adjacent nodes's boundary.
 */
private boolean canPlaceNodes(Node2[] nodes, double r, double angLim)
{
    // Angles start at startAngle and positions are relative to the origin, not to the graph's old
    // center.
    double      angle = startAngle;

    // Start half a sector early so that the first node is centered on the start angle
    if (nodeSpans.length > 0)
        angle -= angLim * nodeSpans[0] / 2;

    for (int i = 0; i < nodes.length; i++)
    {
        double    ang, x, y;

        ang = angLim * nodeSpans[i];
        angle += ang / 2;  //place in center of sector
        x = (r * Math.cos(angle));
        y = (r * Math.sin(angle));

        angle += ang / 2;
        layoutGraph.setCenter(nodes[i], x, y);

        if (i > 0)
        {
            // An early return leaves later nodes at the previous try's positions. The caller keeps
            // retrying until a full pass succeeds, so those positions never survive.
            if (nodeDistance(layoutGraph, nodes[i], nodes[i - 1]) < minNodeDistance)
                return false;
        }
    }
    // The check between the last and first node closes the ring. A single node or an empty array
    // always passes.
    return nodes.length <= 1 ||
            nodeDistance(layoutGraph, nodes[0], nodes[nodes.length-1]) >= minNodeDistance;
}
/**
 * Gets the distance between the bounds of two nodes.
 *
 * @param layoutGraph the graph holding the nodes.
 * @param src the source node.
 * @param dst the second node in the pair.
 * @return a distance, which is zero if the bounds intersect.
 */
private static double nodeDistance(Graph layoutGraph, Node2 src, Node2 dst)
{
    Rect         a, b;

    a = layoutGraph.getBounds(src);
    b = layoutGraph.getBounds(dst);
    // Overlapping bounds give 0, which fails any positive minNodeDistance and forces the radius to
    // grow.
    if (Rect.intersects(a, b))
        return 0;
    double    gapY = gapBetween(a, b, false);
    double    gapX = gapBetween(a, b, true);
    // If the rectangles overlap on one axis, that gap is 0 and the result is just the gap on the
    // other axis.
    return Math.sqrt(gapY * gapY + gapX * gapX);
}
/**
 * Returns the distance between the given rectangles in one dimension. If they intersect in that dimension, then
 * the result is zero.
 *
 * @param a a rectangle provided by the graph system with width and height.
 * @param b another rectangle in the same coordinate system.
 * @param horizontal computes the horizontal distance when set to true, else the vertical one.
 */
private static double gapBetween(Rect a, Rect b, boolean horizontal)
{
    double    minB, maxA, minA, maxB;
    minA = horizontal ? a.getMinX() : a.getMinY();
    maxA = horizontal ? a.getMinX() + a.getWidth() : a.getMinY() + a.getHeight();
    minB = horizontal ? b.getMinX() : b.getMinY();
    maxB = horizontal ? b.getMinX() + b.getWidth() : b.getMinY() + b.getHeight();
    return intervalGap(minA, maxA, minB, maxB);
}
/**
 * Gets the gap between two intervals.
 *
 * @param minA the min a
 * @param maxA the max a
 * @param minB the min b
 * @param maxB the max b
 * @return the gap between two intervals
 */
private static double intervalGap(double minA, double maxA, double minB, double maxB)
{
    // The sign is lost when nodeDistance squares the gap. Example: A = [10, 20], B = [0, 5] gives
    // -5.
    if (maxB < minA)
        return maxB - minA; //B to the left; represent as negative gap
    if (maxA < minB)
        return minB - maxA; //A to the left
    return 0; //overlapping intervals
}
/**
 * This method gets an iterator on a number of nodes, and places them on a circle of the fixed radius with equal
 * angle distances, starting at the start angle.
 * @param n <code>NodeIterator</code> for the circumference traversal
 *
 * @param gap unused.
 */
@Deprecated
@Marker
public void placeOnCircle(NodeIterator n, double gap)
{
    double    xNode, yNode, angle,
            step = Geometry.toRadians(360.0/n.size());
    angle = startAngle;
    n.reset();

    while (n.hasMore())
    {  //place at bounds of circle
        xNode = (fixedRadius * Math.cos(angle));
        yNode = (fixedRadius * Math.sin(angle));
        // This lets the method work when it is called before doLayout has set layoutGraph.
        if (layoutGraph == null)
            layoutGraph = ((Graph) n.current2().getGraph());
        layoutGraph.setCenter(n.current2(), xNode, yNode);

        angle += step;
        n.advance();
    }
}
/**
 * This method is used to determine the size of a node.
 *
 * @param node a Node to be measured.
 * @return the length of the node's diagonal.
 */
double getNodeRadius(Node2 node)
{
    double nodeW = layoutGraph.getWidth(node);
    double nodeH = layoutGraph.getHeight(node);
    // This is the full diagonal, not half of it; a 30 x 40 node gives 50. computeNodeSpans uses it
    // as a diameter.
    return Math.sqrt(nodeW * nodeW + nodeH * nodeH);
}
/**
 * This method calculates the radius of the largest node, but at least minRadius. If only one node is involved,
 * its center is the center of the circle, so zero is returned.
 *
 * @param n the nodes.
 */
private double findLargestNodeRadius(NodeIterator n)
{
    double     largest;
    // Important, if only one node is there, it is the center of the circle.
    if (n.size() == 1)
        return 0.0d;
    // Starting from minRadius makes it a floor on the result, even when every node is smaller.
    largest = minRadius;

    n.reset();
    while (n.hasMore())
    {
        double     r = getNodeRadius(n.current2());
        largest = Math.max(largest, r);
        n.advance();
    }
    return largest;
}
/**
 * Computes the span of each node, the total span and the largest node size.
 * @param n the nodes
 */
@Deprecated
@Marker
public void computeNodeSpans(NodeIterator n)
{
    totalNodeSpan = 0;
    nodeSpans = new double[n.size()];
    maxNodeRadius = 0;
    n.reset();
    for (int i = 0; i < nodeSpans.length; i++)
    {
        Node2    current = n.current2();
        double    diameter = getNodeRadius(current);
        // Each node's span already includes minNodeDistance once; e.g. a 50 diagonal and a
        // distance of 30 give 80.
        nodeSpans[i] = diameter + minNodeDistance;
        maxNodeRadius = Math.max(maxNodeRadius, diameter);
        totalNodeSpan += nodeSpans[i];
        n.advance();
    }
}
/**
 * Ordering is ascending by getSecondSize, with ties broken by descending getSize.
 */
private static final class NodeOrderComparator implements Comparator<Object>
{
    public NodeOrderComparator() {}

    @Override
    public final int compare(Object a, Object b)
    {
        Node2 n1 = (Node2) a;
        Node2 n2 = (Node2) b;
        if (n1.getSecondSize() < n2.getSecondSize())
            return -1;
        if (n1.getSecondSize() > n2.getSecondSize())
            return +1;
        if (n1.getSize() < n2.getSize())
            return +1;
        if (n1.getSize() > n2.getSize())
            return -1;
        return 0;
    }
}
/**
 * Sequences the nodes cluster by cluster.
 */
static class ClusterSequencer implements CursorFactory
{
    private byte measure;  //distance metric code
    NodeMap clusterMap;
    private NodeList2 orderedNodes;
    /** The registry holds each detected cluster as an array list. */
    private Map<Object,Object> clusters;
    /** The graph to cluster. */
    private Graph graph;
    /** The clustering resolution. */
    private double resolution = 0.5;
    ClusterSequencer(Graph g, byte m)
    {
        this.measure = m;
        this.clusterMap = Factory.createSourceReadable();
        this.graph = g;
    }
    ClusterSequencer(Graph g, byte m, double r)
    {
        this(g, m);
        this.resolution = r;
    }
    /**
     * Returns the nodes in cluster order; the order is built once.
     * @param g ignored
     * @return an iterator over the ordered nodes
     */
    @Override
    public NodeIterator cursorOf(app.graph2.Graph g)
    {
        // The order is computed on the first call only. Later calls ignore g and return the same
        // node order.
        if (orderedNodes == null)
            orderedNodes = buildOrder();
        return orderedNodes.iterator4();
    }
    /**
     * Returns the clusterMap.
     *
     * @return the cluster map
     */
    NodeMap getClusterMap()
    {
        return clusterMap;
    }
    /**
     * Builds the node order cluster by cluster, sorting the nodes within each cluster.
     *
     * @return the ordered nodes
     */
    private NodeList2 buildOrder()
    {
        clusters = clusterNodes();
        NodeList2 nodes = new NodeList2();
        // The TreeMap yields clusters in ascending cluster id, so the sequence is stable from run
        // to run.
        for (Iterator it = clusters.keySet().iterator(); it.hasNext(); )
        {
            ArrayList nodeList = (ArrayList) clusters.get(it.next());
            Sorting.sortListWith(nodeList, new NodeOrderComparator());
            nodes.addAll(nodeList);
        }
        return nodes;
    }
    /**
     * Clusters the graph's nodes and groups them by cluster id.
     *
     * @return a mapping of cluster ids to lists of their nodes.
     */
    private Map<Object,Object> clusterNodes()
    {
        NodeMap values;
        values = Factory.createSourceReadable();
        // collect a value for each node: its center, the point the clustering measures
        NodeIterator it = graph.nodes();
        while (it.hasMore())
        {
            values.set(it.current2(), graph.getCenter(it.current2()));
            it.advance();
        }
        // The limit is 20 for resolutions up to 0.2 and 100 above; the cluster count is fixed at
        // 10.
        int        maxC = resolution <= 0.2 ? 20 : 100;
        int        numClusters = 10;
        Point[]    clusterCenters = new Point[numClusters];
        Scoring.cluster(graph, clusterMap, values, DistanceMetric.fromCode(measure), numClusters, maxC, clusterCenters);
        // group the nodes by their cluster id
        clusters = new TreeMap<>();
        for (NodeIterator iter = graph.nodes(); iter.hasMore(); iter.advance())
        {
            Node2    node = iter.current2();
            // The id is boxed so it can serve as a TreeMap key. Nodes with equal ids share one
            // list.
            Integer     clID = clusterMap.readInt(node);
            if (clusters.get(clID) == null)
                clusters.put(clID, new ArrayList());
            ((ArrayList) clusters.get(clID)).add(node);
        }
        return clusters;
    }
}
/**
 * Sequences the nodes by their angle around a center point.
 */
@Deprecated
@Marker
public static class AngleSequencer implements CursorFactory
{
    private Point                     center;
    private final RadialLayouter layout;
    /**
     * Returns the center.
     *
     * @return the center
     */
    public Point getCenter()
    {
        return center;
    }
    /**
     * Sets the center around which the angles are measured.
     *
     * @param center <code>Point</code> instance.
     */
    public void setCenter(Point center)
    {
        this.center = center;
    }
    /** Returns the nodes in angle sequence order. */
    @Override
    public NodeIterator cursorOf(app.graph2.Graph inputGraph)
    {
        // Only the layout Graph exposes the node center coordinates read below.
        if (!(inputGraph instanceof Graph))
            throw new IllegalArgumentException("This sequencer only works for LayoutGraphs");

        Graph     graph = (Graph) inputGraph;
        NodeList2    nodes = new NodeList2(graph.nodes());
        NodeMap         angleMap = graph.createNodeMap();
        // The center is the origin unless setCenter was called; doLayout sets it to the center of
        // the graph's bounds.
        double        cX = this.center.getX();
        double        cY = this.center.getY();

        for (NodeIterator nIt = graph.nodes(); nIt.hasMore(); nIt.advance())
        {
            Node2    aNode = nIt.current2();
            double        deltaY = graph.getCenterY(aNode) - cY;
            double        deltaX = graph.getCenterX(aNode) - cX;

            // For a unit circle, the first quadrant reaches values from 0 to pi/2 (both inclusive, too),
            // the second quadrant extends from pi/2 to pi, the third goes from -pi to -pi/2 and the last
            // has values from -pi/2 to 0.
            double aangle = Math.atan2(deltaY, deltaX);

            // Rotate by the angle offset and normalise.
            aangle -= layout.angleOffset;
            angleMap.set(aNode, Vector2D.normalizeAngle(aangle, 0));
        }

        // Sort the node list by their angles
        nodes.sort(Sorting.comparingByC(angleMap));
        // The angles are read only by the sort.
        graph.disposeNodeMap(angleMap);
        return nodes.iterator4();
    }
    /** Creates a sequencer for the given layouter. */
    public AngleSequencer(RadialLayouter layout)
    {
        this.layout = layout;
        center = new Point();
    }
}
}
