/*
 * Builds a hierarchy for a graph: nodes flagged true under topLevelNodesKey become roots, every
 * other node is hung beneath them in a tree of Label objects, and each node's Label is written
 * into the EntryStore registered under aggregationInfoKey. aggregate drives everything: it hands
 * self-loops and, through pruneNodes, every edge outside a spanning tree to a NodeGroup, and
 * optionally adds connecting nodes with expandSelection. It then grows each root's subtree
 * depth-first using collectNeighbours, which calls collectCandidates and findNextCandidate.
 * maxChildren caps the nodes gathered for one parent, and maxDepth caps the children of one tree
 * node, with overflow going into virtual tree nodes.
 */
package app.graph2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Aggregation of a group of nodes.
 *
 */
class GenericAggregation {

    /**
     * Its provider must be an EntryStore, which receives each node's Label; any other provider
     * makes aggregate throw IllegalArgumentException.
     */
    public static final TypeKey<Label> aggregationInfoKey =
            new TypeKey<>(Label.class, GenericAggregation.class, "GenericAggregation", "AggregationInfoDpKey");
    /**
     * Boolean per node, where true marks a root of the tree; a missing provider makes aggregate
     * throw IllegalArgumentException.
     */
    public static final TypeKey<Boolean> topLevelNodesKey =
            new TypeKey<>(Boolean.class, GenericAggregation.class, "GenericAggregation", "TopLevelNodesDpKey");

    /**
     * Compared as maxDepth - 1 against TreeNode.level, which counts attached children, so with 10
     * a tree node takes 9 children before new ones overflow into a virtual child.
     */
    private int maxDepth = 10;
    /**
     * Number of free nodes collectNeighbours tries to gather for one parent; below it, the search
     * widens beyond direct neighbours.
     */
    private int maxChildren = 5;
    /**
     * When true, aggregate calls expandSelection so that disconnected roots are joined by the
     * nodes lying between them.
     */
    private boolean virtualNodesEnabled;
    private long limit = Long.MAX_VALUE;

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public int getMaxChildren() {
        return maxChildren;
    }

    public void setMaxChildren(int maxChildren) {
        this.maxChildren = maxChildren;
    }

    public boolean getVirtualNodesEnabled() {
        return virtualNodesEnabled;
    }

    public void setVirtualNodesEnabled(boolean virtualNodesEnabled) {
        this.virtualNodesEnabled = virtualNodesEnabled;
    }

