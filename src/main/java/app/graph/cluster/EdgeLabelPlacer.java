/*
 * Turns edge labels into label nodes of a layout graph, later slides those nodes along the flow
 * direction until they clear reserved rectangles, and writes the resulting centers back to the
 * labels. applyLayout must run first: it builds the per-edge label lists, gives each label a
 * placement flag and publishes the node-to-label map under LABEL_KEY. While updateLabelSpaces
 * runs, an edge split turns labels into sized nodes at the split points; outside that window,
 * splits and merges only move the per-edge lists around. placeLabels then makes four sweeps,
 * forward and backward for horizontal and for vertical flows. All four share one collection of
 * reserved rectangles, and each moving label's own box is taken out of it and put back as it
 * moves. finalizeLabels, finish and release hand the labels to the style block and tear down the
 * maps and the listener.
 */
package app.graph.cluster;

import app.layout.LabelFactory;
import app.layout.PathValue;
import app.layout.ContextConfig;
import app.layout.Graph;
import app.layout.Block;
import app.layout.Alignment;
import app.layout.EdgeType;
import app.layout.SpanProvider;
import app.layout.LabelSide;
import app.graph2.AttributeKey;
import app.graph2.AttributeMap;
import app.graph2.Boundable;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Places edge labels as small nodes in the layout graph and afterwards moves
 * them clear of the reserved areas around them.
 */
class EdgeLabelPlacer implements LabelPlacementStrategy {

    /**
     * True when a reader is given and either endpoint of the edge has a non-null entry in it.
     * applyLayout clears the placement flag of that edge's labels in this case, so the placeLabels
     * sweeps leave them where they are.
     */
    private static boolean hasEndpointData(Edge edge, Reader reader) {
        if (reader != null && (reader.read(edge.source()) != null || reader.read(edge.target()) != null)) {
            return true;
        }
        return false;
    }

    /**
     * Key under which applyLayout publishes labelOwners on the layout graph, so code holding only
     * the graph can look up the label a label node stands for; release removes it again.
     */
    public static final AttributeKey<ContextConfig> LABEL_KEY =
            new AttributeKey<ContextConfig>(
                    ContextConfig.class,
                    EdgeLabelPlacer.class,
                    "LabelManager",
                    "EdgeLabelRefDpKey");

    /**
     * Gap, in layout units, kept around label boxes: expandRectangle grows a box by it on every
     * side, and each sweep leaves this gap between a moved label and the area that blocked it.
     */
    private static final double LABEL_MARGIN = 5.0;

    // Where a label sits relative to the source point of its edge.
    private static final int PLACE_ABOVE = 0;
    private static final int PLACE_BELOW = 1;
    private static final int PLACE_RIGHT = 2;
    private static final int PLACE_LEFT = 3;
    private static final int PLACE_NONE = 4;

    /**
     * Supplies flow orientation, edge shapes, dummy-edge tests and original edges, and receives
     * label counts and released label nodes. It must be set before updateLabelSpaces or
     * placeLabels run, since both call it without a null check.
     */
    protected ZoneResolver zoneProvider;

    protected Diagram layoutContext;
    protected Graph labelGraph;
    protected EdgeMap edgeLabels;  // layout edge -> list of ContextConfig
    /**
     * Label node to ContextConfig, filled by placeAlongSegments. A node with no entry is not a
     * label node, which is how getLabel and placeLabels tell label nodes apart.
     */
    protected NodeMap labelOwners;
    protected LabelFactory labelAnchor;
    /**
     * Optional map from edge to LabelStyle. When a split finds an entry for the original edge,
     * placeAlongSegments spreads that style's spare length over the new edges and stores a fresh
     * style for each.
     */
    protected EdgeMap edgeBounds;
    /**
     * Per-label boolean placement flag; true lets the placeLabels sweeps move the label. release
     * sets this to null, after which the sweeps treat every label as movable.
     */
    protected AttributeMap labelPlacer;
    /**
     * True only while updateLabelSpaces runs; splitEdgeLabels reads it to choose between creating
     * label nodes and reassigning label lists.
     */
    protected boolean layoutInProgress = false;
    /**
     * Spacing unit from applyLayout; placeAlongSegments hands out spare edge length only in whole
     * multiples of it.
     */
    protected int spacing;
    protected Block labelStrategy;
    /**
     * Every label read by applyLayout, in input order and unsorted; finalizeLabels walks this list
     * rather than the per-edge lists.
     */
    protected List<Object> allLabels = new ArrayList<>();
    /**
     * Set once the style block has been created and initialised; finish does nothing before that.
     */
    private boolean initialized;
    /**
     * Edge to a label group list, built by groupLabels and read by getGroupLabels.
     */
    private EdgeMap edgeLabelGroups;
    /**
     * Optional sink: when set, each label moved by a sweep has its shifted center stored here,
     * keyed by its ContextConfig.
     */
    private Map<Object, Object> labelPositions;

    public Map<Object, Object> getLabelPositions() { return labelPositions; }
    public void setLabelPositions(Map<Object, Object> m) { this.labelPositions = m; }

    /**
     * Prepares the state for one layout run and must come before the other calls. For each edge
     * with a label array in labelData, it stores the labels as a list, sets each label's placement
     * flag and sorts the list so source labels come first, center labels next and the rest last.
     * Edges for which labelData returns null get no list, which every later read treats as having
     * no labels.
     */
    public void applyLayout(Diagram layout, Reader labelData, int nodeSpacing) {
        layoutContext = layout;
        spacing = nodeSpacing;
        labelGraph = (Graph) layout.getLayoutGraph();

        edgeLabels = Factory.createSourceProperty();
        labelOwners = labelGraph.createNodeMap();
        labelAnchor = null;
        labelPlacer = Factory.createHashMapWritable();

        // The map is still empty here; placeAlongSegments adds an entry for each label node it
        // creates.
        labelGraph.addDataProvider(LABEL_KEY, labelOwners);

        edgeLabelGroups = Factory.createSourceProperty();

        // createLayoutStrategy is the overridable hook. The block is initialised against the label
        // graph before any label is read, and finish checks initialized before calling into it.
        labelStrategy = createLayoutStrategy();
        labelStrategy.init(labelGraph);
        initialized = true;

        // Node data deciding, per edge, whether its labels stay movable. It may be null, in which
        // case hasEndpointData returns false and every label gets the flag true.
        Reader labelPrefs = labelGraph.getDataProvider(LayoutOptions.NODE_DATA_KEY);
        for (EdgeIterator it = labelGraph.edges(); it.valid(); it.next()) {
            Edge edge = it.edge();
            boolean defaultGrouping = hasEndpointData(edge, labelPrefs);
            ContextConfig[] labelData2 = (ContextConfig[]) labelData.read(edge);
            if (labelData2 != null) {
                List edgeLabelList = new ArrayList(labelData2.length);
                for (int idx = 0; idx < labelData2.length; idx++) {
                    // The flag is the negation of hasEndpointData. For example, if an edge's
                    // source node has an entry in labelPrefs, all its labels are flagged false and
                    // the sweeps skip them.
                    labelPlacer.setBool(labelData2[idx], !defaultGrouping);
                    edgeLabelList.add(labelData2[idx]);
                }
                // Added before sorting, so allLabels keeps the order in which labelData listed the
                // labels.
                allLabels.addAll(edgeLabelList);

                // Source labels first, then center labels, then the rest.
                Sorting.sortListWith(edgeLabelList, new SideComparator());

                edgeLabels.set(edge, edgeLabelList);

                // labelAnchor keeps the start of the first span on the first edge, in iteration
                // order, that has both labels and spans; later edges never replace it.
                if (labelAnchor == null) {
                    SpanProvider[] entries = labelGraph.getLabels(edge);
                    if (entries != null && entries.length > 0) {
                        labelAnchor = entries[0].getStart();
                    }
                }
            }
        }

        // Registered last, so any callback the layout delivers to this object finds the label
        // lists already built.
        layout.addListener(this);
    }

