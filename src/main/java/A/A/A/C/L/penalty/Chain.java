package A.A.A.C.L.penalty;

import app.layout.Alignment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One straight segment of a path inside a grid cell: it runs in its direction, at a coordinate
 * somewhere in its location range (across the direction), from a point of its start range to a
 * point of its end range (along the direction). Segments of one edge are numbered along the path.
 */
public class Chain {

    private final Object owner;
    private final int index;
    private final Alignment direction;
    private Interval location;
    private final Interval start;
    private final Interval end;
    private final Constraint cell;
    private Domain lane;
    private EdgeGroup channel;
    /**
     * Whether the segment runs against its edge's direction.
     */
    boolean reversed;

    public Chain(@Nullable Object owner, int index, @Nonnull Alignment direction,
                 @Nonnull Interval location, @Nonnull Interval start, @Nonnull Interval end,
                 @Nullable Constraint cell) {
        this.owner = owner;
        this.index = index;
        this.direction = direction;
        this.location = location;
        this.start = start;
        this.end = end;
        this.cell = cell;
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

    public boolean isVertical() {
        return direction.isVertical();
    }

    /**
     * The range of coordinates (across its direction) that the segment may be placed at.
     */
    @Nonnull
    public Interval getRange() {
        return location;
    }

    /**
     * The extent of the segment along its direction, from its start range to its end range.
     */
    @Nonnull
    public Interval getBounds() {
        return Interval.union(start, end);
    }

    /**
     * The cell the segment runs through.
     */
    @Nullable
    public Constraint getConstraint() {
        return cell;
    }

    /**
     * Places the segment anywhere in the given range.
     */
    void setStartPoint(@Nonnull Interval range) {
        this.location = range;
    }

    /**
     * Puts the segment on the lane: its range becomes the lane's.
     */
    public void setStartLane(@Nonnull Domain lane) {
        this.lane = lane;
        this.location = lane.getInterval();
    }

    @Nullable
    public Domain getLane() {
        return lane;
    }

    /**
     * The channel (group of segments placed as one) the segment belongs to, null for none.
     */
    @Nullable
    public EdgeGroup getChannel() {
        return channel;
    }

    public void setChannel(@Nullable EdgeGroup channel) {
        this.channel = channel;
    }
}
