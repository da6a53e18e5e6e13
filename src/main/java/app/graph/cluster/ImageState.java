package app.graph.cluster;

/**
 * A step along the border of a face when the compaction makes the face rectangular: it runs from
 * one end to the other in an orientation, and its type tells the turn it stands for (0 a convex
 * corner, 1 a reflex one).
 */
class ImageState {

    private final Port from;
    private final Port to;
    private final int type;
    private final NodeOrientation orientation;
    private final int state;
    private double length;
    private boolean free;
    private boolean oppositeFree;

    /** False once a merge has replaced the step, so that other merges of the same round skip it. */
    boolean active = true;

    /**
     * The state tells how fixed the node of the step is (0 fixed, 1 half fixed, 2 free, which the
     * steps that merges make are); a step made from an edge is one unit long.
     */
    ImageState(Port from, Port to, int type, NodeOrientation orientation, int state) {
        this(from, to, type, orientation, state, 1);
    }

    ImageState(Port from, Port to, int type, NodeOrientation orientation, int state, double length) {
        this.from = from;
        this.to = to;
        this.type = type;
        this.orientation = orientation;
        this.state = state;
        this.length = length;
    }

    Port from() {
        return from;
    }

    /**
     * The step's start as {@link RuleCompactor} reads it: {@link #to()}, the end a step that
     * {@link SegmentBuilder} makes runs to (the compactor passes its ends the other way round).
     */
    Port getStart() {
        return to;
    }

    Port to() {
        return to;
    }

    /** The step's end as {@link RuleCompactor} reads it: {@link #from()}. */
    Port getEnd() {
        return from;
    }

    int type() {
        return type;
    }

    /** Same as {@link #type()}. */
    int getDir() {
        return type;
    }

    NodeOrientation orientation() {
        return orientation;
    }

    /** Same as {@link #orientation()}. */
    NodeOrientation getOrientation() {
        return orientation;
    }

    /** How fixed the step's node is: 0 fixed, 1 half fixed, 2 free. */
    int getKind() {
        return state;
    }

    double getLength() {
        return length;
    }

    void adjustLength(double delta) {
        length += delta;
    }

    /** Marks a reflex step at a corner whose own segment may be moved. */
    void setFree(boolean free) {
        this.free = free;
    }

    /** Marks a reflex step at a corner whose twin's segment may be moved. */
    void setOppositeFree(boolean free) {
        this.oppositeFree = free;
    }

    /** True when the step's own segment may be moved, so that the short merge can take it. */
    boolean isShortMergeable() {
        return free;
    }

    /** True when the twin's segment may be moved, so that the long merge can take it. */
    boolean isLongMergeable() {
        return oppositeFree;
    }
}