    /**
     * Returns the block used to prepare, apply and finish labels. The default block rewrites
     * source and target references to NEAR_SOURCE and NEAR_TARGET, which are the values the
     * placeLabels sweeps compare against.
     */
    protected Block createLayoutStrategy() {
        return new LabelStyleAdjuster();
    }

    public void setEdgeBounds(EdgeMap edgeBounds) {
        this.edgeBounds = edgeBounds;
    }

    /** Same as {@link #setZoneProvider(ZoneResolver)} (the name the engine uses for a tree stage's zones). */
    public void setDelegate(ZoneResolver zoneProvider) {
        setZoneProvider(zoneProvider);
    }

    public void setZoneProvider(ZoneResolver zoneProvider) {
        this.zoneProvider = zoneProvider;
    }

    /**
     * Clears the placement flag of all labels belonging to edges in the given
     * collection.
     */
    void unplaceLabels(ElementSet affectedEdges) {
        // Returns without effect before applyLayout or after release, because the flag map does
        // not exist then. Labels cleared here are passed over by the placeLabels sweeps.
        if (affectedEdges == null || labelPlacer == null) return;
        EdgeIterator it = affectedEdges.newIterator();
        while (it.valid()) {
            Edge e = it.edge();
            List labels = (List) edgeLabels.get(e);
            if (labels != null) {
                for (Iterator it2 = labels.iterator(); it2.hasNext();) {
                    Object label = it2.next();
                    labelPlacer.setBool(label, false);
                }
            }
            it.next();
        }
    }

    /**
     * Undoes applyLayout: it unpublishes LABEL_KEY, disposes the label list map and the owner map,
     * drops the flag map and detaches from the layout.
     */
    public void release() {
        labelGraph.removeDataProvider(LABEL_KEY);
        labelGraph.disposeEdgeMap(edgeLabels);
        labelGraph.disposeNodeMap(labelOwners);
        labelPlacer = null;
        layoutContext.removeListener(this);
    }

    /**
     * Reports the label count of each edge that the layout has not marked removed to zoneProvider;
     * edges with no list or an empty list are skipped. layoutInProgress is true for the whole
     * loop, so any splitEdgeLabels call made in this window creates label nodes.
     */
    public void updateLabelSpaces() {
        layoutInProgress = true;
        Edge[] edges = labelGraph.getEdgeArray();
        for (int i = 0; i < edges.length; i++) {
            Edge e = edges[i];
            if (!layoutContext.isRemoved(e)) {
                ArrayList labels = (ArrayList) edgeLabels.get(e);
                if (labels != null) {
                    int labelsSize = labels.size();
                    if (labelsSize != 0) zoneProvider.registerLabels(e, labelsSize);
                }
            }
        }
        layoutInProgress = false;
    }

    public boolean hasLabels(Edge edge) {
        // False before applyLayout, for edges with no list, and for edges whose list is empty, for
        // example after assignToSegments gave them nothing.
        if (edgeLabels == null) return false;
        ArrayList labels = (ArrayList) edgeLabels.get(edge);
        return (labels != null) && (labels.size() > 0);
    }

    public boolean anyEdgeHasLabels(ElementSet edges) {
        // Stops at the first labelled edge; an empty set gives false.
        for (EdgeIterator it = edges.newIterator(); it.valid(); it.next()) {
            if (hasLabels(it.edge())) return true;
        }
        return false;
    }

    /**
     * Grows the label rectangle by the label margin on every side and extends
     * it to cover the given point.
     *
     * @param naturalSize
     *            label rectangle
     * @param labelNodePos
     *            point that the result must contain
     * @return the enclosing rectangle
     */
    private static Rect expandRectangle(Rect naturalSize, Point labelNodePos) {
        // Example: a label (10, 20, 30, 10) and point (60, 25) first grow to (5, 15, 40, 20),
        // spanning x 5..45 and y 15..35; the point widens x to 60, so the result is (5, 15, 55,
        // 20).
        Rect r1 = new Rect(
            naturalSize.getX() - LABEL_MARGIN,
            naturalSize.getY() - LABEL_MARGIN,
            naturalSize.getWidth() + LABEL_MARGIN * 2,
            naturalSize.getHeight() + LABEL_MARGIN * 2);

        // Expand rectangle to cover label position
        double x_min = Math.min(r1.getX(), labelNodePos.getX());
        double y_min = Math.min(r1.getY(), labelNodePos.getY());
        double x_max = Math.max(r1.getX() + r1.getWidth(), labelNodePos.getX());
        double y_max = Math.max(r1.getY() + r1.getHeight(), labelNodePos.getY());

        return new Rect(x_min, y_min, x_max-x_min, y_max-y_min);
    }

    private void recordPosition(ContextConfig lc, Point position) {
        // No-op unless setLabelPositions supplied a map.
        if (labelPositions != null) {
            labelPositions.put(lc, position);
        }
    }

