package app.bus.routing;

import app.graph2.Cursor2;
import app.graph2.CachedState;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.ObjectStack;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.graph2.Sorter;
import app.graph2.Sorting;
import app.layout.Attribute;
import app.layout.Block;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Keys;
import app.layout.PointList;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * OrthogonalSweepline - A sweepline algorithm for computing the orthogonal sight patches
 * of a set of Nodes and Edges and their adjacencies
 */
public class OrthogonalSweepline {

    private Graph g;
    private boolean verticalPass;

    // Sight patches
    private Guard verticalPatches;      // list of vertical sweepline-generated patches
    private Guard horizontalPatches;    // list of horizontal sweepline-generated patches
    private Guard openEvents;           // list of open events along the sweepline
    private Guard closeEvents;          // list of close events along the sweepline
    private CoordinateEquality segmentIndex;   // the segment equality predicate
    private SweepTree sweepTreeA;       // the primary vertical sweepline segment tree
    private SweepTree sweepTreeB;       // the secondary vertical sweepline segment tree
    private SweepTree verticalSweepTree; // the sweep tree used by sweepVerticalPass
    private Guard eventQueue;
    private Guard vertEvents;
    private Guard horizEvents;
    private ElementSet edgeList;
    private NodeList2 nodeList;

    // Adjacency Information
    private DataStoreFilter horizontalAdjacency; // maps each sight patch to the record of its first end
    private DataStoreFilter verticalAdjacency;   // maps each sight patch to the patches it crosses
    private NodeMap recordMap;
    private NodeMapAdapter nodeRecords;

    // Boundaries
    private Rectangle2 boundingBox; // Boundary box
    private boolean boundingBoxSet;
    private double padding;         // Amount of padding around the computed bounding box
    private boolean hasPadding;

    // Mode flags
    private boolean trackIntersections; // If the sight patches keep track of the patches they cross
    private boolean preferVertical;     // If Channel patches should be created
    private byte mode;                  // Either vertical, horizontal or vertical plus horizontal

    // Statistics
    private int intersectionCount = 0;  // Number of sight patch intersections detected
    private int additionalObstacles = 0;
    private long idCounter;
    private double halo;                // Amount of separation between segments and nodes

    public static final byte MODE_VERTICAL = 2;
    public static final byte MODE_HORIZONTAL = 4;
    public static final byte MODE_BIDIRECTIONAL = 8;
    private static final double EPSILON = 0.01;
    private static final byte SIDE_LEFT = 1;
    private static final byte SIDE_RIGHT = 2;
    private static final int MAX_SWEEP_DEPTH = 5;

    /**
     * Constructs a new instance of the Orthosweep Routine
     * @param g graph holding the graph information
     */
    public OrthogonalSweepline(Graph g) {
        this.g = g;
        nodeList = new NodeList2(g.nodes());
        edgeList = g.getShape();
        initFields();
    }

    public OrthogonalSweepline(Graph g, ElementSet es) {
        this.g = g;
        nodeList = new NodeList2(g.nodes());
        edgeList = es;
        initFields();
    }

    /**
     * A null query keeps all nodes or all edges; otherwise only those the reader reports true are
     * kept.
     */
    public OrthogonalSweepline(Graph g, Object nodeQuery, Object edgeQuery) {
        this.g = g;
        if (nodeQuery != null) {
            Reader nodeFilter = g.getReader(nodeQuery);
            nodeList = new NodeList2();
            NodeIterator nodes = g.nodes();
            while (nodes.hasMore()) {
                if (nodeFilter.getBool(nodes.node()))
                    nodeList.add(nodes.node());
                nodes.advance();
            }
        } else {
            nodeList = new NodeList2(g.nodes());
        }
        if (edgeQuery != null) {
            Reader edgeFilter = g.getReader(edgeQuery);
            edgeList = new ElementSet();
            EdgeIterator edges = g.edges();
            while (edges.hasMore()) {
                if (edgeFilter.getBool(edges.edge()))
                    edgeList.add(edges.edge());
                edges.advance();
            }
        } else {
            edgeList = g.getShape();
        }
        initFields();
    }

    private void initFields() {
        idCounter = 0;
        mode = MODE_VERTICAL;
        halo = 3;
        boundingBoxSet = false;
        hasPadding = false;
        trackIntersections = false;
        preferVertical = false;
    }

    /**
     * Creates a new segment with the given start point and extent
     * @param x0 Starting x-coordinate
     * @param y0 Starting y-coordinate
     * @param x1 Extent in x-direction
     * @param y1 Extent in y-direction
     * @return a segment with the start and end points
     */
    private Bar createSegment(double x0, double y0, double x1, double y1) {
        Bar s;
        // x1 and y1 are extents, not end points. Channel is checked before CrossingBar, and compute sets
        // trackIntersections whenever preferVertical is set.
        if (verticalPass) {
            if (preferVertical) {
                s = new Channel(x0, y0, x0 + x1, y0 + y1, true);
            } else if (trackIntersections) {
                s = new CrossingBar(x0, y0, x0 + x1, y0 + y1, true);
            } else {
                s = new Bar(x0, y0, x0 + x1, y0 + y1, true);
            }
            verticalPatches.add(s);

            return s;
        }
        if (preferVertical) {
            // The sweep runs on transposed coordinates here, so x and y are exchanged back. x0=10,
            // y0=20, x1=5, y1=30 gives a patch from (20,10) to (50,15) rather than from (10,20) to
            // (15,50).
            s = new Channel(y0, x0, y0 + y1, x0 + x1, false);
            horizontalPatches.add(s);

            return s;
        }
        if (trackIntersections) {
            s = new CrossingBar(y0, x0, y0 + y1, x0 + x1, false);
            horizontalPatches.add(s);

            return s;
        } else {
            s = new Bar(y0, x0, y0 + y1, x0 + x1, false);
            horizontalPatches.add(s);

            return s;
        }
    }

    /**
     * Links the patches of two events as adjacent in both directions and counts the intersection.
     * @param st1 the incoming segment pair
     * @param st2 the outgoing segment pair
     */
    private void linkAdjacent(SweepEvent st1, SweepEvent st2) {
        Bar s1 = (Bar) st1.getData();
        Bar s2 = (Bar) st2.getData();
        ((Guard) verticalAdjacency.get(s1)).add(s2);
        ((Guard) verticalAdjacency.get(s2)).add(s1);
        intersectionCount++;
    }

    /**
     * Creates links between NodeRecord objects, storing the nearest list of neighbours about a given node in the four
     * cardinal directions.
     * @param st1 the incoming start point
     * @param st2 the outgoing end point
     * @param dir the direction in which the pair of segments interset
     */
    private void connectRecords(SweepEvent st1, SweepEvent st2, byte dir) {
        Node2 source = (Node2) st1.getData();
        NodeRecord nr2 = (NodeRecord) recordMap.get(st2);
        NodeRecord nr1 = (NodeRecord) nodeRecords.get(source);
        // SIDE_LEFT means the obstacle lies above the free event in y, so the event becomes the
        // node's north neighbour; north is toward smaller y. In the horizontal pass y is the
        // original x, so the same rule yields west and east.
        if (verticalPass) {
            switch (dir) {
                case SIDE_LEFT:
                    nr1.addNorth(st2);
                    nr2.addSouth(source);
                    break;
                case SIDE_RIGHT:
                    nr1.addSouth(st2);
                    nr2.addNorth(source);
                    break;
                default:
                    break;
            }
            return;
        }
        switch (dir) {
            case SIDE_LEFT:
                nr1.addWest(st2);
                nr2.addEast(source);
                break;
            case SIDE_RIGHT:
                nr1.addEast(st2);
                nr2.addWest(source);
                break;
            default:
                break;
        }
    }

