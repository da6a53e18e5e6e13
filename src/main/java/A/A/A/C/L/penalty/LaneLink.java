package A.A.A.C.L.penalty;

import app.graph2.Guard;
import app.graph2.SlotNode;
import app.layout.Alignment;
import javax.annotation.Nonnull;

/**
 * <p>Connection between a start {@link Domain} and an end {@link Domain},
 * split into one or more {@link Chain chains} depending on its
 * {@link EdgeShape}.</p>
 *
 * <p>Derived data (alignments, chains, geometry, lane pair) is cached and
 * rebuilt on demand, so instances are <em>not</em> meant for concurrent
 * modification.</p>
 */
public class LaneLink {

    /** Item this link belongs to. */
    private final Object owner;

    /**
     * Supplies the primary or secondary min/max pair used as the turn range for chains on
     * same-side links.
     */
    private final Constraint geometry;

    /**
     * Replaced, never mutated, whenever a point, lane or edge info changes; null only matters to
     * the point setters, which then do nothing.
     */
    private Domain startEdge;

    private Domain endEdge;

    /** Alignment at the start of the link. */
    private final Alignment fromNode;

    /** Alignment at the end of the link. */
    private final Alignment toNode;

    /** Index of the last segment. */
    private int endSegment;

    /** Index of the first segment. */
    private int startSegment;

    /** Cached ordered list of alignments traversed. */
    private Alignment[] cachedNodes;

    /** Offset of the last segment from the first one. */
    private int segmentCount;

    /** Value of the link's {@link EdgeShape}. */
    private byte linkType;

    /** Cached geometry. */
    private GeometryCache cachedGeometry;

    /** Cached array of {@link Chain chains}. */
    private Chain[] cachedLanes;

    /**
     * Set only through setStartLane, which also narrows startEdge to the lane's range and drops
     * the cached lane pair.
     */
    private Domain startLane;

    private Domain endLane;

    /**
     * Stays null until at least one lane is set, so buildLinkPath can return null.
     */
    private PairKey cachedLinkPath;

    /**
     * Constructs a {@code LaneLink} and determines its shape.
     *
     * @param owner           item this link belongs to
     * @param geom            geometry constraint of the link
     * @param startEdge       start domain
     * @param endEdge         end domain
     * @param fromNode        alignment at the start
     * @param toNode          alignment at the end
     * @param startSegment    index of the first segment
     */
    public LaneLink(Object owner, Constraint geom, Domain startEdge,
                    Domain endEdge, Alignment fromNode, Alignment toNode,
                    int startSegment)
    {
        this.owner = owner;
        this.geometry   = geom;
        this.startEdge      = startEdge;
        this.endEdge        = endEdge;
        this.fromNode       = fromNode;
        this.toNode         = toNode;
        this.startSegment   = startSegment;
        // initType must run before endSegment is set, since endSegment is derived from the
        // segmentCount it fills in; for example, a start segment of 3 on a U-turn gives an end
        // segment of 5.
        initType();
        this.endSegment     = startSegment + segmentCount;
    }

    /**
     * Built lazily here, but the point and edge-info setters replace it eagerly with a fresh
     * cache.
     */
    GeometryCache buildGeometry() {
        if (cachedGeometry == null) {
            cachedGeometry = new GeometryCache(this);
        }
        return cachedGeometry;
    }

    /**
     * Returns the offset of the last segment from the first one.
     *
     * @return segment count
     */
    public int segmentCount() {
        return segmentCount;
    }

    boolean reversed;
    Guard pathList;

    void applyEdgeInfo(Slot edgeInfo) {
        // Only slot info whose source or target is this link's owner is accepted; anything else
        // throws.
        if (edgeInfo.source() == owner || edgeInfo.target() == owner) {
            if (startEdge != null) {
                // Both ends collapse to a single coordinate, read from the slot at the start and
                // end segment indices respectively.
                double d = edgeInfo.segmentAt(startSegment).coordinate();
                startEdge = new Domain(d, d,
                        startEdge.getValue(),
                        startEdge.isHorizontal());
            }
            if (endEdge != null) {
                double d = edgeInfo.segmentAt(endSegment).coordinate();
                endEdge = new Domain(d, d,
                        endEdge.getValue(),
                        endEdge.isHorizontal());
            }
            cachedGeometry = new GeometryCache(this);
        } else {
            throw new RuntimeException("edgeInfo does not match item!");
        }
    }

