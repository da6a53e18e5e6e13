package app.bus.routing;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Point;
import app.layout.Attribute;
import app.layout.Block;
import app.layout.ChainLink;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Cost functions used to rate the routing of an edge through channels.
 */
public class ConnectorRouter extends ChainLink {

    /**
     * Accuracy that is used to check if two points are on the same x/y coordinate, to tolerate floating point errors.
     */
    private static final double ACCURACY = 0.001;

    /**
     * Each bend in the channel increases the costs by this amount.
     */
    private double bendCost = 1.0;

    /**
     * Sweep events of the vertical and of the horizontal segments, used to find segments that overlap the current
     * one.
     */
    private List<Object> horizontalEvents2, horizontalEvents;

    /**
     * Stamp of the segment that is currently processed by the sweep.
     */
    private int count = 0;

    /* ======================================================== */
    /*				Attributes / Members					   	*/
    /* ======================================================== */

    /**
     * Preferred orientation of the routes; NONE disables the orientation penalty.
     */
    private byte orientation = (byte) Owner.NONE.getValue();

    /**
     * A path segment between two consecutive points.
     */
    private static class SegmentPair {

        private Point first, second;

        SegmentPair(Point first, Point second) {
            this.first = first;
            this.second = second;
        }

        final boolean isVertical() {
            return first.x == second.x;
        }

        boolean isIncreasing() {
            return isVertical() && first.y > second.y;
        }

        boolean isDecreasing() {
            return isVertical() && first.y < second.y;
        }

        boolean isAscendingCrossAxis() {
            return !isVertical() && first.x < second.x;
        }

        boolean isDescendingCrossAxis() {
            return !isVertical() && first.x > second.x;
        }

        /**
         * Index of the segment's direction, from 0 to 3, used to count the directions along a path.
         */
        int kind() {
            // A zero-length segment counts as vertical with equal y, so it falls through to 3.
            // isVertical compares x exactly, without ACCURACY.
            if (isIncreasing()) return 0;
            if (isDecreasing()) return 1;
            if (isDescendingCrossAxis()) return 2;
            return 3;
        }
    }

    /* ======================================================== */
    /*				Channel Router								*/
    /* ======================================================== */

    protected double computeRouteCost(@Nonnull Edge edge, @Nonnull Guard channel, @Nonnull Attribute source, @Nonnull Attribute target) {

        double relativeLengthScore = relativeLengthScore(edge,channel, source, target);
        double bendScore = bendCost(edge,channel, source, target);
        double overlapScore = segmentOverlapCost(edge,channel, source, target);
        double sameSideScore = sameSideCost(edge,channel, source, target);
        double pScore = portCost(edge,channel, source, target);


        /* A bend forced by an end point is penalized additionally */
        if(needsBendPenalty(channel, source, target)) {
            // The bend share added here is capped at 5, so a path with many bends gains at most 5
            // from this.
            pScore += Math.min(bendScore, 5); // Capped at 5
        }

        /* An already routed edge gets neither the length score nor the orientation penalty */
        if (edge.isRouted()) {
            // sameSideScore is only part of the result for an already routed edge.
            return bendScore + overlapScore + sameSideScore + pScore;
        }

        /* Penalty for a path that does not fit the preferred orientation */
        double inDirectionWeight = 0;

        /* Check if the direction fits! */
        if(orientation != (byte) Owner.NONE.getValue()){

            byte pathOrientation = preferredOrientation(channel, source, target);

            if((allowsVerticalPath() && pathOrientation != (byte) Owner.VERTICAL.getValue() && pathOrientation != (byte) Owner.BOTH.getValue()) ||
                    (allowsHorizontalPath() && pathOrientation != (byte) Owner.HORIZONTAL.getValue() && pathOrientation != (byte) Owner.BOTH.getValue())){

                /* Does not fit in current prefered orientation, is a worse choice compared to the others! */
                inDirectionWeight = 100000;
            }
        }

        return relativeLengthScore + bendScore + overlapScore + pScore + inDirectionWeight;
    }