    public void placeLabels(ResizeHandle handleResize) {
        // Label nodes on horizontal flows (sorted by x) and on vertical flows (sorted by y)
        NodeList2 preferenceLeft = new NodeList2();
        NodeList2 preferenceRight = new NodeList2();
        NodeList2 allLabelNodes = new NodeList2();

        Guard constraints = new Guard();    // reserved areas

        NodeMap labelNaturalSize = labelGraph.createNodeMap();   // node -> its cell in constraints

        NodeMap labelNodePos = labelGraph.createNodeMap();   // node -> sort coordinate

        // Reserve the areas reported for each node and collect the label nodes
        NodeIterator nodeIterator = labelGraph.nodes();
        while (nodeIterator.valid()) {
            Node2 ln = nodeIterator.node();
            Guard rects = handleResize.collectBounds(labelGraph,
                ln);
            // Each rectangle becomes its own cell, but the node keeps only the cell of its last
            // rectangle; a sweep later removes just that cell when the node moves.
            for (Cursor2 tieOverIterator = rects.cursor(); tieOverIterator.valid(); tieOverIterator.next()) {
                Rect edgeSegment = (Rect) tieOverIterator.current();
                labelNaturalSize.set(ln, constraints.append(edgeSegment));
            }
            ContextConfig lc = getLabel(ln);
            if (lc != null) {
                // Flow orientation is read from the node's first incoming edge: horizontal flows
                // go to preferenceLeft keyed by x, all others to preferenceRight keyed by y.
                if (zoneProvider.getOrientation(ln.firstInEdge()).isHorizontalFlow()) {
                    preferenceLeft.add(ln);
                    labelNodePos.setDouble(ln, labelGraph.getX(ln));
                } else {
                    preferenceRight.add(ln);
                    labelNodePos.setDouble(ln, labelGraph.getY(ln));
                }
                allLabelNodes.add(ln);
            }
            nodeIterator.next();
        }

        // Nothing to move: the temporary maps are disposed and every label layout is left as it
        // was.
        if (allLabelNodes.isEmpty()) {
            labelGraph.disposeNodeMap(labelNodePos);
            labelGraph.disposeNodeMap(labelNaturalSize);
            return;
        }

        // Reserve the padding areas at the source points of the edges
        Reader edgeTypes = labelGraph.getDataProvider(EdgeKeys.EDGE_TYPE_KEY);
        // Without an edge type provider no padding boxes are reserved, and only the nodes' own
        // rectangles block labels.
        if (edgeTypes != null) {
            for (EdgeIterator allEdges = labelGraph.edges(); allEdges.valid(); allEdges.next()) {
                Edge e = allEdges.edge();
                if (!(zoneProvider.isDummyEdge(e))) {
                    Point nP1 = labelGraph.getSourcePoint(e);
                    Point nP2 = labelGraph.getTargetPoint(e);
                    NodeOrientation arrowDir = zoneProvider.getOrientation(e);
                    EdgeType restriction = (EdgeType) edgeTypes.read(e);
                    if (restriction != null) {
                        Rect restrictionRect = null;
                        // Each padding box spans the source point, the target point and a corner
                        // offset from the source point by the EdgeType margins, with the side of
                        // the corner set by flow direction. Example: top-to-bottom, source (0, 0),
                        // target (0, 80), right 10, top 5 gives corner (10, -5) and box (0, -5,
                        // 10, 85).
                        if (NodeOrientation.BOTTOM_TO_TOP.matches(arrowDir))
                            restrictionRect = boundingBoxOf(nP1, nP2, nP1.x - restriction.left, nP1.y
                                    + restriction.bottom);
                        else if (NodeOrientation.LEFT_TO_RIGHT.matches(arrowDir))
                            restrictionRect = boundingBoxOf(nP1, nP2, nP1.x - restriction.left, nP1.y
                                    - restriction.top);
                        else if (NodeOrientation.TOP_TO_BOTTOM.matches(arrowDir))
                            restrictionRect = boundingBoxOf(nP1, nP2, nP1.x + restriction.right, nP1.y
                                    - restriction.top);
                        else if (NodeOrientation.RIGHT_TO_LEFT.matches(arrowDir))
                            restrictionRect = boundingBoxOf(nP1, nP2, nP1.x + restriction.right, nP1.y
                                    + restriction.bottom);
                        if (restrictionRect != null) {
                            // Boxes with zero width or height are dropped. The rest are added with
                            // add rather than append, so no cell is kept for them and no sweep
                            // ever removes them.
                            if (restrictionRect.getHeight() > 0.0 && restrictionRect.getWidth() > 0.0) {
                                constraints.add(restrictionRect);
                            }
                        }
                    }
                }
            }
        }

        // Horizontal flows, ascending x: move labels forward past blocking areas
        Comparator compareY = new CoordinateComparator(labelNodePos, false);
        // Sorts by the stored sort coordinate, here x, smallest first.
        preferenceLeft.sort(compareY);
        NodeIterator nit = preferenceLeft.nodes();
        Node2 nd = null;
        ContextConfig lc = null;
        AttributeMap mgr = null;
        while (nit.valid()) {
            nd = nit.node();
            lc = getLabel(nd);
            mgr = labelPlacer;
            // Labels flagged false are skipped; when there is no flag map, every label is
            // processed.
            if (mgr == null || labelPlacer.getBool(lc)) {
                // Only NEAR_SOURCE and NEAR_TARGET references match the branches below; any other
                // value leaves the label in place.
                byte dir = (byte) lc.getDescriptor().getReference().value();
                // When the first incoming edge is a dummy, the roles swap: linkIn becomes the
                // first outgoing edge and linkOut the first incoming edge.
                Edge linkIn = zoneProvider.isDummyEdge(nd.firstInEdge()) ? nd
                        .firstOutEdge() : nd.firstInEdge();
                Edge linkOut = zoneProvider.isDummyEdge(nd.firstInEdge()) ? nd
                        .firstInEdge() : nd.firstOutEdge();
                if (dir == (byte) LabelSide.NEAR_SOURCE.value()) {
                    // In this sweep a source label moves only when linkIn's shape is ">".
                    if (zoneProvider.getShape(linkIn).equals(">")) {
                        // The label's own box is taken out first so that it cannot block itself
                        // while its new place is searched.
                        Rect mySize = (Rect) constraints.removeCell((ListNode) labelNaturalSize
                                .get(nd));

                        // Lower bound: the right side of linkOut's target node.
                        double xMin = labelGraph.getX(linkOut.target())
                                + labelGraph.getWidth(linkOut.target());
                        Rect arcBbox = expandRectangle(mySize, labelGraph.getSourcePoint
                                (linkIn));
                        // The search band runs from the bound to the right side of the expanded
                        // label box, which also covers linkIn's source point.
                        Rect arcBoxPlacedAtXMin = new Rect(xMin,
                                arcBbox.getY(), arcBbox.getX()
                                        + arcBbox.getWidth() - xMin, arcBbox.getHeight());
                        Guard myReservations = collectOverlapping(
                                arcBoxPlacedAtXMin, constraints);
                        for (Cursor2 it = myReservations.cursor(); it
                                .valid(); it.next()) {
                            Rect res = (Rect) it.current();
                            // Pushes the bound past each blocking box, keeping the rightmost right
                            // side; a bound of 100 with blocking boxes ending at 120 and 130
                            // becomes 130.
                            xMin = Math.max(xMin, res.getX()
                                    + res.getWidth());
                        }

                        // The label only moves toward smaller x: with bound 130, a label at x 150
                        // goes to 135, while one at x 120 stays at 120.
                        double newX = Math.min(xMin + LABEL_MARGIN,
                                mySize.getX());
                        Rect arcBox = new Rect(newX, mySize.getY(),
                                mySize.getWidth(), mySize.getHeight());
                        // The moved box goes back in as a new cell and is remembered, so later
                        // labels in this sweep and in later sweeps are blocked by it.
                        labelNaturalSize
                                .set(nd, constraints.append(arcBox));
                        // The position is taken from the moved box, so the map receives the
                        // shifted center of the post-move node position.
                        recordPosition(lc, shiftLabel(lc,
                                arcBox.getCenter(),
                                getPortNode(nd)));

                        // The node keeps the unshifted box center; the side offset is applied once
                        // more when the final centers are written.
                        labelGraph.setCenter(nd, arcBox.getCenter());
                    }
                }
                if (dir == (byte) LabelSide.NEAR_TARGET.value()) {
                    // Target labels on "<" edges follow the same steps, but the bound comes from
                    // linkIn's target node rather than linkOut's.
                    if (zoneProvider.getShape(linkIn).equals("<")) {
                        Rect mySize = (Rect) constraints.removeCell((ListNode) labelNaturalSize
                                .get(nd));

                        double xMin = labelGraph.getX(linkIn.target())
                                + labelGraph.getWidth(linkIn.target());
                        Rect arcBbox = expandRectangle(mySize, labelGraph.getSourcePoint
                                (linkIn));
                        Rect arcBoxPlacedAtXMin = new Rect(xMin,
                                arcBbox.getY(), arcBbox.getX()
                                        + arcBbox.getWidth() - xMin, arcBbox.getHeight());
                        Guard myReservations = collectOverlapping(
                                arcBoxPlacedAtXMin, constraints);
                        for (Cursor2 it = myReservations.cursor(); it
                                .valid(); it.next()) {
                            Rect res = (Rect) it.current();
                            xMin = Math.max(xMin, res.getX()
                                    + res.getWidth());
                        }

                        double newX = Math.min(xMin + LABEL_MARGIN,
                                mySize.getX());
                        Rect arcBox = new Rect(newX, mySize.getY(),
                                mySize.getWidth(), mySize.getHeight());
                        labelNaturalSize
                                .set(nd, constraints.append(arcBox));
                        recordPosition(lc, shiftLabel(lc,
                                arcBox.getCenter(),
                                getPortNode(nd)));

                        labelGraph.setCenter(nd, arcBox.getCenter());
                    }
                }
            }
            nit.next();
        }

        // Vertical flows, ascending y: move labels forward past blocking areas
        preferenceRight.sort(compareY);
        nit = preferenceRight.nodes();
        while (nit.valid()) {
            nd = nit.node();
            lc = getLabel(nd);
            mgr = labelPlacer;
            if (mgr == null || labelPlacer.getBool(lc)) {
                byte dir = (byte) lc.getDescriptor().getReference().value();
                Edge linkIn = zoneProvider.isDummyEdge(nd.firstInEdge()) ? nd
                        .firstOutEdge() : nd.firstInEdge();
                Edge linkOut = zoneProvider.isDummyEdge(nd.firstInEdge()) ? nd
                        .firstInEdge() : nd.firstOutEdge();
                if (dir == (byte) LabelSide.NEAR_SOURCE.value()) {
                    if (zoneProvider.getShape(linkIn).equals("_")) {
                        Rect mySize = (Rect) constraints.removeCell((ListNode) labelNaturalSize
                                .get(nd));

                        // Lower bound in y: the bottom of linkOut's target node.
                        double yMin = labelGraph.getY(linkOut.target())
                                + labelGraph.getHeight(linkOut.target());
                        Rect arcBbox = expandRectangle(mySize, labelGraph.getSourcePoint
                                (linkIn));
                        Rect arcBoxPlacedAtYMin = new Rect(arcBbox
                                .getX(), yMin, arcBbox.getWidth(),
                                arcBbox.getY() + arcBbox.getHeight()
                                        - yMin);
                        Guard myReservations = collectOverlapping(
                                arcBoxPlacedAtYMin, constraints);
                        for (Cursor2 it = myReservations.cursor(); it
                                .valid(); it.next()) {
                            Rect res = (Rect) it.current();
                            yMin = Math.max(yMin, res.getY()
                                    + res.getHeight());
                        }

                        // Example: a bound of 200 after the blocking boxes moves a label at y 240
                        // up to 205 and leaves a label at y 190 where it is.
                        double newY = Math.min(yMin + LABEL_MARGIN,
                                mySize.getY());
                        Rect arcBox = new Rect(mySize.getX(), newY,
                                mySize.getWidth(), mySize.getHeight());
                        labelNaturalSize
                                .set(nd, constraints.append(arcBox));
                        recordPosition(lc, shiftLabel(lc,
                                arcBox.getCenter(),
                                getPortNode(nd)));

                        labelGraph.setCenter(nd, arcBox.getCenter());
                    }
                }
                if (dir == (byte) LabelSide.NEAR_TARGET.value()) {
                    if (zoneProvider.getShape(linkIn).equals("^")) {
                        Rect mySize = (Rect) constraints.removeCell((ListNode) labelNaturalSize
                                .get(nd));

                        double yMin = labelGraph.getY(linkIn.target())
                                + labelGraph.getHeight(linkIn.target());
                        Rect arcBbox = expandRectangle(mySize, labelGraph.getSourcePoint
                                (linkIn));
                        Rect arcBoxPlacedAtYMin = new Rect(arcBbox
                                .getX(), yMin, arcBbox.getWidth(),
                                arcBbox.getY() + arcBbox.getHeight()
                                        - yMin);
                        Guard myReservations = collectOverlapping(
                                arcBoxPlacedAtYMin, constraints);
                        for (Cursor2 it = myReservations.cursor(); it
                                .valid(); it.next()) {
                            Rect res = (Rect) it.current();
                            yMin = Math.max(yMin, res.getY()
                                    + res.getHeight());
                        }

                        double newY = Math.min(yMin + LABEL_MARGIN,
                                mySize.getY());
                        Rect arcBox = new Rect(mySize.getX(), newY,
                                mySize.getWidth(), mySize.getHeight());
                        labelNaturalSize
                                .set(nd, constraints.append(arcBox));
                        recordPosition(lc, shiftLabel(lc,
                                arcBox.getCenter(),
                                getPortNode(nd)));

                        labelGraph.setCenter(nd, arcBox.getCenter());
                    }
                }
            }
            nit.next();
        }

        // Horizontal flows, descending x: move labels back before blocking areas
        Comparator compareYReversed = new CoordinateComparator(labelNodePos, true);
        // The reversed comparator orders labels by descending x, so labels farthest along the flow
        // are handled first.
        preferenceLeft.sort(compareYReversed);
        NodeIterator nit5 = preferenceLeft.nodes();
        Node2 nd5 = null;
        ContextConfig lc5 = null;
        AttributeMap mgr5 = null;
        while (nit5.valid()) {
            nd5 = nit5.node();
            lc5 = getLabel(nd5);
            mgr5 = labelPlacer;
            if (mgr5 == null || labelPlacer.getBool(lc5)) {
                byte dir5 = (byte) lc5.getDescriptor().getReference().value();
                Edge linkIn5 = zoneProvider.isDummyEdge(nd5.firstInEdge()) ? nd5
                        .firstOutEdge() : nd5.firstInEdge();
                Edge linkOut5 = zoneProvider.isDummyEdge(nd5.firstInEdge()) ? nd5
                        .firstInEdge() : nd5.firstOutEdge();
                // This sweep moves target labels on ">" edges and source labels on "<" edges, only
                // toward larger x.
                if (dir5 == (byte) LabelSide.NEAR_TARGET.value()) {
                    if (zoneProvider.getShape(linkIn5).equals(">")) {
                        Rect mySize5 = (Rect) constraints.removeCell((ListNode) labelNaturalSize
                                .get(nd5));

                        // Upper bound: the left side of linkIn's target node; the band runs from
                        // the expanded box's left side up to it.
                        double xMax5 = labelGraph.getX(linkIn5.target());
                        Rect arcBbox5 = expandRectangle(mySize5, labelGraph.getSourcePoint
                                (linkIn5));
                        Rect arcBoxPlacedAtXMax5 = new Rect(arcBbox5
                                .getX(), arcBbox5.getY(), xMax5 - arcBbox5
                                .getX(), arcBbox5.getHeight());

                        Guard myReservations5 = collectOverlapping(
                                arcBoxPlacedAtXMax5, constraints);

                        for (Cursor2 it5 = myReservations5.cursor(); it5
                                .valid(); it5.next()) {
                            Rect res5 = (Rect) it5.current();
                            // The bound shrinks to the leftmost left side of any blocking box.
                            xMax5 = Math.min(xMax5, res5.getX());
                        }

                        // Example: bound 200, a blocking box starting at x 180, label width 30:
                        // 180 - 5 - 30 = 145, so a label at x 120 moves to 145 and one at x 160
                        // stays.
                        double newX5 = Math.max(xMax5 - LABEL_MARGIN
                                - mySize5.getWidth(), mySize5.getX());
                        Rect arcBox5 = new Rect(newX5, mySize5.getY(), mySize5
                                .getWidth(), mySize5.getHeight());
                        labelNaturalSize
                                .set(nd5, constraints
                                        .append(arcBox5));
                        recordPosition(lc5, shiftLabel(lc5,
                                arcBox5.getCenter(),
                                getPortNode(nd5)));

                        labelGraph.setCenter(nd5, arcBox5.getCenter());
                    }
                }
                if (dir5 == (byte) LabelSide.NEAR_SOURCE.value()) {
                    if (zoneProvider.getShape(linkIn5).equals("<")) {
                        Rect mySize5 = (Rect) constraints.removeCell((ListNode) labelNaturalSize
                                .get(nd5));

                        // For source labels the bound is the left side of linkOut's target node
                        // instead.
                        double xMax5 = labelGraph.getX(linkOut5.target());
                        Rect arcBbox5 = expandRectangle(mySize5, labelGraph.getSourcePoint
                                (linkIn5));
                        Rect arcBoxPlacedAtXMax5 = new Rect(arcBbox5
                                .getX(), arcBbox5.getY(), xMax5 - arcBbox5
                                .getX(), arcBbox5.getHeight());

                        Guard myReservations5 = collectOverlapping(
                                arcBoxPlacedAtXMax5, constraints);

                        for (Cursor2 it5 = myReservations5.cursor(); it5
                                .valid(); it5.next()) {
                            Rect res5 = (Rect) it5.current();
                            xMax5 = Math.min(xMax5, res5.getX());
                        }

                        double newX5 = Math.max(xMax5 - LABEL_MARGIN
                                - mySize5.getWidth(), mySize5.getX());
                        Rect arcBox5 = new Rect(newX5, mySize5.getY(), mySize5
                                .getWidth(), mySize5.getHeight());
                        labelNaturalSize
                                .set(nd5, constraints
                                        .append(arcBox5));
                        recordPosition(lc5, shiftLabel(lc5,
                                arcBox5.getCenter(),
                                getPortNode(nd5)));

                        labelGraph.setCenter(nd5, arcBox5.getCenter());
                    }
                }
            }
            nit5.next();
        }

        // Vertical flows, descending y: move labels back before blocking areas
        preferenceRight.sort(compareYReversed);
        NodeIterator nit6 = preferenceRight.nodes();
        Node2 nd6 = null;
        ContextConfig lc6 = null;
        AttributeMap mgr6 = null;
        while (nit6.valid()) {
            nd6 = nit6.node();
            lc6 = getLabel(nd6);
            mgr6 = labelPlacer;
            if (mgr6 == null || labelPlacer.getBool(lc6)) {
                byte dir6 = (byte) lc6.getDescriptor().getReference().value();
                Edge linkIn6 = zoneProvider.isDummyEdge(nd6.firstInEdge()) ? nd6
                        .firstOutEdge() : nd6.firstInEdge();
                Edge linkOut6 = zoneProvider.isDummyEdge(nd6.firstInEdge()) ? nd6
                        .firstInEdge() : nd6.firstOutEdge();
                if (dir6 == (byte) LabelSide.NEAR_TARGET.value()) {
                    if (zoneProvider.getShape(linkIn6).equals("_")) {
                        Rect mySize6 = (Rect) constraints.removeCell((ListNode) labelNaturalSize
                                .get(nd6));

                        double yMax6 = labelGraph.getY(linkIn6.target());
                        Rect arcBbox6 = expandRectangle(mySize6, labelGraph.getSourcePoint
                                (linkIn6));
                        Rect arcBoxPlacedAtYMax6 = new Rect(arcBbox6
                                .getX(), arcBbox6.getY(), arcBbox6.getWidth(),
                                yMax6 - arcBbox6.getY());

                        Guard myReservations6 = collectOverlapping(
                                arcBoxPlacedAtYMax6, constraints);

                        for (Cursor2 it6 = myReservations6.cursor(); it6
                                .valid(); it6.next()) {
                            Rect res6 = (Rect) it6.current();
                            yMax6 = Math.min(yMax6, res6.getY());
                        }

                        // Example: bound 300, a blocking box starting at y 280, label height 20:
                        // 280 - 5 - 20 = 255, which replaces the label's y only if that y is
                        // smaller.
                        double newY6 = Math.max(yMax6 - LABEL_MARGIN
                                - mySize6.getHeight(), mySize6.getY());
                        Rect arcBox6 = new Rect(mySize6.getX(), newY6, mySize6
                                .getWidth(), mySize6.getHeight());
                        labelNaturalSize
                                .set(nd6, constraints
                                        .append(arcBox6));
                        recordPosition(lc6, shiftLabel(lc6,
                                arcBox6.getCenter(),
                                getPortNode(nd6)));

                        labelGraph.setCenter(nd6, arcBox6.getCenter());

                    }
                }
                if (dir6 == (byte) LabelSide.NEAR_SOURCE.value()) {
                    if (zoneProvider.getShape(linkIn6).equals("^")) {
                        Rect mySize6 = (Rect) constraints.removeCell((ListNode) labelNaturalSize
                                .get(nd6));

                        double yMax6 = labelGraph.getY(linkOut6.target());
                        Rect arcBbox6 = expandRectangle(mySize6, labelGraph.getSourcePoint
                                (linkIn6));
                        Rect arcBoxPlacedAtYMax6 = new Rect(arcBbox6
                                .getX(), arcBbox6.getY(), arcBbox6.getWidth(),
                                yMax6 - arcBbox6.getY());

                        Guard myReservations6 = collectOverlapping(
                                arcBoxPlacedAtYMax6, constraints);

                        for (Cursor2 it6 = myReservations6.cursor(); it6
                                .valid(); it6.next()) {
                            Rect res6 = (Rect) it6.current();
                            yMax6 = Math.min(yMax6, res6.getY());
                        }

                        double newY6 = Math.max(yMax6 - LABEL_MARGIN
                                - mySize6.getHeight(), mySize6.getY());
                        Rect arcBox6 = new Rect(mySize6.getX(), newY6, mySize6
                                .getWidth(), mySize6.getHeight());
                        labelNaturalSize
                                .set(nd6, constraints
                                        .append(arcBox6));
                        recordPosition(lc6, shiftLabel(lc6,
                                arcBox6.getCenter(),
                                getPortNode(nd6)));

                        labelGraph.setCenter(nd6, arcBox6.getCenter());

                    }
                }
            }
            nit6.next();
        }

        // Write the final label positions back to the labels
        NodeIterator nodes = allLabelNodes.nodes();
        // Every label node, moved or not, has its side offset applied to the node center; the
        // result becomes the label's center, and the node is then released to zoneProvider.
        while (nodes.valid()) {
            Node2 labelNode = nodes.node();
            lc = getLabel(labelNode);
            Point labelCenter = shiftLabel(lc, labelGraph.getCenter(labelNode), getPortNode(labelNode));
            lc.getLayout().setCenter(labelCenter);
            zoneProvider.releaseNode(labelNode);
            nodes.next();
        }

        labelGraph.disposeNodeMap(labelNodePos);
        labelGraph.disposeNodeMap(labelNaturalSize);
    }