    /**
     * The chain at the start segment joins the group as its channel.
     */
    void setSourceGroup(EdgeGroup group) {
        Chain[] chains = lanes();
        if (chains.length > 0) {
            chains[0].attachTo(group);
        }
    }

    /**
     * The chain at the end segment joins the group as its channel.
     */
    void setTargetGroup(EdgeGroup group) {
        Chain[] chains = lanes();
        if (chains.length > 0) {
            chains[chains.length - 1].attachTo(group);
        }
    }

    void setStartPoint(Interval p) {
        // A missing start domain stays missing; a new point never creates one.
        if (startEdge == null) return;
        startEdge = new Domain(p,
                startEdge.getValue(),
                startEdge.isHorizontal());
        cachedGeometry = new GeometryCache(this);
    }

    void setEndPoint(Interval point) {
        if (endEdge == null) return;
        endEdge = new Domain(point,
                endEdge.getValue(),
                endEdge.isHorizontal());
        cachedGeometry = new GeometryCache(this);
    }
    /**
     * Builds the ordered list of alignments (including start/end).
     *
     * @return array of alignments along the link
     */
    private Alignment[] buildNodes() {
        // With a missing end, the array holds only the other alignment, which may itself be null
        // if both are missing.
        if (fromNode == null) {
            return new Alignment[]{toNode};
        }
        if (toNode == null) {
            return new Alignment[]{fromNode};
        }
        // The middle alignment added here turns the same-side bend into three alignments, matching
        // the three chains built in buildLanes.
        if (fromNode == toNode) {
            if (segmentCount == 0) {
                return new Alignment[]{fromNode};
            } else {
                // same alignment at both ends with inner segments: add a middle alignment
                Alignment middleNode = selectAlignment(startEdge, endEdge, fromNode);
                return new Alignment[]{fromNode,middleNode, toNode};
                }
            }
        // A U-turn passes through the perpendicular side chosen by selectAlignment, so it also has
        // three alignments.
        if (fromNode.opposite() == toNode) {
            Alignment middleNode = selectAlignment(startEdge, endEdge, fromNode);
            return new Alignment[]{fromNode,middleNode, toNode};
        } else {
            return new Alignment[]{fromNode, toNode};
        }
    }

    /**
     * Detects the shape of the link and sets
     * {@code linkType} and {@code segmentCount} accordingly.
     */
    private void initType() {
        // Fetched but unused here.
        SlotNode[] buffers = SearchStage.getSharedBuffers();

        // A link missing either alignment is an END link with no segments, and later yields no
        // chains.
        if (fromNode == null || toNode == null) {
            segmentCount = 0;
            linkType = (byte) EdgeShape.END.getValue();
        } else {
            if (fromNode == toNode) {
                // A straight link whose end ranges do not match exactly, with zero tolerance,
                // needs two extra segments to jog across.
                boolean b = !endEdge.getInterval().equals(startEdge.getInterval());
                if (b) {
                    segmentCount = 2;
                    linkType = (byte) EdgeShape.STRAIGHT_BENDING.getValue();
                } else {
                    segmentCount = 0;
                    linkType = (byte) EdgeShape.STRAIGHT.getValue();
                }
            } else if (fromNode.opposite() == toNode) {
                segmentCount = 2;
                linkType = (byte) EdgeShape.U_TURN.getValue();
            } else {
                segmentCount = 1;
                linkType = (byte) EdgeShape.BENDING.getValue();
            }
        }
    }

    @Override
    public String toString() {
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        if (cachedNodes == null) {
            cachedNodes = buildNodes();
        }
        StringBuilder sb = new StringBuilder();
        // The alignments are concatenated with no separator.
        for (int i = 0; i < cachedNodes.length; i++) {
            sb.append(cachedNodes[i].toString());
        }
        return sb.toString();
    }

