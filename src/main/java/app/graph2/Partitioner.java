/*
 * Divides a graph into groups by repeatedly hiding the edge at the head of a priority queue, keyed
 * by the negated edge score a Tracker computes, and checking whether that cut a group in two.
 * partition drives the loop, while a SplitState subclass chosen by mode and weighting owns the
 * node labels, the group list, the edge scores and the queue, and decides when scores are
 * recomputed. Each split labelling is scored by the SplitCriterion and snapshotted as a Partition,
 * and the best snapshot is copied to the caller's map. The static helpers do the breadth-first
 * searches and the per-key map arithmetic.
 */
package app.graph2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements heuristics for splitting a graph.
 * It can be customized by the mode and max size and used for generic splitting.
 *
 */
class Partitioner {

    /**
     * Mode codes shared with the Tracker through setMode; MODE_LOCAL is the only one partition
     * reads directly, and describe prints each code by name.
     */
    static final int MODE_DEFAULT = 0;
    static final int MODE_PIVOT = 1;
    static final int MODE_LOCAL = 2;
    static final int MODE_RANDOM = 3;

    /**
     * Kept equal to the tracker's own mode by setMode, so change it only through that setter.
     */
    private int mode;
    private final Tracker tracker;
    /**
     * Scales the cache size in CachedSplitState as sqrt(nodeCount * ratio), and is printed by
     * describe for weighted default and pivot modes.
     */
    private double ratio;

    /**
     * Groups with no more than max(splitSize, 1) nodes get no queued edges, so they are never
     * split further.
     */
    private int splitSize;
    /**
     * partition stops once the group count reaches this value.
     */
    private int maxSize;
    /**
     * A split whose group count equals this value replaces the best partition whatever its score.
     */
    private int minSize;

    /**
     * When true and the mode is not local, partition uses CachedSplitState, which defers score
     * refreshes.
     */
    private boolean weighted;
    /**
     * When true, edges with an end of degree below two are parked at Double.MAX_VALUE in the
     * queue, a priority that canContinue treats as exhausted.
     */
    private boolean enhanced;

    /**
     * Scores each candidate labelling, and in partition a higher score replaces the best one.
     */
    private SplitCriterion metric;

    /**
     * Starts in default mode with enhanced handling on, no weighting, ratio 1, split size 2 and no
     * upper limit on groups.
     */
    Partitioner() {
        this.splitSize = 2;
        this.maxSize = Integer.MAX_VALUE;
        this.minSize = 2;
        this.tracker = new Tracker();
        this.metric = SplitCriterion.createDefault();
        this.mode = MODE_DEFAULT;
        this.enhanced = true;
        this.weighted = false;
        this.ratio = 1.0D;
    }

    /**
     * Resets every setting to its default, then uses the argument only to choose the mode, and the
     * stored ratio becomes 1.0, or 4 in the middle band. For example 0.9 gives default mode, 0.75
     * pivot, 0.5 pivot with ratio 4, and 0.2 local mode. Values outside [0,1] throw before
     * anything is changed.
     */
    void configureForRatio(double ratio) {

        if(ratio < 0 || ratio > 1D) {
            throw new IllegalArgumentException("Ratio must be within [0,1]");
        }

        this.enhanced = true;
        this.minSize = 2;
        this.splitSize = 4;
        this.maxSize = Integer.MAX_VALUE;
        this.weighted = false;
        this.setMode(MODE_DEFAULT);
        this.ratio = 1.0D;
        // Path length two is set for every band, not only for local mode.
        this.setTrackerValue(2);

        // default configuration for nearly 1
        if (ratio > 0.84) {
            this.setMode(MODE_DEFAULT);
            return;
        }

        // pivoted at 0.7
        if (ratio > 0.69) {
            this.setMode(MODE_PIVOT);
            return;
        }

        // pivoted with a larger ratio in [0.3 .. 0.7]
        if (ratio > 0.29) {
            this.setMode(MODE_PIVOT);
            this.ratio = 4D;
            return;
        }

        this.setMode(MODE_LOCAL);
        this.setTrackerValue(2);
    }

    SplitCriterion getMetric() {
        return this.metric;
    }

    /**
     * Null is rejected so that partition always has a metric to score with.
     */
    void setMetric(SplitCriterion metric) {
        if(metric == null) {
            throw new IllegalArgumentException();
        }
        this.metric = metric;
    }

