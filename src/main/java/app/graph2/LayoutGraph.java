/*
 * Enumerates source-to-target paths in order of nondecreasing cost. PathIterator.initialize runs a
 * distance computation towards the target on the temporarily reversed graph, yielding each node's
 * distance and its tree edge towards the target, and returns the plain tree path first. For
 * further paths every other usable edge is a sidetrack with a reduced cost: updateVertex heapifies
 * a vertex's sidetracks and mergeLabels inserts its cheapest one into a persistent copy of its
 * tree parent's structure. nextPath pops labels from a cost-ordered queue, rebuilds each path from
 * sidetracks joined by tree segments through collectArcs, and pushes successor labels. Each
 * initialize rewrites the solver fields nodes, vertices, weights and filter that later nextPath
 * calls read.
 */
package app.graph2;

import app.util.Copyable;
import java.util.Comparator;

/**
 * Enumerates paths between two nodes in order of increasing cost, using heaps of
 * sidetrack edges built over a shortest-path tree towards the target.
 */
class LayoutGraph {
    /**
     * Binary min-heap over an Object array ordered by a comparator: the root is at index 0 and the
     * children of slot i are at 2i+1 and 2i+2; slots from count onward hold no live entries.
     */
    static class PriorityHeap {
        Object[] heap;
        Comparator<Object> comparator;
        int count = 0;
        int capacity;

        PriorityHeap(int initialCapacity, Comparator<Object> comparator) {
            heap = new Object[initialCapacity];
            this.comparator = comparator;
            capacity = initialCapacity;
        }

        /**
         * Builds a heap in place from the given array without copying it, sifting down every
         * internal slot from items.length/2-1 back to the root; with 5 items, slots 1 and then 0
         * are sifted.
         */
        PriorityHeap(Object[] items, Comparator<Object> comparator) {
            int[] guard = Guard.getGuard();
            heap = items;
            this.comparator = comparator;
            count = items.length;
            int[] guard1 = guard;
            int index = items.length / 2 - 1;
            while (index >= 0) {
                siftDown(index);
                index--;
                if (guard1 == null) break;
            }
        }

        /**
         * Moves the entry at index down by shifting smaller children up into a hole until the
         * entry is no larger than its children. The loop covers slots with two children (child <
         * last); the check after it covers a lone left child in the final slot, e.g. count 4,
         * index 1, child 3 equals last.
         */
        void siftDown(int index) {
            Object item = heap[index];
            int[] guard = Guard.getGuard();
            int hole = index;
            int[] guard1 = guard;
            int child = 2 * index + 1;
            int last = count - 1;
            int pick;
            while (true) {
                if (child < last) {
                    // A positive result means the right child is smaller; on a tie the left child
                    // is kept.
                    pick = comparator.compare(heap[child], heap[child + 1]);
                    if (guard1 == null) break;
                    if (pick > 0) ++child;
                    if (comparator.compare(item, heap[child]) > 0) {
                        heap[hole] = heap[child]; hole = child; child = 2 * child + 1;
                        if (guard1 != null) continue;
                    }
                }
                pick = child;
                break;
            }
            if (pick == last && comparator.compare(item, heap[child]) > 0) {
                heap[hole] = heap[child]; hole = child;
            }
            heap[hole] = item;
        }

        /**
         * When full, capacity grows by twice itself, capped at 1024 per step (8 becomes 24).
         * Sifting up moves larger parents down into the hole and stops at the first parent that
         * compares less than or equal, so an equal entry settles below an existing one.
         */
        void add(Object item) {
            int[] guard = Guard.getGuard();
            if (count == capacity) {
                capacity += Math.min(2 * capacity, 1024);
                Object[] grown = new Object[capacity];
                System.arraycopy(heap, 0, grown, 0, heap.length);
                heap = grown;
            }
            int pos = count;
            if (pos > 0) {
                int parent = (pos - 1) / 2;
                do {
                    if (comparator.compare(heap[parent], item) <= 0) break;
                    heap[pos] = heap[parent]; pos = parent;
                    if (guard == null) return;
                    if (parent <= 0) break;
                    parent = (parent - 1) / 2;
                } while (guard != null);
            }
            heap[pos] = item;
            count++;
        }

