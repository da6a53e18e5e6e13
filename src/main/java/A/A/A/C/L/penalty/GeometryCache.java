package A.A.A.C.L.penalty;

import app.graph2.Rect;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The geometry of a link ({@link LaneLink}); the link makes a new one whenever its domains
 * change. It tells how often another link of the same cell crosses this one: two ways through a
 * cell cross when their ends alternate around the cell's border.
 */
class GeometryCache {

    private final LaneLink link;

    GeometryCache(@Nonnull LaneLink link) {
        this.link = link;
    }

    /**
     * What a crossing count remembers of the link it passed: for the search state and the link's
     * owner, from which side of the link the lane came into its run along the link.
     */
    static class MemoEntry {
        private final Object state;
        private final Object key;
        private final int side;

        MemoEntry(Object state, Object key, int side) {
            this.state = state;
            this.key = key;
            this.side = side;
        }

        Object getState() {
            return state;
        }

        Object getKey() {
            return key;
        }
    }

    /**
     * The crossings of a lane with the link: their number, and what to remember of the link for
     * the lane's next cell where the two run side by side.
     */
    static class StepResult {
        private final int count;
        private final MemoEntry delta;

        StepResult(int count, MemoEntry delta) {
            this.count = count;
            this.delta = delta;
        }

        int getCount() {
            return count;
        }

        boolean isCounted() {
            return delta != null;
        }

        MemoEntry getDelta() {
            return delta;
        }
    }

    /**
     * Counts the crossings of the lane, entering the cell at the middle of {@code bounds} on its
     * start side and leaving at the middle of {@code previousBounds} on its end side, with this
     * link: one where their ends alternate around the cell's border, none where they don't. Where
     * the lane runs along the link (shares an end with it), the memo tells from which side of the
     * link the lane came into that run; leaving the link on its other side counts one more. The
     * result remembers that side where the lane leaves the cell along the link.
     */
    StepResult step(@Nonnull LaneLink lane, @Nullable MemoEntry memo, @Nonnull Interval bounds,
                    @Nonnull Interval previousBounds) {
        // All four points are measured round the link's cell, so the lane's ends are compared on
        // that cell's border.
        Rect cell = link.geometry().getBounds();
        double a1 = around(cell, link.startEdge(), link.startEdge().getRange().getCenter());
        double a2 = around(cell, link.endEdge(), link.endEdge().getRange().getCenter());
        double b1 = around(cell, lane.startEdge(), bounds.getCenter());
        double b2 = around(cell, lane.endEdge(), previousBounds.getCenter());
        // Ends within 1e-6 count as shared. A shared end is neither inside nor outside the link's
        // span, so the plain test below cannot decide those cases.
        boolean joined = !distinct(a1, b1) || !distinct(a2, b1);
        boolean stays = !distinct(a1, b2) || !distinct(a2, b2);
        int count = 0;
        if (!joined && !stays && between(a1, a2, b1) != between(a1, a2, b2)) {
            count = 1;
        }
        // With no memo, a joined lane gets side 0, which adds no crossing and leaves nothing to
        // remember.
        int side = !joined ? sideOf(a1, a2, b1) : memo != null ? memo.side : 0;
        // The lane came in along the link on one side and left on the other, so it passed through
        // the link once.
        if (joined && !stays && side != 0 && side != sideOf(a1, a2, b2)) {
            count++;
        }
        MemoEntry delta = null;
        // Only a lane that leaves along the link, with a known side, carries a memo to the next
        // cell.
        if (stays && side != 0) {
            delta = new MemoEntry(lane.owner(), link.owner(), side);
        }
        return new StepResult(count, delta);
    }

    /**
     * On which side of the link, going from its start to its end, the point of the border lies:
     * 1 on the way round the border from the link's start to its end, else -1.
     */
    private static int sideOf(double a1, double a2, double b) {
        // With a1=2 and a2=8, b=5 gives 1. With a1=8 and a2=2, the same point gives -1, so the
        // sign follows the link's direction.
        return between(a1, a2, b) == a1 < a2 ? 1 : -1;
    }

    /**
     * The place of the point on the domain along the cell's border, going round from the top left
     * corner through the right, bottom and left sides.
     */
    private static double around(Rect cell, Domain side, double at) {
        // A 10 by 4 cell puts top at 0..10, right at 10..14, bottom at 14..24 and left at 24..28.
        // A point 3 right of the top left corner is at 3.
        double w = cell.getMaxX() - cell.getMinX();
        double h = cell.getMaxY() - cell.getMinY();
        if (side.isHorizontal()) {
            // The domain's value picks the nearer of top and bottom, and a tie goes to the top.
            boolean top = Math.abs(side.getValue() - cell.getMinY()) <= Math.abs(side.getValue() - cell.getMaxY());
            return top ? at - cell.getMinX() : w + h + (cell.getMaxX() - at);
        }
        // A tie between right and left goes to the right.
        boolean right = Math.abs(side.getValue() - cell.getMaxX()) <= Math.abs(side.getValue() - cell.getMinX());
        return right ? w + (at - cell.getMinY()) : 2 * w + h + (cell.getMaxY() - at);
    }

    private static boolean between(double a1, double a2, double b) {
        // The bounds are strict, so a point on either end of the link is not between them.
        return b > Math.min(a1, a2) && b < Math.max(a1, a2);
    }

    private static boolean distinct(double a, double b) {
        return Math.abs(a - b) > 1e-6;
    }
}
