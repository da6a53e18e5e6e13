/*
 * Groups the nodes of a graph into PathSet results of at least minSize nodes. collectValues fills
 * a per-node int map, then for each value from collectDistinct checks whether every node's total
 * size matches its map entry: if so and passesFlags holds, the whole graph is one result;
 * otherwise it temporarily wires two linked helper nodes to each mismatched node, gathers groups
 * through collectRuns and removes the helpers. collectPaths peels degree-one nodes inward, first
 * over edges with a nonzero edir value, then over zero ones, growing a path list at each parent.
 */
package app.graph2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class ChainEnumerator extends GraphWalker {

    /**
     * Smallest node count of a reported group; it also rejects graphs with fewer nodes, or fewer
     * than minSize - 1 edges.
     */
    private int minSize = 3;
    private boolean enabled = true;

    /**
     * @return the minSize
     */
    public int getMinSize() {
        return minSize;
    }

    /**
     * @param minSize the minSize to set
     */
    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    /**
     * @param enabled whether the enumerator runs; a disabled one reports nothing
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    List<Object> collectValues(final Graph g) {
        ArrayList<Object> results = new ArrayList<>();
        if (!enabled) {
            return results;
        }
        // Example: with minSize 3, a graph of 3 nodes and 1 edge returns empty before any node map
        // is created, so nothing needs disposing.
        if (g.nodeCount() < minSize || g.edgeCount() < (minSize - 1)) {
            return results;
        }
        NodeMap m = g.createNodeMap();
        assignAll(g, m);
        NodeGroup pathCollector = new NodeGroup(g);
        forEachMatching(g, pathCollector);
        Reader edir = g.getDataProvider(Substructures.EDGE_DIRECTEDNESS_DPKEY);
        List<?> values = collectDistinct(g);
        Bucket b = null;
        // A Bucket is built only when there is more than one distinct value, and is cleared after
        // the loop.
        if (values.size() > 1) {
            Reader typer = g.getDataProvider(
                    Substructures.NODE_TYPE_DPKEY);
            b = new Bucket(g, typer);
        }
        for (Object o : values) {
            if (b != null) {
                b.removeUnmatched(o);
            }
            ElementSet split = new ElementSet();
            // The two flags steer passesFlags and collectRuns; split is removed from the graph
            // again at the end of each iteration.
            boolean[] flags = checkWeights(g, edir, split);
            boolean weightFlag1 = flags[0];
            boolean weightFlag2 = flags[1];
            if (allSeparated(g.nodeCursor(), m) && passesFlags(g, flags)) {
                results.add(new PathSet(g));
            } else {
                NodeList2 addedNodes = new NodeList2();
                Node2 first = null;
                Node2 last = null;
                for (NodeIterator nIter = g.nodeCursor();
                        nIter.hasMore(); nIter.advance()) {
                    Node2 n = nIter.current2();
                    if (n.getTotalSize() != m.readInt(n)) {
                        // The two helper nodes are created once, on the first mismatched node, and
                        // joined by one edge; every mismatched node is then connected to both.
                        if (first == null) {
                            last = first = g.addNode();
                            addedNodes.add(last);
                            last = g.addNode();
                            addedNodes.add(last);
                            g.connect(first, last);
                        }
                        g.connect(n, first);
                        g.connect(n, last);
                    }
                }
                results.addAll(collectRuns(g, edir, weightFlag1, weightFlag2, minSize));
                // Helpers are removed right after collectRuns so the next value sees the graph
                // without them.
                for (NodeIterator nIter = addedNodes.iterator4();
                        nIter.hasMore(); nIter.advance()) {
                    g.removeNode(nIter.current2());
                }
            }
            removeAll(g, split);
        }
        if (b != null) {
            b.clear();
        }
        pathCollector.flushPending();
        g.disposeNodeMap(m);
        return results;
    }

    /**
     * Scans from the cursor's current position; true when no node remains or each remaining node's
     * total size equals its int in m.
     */
    private static boolean allSeparated(NodeIterator nIter, Reader m) {
        boolean encountered = true;
        while (nIter.hasMore()) {
            Node2 n = nIter.current2();
            if (m.readInt(n) != n.getTotalSize()) {
                return false;
            }
            nIter.advance();
        }
        return encountered;
    }

    /**
     * With the first flag set, connectivity decides; with neither set, isSingleCut decides; with
     * only the second set the result is false.
     */
    private static boolean passesFlags(Graph g, boolean[] flags) {
        boolean weightFlag1 = flags[0];
        boolean weightFlag2 = flags[1];
        boolean result = false;
        if (weightFlag1) {
            return Connectivity.isConnected(g);
        }
        if (!weightFlag2) {
            result = Connectivity.isSingleCut(g);
        }
        return result;
    }

    private static List<Object> collectRuns(Graph g,
            Reader edir, boolean weightFlag1, boolean weightFlag2, int minSize) {
        ArrayList<Object> results = new ArrayList<>();
        // The condition reduces to weightFlag1 || !weightFlag2, so collectPaths runs only when the
        // first flag is clear and the second is set.
        if (weightFlag1 || !(weightFlag1)
                && !weightFlag2) {
            NodeList2[] groups = weightFlag1 ? Connectivity.partition(g)
                    : Connectivity.cutComponents(g);
            for (NodeList2 nodes : groups) {
                if (nodes.size() >= minSize) {
                    results.add(new PathSet((byte) 3, nodes));
                }
            }
            return results;
        }
        results.addAll(collectPaths(g, edir, minSize));
        return results;
    }

    private static boolean isZero(Edge e, Reader edir) {
        return edir.readDouble(e) == 0;
    }

    /**
     * Arrays are indexed by getIndex, so every node index must lie in 0 to nodeCount - 1.
     */
    private static List<Object> collectPaths(Graph g,
            Reader edir, int minSize) {
        ArrayList<Object> results = new ArrayList<>();
        NodeList2[] pathsFwd = new NodeList2[g.nodeCount()];
        NodeList2[] pathsRvd = new NodeList2[g.nodeCount()];
        int[] degFwd = new int[g.nodeCount()];
        int[] degRvd = new int[g.nodeCount()];
        NodeList2 fwdLeaves = new NodeList2();
        NodeList2 rvdLeaves = new NodeList2();
        HashSet<Object> stored = new HashSet<>();
        NodeMap fwdTo = g.createNodeMap();
        int degree;
        Edge edge;
        Node2 node;
        for (NodeIterator nIter = g.nodeCursor(); nIter.hasMore();
                nIter.advance()) {
            node = nIter.current2();
            degree = node.getTotalSize();
            // Seeds are degree-one nodes that are the target of their single edge, taken from
            // headCursor, whose edir value is nonzero.
            if (degree == 1) {
                edge = node.headCursor().currentEdge();
                if (!isZero(edge, edir) && edge.target() == node) {
                    fwdLeaves.add(node);
                    pathsFwd[node.getIndex()] = new NodeList2();
                }
            }
        }
        // The head node and its gathered path are appended to the path of n1; degFwd counts
        // absorbed nodes, and n1 is queued as a new leaf once it has absorbed all but one incident
        // edge and getSecondSize is one over a nonzero edge. Example: n1 of total size 3 qualifies
        // after its second absorbed node.
        while (!fwdLeaves.isEmpty()) {
            node = fwdLeaves.head2();
            Node2 n1 = node.getSecondHead().source();
            int index = n1.getIndex();
            if (pathsFwd[index] == null) {
                pathsFwd[index] = new NodeList2();
            }
            NodeList2 path = pathsFwd[index];
            path.add(node);
            path.appendList(pathsFwd[node.getIndex()]);
            ++degFwd[index];
            if (degFwd[index] == n1.getTotalSize() - 1
                    && n1.getSecondSize() == 1
                    && !isZero(n1.getSecondHead(), edir)) {
                fwdLeaves.addLast(n1);
            }
        }
        // retained is shared with the reverse pass, so a node that emits a forward path never
        // emits a reverse one.
        HashSet<Node2> retained = new HashSet<>();
        for (NodeIterator nIter = g.nodeCursor(); nIter.hasMore();
                nIter.advance()) {
            node = nIter.current2();
            int index = node.getIndex();
            NodeList2 path = pathsFwd[index];
            // A node without a forward path seeds the reverse pass if it has degree one, its
            // edge's edir value is zero and the other end has no forward path; fwdTo keeps that
            // edge.
            if (path == null) {
                if (node.getTotalSize() == 1) {
                    edge = node.headCursor().currentEdge();
                    if (isZero(edge, edir)
                            && pathsFwd[edge.opposite(node).getIndex()] == null) {
                        rvdLeaves.add(node);
                        pathsRvd[node.getIndex()] = new NodeList2();
                        stored.add(node);
                        fwdTo.set(node, edge);
                    }
                }
                continue;
            }
            // The + 1 counts the node itself, added by addFirst; with minSize 3 a path of two
            // absorbed nodes qualifies. Each node with a long enough path is emitted, so nested
            // chains each appear.
            if (path.size() + 1 < minSize) {
                continue;
            }
            if (retained.contains(node)) {
                continue;
            }
            retained.add(node);
            path.addFirst(node);
            results.add(new PathSet((byte) 3, path));
        }
        while (!rvdLeaves.isEmpty()) {
            node = rvdLeaves.head2();
            Node2 n1 = ((Edge) fwdTo.read(node)).opposite(node);
            int index = n1.getIndex();
            if (pathsRvd[index] == null) {
                pathsRvd[index] = new NodeList2();
            }
            NodeList2 path = pathsRvd[index];
            path.add(node);
            path.appendList(pathsRvd[node.getIndex()]);
            ++degRvd[index];
            // n1 is queued only if some neighbour over a zero edir edge is neither stored nor on a
            // forward path; the last such edge in headCursor order stays in fwdTo.
            if (degRvd[index] == n1.getTotalSize() - 1) {
                boolean pushed = false;
                Node2 other;
                Edge pathEdge;
                for (EdgeIterator nPlusIter = n1.headCursor(); nPlusIter.hasMore();
                        nPlusIter.advance()) {
                    pathEdge = nPlusIter.currentEdge();
                    other = pathEdge.opposite(n1);
                    if (!stored.contains(other) && pathsFwd[other.getIndex()] == null
                            && isZero(pathEdge, edir)) {
                        pushed = true;
                        fwdTo.set(n1, pathEdge);
                    }
                }
                if (pushed) {
                    rvdLeaves.addLast(n1);
                    stored.add(n1);
                }
            }
        }
        for (NodeIterator nIter = g.nodeCursor(); nIter.hasMore();
                nIter.advance()) {
            node = nIter.current2();
            int index = node.getIndex();
            NodeList2 path = pathsRvd[index];
            if (path == null || path.size() + 1 < minSize) {
                continue;
            }
            if (retained.contains(node)) {
                continue;
            }
            retained.add(node);
            path.addFirst(node);
            results.add(new PathSet((byte) 3, path));
        }
        g.disposeNodeMap(fwdTo);
        return results;
    }
}