        /**
         * The heap must not be empty: count would become -1 and the array access would throw. The
         * last entry is moved to the root and sifted down.
         */
        Object poll() {
            Object top = heap[0]; heap[0] = heap[--count]; siftDown(0); return top;
        }

        boolean isEmpty() { return count == 0; }

        int size() { return count; }

        /**
         * Direct slot access: slot 0 is the minimum, and nextPath uses the other indexes to follow
         * the heap's child layout.
         */
        Object get(int index) { return heap[index]; }
    }

    /**
     * Node of a persistent heap-ordered binary tree over sidetrack edges. edge is a vertex's
     * cheapest sidetrack, heap holds its other sidetracks, and heapSize is their count. left and
     * right are children, depth steers balancing in mergeLabels, and index is the vertex index.
     */
    static class TreeNode implements Copyable, Cloneable {
        Edge edge;
        PriorityHeap heap;
        int heapSize;
        TreeNode left;
        TreeNode right;
        int depth;
        int index;

        /**
         * The shallow copy shares left, right and heap with the original, so mergeLabels copies
         * only the nodes along one insertion path and leaves earlier trees intact.
         */
        @Override
        public TreeNode clone() {
            try {
                return (TreeNode) super.clone();
            } catch (CloneNotSupportedException cnse) {
                throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
            }
        }
    }

    /**
     * Queue entry naming one sidetrack: edgeIndex -1 refers to node.edge, while an index of 0 or
     * more refers to a slot in node.heap. prev points to the label popped just before this one was
     * pushed, and cost is the sum of the reduced costs of the sidetracks taken.
     */
    static class Label implements Copyable, Cloneable {
        TreeNode node;
        int edgeIndex;
        Label prev;
        double cost;

        @Override
        public Label clone() {
            try {
                return (Label) super.clone();
            } catch (CloneNotSupportedException cnse) {
                throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
            }
        }
    }

    /**
     * Forward-only cursor over paths; result holds the current path as an ElementSet and becomes
     * null once enumeration ends.
     */
    static class PathIterator implements Cursor2 {
        Graph graph;
        Reader costFn;
        Node2 source;
        Node2 target;
        /**
         * maxPaths only sizes the label array and queue and decides whether sidetrack structures
         * are built; limit caps how many paths are produced in total.
         */
        int maxPaths;
        int limit;
        int count = 0;
        /**
         * Reusable scratch label: its fields are set and a clone is pushed, so each queue entry is
         * a separate object.
         */
        Label label;
        NodeMap nodeLabels;
        NodeMap distances;
        PriorityHeap queue;
        /**
         * Every polled label is kept here in order of removal.
         */
        Label[] labels;
        int labelCount;
        ElementSet result;
        private final LayoutGraph solver;

        PathIterator(LayoutGraph solver, Graph graph, Reader costFn, Node2 source, Node2 target, int maxPaths, int limit) {
            this.solver = solver;
            this.graph = graph;
            this.costFn = costFn;
            this.source = source;
            this.target = target;
            this.maxPaths = maxPaths;
            this.limit = limit;
            initialize();
        }

        @Override
        public boolean hasMore() {
            // True while a path is available; nextPath sets result to null when nothing remains.
            try { return result != null; }
            catch (UnsupportedOperationException ex) { throw wrap(ex); }
        }

        @Override
        public void advance() { nextPath(); }

        @Override
        public Object current() { return result; }

