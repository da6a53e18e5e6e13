/*
 * Computes a ring order and a radius for a radial layout by mixing force-directed passes with
 * circular placement. computeRadius and placeOnCircle are the entry points. Each creates the
 * fixedNodes map and a LayoutPipeline whose pre-stages set node radii and reset weights, then runs
 * the initial, spaced and refine passes in an order chosen by fixedOrder, node count and
 * isSortByAngle. The passes share fixedNodes (true marks a ring node), the ring list behind
 * getNodeList, layoutNodes, nodeCount, minRadius, nodeWeights and springForce. fixedNodes must
 * exist before any pass reads it, and it is disposed only after the last pass; applyResults then
 * writes the final ring order to the graph's provider under PERIPHERAL_SEQUENCE_KEY.
 */
package app.layout2;

import app.graph.RadialLayouter;
import app.graph2.Boundable;
import app.graph2.Connectivity;
import app.graph2.Cursor2;
import app.graph2.CursorFactory;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.EntryStore;
import app.graph2.Graphs;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.graph2.SafeRandom;
import app.graph2.Sorter;
import app.graph2.Sorting;
import app.graph2.TypeKey;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Transform;
import app.util.Marker;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Radial layouter that decides which nodes sit on the outer cycle and in what order, letting the
 * rest settle inside under spring and repulsion forces.
 */
@Deprecated
@Marker
public class OrganicCycleLayout extends RadialLayouter {

    /**
     * When true, computeRadius starts with runInitialPass, and placeOnCircle skips assignSlots and
     * uses runInitialPass followed by a refine pass.
     */
    public boolean isFixedOrder() {
        return this.fixedOrder;
    }

    public void setFixedOrder(boolean fixedOrder) {
        this.fixedOrder = fixedOrder;
    }

    /**
     * Nodes in this list are marked fixed, and so placed on the ring, by both assignSlots and
     * removeOutliers. Their count also raises the maxFixed lower bound in computeRadius, which
     * replaces a null list with an empty one.
     */
    public void setPriorityNodes(NodeList2 priorityNodes) {
        this.priorityNodes = priorityNodes;
    }

    static {
        // Key under which applyResults looks up the graph's data provider for the resulting ring
        // order.
        PERIPHERAL_SEQUENCE_KEY = new TypeKey<>(NodeList2.class,
                OrganicCycleLayout.class, "OrganicCycleLayout",
                "PeripheralSequenceDpKey");
    }

    private NodeList2 priorityNodes;

    /**
     * Upper bound on the number of enlargement rounds in the overlap loop at the end of
     * runRefinePass.
     */
    private static final int DEFAULT_ITERATIONS = 5;

    private static final TypeKey<NodeList2> PERIPHERAL_SEQUENCE_KEY;

    /**
     * Pipeline pre-stage that sets the model weight of every node currently in the ring list to
     * 1.0 before each pipeline run.
     */
    static class WeightResetter implements Visitor {
        private final OrganicCycleLayout layout;

        WeightResetter(OrganicCycleLayout organicCycleLayout) {
            this.layout = organicCycleLayout;
        }

        @Override
        public void apply(LayoutContext source, GraphView model) {
            int[] state = Guard.getGuard();
            NodeIterator nodes = this.layout.getNodeList().iterator4();
            while (nodes.hasMore()) {
                model.getNode(nodes.current2()).setWeight(1.0D);
                nodes.advance();
                if (state == null) {
                    break;
                }
            }
        }
    }

    /**
     * Pipeline pre-stage that copies each graph node's size into the force model as a radius
     * before the simulation starts.
     */
    static class NodeSizeApplier implements Visitor {
        NodeSizeApplier() {
        }

        @Override
        public void apply(LayoutContext source, GraphView model) {
            Node2 node;
            Graph g = model.getGraph();
            int[] state = Guard.getGuard();
            NodeIterator nodes = g.nodes();
            while (nodes.hasMore()) {
                node = nodes.current2();
                // Each node gets the larger of its width and height as its radius.
                model.getNode(node).setRadius(Math.max(g.getWidth(node), g.getHeight(node)));
                nodes.advance();
                if (state == null) {
                    break;
                }
            }
        }
    }

    /**
     * Pairs a node with an expanded box so that Sorter.sort can report every two nodes whose boxes
     * meet.
     */
    static class PositionedNode implements Boundable {
        private Node2 node;

        private Rect bounds;

        PositionedNode(Node2 node, Rect bounds) {
            this.node = node;
            this.bounds = bounds;
        }

        public Node2 getNode() {
            return this.node;
        }

        @Override
        public Rect getBox() {
            return this.bounds;
        }
    }

    /**
     * Spring force that records the value computed for each node.
     */
    static class SpringForce extends CircularConstraint {

        /**
         * Owning layout whose nodeWeights map receives each computed spring length. That map must
         * exist whenever this force runs, so runSpacedPass creates it before installing the force.
         */
        private final OrganicCycleLayout layout;

        SpringForce(OrganicCycleLayout layout) {
            this.layout = layout;
        }

        /**
         * Lets the circular constraint compute the force vector first, then stores the vector's
         * length for the node. StepScaler later averages these stored lengths over the free nodes.
         */
        @Override
        public Vector2D create(LayoutNode side, LayoutContext source, ForceAccumulator context) {
            super.create(side, source, context);
            this.layout.nodeWeights.set(side.getRefNode(), context.length());
            return context;
        }
    }

    /**
     * Callback for Sorter.sort. Each reported pair of PositionedNode objects becomes an
     * EdgeOverlapCheck in the collected list, which buildOverlapSet returns.
     */
    static class PairCollector implements Sorter.PairCallback {

        private Guard collected;

        private final OrganicCycleLayout layout;

        public Guard getCollected() {
            return this.collected;
        }

        @Override
        public void accept(Object a, Object b) {
            PositionedNode pa = (PositionedNode) a;
            PositionedNode pb = (PositionedNode) b;
            this.collected.add(new EdgeOverlapCheck(this.layout, pa.getNode(), pb.getNode()));
        }

        public PairCollector(OrganicCycleLayout layout) {
            this.layout = layout;
            this.collected = new Guard();
        }
    }

    /**
     * Orders nodes by the atan2 angle of their centre about the origin, which lies between −π and
     * π. A node at (1, 0) has angle 0 and sorts before a node at (0, 1), which has angle π/2.
     */
    private static final class AngleComparator implements Comparator<Object> {