    /**
     * @return true iff the path has at least two points and its first or last segment is aligned in a way that the
     * port of that end point does not allow.
     */
    private static boolean needsBendPenalty(Guard path, Attribute source, Attribute target) {

        // With at least two points the head and tail both have a neighbour to read in
        // isEndpointAligned.
        if (path.size() < 2) return false; // No bend?

        // From port to channel block!
        return (
                isEndpointAligned(path, source, true) || isEndpointAligned(path, target, false)
        );

    }

    /**
     * @param first    true if it should check the first channel block (start port point), else the last (end port
     *                 point)
     * @return true if the end segment is vertical and the port has neither LEFT nor RIGHT, or if it is horizontal and
     * the port has neither TOP nor BOTTOM. False otherwise.
     */
    private static boolean isEndpointAligned(Guard path, Attribute port, boolean first) {

        final Point pA = (Point) (first ? path.peekFirstValue() : path.peekLastValue());
        final Point pB = (Point) (first ? path.head().getNext().getValue() : path.tail().getPrev().getValue());

        // Coordinates within ACCURACY count as equal; a segment that is neither vertical nor
        // horizontal gives false.
        if (Math.abs(pA.getX() - pB.getX()) < ACCURACY) {
            return (!port.hasBlock(Block.LEFT) && !port.hasBlock(Block.RIGHT));
        }

        if (Math.abs(pA.getY() - pB.getY()) < ACCURACY) {
            return (!port.hasBlock(Block.TOP) && !port.hasBlock(Block.BOTTOM));
        }

        return false;
    }


    /**
     * Classifies the path by the directions of its segments: VERTICAL, HORIZONTAL, BOTH or NONE.
     */
    private byte preferredOrientation(
            Guard path,
            Attribute source, Attribute target) {

        int[] orientation = new int[4];

        SegmentPair first = null, last = null;
        SegmentPair current;
        Point start = null;
        Cursor2 cursor = path.cursor();
        while (cursor.ok()) {
            Point actual = (Point) cursor.current();

            if (start != null) {
                current = new SegmentPair(start, actual);
                orientation[current.kind()]++;

                if (first == null) {
                    first = current;
                }
                last = current;
            }

            start = actual;
            cursor.next();
        }

        byte _value = (byte) Owner.NONE.getValue();

        // All vertical segments run the same way; VERTICAL also needs each end to be vertical
        // unless its node kind differs from DEFAULT.
        if (orientation[0] == 0 || orientation[1] == 0) {

            // first and last stay null for a path of fewer than two points, so this needs at least
            // two points whenever an end node has the DEFAULT kind.
            if ((source.getNode().getKind() != Block.DEFAULT.getKind() || first.isVertical())
                    && (target.getNode().getKind() != Block.DEFAULT.getKind() || last.isVertical())) {
                _value = (byte) Owner.VERTICAL.getValue();
                return _value;
            }

        }

        if (orientation[2] == 0 || orientation[3] == 0) {

            if ((source.getNode().getKind() != Block.DEFAULT.getKind() || !first.isVertical())
                    && (target.getNode().getKind() != Block.DEFAULT.getKind() || !last.isVertical())) {
                _value = (byte) Owner.HORIZONTAL.getValue();
                return _value;
            }
        }

        // Mixed!
        if (orientation[2] != 0 && orientation[3] != 0) {
            return _value;
        }
        if (orientation[0] != 0 && orientation[1] != 0) {
            return _value;
        }

        return (byte) Owner.BOTH.getValue();
    }


    /* ======================================================== */
    /*				Channel Router								*/
    /* ======================================================== */

    /**
     * The port cost is the sum of both port offsets.
     */
    protected double portCost(@Nonnull Edge edge, @Nonnull Guard channel, @Nonnull Attribute source, @Nonnull Attribute target) {

        return source.getOffset() + target.getOffset();
    }

    /**
     * Every bend costs a certain factor!
     */
    protected double bendCost(@Nonnull Edge edge, @Nonnull Guard channel, @Nonnull Attribute source, @Nonnull Attribute target) {

        // A path of n points has n - 2 inner points, each a bend: 4 points give 2.0 with the
        // default bendCost. A single point gives -1.0.
        return bendCost * (channel.size() - 2);
    }

