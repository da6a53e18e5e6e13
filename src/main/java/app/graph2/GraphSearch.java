/*
 * Assigns each node a level by repeatedly removing the queued node with the smallest key. The
 * first keys come from each node's total size. A removed node's still-queued neighbours have their
 * keys lowered. Self-loops are deleted through a NodeGroup first, and group.flushPending runs when
 * the loop ends. Every BATCH_LIMIT queue operations a CachedState checkpoint is taken.
 * findUnmarked runs this with a depth cap and returns the nodes still unremoved at the cutoff.
 */
package app.graph2;

class GraphSearch {
    private static final int UNMARKED = -1;
    private static final int BATCH_LIMIT = 2500;

    private GraphSearch() {
    }

    static final int markAll(final Graph graph, final NodeMap nodeMap) {
        // Uses edgeCount()+1 as the depth cap and returns the last level reached.
        return markLevels(graph, nodeMap, graph.edgeCount()+1);
    }

    static final NodeList2 findUnmarked(Graph graph, int maxDepth) {
        // A fresh int map, one slot per node, receives the levels for this call only.
        final NodeMap nodeMap = Factory.nodeInts(new int[graph.nodeCount()]);
        markLevels(graph, nodeMap, maxDepth);

        final NodeList2 edges = new NodeList2();

        for (final NodeIterator it = graph.nodes(); it.hasCurrent(); it.next()) {
            final Node2 node = it.current2();
            // Nodes still UNMARKED were not removed before the level reached maxDepth.
            if (nodeMap.readInt(node) == UNMARKED) {
                edges.add(node);
            }
        }

        return edges;
    }

    // Stores for each removed node the level at which it was taken; nodes still queued
    // once maxDepth is reached keep UNMARKED.
    private static int markLevels(final Graph graph, final NodeMap nodeMap, final int maxDepth) {
        final NodeGroup group = new NodeGroup(graph);

        // Self-loops are deleted before the queue is built so they do not feed into the neighbour
        // updates below.
        for (EdgeIterator e2 = graph.edges(); e2.hasCurrent(); e2.next()) {
            Edge e = e2.currentEdge();
            if (e.isSelfLoop()) {
                group.deleteEdge(e);
            }
        }
        final CachedState state = CachedState.of(graph);

        int count = 0;

        final EdgeCounterImpl queue = new EdgeCounterImpl(graph);

        for (NodeIterator it = graph.nodes(); it.hasCurrent(); it.next()) {
            Node2 node = it.current2();
            nodeMap.set(node, UNMARKED);
            // Every node starts UNMARKED and is queued with its total size as its key.
            queue.insert(node, node.getTotalSize());
            count++;
            if (count >= BATCH_LIMIT) {
                state.checkpoint();
                count = 0;
            }
        }

        int distance = 0;
        while (!queue.isEmpty2()) {
            // The level never goes down: it tracks the largest minimum key seen so far, even after
            // neighbours receive lower keys.
            distance = Math.max(distance, queue.peekKey());
            if (distance >= maxDepth) {
                break;
            }
            Node2 shared = queue.removeFirst();
            nodeMap.set(shared, distance);
            count++;
            for (NodeIterator it = shared.mergedCursorView(); it.hasCurrent(); it.next()) {
                Node2 neighbour = it.current2();
                if (queue.contains(neighbour)) {
                    // Lowers a still-queued neighbour's key to one less than what queue.indexOf
                    // reports for it.
                    final int newKey = queue.indexOf(neighbour) - 1;
                    queue.decreaseKey(neighbour, newKey);
                    ++count;
                }
            }
            // count combines removals and key decreases, and carries over from seeding, so a
            // checkpoint follows each 2500 queue operations.
            if (count >= BATCH_LIMIT) {
                state.checkpoint();
                count = 0;
            }
        }

        group.flushPending();

        return distance;
    }
}
