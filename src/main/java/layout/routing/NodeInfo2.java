/*
 * Read-only view of one node's layout state, obtained through Lookup.stateOf.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.Extent;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.layout.NodeBounds;

import javax.annotation.Nonnull;

public interface NodeInfo2
{
    Node2 getSourceEdge();

    Extent getSideInfo(int side);

    Extent getSideInfoWith(int side, NodeBounds bounds);

    ListNode getLabelInfo();

    int getWeight();

    @Nonnull
    LayoutFlags getPlacement();

    Object getValue();

    Node2 getOwnerEdge();

    Edge getPortOfNode();

    int getIndex();

    int getDepth();

    Node2 getTargetEdge();

    EdgeSection getLayer();

    Object getPayload();

    NodeParent getBounds();

    LayoutNode getRowInfo();
}