    void groupLabels(Node2 node, Edge target1, Edge target2, Edge source1, Edge source2)
    {
        // Merges the node's label with any groups stored on source1 and source2, clears those two
        // entries, and stores one shared list on both target1 and target2, so a change to the list
        // shows through either edge. If the node has no label, nothing changes, and the source
        // groups stay as they were.
        ContextConfig label = getLabel(node);
        if (label != null) {
            ArrayList aList = new ArrayList();
            aList.add(label);
            List labels = (List) edgeLabelGroups.get(source1);
            if (labels != null) {
                aList.addAll(labels);
                edgeLabelGroups.set(source1, null);
            }
            labels = (List) edgeLabelGroups.get(source2);
            if (labels != null) {
                aList.addAll(labels);
                edgeLabelGroups.set(source2, null);
            }
            edgeLabelGroups.set(target1, aList);
            edgeLabelGroups.set(target2, aList);
        }
    }

    List<Object> getGroupLabels(Edge e) {
        // Null when no group was stored for the edge or groupLabels cleared it.
        return (List) edgeLabelGroups.get(e);
    }


    /**
     * Smallest rectangle holding all three points; for (0, 0), (10, 40) and corner (-5, -3) it is
     * (-5, -3, 15, 43).
     */
    private static Rect boundingBoxOf(Point nP1, Point nP2, double x, double y) {
        double x1, x2, y1, y2;
        x1 = Math.min(Math.min(nP1.x, nP2.x), x);
        x2 = Math.max(Math.max(nP1.x, nP2.x), x);
        y1 = Math.min(Math.min(nP1.y, nP2.y), y);
        y2 = Math.max(Math.max(nP1.y, nP2.y), y);
        return new Rect(x1, y1, x2
                - x1, y2 - y1);
    }

