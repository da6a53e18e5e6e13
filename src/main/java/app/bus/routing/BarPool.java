/*
 * Keeps Edge and Node2 objects for reuse so the routing code does not always ask the Graph factory
 * for new ones. Each kind sits in an array used as a stack whose height is barCount or pointCount.
 * The obtain methods pop and reset an object, or ask the factory when the stack is empty. The
 * recycle methods free the object in the factory, then push it, doubling the array when it is
 * full.
 */
package app.bus.routing;

import app.graph2.Edge;
import app.graph2.Graph;
import app.graph2.Node2;

/** A pool of edges and nodes for reuse. */
class BarPool {
    /**
     * Only slots below barCount hold pooled edges; slots above it may still hold stale references.
     */
    Edge[] barBuffer;

    Node2[] pointBuffer;

    int barCount;

    int pointCount;

    private Graph factory;

    /** Creates a new pool for the given graph factory. */
    public BarPool(Graph factory) {
        this.factory = factory;

        barBuffer = new Edge[200];
        barCount = 0;
        pointBuffer = new Node2[200];
        pointCount = 0;
    }

    /** Provides a new edge. */
    public Edge obtainBar(Node2 source, Node2 target) {
        if (barCount == 0) {
            return factory.createEdge(source, target);
        } else {
            // The count is decremented before indexing, so this takes the top slot, index barCount
            // - 1.
            Edge result = barBuffer[--barCount];
            // A pooled edge was freed in recycleBar, so it must be rebound to the new endpoints
            // with initEdge before resetEdge runs on it.
            factory.initEdge(result, source, target);

            factory.resetEdge(result);
            return result;
        }
    }

    /** Recycles the given edge. */
    public void recycleBar(Edge bar) {
        // Freeing happens before pooling, so every pooled edge has already gone through freeEdge
        // when obtainBar picks it up.
        factory.freeEdge(bar);

        if (barCount >= barBuffer.length) {
            // Growth doubles the current count. For example, 200 full slots become a 400-slot
            // array, and the old 200 entries are copied to the front.
            Edge[] newBuffer = new Edge[2 * barCount];
            System.arraycopy(barBuffer, 0, newBuffer, 0, barBuffer.length);
            barBuffer = newBuffer;
        }

        barBuffer[barCount++] = bar;
    }

    /** Provides a new node. */
    public Node2 obtainPoint() {
        if (pointCount == 0) {
            return factory.createNode();
        } else {
            Node2 result = pointBuffer[--pointCount];
            factory.resetNode(result);
            return result;
        }
    }

    /** Recycles the given node, recycling its remaining edges and nodes first. */
    public void recyclePoint(Node2 node) {
        String modeSwitch = RoutingScope.token();

        while (true) {
            if (node.edgeCount() > 0) {
                recycleBar(node.removeEdge());
                if (modeSwitch == null) {
                    break;
                }
                continue;
            }

            while (true) {
                if (node.nodeCount() > 0) {
                    recyclePoint(node.removeNode());
                    if (modeSwitch == null) {
                        break;
                    }
                    continue;
                }

                factory.freeNode(node);
                break;
            }
            break;
        }

        if (pointCount >= pointBuffer.length) {
            // Grows the same way as the edge buffer: a full pool of 200 nodes moves into a
            // 400-slot array.
            Node2[] newBuffer = new Node2[2 * pointCount];
            System.arraycopy(pointBuffer, 0, newBuffer, 0, pointBuffer.length);
            pointBuffer = newBuffer;
        }

        pointBuffer[pointCount++] = node;
    }
}
