/*
 * Mutable node record on top of NodeInfo2: callers attach node data, handlers and a result list,
 * then look up children by edge.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.layout.EdgeType;

interface NodeInfo extends NodeInfo2 {

    void addHandler(Branch eh);

    void setIndex(int i);

    void setNode(Node2 node);

    void setMetrics(LayoutNode lnf);

    ListNode findChild(Edge eo);

    void setResult(ListNode sln);

    EdgeType getGroup();
}
