package app.curve;

import app.graph2.Guard;
import app.graph2.ListNode;

/**
 * One vertex per layer index. It holds a layer value, a secondary value and the curve nodes
 * attached to the layer.
 */
class ControlVertex
{
    private int index;
    private double value;
    private double secondary;
    private Guard edges;
    
    /**
     * The value and secondary start at 0.0 until set.
     */
    ControlVertex(final int index) {
        this.index = index;
        this.edges = new Guard();
    }
    
    int getIndex() {
        return this.index;
    }
    
    double getValue() {
        return this.value;
    }
    
    void setValue(final double value) {
        this.value = value;
    }
    
    double getSecondary() {
        return this.secondary;
    }
    
    void setSecondary(final double secondary) {
        this.secondary = secondary;
    }
    
    /**
     * Returns whatever the edge list's header returns, so callers walking from it must handle
     * null.
     */
    ListNode getHead() {
        return this.edges.head();
    }
    
    ListNode getTail() {
        return this.edges.tail();
    }
    
    // Wraps around to the head when the node is the last one.
    ListNode getNext(final ListNode listNode) {
        return (listNode.getPrev() != null) ? listNode.getPrev() : this.edges.head();
    }
    
    // Wraps around to the tail when the node is the first one.
    ListNode getPrevious(final ListNode listNode) {
        return (listNode.getNext() != null) ? listNode.getNext() : this.edges.tail();
    }
    
    /**
     * Appends to the end of the edge list. Order of addition is the order getHead and the wrapping
     * walk see.
     */
    void addEdge(final CurveNode curveNode) {
        this.edges.add(curveNode);
    }
}
