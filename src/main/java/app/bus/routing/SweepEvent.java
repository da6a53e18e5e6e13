package app.bus.routing;

import app.graph2.Guard;

/**
 * An event of the orthogonal sweep line: at x it opens (type 8) or closes (type -8) the vertical
 * range from minY to maxY. The open and close events of one obstacle share their id. It carries
 * the item it stands for (a node, an edge or the sight patch made from it) and the patches that
 * end at it.
 */
class SweepEvent {

    private final double x;

    private final double minY;

    private final double maxY;

    private final byte type;

    private final long id;

    /**
     * Not final: it is set after construction and may be replaced.
     */
    private Object data;

    /** The sight patches that end at this event, in the order they were added. */
    final Guard patches = new Guard();

    /**
     * The values are stored as given, with no check of their order.
     */
    SweepEvent(double x, double minY, double maxY, byte type, long id) {
        this.x = x;
        this.minY = minY;
        this.maxY = maxY;
        this.type = type;
        this.id = id;
    }

    double getX() {
        return x;
    }

    double getMinY() {
        return minY;
    }

    double getMaxY() {
        return maxY;
    }

    byte getType() {
        return type;
    }

    long getId() {
        return id;
    }

    Object getData() {
        return data;
    }

    void setData(Object data) {
        this.data = data;
    }

    /** Adds a patch that ends at this event, at the end of the list (last) or at its front. */
    void addPatch(boolean last, Bar patch) {
        // Adding at the front puts the patch ahead of those already listed; the list order is the
        // only order kept.
        if (last) {
            patches.addLast(patch);
        } else {
            patches.addFirst(patch);
        }
    }
}