        void initialize() {
            result = null;
            // nodeLabels maps each node to its tree edge towards the target, or null for the
            // target and unreachable nodes; distances maps each node to its distance to the
            // target.
            nodeLabels = Factory.nodeObjects(new Edge[graph.nodeCount()]);
            int[] guard = Guard.getGuard();
            distances = Factory.nodeDoubles(new double[graph.nodeCount()]);
            // All edges are reversed before the distance computation rooted at target and restored
            // afterwards by the second loop, so the stored tree edges are then followed with
            // edge.targetNode() one step closer to the target.
            EdgeIterator edges = graph.edges();
            int[] guard1 = guard;
            while (true) {
                if (edges.hasMore()) {
                    try { graph.reverseEdge(edges.currentEdge()); edges.advance(); if (guard1 == null) break; if (guard1 != null) continue; }
                    catch (UnsupportedOperationException ex) { throw wrap(ex); }
                }
                Candidate.computeDistancesPotentialMaps(graph, target, true, costFn, distances, nodeLabels); break;
            }
            EdgeIterator edges1 = graph.edges();
            while (edges1.hasMore()) { graph.reverseEdge(edges1.currentEdge()); edges1.advance(); if (guard1 == null) break; }
            ElementSet edgeSet = new ElementSet();
            UnsupportedOperationException ex;
            try {
                // A source without a tree edge cannot reach the target: result stays null and
                // count stays 0, so hasMore is false at once.
                if (nodeLabels.read(source) == null && source != target) return;
            } catch (UnsupportedOperationException ex1) {
                try { throw wrap(ex1); } catch (UnsupportedOperationException oue2) { ex = oue2; throw wrap(ex); }
            }
            setup:
            {
                try {
                    // The first path is the tree path itself, and it is empty when source equals
                    // target.
                    solver.collectArcs(source, target, nodeLabels, edgeSet); result = edgeSet;
                    // With maxPaths of 1 or less no sidetrack structures are built and queue stays
                    // null, so the first nextPath call ends the enumeration.
                    if (maxPaths <= 1) break setup;
                } catch (UnsupportedOperationException oue2) { ex = oue2; throw wrap(ex); }
                // These arrays and maps are stored on the solver because updateVertex,
                // mergeLabels, DistanceComparator and nextPath all read them.
                solver.vertices = graph.nodeArray();
                solver.nodes = new TreeNode[graph.nodeCount()];
                solver.weights = Factory.edgeDoubles(new double[graph.edgeCount()]);
                solver.filter = Factory.edgeBooleans(new boolean[graph.edgeCount()]);
                // For every node, each outgoing edge other than its tree edge whose end has a
                // finite distance below Double.MAX_VALUE becomes a sidetrack: its reduced cost
                // goes into weights and filter marks it.
                NodeIterator nodeIt = graph.nodeIterator();
                search:
                while (true) {
                    if (nodeIt.hasMore()) {
                        Node2 node = nodeIt.current2();
                        Edge nodeEdge = (Edge) nodeLabels.read(node);
                        Edge edge;
                        try {
                            if (guard1 == null) break; edge = node.getHead();
                        } catch (UnsupportedOperationException ex1) { throw wrap(ex1); }
                        expand:
                        while (true) {
                            Edge cur = edge;
                            while (true) {
                                if (cur != null) {
                                    edge = cur;
                                    if (guard1 == null) break;
                                    skipEdge:
                                    {
                                        try {
                                            if (edge == nodeEdge || !(distances.readDouble(cur.targetNode()) < Double.MAX_VALUE)) break skipEdge;
                                        } catch (UnsupportedOperationException ex1) { throw wrap(ex1); }
                                        // reduced cost of a sidetrack edge relative to the shortest-path tree
                                        double reduced = costFn.readDouble(cur) - (distances.readDouble(node) - distances.readDouble(cur.targetNode()));
                                        // Example: cost 4, distance 5 at the node and 3 at the
                                        // edge's end gives 4 - (5 - 3) = 2 extra cost for leaving
                                        // the tree here; with exact shortest distances the value
                                        // is at least zero.
                                        solver.weights.set(cur, reduced); solver.filter.set(cur, true);
                                    }
                                    cur = cur.nextPrimary();
                                    if (guard1 != null) continue;
                                }
                                nodeIt.advance();
                                if (guard1 == null) break expand;
                                continue search;
                            }
                        }
                    }
                    // walk the shortest-path tree from the target and build each vertex's heap
                    ObjectStack stack = new ObjectStack(graph.nodeCount());
                    // The depth-first walk starts at the target and pushes only tree children, so
                    // every parent is processed before its children, which updateVertex needs when
                    // it reads nodes[parentIndex].
                    stack.push(target);
                    LayoutGraph layout;
                    pop:
                    while (true) {
                        if (!stack.isEmpty()) {
                            Node2 node3 = (Node2) stack.pop();
                            Object labelObj = nodeLabels.read(node3);
                            scan:
                            while (true) {
                                Edge nodeEdge2 = (Edge) labelObj;
                                layout = solver;
                                if (guard1 == null) break pop;
                                int index;
                                int parentIndex;
                                indexes:
                                {
                                    try {
                                        index = node3.getIndex();
                                        // The target has no tree edge, so it gets parent index -1
                                        // and its structure starts from an empty tree.
                                        if (nodeEdge2 == null) { parentIndex = -1; break indexes; }
                                    } catch (UnsupportedOperationException ex1) { throw wrap(ex1); }
                                    parentIndex = nodeEdge2.targetNode().getIndex();
                                }
                                layout.updateVertex(index, parentIndex);
                                // Walks the node's incoming edges; a predecessor is pushed only
                                // when this very edge is its tree edge, i.e. when it is a tree
                                // child of the node.
                                Edge edge2 = node3.getSecondHead();
                                while (edge2 != null) {
                                    Node2 other = edge2.sourceNode();
                                    labelObj = nodeLabels.read(other);
                                    if (guard1 == null) continue scan;
                                    try {
                                        if (labelObj == edge2) stack.push(other);
                                    } catch (UnsupportedOperationException ex1) { throw wrap(ex1); }
                                    edge2 = edge2.nextSecondary();
                                    if (guard1 == null) break;
                                }
                                if (guard1 == null) break;
                                continue pop;
                            }
                        }
                        layout = solver;
                        break;
                    }
                    // A null entry means no sidetrack lies on the source's tree path, so queue
                    // stays null and only the tree path is produced.
                    if (layout.nodes[source.getIndex()] != null) {
                        LabelComparator comparator = new LabelComparator();
                        // Each poll pushes at most four successors: left, right, heap root or heap
                        // children, plus one cross label. The initial sizes follow from this
                        // bound, and both structures grow if it is exceeded.
                        labels = new Label[maxPaths + 1];
                        labelCount = 0;
                        label = new Label();
                        // The starting label is the root of the source's tree, the cheapest
                        // sidetrack anywhere on the tree path, so its cost describes the
                        // second-cheapest path.
                        label.cost = solver.weights.readDouble(solver.nodes[source.getIndex()].edge);
                        label.edgeIndex = -1;
                        label.node = solver.nodes[source.getIndex()];
                        label.prev = null;
                        queue = new PriorityHeap(4 * (maxPaths + 1), comparator);
                        queue.add(label.clone());
                    }
                    break;
                }
            }
            // Counts the tree path as the first produced path, including the case where setup
            // stops early for maxPaths of 1 or less.
            count++;
        }