        private final Graph graph;

        public AngleComparator(Graph graph) {
            this.graph = graph;
        }

        @Override
        public final int compare(Object a, Object b) {
            Node2 nodeA = (Node2) a;
            Node2 nodeB = (Node2) b;
            double angleA = Math.atan2(this.graph.getCenterY(nodeA), this.graph.getCenterX(nodeA));
            double angleB = Math.atan2(this.graph.getCenterY(nodeB), this.graph.getCenterX(nodeB));
            if (angleA < angleB)
                return -1;
            if (angleA > angleB)
                return 1;
            return 0;
        }
    }

    /**
     * Pair of nodes whose boxes were found too close. pruneOverlaps re-tests it with overlaps
     * after each enlargement and drops it once the pair is apart.
     */
    static class EdgeOverlapCheck {

        Node2 source;

        Node2 target;

        private final OrganicCycleLayout layout;

        EdgeOverlapCheck(OrganicCycleLayout organicCycleLayout, Node2 source, Node2 target) {
            this.layout = organicCycleLayout;
            this.source = source;
            this.target = target;
        }

        /**
         * With a positive s0, the pair still counts when the gap between the two boxes is below
         * s0: a gap of 3 with s0 = 5 gives true. With s0 of zero or less, the boxes must actually
         * intersect.
         */
        boolean overlaps(double s0) {
            Graph g = this.layout.getLayoutGraph();
            if (s0 > 0.0D)
                return (g.getBounds(this.source).distanceTo(g.getBounds(this.target)) < s0);
            return Rect.intersects(g.getBounds(this.source), g.getBounds(this.target));
        }
    }

    /**
     * Lengthens the springs while the free nodes still move a lot and
     * scales the cycle nodes by the same ratio.
     */
    static class StepScaler implements Visitor {
        /**
         * Both the threshold and the multiplier for the spring growth. runSpacedPass sets it to
         * 0.2 times the starting spring length.
         */
        private double step;

        /**
         * Current outer spring radius. It starts at minlen and only grows.
         */
        private double accumulated;

        private final OrganicCycleLayout layout;

        public double getStep() {
            return this.step;
        }

        public void setStep(double step) {
            this.step = step;
        }

        public double getAccumulated() {
            return this.accumulated;
        }

        public void setAccumulated(double accumulated) {
            this.accumulated = accumulated;
        }

        /**
         * Runs as a main stage on each iteration. It averages the stored spring lengths of the
         * free nodes, weighted by how far each moved, and when the average is large enough it
         * lengthens the spring and pushes the ring nodes outward.
         */
        @Override
        public void apply(LayoutContext source, GraphView model) {
            Graph g = model.getGraph();
            int[] state = Guard.getGuard();
            NodeList2 boundary = this.layout.getNodeList();
            // With no free nodes there is nothing to average, and this early return also keeps the
            // divisor further down positive.
            if (g.nodeCount() - boundary.size() <= 0)
                return;
            double mw = 0.0D;
            double ratio = 1.0D / model.getMaxMove();
            NodeIterator nodes = g.nodes();
            while (true) {
                if (nodes.hasMore()) {
                    Node2 node = nodes.current2();
                    if (state == null)
                        break;
                    if (!this.layout.fixedNodes.readBoolean(node)) {
                        // Each free node's recorded spring value is weighted by model.getNode(node).getDistance()
                        // divided by model.getMaxMove().
                        double mass = model.getNode(node).getDistance() * ratio;
                        mw += this.layout.nodeWeights.readDouble(node) * mass;
                    }
                    nodes.advance();
                    continue;
                }
                // The sum is divided by the number of free nodes, not by the number of nodes
                // visited, so ring nodes lower the average.
                mw /= (double) (g.nodeCount() - boundary.size());
                break;
            }
            double thr = this.step;
            double norm = 1.0D - source.getScale();
            // The spring grows by step * mw * (1 − source.getScale()). It is applied only when that
            // reaches step, that is when mw * (1 − source.getScale()) ≥ 1.
            double dist = this.step * mw * norm;
            // Worked case: minlen 10 gives step 2. mw = 1.5 and source.getScale() = 0.2 give dist
            // = 2 * 1.5 * 0.8 = 2.4 ≥ 2, so accumulated becomes 12.4 and the ring nodes scale by
            // 1.24.
            if (mw != 0.0D && dist >= thr) {
                double old = this.accumulated;
                this.accumulated = this.accumulated + dist;
                this.layout.springForce.setOuterRadius(this.accumulated);
                // accumulated starts at minlen, so old is not zero. Going from 10 to 12 gives a
                // scale of 1.2, and the ring nodes move out by the same 1.2.
                double scale = this.accumulated / old;
                NodeIterator nit = boundary.iterator4();
                while (nit.hasMore()) {
                    GraphView.ScratchPool ss = model.getNode(nit.current2());
                    // Ring nodes are scaled about the origin, and their z coordinate is set to 0.
                    ss.setCenter(ss.getX() * scale, ss.getY() * scale, 0.0D);
                    nit.advance();
                }
            }
        }

        StepScaler(OrganicCycleLayout organicCycleLayout) {
            this.layout = organicCycleLayout;
        }
    }

    /**
     * Expands each node's box by half of sp1 on every side, so two boxes meet exactly when the gap
     * between the original boxes is at most sp1. Sorter reports the meeting pairs to
     * PairCollector, and the resulting checks are returned. With sp1 = 10, a 20 by 20 box at (0,
     * 0) becomes (−5, −5, 30, 30).
     */
    private Guard buildOverlapSet(NodeIterator ndi, double sp1) {
        Guard nodeset = new Guard();
        int[] state = Guard.getGuard();
        double sp2 = sp1 * 0.5D;
        while (ndi.hasMore()) {
            Node2 node;
            node = ndi.current2();
            nodeset.add(new PositionedNode(node, expandRect(getLayoutGraph().getBounds(node), sp2)));
            ndi.advance();
            if (state == null) {
                break;
            }
        }
        PairCollector collector = new PairCollector(this);
        Sorter.sort(nodeset, collector);
        return collector.getCollected();
    }

