package A.A.A.C.L.penalty;

import app.layout.Alignment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One straight segment of a link ({@link LaneLink}) inside a grid cell.
 */
public class Chain extends ImageState {

    private final Constraint cell;
    /**
     * Whether the segment runs against its edge's direction.
     */
    boolean reversed;

    /**
     * The cell may be null; getConstraint then returns null.
     */
    public Chain(@Nullable Object owner, int index, @Nonnull Alignment direction,
                 @Nonnull Interval location, @Nonnull Interval start, @Nonnull Interval end,
                 @Nullable Constraint cell) {
        super(owner, index, direction, location, start, end);
        this.cell = cell;
    }

    /**
     * The cell the segment runs through.
     */
    @Nullable
    public Constraint getConstraint() {
        return cell;
    }

    /**
     * The channel (group of segments placed as one) the segment belongs to, null for none.
     */
    @Nullable
    public EdgeGroup getChannel() {
        // The channel is the group kept by ImageState; this is another name for it.
        return getGroup();
    }
}