        void nextPath() {
            int[] guard = Guard.getGuard();
            UnsupportedOperationException ex;
            outer:
            {
                UnsupportedOperationException ex1;
                retry:
                {
                    try {
                        // Cleared first so that every early exit leaves hasMore false.
                        result = null;
                        if (queue == null) break outer;
                        if (queue.isEmpty()) break outer;
                    } catch (UnsupportedOperationException ex2) {
                        try { throw wrap(ex2); } catch (UnsupportedOperationException oue2) { ex1 = oue2; break retry; }
                    }
                    try {
                        // count is already 1 after initialize, so with limit 3 the second and
                        // third calls produce paths and the fourth stops.
                        try { if (++count > limit) break outer; } catch (UnsupportedOperationException ex2) { ex1 = ex2; break retry; }
                    } catch (UnsupportedOperationException oue2) { ex = oue2; throw wrap(ex); }

                    // rebuild the sidetrack edges of the cheapest label
                    Label current = (Label) queue.get(0);
                    ElementSet path = new ElementSet();
                    Edge first;
                    // The cheapest label's own edge is the last sidetrack of the path.
                    if (current.edgeIndex == -1) {
                        first = current.node.edge;
                        if (guard == null) first = (Edge) current.node.heap.get(current.edgeIndex);
                    } else {
                        first = (Edge) current.node.heap.get(current.edgeIndex);
                    }
                    path.addFirst(first);

                    Label prevLabel;
                    // Walks the prev chain backwards. A step adds the previous label's edge only
                    // when the current label is a cross label entering another vertex's tree;
                    // moves to a tree child, to the heap root or between heap slots replace an
                    // edge rather than add one.
                    while ((prevLabel = current.prev) != null) {
                        step:
                        {
                            UnsupportedOperationException ex2, ex3;
                            mismatch:
                            {
                                UnsupportedOperationException ex4;
                                unmatched:
                                {
                                    matchChild:
                                    {
                                        UnsupportedOperationException ex5;
                                        matchLeft:
                                        {
                                            UnsupportedOperationException ex6;
                                            matchRight:
                                            {
                                                try {
                                                    // Previous label on a tree node: heap root (index
                                                    // 0), left child and right child are replacements
                                                    // and add nothing.
                                                    if (prevLabel.edgeIndex != -1) break matchChild;
                                                    if (current.edgeIndex == 0) break step;
                                                } catch (UnsupportedOperationException ex7) { try { throw wrap(ex7); } catch (UnsupportedOperationException oue2) { ex6 = oue2; break matchRight; } }
                                                try { if (current.node == prevLabel.node.left) break step; }
                                                catch (UnsupportedOperationException ex7) { ex6 = ex7; break matchRight; }
                                                if (current.node != prevLabel.node.right) break matchChild; else break step;
                                            }
                                            try { throw wrap(ex6); } catch (UnsupportedOperationException oue2) { ex5 = oue2; break matchLeft; }
                                        }
                                        try { throw wrap(ex5); } catch (UnsupportedOperationException oue2) { ex4 = oue2; break unmatched; }
                                    }
                                    indexCheck:
                                    try {
                                        try {
                                            if (prevLabel.edgeIndex < 0) break indexCheck;
                                        } catch (UnsupportedOperationException ex5) { ex4 = ex5; break unmatched; }
                                        // Previous label on a heap slot: a current label with a
                                        // heap index is a heap child and adds nothing, while index
                                        // -1 means a cross step.
                                        if (current.edgeIndex != -1) break step;
                                    } catch (UnsupportedOperationException oue2) { ex2 = oue2; break mismatch; }

                                    Edge edge3;
                                    pickEdge:
                                    {
                                        pickLeaf:
                                        {
                                            try {
                                                if (prevLabel.edgeIndex != -1) break pickLeaf;
                                            } catch (UnsupportedOperationException ex5) { ex3 = ex5; throw wrap(ex3); }
                                            // The edge added is the previous label's own
                                            // sidetrack, either its tree edge or its heap entry.
                                            edge3 = prevLabel.node.edge;
                                            if (guard != null) break pickEdge;
                                        }
                                        edge3 = (Edge) prevLabel.node.heap.get(prevLabel.edgeIndex);
                                    }
                                    path.addFirst(edge3);
                                    break step;
                                }
                                try { throw wrap(ex4); } catch (UnsupportedOperationException oue2) { ex2 = oue2; }
                            }
                            try { throw wrap(ex2); } catch (UnsupportedOperationException oue2) { ex3 = oue2; }
                            throw wrap(ex3);
                        }
                        // Because edges are added at the front while walking back, path ends up in
                        // source-to-target order.
                        current = prevLabel;
                        if (guard == null) break;
                    }

                    // join the sidetrack edges with tree paths into a full path
                    ElementSet finalPath = new ElementSet();
                    // Joins the sidetracks with tree segments: for (a→b) and (c→d) the result is
                    // tree source..a, a→b, tree b..c, c→d, then tree d..target. Each sidetrack
                    // starts on the tree path from the previous point, as the cross steps
                    // guarantee.
                    Node2 from = source;
                    EdgeIterator it = path.newIterator();
                    while (true) {
                        if (it.hasMore()) {
                            Edge pathEdge = it.currentEdge();
                            solver.collectArcs(from, pathEdge.sourceNode(), nodeLabels, finalPath);
                            from = pathEdge.targetNode();
                            try { finalPath.add(pathEdge); it.advance(); if (guard == null) break; if (guard != null) continue; }
                            catch (UnsupportedOperationException ex2) { throw wrap(ex2); }
                        }
                        solver.collectArcs(from, target, nodeLabels, finalPath);
                        result = finalPath; break;
                    }

                    // Grows by the current length, capped at 1024 per step, so 32 becomes 64.
                    if (labels.length <= labelCount) {
                        Label[] grown = new Label[labels.length + Math.min(labels.length, 1024)];
                        System.arraycopy(labels, 0, grown, 0, labels.length);
                        labels = grown;
                    }
                    // The polled label is the one read as current above; it is archived and
                    // becomes prev of every successor cloned below.
                    labels[labelCount++] = label.prev = (Label) queue.poll();

                    // push the successors of the removed label
                    int index = label.prev.edgeIndex;
                    TreeNode node = label.prev.node;
                    double cost = label.prev.cost;
                    Edge edge;
                    relax:
                    {
                        // For a tree-node label the successors are its left and right children and
                        // the root of its own heap. Each replaces the current reduced cost: cost +
                        // w(new) - w(old), e.g. 5 + 3 - 2 = 6. Heap order keeps w(new) at least
                        // w(old), so costs never decrease.
                        if (index == -1) {
                            edge = node.edge;
                            try { label.edgeIndex = -1;
                                if (node.left != null) { label.node = node.left; label.cost = cost + solver.weights.readDouble(label.node.edge) - solver.weights.readDouble(edge); queue.add(label.clone()); }
                            } catch (UnsupportedOperationException ex2) { throw wrap(ex2); }
                            try { if (node.right != null) { label.node = node.right; label.cost = cost + solver.weights.readDouble(label.node.edge) - solver.weights.readDouble(edge); queue.add(label.clone()); } }
                            catch (UnsupportedOperationException ex2) { throw wrap(ex2); }
                            try { if (node.heapSize <= 0) break relax;
                                label.edgeIndex = 0; label.node = node; label.cost = cost + solver.weights.readDouble(label.node.heap.get(0)) - solver.weights.readDouble(edge); queue.add(label.clone());
                                if (guard != null) break relax;
                            } catch (UnsupportedOperationException ex2) { throw wrap(ex2); }
                        }
                        // For a heap slot the successors are the heap children 2i+1 and 2i+2 that
                        // exist; with index 1 and heapSize 4 only slot 3 is pushed.
                        edge = (Edge) node.heap.get(index);
                        label.node = node;
                        int childIndex = 2 * index + 1;
                        UnsupportedOperationException ex2;
                        try { if (node.heapSize <= childIndex) break relax; }
                        catch (UnsupportedOperationException ex3) { try { throw wrap(ex3); } catch (UnsupportedOperationException oue2) { ex2 = oue2; throw wrap(ex2); } }
                        try { label.edgeIndex = childIndex; label.cost = cost + solver.weights.readDouble(label.node.heap.get(childIndex)) - solver.weights.readDouble(edge); queue.add(label.clone());
                            if (node.heapSize <= ++childIndex) break relax;
                        } catch (UnsupportedOperationException ex3) { try { throw wrap(ex3); } catch (UnsupportedOperationException oue2) { ex2 = oue2; throw wrap(ex2); } }
                        try { label.edgeIndex = childIndex; label.cost = cost + solver.weights.readDouble(label.node.heap.get(childIndex)) - solver.weights.readDouble(edge); queue.add(label.clone()); break relax; }
                        catch (UnsupportedOperationException ex3) { ex2 = ex3; }
                        throw wrap(ex2);
                    }
                    try {
                        // Cross step: the label's edge stays in the path, and the search continues
                        // in the tree of the vertex that edge enters, adding that tree's root
                        // weight without subtracting anything.
                        if (solver.nodes[edge.targetNode().getIndex()] != null) {
                            label.edgeIndex = -1; label.node = solver.nodes[edge.targetNode().getIndex()];
                            label.cost = cost + solver.weights.readDouble(label.node.edge);
                            queue.add(label.clone());
                        }
                    } catch (UnsupportedOperationException ex2) { throw wrap(ex2); }
                    return;
                }
                try { throw wrap(ex1); } catch (UnsupportedOperationException oue2) { ex = oue2; throw wrap(ex); }
            }
            // Reached when queue is null or empty or the limit is hit; result stays null.
            try { return; } catch (UnsupportedOperationException oue2) { ex = oue2; throw wrap(ex); }
        }