    /**
     * Both keys must be registered on g. The NodeGroup collects edge deletions (self-loops here,
     * non-spanning edges in pruneNodes), and flushPending is called only after the labels are
     * stored.
     */
    public void aggregate(final Graph g) {
        Reader aggregation = g.getDataProvider(aggregationInfoKey);
        if (!(aggregation instanceof EntryStore)) {
            throw new IllegalArgumentException("No data acceptor registered with key " + aggregationInfoKey);
        }
        EntryStore aggregationMap = (EntryStore)aggregation;
        Reader topLevelNodes = g.getDataProvider(topLevelNodesKey);
        if (topLevelNodes == null) {
            throw new IllegalArgumentException("No data provider registered with key " + topLevelNodesKey);
        }
        final NodeGroup toAggregate = new NodeGroup(g);

        EdgeIterator it = g.edgeIterator();
        while (it.hasMore()) {
            Edge e = it.currentEdge();
            if (e.isSelfLoop()) {
                toAggregate.deleteEdge(e);
            }
            it.advance();
        }
        NodeList2 roots = new NodeList2();
        HashSet<Node2> allNodes = new HashSet<>();
        {
            // roots and allNodes start with the same nodes; allNodes holds the nodes that must
            // never be attached below another node.
            for (NodeIterator i = g.nodeIterator(); i.hasMore(); i.advance()) {
                Node2 n = i.current2();
                if (topLevelNodes.readBoolean(n)) {
                    roots.add(n);
                    allNodes.add(n);
                }
            }
            if (virtualNodesEnabled) {
                expandSelection(roots, allNodes, g);
            }
        }

        pruneNodes(roots, g, toAggregate);

        // virtualNodes maps a graph node to the list of virtual TreeNodes created under it;
        // newParents maps each node to its Label, i.e. its place in the tree.
        NodeMap virtualNodes = g.createNodeMap();
        NodeMap newParents = g.createNodeMap();

        TreeNode treeRoot = new TreeNode("Root", null, true);
        // Numbers virtual nodes Virtual1, Virtual2, and so on across all roots.
        int virtualCount = 1;
        //Build an initial tree starting from root nodes
        for (NodeIterator i = roots.iterator4(); i.hasMore(); i.advance()) {
            Node2 node = i.current2();
            // Every root gets its label before any expansion starts, so reading nodeParent for a
            // root in the loop below never gives null.
            newParents.set(node, new TreeNode(node, treeRoot));
        }
        for (NodeIterator i = roots.iterator4(); i.hasMore(); i.advance()) {
            Node2 pendingNode = i.current2();
            // pushFirst and head2 both work at the front of pending, so the last node pushed is
            // expanded next and the subtree grows depth-first. Each node is labelled when pushed,
            // so its nodeParent is present when it is polled.
            NodeList2 pending = new NodeList2(pendingNode);
            do {
                Node2 node = pending.head2();
                TreeNode nodeParent = (TreeNode)newParents.read(node);
                for (NodeIterator j = collectNeighbours(node, newParents, allNodes); j.hasMore(); j.advance()) {
                    Node2 opposite = j.current2();
                    // Checked again because the list was computed before this loop and its entries
                    // may have been labelled since; each node gets at most one label.
                    if (allNodes.contains(opposite) || newParents.read(opposite) != null) {
                        continue;
                    }
                    pending.pushFirst(opposite);

                    TreeNode parent = nodeParent;
                    // Example with maxDepth 10: once nodeParent has 9 children (level 9), the new
                    // node goes to the first virtual child whose level is below 9. If there is
                    // none, a new virtual child is made, and it counts as one more child of
                    // nodeParent (level 10).
                    if (parent.level >= maxDepth - 1) {
                        // Parent is full: reuse one of its virtual children that still has room, or create one
                        List virtualChildren = (List)virtualNodes.read(node);
                        TreeNode candidate = null;
                        if (virtualChildren != null) {
                            for (Iterator k = virtualChildren.iterator(); k.hasNext(); ) {
                                TreeNode node2 = (TreeNode)k.next();
                                if (node2.level >= maxDepth - 1) {
                                    continue;
                                }
                                candidate = node2;
                                break;
                            }
                        }
                        if (candidate == null) {
                            candidate = new TreeNode("Virtual" + virtualCount, nodeParent, true);
                            parent.level++;
                            virtualCount++;
                            List v = (List)virtualNodes.read(node);
                            if (v == null) {
                                virtualNodes.set(node, v = new ArrayList());
                            }
                            v.add(candidate);
                        }
                        parent = candidate;
                    }
                    // The chosen parent is either nodeParent or one of its virtual children, and
                    // that parent's level rises by one.
                    Label newParentNode = new TreeNode(opposite, parent);
                    newParents.set(opposite, newParentNode);
                    parent.level++;
                }
            }
            while (!pending.isEmpty());
        }

        // Attach every node that is not yet in the tree, or has no parent, to the root
        for (NodeIterator i = g.nodeIterator(); i.hasMore(); i.advance()) {
            Node2 n = i.current2();
            // Nodes never reached from a root get a plain Label directly under treeRoot, and
            // labels found without a parent are moved under treeRoot as well.
            Label w = (Label)newParents.read(n);
            if (w == null) {
                w = new Label(treeRoot, false);
                newParents.set(n, w);
            } else if (w.getParent() == null) {
                w.setParent(treeRoot);
            }
        }
        //Initialize data provider with computed aggregation information
        for (NodeIterator i = g.nodeIterator(); i.hasMore(); i.advance()) {
            Node2 n = i.current2();
            // Done after the attach loop, so no node is written with a missing label.
            aggregationMap.set(n, newParents.read(n));
        }
        //Release all temporary information
        g.releaseNodeMap(newParents);
        g.releaseNodeMap(virtualNodes);
        toAggregate.flushPending();
    }

    /**
     * Orders nodes by getTotalSize, ascending, so aggregate labels the lightest candidates first
     * and they take the parent's slots before overflow starts.
     */
    private static final class NodeWeightComparator implements Comparator<Object> {
        @Override
        public final int compare(Object o1, Object o2) {
            Node2 n1 = (Node2)o1;
            Node2 n2 = (Node2)o2;
            return n1.getTotalSize() < n2.getTotalSize() ? -1 : (n1.getTotalSize() > n2.getTotalSize() ? 1 : 0);
        }

        public NodeWeightComparator() {
            // empty
        }
    }

    /**
     * Follows a chain: from node to a free neighbour, from that node to its next free neighbour,
     * and so on until findNextCandidate finds none. Each found node goes into allSelected, which
     * findNextCandidate skips, so the chain never repeats a node and always ends. Returns an empty
     * list if there is no first candidate or it was already selected.
     */
    private NodeList2 collectCandidates(Node2 node, NodeMap parents, HashSet<Node2> treeNodesSet, HashSet<Node2> visited,
        HashSet<Node2> allSelected) {
        Node2 candidate = findNextCandidate(node, parents, treeNodesSet, visited, allSelected);
        NodeList2 result = new NodeList2();
        if (candidate == null || !allSelected.add(candidate)) {
            return result;
        }
        while (candidate != null) {
            result.add(candidate);
            candidate = findNextCandidate(candidate, parents, treeNodesSet, visited, allSelected);
            if (candidate != null) {
                allSelected.add(candidate);
            }
        }
        return result;
    }

