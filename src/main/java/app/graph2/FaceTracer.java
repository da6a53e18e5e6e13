package app.graph2;

/**
 * Orders the nodes of a graph starting from a given edge, using depth-first
 * numbers and low points of the nodes.
 */
class FaceTracer {

    /**
     * keeps the information for dfs
     */
    static class DfsInfo {

        int order, low;
    }

    // the Graph that have been inputed
    Graph graph;
    // each node keeps the DfsInfo
    NodeMap order;
    NodeMap visited;
    // each node keeps the edge to its Dfs Tree parent
    NodeMap parent;
    // each node keeps which edge reach to the lowest order
    NodeMap low;
    // keeps whether an edge has been checked
    EdgeMap marked;

    /**
     * Makes a FaceTracer object for the given graph
     *
     * @param tempGraph the input Graph
     */
    public FaceTracer(Graph tempGraph) {
        graph = tempGraph;
    }

    /**
     * Traces from the first unmarked edge of the start node
     *
     * @return trace the list of the traced node in proper order
     */
    public NodeList2 traceFace() {
        Node2 node = graph.firstNode();
        Edge edge0 = null;
        EdgeIterator ei = node.headCursor();
        for (; ei.hasMore(); ei.advance()) {
            Edge e = ei.currentEdge();
            if (!e.isSelfLoop()) {
                edge0 = e;
                break;
            }
        }
        return traceFaceFrom(edge0);
    }

    /**
     * Traces the graph from the edge which is given as the input
     *
     * @param edge0 the input Edge
     * @return trace the list of the traced node in proper order
     */
    public NodeList2 traceFaceFrom(Edge edge0) {
        NodeList2 trace = new NodeList2();

        visited = graph.createNodeMap();
        order = graph.createNodeMap();
        parent = graph.createNodeMap();
        low = graph.createNodeMap();
        marked = graph.createEdgeMap();
        Node2 node;
        Edge edge;
        Node2 neighbour;

        // edge0 must not be null. Its ends seed the search: s gets order 1 and q is the DFS root
        // with order 2.
        Node2 q = edge0.source();
        Node2 s = edge0.target();
        // Both ends point at edge0 as their parent, and both are marked visited below so that
        // walks stop at them.
        parent.set(s, edge0);
        parent.set(q, edge0);

        // Initialize the DfsInfo for each Node
        for (NodeIterator ni = graph.nodeCursor(); ni.hasMore(); ni.advance()) {
            node = ni.current2();
            order.set(node, new DfsInfo());
        }
        DfsInfo bookKeeper = (DfsInfo) order.read(s);
        bookKeeper.order = 1;
        bookKeeper.low = 1;
        bookKeeper = (DfsInfo) order.read(q);
        // s already has order 1, so assignDfs treats it as reached and it can lower the low points
        // of q's subtree.
        assignDfs(q, bookKeeper, 2);
        int i, h;
        visited.set(q, true);
        visited.set(s, true);
        marked.set(edge0, true);

        // stack used to link the nodes of the trace
        NodeList2 stack = new NodeList2();
        stack.pushFirst(s);
        stack.pushFirst(q);
        NodeList2 path = new NodeList2();
        // The stack grows during the loop. Each collected path is inserted after the current entry
        // l before the walk moves on.
        for (ListNode l = stack.head(); l != null; l = l.getPrev()) {
            node = (Node2) l.getValue();
            trace.addLast(node);
            for (EdgeIterator ei = node.headCursor(); ei.hasMore(); ei.advance()) {
                edge = ei.currentEdge();
                if (marked.readBoolean(edge)) {
                    continue;
                }
                marked.set(edge, true);
                neighbour = edge.opposite(node);
                // Self-loops are marked and skipped so they never produce a path.
                if (node == neighbour) {
                    continue;
                }
                path.clear();
                // Over a tree edge, the walk follows low edges down to a visited node. Over a back
                // edge toward a higher order, it climbs parent edges instead.
                if (parent.read(neighbour) == edge) {
                    walkUntilVisited(neighbour, path, low);
                } else {
                    i = ((DfsInfo) order.read(neighbour)).order;
                    h = ((DfsInfo) order.read(node)).order;
                    if (h < i) {
                        walkUntilVisited(neighbour, path, parent);
                    }
                }
                ListNode ln = path.head();
                for (; ln != null; ln = ln.getPrev()) {
                    stack.insertAfter(ln.getValue(), l);
                }
            }
        }
        disposeMaps();
        return trace;
    }

    private void disposeMaps() {
        graph.disposeNodeMap(visited);
        graph.disposeNodeMap(order);
        graph.disposeNodeMap(parent);
        graph.disposeNodeMap(low);
        graph.disposeEdgeMap(marked);
        if (SlotNode.isDisabled()) {
            Guard.setGuard(new int[4]);
        }
    }

    /**
     * Returns the next free order number. low is the smallest order reachable, and the low map
     * keeps the edge through which it was found. Recursion depth equals the depth of the DFS tree.
     */
    private int assignDfs(Node2 node, DfsInfo bookKeeper, int order1) {
        Node2 neighbour;
        bookKeeper.order = order1;
        bookKeeper.low = order1;
        ++order1;
        DfsInfo neighBookKeeper;
        for (EdgeIterator nPlusIter = node.headCursor(); nPlusIter.hasMore();
                nPlusIter.advance()) {
            Edge e = nPlusIter.currentEdge();
            neighbour = e.opposite(node);
            if (neighbour == node) {
                continue;
            }
            neighBookKeeper = (DfsInfo) order.read(neighbour);
            if (neighBookKeeper.order == 0) {
                parent.set(neighbour, e);
                order1 = assignDfs(neighbour, neighBookKeeper, order1);
                if (neighBookKeeper.low < bookKeeper.low) {
                    bookKeeper.low = neighBookKeeper.low;
                    low.set(node, e);
                }
            } else if (neighBookKeeper.order < bookKeeper.low) {
                bookKeeper.low = neighBookKeeper.order;
                low.set(node, e);
            }
        }
        return order1;
    }

    /**
     * Each node is pushed to the front, so path holds the walked nodes in reverse. Every edge used
     * is marked.
     */
    private void walkUntilVisited(Node2 node, NodeList2 path,
            NodeMap container) {
        Edge edge;
        Node2 toNode;
        while (!visited.readBoolean(node)) {
            toNode = node;
            edge = (Edge) container.read(toNode);
            path.pushFirst(node);
            visited.set(toNode, true);
            marked.set(edge, true);
            node = edge.opposite(toNode);
        }
    }
}