    /**
     * Grows the rectangle by expand on each side, so width and height grow by twice expand: (0, 0,
     * 20, 20) with 5 becomes (−5, −5, 30, 30).
     */
    private static Rect expandRect(Rect bounds, double expand) {
        return new Rect(bounds.getMinX() - expand, bounds
                .getMinY() - expand, bounds
                .getWidth() + 2.0D * expand, bounds
                .getHeight() + 2.0D * expand);
    }

    /**
     * Unlinks through the cursor before advancing it, so checks that no longer hold under sep can
     * be removed while the set is being walked.
     */
    private void pruneOverlaps(Guard overlapSet, double sep) {
        int[] state = Guard.getGuard();
        Cursor2 enu = overlapSet.cursor();
        while (enu.hasMore()) {
            EdgeOverlapCheck check = (EdgeOverlapCheck) enu.current();
            if (!check.overlaps(sep))
                overlapSet.unlinkCursor(enu);
            enu.advance();
            if (state == null) {
                break;
            }
        }
    }

    /**
     * Scales every centre about the origin, not about the centroid. The sizes of the nodes
     * themselves are left alone.
     */
    private void scalePositions(double factor) {
        Graph g = getLayoutGraph();
        int[] state = Guard.getGuard();
        NodeIterator nodes = g.nodes();
        while (nodes.hasMore()) {
            Node2 node = nodes.current2();
            g.setCenter(node, g.getCenterX(node) * factor, g.getCenterY(node) * factor);
            nodes.advance();
            if (state == null)
                break;
        }
    }

    /**
     * Measures distance from the origin, so it equals the outer ring radius only after the layout
     * has been centred there. An empty graph gives 0.
     */
    private double maxRadialDistance() {
        double r = 0.0D;
        int[] state = Guard.getGuard();
        Graph g = getLayoutGraph();
        NodeIterator nodes = g.nodes();
        while (nodes.hasMore()) {
            Node2 node = nodes.current2();
            double x = g.getCenterX(node);
            double y = g.getCenterY(node);
            double candidate = Math.max(r, Math.sqrt(x * x + y * y));
            if (state == null)
                return candidate;
            r = candidate;
            nodes.advance();
        }
        return r;
    }

    /**
     * Places the nodes that lie within two standard deviations of the mean
     * distance from the centroid on a circle and fixes the nodes near its rim.
     */
    private void removeOutliers() {
        Graph g = getLayoutGraph();
        // cc is the plain average of all node centres, and the distances below are measured from
        // it.
        Point cc = computeCentroid(g.nodes());
        double avgX = 0.0D;
        int[] state = Guard.getGuard();
        double avgX2 = 0.0D;
        double len = g.nodeCount();
        NodeIterator nit = g.nodes();
        double current;
        while (true) {
            if (nit.hasMore()) {
                double x = cc.distanceTo(g.getCenter(nit.current2()));
                avgX += x;
                current = avgX2 + x * x;
                if (state == null)
                    break;
                avgX2 = current;
                nit.advance();
                continue;
            }
            current = avgX / len;
            break;
        }
        double mean = current;
        // Sample variance of the distances, (nΣx² − (Σx)²) / (n(n − 1)). Distances 1, 2 and 3 give
        // (3·14 − 36) / 6 = 1, so the standard deviation is 1. A single node gives 0/0, which is
        // NaN, so the test against 0.1 fails and no outliers are collected.
        double avgX2x = (len * avgX2 - avgX * avgX) / (len * (len - 1.0D));
        if (avgX2x < 0.0D)
            avgX2x = 0.0D;
        avgX2x = Math.sqrt(avgX2x);
        NodeList2 fixed = new NodeList2();
        // When the spread is 0.1 or less, every node counts as an inlier and fixed stays empty.
        if (avgX2x > 0.1D) {
            NodeIterator outlierCursor = g.nodes();
            do {
                if (!outlierCursor.hasMore())
                    break;
                Node2 node = outlierCursor.current2();
                double x = cc.distanceTo(g.getCenter(node));
                // Nodes beyond two standard deviations of the mean distance are collected, then
                // passed to pin before the circle run. pin.unhideAll() is called only after core.getCostModel() has
                // been read, so keep that order.
                if (x < mean - 2.0D * avgX2x || x > mean + 2.0D * avgX2x)
                    fixed.add(node);
                outlierCursor.advance();
            } while (state != null);
        }
        // Hiding the outliers means the circular run sees only inliers. It is centred at cc and
        // uses the mean distance as its fixed radius, with automatic radius turned off.
        NodeGroup pin = new NodeGroup(g);
        pin.hide(fixed);
        CircularLayout core = new CircularLayout();
        core.setFinished(true);
        core.setBounds(cc);
        core.setListener(this.fixedNodes);
        core.setAutoRadius(false);
        core.setBaseRadius(mean);
        core.setOffset(mean);
        core.setFinished(true);
        core.layout(g);
        NodeList2 cnodes = core.getCostModel();
        pin.unhideAll();
        // The centroid and the mean distance are recomputed from the nodes that the circular run
        // reports, so the rim test below uses the new circle.
        Point cm = computeCentroid(cnodes.iterator4());
        double distanceSum = 0.0D;
        double clen = cnodes.size();
        NodeIterator nodes = cnodes.iterator4();
        while (true) {
            if (nodes.hasMore()) {
                distanceSum += cm.distanceTo(g.getCenter(nodes.current2()));
                nodes.advance();
                if (state == null)
                    break;
                continue;
            }
            mean = distanceSum / clen;
            break;
        }
        NodeIterator nodes2 = g.nodes();
        fixing:
        while (true) {
            if (nodes2.hasMore()) {
                Node2 node = nodes2.current2();
                double x = cm.distanceTo(g.getCenter(node));
                if (state == null)
                    break;
                // Every node whose distance from cm reaches within getMinNodeDistance() of that mean counts as a
                // rim node and is fixed.
                if (x >= mean - getMinNodeDistance())
                    this.fixedNodes.set(node, true);
                nodes2.advance();
                continue;
            }
            if (this.priorityNodes != null) {
                Iterator iterator = this.priorityNodes.iterator();
                while (iterator.hasNext()) {
                    Node2 next = (Node2) iterator.next();
                    this.fixedNodes.set(next, true);
                    if (state == null)
                        break fixing;
                }
            }
            // The ring list is emptied here and refilled below in sequencer order, so ring order
            // follows angle rather than the order in which nodes were fixed.
            setNodeList(new NodeList2());
            break;
        }
        // An AngleSequencer is recentred on cm so that angles are measured about the new circle's
        // centre. layoutNodes is replaced by the sequencer's order, and runSpacedPass reads that
        // centre back for its start angle.
        CursorFactory plc = getSequencer();
        if (plc instanceof RadialLayouter.AngleSequencer)
            ((RadialLayouter.AngleSequencer) plc).setCenter(new Point(cm.getX(), cm.getY()));
        this.layoutNodes = new NodeList2(plc.cursorOf(g));
        NodeIterator it2 = this.layoutNodes.iterator4();
        while (it2.hasMore()) {
            Node2 node = it2.current2();
            if (this.fixedNodes.readBoolean(node))
                getNodeList().addLast(node);
            it2.advance();
            if (state == null)
                break;
        }
    }