    /**
     * Returns the free neighbours of node (not in treeNodesSet and without a label in parents),
     * sorted lightest first. With none, or at least maxChildren of them, the direct ones are
     * returned. Otherwise neighbours are polled one at a time and candidate chains are followed
     * from each, adding new free nodes until maxChildren are found or the queue empties. Example:
     * maxChildren 5 and 2 free neighbours lets up to 3 more nodes come from chains, so a parent
     * can receive nodes not adjacent to it.
     */
    private NodeIterator collectNeighbours(Node2 node, NodeMap parents, HashSet<Node2> treeNodesSet) {
        NodeList2 vertexCollection = new NodeList2();
        for (NodeIterator it = node.mergedCursorView(); it.hasMore(); it.advance()) {
            Node2 opposite = it.current2();
            if (treeNodesSet.contains(opposite) || parents.read(opposite) != null) {
                continue;
            }
            vertexCollection.add(opposite);
        }
        if (vertexCollection.size() <= 0 || vertexCollection.size() >= maxChildren) {
            vertexCollection.sort(new NodeWeightComparator());
            return vertexCollection.iterator4();
        }
        // The queue and both sets start with every merged neighbour, free or not, so chains are
        // walked from all of them and none of them is collected a second time.
        NodeList2 processQueue = new NodeList2(node.mergedCursorView());
        HashSet<Node2> verticesSet = new HashSet(processQueue);
        HashSet<Node2> parentsSet = new HashSet(processQueue);

        for (boolean found = false; !found;) {
            NodeIterator candidateIterator = collectCandidates(processQueue.head2(), parents, treeNodesSet, verticesSet,
                parentsSet).iterator4();
            while (candidateIterator.hasMore()) {
                Node2 n = candidateIterator.current2();
                if (!n.equals(node) && !treeNodesSet.contains(n) && parents.read(n) == null && verticesSet.add(n)) {
                    processQueue.add(n);
                    vertexCollection.add(n);
                    if (vertexCollection.size() == maxChildren) {
                        found = true;
                        break;
                    }
                }
                candidateIterator.advance();
            }

            // Polled nodes leave the queue and new ones enter only when verticesSet.add succeeds,
            // so the queue eventually empties and the loop ends.
            if (processQueue.size() == 0) {
                found = true;
                break;
            }
        }
        vertexCollection.sort(new NodeWeightComparator());
        return vertexCollection.iterator4();
    }

    //Returns the next free neighbour of n reached over its edges,
    //preferring neighbours whose size is 1.
    private Node2 findNextCandidate(Node2 n, NodeMap parents, HashSet<Node2> treeNodesSet,
        HashSet<Node2> visited, HashSet<Node2> allSelected) {
        NodeList2 first = new NodeList2();
        NodeList2 second = new NodeList2();
        for (EdgeIterator it = n.backwardCursorFrom(null); it.hasMore(); it.advance()) {
            Node2 neighbour = it.currentEdge().target();
            if (allSelected.contains(neighbour) || visited.contains(neighbour)) {
                continue;
            }
            if (neighbour.equals(n)) {
                continue;
            }
            if (treeNodesSet.contains(neighbour)) {
                continue;
            }
            if (parents.read(neighbour) != null) {
                continue;
            }
            if (neighbour.getSize() == 1) {
                first.add(neighbour);
            }
            second.add(neighbour);
        }

        // Within each list the first node in cursor order wins; second also holds the size-1 nodes
        // but is consulted only when first is empty.
        if (first.size() > 0) {
            return first.first();
        }
        if (second.size() > 0) {
            return second.first();
        }
        return null;
    }

    //If the selected nodes are not connected, the nodes on the shortest paths
    //from the first selected node to the others are added to the selection.
    private static void expandSelection(NodeList2 children, HashSet<Node2> selectionSet, Graph g) {
        if (isConnected(children)) {
            return;
        }
        double[] distances = new double[g.nodeCount()];
        Edge[] pathEdges = new Edge[g.nodeCount()];
        // As used below, pathEdges[i] is the edge by which node i is reached from
        // children.first(); the loop walks these edges backwards from each child.
        Candidate.distancesFromInto(g, children.first(), false, distances, pathEdges);
        for (NodeIterator it = children.iterator4(); it.hasMore(); it.advance()) {
            Node2 n = it.current2();
            for (Edge e = pathEdges[n.index()]; e != null; e = pathEdges[n.index()]) {
                Node2 extra = e.opposite(n);
                // The walk stops at the first node already selected, so shared path parts are
                // added once. Nodes appended to children are iterated too, but their predecessor
                // is already selected, so their walk ends at once.
                if (!selectionSet.add(extra))
                    break;
                children.add(extra);
                n = extra;
            }
        }
    }