    int getSplitSize() {
        return this.splitSize;
    }

    /**
     * Values of one or less fall back to two.
     */
    void setSplitSize(int splitSize) {
        if(splitSize > 1) {
            this.splitSize = splitSize;
        } else {
            this.splitSize = 2;
        }
    }

    void setTracking(boolean tracking) {
        this.tracker.setNormalized(tracking);
    }

    int getMax() {
        return maxSize;
    }

    /**
     * Values of one or less mean no limit, stored as Integer.MAX_VALUE.
     */
    void setMax(int max) {
        if(max > 1) {
            this.maxSize = max;
        } else {
            this.maxSize = Integer.MAX_VALUE;
        }
    }

    int getMin() {
        return minSize;
    }

    /**
     * Values of zero or less become one.
     */
    void setMin(int min) {
        if(min > 0) {
            this.minSize = min;
        } else {
            this.minSize = 1;
        }
    }

    int getMode() {
        return mode;
    }

    /**
     * Writes the mode to both this object and the tracker so the two always agree.
     */
    void setMode(int mode) {
        this.mode = mode;
        this.tracker.setMode(mode);
    }

    double getRatio() {
        return this.ratio;
    }

    void setRatio(double ratio) {
        this.ratio = ratio;
    }

    boolean isWeighted() {
        return this.weighted;
    }

    void setWeighted(boolean weighted) {
        this.weighted = weighted;
    }

    /**
     * Sets the tracker's maximum path length, which LocalSplitState also uses as the search depth
     * around each picked edge.
     */
    void setTrackerValue(int value) {
        this.tracker.setMaxPathLength(value);
    }

    void setEnhanced(boolean enhanced) {
        this.enhanced = enhanced;
    }

    Tracker getTracker() {
        return this.tracker;
    }

    /**
     * With the constructor's defaults this reads "default min:2 max:2147483647 split:2", a
     * weighted pivot with ratio 4 starts "pivot_4.0", and local mode appends the tracker's path
     * length, as in "local_2".
     */
    String describe() {
        StringBuilder buffer = new StringBuilder();

        switch (this.mode) {
        case MODE_DEFAULT:
            buffer.append("default");
            if (this.weighted) {
                buffer.append('_').append(this.ratio);
            }
            break;
        case MODE_PIVOT:
            buffer.append("pivot");
            if (this.weighted) {
                buffer.append('_').append(this.ratio);
            }
            break;
        case MODE_RANDOM:
            buffer.append("random");
            break;
        case MODE_LOCAL:
            buffer.append("local");
            buffer.append('_').append(this.tracker.getMaxPathLength());
            break;
        default:
            buffer.append("no mode");
        }

        buffer.append(" min:").append(this.minSize);
        buffer.append(" max:").append(this.maxSize);
        buffer.append(" split:").append(this.splitSize);
        return buffer.toString();
    }