        /**
         * Only forward traversal is supported: prev, reset, release and position all throw
         * UnsupportedOperationException.
         */
        @Override
        public void prev() {
            throw new UnsupportedOperationException("prev() not supported");
        }

        @Override
        public void reset() {
            throw new UnsupportedOperationException("toFirst() not supported");
        }

        @Override
        public void release() {
            throw new UnsupportedOperationException("toLast() not supported");
        }

        @Override
        public int position() {
            throw new UnsupportedOperationException("size() not supported");
        }

        /**
         * Returns its argument unchanged, so throw wrap(ex) rethrows the same exception.
         */
        private static UnsupportedOperationException wrap(UnsupportedOperationException ex) { return ex; }

        /**
         * Orders labels by cost, so the queue root is always the cheapest pending path.
         */
        private static final class LabelComparator implements Comparator<Object> {
            public LabelComparator() {}

            @Override
            public final int compare(Object obj1, Object obj2) {
                return Sorting.compareDoubles(((Label) obj1).cost, ((Label) obj2).cost);
            }
        }
    }

    /**
     * Per-vertex root of the persistent tree holding every sidetrack on that vertex's tree path,
     * or null when there is none.
     */
    private TreeNode[] nodes;
    private Node2[] vertices;
    /**
     * weights holds reduced costs; filter marks sidetracks, and tree edges and edges into nodes
     * without a finite distance stay false.
     */
    private EdgeMap weights;
    private EdgeMap filter;