    /**
     * Creates links between NodeRecord objects, storing the nearest links about a given node
     * @param st1 the incoming start point
     * @param st2 the outgoing end point
     * @param dir the direction in which the pair of segments interset
     */
    private void linkRecordsByFace(SweepEvent st1, SweepEvent st2, byte dir) {
        Node2 source = (Node2) st1.getData();
        NodeRecord nr2 = (NodeRecord) recordMap.get(st2);
        NodeRecord nr1 = (NodeRecord) nodeRecords.get(source);
        if (verticalPass) {
            switch (dir) {
                case SIDE_LEFT:
                    // linkSegmentRecords runs after every batch, so the same pair recurs. A
                    // contact is skipped when the event's last contact on that side is already
                    // this node. Only the last entry is compared, so a repeat after another
                    // contact is still added.
                    if ((Node2) nr2.getLastSouthContact() != source) {
                        nr1.addNorthContact(st2);
                        nr2.addSouthContact(source);
                    }
                    break;
                case SIDE_RIGHT:
                    if ((Node2) nr2.getLastNorthContact() != source) {
                        nr1.addSouthContact(st2);
                        nr2.addNorthContact(source);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (dir) {
            case SIDE_LEFT:
                if ((Node2) nr2.getLastEastContact() != source) {
                    nr1.addWestContact(st2);
                    nr2.addEastContact(source);
                }
                break;
            case SIDE_RIGHT:
                if ((Node2) nr2.getLastWestContact() != source) {
                    nr1.addEastContact(st2);
                    nr2.addWestContact(source);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Swaps the x and y coordinates of all edge ports, bends and nodes. Allows us to compute the horizontal
     * sight patch list with the vertical sweep.
     */
    private void swapCoordinates() {
        // Transposes the whole graph, not only the nodes and edges in nodeList and edgeList. Each
        // node rectangle (x, y, w, h) becomes (y, x, h, w), so two calls restore the original.
        EdgeIterator ce = g.edges();
        while (ce.hasMore()) {
            Edge e = ce.edge();
            g.setSourceOffset(e, Point.swap(g.getSourceOffset(e)));
            g.setTargetOffset(e, Point.swap(g.getTargetOffset(e)));
            Point pt;
            PointList bends = g.getPointList(e);
            for (int i = 0; i < bends.getCount(); i++) {
                pt = bends.getPoint(i);
                bends.setPoint(i, pt.y, pt.x);
            }
            ce.advance();
        }
        NodeIterator cn = g.nodes();
        while (cn.hasMore()) {
            Node2 n = cn.node();
            double x = g.getX(n);
            double y = g.getY(n);
            double width = g.getWidth(n);
            double height = g.getHeight(n);
            g.setSize(n, height, width);
            g.setLocation(n, y, x);
            cn.advance();
        }
    }

    /**
     * Sets the mode of the Orthogonal Sweepline routine.
     * By default, it is set to MODE_VERTICAL
     * @param mode one of MODE_VERTICAL, MODE_HORIZONTAL and MODE_BIDIRECTIONAL
     */
    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Sets the bounding box of the drawing area
     * @param box the bounding box of the drawing area
     */
    public void setBoundingBox(Rectangle2 box) {
        if (boundingBox != null) {
            // The values are copied, so the caller's rectangle is untouched when the horizontal
            // pass transposes boundingBox in place. A user box also suppresses padding.
            boundingBox.setRect(box.getX(), box.getY(), box.getWidth(), box.getHeight());
            boundingBoxSet = true;
        } else {
            boundingBox = new Rectangle2(box.getX(), box.getY(), box.getWidth(), box.getHeight());
            boundingBoxSet = true;
        }
    }

    /**
     * Specifies a padding region around the bounding box
     * @param padding the padding region
     */
    public void setPadding(double padding) {
        this.padding = padding;
        hasPadding = true;
    }

    /**
     * Sets the amount of separation between a node and the closest segments.
     * @param halo the halo
     */
    public void setHalo(double halo) {
        // Negative values use their magnitude. Zero, and NaN because the comparison fails, fall
        // back to 0.5.
        if (Math.abs(halo) > 0.0) {
            this.halo = Math.abs(halo);
        } else {
            this.halo = 0.5;
        }
    }

    /**
     * Sets whether the sight patches keep track of the patches they cross
     * @param trackIntersections whether crossings are tracked
     */
    public void setTrackIntersections(boolean trackIntersections) {
        this.trackIntersections = trackIntersections;
    }

    public void setPreferVertical(boolean preferVertical) {
        this.preferVertical = preferVertical;
    }

    /**
     * Null until a pass in this direction has run.
     */
    public Guard getVerticalPatches() {
        return verticalPatches;
    }

    public Guard getHorizontalPatches() {
        return horizontalPatches;
    }

    public Reader getHorizontalAdjacency() {
        return horizontalAdjacency;
    }

    public Reader getNodeRecords() {
        return nodeRecords;
    }

    /**
     * Filled only in MODE_BIDIRECTIONAL.
     */
    public Reader getVerticalAdjacency() {
        return verticalAdjacency;
    }

    /**
     * Reads both patch lists, so it expects compute to have run in MODE_BIDIRECTIONAL.
     */
    public String describe() {
        return "\n===Orthogonal Sweepline===" +
                "\nNumber of obstacles (nodes) = " + g.nodeCount()
                + "\nNumber of additional obstacles (edge segments) = " + additionalObstacles
                + "\nBoundingBox = " + boundingBox
                + "\nHalo = " + halo
                + "\nNumber of vertical sight patches = " + verticalPatches.size()
                + "\nNumber of horizontal sight patches = " + horizontalPatches.size()
                + "\nNumber of sight patch intersections = " + intersectionCount
                + "\n===Orthogonal Sweepline===\n";
    }

    /**
     * Sets up the bounding box. If no bounding box was established by the user calling setBoundingBox(Rectangle2),
     * the bounds of the graph are enlarged by the padding or, if none is set, by ten times the halo.
     */
    private void applyPadding() {
        if (boundingBoxSet)
            return;
        boundingBox = computeBounds();
        int p;
        if (hasPadding) {
            // Padding is truncated to int, so 2.7 grows each side by 2. Without setPadding, the
            // default halo 3 gives 30, and a box (0,0,100,50) becomes (-30,-30,160,110).
            p = (int) padding;
        } else {
            p = (int) (10 * halo);
        }
        boundingBox.setRect(boundingBox.getX() - p, boundingBox.getY() - p, boundingBox.getWidth() + 2*p, boundingBox.getHeight() + 2*p);
    }

    private Rectangle2 computeBounds() {
        Rectangle2 result;
        // An empty graph yields a zero box at the origin, which padding then grows.
        if (g.isEmpty()) {
            result = new Rectangle2(0, 0, 0, 0);
        } else {
            result = GraphUtils.collectBounds(g, nodeList.iterator4(), edgeList.newIterator(), false);
            // Bounds are truncated toward zero: x -3.7 becomes -3 and width 10.9 becomes 10.
            result = new Rectangle2((int) result.getX(),
                    (int) result.getY(), (int) result.getWidth(), (int) result.getHeight());
        }
        return result;
    }

    private void initSweepStructures() {
        segmentIndex = new CoordinateEquality();
        eventQueue = new Guard();
        sweepTreeA = new SweepTree(this, segmentIndex);
        sweepTreeB = new SweepTree(this, segmentIndex);
        openEvents = new Guard();
        closeEvents = new Guard();
    }

    /**
     * Establishes the NodeRecord object associated with each node
     */
    private void initNodeRecords() {
        recordMap = new NodeMap();
        horizontalAdjacency = new DataStoreFilter();
        nodeRecords = new NodeMapAdapter();
        NodeIterator ni = nodeList.iterator4();
        while (ni.hasMore()) {
            nodeRecords.put((Node2) ni.current(), new NodeRecord());
            ni.advance();
        }
    }

    /**
     * Initialise the adjacency information by mapping each sight patch
     * to an empty list of crossing patches.
     */
    private void initVerticalAdjacency() {
        // Every patch gets an empty list first, so the handler can add to any patch's list without
        // a check.
        verticalAdjacency = new DataStoreFilter();
        Cursor2 it = horizontalPatches.cursor();
        while (it.hasMore()) {
            verticalAdjacency.put((Bar) it.current(), new Guard());
            it.advance();
        }
        it = verticalPatches.cursor();
        while (it.hasMore()) {
            verticalAdjacency.put((Bar) it.current(), new Guard());
            it.advance();
        }
    }

    /**
     * Maps each sight patch to the record of its first end and replaces the event lists
     * of the node records by the lists of their patches
     */
    private void buildSightAdjacency() {
        Guard sightPatches;
        if (verticalPass) {
            sightPatches = verticalPatches;
        } else {
            sightPatches = horizontalPatches;
        }
        // Each patch is mapped to the record of the free event that started it. Both passes write
        // into the one map created in initNodeRecords.
        Cursor2 iter2 = sightPatches.cursor();
        while (iter2.hasMore()) {
            Bar oneSegment = (Bar) iter2.current();
            SweepEvent event0 = oneSegment.getFirstEnd();
            NodeRecord nrSource = (NodeRecord) recordMap.get(event0);
            horizontalAdjacency.put(oneSegment, nrSource);
            iter2.advance();
        }
        // Only the lists for the two sides this pass produced are converted from events to
        // patches; the other pass converts the other two sides.
        if (verticalPass) {
            NodeIterator nIter = nodeList.iterator4();
            while (nIter.hasMore()) {
                Node2 node = (Node2) nIter.current();
                NodeRecord record = (NodeRecord) nodeRecords.get(node);
                record.northNeighbors = copyWithoutDuplicates(record.northNeighbors);
                record.southNeighbors = copyWithoutDuplicates(record.southNeighbors);
                record.northContacts = copyWithoutDuplicates(record.northContacts);
                record.southContacts = copyWithoutDuplicates(record.southContacts);
                nIter.advance();
            }
            return;
        }
        NodeIterator nIter = nodeList.iterator4();
        while (nIter.hasMore()) {
            Node2 node = (Node2) nIter.current();
            NodeRecord record = (NodeRecord) nodeRecords.get(node);
            record.westNeighbors = copyWithoutDuplicates(record.westNeighbors);
            record.eastNeighbors = copyWithoutDuplicates(record.eastNeighbors);
            record.westContacts = copyWithoutDuplicates(record.westContacts);
            record.eastContacts = copyWithoutDuplicates(record.eastContacts);
            nIter.advance();
        }
    }

    /**
     * Collects the patches of the given events, skipping missing patches and repeats of the previous patch
     * @param list the events
     * @return the list of patches
     */
    private Guard copyWithoutDuplicates(Guard list) {
        Guard newList = new Guard();
        Bar pred = null;
        Cursor2 bi = list.cursor();
        while (bi.hasMore()) {
            SweepEvent et = (SweepEvent) bi.current();
            Bar s = (Bar) et.getData();
            // Only consecutive repeats are dropped, and events still without a patch are skipped.
            // Events with patches A, A, none, B, A give A, B, A.
            if (s != pred && s != null)
                newList.add(s);
            pred = s;
            bi.advance();
        }
        return newList;
    }

    /**
     * Registers every patch of the current pass with the patches recorded as crossing it.
     */
    private void detachPatches() {
        // Mirrors the links: each patch in a patch's forwardEdges receives that patch back,
        // flagged false. Only the current pass's list is handled.
        if (verticalPass) {
            Bar seg;
            Cursor2 n2i;
            Cursor2 ni = verticalPatches.cursor();
            while (ni.hasMore()) {
                seg = (Bar) ni.current();
                n2i = ((CrossingBar) seg).forwardEdges.cursor();
                while (n2i.hasMore()) {
                    ((CrossingBar) n2i.current()).addEdge(false, (CrossingBar) seg);
                    n2i.advance();
                }
                ni.advance();
            }
            return;
        }
        Bar seg;
        Cursor2 n2i;
        Cursor2 ni = horizontalPatches.cursor();
        while (ni.hasMore()) {
            seg = (Bar) ni.current();
            n2i = ((CrossingBar) seg).forwardEdges.cursor();
            while (n2i.hasMore()) {
                ((CrossingBar) n2i.current()).addEdge(false, (CrossingBar) seg);
                n2i.advance();
            }
            ni.advance();
        }
    }

    private void releaseSweepStructures() {
        segmentIndex = null;
        eventQueue = null;
        sweepTreeA = null;
        sweepTreeB = null;
        openEvents = null;
        closeEvents = null;
    }

    /**
     * Computes the sight patches
     */
    public void compute() {
        // Must run before the first pass; a box set through setBoundingBox is left as it is.
        applyPadding();
        initNodeRecords();
        // Channel patches imply crossing tracking, so the flag is forced on here, and
        // setTrackIntersections(false) has no effect while preferVertical is set.
        if (preferVertical) {
            trackIntersections = true;
        }
        // The adjacency lists need both patch lists, so initVerticalAdjacency runs after both
        // passes and before sortAndConnectPairs.
        if (mode == MODE_BIDIRECTIONAL) {
            enableVerticalSweep();
            enableHorizontalSweep();
            initVerticalAdjacency();
            sortAndConnectPairs();
            if (preferVertical) {
                linkParallelChannels(verticalPatches);
                linkParallelChannels(horizontalPatches);
            }
            return;
        }
        if (mode == MODE_HORIZONTAL) {
            enableHorizontalSweep();
            return;
        }
        // Any mode value other than MODE_BIDIRECTIONAL and MODE_HORIZONTAL runs the vertical pass.
        enableVerticalSweep();
    }

    /**
     * Records for each channel the channels of the same direction beside it: those whose end
     * across touches its start (before) and those whose start touches its end (after), where their
     * ranges along overlap.
     */
    private void linkParallelChannels(Guard patches) {
        Object[] channels = patches.toArray();
        for (Object first : channels) {
            for (Object second : channels) {
                Channel low = (Channel) first, high = (Channel) second;
                if (low != high && Math.abs(low.getEndX() - high.getStartX()) < EPSILON
                        && low.getStartAlong() < high.getEndAlong() && high.getStartAlong() < low.getEndAlong()) {
                    low.after.add(high);
                    high.before.add(low);
                }
            }
        }
    }

    /**
     * Links the crossing horizontal and vertical patches
     */
    void sortAndConnectPairs() {
        Guard bboxList = new Guard();

        Cursor2 si = horizontalPatches.cursor();
        while (si.hasMore()) {
            bboxList.add(new EdgeBox((Bar) si.current()));
            si.advance();
        }

        si = verticalPatches.cursor();
        while (si.hasMore()) {
            bboxList.add(new EdgeBox((Bar) si.current()));
            si.advance();
        }

        Rectangle2 qa = new Rectangle2();
        Rectangle2 qb = new Rectangle2();
        Rectangle2 qc = new Rectangle2();

        Sorter.findIntersections(bboxList, new IntersectionHandler(this, qa, qb, qc, EPSILON));
    }

    /**
     * Generates vertical patches using the vertical sweepline.
     * Valid for MODE_VERTICAL and MODE_BIDIRECTIONAL modes
     */
    private void enableVerticalSweep() {
        verticalPass = true;
        verticalPatches = new Guard();
        sweepPass();
    }

    /**
     * Generates horizontal patches using the vertical sweepline.
     * Valid for MODE_HORIZONTAL and MODE_BIDIRECTIONAL modes
     */
    private void enableHorizontalSweep() {
        // Must be false before sweepPass, so that createSegment swaps each patch back to
        // untransposed coordinates and files it under horizontalPatches.
        verticalPass = false;
        horizontalPatches = new Guard();
        // Horizontal patches come from transposing everything, running the same vertical sweep and
        // transposing back. The box is transposed along with the graph so it matches the swapped
        // coordinates. The graph itself is changed in place in between, so both swaps must stay
        // paired.
        resetBoundingBox();
        swapCoordinates();
        sweepPass();
        swapCoordinates();
        resetBoundingBox();
    }

    /**
     * Inserts an open event spanning the left side of the bounding box.
     */
    private void insertSweepEvent() {
        SweepEvent event;
        idCounter++;
        // The single initial free event covers the whole left side, so all space left of the first
        // obstacle is free.
        event = new SweepEvent(boundingBox.getX(), boundingBox.getY(),
                boundingBox.getY() + boundingBox.getHeight(), (byte) 8, idCounter);
        sweepTreeA.insert(boundingBox.getY(), event);
    }

    /**
     * Closes the remaining free-space events with patches reaching the right side of the bounding box
     */
    private void createPatches() {
        // Every free event still open ends at the right side of the box. With the box at x 0..200,
        // an event opened at x=150 gives a patch 50 wide.
        Cursor2 ii = sweepTreeA.toList().cursor();
        while (ii.hasMore()) {
            SweepEvent eventFront = (SweepEvent) ii.current();
            double x1 = eventFront.getX();
            double y1 = eventFront.getMinY();
            SweepEvent eventBack = (SweepEvent) sweepTreeA.remove(y1, eventFront);
            Bar seg = createSegment(x1, y1, boundingBox.getX() +
                    boundingBox.getWidth() - x1, boundingBox.getY() +
                    boundingBox.getHeight() - y1);
            eventBack.setData(seg);
            eventFront.setData(seg);
            seg.setEnds(eventBack, eventFront);
            if (trackIntersections)
                ((CrossingBar) seg).addEdges(true, eventBack.patches);
            ii.advance();
        }
    }

    /**
     * Function to sweep in the vertical direction generating a list of vertical sight patches
     */
    private void sweepPass() {

        initSweepStructures();
        addObstacleEvents();
        splitEdges();
        eventQueue.sort(new EventComparator());
        Guard dq = eventQueue;
        insertSweepEvent();
        Cursor2 iti = dq.cursor();
        double sweepLine = dq.isEmpty() ? boundingBox.getX() : ((SweepEvent) iti.current()).getX();
        CachedState sm = CachedState.forGraph(g);

        // Phase 1: Event detection
        while (iti.hasMore()) {
            sm.check();
            SweepEvent eventFront = (SweepEvent) (iti.current());
            double px = eventFront.getX();

            // Events are applied in batches of equal x, and the previous batch runs only once x
            // grows. Within a batch, closes run before opens, so space freed by an obstacle ending
            // at x can be split again by one starting at the same x. Such zero-width pieces yield
            // no patch.
            if (px > sweepLine) {
                sweepLine = eventFront.getX();
                // At this point we can draw vertical segments from the sweep tree A
                closeAndEmitPatches();
                splitOpenSegments();
                openEvents.clear();
                closeEvents.clear();
            }

            if (eventFront.getType() == 8) {
                openEvents.add(eventFront);
            }
            if (eventFront.getType() == -8) {
                closeEvents.add(eventFront);
            }
            iti.advance();
        }

        // The final batch has no larger x to trigger it, so it is applied here. The free space
        // that remains is then closed at the right side of the box.
        closeAndEmitPatches();
        splitOpenSegments();
        openEvents.clear();
        closeEvents.clear();
        createPatches();
        buildSightAdjacency();

        // Runs only with tracking, since it treats every patch as a CrossingBar.
        if (trackIntersections)
            detachPatches();

        releaseSweepStructures();
    }

    /**
     * Transposes the bounding box
     */
    private void resetBoundingBox() {
        // Same transposition as swapCoordinates; two calls restore the box.
        boundingBox.setRect(boundingBox.getY(), boundingBox.getX(), boundingBox.getHeight(), boundingBox.getWidth());
    }

    /**
     * Sweeps over the horizontal and vertical patches and links the patches that touch
     */
    private void sweepVerticalPass() {
        openEvents = new Guard();
        closeEvents = new Guard();
        segmentIndex = new CoordinateEquality();
        vertEvents = new Guard();
        buildVerticalEvents();
        Guard eventsA = vertEvents;
        horizEvents = new Guard();
        buildHorizontalEvents();
        Guard eventsB = horizEvents;
        verticalSweepTree = new SweepTree(this, segmentIndex);
        Cursor2 iti = eventsA.cursor();
        Cursor2 itj = eventsB.cursor();
        double sweepLine = ((SweepEvent) iti.current()).getX();

        // Phase 1: Event detection
        while (iti.hasMore()) {
            SweepEvent eventFront = (SweepEvent) iti.current();

            if (eventFront.getX() > sweepLine) {
                sweepLine = eventFront.getX();
                processCloseEvents(itj);
                addOpenEvents();
                openEvents.clear();
                closeEvents.clear();
            }
            if (eventFront.getType() == 8) {
                openEvents.add(eventFront);
            }
            if (eventFront.getType() == -8) {
                closeEvents.add(eventFront);
            }
            iti.advance();
        }

        processCloseEvents(itj);
        addOpenEvents();
        openEvents.clear();
        closeEvents.clear();

        segmentIndex = null;
        vertEvents = null;
        horizEvents = null;
        verticalSweepTree = null;
        openEvents = null;
        closeEvents = null;
    }

    /**
     * Takes all event objects who have their open flag set and inserts their
     * associated segments into the sweeptree
     */
    private void addOpenEvents() {
        if (openEvents.isEmpty())
            return;
        Cursor2 iti = openEvents.cursor();
        SweepEvent eventFront;
        while (iti.hasMore()) {
            eventFront = (SweepEvent) iti.current();
            verticalSweepTree.insert(eventFront.getMinY(), eventFront);
            iti.advance();
        }
    }

    /**
     * Links the close events of the second event list up to the current sweep position with the
     * open patches they span, then removes the closed patches from the sweep tree
     * @param itj cursor over the second event list
     */
    private void processCloseEvents(Cursor2 itj) {
        if (closeEvents.isEmpty()) {
            return;
        }
        Cursor2 itii = closeEvents.cursor();
        SweepEvent eventH = (SweepEvent) itii.current();
        double yMax = eventH.getX();
        double x = 0.0;
        if (itj.hasMore()) {
            SweepEvent eventL = (SweepEvent) itj.current();
            x = eventL.getX();
        }
        while (itj.hasMore()) {
            if (x <= yMax) {
                SweepEvent eventLo = (SweepEvent) itj.current();
                x = eventLo.getX();
                if (eventLo.getType() == -8) {
                    double y = eventLo.getMinY();
                    double y1 = eventLo.getMaxY();
                    Cursor2 itk = verticalSweepTree.toList().cursor();
                    while (itk.hasMore()) {
                        SweepEvent eventZ = (SweepEvent) itk.current();
                        double y2 = eventZ.getMinY();
                        double y2p = eventZ.getMaxY();

                        if (y <= y2 && y1 >= y2p && eventZ.getX() <= x) {
                            linkAdjacent(eventLo, eventZ);
                        }

                        itk.advance();
                    }
                }
                itj.advance();
            } else {
                break;
            }
        }
        while (itii.hasMore()) {
            eventH = (SweepEvent) itii.current();
            double y = eventH.getMinY();
            verticalSweepTree.remove(y, eventH);
            itii.advance();
        }
    }

    /**
     * Closes the free-space events that end at the obstacles of the close events with
     * sightpatches and opens new free-space events in the gaps between the remaining obstacles.
     */
    private void closeAndEmitPatches() {
        if (closeEvents.isEmpty())
            return;

        Guard closeList = null;

        if (trackIntersections) {
            closeList = new Guard();
        }

        SweepEvent eventFront = null;

        // Phase 1: close the free-space events that the obstacles end on
        Cursor2 ii = closeEvents.cursor();
        while (ii.hasMore()) {
            eventFront = (SweepEvent) ii.current();
            double y1 = eventFront.getMinY();
            double y2 = eventFront.getMaxY();

            boolean vDivider = true;

            Cursor2 it = sweepTreeA.toList().cursor();

            while (it.hasMore() && vDivider) {
                SweepEvent eventBack = (SweepEvent) it.current();
                double y3 = eventBack.getMinY();
                double y4 = eventBack.getMaxY();

                // Snapshot entries are in ascending minY. Ranges wholly below are skipped, and the
                // first range starting above ends the walk. Ranges that only touch the obstacle
                // are still closed.
                if (y4 < y1) {
                    it.advance();
                    continue;
                }
                if (y3 > y2) {
                    break;
                }
                SweepEvent etb = (SweepEvent) sweepTreeA.remove(y3, eventBack);
                // A free event opened at x=10 over y 0..50 that meets an obstacle ending at x=40
                // becomes a patch from (10,0) to (40,50). The patch covers the whole free range,
                // not just the part beside the obstacle. A zero-width free event gives no patch.
                if (eventFront.getX() > eventBack.getX()) {
                    Bar seg = createSegment(eventBack.getX(), y3, eventFront.getX() - eventBack.getX(), y4 - y3);
                    if (etb.getData() instanceof Edge)
                        seg.finish();
                    etb.setData(seg);
                    eventBack.setData(seg);
                    seg.setEnds(etb, eventBack);
                    if (trackIntersections) {
                        closeList.add(seg);
                        ((CrossingBar) seg).addEdges(true, etb.patches);
                    }
                }
                it.advance();
            }
            // The close event shares its id and y-range with the open event stored in tree B,
            // because both were made with one idCounter value. That is what lets
            // CoordinateEquality find and remove the right entry here.
            sweepTreeB.remove(eventFront.getMinY(), eventFront);
            ii.advance();
        }

        // Phase 2: open free-space events between the remaining obstacles
        double yHi = 0, yLo = 0;
        // All close events of one batch share an x, so the last one's x is where free space is
        // rebuilt. closeEvents is non-empty here, so eventFront is set.
        double x2 = eventFront.getX();
        double yBL = boundingBox.getY();
        Cursor2 iti = sweepTreeB.toList().cursor();
        Cursor2 itj = sweepTreeA.toList().cursor();

        // No obstacle is left under the sweepline, so one free event spans the whole box height.
        if (iti.size() == 0) {
            idCounter++;
            SweepEvent event = new SweepEvent(x2,
                    boundingBox.getY(),
                    boundingBox.getY() + boundingBox.getHeight(),
                    (byte) 8, idCounter);
            sweepTreeA.insert(boundingBox.getY(), event);
            // New free events remember the patches just closed. With tracking, the patch later
            // made from such an event can then be linked to the patches that ended at its left
            // side.
            if (trackIntersections) {
                Cursor2 itk = closeList.cursor();
                while (itk.hasMore()) {
                    Bar s = (Bar) itk.current();
                    event.addPatch(true, s);
                    itk.advance();
                }
            }
            linkSegmentRecords();
            return;
        }

        // Tree A is empty after phase 1, so a free event is opened in each gap between obstacles,
        // with yBL tracking the top of the covered range. Example: box y 0..100 with obstacles
        // 10..20 and 15..40 gives events 0..10 and 40..100.
        if (itj.size() == 0) {
            double yHi2 = 0.0;
            while (iti.hasMore()) {
                SweepEvent eventFront2 = (SweepEvent) iti.current();
                double yLo2 = eventFront2.getMinY();
                yHi2 = eventFront2.getMaxY();

                // Overlapping obstacles only push yBL upward; yBL never moves down.
                if (yLo2 <= yBL) {
                    if (yHi2 > yBL) {
                        yBL = yHi2;
                    }
                } else {
                    // create a free-space event from (x2, yBL) to (x2, yLo2)
                    idCounter++;
                    SweepEvent event = new SweepEvent(x2, yBL, yLo2, (byte) 8, idCounter);
                    sweepTreeA.insert(yBL, event);
                    if (trackIntersections) {
                        Cursor2 itk = closeList.cursor();
                        while (itk.hasMore()) {
                            Bar s = (Bar) itk.current();
                            event.addPatch(true, s);
                            itk.advance();
                        }
                    }
                    yBL = yHi2;
                }
                iti.advance();
            }

            // Create a free-space event from the last obstacle to the top
            idCounter++;
            SweepEvent event = new SweepEvent(x2, yBL, boundingBox.getY() + boundingBox.getHeight(), (byte) 8, idCounter);
            sweepTreeA.insert(yBL, event);
            if (trackIntersections) {
                Cursor2 itk = closeList.cursor();
                while (itk.hasMore()) {
                    Bar s = (Bar) itk.current();
                    event.addPatch(true, s);
                    itk.advance();
                }
            }
            linkSegmentRecords();
            return;
        }

        // Iteratively filling in the vertical gaps
        while (yBL < boundingBox.getY() + boundingBox.getHeight()) {
            // Grab the nearest gap as given by iti into (yLo, yHi);
            boolean editA = false;
            while (iti.hasMore() && !editA) {
                SweepEvent eventHi = (SweepEvent) iti.current();
                double a = eventHi.getMinY();
                double b = eventHi.getMaxY();

                // yBL walks up from the box bottom. Each round finds the next gap between
                // obstacles in tree B. The gap gets a new event only when the next remaining
                // tree-A event starts above the gap's top. Otherwise that tree-A event is stepped
                // over and no event is opened for the gap.
                if (a <= yBL) {
                    if (b > yBL) {
                        yBL = b;
                    }
                } else {
                    editA = true;
                    yLo = yBL;
                    yHi = a;
                    yBL = b;
                }
                iti.advance();
            }
            // With no obstacle above yBL, the gap runs to the top of the box and ends the outer
            // loop.
            if (!editA) {
                yLo = yBL;
                yHi = boundingBox.getY() + boundingBox.getHeight();
                yBL = yHi;
            }

            // Open a free-space event for the gap unless the next event of sweep tree A starts within it
            boolean checked = false;
            while (itj.hasMore() && !checked) {
                SweepEvent eventBack = (SweepEvent) itj.current();
                double a = eventBack.getMinY();
                double b = eventBack.getMaxY();
                if (a > yHi) {
                    idCounter++;
                    SweepEvent event = new SweepEvent(x2, yLo, yHi, (byte) 8, idCounter);
                    sweepTreeA.insert(yLo, event);
                    if (trackIntersections) {
                        Cursor2 itk = closeList.cursor();
                        while (itk.hasMore()) {
                            Bar s = (Bar) itk.current();
                            event.addPatch(true, s);
                            itk.advance();
                        }
                    }
                } else {
                    itj.advance();
                }
                checked = true;
            }
            // Once tree A is used up, every further gap is opened.
            if (!checked) {
                idCounter++;
                SweepEvent event = new SweepEvent(x2, yLo, yHi, (byte) 8, idCounter);
                sweepTreeA.insert(yLo, event);
                if (trackIntersections) {
                    Cursor2 itk = closeList.cursor();
                    while (itk.hasMore()) {
                        Bar s = (Bar) itk.current();
                        event.addPatch(true, s);
                        itk.advance();
                    }
                }
            }
        }
        linkSegmentRecords();
    }

    /**
     * Splits the free-space events around the obstacles of the open events, emitting
     * sightpatches for the closed parts, and adds the open events to sweep tree B
     */
    private void splitOpenSegments() {
        if (openEvents.isEmpty()) {
            return;
        }
        Cursor2 iti = openEvents.cursor();
        while (iti.hasMore()) {
            SweepEvent eventA = (SweepEvent) iti.current();
            double y0 = eventA.getMinY();
            double y1 = eventA.getMaxY();
            // The tree is walked through a snapshot from toList, so the removals and insertions
            // below don't disturb the walk. The freshly inserted pieces are not split again by
            // this obstacle; the next open event takes a new snapshot and does see them.
            Cursor2 itj = sweepTreeA.toList().cursor();
            boolean editA = false;
            while (itj.hasMore() && !editA) {
                SweepEvent eventB = (SweepEvent) itj.current();
                double y2 = eventB.getMinY();
                double y3 = eventB.getMaxY();

                if (y3 < y0) {
                    itj.advance();
                    continue;
                }

                if (y2 > y1) {
                    break;
                }

                // Each free-space event that overlaps the new obstacle is cut. The parts below and
                // above it reopen at the obstacle's x, and the old range is closed as a patch.
                // Example: a free event opened at x=0 over y 0..100 meets an obstacle at x=25 over
                // 40..60. This gives new events over 0..40 and 60..100 at x=25 and a patch from
                // (0,0) to (25,100).
                SweepEvent source = (SweepEvent) sweepTreeA.remove(y2, eventB);
                SweepEvent eventLower = null;
                SweepEvent eventMidd = null;
                SweepEvent eventUpper = null;

                if (y2 < y0) {
                    idCounter++;
                    eventLower = new SweepEvent(eventA.getX(), y2, y0, (byte) 8, idCounter);
                    sweepTreeA.insert(y2, eventLower);
                }

                if (y3 > y1) {
                    idCounter++;
                    eventUpper = new SweepEvent(eventA.getX(), y1, y3, (byte) 8, idCounter);
                    sweepTreeA.insert(y1, eventUpper);
                }

                // A free event opened at this same x has zero width and is dropped without a
                // patch.
                if (eventA.getX() > eventB.getX()) {
                    Bar seg = createSegment(eventB.getX(), y2, eventA.getX() - eventB.getX(), y3-y2);

                    if (source.getData() instanceof Edge)
                        seg.finish();

                    source.setData(seg);
                    eventB.setData(seg);
                    seg.setEnds(source, eventB);
                    if (trackIntersections) {
                        if (eventLower != null)
                            eventLower.addPatch(true, seg);
                        if (eventUpper != null)
                            eventUpper.addPatch(true, seg);
                        if (eventMidd != null)
                            eventMidd.addPatch(true, seg);

                        ((CrossingBar) seg).addEdges(true, source.patches);
                    }
                } else if (trackIntersections) {
                    // Without a new patch, the pieces inherit the patches the old event carried,
                    // so what lay to their left is passed on.
                    if (eventLower != null) {
                        Cursor2 itk = eventB.patches.cursor();
                        while (itk.hasMore()) {
                            Bar s = (Bar) itk.current();
                            eventLower.addPatch(true, s);
                            itk.advance();
                        }
                    }

                    if (eventUpper != null) {
                        Cursor2 itk = eventB.patches.cursor();
                        while (itk.hasMore()) {
                            Bar s = (Bar) itk.current();
                            eventUpper.addPatch(true, s);
                            itk.advance();
                        }
                    }
                }
                itj.advance();
            }
            // The obstacle stays in tree B, keyed by its minY, until its close event removes it in
            // closeAndEmitPatches.
            sweepTreeB.insert(eventA.getMinY(), eventA);
            iti.advance();
        }
        linkSegmentRecords();
    }

    /**
     * Links the node obstacles of sweep tree B with the free-space events of sweep tree A
     * that lie directly below or above them
     */
    private void linkSegmentRecords() {
        // Both lists are in ascending minY. Tree B holds the obstacles now under the sweepline,
        // and tree A holds the free-space events.
        Cursor2 iti = sweepTreeB.toList().cursor();
        Cursor2 itj = sweepTreeA.toList().cursor();

        if (iti.size() == 0 || itj.size() == 0)
            return;

        SweepEvent head;
        double y0;
        double y1;

        // Phase 1: Enumerate the obstacle events of edges
        Guard nodelist = new Guard();

        iti.toFirst();
        while (iti.hasMore()) {
            SweepEvent segEvent = (SweepEvent) iti.current();
            Object segObj = segEvent.getData();

            // Edge obstacles are never linked themselves; they are only collected as blockers for
            // addSightEdge.
            if (segObj instanceof Edge) {
                nodelist.add(segEvent);
            }

            iti.advance();
        }
        iti.toFirst();
        head = (SweepEvent) itj.current();
        y0 = head.getMinY();
        y1 = head.getMaxY();
        // Free-space events get their record lazily, the first time they are visited here.
        if (recordMap.get(head) == null) {
            // Setup node values
            recordMap.put(head, new NodeRecord());
        }

        itj.advance();

        // Phase 2: Link the obstacles between two consecutive free-space events
        while (itj.hasMore()) {
            SweepEvent tail = (SweepEvent) itj.current();
            double y2 = tail.getMinY();
            double y3 = tail.getMaxY();
            Object o = recordMap.get(tail);
            if (o == null) {
                // Setup node values
                recordMap.put(tail, new NodeRecord());
            }
            boolean passed = false;
            while (iti.hasMore() && !passed) {
                SweepEvent throttle = (SweepEvent) iti.current();

                double t0 = throttle.getMinY();
                double t1 = throttle.getMaxY();

                if (throttle.getData() instanceof Edge) {
                    iti.advance();
                    continue;
                }

                // Obstacle below head
                if (t1 <= y0) {
                    if (t1 == y0) {
                        linkRecordsByFace(throttle, head, SIDE_RIGHT);
                    } else {
                        addSightEdge(nodelist, throttle, head, SIDE_RIGHT);
                    }
                    iti.advance();
                    continue;
                }

                // Obstacle between head and tail
                if (t0 >= y1 && t1 <= y2) {
                    if (t0 == y1)
                        linkRecordsByFace(throttle, head, SIDE_LEFT);
                    if (t0 > y1)
                        addSightEdge(nodelist, throttle, head, SIDE_LEFT);
                    if (t1 == y2)
                        linkRecordsByFace(throttle, tail, SIDE_RIGHT);
                    if (t1 < y2)
                        addSightEdge(nodelist, throttle, tail, SIDE_RIGHT);
                    iti.advance();
                    continue;
                }

                // Anything else overlaps head or lies above tail, and is left for the next head
                // and tail pair.
                passed = true;
            }
            head = tail;
            y0 = y2;
            y1 = y3;
            itj.advance();
        }

        // Phase 3: Link the remaining obstacles with the last free-space event
        while (iti.hasMore()) {
            SweepEvent throttle = (SweepEvent) iti.current();
            double y0b = throttle.getMinY();
            double y1b = throttle.getMaxY();

            if (!(throttle.getData() instanceof Edge)) {
                if (y0b >= y1) {
                    if (y0b == y1)
                        linkRecordsByFace(throttle, head, SIDE_LEFT);
                    else
                        addSightEdge(nodelist, throttle, head, SIDE_LEFT);
                }

                if (y1b <= y0) {
                    if (y1b == y0)
                        linkRecordsByFace(throttle, head, SIDE_RIGHT);
                    else
                        addSightEdge(nodelist, throttle, head, SIDE_RIGHT);
                }
            }
            iti.advance();
        }
    }

    /**
     * Connects the records of the two events unless an edge obstacle lies in between
     */
    private void addSightEdge(Guard neighborList, SweepEvent source, SweepEvent destination, byte dir) {
        boolean intervalFamily = false;
        double srcY0 = source.getMinY();
        double srcY1 = source.getMaxY();
        double dstY0 = destination.getMinY();
        double dstY1 = destination.getMaxY();

        // SIDE_RIGHT means the node lies below the free event. The link is blocked when an edge
        // obstacle's maxY lies between the node's maxY and the event's minY. Example: node 10..20,
        // event 50..80 and edge obstacle 30..40, whose top 40 is in 20..50. SIDE_LEFT mirrors this
        // with the edge obstacle's minY.
        if (dir == SIDE_RIGHT) {
            Cursor2 it = neighborList.cursor();
            while (it.hasMore() && !intervalFamily) {
                SweepEvent node = (SweepEvent) it.current();
                double v0j = node.getMinY();
                double v1j = node.getMaxY();
                if (v1j >= srcY1 && v1j <= dstY0) {
                    intervalFamily = true;
                }
                it.advance();
            }
        } else {
            Cursor2 it = neighborList.cursor();
            while (it.hasMore() && !intervalFamily) {
                SweepEvent node = (SweepEvent) it.current();
                double v0j = node.getMinY();
                double v1j = node.getMaxY();
                if (v0j <= srcY0 && v0j >= dstY1) {
                    intervalFamily = true;
                }
                it.advance();
            }
        }

        // If the connection is safe, we add the adjacencies
        if (!intervalFamily)
            connectRecords(source, destination, dir);
    }

    /**
     * Adds an open and a close event for the box of each node
     */
    private void addObstacleEvents() {
        Reader filter = g.getReader(RouterKeys.POINT_NODES);
        NodeIterator ni = nodeList.iterator4();

        while (ni.hasMore()) {
            Node2 node = ni.node();
            Rect bbox = g.getBounds(node);

            // Point nodes become 1x1 boxes at their centre, so their own size takes no part.
            if (filter != null && filter.getBool(node)) {
                bbox = new Rect(g.getCenterX(node) - 0.5, g.getCenterY(node) - 0.5, 1, 1);
            }

            double x1 = bbox.getMinX();
            double x2 = x1 + bbox.getWidth();
            double y1 = bbox.getMinY();
            double y2 = y1 + bbox.getHeight();

            // The open and close events share this id, which is how the close event later finds
            // its open event in tree B.
            idCounter++;

            SweepEvent e2E = addStartEvent(eventQueue, x1, y1, y2, idCounter, node);
            // The record is keyed by the start event.
            recordMap.put(e2E, new NodeRecord());

            addEndEvent(eventQueue, x2, y1, y2, idCounter, node);

            ni.advance();
        }
    }

    /**
     * Tests whether the segment from qb to qb1 at the given node lies on a port of another edge of that node
     * @param n the node
     * @param qb the first point of the segment
     * @param qb1 the second point of the segment
     * @param dc marks the edges to ignore
     * @return true if the segment is taken by a port
     */
    boolean isBlocked(Node2 n, Point qb, Point qb1, Reader dc) {
        byte side = (byte) Compass.ANY.getValue();
        // The side is where the segment leaves the node. In the vertical pass growing y is SOUTH
        // and growing x is EAST. The horizontal pass works on transposed coordinates, so the
        // mapping is rotated to match. A segment whose two points are equal keeps ANY.
        if (verticalPass) {
            if (qb.x == qb1.x && qb.y < qb1.y) {
                side = (byte) Compass.SOUTH.getValue();
            } else if (qb.x == qb1.x && qb.y > qb1.y) {
                side = (byte) Compass.NORTH.getValue();
            } else if (qb.y == qb1.y && qb.x < qb1.x) {
                side = (byte) Compass.EAST.getValue();
            } else if (qb.y == qb1.y && qb.x > qb1.x) {
                side = (byte) Compass.WEST.getValue();
            }
        } else {
            if (qb.x == qb1.x && qb.y < qb1.y) {
                side = (byte) Compass.EAST.getValue();
            } else if (qb.x == qb1.x && qb.y > qb1.y) {
                side = (byte) Compass.WEST.getValue();
            } else if (qb.y == qb1.y && qb.x < qb1.x) {
                side = (byte) Compass.SOUTH.getValue();
            } else if (qb.y == qb1.y && qb.x > qb1.x) {
                side = (byte) Compass.NORTH.getValue();
            }
        }
        int ordinal = side;

        g.getReader(Keys.SOURCE_PORT_CONSTRAINT_KEY);
        g.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY);

        Edge ie;
        EdgeIterator nbi = n.headCursor();
        while (nbi.hasMore()) {
            ie = nbi.edge();
            if (!dc.getBool(ie)) {
                if (ie.source() == n) {
                    EdgeLabel label = EdgeLabel.forSource(g, ie);
                    if (label != null && label.isStrong()) {
                        if (label.isAnySide() || (byte) label.getSide().getValue() == side) {
                            Point mid = g.getSourcePoint(ie);

                            // Vertical test
                            if (qb.x == qb1.x && Math.abs(qb.x - mid.x) < 1) {
                                return true;
                            }

                            // Horizontal Test
                            if (qb.y == qb1.y && Math.abs(qb.y - mid.y) < 1) {
                                return true;
                            }
                        }
                    }
                }

                if (ie.target() == n) {
                    EdgeLabel label = EdgeLabel.forTarget(g, ie);
                    if (label != null && label.isStrong()) {
                        // if label is not directional or same direction, test
                        if (label.isAnySide() || (byte) label.getSide().getValue() == side) {
                            Point mid = g.getTargetPoint(ie);

                            // Vertical test
                            if (qb.x == qb1.x && Math.abs(qb.x - mid.x) < 1) {
                                return true;
                            }

                            // Horizontal Test
                            if (qb.y == qb1.y && Math.abs(qb.y - mid.y) < 1) {
                                return true;
                            }
                        }
                    }
                }

                if (isBlockedBy(ie, true, ordinal, n, qb, qb1))
                    return true;
                if (isBlockedBy(ie, false, ordinal, n, qb, qb1))
                    return true;
            }

            nbi.advance();
        }

        return false;
    }

    private boolean isBlockedBy(Edge e, boolean usingStart, int oppositeDirection, Node2 n, Point qb, Point qb1) {
        Iterable labels = Accumulator.attributesOf(g, e, usingStart);
        if (labels == null || ((Collection) labels).isEmpty())
            return false;
        Iterator iterator = labels.iterator();
        while (iterator.hasNext()) {
            Attribute attribute = (Attribute) iterator.next();
            // Only fixed candidates matching the direction count. Their position is the node
            // centre plus the candidate's offset, tested with the same 1-unit tolerance.
            if (attribute.isFixed() && attribute.covers(Compass.fromValue(oppositeDirection))) {
                Point virtualPos = Point.add(g.getCenter(n),
                        new Point(attribute.getX(), attribute.getY()));

                // Vertical test
                if (qb.x == qb1.x && Math.abs(qb.x - virtualPos.x) < 1) {
                    return true;
                }

                // Horizontal Test
                if (qb.y == qb1.y && Math.abs(qb.y - virtualPos.y) < 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds an open and a close event for each vertical edge segment that is not taken by a port
     */
    private void splitEdges() {
        // Every edge in edgeList is marked true, and isBlocked skips marked edges. So only ports
        // of edges outside edgeList can block a segment. The array covers all g.edgeCount() edges.
        EdgeMap dc = g.createEdgeMap();
        {
            EdgeIterator it = edgeList.newIterator();
            while (it.hasMore()) {
                dc.set(it.edge(), true);
                it.advance();
            }
        }
        Reader nf = g.getReader(RouterKeys.POINT_NODES);
        EdgeIterator it = edgeList.newIterator();
        while (it.hasMore()) {
            Edge e = it.edge();
            double hti = halo;
            double wdh = halo;

            // Edges leaving a point node get a half-width and end margin of 1 instead of the halo.
            if (nf != null && nf.getBool(e.source())) {
                wdh = 1;
                hti = 1;
            }

            Guard bends = g.getRouteChain(e);
            if (!bends.isEmpty()) {
                ListNode segment = bends.firstCell();

                Point pred = (Point) segment.getValue();
                int ri = 0;
                ListNode segmentNext = segment.next();
                while (segmentNext != null) {
                    Point cur = (Point) segmentNext.getValue();

                    // Only vertical segments become obstacles here; horizontal ones become
                    // vertical in the transposed pass.
                    if (Math.abs(pred.x - cur.x) < EPSILON) {
                        // n path points form n-1 segments, indexed 0..n-2. A first or last segment
                        // lying on a port of another edge at its node is not made an obstacle.
                        // Points are passed so the direction always leads away from that node.
                        if (ri == 0 && isBlocked(e.source(), pred, cur, dc)) {
                            pred = cur;
                        } else if (ri == bends.size() - 2 && isBlocked(e.target(), cur, pred, dc)) {
                            pred = cur;
                        } else {
                            // Extrude the segment into a pair of events
                            double y0 = Math.min(pred.y, cur.y);
                            double y1 = Math.max(pred.y, cur.y);

                            // When the last segment sits on a port, this second-to-last segment is
                            // shrunk instead of grown: hti becomes negative, at most half its
                            // length. With halo 3 and y 10..30, max(-3, -10) = -3 gives an
                            // obstacle over 13..27. A segment over 10..14 gives max(-3, -2) = -2,
                            // which collapses it to y 12.
                            if (ri == bends.size() - 3) {
                                Point lastBend = (Point) segmentNext.next().getValue();
                                if (isBlocked(e.target(), lastBend, cur, dc)) {
                                    hti = Math.max(-hti, .5 * (y0 - y1));
                                }
                            }

                            idCounter++;
                            // The obstacle is the segment widened by wdh on each side and
                            // lengthened by hti at each end. With halo 3, a segment at x=50 over y
                            // 10..30 gives x 47..53 and y 7..33.
                            addStartEvent(eventQueue, pred.x - wdh, y0 - hti, y1 + hti, idCounter, e);
                            addEndEvent(eventQueue, pred.x + wdh, y0 - hti, y1 + hti, idCounter, e);
                            additionalObstacles++;

                            pred = cur;
                        }
                    } else {
                        pred = cur;
                    }
                    segmentNext = segmentNext.next();
                    ri++;
                }
            }
            it.advance();
        }
    }

    /**
     * Generates events sorted by their x-coordinates
     */
    private void buildVerticalEvents() {
        Cursor2 it = horizontalPatches.cursor();
        while (it.hasMore()) {
            Bar patch = (Bar) it.current();
            idCounter++;

            addStartEvent(vertEvents, patch.start.x, patch.start.y, patch.end.y, idCounter, patch);
            addEndEvent(vertEvents, patch.end.x, patch.start.y, patch.end.y, idCounter, patch);
            it.advance();
        }

        // Sort the event list
        EventComparator comparator = new EventComparator();
        vertEvents.sort(comparator);
    }

    private void buildHorizontalEvents() {
        Cursor2 it = verticalPatches.cursor();
        while (it.hasMore()) {
            Bar patch = (Bar) it.current();
            idCounter++;

            addStartEvent(horizEvents, patch.start.x, patch.start.y, patch.end.y, idCounter, patch);
            addEndEvent(horizEvents, patch.end.x, patch.start.y, patch.end.y, idCounter, patch);
            it.advance();
        }

        // Sort the event list
        EventComparator comparator = new EventComparator();
        horizEvents.sort(comparator);
    }

    /**
     * Inserts a start event into the event queue
     * @param events the event list
     * @param x0 the x-coordinate
     * @param y0 the lower y-coordinate
     * @param y1 the upper y-coordinate
     * @param id the event id
     * @param eventObj the object the event belongs to
     * @return the new event
     */
    private SweepEvent addStartEvent(Guard events, double x0, double y0, double y1, long id, Object eventObj) {
        SweepEvent event = new SweepEvent(x0, y0, y1, (byte) 8, id);
        event.setData(eventObj);
        events.add(event);
        return event;
    }

    /**
     * Inserts an end event into the event queue
     * @param events the event list
     * @param x0 the x-coordinate
     * @param y0 the lower y-coordinate
     * @param y1 the upper y-coordinate
     * @param id the event id
     * @param eventObj the object the event belongs to
     * @return the new event
     */
    private SweepEvent addEndEvent(Guard events, double x0, double y0, double y1, long id, Object eventObj) {
        SweepEvent event = new SweepEvent(x0, y0, y1, (byte) -8, id);
        event.setData(eventObj);
        events.add(event);
        return event;
    }

    /**
     * Sorts the events by increasing x-coordinate, then by their y-range
     */
    static class EventComparator implements Comparator<Object> {
        @Override
        public int compare(Object left, Object right) {
            // Ties on x are broken by minY, then maxY. An open and a close event with the same x
            // and range compare equal.
            int code = Sorting.compareDoubles(((SweepEvent) left).getX(), ((SweepEvent) right).getX());
            if (code != 0)
                return code;
            code = Sorting.compareDoubles(((SweepEvent) left).getMinY(), ((SweepEvent) right).getMinY());
            if (code != 0)
                return code;
            return Sorting.compareDoubles(((SweepEvent) left).getMaxY(), ((SweepEvent) right).getMaxY());
        }
    }

    /**
     * A simple helper class to test events for equal ids
     */
    static class CoordinateEquality extends EqualityTest {

        @Override
        public boolean matches(Object obj1, Object obj2) {
            // Compares ids only, not coordinates. The open and close events of one obstacle share
            // an id and so match each other.
            return ((SweepEvent) obj1).getId() == ((SweepEvent) obj2).getId();
        }
    }

    /**
     * Simple abstract class for performing equality tests on tree nodes
     */
    abstract static
    class EqualityTest {
        abstract public boolean matches(Object item1, Object item2);
    }


    /**
     * Simple class used for describing a tree node
     */
    static
    class TreeNode {
        TreeNode left;
        TreeNode right;
        double key;
        Object value;
        private final OrthogonalSweepline owner;


        public TreeNode(OrthogonalSweepline owner, double key, Object value) {
            this.owner = owner;
            left = null;
            right = null;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Simple search tree used by the sweepline algorithm
     */
    static
    class SweepTree {
        private TreeNode root;
        private int size;
        private EqualityTest comparator;
        private final OrthogonalSweepline owner;

        public SweepTree(OrthogonalSweepline owner, EqualityTest comparator) {
            this.owner = owner;
            this.comparator = comparator;
            root = null;
            size = 0;
        }

        /**
         * Inserts a key and value into the sweep tree; equal keys are placed to the right
         * @param key the key
         * @param value the value
         * @return true if insertion successful, false otherwise
         */
        public boolean insert(double key, Object value) {
            TreeNode node;
            boolean result = false;

            if (size == 0) {
                root = new TreeNode(owner, key, value);
                if (root != null) {
                    result = true;
                    size++;
                }
                return result;
            }

            // Find the parent node to insert it to
            TreeNode parent = root;
            TreeNode current = root;
            // Equal keys descend right, so events with equal minY keep their insertion order in
            // toList.
            while (current != null) {
                parent = current;
                if (key < current.key)
                    current = current.left;
                else
                    current = current.right;
            }
            node = new TreeNode(owner, key, value);

            if (node != null) {
                result = true;
                if (key < parent.key)
                    parent.left = node;
                else
                    parent.right = node;
            }

            size++;
            return result;
        }

        /**
         * Finds the first node below the given one with the given key, and its parent
         * @param node the node to start at
         * @param key the key
         * @return the parent and the found node, or two nulls if there is none
         */
        private TreeNode[] findNeighbors(TreeNode node, double key) {
            TreeNode[] result = new TreeNode[2];
            TreeNode parent = node;

            boolean equalsFound = false;

            // try to find the best candidate
            while (node != null && !equalsFound) {
                // Returns the first node on the search path whose key equals key, with its parent.
                // When the start node itself matches, both entries are that node.
                if (key == node.key) {
                    equalsFound = true;
                    continue;
                }

                // store the current node and search on
                parent = node;
                if (key < node.key)
                    node = node.left;
                else
                    node = node.right;
            }

            if (!equalsFound) {
                result[0] = null;
                result[1] = null;
                return result;
            }

            result[0] = parent;
            result[1] = node;
            return result;
        }

        /**
         * Removes a given key and value from the tree
         * @param key the key
         * @param value the value
         * @return the removed value, or null if none was found
         */
        public Object remove(double key, Object value) {
            if (size == 0) {
                return null;
            }
            boolean equalsFound = false;
            // Phase 1: Locate the node
            TreeNode parent = root;   // the parent node
            TreeNode cur = root;
            while (cur != null && !equalsFound) {

                TreeNode[] candidates = findNeighbors(cur, key);

                // If both candidates are null there is no node with the key
                if (candidates[0] == null && candidates[1] == null) {
                    return null;
                }

                // When the start node matched, the parent known from the previous round is kept.
                parent = (candidates[0] == candidates[1]) ? parent : candidates[0];

                // A match is found if the objects/items match
                cur = candidates[1];
                // Several events can share a minY. The id test picks the exact event, and the walk
                // continues right past equal keys until it is found.
                if (comparator.matches(value, cur.value)) {
                    equalsFound = true;
                    continue;
                }
                parent = cur;
                cur = cur.right;
            }

            if (!equalsFound) {
                return null;
            }

            // Phase 2: Delete node
            TreeNode node = cur;
            // If there is no right child, the left subtree takes the node's place. If the right
            // child has no left child, that child takes the place and adopts the left subtree.
            // Otherwise the in-order successor is unlinked and takes the place.
            do {
                if (node.right == null) {
                    cur = cur.left;
                    break;
                }

                if (node.right.left == null) {
                    cur = cur.right;
                    cur.left = node.left;
                    break;
                }

                // Find the next element (for deletion after)
                TreeNode temp = cur.right;
                while (temp.left.left != null) {
                    temp = temp.left;
                }
                cur = temp.left;
                temp.left = cur.right;
                cur.left = node.left;
                cur.right = node.right;
            } while (false);

            // parent still equals node only when the removed node was the root.
            if (parent == node) {
                root = cur;
                size--;
                return node.value;
            }

            // Equal keys sit right of their parent, so only a strictly smaller key hangs on the
            // left.
            if (node.key < parent.key)
                parent.left = cur;
            else
                parent.right = cur;

            size--;
            return node.value;
        }

        /**
         * Converts the search tree into a list that can be easily traversed
         * @return the values in key order
         */
        public Guard toList() {
            Guard list = new Guard(); // Holds the traverser structure
            Object obj;

            // Iterative in-order walk with an explicit stack. The result is a new list, so callers
            // may change the tree while walking it.
            ObjectStack stack = new ObjectStack(size);
            TreeNode root = this.root;
            while (true) {
                if (root != null) {
                    stack.push(root);
                    root = root.left;
                    continue;
                }
                if (stack.isEmpty()) {
                    return list;
                }
                TreeNode top = (TreeNode) stack.pop();     // pop and traverse down the right tree
                obj = top.value;
                list.add(obj);
                root = top.right;
            }
        }

        /**
         * Helper method to insert values into a list
         * while performing an in-order traversal
         * @param node the subtree root
         * @param list the list to fill
         * @return the list
         */
        private Guard collectInOrder(TreeNode node, Guard list) {
            if (node != null) {
                collectInOrder(node.left, list);
                list.add(node.value);
                collectInOrder(node.right, list);
            }

            return list;
        }
    }

    /**
     * Checks for the intersections of the patches in the horizontal and vertical direction
     */
    private final static class IntersectionHandler implements Sorter.PairCallback {
        private final Rectangle2 qa;
        private final Rectangle2 qb;
        private final Rectangle2 qc;
        private final double tolerance;
        private final OrthogonalSweepline owner;

        public IntersectionHandler(OrthogonalSweepline owner, Rectangle2 q1, Rectangle2 q2, Rectangle2 q3, double tolerance) {
            this.owner = owner;
            this.qa = q1;
            this.qb = q2;
            this.qc = q3;
            this.tolerance = tolerance;
        }

        /**
         * Looks for intersections in the x and y coordinates. If an intersection is found,
         * we link the patches together.
         * @param o1 EdgeBox 1
         * @param o2 EdgeBox 2
         */
        @Override public final void accept(Object o1, Object o2) {
            EdgeBox a = (EdgeBox) o1;
            EdgeBox b = (EdgeBox) o2;

            // Only a vertical patch is linked with a horizontal one. The overlap must exceed the
            // tolerance in both dimensions, so patches that only touch are not linked; an overlap
            // 0.005 wide fails against EPSILON 0.01.
            if (a.edge.isVertical() != b.edge.isVertical()) {
                // qa, qb and qc are shared by every call, so their contents hold only within one
                // call.
                qa.setRect(a.minX, a.minY, a.width, a.height);
                qb.setRect(b.minX, b.minY, b.width, b.height);
                Rectangle2.intersectInto(qa, qb, qc);

                // Compute the size of the intersection box, if it exists and do the link
                if (qc.width > tolerance && qc.height > tolerance) {
                    ((Guard) owner.verticalAdjacency.get(a.edge)).add(b.edge);
                    ((Guard) owner.verticalAdjacency.get(b.edge)).add(a.edge);
                    owner.intersectionCount++;
                }
            }
        }
    }

    static
    class EdgeBox extends Rect {
        Bar edge;

        EdgeBox(Bar e) {
            super(e.start.x, e.start.y, e.end.x - e.start.x, e.end.y - e.start.y);
            edge = e;
        }

        @Override
        public Rect getBox() {
            return this;
        }
    }
}
