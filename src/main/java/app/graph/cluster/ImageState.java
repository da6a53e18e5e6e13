package app.graph.cluster;

/**
 * A step along the border of a face when the compaction makes the face rectangular: it runs from
 * one end to the other in an orientation, and its type tells the turn it stands for (0 a convex
 * corner, 1 a reflex one).
 */
class ImageState {

    private final SegmentEnd from;
    private final SegmentEnd to;
    private final int type;
    private final NodeOrientation orientation;

    /**
     * The state tells how fixed the node of the step is (0 fixed, 1 half fixed, 2 free); no step
     * reads it.
     */
    ImageState(SegmentEnd from, SegmentEnd to, int type, NodeOrientation orientation, int state) {
        this.from = from;
        this.to = to;
        this.type = type;
        this.orientation = orientation;
    }

    SegmentEnd from() {
        return from;
    }

    SegmentEnd to() {
        return to;
    }

    int type() {
        return type;
    }

    NodeOrientation orientation() {
        return orientation;
    }
}