    // Collects up to maxPaths paths from source to target, cheapest first.
    public Guard solve(Graph graph, Reader costs, Node2 source, Node2 target, int maxPaths) {
        // maxPaths serves both as the sizing hint and as the limit, and the new cursor is handed
        // to a fresh Guard through addFromCursor.
        Guard guard = new Guard();
        guard.addFromCursor(new PathIterator(this, graph, costs, source, target, maxPaths, maxPaths));
        return guard;
    }

    // Returns a cursor that yields up to maxPaths paths lazily, cheapest first.
    public Cursor2 createEnumerator(Graph graph, Reader costs, Node2 source, Node2 target, int maxPaths) {
        // The sizing hint is fixed at 31, so sidetrack structures are always built and maxPaths
        // acts only as the limit. The tree path set by initialize is not checked against the
        // limit, so any reachable target yields at least one path.
        return new PathIterator(this, graph, costs, source, target, 31, maxPaths);
    }

    // Builds the heap of sidetrack edges leaving a vertex and merges it into its tree parent's heap.
    void updateVertex(int vertex, int parentIndex) {
        int[] guard = Guard.getGuard();
        // The parent's entry already exists because the tree walk reaches parents first; -1 marks
        // the target.
        TreeNode parent = parentIndex != -1 ? nodes[parentIndex] : null;
        int count = 0;
        Edge best = null;
        Edge edge = vertices[vertex].getHead();
        int found;
        // Finds the cheapest sidetrack leaving the vertex, keeping the first of equal costs, and
        // counts the rest. With costs 3, 1, 2 the best is 1 and count is 2.
        while (true) {
            if (edge != null) {
                int allowed = filter.readBoolean(edge) ? 1 : 0;
                double cost = weights.readDouble(edge);
                found = allowed;
                if (guard == null) break;
                scan:
                {
                    if (found != 0) {
                        if (best == null) { best = edge; if (guard != null) break scan; }
                        if (cost < weights.readDouble(best)) best = edge;
                        ++count;
                    }
                }
                edge = edge.nextPrimary();
                if (guard != null) continue;
            }
            // Without sidetracks the vertex reuses its parent's tree object, which may be null.
            if (best == null) { nodes[vertex] = parent; return; }
            nodes[vertex] = new TreeNode();
            nodes[vertex].edge = best;
            nodes[vertex].heapSize = count;
            nodes[vertex].index = vertex;
            found = count;
            break;
        }
        LayoutGraph self;
        if (found > 0) {
            // Collects every sidetrack except best by identity and heapifies them by reduced cost;
            // count equals their number, so the array is filled exactly.
            Edge[] candidates = new Edge[count];
            int k = 0;
            Edge other = vertices[vertex].getHead();
            while (other != null) {
                self = this;
                if (guard == null) { self.nodes[vertex] = mergeLabels(parent, nodes[vertex]); return; }
                if (self.filter.readBoolean(other)) {
                    if (other != best) candidates[k++] = other;
                }
                other = other.nextPrimary();
                if (guard == null) break;
            }
            DistanceComparator comparator = new DistanceComparator(this);
            nodes[vertex].heap = new PriorityHeap(candidates, comparator);
        } else {
            // With no other sidetracks heapSize is 0, so nextPath never indexes this null heap.
            nodes[vertex].heap = null;
        }
        self = this;
        // Inserting into a persistent copy of the parent's tree lets this vertex's root cover
        // every sidetrack on its path to the target.
        self.nodes[vertex] = mergeLabels(parent, nodes[vertex]);
    }

