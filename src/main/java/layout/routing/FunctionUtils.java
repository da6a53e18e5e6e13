package layout.routing;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.ListNode;

/**
 * The port slots of a node: three slots on each of its four sides (indexed by side, wrapping
 * around), and the edges that were given to the node.
 */
interface FunctionUtils {

    AbstractSpacedLayout firstSlot(int side);

    AbstractSpacedLayout secondSlot(int side);

    AbstractSpacedLayout thirdSlot(int side);

    /** The length of the given side. */
    double getSize(int side);

    /** The number of entries of the three slots of the given side. */
    int countSlots(int side);

    /**
     * The edge then counts among the node's edges, so getRoot no longer answers null.
     */
    void addChild(Edge child);

    ElementSet getChildren();

    /** The first cell of the edges, or null without edges. */
    ListNode getRoot();
}
