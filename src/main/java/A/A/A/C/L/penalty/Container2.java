package A.A.A.C.L.penalty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A segment channel: the segments ({@link LaneBundle}) that share a strip across their direction,
 * in the order they are placed in, their groups, and the coordinate chosen for each.
 */
class Container2 {

    private final PathList pathList = new PathList();
    private final List<EdgeGroup> groups = new ArrayList<>();
    private final Map<LaneBundle, Double> positions = new HashMap<>();

    Container2(@Nonnull List<?> segments) {
        pathList.addAll(segments);
    }

    /**
     * The segments (and group representatives) of the channel in their order.
     */
    PathList getPathList() {
        return pathList;
    }

    /**
     * The segments of the channel in their order (the constraint solver's name).
     */
    PathList paths() {
        return pathList;
    }

    /**
     * Whether the channel's segments run horizontally: the solver snaps to the grid with it, as
     * the channel ordering does with a segment's {@link LaneBundle#isHorizontal()}.
     */
    boolean isCircular() {
        // An empty channel counts as horizontal. Otherwise the first segment alone decides for the
        // whole channel, so every segment of a channel is taken to run the same way as it.
        return pathList.isEmpty() || ((LaneBundle) pathList.get(0)).isHorizontal();
    }

    int nodeCount() {
        return laneCount();
    }

    LaneBundle getBundle(int index) {
        return getLane(index);
    }

    void setBound(LaneBundle segment, double position) {
        setPosition(segment, position);
    }

    double getValue(LaneBundle segment) {
        return getPosition(segment);
    }

    /**
     * Whether the channel has nothing to order: it holds fewer than two segments.
     */
    boolean isIgnored() {
        return pathList.size() < 2;
    }

    int laneCount() {
        return pathList.size();
    }

    LaneBundle getLane(int index) {
        // The list accepts objects of any type, because the constructor takes a List<?>. An
        // element that is not a LaneBundle fails this cast.
        return (LaneBundle) pathList.get(index);
    }

    /**
     * Lets the group's representative stand for its segments: they leave the order until the
     * representative is replaced by them again.
     */
    void applyGroup(@Nonnull EdgeGroup group) {
        groups.add(group);
        for (Object segment : group.getSegments()) {
            // Each remove call drops one occurrence and returns false once none is left, so a
            // segment listed more than once leaves completely. The representative is not added
            // here.
            while (pathList.remove(segment)) {
            }
        }
    }

    int groupCount() {
        return groups.size();
    }

    EdgeGroup groupAt(int index) {
        return groups.get(index);
    }

    void setPosition(@Nonnull LaneBundle segment, double position) {
        positions.put(segment, position);
    }

    /**
     * The coordinate chosen for the segment; one with none yet lies at the centre of its range.
     */
    double getPosition(@Nonnull LaneBundle segment) {
        Double position = positions.get(segment);
        // The centre is computed on every call and never stored, so a later setPosition takes
        // over.
        return position != null ? position : segment.getInterval().getCenter();
    }
}