    /**
     * Returns the alignments along this link.
     *
     * @return array of {@link Alignment} instances
     */
    Alignment[] nodes() {
        if (cachedNodes == null) {
            cachedNodes = buildNodes();
        }
        return cachedNodes;
    }

    /**
     * Returns the shape of this link.
     *
     * @return non‑null {@link EdgeShape}
     */
    @Nonnull
    public EdgeShape linkKind() {
        // linkType is only ever set from EdgeShape values in initType, so the lookup maps back to
        // a shape.
        return EdgeShape.fromValue(linkType);
    }

    /**
     * Gets the first segment index.
     *
     * @return segment index
     */
    public int startSegmentIndex() {
        return startSegment;
    }

    /**
     * Sets the first segment index.
     *
     * @param startSegment segment index
     */
    public void setStartSegmentIndex(int startSegment) {
        // Zero is allowed; only negative indices are rejected, and no check against startSegment
        // is made.
        if (0 <= startSegment) {
            this.startSegment = startSegment;
        } else {
            throw new IllegalArgumentException("Segment number should be non-negative: " + startSegment);
        }
    }

    /**
     * Gets the last segment index.
     *
     * @return segment index
     */
    public int endSegmentIndex() {
        return endSegment;
    }

    /**
     * Sets the last segment index.
     *
     * @param endSegment segment index
     */
    public void setEndSegmentIndex(int endSegment) {
        if (0 <= endSegment) {
            this.endSegment = endSegment;
        } else {
            throw new IllegalArgumentException("Segment number should be non-negative: " + endSegment);
        }
    }

    public Domain startLaneRef() {
        return startLane;
    }

    public void setStartLane(Domain startLane) {
        this.startLane = startLane;
        // Reads startEdge's offset and side, so startEdge must be non-null here, unlike in
        // setStartPoint.
        this.startEdge = new Domain(startLane.getInterval(),
                startEdge.getValue(),
                startEdge.isHorizontal());
        cachedLinkPath = null;
    }

    public Domain endLaneRef() {
        return endLane;
    }

    public void setEndLane(Domain endLane) {
        this.endLane = endLane;
        this.endEdge = new Domain(endLane.getInterval(),
                endEdge.getValue(),
                endEdge.isHorizontal());
        cachedLinkPath = null;
    }

    PairKey buildLinkPath() {
        // Once built, the pair is reused until a lane setter clears it.
        if (cachedLinkPath==null && (startLane != null || endLane != null)) {
            cachedLinkPath = new PairKey(startLane, endLane);
        }
        return cachedLinkPath;
    }

    /**
     * Item this link belongs to.
     * @return the owner
     */
    public Object owner() {
        return owner;
    }

    /**
     * Geometry constraint of the link.
     * @return the constraint
     */
    public Constraint geometry() {
        return geometry;
    }

    /**
     * Start domain.
     * @return the edge start
     */
    public Domain startEdge() {
        return startEdge;
    }

    /**
     * End domain.
     * @return the edge end
     */
    public Domain endEdge() {
        return endEdge;
    }

    /**
     * Alignment at the start of the link.
     * @return the fromNode
     */
    public Alignment fromNode() {
        return fromNode;
    }

    /**
     * Alignment at the end of the link.
     * @return the toNode
     */
    public Alignment toNode() {
        return toNode;
    }

    /**
     * Returns the {@link Chain chains} from the start domain to the end domain.
     *
     * @return array of {@link Chain} objects (length 0,1,2,or 3)
     */
    public Chain[] lanes() {
        if (cachedLanes == null) {
            cachedLanes = buildLanes();
        }
        return cachedLanes;
    }

