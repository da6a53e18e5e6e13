/*
 * Computes a position for every lane bundle of a snapshot, spreading lanes whose intervals overlap
 * apart by a minimum spacing while keeping each lane inside its own interval. orderLanes drives
 * the whole run. It puts each group's bundle in place of its segments in the path list and sorts
 * the list. It then gathers consecutive overlapping lanes into clusters, positions each cluster
 * through orderGroup, and finally expands the groups back into their segments. Within a cluster, a
 * forward pass packs lanes upward from interval minimums and a backward pass packs them downward
 * from maximums. The scratch arrays and the comparator's reversed and mode flags are instance
 * state reused by every cluster.
 */
package A.A.A.C.L.penalty;

import app.graph2.Cursor2;
import app.graph2.Guard;
import app.graph2.Sorting;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class OrderingContext {
    /**
     * Minimum step used by the fallback passes and by the room test in solveRange; for example, a
     * cluster of four lanes needs a combined range of at least 3.
     */
    private static final double UNIT = 1.0;

    /**
     * Pass results: UPPER means the full spacing fitted, LOWER means it fitted only after scaling
     * down, and NONE means it did not fit. BOTH is only the strict pass's signal that the scaled
     * spacing fell below one, and tryCompress turns it into NONE.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_LOWER = 1;
    private static final int STATE_UPPER = 2;
    private static final int STATE_BOTH = 3;

    /**
     * Records which order produced a set of offsets: the cluster's own order, or a copy sorted in
     * LEFT or RIGHT comparator mode. The same values are passed to comparator.setMode.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_LEFT = 1;
    private static final int MODE_RIGHT = 2;

    private final EdgeComparator comparator;
    private final Grid grid;

    /**
     * Current cluster in reversed-comparator order; only the first count entries belong to it, and
     * later slots may hold lanes from a larger earlier cluster.
     */
    private LaneBundle[] lanes;
    private int count;

    /**
     * Offsets from the forward (lower) and backward (upper) passes, indexed like the lane order
     * that produced them.
     */
    private double[] lowBounds;
    private double[] highBounds;

    /**
     * Sorted copies of the cluster, built lazily by ensureOrder and dropped by ensureCapacity so
     * that each cluster is sorted afresh.
     */
    private LaneBundle[] leftOrder;
    private LaneBundle[] rightOrder;

    /**
     * The order that forwardPass and backwardPass read; solveRange points it at a sorted copy for
     * one pass and then back at lanes.
     */
    private LaneBundle[] activeOrder;

    OrderingContext(PathCache paths, Grid grid) {
        this.comparator = new EdgeComparator(paths);
        this.grid = grid;

        ensureCapacity(32);
    }

    /**
     * Grows the arrays only when needed and never shrinks them, but it always clears the sorted
     * copies and resets activeOrder. For that reason orderGroup calls it for every cluster, even
     * when no growth happens.
     */
    private void ensureCapacity(int capacity) {
        if (lowBounds == null || capacity > lowBounds.length) {
            lowBounds = new double[capacity];
            highBounds = new double[capacity];
            lanes = new LaneBundle[capacity];
        }

        this.leftOrder = null;
        this.rightOrder = null;
        this.activeOrder = lanes;
    }

    /**
     * Keeps each distinct non-null group once, in the order its first lane appears.
     */
    private ArrayList collectGroups(Container2 snapshot) {
        HashSet seen = new HashSet();
        ArrayList groups = new ArrayList();

        for (int i = 0; i < snapshot.laneCount(); i++) {
            EdgeGroup group = snapshot.getLane(i).getGroup();

            if (group != null && seen.add(group)) {
                groups.add(group);
            }
        }

        return groups;
    }

    private void assignGroupWeights(Container2 snapshot, ArrayList groups) {
        PathList pathList = snapshot.getPathList();

        for (int i = 0; i < groups.size(); i++) {
            EdgeGroup group = (EdgeGroup) groups.get(i);

            // The parent is inserted at the integer average of its segments' indices, and a
            // segment missing from the list counts as index 0. Segments at 2 and 7 give 4;
            // segments at 2 and a missing one give 1.
            int start = 0;
            List segments = group.getSegments();

            for (Iterator iterator = segments.iterator(); iterator.hasNext(); ) {
                start += Math.max(0, pathList.indexOf(iterator.next()));
            }

            start /= segments.size();

            pathList.insert(start, group.getGroup());

            // Indices are looked up again after the insert because it shifts them; segments not in
            // the list are skipped.
            for (Iterator iterator = segments.iterator(); iterator.hasNext(); ) {
                int segmentIndex = pathList.indexOf(iterator.next());

                if (segmentIndex >= 0) {
                    pathList.removeAt(segmentIndex);
                }
            }

            snapshot.applyGroup(group);
        }
    }

    /**
     * Undoes the group substitution: each parent is removed and its segments are inserted in group
     * order at its old index, so [a, P, b] becomes [a, s1, s2, b]. Non-fixed segments take the
     * parent's computed position, and a group whose parent is absent is skipped.
     */
    private void mergeSegments(Container2 snapshot) {
        PathList pathList = snapshot.getPathList();
        int groupCount = snapshot.groupCount();

        for (int i = 0; i < groupCount; i++) {
            EdgeGroup group = snapshot.groupAt(i);
            LaneBundle parent = group.getGroup();

            int groupIndex = pathList.indexOf(parent);

            if (groupIndex <= -1) {
                continue;
            }

            pathList.removeAt(groupIndex);

            int index = groupIndex;

            for (Iterator iterator = group.getSegments().iterator(); iterator.hasNext(); ) {
                LaneBundle segment = (LaneBundle) iterator.next();

                if (!segment.isFixed()) {
                    snapshot.setPosition(segment, snapshot.getPosition(parent));
                }

                pathList.insert(index++, segment);
            }
        }
    }

    void orderLanes(Container2 snapshot) {
        ArrayList groups = collectGroups(snapshot);

        assignGroupWeights(snapshot, groups);
        // Sides are assigned after the group bundles stand in for their segments and before the
        // first sort.
        comparator.assignSides(snapshot);

        comparator.setReversed(false);
        snapshot.getPathList().sortPrimary(comparator);

        Guard clusters = new Guard();
        Guard current = new Guard();

        Interval previousRange = null;

        // Each lane is compared with the running union of the current cluster, not only with its
        // predecessor, using a 1e-6 tolerance. For example, [0,5], [4,8] and [7,9] form one
        // cluster because the union grows to [0,8]; a following [10,12] starts a new cluster.
        for (int i = 0; i < snapshot.laneCount(); i++) {
            LaneBundle lane = snapshot.getLane(i);
            Interval range = lane.getInterval();

            if (previousRange == null) {
                previousRange = range;
            } else {
                if (previousRange.overlapsWithin(range, 1e-6)) {
                    previousRange = new Interval(
                            Math.min(range.getMin(), previousRange.getMin()),
                            Math.max(range.getMax(), previousRange.getMax())
                    );
                } else {
                    clusters.add(current);
                    current = new Guard();
                    previousRange = range;
                }
            }

            current.add(lane);
        }

        // The last open cluster is added after the loop; with no lanes at all this is an empty
        // cluster.
        clusters.add(current);

        // Cluster sorts use the reversed direction; ensureOrder restores this flag after its own
        // non-reversed sorts.
        comparator.setReversed(true);

        for (Cursor2 cursor = clusters.cursor(); cursor.hasMore(); cursor.advance()) {
            Guard cluster = (Guard) cursor.current();
            Sorting.sortListWith(cluster, comparator);
            orderGroup(snapshot, cluster);
        }

        // Expansion runs after every cluster is positioned, because segments copy their parent's
        // final position.
        mergeSegments(snapshot);
    }

    private void orderGroup(Container2 snapshot, Guard cluster) {
        if (cluster.size() == 1) {
            placeSingle(snapshot, cluster);
            return;
        }

        count = cluster.size();

        ensureCapacity(count);

        double minLimit = Double.MAX_VALUE;
        double maxLimit = -Double.MAX_VALUE;

        int index = 0;

        for (LaneBundle lane : (Iterable<LaneBundle>) (Iterable) cluster) {
            minLimit = Math.min(minLimit, lane.getInterval().getMin());
            maxLimit = Math.max(maxLimit, lane.getInterval().getMax());
            lanes[index++] = lane;
        }

        Interval combined = new Interval(minLimit, maxLimit);

        // Both calls must finish before the arrays are read, because solveRange may replace the
        // lowBounds or highBounds field with a new array.
        int[] lowResult = solveRange(lowBounds, combined, true);
        int[] highResult = solveRange(highBounds, combined, false);

        double[] chosenOffsets;

        // If both passes fitted at full spacing in the same order, a null choice means the
        // midpoint of the two. Otherwise the upper pass wins if it fitted at full spacing, or if
        // it fitted scaled while the lower did not fit fully. Next, the lower pass wins if it
        // fitted at all. If neither fitted, the one with fewer turns wins, with ties going to the
        // lower pass.
        if (lowResult[0] == STATE_UPPER && highResult[0] == STATE_UPPER && lowResult[1] == highResult[1]) {
            chosenOffsets = null;
        } else if (highResult[0] == STATE_UPPER || (lowResult[0] != STATE_UPPER && highResult[0] == STATE_LOWER)) {
            chosenOffsets = highBounds;
        } else if (lowResult[0] == STATE_UPPER || lowResult[0] == STATE_LOWER) {
            chosenOffsets = lowBounds;
        } else {
            int lowTurns = countTurns(lowBounds, true);
            int highTurns = countTurns(highBounds, false);

            chosenOffsets = highTurns < lowTurns ? highBounds : lowBounds;
        }

        // A null choice resolves to highResult, whose mode equals lowResult's in that case.
        int[] chosenResult = chosenOffsets == lowBounds ? lowResult : highResult;

        LaneBundle[] ordered;

        // Offsets are indexed in the order that produced them, so lanes are read back in that same
        // order.
        if (chosenResult[1] == MODE_LEFT) {
            ordered = leftOrder;
        } else if (chosenResult[1] == MODE_RIGHT) {
            ordered = rightOrder;
        } else {
            ordered = lanes;
        }

        for (int i = 0; i < count; i++) {
            LaneBundle lane = ordered[i];

            // A fixed lane keeps its fixed position and ignores the computed offset.
            if (lane.isFixed()) {
                snapshot.setPosition(lane, lane.getFixedPosition());
                continue;
            }

            double position;

            if (chosenOffsets == null) {
                position = (lowBounds[i] + highBounds[i]) * 0.5;
            } else {
                position = chosenOffsets[i];
            }

            // The position is snapped only when the grid finds a line within depth 2 of the lane's
            // interval; otherwise the raw value is kept.
            if (grid != null && !lane.isFixed()) {
                int lineIndex = grid.findIndexWithin(lane.getInterval(), lane.isHorizontal(), 2);

                if (lineIndex >= 0) {
                    position = grid.snapWithinDepth(position, lane.getInterval(), lane.isHorizontal(), lineIndex);
                }
            }

            snapshot.setPosition(lane, position);
        }
    }

    /**
     * A lone lane needs no spacing: a non-fixed lane on [4,10] goes to its center 7, then snaps to
     * the grid.
     */
    private void placeSingle(Container2 snapshot, Guard cluster) {
        LaneBundle lane = (LaneBundle) cluster.peekFirstValue();

        if (lane.isFixed()) {
            snapshot.setPosition(lane, lane.getFixedPosition());
            return;
        }

        Interval interval = lane.getInterval();
        double position = interval.getCenter();

        if (grid != null) {
            int index = grid.findIndexWithin(interval, lane.isHorizontal(), 2);

            if (index >= 0) {
                position = grid.snapWithinDepth(position, interval, lane.isHorizontal(), index);
            }
        }

        snapshot.setPosition(lane, position);
    }

    private int[] solveRange(double[] out, Interval range, boolean forward) {
        int state = STATE_NONE;
        int mode = MODE_NONE;

        // Compression is tried only if the combined range spans at least (count - 1) units, so
        // three lanes need a length of at least 2.
        if (range.getLength() >= (count - 1) * UNIT) {
            state = tryCompress(out, forward);

            // If the cluster's own order fails, the sorted order is tried; the mode records
            // success only in that case.
            if (state == STATE_NONE) {
                ensureOrder(forward);
                activeOrder = forward ? leftOrder : rightOrder;

                state = tryCompress(out, forward);

                activeOrder = lanes;

                if (state != STATE_NONE) {
                    mode = forward ? MODE_LEFT : MODE_RIGHT;
                }
            }
        }

        // The non-strict fallback clamps each lane to its interval, so neighbours may end up
        // closer than the spacing; state stays NONE.
        if (state == STATE_NONE) {
            ensureOrder(forward);
            activeOrder = forward ? leftOrder : rightOrder;

            if (forward) {
                forwardPass(out, UNIT, false);
                activeOrder = lanes;

                // orderGroup passes lowBounds as out, so this counts the offsets just written.
                int turns = countTurns(lowBounds, true);

                mode = MODE_LEFT;

                // While the sorted order leaves turns, the unsorted cluster order (activeOrder is
                // already reset) is packed into a fresh array. That array replaces the field, with
                // mode NONE, only when it has fewer turns.
                if (turns > 0) {
                    double[] branch = new double[count];
                    forwardPass(branch, UNIT, false);

                    if (countTurns(branch, true) < turns) {
                        lowBounds = branch;
                        mode = MODE_NONE;
                    }
                }
            } else {
                backwardPass(out, UNIT, false);
                activeOrder = lanes;

                int turns = countTurns(highBounds, false);

                mode = MODE_RIGHT;

                if (turns > 0) {
                    double[] branch = new double[count];
                    backwardPass(branch, UNIT, false);

                    if (countTurns(branch, false) < turns) {
                        highBounds = branch;
                        mode = MODE_NONE;
                    }
                }
            }
        }

        return new int[] {state, mode};
    }

    /**
     * Each copy is built once per cluster. The comparator's flags are switched for the sort and
     * then restored to reversed and MODE_NONE, the state the cluster sorts rely on.
     */
    private void ensureOrder(boolean forward) {
        if (forward && leftOrder == null) {
            leftOrder = new LaneBundle[count];
            System.arraycopy(lanes, 0, leftOrder, 0, count);

            comparator.setMode(MODE_LEFT);
            comparator.setReversed(false);
            Sorting.sortArrayWith(leftOrder, comparator);
            comparator.setReversed(true);
            comparator.setMode(MODE_NONE);

            return;
        }

        if (!forward && rightOrder == null) {
            rightOrder = new LaneBundle[count];
            System.arraycopy(lanes, 0, rightOrder, 0, count);

            comparator.setMode(MODE_RIGHT);
            comparator.setReversed(false);
            Sorting.sortArrayWith(rightOrder, comparator);
            comparator.setReversed(true);
            comparator.setMode(MODE_NONE);
        }
    }

    // Shrinks the spacing scale until a strict pass fits or the spacing falls below one unit.
    private int tryCompress(double[] out, boolean forward) {
        double scale = UNIT;

        // Example with spacing 5 and intervals [0,10] then [0,3]: at scale 1 the bound is 5 > 3
        // and fails, and at 0.8 floor(4) = 4 also fails. At 0.64, floor(3.2) = 3 fits, so the
        // result is LOWER.
        while (true) {
            int result = forward ? forwardPass(out, scale, true) : backwardPass(out, scale, true);

            scale *= 0.8;

            if (result != 0) {
                return result == STATE_BOTH ? STATE_NONE : result;
            }
        }
    }

    /**
     * The first lane starts at its interval minimum, and each next lane sits at least the floored
     * scaled spacing after its predecessor and never below its own minimum. In strict mode an
     * overflow aborts; otherwise the lane is clamped to its maximum. UPPER is returned only when
     * scale is exactly 1.0.
     */
    private int forwardPass(double[] out, double scale, boolean strict) {
        out[0] = activeOrder[0].getInterval().getMin();

        for (int i = 1; i < count; i++) {
            LaneBundle current = activeOrder[i];

            // With a spacing of 3 at scale 0.8 this gives floor(2.4) = 2.
            double spacing = Math.floor(minSpacing(current, activeOrder[i - 1]) * scale);

            if (strict && spacing < 1.0) {
                return STATE_BOTH;
            }

            double bound = Math.max(out[i - 1] + spacing, current.getInterval().getMin());

            if (bound > current.getInterval().getMax()) {
                if (strict) {
                    return STATE_NONE;
                }

                bound = current.getInterval().getMax();
            }

            out[i] = bound;
        }

        return scale == 1.0 ? STATE_UPPER : STATE_LOWER;
    }

    /**
     * Mirror of forwardPass: the last lane starts at its interval maximum, and each lane sits at
     * least the spacing below its successor.
     */
    private int backwardPass(double[] out, double scale, boolean strict) {
        int last = count - 1;

        out[last] = activeOrder[last].getInterval().getMax();

        for (int i = last - 1; i >= 0; i--) {
            LaneBundle current = activeOrder[i];

            double spacing = Math.floor(minSpacing(current, activeOrder[i + 1]) * scale);

            if (strict && spacing < 1.0) {
                return STATE_BOTH;
            }

            double bound = Math.min(out[i + 1] - spacing, current.getInterval().getMax());

            if (bound < current.getInterval().getMin()) {
                if (strict) {
                    return STATE_NONE;
                }

                bound = current.getInterval().getMin();
            }

            out[i] = bound;
        }

        return scale == 1.0 ? STATE_UPPER : STATE_LOWER;
    }

    /**
     * Returns the larger of the grid spacing (0 without a grid) and the longer of the two lanes'
     * length(); grid spacing 2 with lengths 1 and 3 gives 3.
     */
    private double minSpacing(LaneBundle left, LaneBundle right) {
        double gridSpacing = grid != null ? grid.getSpacing() : 0.0;

        return Math.max(gridSpacing, Math.max(left.length(), right.length()));
    }

    /**
     * Counts values that drop below the last accepted value, and accepted values within 1 of it; a
     * drop does not update previous. Forward over [0, 0.5, 3, 2] gives 2: 0.5 is too close to 0,
     * and 2 is below 3.
     */
    private int countTurns(double[] values, boolean forward) {
        double previous = forward ? values[0] : values[count - 1];
        int start = forward ? 1 : count - 2;

        int turns = 0;

        for (int i = start; forward ? i < count : i >= 0; i += forward ? 1 : -1) {
            double value = values[i];

            if (forward) {
                if (value < previous) {
                    turns++;
                } else {
                    if (Math.abs(value - previous) < 1.0) {
                        turns++;
                    }

                    previous = value;
                }

                continue;
            }

            if (value > previous) {
                turns++;
            } else {
                if (Math.abs(value - previous) < 1.0) {
                    turns++;
                }

                previous = value;
            }
        }

        return turns;
    }
}