    /**
     * Returns the boxes, not the cells, of every rectangle in bbc that intersects the band,
     * contains it or lies inside it. An empty result leaves the sweep's bound unchanged.
     */
    private Guard collectOverlapping(Rect myReservationConverted, Guard bbc) {
        Guard myReservations = new Guard();
        for (Cursor2 it = bbc.cursor(); it.valid(); it.next()) {
            Rect r1 = ((Boundable) it.current()).getBox();
            if (Rect.intersects(r1, myReservationConverted)
                    || r1.contains(
                            myReservationConverted)
                    || myReservationConverted.contains(r1)) {
                myReservations.add(r1);
            }
        }
        return myReservations;
    }

    /**
     * Distributes the labels of a split edge: while label spaces are being
     * updated they become label nodes, otherwise they are assigned to the
     * split edges by their preferred position.
     */
    @Override
    public void splitEdgeLabels(Edge ev, Edge[] splitEdges) {
        // During updateLabelSpaces a split creates label nodes; at any other time the labels are
        // only reassigned to the new edges.
        if (layoutInProgress) {
            placeAlongSegments(ev, splitEdges);
            return;
        }
        assignToSegments(ev, splitEdges);
    }

    /**
     * Distributes labels across the edges that replace the original edge.
     *
     * <ul>
     *   <li>Source labels go to the first edge</li>
     *   <li>Center labels go to the middle edge</li>
     *   <li>All other labels go to the last edge</li>
     * </ul>
     *
     * <p>With exactly two edges, center and remaining labels share the second
     * edge.</p>
     */
    public void assignToSegments(Edge original, Edge[] edges) {
        // Returns early when the original edge has no labels or fewer than two replacement edges;
        // the original keeps its list in every case.
        ArrayList labels = (ArrayList) edgeLabels.get(original);
        if (labels == null || labels.isEmpty() || edges.length < 2) {
            return;
        }

        // Labels for the first edge
        ArrayList inNew = new ArrayList();
        // Labels for the middle edge
        ArrayList forcedIn = new ArrayList();
        // Labels for the last edge
        ArrayList outNew = new ArrayList();

        boolean atCenter;
        ContextConfig lc;
        for (Iterator it = labels.iterator(); it.hasNext();) {
            lc = (ContextConfig) it.next();
            PathValue style = lc.getDescriptor();
            atCenter = style.isAtCenter();
            // The center test comes first, so a label that is both at the center and at the source
            // is treated as a center label.
            if (atCenter) {
                forcedIn.add(lc);
                continue;
            }
            if (style.isAtSource()
                    || style.isAtCenter()) {
                inNew.add(lc);
                continue;
            }
            outNew.add(lc);
        }

        // With two edges, center labels and the remaining labels share the second edge.
        if (edges.length == 2) {
            edgeLabels.set(edges[0], inNew);
            forcedIn.addAll(outNew);
            edgeLabels.set(edges[1], forcedIn);
            return;
        }
        // Middle index is (n + 1) / 2 - 1 in integer arithmetic: 3 edges give 1, 4 give 1 and 5
        // give 2. For three or more edges it never equals the first or last index.
        Edge middleEdge = edges[(edges.length + 1) / 2 - 1];

        // Edges other than the first, middle and last receive no list from this method.
        edgeLabels.set(edges[0], inNew);

        edgeLabels.set(
                edges[edges.length - 1], outNew);

        edgeLabels.set(middleEdge, forcedIn);

    }