    /**
     * Returns the group count of the best labelling found and writes that labelling into labels,
     * with every hidden edge restored. The loop ends when the group count reaches maxSize or the
     * queue holds no edge with a priority below Double.MAX_VALUE.
     */
    int partition(Graph graph, NodeMap labels) {
        NodeGroup ngroup = new NodeGroup(graph);
        Edge pick;
        NodeList2 component;
        int path;

        // Captured once and passed to every metric call.
        Edge[] edges = graph.edgeArray();
        SplitState split;

        // Local mode takes precedence over weighting.
        if (this.mode == MODE_LOCAL) {
            split = new LocalSplitState(this, graph);
        } else if (this.weighted) {
            split = new CachedSplitState(this, graph);
        } else {
            split = new SplitState(this, graph);
        }

        // Each connected component gets its own label 0, 1, 2 and so on before any edge is
        // removed, so the starting labelling is the first candidate.
        NodeList2[] comps = Connectivity.partition(graph);
        for (int i=0; i<comps.length; i++) {
            split.recordComponent(comps[i]);
        }
        Partition best = Partition.create(
            graph,
            split.getLabels(),
            split.getCounter(),
            this.metric.score(
                edges,
                split.getLabels(),
                split.getCounter()
            )
        );

        // Scratch colours for findPath; counter gives each round a fresh flag, so marks left by
        // earlier rounds never equal the current +flag or -flag.
        NodeMap internal =
            Factory.nodeInts(new int[graph.nodeCount()]);

        // Starts at 1 and is incremented before use, so the first flag is 2 and no flag is ever 0,
        // the unmarked value.
        int counter = 1;
        CachedState helper =
            CachedState.create(graph);

        while (split.getCounter() < this.maxSize) {
            if (!split.canContinue()) {
                break;
            }

            helper.reset();
            pick = split.nextEdge();
            // Hiding the edge first makes findPath look for a route that avoids it; unhideAll at
            // the end restores every hidden edge.
            ngroup.hide(pick);
            // Read before any label changes, so this is the group that held the edge.
            component = split.componentOf(pick.source());

            counter++;
            path = Partitioner.findPath(pick, internal, counter);
            switch (path) {
            case 1: // loop
                // The ends are still joined, so the group is only stored again, which refreshes or
                // drops its edge scores.
                split.store(component);
                break;
            case 2: // disconnected
            {
                // Nodes marked +counter by the search, the source side, move to a new label, and
                // the target side keeps the old one.
                split.split(component, internal);
                Partition result = Partition.create(
                    graph,
                    split.getLabels(),
                    split.getCounter(),
                    this.metric.score(
                        edges,
                        split.getLabels(),
                        split.getCounter()
                    )
                );

                // With minSize 2, the first split of a single connected graph gives a count of 2
                // and is kept even if it scores lower than the start.
                if (
                    result.getCounter() == this.minSize ||
                    result.getBalance() > best.getBalance()
                      ) {
                    best = result;
                }
                break;
            }
            default:
                throw new IllegalStateException(
                        "There shouldn't be more than 2 components " +
                        "after an edge removal."
                        );
            }
        }

        // Copies from the snapshot, not from the live state, which later splits have kept
        // changing.
        Partitioner.copyInto(
            (Cursor2) graph.nodes(),
            best.getLabels(),
            labels
        );
        split.release();
        ngroup.unhideAll();

        return best.getCounter();
    }

    /**
     * Perform a breadth-first search from both ends of {@code pick}, marking
     * the source side with {@code flag} and the target side with
     * {@code -flag}.
     * @param pick
     * @param labels
     * @param flag
     * @return 1 if both sides meet without {@code pick}, 2 otherwise
     */
    static final int findPath(Edge pick, NodeMap labels, int flag) {
        Node2 temp;
        NodeList2 queue = new NodeList2();

        queue.add(pick.source());
        labels.set(pick.source(), flag);

        queue.add(pick.target());
        labels.set(pick.target(), -flag);

        while (!queue.isEmpty()) {
            temp = queue.head2();
            int color = labels.getInt(temp);

            EdgeIterator ei = temp.edges();
            while (ei.hasNext()) {
                Edge e = ei.currentEdge();
                Node2 target = e.opposite(temp);

                int targetColor = labels.getInt(target);

                if (targetColor == color) {
                    ei.advance();
                    continue;
                }

                if (targetColor == -color) {
                    return 1;
                }

                labels.set(target, color);
                queue.add(target);

                ei.advance();
            }
        }

        return 2;
    }

    /**
     * Gathers the neighbourhood of pick: each node within flag steps of either end goes into
     * nodes, and each edge whose far end has been reached goes into edges once, so the set ends up
     * holding the edges among those nodes. For flag 2 the ends get 1, their neighbours get 2, and
     * nodes three steps away are never labelled. labels must start at zero, since any value of one
     * or more counts as visited, and a null pick leaves every output unchanged.
     */
    static final void collectEdges(
        Edge pick,
        int flag,
        NodeList2 nodes,
        ElementSet edges,
        NodeMap labels) {

        if (pick == null) {
            return;
        }

        // Records edges already added, since an inner edge is met from both of its ends.
        EdgeMap seen = Factory.createSourceProperty();
        NodeList2 queue = new NodeList2();

        queue.add(pick.source());
        labels.set(pick.source(), 1);

        queue.add(pick.target());
        labels.set(pick.target(), 1);

        while (!queue.isEmpty()) {
            Node2 temp = queue.head2();
            int dist = labels.getInt(temp);

            nodes.add(temp);

            EdgeIterator ei = temp.edges();
            while (ei.hasNext()) {
                Edge e = ei.currentEdge();
                Node2 target = e.opposite(temp);

                // Distances stop at flag, so only nodes within flag steps are enqueued.
                if (dist + 1 <= flag) {
                    if(labels.getInt(target) < 1) {
                        labels.set(target, dist + 1);
                        queue.add(target);
                    }
                }

                // Checked after the labelling above, so an edge to a node reached just now is
                // included as well.
                if (labels.getInt(target) >= 1) {
                    if (!seen.getBool(e)) {
                        edges.add(e);
                        seen.set(e, true);
                    }
                }

                ei.advance();
            }
        }
    }