    /**
     * The iterator is reset first because callers may pass one that has already been walked. An
     * empty iterator divides 0 by 0 and yields NaN coordinates.
     */
    private Point computeCentroid(NodeIterator nit) {
        Graph g = getLayoutGraph();
        double acx = 0.0D;
        int[] state = Guard.getGuard();
        double acy = 0.0D;
        nit.reset();
        while (true) {
            if (nit.hasMore()) {
                Node2 node = nit.current2();
                acx += g.getCenterX(node);
                acy += g.getCenterY(node);
                nit.advance();
                if (state == null)
                    break;
                continue;
            }
            acx /= (double) nit.size();
            acy /= (double) nit.size();
            break;
        }
        return new Point(acx, acy);
    }

    /**
     * Centre of the bounding box of all nodes. An empty edge set is passed, so edges do not widen
     * the box.
     */
    private Point computeCenter() {
        Graph g = getLayoutGraph();
        Rectangle2 br = GraphUtils.collectBounds(g,
                g.nodes(), new ElementSet().edges(), false);
        return new Point(br.getCenterX(), br
                .getCenterY());
    }

    /**
     * Per-node boolean: true means the node belongs to the ring. It is created at the start of
     * computeRadius or placeOnCircle and disposed before they return.
     */
    private NodeMap fixedNodes;

    private boolean fixedOrder = false;

    /**
     * Copies the ring list into a new NodeList2, so later changes to the ring list do not alter
     * the stored result.
     */
    private void applyResults() {
        Graph g = getLayoutGraph();
        Reader data = g.getDataProvider(PERIPHERAL_SEQUENCE_KEY);
        // Results are written back only when the graph's provider under this key is an EntryStore.
        if (data instanceof EntryStore)
            ((EntryStore) data).set(g,
                    new NodeList2(getNodeList().iterator4()));
    }

    /**
     * Spring force currently installed. runSpacedPass uses a SpringForce, and runRefinePass
     * replaces it with a plain CircularConstraint.
     */
    private CircularConstraint springForce;

    /**
     * Spring length recorded per node during runSpacedPass. It is disposed when that pass ends.
     */
    private NodeMap nodeWeights;

    /**
     * Gives the nodes a starting arrangement. Without angle sorting, an organic layout is run
     * first, with temporary edges keeping components together. The graph is then centred on its
     * bounding box, a CircularLayout that reports fixed nodes into fixedNodes sets the ring list,
     * and the radius that layout reports is returned.
     */
    private double runInitialPass(LayoutPipeline config, ForceLayoutSettings budget) {
        int[] state = Guard.getGuard();
        Graph g = getLayoutGraph();
        prepare:
        {
            if (!isSortByAngle()) {
                setNodeList(new NodeList2());
                ElementSet cedges = new ElementSet();
                // A disconnected graph gets chain edges between its components so the organic
                // layout keeps them together. They are removed again after that layout, so the
                // graph's edges are unchanged when this method returns.
                if (!Connectivity.isConnected(g))
                    cedges =
                            Connectivity.chainEdges(g);
                InitialOrganicLayout initialLayout = new InitialOrganicLayout();
                initialLayout.setQuality(0.3D);
                initialLayout.setDeterministic(true);
                initialLayout.setAvoidOverlaps(true);
                initialLayout.setCompactness(0.5D);
                // Minimum and maximum edge length are both set to the largest node radius, which
                // asks for uniform edge lengths.
                initialLayout.setMinimumEdgeLength(getMaxNodeRadius());
                initialLayout.setMaximumEdgeLength(getMaxNodeRadius());
                initialLayout.disableOrientationAndLabeling();
                initialLayout.layout(g);
                if (cedges.size() > 0) {
                    EdgeIterator ei = cedges.edges();
                    while (ei.hasMore()) {
                        g.removeEdge(ei.currentEdge());
                        ei.advance();
                        if (state == null)
                            break prepare;
                    }
                }
                if (!isAdaptiveRadius()) {
                    // The farthest centre is measured before the transform, so after scaling it
                    // lies exactly at getFixedRadius(), for example 50 scaled to 200 by a factor
                    // of 4.
                    double r = maxRadialDistance();
                    Transform sc = new Transform();
                    // All nodes are scaled so that the farthest one lies at getFixedRadius(). If every node
                    // sits at the origin, r is 0 and the factor is infinite.
                    sc.setUniformScale(getFixedRadius() / r);
                    sc.layout(g);
                }
            }
        }
        CircularLayout uniformcircle = new CircularLayout();
        uniformcircle.setListener(this.fixedNodes);
        uniformcircle.setAutoRadius(isAdaptiveRadius());
        // r is measured before the translation, so its width and height also size the circle
        // offset further down.
        Rectangle2 r = GraphUtils.collectBounds(g, g.nodes(), new ElementSet().edges(), false);
        Point center = new Point(r.getCenterX(), r.getCenterY());
        double cx = center.getX();
        double cy = center.getY();
        NodeIterator nit2 = g.nodes();
        while (true) {
            translate:
            {
                if (nit2.hasMore()) {
                    g.translate(nit2.current2(), -cx, -cy);
                    nit2.advance();
                    if (state == null)
                        break translate;
                    continue;
                }
                // Without angle sorting, the offset is the minimum node distance, and the code
                // leaves the loop before the half-diagonal offset is set.
                if (!isSortByAngle()) {
                    uniformcircle.setOffset(getMinNodeDistance());
                    uniformcircle.setFinished(false);
                    if (state != null)
                        break;
                }
            }
            // With angle sorting, the offset is half the diagonal of the bounds: 60 by 80 gives
            // √(30² + 40²) = 50.
            double hw = r.getWidth() / 2.0D;
            double hh = r.getHeight() / 2.0D;
            uniformcircle.setOffset(Math.sqrt(hw * hw + hh * hh));
            uniformcircle.setFinished(false);
            break;
        }
        if (!isAdaptiveRadius())
            uniformcircle.setBaseRadius(getFixedRadius());
        uniformcircle.layout(g);
        // The nodes the circular layout reports become the ring list.
        setNodeList(uniformcircle.getCostModel());
        return uniformcircle.getFinalRadius();
    }