    // Follows the shortest-path tree from 'from' until 'to', appending the tree edges.
    void collectArcs(Node2 from, Node2 to, Reader costs, ElementSet arcs) {
        // costs is read as the node-to-tree-edge map. from equal to to adds nothing; to must lie
        // on from's tree path, otherwise the walk reaches a node without a tree edge and fails on
        // the null edge.
        int[] guard = Guard.getGuard();
        Node2 node = from;
        while (node != to) {
            Edge edge = (Edge) costs.read(node);
            arcs.add(edge);
            node = edge.targetNode();
            if (guard == null) break;
        }
    }

    // Inserts a node into a copy of the parent's balanced heap-ordered tree, leaving the parent unchanged.
    TreeNode mergeLabels(TreeNode parent, TreeNode node) {
        int[] guard = Guard.getGuard();
        // Into an empty tree the node becomes a leaf with depth 0.
        if (parent == null) { node.right = null; node.left = null; node.depth = 0; return node; }
        // Only this root is copied; its subtrees are shared until the recursive call copies the
        // next node on the insertion path.
        TreeNode copy = parent.clone();
        copy.depth++;
        // The insertion goes left when the left child is empty or has a smaller depth than the
        // right, otherwise right; since depth grows at each node an insertion passes, this keeps
        // the tree balanced.
        boolean side = !(copy.left != null && (copy.right == null || copy.right.depth <= copy.left.depth));
        // Heap order: if the new node is cheaper, it takes over the copy's children and depth, and
        // the copy is reinserted below it; with weights 5 and 2, node 2 becomes the root.
        if (weights.readDouble(copy.edge) > weights.readDouble(node.edge)) {
            node.left = copy.left; node.right = copy.right; node.depth = copy.depth;
            if (side) { node.left = mergeLabels(node.left, copy); if (guard != null) return node; }
            node.right = mergeLabels(node.right, copy);
            return node;
        } else {
            if (side) { copy.left = mergeLabels(copy.left, node); if (guard != null) return copy; }
            copy.right = mergeLabels(copy.right, node);
            return copy;
        }
    }

    /**
     * Orders edges by their reduced cost in the owner's weights; used for the per-vertex sidetrack
     * heaps.
     */
    private static final class DistanceComparator implements Comparator<Object> {
        private final LayoutGraph owner;

        public DistanceComparator(LayoutGraph owner) { this.owner = owner; }

        @Override
        public final int compare(Object obj1, Object obj2) {
            return Sorting.compareDoubles(owner.weights.readDouble(obj1), owner.weights.readDouble(obj2));
        }
    }
}