    /**
     * Style with zero start and end offsets whose minimum length is the given margin.
     */
    private static LabelStyle createBounds(double marginLeft) {
        LabelStyle lb = new LabelStyle();
        lb.setStartOffset(0.0);
        lb.setEndOffset(0.0);
        lb.setMinimumLength(marginLeft);
        return lb;
    }

    public void placeAlongSegments(Edge original, Edge[] edges) {
        // Get labels for this edge
        ArrayList labels = (ArrayList) edgeLabels.get(original);

        Alignment outPref = getSide(original);

        if (edgeBounds != null && edgeBounds.get(original) != null) {
            LabelStyle headPorts = (LabelStyle) edgeBounds.get(original);
            // Compute space required for labels
            int labelHeight = 0;
            // Sums each label's extent along the flow, floored: heights when the alignment is
            // horizontal, widths otherwise. The block prepares each label before it is measured.
            for (int i = 0; i < labels.size(); i++) {
                ContextConfig lc = (ContextConfig) labels.get(i);
                if (labelStrategy != null) {
                    labelStrategy.prepare(labelGraph, lc, outPref);
                }
                if (outPref.isHorizontal()) {
                    labelHeight += (int) Math.floor(lc.getHeight());
                    continue;
                }
                labelHeight += (int) Math.floor(lc.getWidth());
            }
            // Available length is the larger of start offset plus extent and the minimum length,
            // rounded up.
            int availableSpace = (int) Math.ceil(Math.max(headPorts
                    .getStartOffset()
                    + headPorts.getExtent(), headPorts
                    .getMinimumLength()));
            // When the labels need at least the available length, the new edges get no style.
            if (availableSpace > labelHeight) {
                // Spread the spare space over the edges in multiples of the spacing
                int usedSpace = spacing
                        * ((availableSpace - labelHeight)
                                / ((labels.size() + 1) * spacing));
                int unusedSpace = availableSpace - labelHeight
                        - usedSpace * (labels.size() + 1);
                for (int i = 0; i < edges.length; i++) {
                    int margin = i == 0 ? usedSpace
                            + unusedSpace : usedSpace;
                    edgeBounds.set(edges[i],
                            createBounds(margin));
                }
            }
        }

        // Place labels on their respective edges
        for (int j = 0; j < labels.size(); j++) {
            // Each label node is registered with the layout, mapped to its label and sized by
            // computeLabelBounds.
            Node2 node = edges[j].target();
            layoutContext.registerLabelNode(node);
            ContextConfig lc = (ContextConfig) labels.get(j);
            labelOwners.set(node, lc);
            NodeSize labelBounds = computeLabelBounds(lc,
                    original);
            labelGraph.setSize(node, labelBounds);
        }
    }