    /**
     * Chooses the ring, then lets the free nodes settle inside a growing spring radius. With angle
     * sorting and an AngleSequencer, removeOutliers picks the ring and the start angle comes from
     * the first ring node about the sequencer centre. Otherwise assignSlots picks the ring and the
     * start angle is π divided by the ring size. The base class turns the ring into minlen, the
     * starting spring length.
     */
    private double runSpacedPass(LayoutPipeline config, double convergeRadius, int fixedCount, ForceLayoutSettings budget) {
        double minlen;
        Graph g = getLayoutGraph();
        int[] state = Guard.getGuard();
        this.nodeWeights = g.createNodeMap();
        CursorFactory plc = getSequencer();
        if (isSortByAngle() && plc instanceof RadialLayouter.AngleSequencer) {
            removeOutliers();
            Node2 firstn = getNodeList().first();
            double cx = ((RadialLayouter.AngleSequencer) plc).getCenter().getX();
            double cy = ((RadialLayouter.AngleSequencer) plc).getCenter().getY();
            double x = g.getCenterX(firstn) - cx;
            double y = g.getCenterY(firstn) - cy;
            double a0 = Math.atan2(y, x);
            setStartAngle(a0);
            minlen = super.computeRadius(getNodeList().iterator4(), convergeRadius);
            if (state == null) {
                assignSlots(fixedCount, g.nodeCount());
                setStartAngle(Math.PI / getNodeList().iterator4().size());
                minlen = super.computeRadius(getNodeList().iterator4(),
                        convergeRadius);
            }
        } else {
            assignSlots(fixedCount, g.nodeCount());
            setStartAngle(Math.PI / getNodeList().iterator4().size());
            minlen = super.computeRadius(getNodeList().iterator4(), convergeRadius);
        }
        // Free nodes are moved to the origin so the force run starts them from the centre.
        clearPositions();
        this.springForce = new SpringForce(this);
        // minlen 50 gives an outer radius of 50, an inner radius of 10 and a StepScaler step of
        // 10.
        this.springForce.setOuterRadius(minlen);
        this.springForce.setInnerRadius(0.2D * minlen);
        Direction3 sdir = new Direction3(this.springForce, Direction3.STANDARD_MODE, 0.0D, 1.0D);
        sdir.setValue(1.0D);
        sdir.setMode(Direction3.WEIGHT_MODE);
        config.addForce(sdir);
        StepScaler scaler = new StepScaler(this);
        config.addMainStage(scaler);
        scaler.setAccumulated(minlen);
        scaler.setStep(0.2D * minlen);
        // Minimum and maximum distance are both set to the largest node radius for this run.
        config.setMaxDistance(getMaxNodeRadius());
        config.setMinDistance(getMaxNodeRadius());
        budget.setEdgeAttraction(2.0D);
        config.layout(g);
        // The scaler and the spring direction are taken off the shared pipeline, which the refine
        // pass runs again.
        config.removeMainStage(scaler);
        config.removePostStage(sdir);
        // nodeWeights is disposed here, so no SpringForce may run after this point.
        g.disposeNodeMap(this.nodeWeights);
        double radius = maxRadialDistance();
        // Nodes within max(getMinNodeDistance()/2, getMaxNodeRadius()) of the outer radius are fixed and put onto the ring.
        fixDistantNodes(radius, Math.max(getMinNodeDistance() / 2.0D, getMaxNodeRadius()));
        // Free nodes whose two ring neighbours sit side by side on the ring are inserted between
        // them.
        mergeAdjacentPairs();
        // The start angle is the angle of the first ring node about the origin, and the base class
        // computes the returned radius from the final ring.
        Node2 first = getNodeList().first();
        double x0 = g.getCenterX(first);
        double y0 = g.getCenterY(first);
        double a0 = Math.atan2(y0, x0);
        setStartAngle(a0);
        return super.computeRadius(getNodeList().iterator4(), radius);
    }