    /**
     * Penalizes an edge that starts and ends at the same node with ports of the same kind.
     */
    protected double sameSideCost(@Nonnull Edge edge, @Nonnull Guard channel, @Nonnull Attribute source, @Nonnull Attribute target) {

        // Check end points
        if (source.getNode().getKind() != target.getNode().getKind()) {
            return 0.0;
        }
        if (edge.getSourceNode() != edge.getTargetNode()) {
            return 0.0;
        }

        // With the default bendCost a self-loop between ports of the same kind costs 2.0.
        return bendCost + 1.0;
    }

    /**
     * Maps the length of the path to a score between 0 and 1; longer paths score closer to 1.
     */
    protected double relativeLengthScore(@Nonnull Edge edge, @Nonnull Guard channel, @Nonnull Attribute source, @Nonnull Attribute target) {

        double length = 0.0;

        Point prev = null;
        for (Point cur : (Iterable<Point>) channel) {
            if (prev == null) {
                prev = cur;
                continue;
            }
            length += prev.distanceTo(cur);
            prev = cur;
        }

        if (length > 0.0) {
            // Length 4 gives 0.75 and length 1 gives 0; a length below 1 turns negative, e.g. 0.5
            // gives -1.
            return 1 - (1 / length);
        }

        return 0.0;
    }


    /**
     * Sums, for each segment of the path, the costs of the stored segments that it crosses or overlaps.
     */
    protected double segmentOverlapCost(@Nonnull Edge edge, @Nonnull Guard channel, @Nonnull Attribute source, @Nonnull Attribute target) {

        double crossingCost = 0.0;

        // No rules set up!
        if (getEdgeCrossingCost() == 0.0 && getEdgeOverlapCost() == 0.0 && getNodeCrossingCost() == 0.0) return crossingCost;

        Point prev = null;
        for (Point cur : (Iterable<Point>) channel) {
            if (prev != null) {

                // New stamp for this segment
                count++;


                double p1x, p1y, p2x, p2y;
                p1x = cur.x;
                p1y = cur.y;
                p2x = prev.x;
                p2y = prev.y;
                if ((Math.abs(p1x - p2x) <= ACCURACY)) {

                    // Line is vertical
                    double top, bot;
                    top = Math.min(p1y, p2y);
                    bot = Math.max(p1y, p2y);
                    // Vertical segments are checked against horizontalEvents2 at their x,
                    // horizontal ones against horizontalEvents at their y.
                    crossingCost = accumulateOverlap(edge, crossingCost, this.horizontalEvents2, p1x, top, bot);
                } else if ((Math.abs(p1y - p2y) <= ACCURACY)) {

                    // Line is horizontal
                    double left, right;

                    left = Math.min(p1x, p2x);
                    right = Math.max(p1x, p2x);

                    crossingCost = accumulateOverlap(edge, crossingCost, this.horizontalEvents, p1y, left, right);

                } else {

                    // Not orthogonal!
                    throw new IllegalStateException("Edge is not routed orthogonally!");
                }


            }

            prev = cur;

        }

        return crossingCost;
    }


    private double accumulateOverlap(Edge edge, double overlap, List<Object> events, double position, double min, double max) {
        // Starts at the last event before the sweep position and walks backwards, so a close event
        // is met before the open event of the same object.
        int index = findIndexOf(position, events) - 1;
        if (index >= 0) {
            SweepEvent current = (SweepEvent) events.get(index);
            int remaining = current.openEventCount;
            do {
                // openEventCount of the starting event bounds the walk: it stops once that many
                // still-open objects were charged, or when the list start is passed.
                if (remaining == 0 || current == null) {
                    return overlap;
                }

                if (!current.open) {
                    // Mark the object as seen by the current segment
                    current.sweepObject.position = this.count;
                } else if (current.open) {
                    // Each open object is charged at most once per segment, since remaining only
                    // drops here.
                    if (current.sweepObject.position != this.count) {
                        // Add overlap score between current element and the segment being processed
                        overlap += current.sweepObject.crossingCost(edge, position, min, max, this);
                        remaining--;
                    }
                } else {
                    throw new RuntimeException("Event Type undefined!");
                }
                current = index > 0 ? ((SweepEvent) events.get(--index)) : null;

            } while (true);
        }

        return overlap;
    }
}
