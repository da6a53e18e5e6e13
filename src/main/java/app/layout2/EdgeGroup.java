/*
 * Keeps edges that each touch one reference node, plus the node at each edge's far end, under an
 * owner object. addEdge is the only method that fills them, and it adds to both the edge set and
 * the node list in one call.
 */
package app.layout2;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;

class EdgeGroup {
    private final Object owner;
    private final ElementSet edges;
    private final NodeList2 nodes;
    private final Node2 refNode;

    EdgeGroup(Object owner, Node2 refNode) {
        this.owner = owner;
        this.refNode = refNode;
        this.edges = new ElementSet();
        this.nodes = new NodeList2();
    }

    Object getOwner() {
        return this.owner;
    }




    void addEdge(Edge e) {
        // An edge with neither end at refNode is rejected, so every stored edge is adjacent to it
        // and otherEnd below always has an end to return.
        if (e.getSource() != this.refNode && e.getTarget() != this.refNode) {
            throw new IllegalStateException("Edge cannot be added to group because it is not adjacent to refNode");
        } else {
            this.edges.add(e);
            this.nodes.add(e.otherEnd(this.refNode));
        }
    }

    Node2 getRefNode() {
        return this.refNode;
    }

    EdgeIterator getEdges() {
        return this.edges.newIterator();
    }

    NodeIterator iterateNodes() {
        return this.nodes.iterator4();
    }
}