    /**
     * Rates each node by the cycle distance to its neighbours and fixes the
     * first {@code fixedCount} nodes plus those without any distance.
     */
    private void assignSlots(int fixedCount, int freeCount) {
        // dmap holds each node's score, and the lowest-scoring nodes are fixed first.
        Graph g = getLayoutGraph();
        int[] state = Guard.getGuard();
        NodeMap dmap = g.createNodeMap();
        int cycCount = g.nodeCount();
        if (this.priorityNodes != null) {
            Iterator iterator = this.priorityNodes.iterator();
            while (iterator.hasNext()) {
                Node2 b = (Node2) iterator.next();
                if (state == null)
                    break;
                this.fixedNodes.set(b, true);
            }
        }
        // narr and indexMap both hold positions in layoutNodes order, and the scores measure
        // distances along that order.
        Node2[] narr = this.layoutNodes.toNodeArray();
        NodeMap indexMap = g.createNodeMap();
        int iter = 0;
        NodeIterator nodes = this.layoutNodes.iterator4();
        while (nodes.hasMore()) {
            indexMap.set(nodes.current2(), iter);
            nodes.advance();
            iter++;
            if (state == null)
                break;
        }
        boolean treeCase = Graphs.isTreeLike(g);
        int start = 0;
        if (state == null && narr.length > 0) {
            start = this.fixedNodes.readBoolean(narr[0]) ? 1 : 0;
        } else {
            // Fixed nodes score −1 and, in a tree-like graph, leaves score 0. Any other node
            // scores the sum over its edges of the cyclic gap to the neighbour minus one. With 10
            // nodes, i = 2 and a neighbour at j = 9, the gap is min(7, 3) − 1 = 2, and adjacent
            // neighbours add 0.
            for (int i = 0; i < narr.length; i++) {
                Node2 node = narr[i];
                if (this.fixedNodes.readBoolean(node)) {
                    dmap.set(node, -1);
                    continue;
                }
                if (treeCase && node.degree() == 1) {
                    dmap.set(node, 0);
                    continue;
                }
                int degsum = 0;
                EdgeIterator edges = node.edges();
                while (edges.hasMore()) {
                    int j = indexMap.readInt(edges.currentEdge().opposite(node));
                    int dist;
                    if (i > j) {
                        dist = Math.min(i - j, j + cycCount - i) - 1;
                    } else {
                        dist = Math.min(j - i, cycCount + i - j) - 1;
                    }
                    degsum += dist;
                    edges.advance();
                }
                dmap.set(node, degsum);
            }
            // narr is reordered by score, so the walk below meets nodes in score order rather than
            // layout order.
            Sorting.sortArrayWith(narr, Sorting.comparingByA(dmap));
        }
        int acc = 0;
        // The first fixedCount nodes visited are fixed whatever their score. After that, only
        // nodes scoring 0 or less are fixed, and those include any already fixed at −1.
        for (int k = start; k < freeCount; ) {
            Node2 node = narr[k];
            if (acc < fixedCount || dmap.readInt(node) <= 0) {
                this.fixedNodes.set(node, true);
                acc++;
            }
            k++;
            if (state == null)
                break;
        }
        // The ring is rebuilt in layoutNodes order, not score order, so the cycle keeps the
        // sequence the nodes started in.
        NodeList2 ringNodes = new NodeList2();
        NodeIterator ringCursor = this.layoutNodes.iterator4();
        int sz;
        while (true) {
            if (ringCursor.hasMore()) {
                Node2 node = ringCursor.current2();
                sz = this.fixedNodes.readBoolean(node) ? 1 : 0;
                if (state == null)
                    break;
                if (sz != 0)
                    ringNodes.add(node);
                ringCursor.advance();
                continue;
            }
            setNodeList(ringNodes);
            sz = getNodeList().size();
            break;
        }
        // After the ring is set, mergeAdjacentPairs tries to pull in free nodes that bridge two
        // ring neighbours.
        if (sz <= freeCount)
            mergeAdjacentPairs();
        g.disposeNodeMap(dmap);
        g.disposeNodeMap(indexMap);
    }

    /**
     * Inserts free nodes between two consecutive cycle neighbours until the
     * cycle holds every node or nothing changes anymore.
     */
    private void mergeAdjacentPairs() {
        // A node is inserted only when exactly two of its neighbours are fixed and those two are
        // consecutive on the ring. Ring A, B, C with free X joined to A and B becomes A, X, B, C.
        int[] state = Guard.getGuard();
        NodeList2 members = getNodeList();
        // If the ring already holds as many nodes as were counted in nodeCount, nothing is left to
        // insert.
        if (members.size() >= this.nodeCount)
            return;
        NodeList2 hangs = new NodeList2();
        NodeIterator nodes = getLayoutGraph().nodes();
        while (nodes.hasMore()) {
            Node2 node = nodes.current2();
            boolean fixed = this.fixedNodes.readBoolean(node);
            if (state == null)
                return;
            if (!fixed)
                hangs.add(node);
            nodes.advance();
        }
        boolean collapsible = true;
        // Whole passes repeat while any insertion happened, because a newly fixed node can
        // complete the pair of another free node. Each insertion removes a node from hangs, so the
        // passes end.
        while (collapsible) {
            collapsible = false;
            NodeIterator nit = hangs.iterator4();
            while (nit.hasMore()) {
                Node2 node = nit.current2();
                NodeList2 pair = new NodeList2();
                NodeIterator adjnodes = node.neighbors();
                while (adjnodes.hasMore()) {
                    Node2 adj = adjnodes.current2();
                    boolean fixed = this.fixedNodes.readBoolean(adj);
                    if (fixed)
                        pair.add(adj);
                    adjnodes.advance();
                }
                if (pair.size() == 2) {
                    Node2 first = pair.first();
                    Node2 last = pair.last();
                    ListNode fs = members.findNode(first);
                    ListNode ls = members.findNode(last);
                    // Both directions are tested, so the node is inserted between the pair
                    // whichever of the two comes first in cyclic order.
                    if (members.cyclicNext(fs) == ls) {
                        members.insertAfter(node, fs);
                        this.fixedNodes.set(node, true);
                        hangs.remove(node);
                        collapsible = true;
                    } else if (members.cyclicNext(ls) == fs) {
                        members.insertAfter(node, ls);
                        this.fixedNodes.set(node, true);
                        hangs.remove(node);
                        collapsible = true;
                    }
                }
                if (members.size() >= this.nodeCount)
                    return;
                nit.advance();
            }
        }
    }

    /**
     * Only free nodes are scaled about the origin, so ring nodes keep their placed positions.
     */
    private void scaleUnfixed(double f) {
        Graph g = getLayoutGraph();
        int[] state = Guard.getGuard();
        NodeIterator nodes = g.nodes();
        while (nodes.hasMore()) {
            Node2 node = nodes.current2();
            if (!this.fixedNodes.readBoolean(node))
                g.setCenter(node, g.getCenterX(node) * f, g.getCenterY(node) * f);
            nodes.advance();
            if (state == null)
                break;
        }
    }

    /**
     * Free nodes are moved to the origin while ring nodes stay where they are. runSpacedPass calls
     * this just before installing the spring force.
     */
    void clearPositions() {
        Graph g = getLayoutGraph();
        int[] state = Guard.getGuard();
        NodeIterator nodes = g.nodes();
        while (nodes.hasMore()) {
            Node2 node = nodes.current2();
            if (!this.fixedNodes.readBoolean(node))
                g.setCenter(node, 0.0D, 0.0D);
            nodes.advance();
            if (state == null)
                break;
        }
    }

    /**
     * Marks every node whose distance from the origin is at least r − range. The ring then becomes
     * all fixed nodes, including earlier ones, sorted by angle. With r = 100 and range 15, nodes
     * at 85 or farther join.
     */
    private void fixDistantNodes(double r, double range) {
        NodeList2 farnodes = new NodeList2();
        Graph g = getLayoutGraph();
        int[] state = Guard.getGuard();
        NodeIterator nit = g.nodes();
        while (nit.hasMore()) {
            Node2 node = nit.current2();
            double x = g.getCenterX(node);
            double y = g.getCenterY(node);
            double dist = Math.sqrt(x * x + y * y);
            if (state == null)
                return;
            if (dist >= r - range)
                this.fixedNodes.set(node, true);
            if (this.fixedNodes.readBoolean(node))
                farnodes.add(node);
            nit.advance();
        }
        Sorting.sortListWith(farnodes, new AngleComparator(g));
        setNodeList(farnodes);
    }