    private Alignment getSide(Edge original) {
        // Returns null when the orientation matches none of the four; classifyPosition then yields
        // PLACE_NONE, and computeLabelBounds adds no distance.
        NodeOrientation arrowDir = zoneProvider.getOrientation(original);
        if (NodeOrientation.BOTTOM_TO_TOP.matches(
                arrowDir)) {
            return Alignment.BOTTOM_TO_TOP;
        } else {
            if (NodeOrientation.LEFT_TO_RIGHT.matches(arrowDir)) {
                return Alignment.LEFT_TO_RIGHT;
            } else {
                if (NodeOrientation.TOP_TO_BOTTOM.matches(arrowDir)) {
                    return Alignment.TOP_TO_BOTTOM;
                } else {
                    if (NodeOrientation.RIGHT_TO_LEFT.matches(arrowDir)) {
                        return Alignment.RIGHT_TO_LEFT;
                    }
                }
            }
        }
        return null;
    }

    private NodeSize computeLabelBounds(ContextConfig target, Edge containingEdge) {
        // Adds the label distance across the flow. Example: a 40 x 20 label with distance 6
        // becomes 46 x 20 on a top-to-bottom edge and 40 x 26 on a left-to-right edge. A negative
        // distance adds nothing, and an ignored distance keeps 40 x 20.
        Alignment side = getSide(containingEdge);
        PathValue style = target.getDescriptor();
        double width = target.getWidth();
        double height = target.getHeight();
        if (!style.isDistanceIgnored()) {
            if (side == Alignment.TOP_TO_BOTTOM
                    || side == Alignment.BOTTOM_TO_TOP) {
                width += Math.max(0.0, style.getDistance());
            }
            if (side == Alignment.RIGHT_TO_LEFT
                    || side == Alignment.LEFT_TO_RIGHT) {
                height += Math.max(0.0, style.getDistance());
            }
        }
        return new NodeSize(width, height);
    }

    /**
     * Offsets the label from the anchor edge's source point by the side chosen in
     * classifyPosition. For PLACE_NONE the label keeps the current center.
     */
    private Point shiftLabel(ContextConfig lc, Point currentCenter, Edge anchor) {
        // centerX and centerY hold the top-left corner until the return converts back. Example:
        // source point (100, 50), label 40 x 20, distance 5, PLACE_ABOVE: top = 50 - 5 - 20 = 25,
        // so the center y becomes 35 and x is unchanged.
        double nodeLeft = labelGraph.getSourcePoint(anchor).getX();
        double nodeTop = labelGraph.getSourcePoint(anchor).getY();
        PathValue style = lc.getDescriptor();
        int placement = classifyPosition(anchor, style);
        double width = lc.getWidth();
        double height = lc.getHeight();
        double centerX = currentCenter.getX() - width * 0.5;
        double centerY = currentCenter.getY() - height * 0.5;
        double offset = Math.max(0.0, style.getDistance()); // always positive

        switch (placement) {
            case PLACE_ABOVE:
                centerY = nodeTop - offset - height;
                break;
            case PLACE_BELOW:
                centerY = nodeTop + offset;
                break;
            case PLACE_RIGHT:
                centerX = nodeLeft + offset;
                break;
            case PLACE_LEFT:
                centerX = nodeLeft - offset - width;
                break;
            default:
                break;
        }
        return new Point(centerX + width * 0.5, centerY + height * 0.5);
    }

