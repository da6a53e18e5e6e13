/*
 * Declares the editing operations a router applies to a layered graph: header, footer and cell
 * slots of type Branch with visibility toggles, adding and removing nodes, edges and ports,
 * moving, reconnecting and attaching edges, and reading or setting port layouts and node info.
 * Each of the four default methods forwards to its overload that takes a LayoutNode label and
 * passes null, so implementers supply the labelled form and the short form comes for free.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.Rectangle2;
import app.layout.EdgeLabel;

import javax.annotation.Nonnull;

public interface GraphEditor
{

    Branch getHeaderSlot(boolean filter, int index);

    Branch getFooterSlot(boolean filter, int index);

    void setFooterVisible(Branch footer, boolean visible);

    Branch getCellSlot(boolean filter, int index);

    void setCellVisible(Branch cell, boolean visible);

    ElementSet getRowOf(Edge node);

    void removeNode(Edge node);

    void removeEdge(Node2 edge);

    void restoreEdge(Node2 edge);

    /**
     * The null is cast so the call resolves to the LayoutNode overload rather than recursing.
     */
    default Node2 addNode(Edge edge, boolean isHeader)
    {
        return addNode(edge, isHeader, (LayoutNode) null);
    }

    Node2 addNode(Edge edge, boolean isHeader, LayoutNode label);

    Edge getNodeOf(Node2 cell);

    /**
     * Same pattern as addNode: the null label goes to the four-argument form.
     */
    default Node2 addEdgeTo(Branch row, Node2 anchor, Edge edge)
    {
        return addEdgeTo(row, anchor, edge, (LayoutNode) null);
    }

    Node2 addEdgeTo(Branch row, Node2 anchor, Edge edge, LayoutNode label);

    void deleteEdge(Node2 node);

    Node2 addEdgeValue(Branch row, Object value);

    default Node2 addPort(Branch row, Edge edge)
    {
        return addPort(row, edge, (LayoutNode) null);
    }

    Node2 addPort(Branch row, Edge edge, LayoutNode label);

    Node2 addEdgeArray(Branch row, Rectangle2 border, Edge[] edges);

    void removePort(Node2 port);

    Edge moveEdge(Node2 a, Node2 b, Edge cell, boolean firstFlag, boolean secondFlag);

    Edge reconnectEdge(Node2 a, Node2 b, Edge cell, boolean firstFlag, boolean secondFlag);

    Edge attachEdge(Node2 source, Node2 target, Edge edge);

    Edge detachEdge(Node2 source, Node2 target, Edge edge);

    Edge locateEdge(Branch row, Edge next, Node2 cell);

    Edge mirrorNode(Edge edge);

    Node2 findEdge(Branch row,  Edge cell);

    Edge getEdgeOwner(Node2 cell);

    NodeInfo2 getNodeInfo(Node2 row);

    NodeInfo2 getNodeInfoFor(Node2 stack, Node2 row, Edge edge);

    /**
     * Forwards to getNodeInfoWith, not getNodeInfoFor or getNodeInfoWith2, passing a null label.
     */
    default NodeInfo2 resolveNodeInfo(Node2 node, Edge edge)
    {
        return getNodeInfoWith(node, edge, (LayoutNode) null);
    }

    NodeInfo2 getNodeInfoWith(Node2 node, Edge edge, LayoutNode label);

    NodeInfo2 resolveValueInfo(Node2 node, Object payload, boolean flag);

    Node2 copyEdge(Node2 edge, Branch row, @Nonnull LayoutFlags source);

    Node2 newEdge();

    EdgeLayout getPortA(Edge edge);

    EdgeLayout getPortB(Edge edge);

    EdgeLayout getPortOf(Edge edge);

    void dropPort(Edge edge);

    EdgeLayout setPortFlag(Edge edge, boolean flag, EdgeLabel label);

    EdgeLayout setPortX(Edge edge, double x);

    EdgeLayout setPortY(Edge edge, double y);

    EdgeLayout setPortIndex(Edge edge, int index);

    EdgeLayout setPortAttr(Edge edge, Object key, Object value);

    Edge joinNodes(Node2 source, Node2 target);

    Node2 replaceEdge(Node2 edge, Object label, Branch row, Edge anchor);

    Node2 insertEdge(Node2 edge, Object label, Branch row, Edge anchor);

    Node2 getEdgeMeta(Branch row, Node2 cell, LayoutNode label);

    NodeInfo2 getNodeInfoMeta(Node2 a, Node2 b, LayoutNode label);

    Edge connectEdge(Node2 source, Node2 target, RouterSettings settings, Object value, boolean flag);

    EdgeLayout connectPort(Edge edge, RouterSettings settings, Object value,
            boolean flag);

    Node2 getEdgeWith(Branch row, Edge edge, LayoutNode label);

    NodeInfo2 getNodeInfoWith2(Node2 cell, Edge edge, LayoutNode label);

    Edge reattachEdge(Node2 source, Node2 target, Edge edge, boolean firstFlag, boolean secondFlag);

    EdgeLayout linkPort(Edge edge, EdgeLayout port, boolean inverse);
}