    /**
     * The cast requires the pipeline's stop criterion to be a CostEstimator. computeRadius
     * installs one, and any other type fails with ClassCastException.
     */
    public void applyTimeLimit(LayoutPipeline c, long time) {
        CostEstimator constraint = (CostEstimator) c.getStopCriterion();
        constraint.setMaxTime(time);
    }

    /**
     * Total node count, set by computeRadius and placeOnCircle. mergeAdjacentPairs compares the
     * ring size against it.
     */
    private int nodeCount;

    /**
     * Node order as passed in by the caller, or as produced by the sequencer in removeOutliers.
     * assignSlots derives cyclic distances from it.
     */
    private NodeList2 layoutNodes;

    /**
     * Lower bound set by computeRadius. runRefinePass shrinks the layout to it when adaptive
     * radius is on and the requested radius is larger.
     */
    private double minRadius;

    /**
     * Returns the ring radius. Small graphs get a plain circle in caller order; larger graphs go
     * through the force passes, which also fix the ring order and store it through applyResults.
     */
    @Override
    @Deprecated
    @Marker
    public double computeRadius(NodeIterator nodes, double r0) {
        computeNodeSpans(nodes);
        int[] state = Guard.getGuard();
        // 6.283185307179586 is 2π, so the minimum radius is at least getTotalNodeSpan() divided by 2π, and never
        // below r0.
        minRadius = Math.max(getTotalNodeSpan() / 6.283185307179586D, r0);
        if (this.priorityNodes == null) this.priorityNodes = new NodeList2();
        Graph g = getLayoutGraph();
        // maxFixed is 4(√n − 1) + 1, or the number of priority nodes if that is larger. n = 25
        // gives 17, and n = 9 gives 9.
        int maxFixed = Math.max(this.priorityNodes.size(),
                (int) (4.0D * (Math.sqrt(g.nodeCount()) - 1.0D) + 1.0D));
        this.nodeCount = g.nodeCount();
        this.layoutNodes = new NodeList2(nodes);
        // The force path needs more than 8 nodes and n ≥ maxFixed. n = 9 with maxFixed 9
        // qualifies, since 9 > 8.
        if (g.nodeCount() > 8 && g.nodeCount() > maxFixed - 1) {
            this.fixedNodes = g.createNodeMap();
            LayoutPipeline config = new LayoutPipeline(false);
            // budget is registered as a listener, and the passes adjust its edge attraction and
            // node repulsion.
            ForceLayoutSettings budget = new ForceLayoutSettings();
            config.addListener(budget);
            config.setEnabled(true);
            // Time budget in milliseconds, 1000·(n − ring size)^0.75 with a floor of 500. 16 nodes
            // off the ring give 16^0.75 = 8, so 8000 ms.
            long time = Math.max((long) (1000.0D * Math.pow((g.nodeCount() - getNodeList().size()), 0.75D)), 500L);
            CostEstimator controlled = new CostEstimator();
            controlled.setMaxTime(time);
            controlled.setAlpha(0.05D);
            controlled.setBeta(0.03D);
            config.setStopCriterion(controlled);
            // Node sizes are applied first, then the weights of ring nodes are reset.
            config.addPreStage(new NodeSizeApplier());
            config.addPreStage(new WeightResetter(this));
            double radius;
            if (this.fixedOrder) {
                radius = runInitialPass(config, budget);
                if (state == null)
                    radius = runSpacedPass(config, r0, maxFixed, budget);
            } else {
                radius = runSpacedPass(config, r0, maxFixed, budget);
            }
            // Every branch ends in the refine pass. The node maps from the passes are handed back
            // through g.disposeNodeMap only after applyResults has run.
            double result = runRefinePass(config, radius, budget, getMaxNodeRadius());
            applyResults();
            g.disposeNodeMap(this.fixedNodes);
            return result;
        }
        // Small graphs skip the force passes: the caller's order becomes the ring, starting at
        // angle π/n.
        setStartAngle(Math.PI / g.nodeCount());
        setNodeList(this.layoutNodes);
        return super.computeRadius(this.layoutNodes.iterator4(), r0);
    }

    /**
     * Places the given nodes on the ring. The ring is chosen by assignSlots with at least 8 fixed
     * nodes, or by runInitialPass when fixedOrder is set, and is then refined by force passes
     * before the order is stored.
     */
    @Override
    @Deprecated
    @Marker
    public void placeOnCircle(NodeIterator nodes, double offset) {
        Graph g = getLayoutGraph();
        int[] state = Guard.getGuard();
        this.fixedNodes = g.createNodeMap();
        this.layoutNodes = new NodeList2(nodes);
        LayoutPipeline config = new LayoutPipeline(false);
        ForceLayoutSettings budget = new ForceLayoutSettings();
        config.addListener(budget);
        config.setEnabled(true);
        config.addPreStage(new NodeSizeApplier());
        config.addPreStage(new WeightResetter(this));
        this.nodeCount = g.nodeCount();
        if (!this.fixedOrder) {
            assignSlots(8, this.nodeCount);
            // When the graph is small or the ring already covers every node, the nodes go straight
            // onto the circle in the order given.
            if (g.nodeCount() <= 8 || g.nodeCount() <= getNodeList().size()) {
                setStartAngle(Math.PI / g.nodeCount());
                super.placeOnCircle(this.layoutNodes.iterator4(), 0.0D);
                setNodeList(this.layoutNodes);
                return;
            }
            // Only ring nodes are placed first, spaced from angle π divided by the ring size. Free
            // nodes then start at the origin for the refine pass.
            setStartAngle(Math.PI / getNodeList().size());
            super.placeOnCircle(getNodeList().iterator4(), 0.0D);
            clearPositions();
            // The convergence radius shrinks with graph size: getFixedRadius() divided by the square root of
            // the node count.
            runRefinePass(config, getFixedRadius(), budget, getFixedRadius() / Math.sqrt(g.nodeCount()));
            if (state == null) {
                runInitialPass(config, budget);
                runRefinePass(config, getFixedRadius(), budget, getFixedRadius() / Math.sqrt(g.nodeCount()));
            }
        } else {
            runInitialPass(config, budget);
            runRefinePass(config, getFixedRadius(), budget, getFixedRadius() / Math.sqrt(g.nodeCount()));
        }
        g.disposeNodeMap(this.fixedNodes);
        applyResults();
    }

