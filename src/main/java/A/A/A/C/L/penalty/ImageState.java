package A.A.A.C.L.penalty;

import app.graph2.LineSegment;
import app.layout.Alignment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A segment of an edge's path as the segment distribution sees it: it runs in its direction, at a
 * coordinate somewhere in its location range (across the direction), from a point of its start
 * range to a point of its end range (along the direction). Segments of one edge are numbered
 * along the path.
 */
class ImageState {

    private final Object owner;
    private final int index;
    private final Alignment direction;
    private Interval location;
    private final Interval start;
    private final Interval end;
    /**
     * Every segment starts FREE until setType changes it.
     */
    private RouteTypes kind = RouteTypes.FREE;
    private EdgeGroup group;
    /**
     * Whether the segment must keep its place.
     */
    boolean forced;

    ImageState(@Nullable Object owner, int index, @Nonnull Alignment direction,
               @Nonnull Interval location, @Nullable Interval start, @Nonnull Interval end) {
        this.owner = owner;
        this.index = index;
        this.direction = direction;
        this.location = location;
        this.start = start;
        this.end = end;
    }

    /**
     * A segment that lies where the line runs: it can't move, and it spans the line.
     */
    ImageState(@Nullable Object owner, int index, @Nonnull LineSegment line) {
        this(owner, index, directionOf(line), locationOf(line), pointOf(line, true), pointOf(line, false));
        // This is set after this(...) because the other constructor leaves every segment free to
        // move.
        this.forced = true;
    }

    static Alignment directionOf(LineSegment line) {
        if (line.isVertical()) {
            // A zero-length line compares equal and counts as DOWN, or as RIGHT in the horizontal
            // case.
            return line.getEnd().getY() >= line.getStart().getY() ? Alignment.DOWN : Alignment.UP;
        }
        return line.getEnd().getX() >= line.getStart().getX() ? Alignment.RIGHT : Alignment.LEFT;
    }

    private static Interval locationOf(LineSegment line) {
        double value = line.isVertical() ? line.getStart().getX() : line.getStart().getY();
        // A laid-out segment's location is a single value, so its center is that value.
        return new Interval(value, value);
    }

    private static Interval pointOf(LineSegment line, boolean first) {
        double value = line.isVertical()
            ? (first ? line.getStart() : line.getEnd()).getY()
            : (first ? line.getStart() : line.getEnd()).getX();
        // first picks the line's start, otherwise its end, each as a range of one value.
        return new Interval(value, value);
    }

    /**
     * The edge (or the request of the edge) the segment belongs to.
     */
    @Nullable
    public Object getOwner() {
        return owner;
    }

    /**
     * The number of the segment along its edge's path.
     */
    public int getIndex() {
        return index;
    }

    @Nonnull
    public Alignment getDirection() {
        return direction;
    }

    @Nonnull
    public Alignment getLink() {
        // This returns the same value as getDirection.
        return direction;
    }

    public boolean isVertical() {
        return direction.isVertical();
    }

    /**
     * The range of coordinates (across its direction) that the segment may be placed at.
     */
    @Nonnull
    public Interval getRange() {
        // This is the same object getInterval returns, so setStartPoint and setStartLane change
        // both.
        return location;
    }

    /**
     * The range the segment is placed in across its direction (the segment distribution's name).
     */
    @Nonnull
    public Interval getInterval() {
        return location;
    }

    public boolean isHorizontal() {
        return !isVertical();
    }

    /**
     * Whether the segment must keep its place.
     */
    public boolean isFixed() {
        return forced;
    }

    /**
     * The coordinate a fixed segment keeps: the middle of its range (a laid-out one has a range
     * of one value).
     */
    public double getFixedPosition() {
        // A range of 3..7 gives 5.
        return location.getCenter();
    }

    /**
     * The extent of the segment along its direction.
     */
    @Nonnull
    public Interval getPrimaryRange() {
        return getBounds();
    }

    /**
     * The stretch the segment surely covers: between its start range and its end range; null
     * when its start is open or the two ranges overlap.
     */
    @Nullable
    public Interval getInnerBounds() {
        if (start == null) {
            return null;
        }
        // Start 0..2 with end 5..7 gives 2..5, and start 5..7 with end 0..2 gives 2..5 as well.
        // Ranges that just touch give a stretch of zero length.
        if (start.getMax() <= end.getMin()) {
            return new Interval(start.getMax(), end.getMin());
        }
        return end.getMax() <= start.getMin() ? new Interval(end.getMax(), start.getMin()) : null;
    }

    /**
     * The stretch the segment surely covers, null where that is unknown.
     */
    @Nullable
    public Interval getSecondaryRange() {
        return getInnerBounds();
    }

    /**
     * Where the segment may start along its direction, null when that is open.
     */
    @Nullable
    public Interval getStartBounds() {
        return start;
    }

    /**
     * Where the segment may end along its direction.
     */
    @Nonnull
    public Interval getEndBounds() {
        return end;
    }

    /**
     * The extent of the segment along its direction, from its start range to its end range.
     */
    @Nonnull
    public Interval getBounds() {
        // With no start range, the extent is the end range alone.
        return start != null ? Interval.union(start, end) : end;
    }

    /**
     * Places the segment anywhere in the given range.
     */
    void setStartPoint(@Nonnull Interval range) {
        // Only the location across the direction changes; the start range along the direction
        // stays as built.
        this.location = range;
    }

    /**
     * Puts the segment on the lane: its range becomes the lane's.
     */
    public void setStartLane(@Nonnull Domain lane) {
        this.location = lane.getInterval();
    }

    @Nonnull
    public RouteTypes getKind() {
        return kind;
    }

    public void setType(@Nonnull RouteTypes kind) {
        this.kind = kind;
    }

    /**
     * Makes the segment the representative of the group.
     */
    void attachTo(@Nullable EdgeGroup group) {
        // Null detaches the segment from any group.
        this.group = group;
    }

    /**
     * The group the segment represents or belongs to, null for none.
     */
    @Nullable
    public EdgeGroup getGroup() {
        return group;
    }
}