    /**
     * For each key adds b's value to a's in place; the cursor is reset first, so one already
     * walked can be passed again.
     */
    static final void addInto(
            Cursor2 keys,
            AttributeMap a,
            Reader b) {
        keys.reset();
        while (keys.hasNext()) {
            a.set(keys.current(), a.getDouble(keys.current()) + b.getDouble(keys.current()));
            keys.advance();
        }
    }

    /**
     * Same walk as addInto, but subtracts b's value from a's.
     */
    static final void subtractInto(
            Cursor2 keys,
            AttributeMap a,
            Reader b) {
        keys.reset();
        while (keys.hasNext()) {
            a.set(keys.current(), a.getDouble(keys.current()) - b.getDouble(keys.current()));
            keys.advance();
        }
    }

    /**
     * Copies integer values key by key from b into a, overwriting what a held.
     */
    static final void copyInto(
            Cursor2 keys,
            Reader b,
            EntryStore a) {
        keys.reset();
        while (keys.hasNext()) {
            a.set(keys.current(), b.readInt(keys.current()));
            keys.advance();
        }
    }

    /**
     * Defers rescoring: stored groups larger than the split size wait in an EdgeCache and are
     * rescored together once counter2 edges have been picked since the last refresh.
     */
    static class CachedSplitState extends SplitState {

        final EdgeCache cache;
        int counter2;
        /**
         * Edges picked since the last refresh, raised in nextEdge and cleared after each refresh.
         */
        int threshold;
        private final Partitioner owner;

        CachedSplitState(Partitioner owner, Graph graph) {
            super(owner, graph);
            this.owner = owner;
            this.threshold = 0;

            // With 10000 nodes and ratio 1 this is 100, and 10000/100 is at least 15, so it stays;
            // with 100 nodes it is 10, 100/10 is below 15, so it becomes round(100/15) = 7. Four
            // nodes give 0, which makes every store refresh at once.
            this.counter2 = (int) Math.round(
                Math.sqrt((graph.nodeCount() * this.owner.ratio))
            );

            if ((graph.nodeCount() / (double)this.counter2) < 15) {
                this.counter2 = Math.round(graph.nodeCount()/15f);
            }
            this.cache = new EdgeCache(this.counter2);
        }

        @Override
        void release() {
            this.cache.clear();
            super.release();
        }

        @Override
        Edge nextEdge() {
            this.threshold += 1;
            return super.nextEdge();
        }

        @Override
        NodeList2[] split(NodeList2 component, NodeMap flags) {
            // The group is about to be replaced by its two parts, so it must not be rescored later
            // under its old shape; the parts reach store below through super.split.
            this.cache.remove(component);
            return super.split(component, flags);
        }

        @Override
        void store(NodeList2 component) {
            // The group list is kept current at once even while scoring waits.
            this.components.set(this.labels.getInt(component.first()), component);
            if (component.size() > Math.max(this.owner.splitSize, 1)) {
                this.cache.add(component);

                // Until the threshold is reached, the group's edges keep their earlier queue
                // priorities.
                if (this.threshold < this.counter2) {
                    return;
                }

                // refresh all cached components once enough edges were taken
                Iterator it = this.cache.entries();
                while(it.hasNext()) {
                    this.updateEdges((NodeList2) it.next());
                }

                this.threshold = 0;
                this.cache.clear();
                return;
            }
            // Small groups leave the cache and lose their queued edges, as in the base class.
            this.cache.remove(component);
            this.markEdge(component);
        }
    }

    /**
     * An insertion-ordered set: order maps each key to the cell that Guard.addLast returned, so
     * remove can unlink that cell directly and entries walks keys in the order added. Adding a key
     * already present does nothing.
     */
    static class EdgeCache {

        final Map<Object, Object> order;
        final Guard index;