    /**
     * Final pass: pulls free nodes inside the ring with a circular spring and repulsion, rebuilds
     * the ring from the outermost nodes, places it, and with adaptive radius enlarges the layout
     * until no two boxes are closer than convergeRadius.
     */
    private double runRefinePass(LayoutPipeline config, double r0, ForceLayoutSettings budget, double convergeRadius) {
        int[] state = Guard.getGuard();
        // With both flags set, the radius is at least getTotalNodeSpan() / 2π.
        if (isAdaptiveRadius() && isSortByAngle())
            r0 = Math.max(r0, getTotalNodeSpan() / 6.283185307179586D);
        Graph g = getLayoutGraph();
        // With r0 = 200 and minRadius 150, the whole layout scales by 0.75 and r0 becomes 150.
        if (isAdaptiveRadius() && r0 > this.minRadius) {
            double sf = this.minRadius / r0;
            Transform scaler = new Transform();
            scaler.setUniformScale(sf);
            scaler.setScaleRelative(false);
            scaler.layout(g);
            r0 = this.minRadius;
        }
        budget.setNodeRepulsion(3.0D);
        config.setMinDistance(convergeRadius);
        config.setMaxDistance(convergeRadius);
        // Repulsion acts within max(convergeRadius, getMinNodeDistance()) and is as strong as
        // convergeRadius. It is damped with a value of 0.25.
        Direction3 dnr = new Direction3(new NodeRepulsionForce(), Direction3.DEFAULT_MODE, 0.0D, Math.max(convergeRadius, getMinNodeDistance()));
        ((NodeRepulsionForce) dnr.getModel()).setRepulsionStrength(convergeRadius);
        dnr.setValue(0.25D);
        dnr.setMode(Direction3.DAMPING_MODE);
        config.addForce(dnr);
        this.springForce = new CircularConstraint();
        // The spring length is r0 minus the tolerance, which is at least half of getMinNodeDistance().
        double lim = Math.max(convergeRadius / 2.0D, getMinNodeDistance() / 2.0D);
        // convergeRadius 40 and minimum node distance 30 give lim = 20, so the spring holds nodes
        // between 20 and r0 − 20.
        this.springForce.setOuterRadius(r0 - lim);
        this.springForce.setInnerRadius(lim);
        Direction3 dir = new Direction3(this.springForce, Direction3.STANDARD_MODE, 0.0D, 1.0D);
        config.addForce(dir);
        dir.setValue(1.0D);
        // The budget follows the same formula as in computeRadius, with 200 ms as the floor.
        long time;
        if (isAdaptiveRadius() && !this.fixedOrder) {
            time = ((CostEstimator) config.getStopCriterion()).getMaxTime();
            if (state == null)
                time = (long) (1000.0D * Math.pow((g.nodeCount() - getNodeList().size()), 0.75D));
        } else {
            time = (long) (1000.0D * Math.pow((g.nodeCount() - getNodeList().size()), 0.75D));
        }
        applyTimeLimit(config, Math.max(200L, time));
        config.layout(g);
        if (isAdaptiveRadius()) {
            // The random source is seeded with a constant, and convergeRadius bounds the
            // displacement.
            SafeRandom random = new SafeRandom(42L);
            new RandomDisplacer(random, convergeRadius).displace(g);
        }
        double r1 = r0;
        double radius = maxRadialDistance();
        // Nodes within half the minimum node distance of the farthest one, together with those
        // already fixed, form the new ring, sorted by angle about the origin.
        fixDistantNodes(radius, getMinNodeDistance() / 2.0D);
        Node2 firstn = getNodeList().first();
        double x = g.getCenterX(firstn);
        double y = g.getCenterY(firstn);
        double a0 = Math.atan2(y, x);
        // Placement starts at the first ring node's current angle, so the ring keeps its rotation.
        // With adaptive radius, the base class recomputes the radius from the ring before placing.
        if (isAdaptiveRadius()) {
            setStartAngle(a0);
            radius = super.computeRadius(getNodeList().iterator4(), radius);
            if (state == null) {
                setStartAngle(a0);
                super.placeOnCircle(getNodeList().iterator4(), 0.0D);
            }
        } else {
            setStartAngle(a0);
            super.placeOnCircle(getNodeList().iterator4(), 0.0D);
        }
        // w becomes the largest width or height among ring nodes. df = (radius − w) / r1, so
        // radius 220, w 20 and r1 160 give 1.25, and free nodes scale outward only when df exceeds
        // 1.
        double w = 0.0D;
        NodeIterator nits = getNodeList().iterator4();
        double df;
        while (true) {
            if (nits.hasMore()) {
                Rect nb = g.getBounds(nits.current2());
                w = Math.max(w, nb.getHeight());
                df = Math.max(w, nb.getWidth());
                if (state == null)
                    break;
                w = df;
                nits.advance();
                continue;
            }
            df = (radius - w) / r1;
            break;
        }
        if (df > 1.0D)
            scaleUnfixed(df);
        // Pairs closer than convergeRadius are collected. Each round grows the radius by max(w/5,
        // 5) and scales all positions by the same ratio: radius 100 and w 40 give a step of 8, a
        // factor of 1.08. It stops when no pair is left or after DEFAULT_ITERATIONS enlargements.
        if (isAdaptiveRadius()) {
            Guard overlapSet = buildOverlapSet(g.nodes(), convergeRadius);
            pruneOverlaps(overlapSet, convergeRadius);
            double spScale = Math.max(w / 5.0D, 5.0D);
            int count = 0;
            // Enlarge the layout step by step while node bounds still overlap
            do {
                if (overlapSet.isEmpty() || count++ >= DEFAULT_ITERATIONS)
                    return radius;
                double enlarged = radius + spScale;
                scalePositions(enlarged / radius);
                pruneOverlaps(overlapSet, convergeRadius);
                radius = enlarged;
            } while (state != null);
        }
        return radius;
    }
}
