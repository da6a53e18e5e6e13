/*
 * Spring between two NodeInfo ends. update derives an ideal length, and a stiffness of 1/length²,
 * from the ends' current positions. computeEnergy then measures how far the present distance
 * strays from that length.
 */
package app.layout2;

import app.graph2.Guard;

class SpringEdge {
    private static final double SEPARATION_OFFSET = 2.0;


    private static final double MAX_RATIO = 1.5;
    private NodeInfo from;
    private NodeInfo to;
    private double idealLength;
    private double stiffness;
    private double energy;

    SpringEdge(NodeInfo from, NodeInfo to) {
        this.from = from;
        this.to = to;
    }

    void setFrom(NodeInfo from) {
        this.from = from;
    }

    void setTo(NodeInfo to) {
        this.to = to;
    }

    public double getIdealLength() {
        return idealLength;
    }

    public double getEnergy() {
        return energy;
    }

    public double getStiffness() {
        return stiffness;
    }

    public NodeInfo getFrom() {
        return from;
    }

    public NodeInfo getTo() {
        return to;
    }

    public void update() {
        int[] buf = Guard.getGuard();
        double lengthFactor = distance();
        if (from.isCircular() && to.isCircular()) {

            idealLength = lengthFactor;
            if (buf != null) {
                this.stiffness = idealLength == 0 ? 0d : 1.d/ (idealLength * idealLength);
                return;
            }
        }

        // Overlapping ends get a stretched length. Example: distance 10 and ratio 1.2 give
        // max(1.2·10+1, 10+2) = 13 and stiffness 1/169. The ratio is capped at 1.5, and the offset
        // of 2 keeps the length above the distance.
        if (NodeInfo.overlaps(from, to)) {

            double size = computeRatio(from, to);
            idealLength = Math.max(Math.min(size, MAX_RATIO) * lengthFactor + 1.d, lengthFactor + SEPARATION_OFFSET);
            if (buf == null) idealLength = lengthFactor;

        } else {
            idealLength = lengthFactor;
        }
        // An ideal length of zero gives zero stiffness.
        this.stiffness = this.idealLength == 0 ? 0d : 1d / (this.idealLength * this.idealLength);
    }

    /**
     * Divides half the summed widths by the x gap and half the summed heights by the y gap, takes
     * the smaller result and never returns below 1; a zero gap gives 1.5 on that axis. Example:
     * widths 8 and 6 at x gap 4 give 1.75, and heights 4 and 4 at y gap 2 give 2, so the result is
     * 1.75.
     */
    private static double computeRatio(NodeInfo from, NodeInfo to) {
        double ex = (from.getX() - to.getX());
        double d = ex==0 ? MAX_RATIO : (from.getWidth() + to.getWidth()) / 2d;
        double xRatio = d / Math.abs(ex == 0 ? 1 : ex);

        double ey = (from.getY() - to.getY());
        d = ey ==0 ? MAX_RATIO : (from.getHeight() + to.getHeight()) / 2d;
        double yRatio = d / Math.abs(ey == 0 ? 1 : ey);
        return Math.max(1.d, Math.min(xRatio, yRatio));
    }

    public double distance() {
        double dx = from.getX() - to.getX();
        double dy = from.getY() - to.getY();
        return Math.sqrt(dx * dx + dy * dy);
    }

    public double computeEnergy() {
        double dx = distance() - this.idealLength;
        energy = this.stiffness * dx * dx;
        return energy;
    }

    public NodeInfo otherEnd(NodeInfo node) {
        return from == node ? to : from;
    }
}
