package layout.routing;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Placement;
import app.layout.Graph;
import java.util.Comparator;

public class BarycenterOrdering implements Router {
    private Graph graph;
    private NodeInfo2[] elements;

    private ScoreObserver boundsChecker;
    private EventCounter counter;
    private RoutingState options;
    private CrossingRule edgeBender;
    int[] groupIds;

    private long bestCost = Long.MAX_VALUE;

    private Comparator<Object> forwardTie;
    private Comparator<Object> backwardTie;

    private static final int DIR_BACKWARD = 1;
    private static final byte DEFAULT_MODE = 3;

    /**
     * Walks adjacent pairs in the ordered list and swaps them when the current
     * order generates more structural crossings than the swapped order.
     */
    private byte reorderFlags(Guard list, boolean backward, boolean forward, int[] order) {
        // Result bits: 4 means a pair was swapped on a strict score difference, 2 means a swapped
        // pair had in-edges and 1 means it had out-edges. Swaps made by the tie-break never set 4.
        // A list with fewer than two nodes runs no pass and yields 0.
        boolean swapped = false;
        boolean secondSizeChanged = false;
        boolean sizeChanged = false;
        boolean checked = LayoutFlags.isActive();

        ListNode right = list.tail();
        boolean prevGroupBoundary = false;
        // Scans from the tail towards the head. The right node of each pair becomes the left node
        // of the next pair, so each of the size-1 neighbour pairs is seen once.
        int i = list.size() - 2;
        while (i >= 0) {
            ListNode left = right;
            right = right.getPrevious();

            Node2 nd2 = (Node2) right.getValue();
            Node2 nd1 = (Node2) left.getValue();
            int idx2 = nd2.index();
            int idx1 = nd1.index();

            // When Flags is not active, the scan stops before the first pair is compared and the
            // result is 0.
            if (!checked) {
                break;
            }

            // The group state carries over between pairs. Because the scan runs backwards, an
            // accepted GROUP_END opens the group. Every pair stays fixed until a GROUP_BEGIN node
            // is reached.
            prevGroupBoundary = boundsChecker != null && mayCloseGroup(idx1, prevGroupBoundary);

            // pairs inside a group, pairs kept by the crossing rule and pairs of different groups stay as they are
            boolean allowMove;
            if (prevGroupBoundary) {
                allowMove = false;
            } else if (edgeBender != null) {
                // When a crossing rule is set, it alone decides, and groupIds are ignored.
                allowMove = !edgeBender.keepsOrder(graph, nd2, nd1);
            } else if (groupIds != null) {
                int gi2 = groupIds[idx2];
                int gi1 = groupIds[idx1];
                // A negative id means ungrouped. Only two different non-negative ids block the
                // move.
                allowMove = !(gi2 >= 0 && gi1 >= 0 && gi2 != gi1);
            } else {
                allowMove = true;
            }

            // Once options are ready, only neighbours with the same source edge may move. Group
            // begin and end markers never move, so groups keep their bounds.
            if (allowMove && options.isReady()) {
                if (elements[idx1].getSourceEdge() != elements[idx2].getSourceEdge()) {
                    allowMove = false;
                } else {
                    byte plT = (byte) elements[idx2].getPlacement().getCode();
                    byte prT = (byte) elements[idx1].getPlacement().getCode();
                    boolean plGroup = plT == (byte) LayoutFlags.GROUP_BEGIN.getCode()
                            || plT == (byte) LayoutFlags.GROUP_END.getCode();
                    boolean prGroup = prT == (byte) LayoutFlags.GROUP_BEGIN.getCode()
                            || prT == (byte) LayoutFlags.GROUP_END.getCode();
                    allowMove = !plGroup && !prGroup;
                }
            }

            if (allowMove) {
                int leftScore = 0;
                int rightScore = 0;

                if (backward) {
                    leftScore = countInversions(nd2, nd1, order);
                    // Skipping the reverse count leaves rightScore at 0, so with a zero left score
                    // the pair drops into the tie-break.
                    if (forward || leftScore > 0) {
                        rightScore = countInversions(nd1, nd2, order);
                    }
                }
                if (forward) {
                    leftScore += countAlternatingSteps(nd2, nd1, order);
                    if (backward || leftScore > 0) {
                        rightScore += countAlternatingSteps(nd1, nd2, order);
                    }
                }

                boolean shouldSwap = false;

                if (leftScore < rightScore) {
                    // already ordered better
                } else if (leftScore > rightScore) {
                    swapped = true;
                    shouldSwap = true;
                } else {
                    int fwd = countBothDirections(nd2, nd1, true, true, order);
                    int bwd = countBothDirections(nd1, nd2, true, true, order);

                    // On equal scores, an unstable counter lets a two-way pass swap anyway, so
                    // equal pairs can still move.
                    shouldSwap = (bwd < fwd)
                            || (!counter.isStable() && bwd == fwd
                            && backward && forward);
                }

                if (shouldSwap) {
                    // order is indexed by node index and must be swapped together with the list
                    // values to stay in step.
                    int tmp = order[idx2];
                    order[idx2] = order[idx1];
                    order[idx1] = tmp;

                    left.setValue(nd2);
                    right.setValue(nd1);

                    if (nd2.outDegree() > 0 || nd1.outDegree() > 0) {
                        sizeChanged = true;
                    }
                    if (nd2.inDegree() > 0 || nd1.inDegree() > 0) {
                        secondSizeChanged = true;
                    }

                    Comparator<Object> c1 = backward ? backwardTie : null;
                    Comparator<Object> c2 = forward ? forwardTie : null;
                    // The earlier node restores its edge order from the in-side and the later node
                    // from the out-side. A null comparator skips that side.
                    reorderNodes(nd2, c1, c2, true);
                    c1 = backward ? backwardTie : null;
                    c2 = forward ? forwardTie : null;
                    reorderNodes(nd1, c1, c2, false);
                }
            }

            i--;
        }

        return (byte) ((swapped ? 4 : 0) | (secondSizeChanged ? 2 : 0) | (sizeChanged ? 1 : 0));
    }

