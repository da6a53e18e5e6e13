/*
 * Priority queue of graph nodes that supports removal and changing a queued node's priority.
 */
package app.filter;

import app.graph2.Node2;
import app.graph2.NodeList2;

interface NodeQueue {

    void addAll(NodeList2 nodeList2);

    void enqueue(Node2 node2);

    void remove(Node2 node2);

    boolean isEmpty();

    Node2 poll();

    void update(Node2 node2, double v);
}
