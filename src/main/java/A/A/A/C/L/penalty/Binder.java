/*
 * Rounds the right-angle bends of routed edge paths into short diagonal cuts, sizing each cut with
 * an integer constraint graph that keeps neighbouring cuts apart. route builds a SegmentChain for
 * every edge with a usable Slot. The chain turns each change between horizontal and vertical legs
 * into a PortSegment, and two adjacent opposite corners into one MergedSegment. The segments are
 * split by isAscending, and relaxSegments solves each group with buildGraph and
 * CostCalculator.measure. The solved lengths then become new bend points for the requested edges
 * only. The graph field is set only while route runs, so every helper that reads it must be called
 * from inside route.
 */
package A.A.A.C.L.penalty;

import app.graph2.AffineTransform2;
import app.graph2.Boundable;
import app.graph2.CachedState;
import app.graph2.CostCalculator;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.LineSegment;
import app.graph2.MutablePoint;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Cursor2;
import app.graph2.Sorter;
import app.layout.Attribute;
import app.layout.EdgeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class Binder {
    /**
     * Tolerance that decides whether a length counts as zero and whether one leg reaches past
     * another in directionOf.
     */
    private static final double EPSILON = 1e-6;
    private static final double SQRT_2 = Math.sqrt(2.0d);
    private static final double MIN_SPACING = 4.0d;
    /**
     * Smallest solved cut length kept for a plain bend, about 2.83; relaxSegments turns shorter
     * results into a sharp corner.
     */
    private static final double MIN_STEP = MIN_SPACING / SQRT_2;
    /**
     * Weights for the solver edges: the corner edges are cheapest, the two grades for pairs of
     * segments sit in between, and ordering or fixed edges get BLOCKED_COST.
     */
    private static final int CORNER_COST = 1;
    private static final int TURN_COST = 10;
    private static final int NORMAL_COST = 100;
    private static final int BLOCKED_COST = 100000;
    /**
     * Keys under which buildGraph registers the limits and costs maps on each solver graph, so
     * chainNodes and relaxSegments can fetch them again.
     */
    private static final Key<Integer> MIN_EDGE_LENGTH_KEY = new Key<>(Integer.class, Binder.class, "Polyliner", "MinEdgeLengthDpKey");
    private static final Key<Integer> EDGE_WEIGHT_KEY = new Key<>(Integer.class, Binder.class, "Polyliner", "EdgeWeightDpKey");
    /**
     * Held only during route and cleared at its end. getMinWidth, getMaxWidth, computeSlack and
     * spacingBetween all read it.
     */
    private SearchContext graph;
    /**
     * Passed on to CostCalculator.measure. The default Long.MAX_VALUE means no time bound.
     */
    long deadline = Long.MAX_VALUE;
    /**
     * Reused by every projectDistance call instead of allocating a point each time.
     */
    private MutablePoint scratchPoint = new MutablePoint();

    /**
     * Replaces two consecutive bends that share a middle leg with a single diagonal running from
     * the first bend's outer leg to the second bend's outer leg. It keeps the first bend's
     * direction and coordinates.
     */
    public static class MergedSegment extends RouteSegment {
        private PortSegment first, second;
        private Rect bounds;

        public MergedSegment(PortSegment firstBend, PortSegment secondBend, boolean fixed) {
            super(firstBend.getNode(), firstBend.getX(), firstBend.getY(), firstBend.getDirection());
            first = firstBend;
            second = secondBend;
            setFixed(fixed);
            // shift is the lower bound on the length. With a middle leg of 10 and a second-bend
            // spacing of 6, shift is 4, so the far cut point never lies more than 6 from the
            // second bend.
            double shift = firstBend.second.getLength() - secondBend.getSpacing();
            setShift(shift);
            double spacing = firstBend.getSpacing();
            setSpacing(spacing);
            double d = spacing - shift;
            // Example: middle 10, first spacing 8, shift 4 gives max(4, min(8, 5)) = 5. buildGraph
            // uses this weight to cap the corner edge limit.
            setWeight(Math.max(shift, Math.min(spacing, firstBend.second.getLength() / 2.0d)));
            double value;
            // The box spans the middle leg along its own axis. Across it, the box starts spacing
            // away on the first leg's side and reaches middle + spacing - shift.
            if (Settings.isHorizontalSegment(firstBend.second)) {
                value = Math.min(firstBend.second.getStart().getX(), firstBend.second.getEnd().getX());
                if (isUpward()) {
                    bounds = new Rect(value, getY() - spacing, firstBend.second.getLength(), firstBend.second.getLength() + d);
                } else {
                    bounds = new Rect(value, (getY() - firstBend.second.getLength()) + shift, firstBend.second.getLength(), firstBend.second.getLength() + d);
                }
            } else {
                value = Math.min(firstBend.second.getStart().getY(), firstBend.second.getEnd().getY());
                if (isVertical()) {
                    bounds = new Rect(getX() - spacing, value, firstBend.second.getLength() + d, firstBend.second.getLength());
                } else {
                    bounds = new Rect((getX() - firstBend.second.getLength()) + shift, value, firstBend.second.getLength() + d, firstBend.second.getLength());
                }
            }
        }

        @Override
        public Rect getBox() {
            return bounds;
        }

        @Override
        public Object getPayload() {
            return first.getPayload();
        }

        @Override
        public List<Object> getObstacles() {
            // Returns one side's list itself when the other is empty, and copies both into a new
            // list only when both have entries.
            List<Object> o1 = first.getObstacles();
            List<Object> o2 = second.getObstacles();
            if (o1.isEmpty()) {
                return o2;
            } else if (o2.isEmpty()) {
                return o1;
            } else {
                List<Object> result = new ArrayList<>(o1.size() + o2.size());
                result.addAll(o1);
                result.addAll(o2);
                return result;
            }
        }

        @Override
        public Guard getPath() {
            Guard path = new Guard();
            double length = getLength();
            double x = getX();
            double y = getY();
            LineSegment s = first.second;
            // length is measured from the first bend along its outer leg, and rest is length minus
            // the middle leg. A negative rest puts the second point on the second bend's leg.
            // Example: middle 10, length 6 gives rest -4, so the second point lies 4 from the
            // second bend, on the side opposite the first leg.
            double rest = length - s.getLength();
            if (Settings.isHorizontalSegment(s)) {
                path.add(new Point(x, y + (isUpward() ? -length : length)));
                path.add(new Point(second.getX(), y + (isUpward() ? -rest : rest)));
            } else {
                path.add(new Point(x + (isVertical() ? -length : length), y));
                path.add(new Point(x + (isVertical() ? -rest : rest), second.getY()));
            }
            return path;
        }
    }

    /**
     * One rounded corner between the legs first and second of a Slot's segments. index is the bend
     * position, which selects the bundles and constraints to use.
     */
    public static class PortSegment extends RouteSegment {
        private Slot owner;
        final LineSegment first, second;
        private int index;
        private Object payload;
        private List<Object> obstacles;
        private Rect bounds;

        /**
         * Free bend: spacing comes from computeSlack, with bendIndex as the bend index and bendCount
         * as the index bound used to spot the last bend.
         */
        public static final PortSegment create(LineSegment firstLeg, LineSegment secondLeg, Slot slot, int bendIndex, int bendCount, SearchContext deadline) {
            // No shift is set, so it stays 0 and the solved length ranges from 0 up to the
            // computed spacing.
            PortSegment result = build(firstLeg, secondLeg, slot, bendIndex, false);
            result.setSpacing(result.computeSlack(bendCount, deadline));
            return result;
        }

        public static final PortSegment createAligned(LineSegment firstLeg, LineSegment secondLeg, Slot slot, int bendIndex, double value) {
            // Aligned bends are fixed. Length, shift and spacing all take the stored value, so
            // relaxSegments never changes them.
            PortSegment result = build(firstLeg, secondLeg, slot, bendIndex, true);
            result.setLength(value);
            result.setShift(value);
            result.setSpacing(value);
            return result;
        }

        /**
         * h is firstLeg when firstLeg is horizontal, and v is firstLeg when firstLeg is vertical.
         * Otherwise each takes secondLeg.
         * The bend sits at v's x and h's y.
         */
        private static PortSegment build(LineSegment firstLeg, LineSegment secondLeg, Slot slot, int bendIndex, boolean fixed) {
            LineSegment h = firstLeg, v = firstLeg;
            if (!Settings.isHorizontalSegment(firstLeg))
                h = secondLeg;
            if (!Settings.isVerticalSegment(firstLeg))
                v = secondLeg;
            double x = v.getStart().x;
            double y = h.getStart().y;
            // Example: h from (0,10) to (10,10) and v from (10,10) to (10,0) put the bend at
            // (10,10) with DIR_SECOND.
            byte dir = RouteSegment.directionOf(h, v);
            return new PortSegment(firstLeg, secondLeg, slot, bendIndex, x, y, dir, fixed);
        }

        PortSegment(LineSegment firstLeg, LineSegment secondLeg, Slot slot, int bendIndex, double x, double y, byte direction, boolean fixed) {
            super(slot.getEdge(), x, y, direction);
            owner = slot;
            first = firstLeg;
            second = secondLeg;
            index = bendIndex;
            setFixed(fixed);
            // The group of the following bundle becomes the payload, which ConstraintApplier
            // compares between segments. Both groups, where not null, become obstacles.
            EdgeGroup g1 = slot.getBundle(bendIndex).getGroup();
            EdgeGroup g2 = slot.getBundle(bendIndex + 1).getGroup();
            payload = g2;
            if (g1 != null || g2 != null) {
                obstacles = new ArrayList<Object>();
            } else {
                // With both groups null the shared empty list is used, and the adds below are
                // skipped.
                obstacles = Collections.emptyList();
            }
            if (g1 != null) {
                obstacles.add(g1);
            }
            if (g2 != null) {
                obstacles.add(g2);
            }
        }

        @Override
        public Object getPayload() {
            return payload;
        }

        @Override
        public List<Object> getObstacles() {
            return obstacles;
        }

        private Rect computeBox() {
            // A square of side spacing with one corner on the bend, moved left or up when the legs
            // run that way.
            double s = getSpacing();
            return new Rect(getX() - (isVertical() ? s : 0.0d), getY() - (isUpward() ? s : 0.0d), s, s);
        }

        @Override
        public Rect getBox() {
            if (bounds == null)
                bounds = computeBox();
            return bounds;
        }

        // Free room around the bend, limited by end clearances, fixed points and the slot's constraints.
        private double computeSlack(int bendCount, SearchContext graph) {
            // value1 and value2 bound the cut along the first and second legs. The tightest bound
            // is the result.
            double value1 = first.getLength();
            // At the source end the first leg keeps a clearance: the larger of two configuration
            // values, plus the EdgeType side of the source that the leg's direction picks
            // (rightward leaves by the right side). The result is never below 0.
            if (index == 0) {
                EdgeType type = EdgeType.forNode(graph.getGraph(), getNode().getSource());
                double mp = Math.max(graph.getConfig().lookupLayout(getNode()).getBendPenalty(), graph.getConfig().getMinNodeEdgeDistance());
                if (first.getDeltaX() > 1e-6) {
                    mp += type.right;
                } else if (first.getDeltaX() < -1e-6) {
                    mp += type.left;
                } else if (first.getDeltaY() > 1e-6) {
                    mp += type.bottom;
                } else {
                    mp += type.top;
                }
                value1 = Math.max(0.0d, value1 - mp);
            }
            double value2 = second.getLength();
            // bendCount is the segment count minus one, so this branch handles the bend at the
            // last pair of legs. The clearance uses the target's side that the second leg enters
            // by; a rightward leg enters on the left.
            if (index == bendCount - 1) {
                EdgeType type = EdgeType.forNode(graph.getGraph(), getNode().getTarget());
                double mp = Math.max(graph.getConfig().lookupLayout(getNode()).getCrossingPenalty(), graph.getConfig().getMinNodeEdgeDistance());
                if (second.getDeltaX() > 1e-6) {
                    mp += type.left;
                } else if (second.getDeltaX() < -1e-6) {
                    mp += type.right;
                } else if (second.getDeltaY() > 1e-6) {
                    mp += type.top;
                } else {
                    mp += type.bottom;
                }
                value2 = Math.max(0.0d, value2 - mp);
            }
            // Each fixed or extra point lying near a leg limits the cut to its distance from the
            // bend. first ends at the bend and second starts there.
            List<Object> rejectionPoints = collectObstacles(owner);
            if (rejectionPoints != null) {
                for (Iterator<Object> i = rejectionPoints.iterator(); i.hasNext(); ) {
                    Point o = (Point) i.next();
                    if (first.isNearPoint(o)) {
                        value1 = Math.min(value1, first.getEnd().distanceTo(o));
                    }
                    if (second.isNearPoint(o)) {
                        value2 = Math.min(value2, second.getStart().distanceTo(o));
                    }
                }
            }
            double value3 = Math.min(value1, value2);
            Constraint c1 = owner.lowerConstraints[index];
            Constraint c2 = owner.upperConstraints[index];
            // A lower constraint caps the cut by the vertical distance to the side it faces, and
            // also by the horizontal distance to one side plus the vertical distance to the other.
            if (c1 != null) {
                double value5 = Math.abs(getY() - c1.getMinY());
                double value6 = Math.abs(getY() - c1.getMaxY());
                double other;
                if (!isUpward()) {
                    value3 = Math.min(value3, value6);
                    other = value5;
                } else {
                    value3 = Math.min(value3, value5);
                    other = value6;
                }
                double value4;
                if (isVertical()) {
                    value4 = Math.abs(getX() - c1.getMinX());
                } else {
                    value4 = Math.abs(getX() - c1.getMaxX());
                }
                value3 = Math.min(value3, value4 + other);
            }
            // The upper constraint does the same with the axes swapped.
            if (c2 != null) {
                double value7 = Math.abs(getX() - c2.getMinX());
                double value8 = Math.abs(getX() - c2.getMaxX());
                double other;
                if (isVertical()) {
                    value3 = Math.min(value3, value7);
                    other = value8;
                } else {
                    value3 = Math.min(value3, value8);
                    other = value7;
                }
                double value4;
                if (isUpward()) {
                    value4 = Math.abs(getY() - c2.getMinY());
                } else {
                    value4 = Math.abs(getY() - c2.getMaxY());
                }
                value3 = Math.min(value3, value4 + other);
            }
            return value3;
        }

        private List<Object> collectObstacles(Slot e) {
            // Returns null when the slot has neither list, returns one list itself when only that
            // one exists, and returns a new combined list only when both exist.
            List<Object> fixedPoints = e.getFixedPoints();
            ArrayList<Object> label = e.getExtraPoints();
            List<Object> result = null;
            if (fixedPoints != null) {
                if (label == null) {
                    return fixedPoints;
                }
                result = new ArrayList<>(fixedPoints);
            }
            if (label != null) {
                if (result == null) {
                    return label;
                }
                result.addAll(label);
            }
            return result;
        }

        @Override
        public Guard getPath() {
            Guard result = new Guard();
            double length = getLength();
            double x = getX();
            double y = getY();
            // A near-zero length keeps the sharp corner as a single point.
            if (length < EPSILON) {
                result.add(new Point(x, y));
            } else {
                // The cut points lie length away from the bend, one on the vertical leg and one on
                // the horizontal leg. Example: bend (10,10), DIR_SECOND, length 3 gives (10,7) and
                // (7,10).
                double sx = x;
                double sy = isUpward() ? y - length : y + length;
                double tx = isVertical() ? x - length : x + length;
                double ty = y;
                // The points are swapped when the first leg is horizontal, so the path always
                // visits the first leg's point before the second leg's.
                if (!Settings.isVerticalSegment(first)) {
                    double z = sx;
                    sx = tx;
                    tx = z;
                    z = sy;
                    sy = ty;
                    ty = z;
                }
                result.add(new Point(sx, sy));
                result.add(new Point(tx, ty));
            }
            return result;
        }
    }

    /**
     * Common state of the solver items: a bend point with a quadrant direction and the bounds for
     * its cut length. shift is the lower bound, spacing the upper bound, and the solved value is
     * stored in length.
     */
    public abstract static class RouteSegment implements Boundable {
        public static final byte DIR_FIRST = 0;
        public static final byte DIR_SECOND = 1;
        public static final byte DIR_THIRD = 2;
        public static final byte DIR_FOURTH = 3;
        private final byte direction;
        private final Edge node;
        private final double x, y;
        private boolean fixed;
        /**
         * The bend's projected coordinate, written by buildGraph and subtracted from the solver
         * result in relaxSegments.
         */
        double slack;
        /**
         * Solver node created per segment in buildGraph. ConstraintApplier links pairs of segments
         * through it, and its solved value gives the cut length.
         */
        Node2 vertex;
        double shift;
        private double spacing, length, weight;

        protected RouteSegment(Edge edge, double x, double y, byte direction) {
            node = edge;
            this.x = x;
            this.y = y;
            this.direction = direction;
        }

        public byte getDirection() {
            return direction;
        }

        /**
         * True when the horizontal leg lies to the left of the bend, so x offsets are subtracted.
         */
        public boolean isVertical() {
            return direction == DIR_SECOND || direction == DIR_FOURTH;
        }

        /**
         * True when the vertical leg lies above the bend (smaller y), so y offsets are subtracted.
         */
        public boolean isUpward() {
            return direction == DIR_FIRST || direction == DIR_SECOND;
        }

        /**
         * Splits the segments into the two groups that route relaxes with opposite transforms.
         */
        public boolean isAscending() {
            return direction == DIR_SECOND || direction == DIR_THIRD;
        }

        public Edge getNode() {
            return node;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        /**
         * The bend moved by shift toward the legs. buildGraph takes the midpoint with the bend.
         */
        public double getShiftedX() {
            return isVertical() ? x - shift : x + shift;
        }

        public double getShiftedY() {
            return isUpward() ? y - shift : y + shift;
        }

        /**
         * The bend moved by spacing toward the legs. buildGraph uses it for the pinned coordinate.
         */
        public double getOffsetX() {
            return isVertical() ? x - spacing : x + spacing;
        }

        public double getOffsetY() {
            return isUpward() ? y - spacing : y + spacing;
        }

        protected double getShift() {
            return shift;
        }

        protected void setShift(double shift) {
            this.shift = shift;
        }

        protected double getSpacing() {
            return spacing;
        }

        protected void setSpacing(double spacing) {
            this.spacing = spacing;
        }

        public double getLength() {
            return length;
        }

        public void setLength(double length) {
            this.length = length;
        }

        public double getWeight() {
            return weight;
        }

        public void setWeight(double weight) {
            this.weight = weight;
        }

        public Object getPayload() {
            return null;
        }

        public List<Object> getObstacles() {
            return Collections.emptyList();
        }

        public boolean isFixed() {
            return fixed;
        }

        protected void setFixed(boolean fixed) {
            this.fixed = fixed;
        }

        @Override
        public abstract Rect getBox();

        public abstract Guard getPath();

        public static final byte directionOf(LineSegment h, LineSegment v) {
            boolean up = false, right = false;
            // up is set when v reaches more than EPSILON above h's y, and right when h reaches
            // more than EPSILON left of v's x. The four combinations map to the four constants.
            if (Math.min(v.getStart().y, v.getEnd().y) + EPSILON < h.getStart().y) {
                up = true;
            }
            if (Math.min(h.getStart().x, h.getEnd().x) + EPSILON < v.getStart().x) {
                right = true;
            }
            if (up && !right) {
                return DIR_FIRST;
            } else if (up) {
                return DIR_SECOND;
            } else if (!right) {
                return DIR_THIRD;
            }
            return DIR_FOURTH;
        }
    }

    /**
     * The ordered bend segments of one edge. The pieces from getPath, joined, form the edge's new
     * bend points.
     */
    static class SegmentChain {
        private final List<Object> segments;
        private final Binder owner;

        SegmentChain(final Binder owner, Slot slot, boolean aligned) {
            this.owner = owner;
            LineSegment[] ss = slot.getSegments();
            List<Object> segs = new ArrayList<Object>();
            // Default weight for free bends: half the port's maximum length times the square root
            // of 2.
            double weight = owner.getMaxWidth(slot.getEdge()) / 2.0d * SQRT_2;
            PortSegment prev = null;
            // Aligned chains take their stored spacings in order. Once the spacings run out, or
            // none exist, each later bend gets 0.
            Iterator<Number> it = aligned && slot.spacings != null ? slot.spacings.iterator() : Collections.emptyIterator();
            for (int i = 0; i < ss.length - 1; i++) {
                LineSegment s1 = ss[i];
                LineSegment s2 = ss[i + 1];
                // Only an orientation change is a bend; consecutive collinear segments yield
                // nothing.
                if (Settings.isHorizontalSegment(s1) != Settings.isHorizontalSegment(s2)) {
                    PortSegment curr;
                    if (aligned) {
                        curr = PortSegment.createAligned(s1, s2, slot, i, it.hasNext() ? it.next().doubleValue() : 0.0d);
                    } else {
                        curr = PortSegment.create(s1, s2, slot, i, ss.length - 1, owner.graph);
                        curr.setWeight(weight);
                    }
                    // A merge uses up both bends, since prev is cleared, so a bend can belong to
                    // at most one MergedSegment.
                    if (canMerge(prev, curr)) {
                        if (!aligned) {
                            // The shared middle leg is left out of the clamping of merged bends;
                            // only each one's outer leg counts.
                            clampSpacing(prev, true, false);
                            clampSpacing(curr, false, true);
                        }
                        segs.add(new MergedSegment(prev, curr, aligned));
                        prev = null;
                        continue;
                    }
                    if (prev != null) {
                        if (!aligned) {
                            clampSpacing(prev, true, true);
                        }
                        segs.add(prev);
                        prev = null;
                    }
                    prev = curr;
                }
            }
            // The last pending bend is clamped on both legs and flushed after the loop.
            if (prev != null) {
                if (!aligned) {
                    clampSpacing(prev, true, true);
                }
                segs.add(prev);
            }
            segments = segs;
        }

        private boolean canMerge(PortSegment before, PortSegment after) {
            if (before == null || before.second != after.first) {
                return false;
            }
            // Merging needs the same LineSegment object as the middle leg. That leg must not
            // exceed the port's maximum length and must be covered by the two spacings, each
            // capped at its outer leg times the ratio.
            double width = before.second.getLength();
            double minScale = owner.getMinWidth(before.getNode());
            double spacing = Math.min(before.getSpacing(), before.first.getLength() * minScale);
            double border = Math.min(after.getSpacing(), after.second.getLength() * minScale);
            if (width > owner.getMaxWidth(before.getNode()) || spacing + border < width) {
                return false;
            }
            // Both isUpward and isVertical must differ between the two bends, so the corners turn
            // opposite ways on both axes.
            if (before.isUpward() == after.isUpward() || before.isVertical() == after.isVertical()) {
                return false;
            }
            return true;
        }

        private void clampSpacing(PortSegment bend, boolean firstLeg, boolean secondLeg) {
            // Caps the spacing at the ratio times the shortest chosen leg. Example: ratio 0.5,
            // legs 10 and 6, spacing 8 gives 3. With no leg chosen the width stays
            // Double.MAX_VALUE.
            double width = Double.MAX_VALUE;
            if (firstLeg) {
                width = bend.first.getLength();
            }
            if (secondLeg) {
                width = Math.min(width, bend.second.getLength());
            }
            bend.setSpacing(Math.min(owner.getMinWidth(bend.getNode()) * width, bend.getSpacing()));
        }

        public List<Object> getSegments() {
            return segments;
        }

        /**
         * Appends each segment's points in chain order. An empty chain yields an empty Guard.
         */
        public Guard getPath() {
            Guard path = new Guard();
            if (segments != null && !segments.isEmpty()) {
                for (Iterator<Object> i = segments.iterator(); i.hasNext(); ) {
                    path.appendList(((RouteSegment) i.next()).getPath());
                }
            }
            return path;
        }
    }

    /**
     * Ratio of leg length used to cap spacings; it needs graph, so it works only during route.
     */
    final double getMinWidth(Edge edge) {
        return graph.getEngine().getPort(edge).getOctilinearSegmentRatio();
    }

    /**
     * Upper limit on a merged middle leg, and the base of the free-bend weight.
     */
    final double getMaxWidth(Edge edge) {
        return graph.getEngine().getPort(edge).getOctilinearSegmentLength();
    }

    /**
     * Walks every edge of the graph, not only the given ones, so that fixed chains of other edges
     * still push against the moving ones.
     */
    public void route(ElementSet edges, PathCache slots, SearchContext graph, HashMap requests) {
        this.graph = graph;
        app.layout.Graph base = graph.getGraph();
        EdgeMap edgeSpacings = Factory.createSourceProperty();
        Guard forwardSegs = new Guard(), revSegs = new Guard();
        // Edges not among the given edges get aligned, fixed chains from their stored spacings. Only
        // the given edges move and have their paths written back.
        HashSet<Edge> visited = new HashSet(edges);
        for (EdgeIterator eit = base.edgeIterator(); eit.hasNext(); eit.advance()) {
            Edge edge = eit.currentEdge();
            Slot slot = slots.getOrCreate(edge);
            if (slot == null)
                continue;
            attachPorts(slot, requests);
            boolean single = !visited.contains(edge);
            // Edges whose legs still include a zero-length segment get no chain, and their paths
            // are left as they are.
            if (adjustSegment(slot, base)) {
                SegmentChain chain = new SegmentChain(this, slot, single);
                edgeSpacings.set(edge, chain);
                for (Iterator<Object> it = chain.getSegments().iterator(); it.hasNext(); ) {
                    RouteSegment segment = (RouteSegment) it.next();
                    // Each segment goes into exactly one of the two groups.
                    boolean ascending = segment.isAscending();
                    if (ascending) {
                        forwardSegs.add(segment);
                    }
                    if (!ascending) {
                        revSegs.add(segment);
                    }
                }
            }
        }
        // The two groups are solved with translations of opposite sign.
        AffineTransform2 forward = new AffineTransform2();
        forward.translation(1.0, 0.0);
        relaxSegments(forwardSegs, forward);
        AffineTransform2 reverse = new AffineTransform2();
        reverse.translation(-1.0, 0.0);
        relaxSegments(revSegs, reverse);
        // Only edges with a chain get new bend points, and only the given edges are written.
        for (EdgeIterator eit = edges.newIterator(); eit.hasNext(); eit.advance()) {
            Edge edge = eit.currentEdge();
            SegmentChain chain = (SegmentChain) edgeSpacings.get(edge);
            if (chain != null) {
                base.setBendPoints(edge, chain.getPath());
            }
        }
        // Cleared so helpers that read graph are not used after routing ends.
        this.graph = null;
    }

    private void attachPorts(Slot slot, HashMap requests) {
        EdgePathRequest req = null;
        if (requests != null) {
            req = (EdgePathRequest) requests.get(slot.getEdge());
        }
        if (req == null) {
            return;
        }
        List<SearchState> sr = (List) req.getSubRequests();
        // Fixed points are gathered only when the edge's request has at least two sub-requests.
        if (sr == null || sr.size() <= 1) {
            return;
        }
        List<Point> anchor = null;
        for (Iterator<SearchState> i = sr.iterator(); i.hasNext(); ) {
            SearchState s = i.next();
            // Sub-requests starting at a WeightedObject add the anchor of their first visible
            // attribute; the fixed points later limit computeSlack.
            if (s.getStart().getPayload() instanceof EdgeLabelPartitionLayer.WeightedObject) {
                ClosedSet set = s.getTracker();
                List<Attribute> attrs = (List) set.getVisible(true);
                if (attrs != null && !attrs.isEmpty()) {
                    Point pt = set.getAnchor(attrs.get(0), true);
                    if (anchor == null)
                        anchor = new ArrayList<Point>();
                    anchor.add(pt);
                }
            }
        }
        if (anchor != null)
            slot.setFixedPoints(anchor);
    }

    private static boolean adjustSegment(Slot slot, app.layout.Graph layout) {
        if (isSettled(slot))
            return true;
        Edge node = slot.getEdge();
        // When a segment is too short, the slot takes its end points from the layout and is
        // checked once more.
        slot.setSourcePoint(layout.getSourcePoint(node));
        slot.setTargetPoint(layout.getTargetPoint(node));
        return isSettled(slot);
    }

    private static boolean isSettled(Slot slot) {
        // True only when every segment is at least EPSILON long; an empty array counts as settled.
        LineSegment[] ss = slot.getSegments();
        for (int i = 0; i < ss.length; i++) {
            double len = ss[i].getLength();
            if (len < EPSILON) {
                return false;
            }
        }
        return true;
    }

    // Solves the spacing graph along the given direction and stores each segment's resulting length.
    private void relaxSegments(Guard segments, AffineTransform2 transform) {
        if (segments == null || segments.isEmpty()) {
            return;
        }
        Graph solver = new Graph();
        Node2 index = buildGraph(solver, segments, transform);
        NodeMap result = Factory.createSourceReadable();
        EdgeMap limits = (EdgeMap) solver.getProperty(MIN_EDGE_LENGTH_KEY);
        EdgeMap costs = (EdgeMap) solver.getProperty(EDGE_WEIGHT_KEY);
        CachedState.attach(graph.getGraph(), solver);
        CostCalculator.measure(solver, result, costs, limits, deadline);
        // Results are read relative to the source node, which sits at the projected origin.
        int base = result.readInt(index);
        for (Cursor2 i = segments.cursor(); i.hasMore(); i.advance()) {
            RouteSegment f = (RouteSegment) i.current();
            if (!f.isFixed()) {
                // The distance between the solved value and the bend's own projected coordinate is
                // the cut length.
                double delta = result.readInt(f.vertex) - base - f.slack;
                if (delta < 0.0) {
                    delta = -delta;
                }
                // Example: a plain bend solved at 2 falls under MIN_STEP and stays sharp; one
                // solved at 5 with spacing 3 gets 3.
                if (!(f instanceof MergedSegment) && delta < MIN_STEP) {
                    delta = 0.0;
                }
                f.setLength(Math.min(Math.max(delta, f.getShift()), f.getSpacing()));
            }
        }
    }

    private Node2 buildGraph(Graph solver, Guard segments, AffineTransform2 transform) {
        // Per-edge limits and costs are registered on the solver, so chainNodes and CostCalculator
        // can look them up by key.
        EdgeMap limits = Factory.createSourceProperty();
        solver.addDataProvider(MIN_EDGE_LENGTH_KEY, limits);
        EdgeMap costs = Factory.createSourceProperty();
        solver.addDataProvider(EDGE_WEIGHT_KEY, costs);
        NodeList2 nodes = new NodeList2();
        NodeMap positions = Factory.createSourceReadable();
        // one node per snapped coordinate
        HashMap<Number, Node2> lookup = new HashMap<Number, Node2>();
        Node2 source = solver.addNode();
        nodes.add(source);
        // The source position node, keyed by its integer value like every other entry in lookup.
        int base0 = (int) Math.ceil(projectDistance(0.0, 0.0, transform));
        positions.set(source, base0);
        lookup.put(base0, source);
        NodeMap segPositions = Factory.createSourceReadable();
        for (Cursor2 i = segments.cursor(); i.hasMore(); i.advance()) {
            RouteSegment f = (RouteSegment) i.current();
            double curX = f.getX();
            double curY = f.getY();
            // The bend's own projection, needed later to turn the solved value into a length.
            f.slack = projectDistance(curX, curY, transform);
            double endX = f.getShiftedX();
            double endY = f.getShiftedY();
            // target marks where the cut reaches its shift bound and start where it reaches its
            // spacing bound. Segments snapping to the same integer share one position node.
            Number base = snapCoordinate((curX + endX) / 2.0, (curY + endY) / 2.0, transform, f.isVertical() ? false : true);
            Node2 target = null;
            if (!f.isFixed()) {
                target = lookup.get(base);
                if (target == null) {
                    target = solver.addNode();
                    lookup.put(base, target);
                    positions.set(target, base.intValue());
                    nodes.add(target);
                }
            }
            Number pinned = snapCoordinate((curX + f.getOffsetX()) / 2.0, (curY + f.getOffsetY()) / 2.0, transform, f.isVertical());
            Node2 start = lookup.get(pinned);
            if (start == null) {
                start = solver.addNode();
                lookup.put(pinned, start);
                positions.set(start, pinned.intValue());
                nodes.add(start);
            }
            // Each segment gets its own end node, recorded at the pinned position for
            // ConstraintApplier's ordering.
            Node2 end = solver.addNode();
            segPositions.set(end, pinned.intValue());
            f.vertex = end;
            Edge ci1 = null, ci2 = null;
            // A fixed segment has no target node and is tied to its pinned position by a blocked
            // edge.
            if (f.isFixed()) {
                costs.set(solver.connect(start, end), BLOCKED_COST);
            } else if (base.intValue() - pinned.intValue() == 0) {
                costs.set(solver.connect(target, end), BLOCKED_COST);
            } else {
                // Otherwise a corner node links start, end and target, with the edge directions
                // following the sign of delta. The ci2 limit is the smaller of the snapped weight
                // minus shift and the gap between the two positions.
                Node2 cr = solver.addNode();
                int delta = base.intValue() - pinned.intValue();
                if (delta > 0) {
                    solver.connect(end, target);
                    solver.connect(start, cr);
                    ci1 = solver.connect(cr, end);
                    ci2 = solver.connect(cr, target);
                } else {
                    solver.connect(target, end);
                    solver.connect(cr, start);
                    ci1 = solver.connect(end, cr);
                    ci2 = solver.connect(target, cr);
                }
                costs.set(ci1, CORNER_COST);
                limits.set(ci2, Math.min(snapCoordinate(f.getWeight() - f.shift, 0.0, transform, true), Math.abs(delta)));
                costs.set(ci2, CORNER_COST);
            }
        }
        // Position nodes must be ordered before segment pairs are constrained.
        chainNodes(solver, nodes, positions);
        constrainNodes(segments, solver, limits, costs, segPositions);
        return source;
    }

    /**
     * Projects the point and rounds it to an integer up or down as roundUp asks.
     */
    private int snapCoordinate(double x, double y, AffineTransform2 transform, boolean roundUp) {
        double projected = projectDistance(x, y, transform);
        return roundUp ? (int) Math.ceil(projected) : (int) Math.floor(projected);
    }

    /**
     * Maps the point through the transform and keeps only its x value.
     */
    private double projectDistance(double x, double y, AffineTransform2 transform) {
        scratchPoint.set(x, y);
        transform.transformPoint(scratchPoint, scratchPoint);
        return scratchPoint.getX();
    }

    // Links the position nodes in ascending order so their distances are kept.
    private void chainNodes(Graph solver, NodeList2 nodes, NodeMap positions) {
        nodes.sort(new KeyComparator(positions));
        EdgeMap limits = (EdgeMap) solver.getProperty(MIN_EDGE_LENGTH_KEY);
        EdgeMap costs = (EdgeMap) solver.getProperty(EDGE_WEIGHT_KEY);
        Node2 prev = null;
        for (NodeIterator i = nodes.iterator4(); i.hasNext(); i.advance()) {
            Node2 curr = i.current2();
            if (prev != null) {
                // Example: positions 3, 7 and 12 give two blocked edges with limits 4 and 5.
                Edge chain = solver.connect(prev, curr);
                costs.set(chain, BLOCKED_COST);
                limits.set(chain, positions.readInt(curr) - positions.readInt(prev));
            }
            prev = curr;
        }
    }

    /**
     * Orders nodes by the int each one maps to, ascending; equal values compare as 0.
     */
    private static final class KeyComparator implements Comparator<Object> {
        private final NodeMap keys;

        public KeyComparator(NodeMap keys) {
            this.keys = keys;
        }

        @Override
        public final int compare(Object first, Object second) {
            int k1 = keys.readInt(first);
            int k2 = keys.readInt(second);
            if (k1 < k2) {
                return -1;
            } else if (k1 > k2) {
                return 1;
            }
            return 0;
        }
    }

    private void constrainNodes(Guard segments, Graph solver, EdgeMap limits, EdgeMap costs, Reader positions) {
        // Sorter.sort calls the applier with two segments at a time; each call may add solver
        // nodes and edges.
        Sorter.sort(segments, new ConstraintApplier(this, solver, limits, costs, positions));
    }

    private static final class ConstraintApplier implements Sorter.PairCallback {
        private final Graph builder;
        private final EdgeMap xCosts;
        private final EdgeMap yCosts;
        private final Reader ordering;
        private final Binder router;

        public ConstraintApplier(final Binder router, Graph builder, EdgeMap limits, EdgeMap costs, Reader ordering) {
            this.router = router;
            this.builder = builder;
            // xCosts holds the limits map and yCosts the costs map.
            xCosts = limits;
            yCosts = costs;
            this.ordering = ordering;
        }

        @Override
        public final void accept(Object o1, Object o2) {
            RouteSegment f1 = (RouteSegment) o1;
            RouteSegment f2 = (RouteSegment) o2;
            // Two fixed segments cannot move, so they get nothing.
            if (f1.isFixed() && f2.isFixed()) {
                return;
            }
            Node2 l1 = f1.vertex;
            Node2 l2 = f2.vertex;
            // A pair with one fixed segment uses the cheaper TURN_COST.
            int mp = TURN_COST;
            if (!f1.isFixed() && !f2.isFixed()) {
                mp = NORMAL_COST;
            }
            // Segments with the same non-null payload share one node with zero limits, so no gap
            // is required between them.
            if (f1.getPayload() != null && f1.getPayload() == f2.getPayload()) {
                Node2 node = builder.addNode();
                Edge e1 = builder.connect(l1, node);
                Edge e2 = builder.connect(l2, node);
                xCosts.set(e1, 0);
                yCosts.set(e1, mp);
                xCosts.set(e2, 0);
                yCosts.set(e2, mp);
                return;
            }
            Node2 node1 = builder.addNode();
            Edge e1 = builder.connect(l1, node1);
            Edge e2 = builder.connect(l2, node1);
            Node2 node2 = builder.addNode();
            Edge e3 = builder.connect(l1, node2);
            Edge e4 = builder.connect(l2, node2);
            boolean up = false;
            // The required gap is the larger per-edge value from spacingBetween, rounded up.
            int req = (int) Math.ceil(router.spacingBetween(f1, f2));
            // Same direction: the order is taken from position. Example: ascending f1 at (0,0) and
            // f2 at (5,3) give dx + dy = 8 > 0, so e1 gets the gap, e2 gets 0 with TURN_COST, and
            // e4 gets mp.
            if (f1.getDirection() == f2.getDirection()) {
                double dx = f2.getX() - f1.getX();
                double dy = f2.getY() - f1.getY();
                if (f1.isAscending() && dx + dy > 0.0 || !f1.isAscending() && dx - dy > 0.0) {
                    xCosts.set(e1, req);
                    xCosts.set(e2, 0);
                    yCosts.set(e2, TURN_COST);
                    yCosts.set(e4, mp);
                } else {
                    xCosts.set(e2, req);
                    xCosts.set(e1, 0);
                    yCosts.set(e1, TURN_COST);
                    yCosts.set(e3, mp);
                }
                return;
            }
            // segments sharing an obstacle are left unconstrained
            List<Object> obstacles1 = f1.getObstacles();
            List<Object> obstacles2 = f2.getObstacles();
            if (!obstacles1.isEmpty() && !obstacles2.isEmpty()) {
                for (Iterator<Object> i = obstacles1.iterator(); i.hasNext(); ) {
                    if (obstacles2.contains(i.next())) {
                        return;
                    }
                }
            }
            // Other directions order the pair by their pinned positions; the segment with the
            // lower position gets the gap on its edge to node1.
            up = ordering.readInt(l1) < ordering.readInt(l2);
            if (f1.isVertical()) {
                if (up) {
                    xCosts.set(e1, req);
                    xCosts.set(e2, 0);
                    yCosts.set(e2, TURN_COST);
                    yCosts.set(e4, NORMAL_COST);
                } else {
                    xCosts.set(e2, req);
                    xCosts.set(e1, 0);
                    yCosts.set(e1, TURN_COST);
                    yCosts.set(e3, NORMAL_COST);
                }
            } else {
                if (up) {
                    xCosts.set(e1, req);
                    xCosts.set(e2, 0);
                    yCosts.set(e2, TURN_COST);
                    yCosts.set(e4, NORMAL_COST);
                } else {
                    xCosts.set(e2, req);
                    xCosts.set(e1, 0);
                    yCosts.set(e1, TURN_COST);
                    yCosts.set(e3, NORMAL_COST);
                }
            }
        }
    }

    /**
     * The larger of the two edges' configured values; needs graph, so it works only during route.
     */
    private double spacingBetween(RouteSegment f1, RouteSegment f2) {
        NodeState n1 = graph.getConfig().lookupLayout(f1.getNode());
        NodeState n2 = graph.getConfig().lookupLayout(f2.getNode());
        double max = Math.max(n1.getShiftPenalty(), n2.getShiftPenalty());
        return max;
    }

    public Binder() {}
}