    /**
     * Updates the group state of a scan in which a group opens at an accepted
     * GROUP_BEGIN node and closes at the next GROUP_END node.
     */
    private boolean mayOpenGroup(int idx, boolean prevWasGroupBegin) {
        if (!options.isReady()) {
            return false;
        }
        if (prevWasGroupBegin) {
            return (byte) this.elements[idx].getPlacement().getCode() != (byte) LayoutFlags.GROUP_END.getCode();
        }
        return (byte) this.elements[idx].getPlacement().getCode() == (byte) LayoutFlags.GROUP_BEGIN.getCode()
                && this.boundsChecker.accepts(this.elements[idx].getSourceEdge());
    }

    /**
     * Updates the group state of a scan in which a group opens at an accepted
     * GROUP_END node and closes at the next GROUP_BEGIN node.
     */
    private boolean mayCloseGroup(int idx, boolean prevWasGroupEnd) {
        if (!options.isReady()) {
            return false;
        }
        if (prevWasGroupEnd) {
            return (byte) this.elements[idx].getPlacement().getCode() != (byte) LayoutFlags.GROUP_BEGIN.getCode();
        }
        return (byte) this.elements[idx].getPlacement().getCode() == (byte) LayoutFlags.GROUP_END.getCode()
                && this.boundsChecker.accepts(this.elements[idx].getSourceEdge());
    }

    /**
     * Restores the sorted order of a node's in- and out-edges after a node swap.
     */
    private void reorderNodes(Node2 nd, Comparator<Object> cmpIn, Comparator<Object> cmpOut, boolean inSide) {
        boolean tracing = LayoutFlags.isActive();
        Edge prevEdge;
        Edge currEdge;
        if (inSide) {
            // Fewer than two edges or no comparator means there is nothing to sort.
            if (cmpIn != null && nd.inDegree() > 1) {
                prevEdge = nd.firstInEdge();
                currEdge = nd.lastInEdge();
                // Moves the last edge towards the front until the ends compare in order. Without
                // active Flags, each side makes at most one move.
                while (cmpIn.compare(prevEdge, currEdge) > 0) {
                    Edge currSuccessor = currEdge.nextOutEdge();
                    if (currSuccessor != null) {
                        this.graph.moveEdge(currEdge, currEdge.nextOutEdge(), prevEdge, Placement.BEFORE,
                                Placement.BEFORE);
                    } else {
                        // An edge with no successor is anchored after its predecessor instead.
                        this.graph.moveEdge(currEdge, currEdge.prevOutEdge(), prevEdge, Placement.AFTER,
                                Placement.BEFORE);
                    }
                    currEdge = nd.lastInEdge();
                    if (!tracing) {
                        break;
                    }
                }
            }
            if (cmpOut == null || nd.outDegree() <= 1) {
                return;
            }
            prevEdge = nd.firstOutEdge();
            currEdge = nd.lastOutEdge();
            while (cmpOut.compare(prevEdge, currEdge) > 0) {
                if (currEdge.nextInEdge() != null) {
                    this.graph.moveEdge(currEdge, prevEdge, currEdge.nextInEdge(), Placement.BEFORE,
                            Placement.BEFORE);
                } else {
                    this.graph.moveEdge(currEdge, prevEdge, currEdge.prevInEdge(), Placement.BEFORE,
                            Placement.AFTER);
                }
                currEdge = nd.lastOutEdge();
                if (!tracing) {
                    break;
                }
            }
            // With active Flags, an in-side call stops here. Otherwise it also runs the out-side
            // pass below.
            if (tracing) {
                return;
            }
        }
        if (cmpIn != null && nd.inDegree() > 1) {
            prevEdge = nd.lastInEdge();
            currEdge = nd.firstInEdge();
            // Mirror of the in-side pass: the first edge is moved to the back.
            while (cmpIn.compare(currEdge, prevEdge) > 0) {
                Edge currSuccessor = currEdge.nextOutEdge();
                if (currSuccessor != null) {
                    this.graph.moveEdge(currEdge, currEdge.nextOutEdge(), prevEdge, Placement.BEFORE,
                            Placement.AFTER);
                } else {
                    this.graph.moveEdge(currEdge, currEdge.prevOutEdge(), prevEdge, Placement.AFTER,
                            Placement.AFTER);
                }
                currEdge = nd.firstInEdge();
                if (!tracing) {
                    break;
                }
            }
        }
        if (cmpOut == null || nd.outDegree() <= 1) {
            return;
        }
        prevEdge = nd.lastOutEdge();
        currEdge = nd.firstOutEdge();
        while (cmpOut.compare(currEdge, prevEdge) > 0) {
            if (currEdge.nextInEdge() != null) {
                this.graph.moveEdge(currEdge, prevEdge, currEdge.nextInEdge(), Placement.AFTER,
                        Placement.BEFORE);
            } else {
                this.graph.moveEdge(currEdge, prevEdge, currEdge.prevInEdge(), Placement.AFTER,
                        Placement.AFTER);
            }
            currEdge = nd.firstOutEdge();
            if (!tracing) {
                break;
            }
        }
    }

}