        /**
         * The node count only sizes the map's initial capacity.
         */
        EdgeCache(int nodes) {
            this.order = new HashMap<Object, Object>(nodes);
            this.index = new Guard();
        }

        void clear() {
            this.order.clear();
            this.index.clear();
        }

        void add(Object key) {
            if (!this.order.containsKey(key)) {
                ListNode m = this.index.addLast(key);
                this.order.put(key, m);
            }
        }

        void remove(Object key) {
            if (this.order.containsKey(key)) {
                ListNode m = (ListNode) this.order.remove(key);
                this.index.removeCell(m);
            }
        }

        Iterator entries() {
            return this.index.iterator();
        }
    }

    /**
     * Rescores only around each picked edge instead of over whole groups: before the pick its
     * neighbourhood's scores are subtracted from sideA, and after a split they are recomputed on
     * the split group, added back, and those edges' priorities refreshed. updateEdges is a no-op
     * here, so stored large parts keep their queue entries.
     */
    static class LocalSplitState extends SplitState {

        /**
         * Distance labels from the latest collectEdges, reused as the filter in split, so split
         * needs nextEdge to have run first.
         */
        NodeMap tempLabels;
        /**
         * Edge scores from the latest tracker pass over the neighbourhood.
         */
        final EdgeMap scratch;
        /**
         * Nodes of the neighbourhood around the last picked edge.
         */
        final NodeList2 pending;
        /**
         * Edges among those nodes, without the picked edge itself.
         */
        final ElementSet bridges;
        private final Partitioner owner;

        LocalSplitState(Partitioner owner, Graph graph) {
            super(owner, graph);
            this.owner = owner;
            this.scratch = graph.newEdgeMap();
            this.pending = new NodeList2();
            this.bridges = new ElementSet();
        }

        @Override
        void release() {
            this.graph.disposeEdgeMap(this.scratch);
            this.pending.clear();
            this.bridges.clear();
            this.tempLabels = null;
            super.release();
        }

        @Override
        NodeList2[] split(NodeList2 component, NodeMap flags) {
            // Recomputes on the group now that the picked edge is hidden, filtered by the last
            // collectEdges labels, into scratch.
            this.owner.tracker.computeOnFiltered(this.graph, component, tempLabels, scratch);

            Partitioner.addInto(
                (Cursor2) this.bridges.newIterator(),
                this.sideA,
                this.scratch
            );

            // Each neighbourhood edge gets its queue priority rebuilt from the updated sideA.
            EdgeIterator it = this.bridges.newIterator();
            while (it.hasNext()) {
                this.superSplitEdge(it.edge());
                it.advance();
            }

            // Reaches the base split, whose store then calls the no-op updateEdges for large
            // parts.
            return this.superSplit(component, flags);
        }

        @Override
        void updateEdges(NodeList2 component) {
            // this should do nothing
        }

        @Override
        Edge nextEdge() {
            Edge pick = super.nextEdge();

            // clear the items in the previous visit
            this.pending.clear();
            this.bridges.clear();

            // A new zeroed array on every pick, since collectEdges treats any value of one or more
            // as already visited.
            this.tempLabels = Factory.nodeInts(
                new int[this.graph.nodeCount()]
            );

            Partitioner.collectEdges(
                pick,
                this.owner.tracker.getMaxPathLength(),
                this.pending,
                this.bridges,
                this.tempLabels
            );

            this.owner.tracker.computeOnFiltered(
                this.graph,
                this.pending,
                this.tempLabels,
                this.scratch
            );

            // Removes this neighbourhood's current share from sideA, and split adds the recomputed
            // share back.
            Partitioner.subtractInto(
                this.bridges.newIterator(),
                this.sideA,
                this.scratch
            );
            // The picked edge is left out so split does not re-queue it.
            this.bridges.remove(pick);
            return pick;
        }

        private void superSplitEdge(Edge edge) {
            super.updateEdge(edge);
        }

        private NodeList2[] superSplit(NodeList2 cmp, NodeMap flags) {
            return super.split(cmp, flags);
        }
    }

    /**
     * Holds the live partition: labels maps each node to its group index, components holds the
     * group at each index, and counter is both the group count and the next free index. Edge
     * scores in sideA are queued negated, and edges parked at Double.MAX_VALUE are treated as done
     * by canContinue.
     */
    static class SplitState {

