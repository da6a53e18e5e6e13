package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.LineSegment;
import app.graph2.SlotNode;
import app.layout.Alignment;
import java.util.List;

/**
 * Group of {@link Chain chains} belonging to one {@link Edge}.
 *
 * <p>Changes of the start point and the start lane are passed on to every
 * chain of the bundle. The bundle also keeps a length, a reversible flag and
 * a cached {@link Domain}.</p>
 */
public class LaneBundle extends ImageState {

    /**
     * Kept as its own field with the Edge type, next to the state passed to the base class.
     */
    private final Edge owner;

    /**
     * May be null; laneCount and laneAt then throw, while the setters skip propagation.
     */
    private List<Object> chains;

    private double length;

    private boolean reversible;

    private Domain cachedLane;

    boolean hasReversedChain;

    /**
     * Creates a {@code LaneBundle} from the given chains.
     *
     * @param edge       the {@link Edge} that owns this bundle
     * @param laneCount  index passed to the base state
     * @param location   alignment of the bundle
     * @param start      start point
     * @param controlPoint control point
     * @param end        end point
     * @param chains     the chains of this bundle, may be {@code null}
     */
    public LaneBundle(final Edge edge,
                      final int laneCount,
                      final Alignment location,
                      final Interval start,
                      final Interval controlPoint,
                      final Interval end,
                      final List<Object> chains) {
        super(edge, laneCount, location, start, controlPoint, end);
        this.owner = edge;
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        this.chains = chains;
        // The flag is set when a reversed chain is seen, but the loop stops after the first chain
        // whenever shared buffers are present, so later chains are then not examined.
        if (chains != null) {
            for (Object chain : chains) {
                if (((Chain)chain).reversed) {
                    hasReversedChain = true;
                    if (buffers == null) break;
                }
                if (buffers != null) break;
            }
        }
    }

    /**
     * Creates a {@code LaneBundle} for a {@link LineSegment}.
     *
     * @param edge              the {@link Edge} that owns this bundle
     * @param interval          index passed to the base state
     * @param slr               associated {@link LineSegment}
     */
    public LaneBundle(final Edge edge,
                      final int interval,
                      final LineSegment slr) {
        super(edge, interval, slr);
        this.owner = edge;
    }

    public Edge owner() {
        return owner;
    }

    Domain cachedLane() {
        return cachedLane;
    }

    void setCachedLane(Domain cachedLane) {
        this.cachedLane = cachedLane;
    }

    @Override
    void setStartPoint(Interval point) {
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        // The base state is updated before the chains; when shared buffers exist, only the first
        // chain gets the new point.
        super.setStartPoint(point);
        if (chains != null) {
            for (Object chain : chains) {
                ((Chain)chain).setStartPoint(point);
                if (buffers != null) break;
            }
        }
    }

    public int laneCount() {
        // Counts chains, not the lane-count value passed to the base constructor.
        return chains.size();
    }

    public Chain laneAt(int i) {
        return (Chain) chains.get(i);
    }

    @Override
    public void setStartLane(Domain lane) {
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        // Propagation follows the same rule as setStartPoint: every chain without shared buffers,
        // only the first with them.
        super.setStartLane(lane);
        if (chains != null) {
            for (Object chain : chains) {
                ((Chain)chain).setStartLane(lane);
                if (buffers != null) break;
            }
        }
    }

    /**
     * Puts the bundle into the group; its chains join the group as their channel, so the crossing
     * detection places them together.
     */
    public void setGroup(EdgeGroup group) {
        attachTo(group);
        if (chains != null) {
            for (Object chain : chains) {
                ((Chain)chain).attachTo(group);
            }
        }
    }

    double length() {
        return length;
    }

    void setLength(double length) {
        this.length = length;
    }

    /**
     * Whether the bundle sticks where it is like a fixed one: its range leaves it one coordinate.
     */
    boolean isSticky() {
        return getRange().getMin() == getRange().getMax();
    }

    /**
     * The junction where the segment starts on its edge's path; its level is the segment's index
     * on the path.
     */
    Junction getJunction() {
        return new Junction(getIndex());
    }

    /**
     * A junction of an edge's path: where a segment joins the one before it.
     */
    static final class Junction {

        private final int level;

        Junction(int level) {
            this.level = level;
        }

        int getLevel() {
            return level;
        }
    }

    public boolean isReversible() {
        return reversible;
    }

    public void setReversible(boolean reversible) {
        this.reversible = reversible;
    }
}