    /**
     * Copies the selection into a fresh Graph, with one node per selected node and an edge for
     * each primaryCursorView neighbour that is also selected, then tests that copy, so only paths
     * inside the selection count. Fewer than two nodes count as connected.
     */
    private static boolean isConnected(NodeList2 selection) {
        if (selection.size() < 2) {
            return true;
        }
        Graph g = new Graph();
        NodeMap map = Factory.createSourceReadable();
        Node2 nn;
        for (NodeIterator it = selection.iterator4(); it.hasMore(); it.advance()) {
            nn = g.newNode();
            map.set(it.current2(), nn);
        }

        NodeIterator kb;
        for (kb = selection.iterator4(); kb.hasMore(); kb.advance()) {
            Node2 n = kb.current2();
            // nn first holds the original node, then each mapped neighbour; unselected neighbours
            // map to null and add no edge.
            Node2 nTmp = (Node2)map.read(n);
            nn = n;

            for (NodeIterator it = nn.primaryCursorView(); it.hasMore(); it.advance()) {
                nn = (Node2)map.read(it.current2());
                if (nn != null) {
                    g.addEdge(nTmp, nn);
                }
            }
        }
        return Connectivity.isConnected(g);
    }

    /**
     * Hands every edge outside one spanning tree to toAggregate.deleteEdge. An edge's cost comes
     * from EDGE_COST if present, else the larger NODE_COST of its endpoints, else 1.0, and is
     * clamped at 0. A temporary node is linked to every root at maxCost + 1, and the tree uses
     * DistanceScore (that weight minus the cost), so costlier edges score lower. Example: costs 2
     * and 5 give weight 6 and scores 4 and 1, while each root link scores 0.
     */
    private void pruneNodes(NodeList2 roots, Graph g, NodeGroup toAggregate) {
        double maxCostEdge = 0.0;

        Reader edgeWeight = g.getDataProvider(Property.EDGE_COST);
        Reader costTable = g.getDataProvider(Property.NODE_COST);
        EdgeMap edgeCost = g.newEdgeMap();

        for (EdgeIterator it = g.edgeIterator(); it.hasMore(); it.advance()) {
            Edge e = it.currentEdge();
            double value;
            if (edgeWeight != null) {
                value = edgeWeight.readDouble(e);
            } else {
                if (costTable != null) {
                    Node2 source = e.source();
                    Node2 target = e.target();
                    value = Math.max(costTable.readDouble(source), costTable.readDouble(target));
                } else {
                    value = 1.0;
                }
            }
            // maxCostEdge takes the unclamped value; if all costs are 0 or below it stays 0, and
            // the root links cost 1.
            edgeCost.set(e, Math.max(0.0, value));
            if (value > maxCostEdge) {
                maxCostEdge = value;
            }
        }

        // Temporary node linked to every root; it is removed again once the spanning tree is known
        Node2 n = g.newNode();
        double weight = maxCostEdge + 1.0;

        for (NodeIterator i = roots.iterator4(); i.hasMore(); i.advance()) {
            Node2 node = i.current2();
            Edge e = g.addEdge(n, node);
            edgeCost.set(e, weight);
        }
        Reader cost = new DistanceScore(weight, edgeCost);

        HashSet<Edge> span = new HashSet(SpanningTree.minimumSpanningTree(g, cost));

        // span is read before the temporary node is removed, and the deletion loop then runs on
        // the graph without that node.
        g.removeNode(n);
        g.releaseEdgeMap(edgeCost);
        for (EdgeIterator it = g.edgeIterator(); it.hasMore(); it.advance()) {
            Edge e = it.currentEdge();
            if (!span.contains(e)) {
                toAggregate.deleteEdge(e);
            }
        }
    }

    /**
     * Spanning-tree cost reader: maxDistance minus the stored edge cost.
     */
    private static final class DistanceScore extends DefaultReader {
        private final double maxDistance;
        private final EdgeMap distances;

        @Override
        public double readDouble(Object o) {
            Edge e = (Edge)o;
            return maxDistance - distances.readDouble(e);
        }

        public DistanceScore(double maxDistance, EdgeMap distances) {
            this.maxDistance = maxDistance;
            this.distances = distances;
        }
    }

    /**
     * Label for roots, virtual nodes and nodes reached from roots; nodes left over get plain
     * Labels instead.
     */
    private static class TreeNode extends Label {
        TreeNode(Object o, Label wb, boolean passIsNode2) {
            super(wb, passIsNode2);
        }

        TreeNode(Object o, Label wb) {
            super(wb);
        }

        /**
         * Counts children attached to this tree node, virtual children included; aggregate
         * compares it with maxDepth - 1.
         */
        int level;
    }
}