    private Chain[] buildLanes() {
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        Chain[] cl;
        int s = this.startSegment;
        // END links keep endSegment equal to startSegment and get an empty chain array.
        if (linkType == (byte) EdgeShape.END.getValue()) {
            // Calls setEndSegmentIndex, so a negative start segment would throw here.
            this.setEndSegmentIndex(s);
            cl = new Chain[0];
            return cl;
        } else if (startEdge.isHorizontal() == endEdge.isHorizontal()) {
            Interval dxy1 = Interval.overlap(startEdge.getInterval(), endEdge.getInterval());
            Interval turnAdjustment;
            // Primary alignments take the primary min/max from the constraint; all others take the
            // secondary pair.
            if (fromNode.isHorizontal()) {
                turnAdjustment = new Interval(geometry.getMinX(), geometry.getMaxX());
            } else {
                turnAdjustment = new Interval(geometry.getMinY(), geometry.getMaxY());
            }
            // dxy2 covers both end ranges, while dxy1 is the gap between them; the middle chain
            // gets both.
            Interval dxy2 = Interval.union(startEdge.getInterval(), endEdge.getInterval());
            // both ends on the same side: U-turn and straight bending need three chains
            if (linkType == (byte) EdgeShape.U_TURN.getValue() || linkType == (byte) EdgeShape.STRAIGHT_BENDING.getValue()) {
                cl = new Chain[3];
                cl[0] = new Chain(owner,
                        s, fromNode,
                        startEdge.getInterval(), new Interval(startEdge.getValue(), startEdge.getValue()),
                        turnAdjustment, geometry);
                // Chains take consecutive segment indices, so a start of 4 gives chains at 4, 5
                // and 6 and an end segment of 6.
                s++;
                Alignment intermediateNode = selectAlignment(startEdge, endEdge, fromNode);
                cl[1] = new Chain(owner,
                        s, intermediateNode,
                        turnAdjustment, dxy2, dxy1, geometry);
                s++;
                cl[2] = new Chain(owner,
                        s, toNode,
                        endEdge.getInterval(), new Interval(endEdge.getValue(), endEdge.getValue()),
                        turnAdjustment, geometry);
            } else {
                // A plain straight or bending link on one side is a single chain on fromNode at
                // the start segment.
                cl = new Chain[1];
                cl[0] = new Chain(owner,
                        s, fromNode,
                        endEdge.getInterval(), turnAdjustment, turnAdjustment, geometry);
            }
            setEndSegmentIndex(s);
        } else {
            // ends on different sides: one chain per end
            cl = new Chain[2];
            // Each chain runs from the other end's offset across its own range; the junction is
            // from that offset to the far end of the range.
            Interval dxy1 = Interval.extend(endEdge.getInterval(), startEdge.getValue());
            Interval dxy1Junction = new Interval(startEdge.getValue(),
                    endEdge.getInterval().otherEnd(startEdge.getValue()));
            cl[0] = new Chain(owner,
                    s, fromNode,
                    startEdge.getInterval(), dxy1Junction, dxy1, geometry);
            s++;
            Interval dxy2 = Interval.extend(startEdge.getInterval(), endEdge.getValue());
            Interval dxy2Junction = new Interval(endEdge.getValue(),
                    startEdge.getInterval().otherEnd(endEdge.getValue()));
            cl[1] = new Chain(owner,
                    s, toNode,
                    endEdge.getInterval(), dxy2Junction, dxy2, geometry);
            // Two chains use s and s+1, so endSegment ends one past the start.
            setEndSegmentIndex(s);
        }
        return cl;
    }

    /**
     * Chooses the middle alignment between the start and end domains by
     * comparing their positions relative to {@code fromNode}.
     * @return the middle alignment
     */
    static final Alignment selectAlignment(Domain startEdge,
                                           Domain endEdge,
                                           Alignment fromNode) {
        // Left/top alignments step forward when start is at or before end; other alignments step
        // forward when start is strictly after.
        if (isLeftOf(startEdge, fromNode, endEdge)) {
            return fromNode.turnRight();
        } else {
            return fromNode.turnLeft();
        }
    }

    private static boolean isLeftOf(Domain startEdge, Alignment fromNode, Domain endEdge) {
        double e = startEdge.getInterval().getMin();
        double g = endEdge.getInterval().getMin();
        if (Alignment.LEFT == fromNode
                || Alignment.UP == fromNode) {
            // Equal starts count as left-of only for LEFT and TOP.
            return e <= g;
        } else {
            return e > g;
        }
    }

}
