package layout.routing;

import app.graph2.Edge;
import app.graph2.Node2;

public class BarycenterOrdering implements Router {

    /** Tie-break side per edge id for edges to real nodes; -2 means unset. */
    private byte[] edgeTieSide;
    /** Tie-break side per segment id for edges through virtual nodes; -2 means unset. */
    private byte[] segmentTieSide;
    /** Tie-break order per edge id for edges to real nodes; 0 means unset. */
    private int[] edgeTieOrder;
    /** Tie-break order per segment id for edges through virtual nodes; 0 means unset. */
    private int[] segmentTieOrder;
    /** Per node index; negative for virtual nodes. */
    private int[] realNodeIds;
    private static final byte DEFAULT_MODE = 3;

    /**
     * Counts the edge crossings between the edge lists of nl1 and nl2 when nl1 is
     * placed before nl2, merging both lists by the positions given in xlist.
     */
    private int countInversions(Node2 nl1, Node2 nl2, int[] xlist) {
        Edge e1 = nl1.getSecondHead();
        Edge e2 = nl2.getSecondHead();
        int passed = 0; // edges of nl2 already merged
        int ncross_cnt = 0;

        while (e1 != null && e2 != null) {
            boolean firstBefore = true;
            if (realNodeIds[e1.getTarget().getIndex()] < 0) {
                Edge seg1 = e1.getForwardSegment() != null ? e1.getForwardSegment() : e1.getBackwardSegment();
                Node2 far1 = seg1.getFarNode();
                // An edge whose segment leads to the other node of the pair is skipped, so it is
                // counted against neither list.
                if (far1 == nl2) {
                    e1 = e1.getNext();
                    continue;
                }
                // Edges into virtual nodes are placed by which side of their own node the
                // segment's far node lies on.
                boolean left1 = xlist[far1.getIndex()] < xlist[nl1.getIndex()];
                if (realNodeIds[e2.getTarget().getIndex()] < 0) {
                    Edge seg2 = e2.getForwardSegment() != null ? e2.getForwardSegment() : e2.getBackwardSegment();
                    Node2 far2 = seg2.getFarNode();
                    if (far2 == nl1) {
                        e2 = e2.getNext();
                        continue;
                    }
                    boolean left2 = xlist[far2.getIndex()] < xlist[nl2.getIndex()];
                    if (left2 == left1) {
                        int diff = xlist[far1.getIndex()] - xlist[far2.getIndex()];
                        if (diff == 0) {
                            int id1 = seg1.getId();
                            int id2 = seg2.getId();
                            byte side1 = segmentTieSide[id1];
                            byte side2 = segmentTieSide[id2];
                            // Ties are broken only when both sides are set; otherwise nl1's edge
                            // stays first. Here the smaller side goes second.
                            if (side1 != -2 && side2 != -2) {
                                if (side1 < side2) {
                                    firstBefore = false;
                                } else if (side1 == side2) {
                                    int order1 = segmentTieOrder[id1];
                                    int order2 = segmentTieOrder[id2];
                                    // Order decides a side tie only when both orders are nonzero.
                                    if (order1 != 0 && order2 != 0 && order1 < order2) {
                                        firstBefore = false;
                                    }
                                }
                            }
                        } else {
                            firstBefore = diff > 0;
                        }
                    } else {
                        // When the two segments head to opposite sides, the one heading left goes
                        // first.
                        firstBefore = left1;
                    }
                } else {
                    firstBefore = left1;
                }
            } else if (realNodeIds[e2.getTarget().getIndex()] < 0) {
                Edge seg2 = e2.getForwardSegment() != null ? e2.getForwardSegment() : e2.getBackwardSegment();
                Node2 far2 = seg2.getFarNode();
                if (far2 == nl1) {
                    e2 = e2.getNext();
                    continue;
                }
                // A real edge of nl1 goes first unless nl2's segment leads to a far node left of
                // nl1.
                firstBefore = xlist[far2.getIndex()] >= xlist[nl1.getIndex()];
            } else {
                int pos1 = xlist[e1.getTarget().getIndex()];
                int pos2 = xlist[e2.getTarget().getIndex()];
                if (pos1 == pos2) {
                    int id1 = e1.getId();
                    int id2 = e2.getId();
                    byte side1 = edgeTieSide[id1];
                    byte side2 = edgeTieSide[id2];
                    if (side1 != -2 && side2 != -2) {
                        // Unlike segments, real-node edges put the larger side, then the larger
                        // order, second.
                        if (side1 > side2) {
                            firstBefore = false;
                        } else if (side1 == side2) {
                            int order1 = edgeTieOrder[id1];
                            int order2 = edgeTieOrder[id2];
                            if (order1 != 0 && order2 != 0 && order1 > order2) {
                                firstBefore = false;
                            }
                        }
                    }
                } else {
                    firstBefore = pos1 < pos2;
                }
            }

            // Worked merge: nl1 targets at 2 and 5, nl2 targets at 1 and 4 run 1 (passed 1), 2
            // (+1), 4 (passed 2), 5 (+2), giving 3 crossings, one per pair where nl1's target lies
            // right of nl2's.
            if (firstBefore) {
                /* this edge of nl1 crosses every edge of nl2 merged so far */
                ncross_cnt += passed;
                e1 = e1.getNext();
            } else {
                passed++;
                e2 = e2.getNext();
            }
        }

        /* finish out the remaining edges of nl1 */
        if (passed > 0) {
            for (; e1 != null; e1 = e1.getNext()) {
                if (realNodeIds[e1.getTarget().getIndex()] >= 0) {
                    ncross_cnt += passed;
                } else {
                    Edge seg1 = e1.getForwardSegment() != null ? e1.getForwardSegment() : e1.getBackwardSegment();
                    if (seg1.getFarNode() != nl2) {
                        ncross_cnt += passed;
                    }
                }
            }
        }
        return ncross_cnt;
    }
}