        private final Partitioner outer;
        Graph graph;

        ArrayList components;
        NodeMap labels;
        int counter;

        EdgeMap sideA;
        private final EdgeMap sideB;
        private final IndexedPriorityQueue queue;
        private static final double MAX_WEIGHT = Double.MAX_VALUE;

        SplitState(Partitioner owner, Graph graph) {
            this.outer = owner;
            this.graph = graph;

            this.sideA = graph.newEdgeMap();
            this.sideB = graph.newEdgeMap();
            this.queue = new IndexedPriorityQueue(graph.nodeCount(), this.sideB, this.sideB);

            this.labels = Factory.nodeInts(
                new int[graph.nodeCount()]
            );

            this.counter = 0;
            this.components = new ArrayList();
        }

        /**
         * Detaches the graph, so the state cannot be used afterwards.
         */
        void release() {
            this.queue.release();
            this.graph.disposeEdgeMap(this.sideA);
            this.graph.disposeEdgeMap(this.sideB);
            this.graph = null;
        }

        /**
         * Must be called from an empty state, one group at a time, since each group takes label
         * counter and is appended at that same index. Only groups larger than max(splitSize, 1)
         * are scored and have their out-edges queued, so with splitSize 2 a two-node group never
         * enters the queue.
         */
        void recordComponent(NodeList2 component) {
            NodeIterator nit = component.iterator4();
            while (nit.hasNext()) {
                this.labels.set(nit.node(), this.counter);
                nit.advance();
            }

            this.components.add(component);

            if (component.size() > Math.max(this.outer.splitSize, 1)) {
                this.outer.tracker.computeOn(
                    this.graph,
                    component,
                    this.sideA
                );

                nit = component.iterator4();
                while (nit.hasNext()) {
                    Node2 pick = nit.node();

                    // Walking each node's out-edges reaches each edge once, from its source.
                    Edge pickEdge = pick.firstOutEdge();
                    while (pickEdge != null) {
                        this.queue.add(pickEdge, -this.sideA.getDouble(pickEdge));
                        pickEdge = pickEdge.nextPrimary();
                    }

                    nit.advance();
                }
            }
            ++this.counter;
        }

        /**
         * Nodes with a positive flag get the new label counter, and the rest keep the label of the
         * group's first node. Index 0 of the result is the kept side and index 1 the new one.
         */
        NodeList2[] split(NodeList2 component, NodeMap flags) {
            NodeList2[] parts = new NodeList2[2];
            for (int i=0; i < parts.length; i++) {
                parts[i] = new NodeList2();
            }
            int i0 = this.labels.getInt(component.first());
            int i1 = this.counter;

            NodeIterator it = component.iterator4();
            while (it.hasNext()) {
                int branch = flags.getInt(it.node());
                if(branch > 0) {
                    parts[1].add(it.node());
                    this.labels.set(it.node(), i1);
                } else {
                    parts[0].add(it.node());
                    this.labels.set(it.node(), i0);
                }
                it.advance();
            }

            // Reserves slot counter before store, which writes with set and would fail on an index
            // past the end of the list.
            this.components.add(new NodeList2());
            ++this.counter;

            for (int i=0; i<parts.length; i++) {
                this.store(parts[i]);
            }

            return parts;
        }

        /**
         * Writes the group into the slot of its first node's label, so all its nodes must already
         * share that label. Large groups are rescored, and small ones lose their queued edges.
         */
        void store(NodeList2 component) {
            this.components.set(
                this.labels.getInt(component.first()),
                component
            );

            if (component.size() > Math.max(this.outer.splitSize, 1)) {
                this.updateEdges(component);
            } else {
                this.markEdge(component);
            }
        }

        /**
         * Recomputes the whole group's scores into sideA, then refreshes each of its out-edges in
         * the queue.
         */
        void updateEdges(NodeList2 component) {
            this.outer.tracker.computeOn(
                this.graph,
                component,
                this.sideA
            );

            NodeIterator nit = component.iterator4();
            while (nit.hasNext()) {
                Node2 node = nit.node();

                Edge pickEdge = node.firstOutEdge();
                while (pickEdge != null) {
                    this.updateEdge(pickEdge);
                    pickEdge = pickEdge.nextPrimary();
                }

                nit.advance();
            }
        }