    private Edge getPortNode(Node2 n) {
        // Returns the node's first edge, or that edge's original when it is a dummy; shiftLabel
        // measures its offsets from this edge's source point.
        Edge incoming = n.firstEdge();
        if (zoneProvider.isDummyEdge((incoming))) {
            incoming = zoneProvider.getOriginalEdge((incoming));
            return incoming;
        }
        return incoming;
    }

    public void finalizeLabels() {
        // Runs the block's apply on every label collected by applyLayout; nothing happens without
        // a block.
        if (labelStrategy != null) {
            for (Iterator it = allLabels.iterator(); it.hasNext();) {
                ContextConfig lc = (ContextConfig) it
                        .next();
                labelStrategy.apply(labelGraph, lc);
            }
        }
    }

    public void finish() {
        // Skipped when applyLayout never ran.
        if (initialized && labelStrategy != null) {
            labelStrategy.finish(labelGraph);
        }
    }

    private int classifyPosition(Edge ln, PathValue s) {
        // Vertical flows put labels left or right of the source point, and horizontal flows put
        // them above or below it. For example, the left side of an upward edge maps to PLACE_LEFT,
        // while on a downward edge it maps to PLACE_RIGHT. ON_EDGE and any unmatched pair give
        // PLACE_NONE.
        byte shape = (byte) s.getSideOfEdge().value();

        Alignment outPref = getSide(ln);
        if (shape == (byte) LabelSide.ON_EDGE.value()) return PLACE_NONE;
        if (outPref == Alignment.BOTTOM_TO_TOP && shape == (byte) LabelSide.LEFT_OF_EDGE.value()) return PLACE_LEFT;
        if (outPref == Alignment.TOP_TO_BOTTOM && shape == (byte) LabelSide.RIGHT_OF_EDGE.value()) return PLACE_LEFT;
        if (outPref == Alignment.BOTTOM_TO_TOP && shape == (byte) LabelSide.RIGHT_OF_EDGE.value()) return PLACE_RIGHT;
        if (outPref == Alignment.TOP_TO_BOTTOM && shape == (byte) LabelSide.LEFT_OF_EDGE.value()) return PLACE_RIGHT;
        if (outPref == Alignment.RIGHT_TO_LEFT && shape == (byte) LabelSide.RIGHT_OF_EDGE.value()) return PLACE_ABOVE;
        if (outPref == Alignment.LEFT_TO_RIGHT && shape == (byte) LabelSide.LEFT_OF_EDGE.value()) return PLACE_ABOVE;
        if (outPref == Alignment.RIGHT_TO_LEFT && shape == (byte) LabelSide.LEFT_OF_EDGE.value()) return PLACE_BELOW;
        if (outPref == Alignment.LEFT_TO_RIGHT && shape == (byte) LabelSide.RIGHT_OF_EDGE.value()) return PLACE_BELOW;
        return PLACE_NONE;
    }

    @Override
    public void mergeEdgeLabels(Edge[] edges, Edge target) {
        // Lists are joined in edge order. The first non-null list is reused and extended in place,
        // so target shares that list object with the edge it came from. If no edge had labels,
        // target is set to null.
        ArrayList aList = null;
        for (int i = 0; i < edges.length; i++) {
            ArrayList labels = (ArrayList) edgeLabels.get(edges[i]);
            if (labels == null) continue;
            if (aList == null) {
                aList = labels;
            } else {
                aList.addAll(labels);
            }
        }
        edgeLabels.set(target, aList);
    }

    /**
     * Both move callbacks leave the label lists unchanged.
     */
    @Override
    public void onBeforeMove(Edge ev, PathCandidate[] evs, PathCandidate[] evs1
            ) {}

    @Override
    public void onAfterMove(Edge newEV, PathCandidate[] oldEV, PathCandidate[] oldVE) {}

    ContextConfig getLabel(Node2 n) {
        // Null for nodes that are not label nodes; placeLabels relies on this to pick out label
        // nodes.
        return (ContextConfig) labelOwners.get(n);
    }

    /**
     * Default block from createLayoutStrategy: after the base adjustment it maps source references
     * to NEAR_SOURCE and target references to NEAR_TARGET.
     */
    private static class LabelStyleAdjuster extends Block {
        @Override
        protected PathValue adjustStyle(PathValue lc) {
            lc = super.adjustStyle(lc);
            // Source is tested first, so a style that uses both references ends up NEAR_SOURCE.
            if (lc.usesSourceReference()) {
                lc.setReference(LabelSide.NEAR_SOURCE);
                return lc;
            }
            if (lc.usesTargetReference()) {
                lc.setReference(LabelSide.NEAR_TARGET);
            }
            return lc;
        }
    }

    /**
     * Orders labels by rank only: source 0, center 1, others 2. A label that is both at the center
     * and at the source ranks as center, and equal ranks compare as 0.
     */
    static class SideComparator implements Comparator<Object> {
        private static final int RANK_DEFAULT = 0;
        private static final int RANK_FORCED = 1;
        private static final int RANK_FREE = 2;

        @Override
        public int compare(Object o1, Object o2) {
            ContextConfig lc1 = (ContextConfig) o1;
            ContextConfig lc2 = (ContextConfig) o2;
            int r1 = sideRank(lc1.getDescriptor());
            int r2 = sideRank(lc2.getDescriptor());
            if (r1 < r2) return -1;
            if (r1 > r2) return 1;
            return 0;
        }

        private int sideRank(PathValue s) {
            if (s.isAtCenter()) return RANK_FORCED;
            if (s.isAtSource() || s.isAtCenter()) return RANK_DEFAULT;
            return RANK_FREE;
        }
    }

    /**
     * Orders nodes by the double stored for them in coords, ascending by default; descending flips
     * both signs, and equal values compare as 0.
     */
    static class CoordinateComparator implements Comparator<Object> {

        private NodeMap coords;
        private boolean descending;

        CoordinateComparator(NodeMap coords, boolean descending) {
            this.coords = coords;
            this.descending = descending;
        }

        @Override
        public int compare(Object o1, Object o2) {
            double y1 = coords.getDouble(o1);
            double y2 = coords.getDouble(o2);

            if (y1 < y2) {
                return descending ? 1 : -1;
            } else if (y1 > y2) {
                return descending ? -1 : 1;
            }
            return 0;
        }
    }
}
