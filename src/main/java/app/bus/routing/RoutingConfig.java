package app.bus.routing;

import app.graph2.PointPath;
import app.layout.Alignment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-edge settings and state of a ConnectorRouter2 run. Subclasses give the weights and
 * distances; the router records here whether the edge is routed, the segment each of its labels
 * lies nearest to, and the range of moved segments.
 */
public abstract class RoutingConfig {
    private final boolean originallyAffected;

    private boolean routed;

    /**
     * A raw list of segment indices that stays null until setBends is called, so readers must
     * allow for null.
     */
    private ArrayList bends;

    private ArrayList marked;

    /**
     * The per-label maps below are keyed by the label's position in the edge's label list, not by
     * the label object.
     */
    private final HashMap<Integer, Integer> indices = new HashMap<>();

    private final HashMap<Integer, Boolean> flagged = new HashMap<>();

    private final HashMap<Integer, Boolean> blocked = new HashMap<>();

    private final HashMap<Integer, Alignment> longSegments = new HashMap<>();

    private PointPath originalPath;

    /** Creates the state of an edge; affected edges are the ones the caller asked to check. */
    protected RoutingConfig(boolean originallyAffected) {
        this.originallyAffected = originallyAffected;
    }

    public final boolean isOriginallyAffected() {
        return originallyAffected;
    }

    public final boolean isRouted() {
        return routed;
    }

    public final void setRouted(boolean routed) {
        this.routed = routed;
    }

    /** The indices of the moved segments, or null when none was recorded. */
    public final ArrayList getBends() {
        return bends;
    }

    public final void setBends(ArrayList bends) {
        this.bends = bends;
    }

    /** The label entries of the edge, in the order of the edge's labels. */
    public final ArrayList getMarked() {
        return marked;
    }

    public final void setMarked(ArrayList marked) {
        this.marked = marked;
    }

    /** The index of the segment nearest the label at the given position; 0 when not set. */
    public final int getIndex(int label) {
        Integer index = indices.get(label);
        // An unset label falls back to segment 0, so a missing index reads the same as the first
        // segment.
        return index != null ? index : 0;
    }

    /**
     * Replaces any index set earlier for the same label.
     */
    public final void setIndex(int label, int segment) {
        indices.put(label, segment);
    }

    public final void setFlagged(int label, boolean value) {
        flagged.put(label, value);
    }

    public final void setBlocked(int label, boolean value) {
        blocked.put(label, value);
    }

    /**
     * A second call for the same segment replaces the direction recorded earlier.
     */
    public final void addLongSegment(int segment, Alignment direction) {
        longSegments.put(segment, direction);
    }

    /** The direction recorded for the long segment at the given index, null when none. */
    public final Alignment getAlignment(int segment) {
        return longSegments.get(segment);
    }

    /** Whether the label at the given position was flagged. */
    public final boolean isEnabledAt(int label) {
        // A label that was never set reads as not flagged, not as an error.
        return Boolean.TRUE.equals(flagged.get(label));
    }

    /** The route the edge had before it was routed again, null when none was recorded. */
    public final PointPath getOriginalPath() {
        return originalPath;
    }

    public final void setOriginalPath(PointPath path) {
        this.originalPath = path;
    }

    /** Whether a moved segment reroutes only its part of the edge instead of the whole edge. */
    public abstract boolean isPartialReroute();

    /**
     * Each subclass supplies the values below; this class holds none of them.
     */
    protected abstract double getBendSpacing();

    protected abstract double getPortCrossingWeight();

    protected abstract double getSelfCrossingWeight();

    protected abstract double getSpreadSpacing();

    protected abstract double getNodeCrossingWeight();

    protected abstract double getEdgeCrossingWeight();

    protected abstract double getMinDistance();

    protected abstract double getDistanceWeight();

    protected abstract double getGroupNodeDistanceWeight();

    protected abstract double getTimeout();

    protected abstract double getLabelCrossingWeight();

    protected abstract double getGroupNodeWeight();

    protected abstract double getPenalty();

    protected abstract double getRoundness();

    protected abstract double getIterationLimit();

    protected abstract boolean isContainedInGroup();
}