        /**
         * In enhanced mode an edge with an end of degree below two is parked at Double.MAX_VALUE
         * instead of taking its score.
         */
        void updateEdge(Edge pickEdge) {
            if (this.outer.enhanced && this.isSmall(pickEdge)) {
                this.queue.updatePriority(pickEdge, Double.MAX_VALUE);
                return;
            }
            this.queue.updatePriority(pickEdge, -this.sideA.getDouble(pickEdge));
        }

        /**
         * Removes each out-edge of the group from the queue, so edges of groups too small to split
         * are never picked.
         */
        void markEdge(NodeList2 component) {
            NodeIterator nit = component.iterator4();
            while (nit.hasNext()) {
                Edge pickEdge = nit.node().firstOutEdge();
                while (pickEdge != null) {
                    this.queue.remove(pickEdge);
                    pickEdge = pickEdge.nextPrimary();
                }
                nit.advance();
            }
        }

        /**
         * When the source of pick has degree two, its other edges are parked at Double.MAX_VALUE,
         * and the target's are parked too if it also has degree two. The target is checked only
         * when the source matched.
         */
        void resetEdges(Edge pick) {
            if (!this.outer.enhanced) {
                return;
            }

            if (pick.source().degree() == 2) {

                EdgeIterator inits = pick.source().edges();
                while (inits.hasNext()) {
                    boolean f = inits.edge().equals(pick);
                    if (f) {
                        inits.advance();
                        continue;
                    }

                    this.queue.updatePriority(
                            inits.edge(),
                            Double.MAX_VALUE
                    );
                    inits.advance();
                }

                if (pick.target().degree() == 2) {

                    EdgeIterator ends = pick.target().edges();
                    while (ends.hasNext()) {
                        if (!ends.edge().equals(pick)) {
                            this.queue.updatePriority(
                                    ends.edge(),
                                    Double.MAX_VALUE
                            );
                        }
                        ends.advance();
                    }
                }
            }
        }

        /**
         * Takes the head; while enhanced mode is on and the head has a low-degree end, it is
         * parked at Double.MAX_VALUE and the next head is taken, stopping once only parked edges
         * remain.
         */
        Edge nextEdge() {
            Edge pick = (Edge) this.queue.getValueType();
            while (this.outer.enhanced && this.isSmall(pick)
                    && this.canContinue()) {
                this.queue.add(pick, Double.MAX_VALUE);
                pick = (Edge) this.queue.getValueType();
            }

            this.resetEdges(pick);
            return pick;
        }

        /**
         * False when the queue is empty or its head priority has reached Double.MAX_VALUE, that is
         * when only parked edges are left.
         */
        boolean canContinue() {
            return !this.queue.isEmpty() && this.queue.getQualifier() < MAX_WEIGHT;
        }

        /**
         * True when either end has a degree below two.
         */
        boolean isSmall(Edge pick) {
            return pick.source().degree() < 2
                || pick.target().degree() < 2;
        }

        /**
         * Uses the node's label as the index into components.
         */
        NodeList2 componentOf(Node2 node) {
            return (NodeList2) this.components.get(this.labels.getInt(node));
        }

        int getCounter() {
            return this.counter;
        }

        NodeMap getLabels() {
            return this.labels;
        }

        IndexedPriorityQueue getQueue() {
            return this.queue;
        }
    }

    /**
     * A fixed snapshot of a labelling with its group count and score.
     */
    static class Partition {

        private final Graph graph;
        private final NodeMap labels;
        private final int components;
        private final double balance;

        /**
         * Copies labels into a new map first, so later splits on the live state do not change the
         * snapshot.
         */
        static final Partition create(
                Graph graph,
                NodeMap labels,
                int counter,
                double balance) {
            NodeMap nl2 =
                Factory.nodeInts(new int[graph.nodeCount()]);
            copyInto((Cursor2)graph.nodes(), labels, nl2);
            return new Partition(graph, nl2, counter, balance);
        }

        private Partition(
                Graph graph,
                NodeMap labels,
                int components,
                double balance) {
            this.graph = graph;
            this.labels = labels;
            this.components = components;
            this.balance = balance;
        }

        NodeMap getLabels() {
            return this.labels;
        }

        int getCounter() {
            return this.components;
        }

        double getBalance() {
            return this.balance;
        }

        Graph getGraph() {
            return this.graph;
        }
    }
}
