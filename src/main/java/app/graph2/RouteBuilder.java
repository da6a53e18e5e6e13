package app.graph2;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Clustering stage for a {@link Graph}.
 * <p>
 * Restructures the contracted hierarchy built from the node labels so that
 * the degree of each internal node lies within the configured cluster size
 * bounds: children of undersized nodes are merged, oversized nodes are split
 * into groups of fresh child nodes.
 * <p>
 * An optional core {@link Clustering} is consulted first in
 * {@link #update(Graph,NodeMap,SearchState)}.
 * <p>
 * Afterwards the label of each original node is copied from the weight of
 * the parent of its contracted node.
 */
class RouteBuilder implements Clustering {

    /** Mode without co-occurrence based merging. */
    static final byte STATE_OFF = 0;
    /** Mode with co-occurrence based merging. */
    static final byte STATE_ON = 1;

    private int minSize;
    private int maxSize;
    private byte leafPolicy = (byte) ClusterOption.IGNORE.getValue();
    private byte mode;
    private long timeLimit = Long.MAX_VALUE;
    private long startTime;
    private Clustering core;
    private Reader lookup;
    private SearchState lastSample;
    private boolean geometric;

    /**
     * Creates a driver with the given size bounds and mode, with no core
     * strategy.
     */
    RouteBuilder(int minSize, int maxSize, byte mode) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.mode = mode;
    }

    /**
     * Creates a driver with the given core strategy to be consulted first
     * in {@link #update(Graph,NodeMap,SearchState)}.
     */
    RouteBuilder(Clustering core) {
        this.core = core;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public byte getLeafPolicy() {
        return leafPolicy;
    }

    public void setLeafPolicy(byte leafPolicy) {
        this.leafPolicy = leafPolicy;
    }

    public boolean isGeometric() {
        return geometric;
    }

    public void setGeometric(boolean geometric) {
        this.geometric = geometric;
    }

    @Override
    public boolean accept(SearchState s) {
        return core == null || core.accept(s);
    }

    @Override
    public boolean accept(Graph g, NodeMap p, SearchState s) {
        int[] guard = Guard.getGuard();
        boolean clustered;
        if (core != null) {
            clustered = core.accept(g, p, s);
            if (guard == null) {
                clustered = true;
            }
        } else {
            clustered = true;
        }
        // Clustering is skipped when the state allows every size from 1 up to the node count,
        // because no node can then be out of range.
        if (clustered && (s.getDepth() > 1 || s.getCount() < g.nodeCount())) {
            lastSample = s;
            // The size bounds come from the search state: its depth is the minimum and its count
            // is the maximum.
            setMinSize(s.getDepth());
            setMaxSize(s.getCount());
            setLeafPolicy(s.getPolicy());
            setGeometric(s.getPhase() == (byte) LayoutKind.GEOMETRIC.getValue());
            long remaining = s.remainingTime();
            setTimeLimit(remaining);
            // Co-occurrence merging is turned off when less than 1000 ms remain, or when the graph
            // has more than 5000 nodes and more than 5000 edges.
            if (remaining < 1000 || g.nodeCount() > 5000 && g.edgeCount() > 5000) {
                setMode(STATE_OFF);
                if (guard == null) {
                    setMode(STATE_ON);
                }
            } else {
                setMode(STATE_ON);
            }
            refine(g, p);
        }
        // This always returns true, whatever the core stage reported.
        return true;
    }

    @Override
    public String toString() {
        return "UniformClustering{" + "core=" + core + '}';
    }

    /**
     * Queries whether time remains before the driver must stop to honour
     * its time limit. Delegates to the active {@link SearchState} when one
     * has been sampled; otherwise measures elapsed time since
     * {@link #refine(Graph,NodeMap)} began.
     */
    private boolean hasTimeLeft() {
        // A sampled search state takes precedence; the local clock is used only when no state has
        // been seen yet.
        if (lastSample != null) {
            return lastSample.hasTimeLeft();
        } else if (timeLimit == Long.MAX_VALUE) {
            return true;
        } else {
            return (System.currentTimeMillis() - startTime) < timeLimit;
        }
    }

    /**
     * Restructures the contracted hierarchy of {@code graph} so that node
     * degrees lie within {@code [minSize, maxSize]}, then copies the
     * resulting parent weights into the labels held by {@code nodeMap}.
     *
     * @param graph   graph to cluster
     * @param nodeMap per-node labels of the original graph
     */
    void refine(Graph graph, NodeMap nodeMap) {
        startTime = System.currentTimeMillis();
        int[] guard = Guard.getGuard();
        lookup = graph.getProperty(Property.NODE_GROUP);
        WorkingGraph workingGraph = new WorkingGraph(this, graph, nodeMap, leafPolicy);
        Graph contracted = workingGraph.contracted;
        boolean swapped = false;
        // Bounds given in reverse order are swapped for the run and swapped back on every exit
        // below, so callers always read back the values they set.
        if (minSize > maxSize) {
            swapSizes();
            swapped = true;
        }
        // Clustering runs only with at least three contracted nodes, time left, bounds narrower
        // than [0, Integer.MAX_VALUE], and at least one non-isolated node outside them; otherwise
        // the tree is released unchanged.
        if (contracted.nodeCount() >= 3 && hasTimeLeft() && (minSize != 0 || maxSize != Integer.MAX_VALUE) && hasOutOfRange(contracted)) {
            NodeMap weights = Factory.createSourceReadable();
            // Ranks are computed from the root, and nodes are then visited in descending rank
            // order.
            RankBuilder.build(contracted, new NodeList2(workingGraph.getRoot()), weights);
            NodeList2 ordered = new NodeList2(contracted.nodes());
            ordered.sort(new ReverseValueComparator(weights));
            NodeMap coCounts = contracted.newNodeMap();
            // Co-occurrence counts are built only in STATE_ON mode for non-geometric layouts; in
            // every other case coCounts stays empty and merging falls back to degree-based
            // pairing.
            if (mode == STATE_ON && !geometric && hasTimeLeft()) {
                NodeMap candidateMap = contracted.newNodeMap();
                EdgeMap edgeMembers = graph.createEdgeMap();
                buildCandidates(graph, workingGraph, candidateMap, edgeMembers);
                collectEdgeCounts(contracted, coCounts, candidateMap, edgeMembers);
                contracted.releaseNodeMap(candidateMap);
                graph.disposeEdgeMap(edgeMembers);
            }
            Reader reader = graph.getProperty(Property.NODE_MARK);
            // Holds nodes already created, merged or moved in this pass, so each of them is
            // restructured at most once.
            HashSet scratch = new HashSet();
            NodeIterator iterator = ordered.iterator4();
            boolean proceed = false;
            boolean copyPhase;
            while (true) {
                if (iterator.hasNext()) {
                    proceed = hasTimeLeft();
                    if (guard == null) {
                        copyPhase = true;
                        break;
                    }
                    if (proceed) {
                        Node2 current = iterator.node();
                        nodeDone:
                        {
                            if (!scratch.contains(current)) {
                                int degree = current.degree();
                                // Isolated nodes (degree 0) are never merged; only nodes with at
                                // least one child but fewer than minSize children are.
                                if (degree > 0 && degree < minSize) {
                                    NodeList2 children = new NodeList2(current.neighbors());
                                    NodeList2 candidates = new NodeList2();
                                    NodeIterator childIterator = children.iterator4();
                                    while (true) {
                                        int count;
                                        int limit;
                                        if (childIterator.hasNext()) {
                                            Node2 child = childIterator.node();
                                            count = child.degree();
                                            limit = maxSize;
                                            if (guard != null) {
                                                // A child qualifies when it has at most maxSize
                                                // children of its own and carries a fixed label.
                                                if (count <= limit && workingGraph.isActive(child) && !isCompatible(child, workingGraph, reader)) {
                                                    candidates.add(child);
                                                }
                                                childIterator.advance();
                                                if (guard != null) {
                                                    continue;
                                                }
                                                count = candidates.size();
                                                limit = 2;
                                            }
                                        } else {
                                            count = candidates.size();
                                            limit = 2;
                                        }
                                        // At least two candidates are needed before a merge can
                                        // take place.
                                        if (count < limit) {
                                            break nodeDone;
                                        }
                                        // Only the qualifying candidates are passed on, not the
                                        // whole child list.
                                        mergeCandidates(contracted, candidates, workingGraph, coCounts, scratch);
                                        if (guard == null) {
                                            break;
                                        }
                                        break nodeDone;
                                    }
                                }
                                // This is checked again after merging, because merging can raise
                                // the degree above maxSize.
                                if (current.degree() > maxSize) {
                                    splitNode(contracted, current, workingGraph, reader, scratch);
                                }
                            }
                        }
                        iterator.advance();
                        if (guard != null) {
                            continue;
                        }
                    }
                }
                contracted.releaseNodeMap(coCounts);
                // Active nodes left with fewer than two children are collapsed before the labels
                // are copied back.
                mergeLeaves(contracted, workingGraph);
                iterator = graph.nodes();
                copyPhase = false;
                break;
            }
            while (true) {
                if (copyPhase) {
                    if (proceed) {
                        Node2 original = iterator.node();
                        // Original nodes without a label are skipped; the others take the weight
                        // of the parent of their contracted node, and a contracted node with no
                        // parent leaves its label as it is.
                        Label weight = (Label) nodeMap.get(original);
                        if (guard != null) {
                            if (weight != null) {
                                Node2 leaf = workingGraph.requireParent(original);
                                Node2 survivor = workingGraph.parentOf(leaf);
                                if (survivor != null) {
                                    weight.copyFrom(workingGraph.getWeight(survivor));
                                }
                            }
                            iterator.advance();
                            if (guard != null) {
                                copyPhase = false;
                                continue;
                            }
                            workingGraph.release();
                        }
                    } else {
                        workingGraph.release();
                    }
                    if (swapped) {
                        swapSizes();
                    }
                    return;
                }
                proceed = iterator.hasNext();
                copyPhase = true;
            }
        }
        workingGraph.release();
        if (swapped) {
            swapSizes();
        }
    }

    /**
     * For every node with a candidate edge set, counts how often each other
     * node is recorded on one of those edges and stores the result as a
     * {@link ClusterNode} in {@code results}.
     */
    private void collectEdgeCounts(Graph graph, NodeMap results, Reader candidateMap, Reader memberMap) {
        int[] guard = Guard.getGuard();
        NodeIterator iterator = graph.nodes();
        while (iterator.hasNext()) {
            Node2 hub = iterator.next();
            ElementSet pairings = (ElementSet) candidateMap.get(hub);
            NodeIterator cursor;
            hubDone:
            {
                if (pairings != null) {
                    ClusterNode cluster = new ClusterNode(hub);
                    HashSet members = new HashSet();
                    EdgeIterator pairIterator = pairings.newIterator();
                    edgeLoop:
                    while (true) {
                        boolean self = pairIterator.hasNext();
                        memberLoop:
                        while (self) {
                            cursor = ((NodeList2) memberMap.get(pairIterator.currentEdge())).iterator4();
                            if (guard == null) {
                                break hubDone;
                            }
                            NodeIterator members2 = cursor;
                            while (members2.hasNext()) {
                                Node2 member = members2.node();
                                self = hub.equals(member);
                                if (guard == null) {
                                    continue memberLoop;
                                }
                                if (!self) {
                                    if (members.add(member)) {
                                        cluster.members.add(member);
                                    }
                                    NodeMap counts = cluster.counts;
                                    counts.put(member, counts.readInt(member) + 1);
                                }
                                members2.advance();
                                if (guard == null) {
                                    break;
                                }
                            }
                            pairIterator.advance();
                            if (guard == null) {
                                break;
                            }
                            continue edgeLoop;
                        }
                        results.put(hub, cluster);
                        break;
                    }
                }
                cursor = iterator;
            }
            cursor.advance();
            if (guard == null) {
                break;
            }
        }
    }

    /**
     * Splits an oversized node by moving its edges onto groups of fresh
     * child nodes, so that the resulting degrees stay near
     * {@code [minSize, maxSize]}.
     */
    private void splitNode(Graph graph, Node2 target, WorkingGraph workingGraph, Reader reader, HashSet scratch) {
        int degree = workingGraph.getDegree(target);
        int[] guard = Guard.getGuard();
        // Target fan-out is the midpoint of the bounds. For example, minSize 4 and maxSize 10 give
        // 7.
        int target_degree = (int) ((maxSize + minSize) * 0.5);
        // For example, a degree of 30 gives n = 30 / 7 = 4.
        int n = degree / target_degree;
        // number of groups attached directly to the target
        int min;
        chooseCount:
        {
            // With n = 4 inside [4, 10], min becomes 7, so seven groups hang directly under the
            // target.
            if (n >= minSize && n <= maxSize) {
                min = target_degree;
                if (guard != null) {
                    break chooseCount;
                }
            }
            if (n < minSize) {
                min = minSize;
                if (guard == null) {
                    min = maxSize;
                }
            } else {
                min = maxSize;
            }
        }
        // number of edges per group
        int max = Math.max(degree / min, minSize);
        // If the groups would still reach maxSize edges, one fewer direct group is used and each
        // group is capped at maxSize - 1, with both values kept at 1 or more.
        if (degree / min >= maxSize) {
            min = Math.max(min - 1, 1);
            max = Math.max(maxSize - 1, 1);
        }
        int edgeCount = 0;
        Node2 group = null;
        Label weight = workingGraph.getWeight(target);
        ElementSet movable;
        collect:
        {
            // When a mark reader exists, only edges to fixed-label nodes or unmarked nodes are
            // moved; all other edges stay on the target.
            if (reader != null) {
                movable = new ElementSet();
                EdgeIterator edges = target.outEdges(null);
                while (edges.hasNext()) {
                    Edge incidentEdge = edges.currentEdge();
                    Node2 neighbour = incidentEdge.target();
                    if (guard == null) {
                        break collect;
                    }
                    if (workingGraph.isActive(neighbour) || !isCompatible(neighbour, workingGraph, reader)) {
                        movable.add(incidentEdge);
                    }
                    edges.advance();
                    if (guard == null) {
                        break;
                    }
                }
                if (guard != null) {
                    break collect;
                }
            }
            // Without a reader, every incident edge of the target is moved. The set is copied
            // first because edges are removed while it is iterated.
            movable = new ElementSet(target.outEdges(null));
        }
        NodeList2 open = new NodeList2();
        NodeList2 pending = new NodeList2();
        Node2 attach = null;
        EdgeIterator edgeIterator = movable.newIterator();
        Object value;
        while (true) {
            if (edgeIterator.hasNext()) {
                Edge el = edgeIterator.currentEdge();
                Node2 old = el.target();
                value = group;
                if (guard == null) {
                    break;
                }
                // A new group is started with the first edge and after every max edges.
                if (value == null || edgeCount % max == 0) {
                    group = graph.newNode();
                    attached:
                    {
                        // The first min groups hang under the target. Later groups hang under an
                        // existing group, polled from the open list, so the split can form more
                        // than one level.
                        if (edgeCount < max * min) {
                            graph.connect(target, group);
                            // New groups get a fixed label derived from their parent's weight,
                            // which also flags them as active.
                            workingGraph.setWeight(group, new Label(weight, true));
                            open.add(group);
                            if (edgeCount != 0) {
                                break attached;
                            }
                            attach = group;
                            if (guard != null) {
                                break attached;
                            }
                        }
                        chooseAttach:
                        {
                            if (attach == null) {
                                if (open.size() > 0) {
                                    attach = open.head2();
                                    if (guard != null) {
                                        break chooseAttach;
                                    }
                                }
                                open.addAll(pending);
                                pending = new NodeList2();
                                attach = open.head2();
                            }
                        }
                        pending.add(group);
                        weight = workingGraph.getWeight(attach);
                        graph.connect(attach, group);
                        workingGraph.setWeight(group, new Label(weight, true));
                    }
                    workingGraph.active.add(group);
                    scratch.add(group);
                }
                graph.removeEdge(el);
                graph.connect(group, old);
                // Each moved node takes over the weight of its new group.
                copyLabel(old, group, workingGraph);
                if (leafPolicy == (byte) ClusterOption.SEPARATE_AT_LEAVES.getValue() && lookup != null && !workingGraph.isActive(old)) {
                    Object label = workingGraph.getLabel(old);
                    if (label != null) {
                        workingGraph.setValue(group, label);
                    }
                }
                rotate:
                {
                    if (edgeCount >= max * min) {
                        // After the direct groups are full, the attach point moves on once it
                        // holds maxSize children; when the open list runs dry, the pending groups
                        // are used next.
                        if (attach.degree() == maxSize && !attach.equals(group) && open.size() > 0) {
                            attach = open.head2();
                            if (guard != null) {
                                break rotate;
                            }
                        }
                        if (open.size() == 0) {
                            open = pending;
                        }
                    }
                }
                scratch.add(old);
                edgeCount++;
                edgeIterator.advance();
                if (guard != null) {
                    continue;
                }
            }
            if (leafPolicy != (byte) ClusterOption.SEPARATE_AT_LEAVES.getValue() || lookup == null) {
                return;
            }
            // Under SEPARATE_AT_LEAVES the target's group value is recomputed from its remaining
            // children that carry a non-fixed label.
            value = workingGraph.getValue(target);
            break;
        }
        if (value != null) {
            workingGraph.setValue(target, (Object) null);
            NodeIterator nodeIterator = target.neighbors();
            do {
                if (!nodeIterator.hasNext()) {
                    return;
                }
                Node2 child = nodeIterator.node();
                if (!workingGraph.isActive(child)) {
                    Object label = workingGraph.getLabel(child);
                    if (label != null) {
                        workingGraph.setValue(target, label);
                        if (guard != null) {
                            return;
                        }
                    }
                }
                nodeIterator.advance();
            } while (guard != null);
        }
    }

    /**
     * Merges pairs of candidate nodes until no further merge is possible.
     * Pairs are chosen greedily by degree, or, in {@link #STATE_ON} mode
     * while time remains, by their co-occurrence counts.
     */
    private void mergeCandidates(Graph graph, NodeList2 candidates, WorkingGraph workingGraph, NodeMap coCounts, HashSet scratch) {
        int[] guard = Guard.getGuard();
        // Sorting by ascending degree lets mergeList pair the smallest candidate with the largest
        // that still fits.
        if (candidates.size() > 2 && !geometric) {
            candidates.sort(new DegreeComparator());
        }
        boolean done = false;
        // Greedy merging is used for geometric layouts, outside STATE_ON mode, or when time has
        // run out; it is re-evaluated after each round.
        boolean greedy = !(!geometric && mode == STATE_ON && hasTimeLeft());
        while (!done && candidates.size() > 1) {
            if (candidates.size() == 2) {
                done = mergePair(graph, candidates.first(), (Node2) candidates.head().getPrev().getValue(), candidates, workingGraph, scratch);
                if (guard != null) {
                    continue;
                }
            }
            if (greedy) {
                done = mergeList(graph, candidates, workingGraph, scratch);
                if (guard != null) {
                    continue;
                }
            }
            if (mode != STATE_ON) {
                continue;
            }
            // If the smallest candidate is below minSize, it is merged first with its best
            // co-occurring partner; otherwise the globally best pair is searched.
            Node2 leaf = candidates.first().degree() < minSize ? candidates.first() : null;
            merged:
            {
                if (leaf != null) {
                    done = mergeWithBest(graph, leaf, candidates, coCounts, workingGraph, scratch);
                    if (guard != null) {
                        break merged;
                    }
                }
                ClusterNode[] clusters = new ClusterNode[candidates.size()];
                int cIdx = 0;
                NodeIterator iterator = candidates.iterator4();
                while (true) {
                    if (iterator.hasNext()) {
                        clusters[cIdx] = (ClusterNode) coCounts.get(iterator.node());
                        iterator.advance();
                        cIdx++;
                        if (guard == null) {
                            break;
                        }
                        continue;
                    }
                    NodeList2 pair = findBestPair(clusters, workingGraph, new HashSet(candidates));
                    // done is set when no pair qualifies or the chosen pair cannot merge, which
                    // ends the loop.
                    done = pair.size() == 0 || mergePair(graph, pair.first(), (Node2) pair.head().getPrev().getValue(), candidates, workingGraph, scratch);
                    break;
                }
            }
            greedy = !hasTimeLeft();
            if (guard == null) {
                break;
            }
        }
    }

    /**
     * Pairs the first node of the list with the last node, moving towards
     * the front, until the combined degree fits into the parent, and merges
     * that pair.
     *
     * @return true if no pair was merged; false otherwise
     */
    private boolean mergeList(Graph graph, NodeList2 list, WorkingGraph workingGraph, HashSet scratch) {
        Node2[] array = list.toNodeArray();
        int[] guard = Guard.getGuard();
        Node2 parent = workingGraph.parentOf(array[0]);
        int min = 0;
        int max = array.length - 1;
        int total;
        while (min < max) {
            Node2 lowDNode = array[min];
            Node2 highDNode = array[max];
            // After the merge the parent loses the two merged nodes and gains all of their
            // children. For example, degrees 3 and 2 under a parent of degree 5 give 3 + 2 + (5 -
            // 2) = 8.
            total = workingGraph.getDegree(lowDNode) + workingGraph.getDegree(highDNode) + (workingGraph.getDegree(parent) - 2);
            if (guard == null) {
                return (total & 1) != 0;
            }
            // Only the low end stays fixed: the high end walks towards it until a pair fits within
            // maxSize.
            if (total <= maxSize) {
                return mergePair(graph, lowDNode, highDNode, list, workingGraph, scratch);
            }
            max--;
            if (guard == null) {
                break;
            }
        }
        // Reaching this point means no pair fitted, which the callers treat as done.
        return true;
    }

    /**
     * Sorts the candidates so that the given node comes first, followed by
     * decreasing co-occurrence count, and merges them greedily.
     *
     * @param graph      the working graph
     * @param node       the node to put first
     * @param candidates the candidates to merge
     */
    private boolean mergeWithBest(Graph graph, Node2 node, NodeList2 candidates, NodeMap coCounts, WorkingGraph workingGraph, HashSet scratch) {
        NodeMap map = Factory.createSourceReadable();
        int[] guard = Guard.getGuard();
        NodeIterator iterator = candidates.iterator4();
        while (true) {
            if (iterator.hasNext()) {
                Node2 candidate = iterator.node();
                ClusterNode cluster = (ClusterNode) coCounts.get(node);
                if (guard == null) {
                    break;
                }
                if (cluster != null) {
                    // The weight of each candidate is its entry in the count map of the given node.
                    map.put(candidate, cluster.counts.readInt(candidate));
                }
                iterator.advance();
                if (guard != null) {
                    continue;
                }
            }
            candidates.sort(new PriorityComparator(node, map));
            break;
        }
        return mergeList(graph, candidates, workingGraph, scratch);
    }

    /**
     * The return value is inverted: false means the pair was merged, true means nothing changed
     * and merging should stop.
     */
    private boolean mergePair(Graph graph, Node2 inactive, Node2 leaf, NodeList2 list, WorkingGraph workingGraph, HashSet scratch) {
        // Both nodes are dissolved into their parent: their children move up, and the two nodes
        // are removed from the list and from the graph.
        if (canMerge(inactive, leaf, workingGraph)) {
            relink(graph, inactive, workingGraph);
            relink(graph, leaf, workingGraph);
            list.remove(inactive);
            list.remove(leaf);
            scratch.add(inactive);
            scratch.add(leaf);
            graph.removeNode(inactive);
            graph.removeNode(leaf);
            return false;
        }
        return true;
    }

    /**
     * Tests whether the original node behind the given contracted node is
     * flagged by {@code reader}.
     */
    private boolean isCompatible(Node2 child, WorkingGraph workingGraph, Reader reader) {
        if (reader == null) {
            return false;
        }
        Node2 original = workingGraph.ancestorOf(child);
        return original != null && reader.readBoolean(original);
    }

    /**
     * Swaps the minimum and maximum cluster sizes.
     */
    private void swapSizes() {
        int swap = minSize;
        minSize = maxSize;
        maxSize = swap;
    }

    /**
     * Determines whether two nodes can be merged without their parent
     * exceeding the maximum cluster size.
     *
     * @param child        the first merge candidate
     * @param otherChild   the second merge candidate
     * @param workingGraph the working graph
     */
    private boolean canMerge(Node2 child, Node2 otherChild, WorkingGraph workingGraph) {
        Node2 parent = workingGraph.parentOf(child);
        // The bound uses child's parent only, so both nodes are expected to share that parent.
        // This is the same degree formula as in mergeList.
        final boolean withinThreshold = workingGraph.getDegree(child) + workingGraph.getDegree(otherChild) + (workingGraph.getDegree(parent) - 2) <= maxSize;
        return withinThreshold && labelsCompatible(child, otherChild, workingGraph);
    }

    /**
     * Tests whether any node in the given graph has degree outside the
     * {@code [minSize, maxSize]} range. Isolated nodes are ignored.
     */
    private boolean hasOutOfRange(Graph graph) {
        int[] guard = Guard.getGuard();
        NodeIterator nodes = graph.nodes();
        int degree;
        while (nodes.hasNext()) {
            int current = nodes.node().degree();
            degree = current;
            if (guard == null) {
                return (degree & 1) != 0;
            }
            // Nodes of degree 0 never count as out of range.
            if (degree != 0 && (current > maxSize || current < minSize)) {
                return true;
            }
            nodes.advance();
            if (guard == null) {
                break;
            }
        }
        return false;
    }

    /**
     * Copies the weight of {@code parent} into the weight of {@code leaf},
     * if the leaf has one.
     *
     * @param leaf         the node whose weight is updated
     * @param parent       the node whose weight is copied
     * @param workingGraph the working graph
     */
    private void copyLabel(Node2 leaf, Node2 parent, WorkingGraph workingGraph) {
        Label tmp = workingGraph.getWeight(leaf);
        // Leaves without a weight are left untouched.
        if (tmp == null) return;
        tmp.copyFrom(workingGraph.getWeight(parent));
    }

    /**
     * Tests whether the group values of two nodes allow them to be merged
     * under the separate-at-leaves policy.
     *
     * @param child1       the first node
     * @param child2       the second node
     * @param workingGraph the working graph
     */
    private boolean labelsCompatible(Node2 child1, Node2 child2, WorkingGraph workingGraph) {
        int[] guard = Guard.getGuard();
        if (leafPolicy == (byte) ClusterOption.SEPARATE_AT_LEAVES.getValue() && lookup != null) {
            Object oneLabel = workingGraph.getLabel(child1);
            Object oneValue = workingGraph.getValue(child1);
            Object oneData;
            firstResolved:
            {
                // If only one of label and value is present, that one is used. If both are present
                // they must be equal, or the pair is rejected.
                if (oneLabel == null || oneValue == null) {
                    oneData = oneLabel == null ? oneValue : oneLabel;
                    if (guard != null) {
                        break firstResolved;
                    }
                }
                if (!oneValue.equals(oneLabel)) {
                    return false;
                }
                oneData = oneLabel;
                if (guard == null) {
                    return false;
                }
            }
            Object otherLabel = workingGraph.getLabel(child2);
            Object otherValue = workingGraph.getValue(child2);
            Object otherData;
            secondResolved:
            {
                if (otherLabel == null || otherValue == null) {
                    otherData = otherLabel == null ? otherValue : otherLabel;
                    if (guard != null) {
                        break secondResolved;
                    }
                }
                if (!otherValue.equals(otherLabel)) {
                    return false;
                }
                otherData = otherLabel;
                if (guard == null) {
                    return false;
                }
            }
            // Two nodes without data always merge. Two nodes with different data never do.
            // Otherwise the merge is allowed when the parent has no value or matches one of them.
            if (oneData == null && otherData == null) {
                return true;
            }
            if (oneData != null && otherData != null && !oneData.equals(otherData)) {
                return false;
            }
            Object parentData = workingGraph.getValue(workingGraph.parentOf(child1));
            return parentData == null || oneData != null && oneData.equals(parentData) || otherData != null && otherData.equals(parentData);
        }
        return true;
    }

    /**
     * Removes active nodes with fewer than two children, moving a single
     * child up to the parent.
     */
    private void mergeLeaves(Graph graph, WorkingGraph workingGraph) {
        int[] guard = Guard.getGuard();
        NodeIterator iterator = workingGraph.active.iterator4();
        while (iterator.hasNext()) {
            Node2 leaf = iterator.node();
            // Degree-0 active nodes are removed outright. Degree-1 nodes are bypassed by moving
            // their only child to the grandparent.
            if (leaf.degree() < 2) {
                boolean mergeLeaf = true;
                // Under SEPARATE_AT_LEAVES a leaf is kept when its value conflicts with its
                // parent's value.
                if (leafPolicy == (byte) ClusterOption.SEPARATE_AT_LEAVES.getValue()) {
                    Node2 parent = workingGraph.parentOf(leaf);
                    Object start = parent == null ? null : workingGraph.getValue(parent);
                    if (start != null) {
                        Object end = workingGraph.getValue(leaf);
                        mergeLeaf = (end == null) || (start.equals(end));
                    }
                }
                if (mergeLeaf) {
                    if (leaf.degree() == 1) {
                        Node2 lf = leaf.neighbors().next();
                        Node2 fp = workingGraph.parentOf(leaf);
                        if (fp != null) {
                            graph.changeEdge(leaf.findEntry(lf), fp, lf);
                            copyLabel(lf, fp, workingGraph);
                            if (leafPolicy == (byte) ClusterOption.SEPARATE_AT_LEAVES.getValue()
                                    && workingGraph.getValue(fp) == null && workingGraph.getValue(leaf) != null) {
                                workingGraph.setValue(fp, workingGraph.getValue(leaf));
                            }
                        }
                    }
                    graph.removeNode(leaf);
                }
            }
            iterator.advance();
            if (guard == null) {
                break;
            }
        }
    }

    /**
     * Moves all children of {@code item} to its parent and updates the
     * parent's group value.
     */
    private void relink(Graph graph, Node2 item, WorkingGraph workingGraph) {
        Node2 parent = workingGraph.parentOf(item);
        int[] guard = Guard.getGuard();
        // The edges are copied before iteration, because moveEdge changes item's incident edges.
        EdgeIterator iterator = new ElementSet(item.outEdges(null)).newIterator();
        while (true) {
            if (iterator.hasNext()) {
                Edge edge = iterator.currentEdge();
                Node2 node2 = edge.target();
                graph.changeEdge(edge, parent, node2);
                copyLabel(node2, parent, workingGraph);
                iterator.advance();
                if (guard == null) {
                    break;
                }
                continue;
            }
            // The parent's value is cleared and then set again from its children that carry a
            // non-fixed label; when several carry one, the last child visited wins.
            workingGraph.setValue(parent, (Object) null);
            break;
        }
        NodeIterator nodeIterator = parent.neighbors();
        boolean flag;
        while (true) {
            if (nodeIterator.hasNext()) {
                Node2 node = nodeIterator.node();
                flag = workingGraph.isActive(node);
                if (guard == null) {
                    break;
                }
                if (!flag) {
                    Object label = workingGraph.getLabel(node);
                    if (label != null) {
                        workingGraph.setValue(parent, label);
                    }
                }
                nodeIterator.advance();
                if (guard != null) {
                    continue;
                }
            }
            flag = workingGraph.getWeight(item).flag;
            break;
        }
        // An item with a fixed weight leaves the active list, because it is about to be removed
        // from the graph.
        if (flag) {
            workingGraph.active.remove(item);
        }
    }

    /**
     * Finds the mergeable pair of candidates with the highest co-occurrence
     * count.
     *
     * @param clusters     the co-occurrence data of the candidates
     * @param workingGraph the working graph
     * @param candidates   the candidate nodes
     * @return an empty list, or the best two nodes
     */
    private NodeList2 findBestPair(ClusterNode[] clusters, WorkingGraph workingGraph, HashSet candidates) {
        NodeList2 result = new NodeList2();
        int[] guard = Guard.getGuard();
        Node2 first = null;
        Node2 second = null;
        int max = Integer.MIN_VALUE;
        int index = 0;
        while (true) {
            int state = index;
            search:
            while (true) {
                if (state < clusters.length) {
                    ClusterNode cn = clusters[index];
                    if (guard == null) {
                        return result;
                    }
                    if (cn != null) {
                        Node2 nd = cn.node;
                        NodeIterator memberIterator = cn.members.iterator4();
                        do {
                            if (!memberIterator.hasNext()) {
                                break;
                            }
                            Node2 cur = memberIterator.node();
                            // Only members that are themselves candidates of the current merge are
                            // considered.
                            state = candidates.contains(cur) ? 1 : 0;
                            if (guard == null) {
                                continue search;
                            }
                            if (state != 0) {
                                int count = cn.counts.readInt(cur);
                                // The strict comparison keeps the first pair found when counts
                                // tie. Pairs that fail canMerge are skipped even if their count is
                                // higher.
                                if (max < count && canMerge(nd, cur, workingGraph)) {
                                    max = Math.max(max, count);
                                    first = nd;
                                    second = cur;
                                }
                            }
                            memberIterator.advance();
                        } while (guard != null);
                    }
                    index++;
                    if (guard != null) {
                        break;
                    }
                }
                if (first != null && second != null) {
                    result.add(first);
                    result.add(second);
                }
                return result;
            }
        }
    }

    /**
     * For every edge of {@code graph}, records the edge at each contracted
     * ancestor of its endpoints below their lowest common ancestor, and
     * records those ancestors per edge.
     */
    private static void buildCandidates(Graph graph, WorkingGraph workingGraph, NodeMap candidateMap, EdgeMap memberMap) {
        Graph tree = workingGraph.contracted;
        int[] guard = Guard.getGuard();
        NodeMap seenEdges = tree.newNodeMap();
        NodeIterator iterator = tree.nodes();
        while (iterator.hasNext()) {
            Node2 treeNode = iterator.node();
            if (candidateMap.get(treeNode) == null) {
                candidateMap.put(treeNode, new ElementSet());
                seenEdges.put(treeNode, new HashSet());
            }
            iterator.advance();
            if (guard == null) {
                break;
            }
        }
        EdgeIterator edges = graph.edges();
        while (true) {
            if (edges.hasNext()) {
                memberMap.put(edges.currentEdge(), new NodeList2());
                edges.advance();
                if (guard == null) {
                    break;
                }
                continue;
            }
            edges = graph.edges();
            break;
        }
        while (edges.hasNext()) {
            Edge edge = edges.currentEdge();
            // Throws IllegalStateException if an edge endpoint has no contracted node.
            Node2 sourceLeaf = workingGraph.requireParent(edge.source());
            Node2 targetLeaf = workingGraph.requireParent(edge.target());
            Node2 treeSource = workingGraph.parentOf(sourceLeaf);
            Node2 treeTarget = workingGraph.parentOf(targetLeaf);
            if (guard == null) {
                return;
            }
            // Edges whose endpoints' contracted nodes have no parent, meaning one of them is the
            // root, are not recorded.
            if (treeSource != null && treeTarget != null) {
                Node2 lca = workingGraph.commonAncestor(treeSource, treeTarget);
                recordEdge(edge, workingGraph.membersOf(treeSource), lca, candidateMap, seenEdges, memberMap);
                // For an edge inside a single subtree the path is walked only once, so it is not
                // recorded twice.
                if (!treeSource.equals(treeTarget)) {
                    recordEdge(edge, workingGraph.membersOf(treeTarget), lca, candidateMap, seenEdges, memberMap);
                }
            }
            edges.advance();
            if (guard == null) {
                break;
            }
        }
        tree.releaseNodeMap(seenEdges);
    }

    /**
     * Records the edge at every node of the given path up to, but
     * excluding, the given ancestor.
     */
    private static void recordEdge(Edge edge, NodeList2 list, Node2 ancestor, NodeMap candidateMap, NodeMap seenEdges, EdgeMap memberMap) {
        int[] guard = Guard.getGuard();
        NodeIterator iterator = list.iterator4();
        while (iterator.hasNext()) {
            Node2 start = iterator.node();
            // The path runs from the node towards the root, so stopping at the ancestor records
            // only the nodes below it. The ancestor is assumed to lie on the path; otherwise the
            // root is recorded too.
            if (start.equals(ancestor)) {
                break;
            }
            // seenEdges keeps each candidate set free of duplicates. memberMap, by contrast,
            // receives every path node.
            if (((HashSet) seenEdges.get(start)).add(edge)) {
                ((ElementSet) candidateMap.get(start)).add(edge);
            }
            ((NodeList2) memberMap.get(edge)).add(start);
            iterator.advance();
            if (guard == null) {
                break;
            }
        }
    }

    /**
     * Co-occurrence data of a node: the nodes sharing an edge record with
     * it and how often they do.
     */
    private static class ClusterNode {

        Node2 node;
        NodeList2 members;
        NodeMap counts;

        /**
         * Creates a new instance.
         *
         * @param subConstituent the node the data belongs to
         */
        public ClusterNode(Node2 subConstituent) {
            node = subConstituent;
            members = new NodeList2();
            counts = Factory.createSourceReadable();
        }
    }

    /**
     * Orders nodes by ascending degree.
     */
    private static class DegreeComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            int deg_a = ((Node2) o1).degree();
            int deg_b = ((Node2) o2).degree();
            return Sorting.compareInts(deg_a, deg_b);
        }
    }

    /**
     * Compares items against weights in reverse order.
     */
    private static class ReverseValueComparator implements Comparator<Object> {

        /**
         * The weight of items.
         */
        private final NodeMap weights;

        /**
         * Creates a new comparator for the given weights.
         *
         * @param map the weights to compare
         */
        ReverseValueComparator(NodeMap map) {
            weights = map;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Negated, so larger counts sort first.
            int diff = Sorting.compareInts(weights.readInt(o1), weights.readInt(o2));
            return -diff;
        }
    }

    /**
     * Comparator that puts a particular node first and orders the rest by
     * descending weight.
     */
    static class PriorityComparator implements Comparator<Object> {

        /**
         * The node to prioritize.
         */
        private Node2 target;
        /**
         * The weight of the nodes.
         */
        private NodeMap weightMap;

        /**
         * Creates a new instance.
         *
         * @param target    the node to prioritize
         * @param weightMap map of node weights
         */
        public PriorityComparator(Node2 target, NodeMap weightMap) {
            this.target = target;
            this.weightMap = weightMap;
        }

        /**
         * Compares two nodes. If either is the target, that one comes first.
         *
         * @param o1 one node to compare
         * @param o2 the other node to compare
         * @return the reversed comparison of the weights
         */
        @Override
        public int compare(Object o1, Object o2) {
            int w1, w2;
            Node2 first = (Node2) o1;
            Node2 second = (Node2) o2;
            // The target always sorts first; the rest follow by descending count, where nodes
            // missing from the map count as their default.
            if (first.equals(target)) {
                return -1;
            } else if (second.equals(target)) {
                return 1;
            }
            w1 = weightMap.readInt(first);
            w2 = weightMap.readInt(second);
            return -Sorting.compareInts(w1, w2);
        }
    }

    /**
     * Tree built from the labels of the original nodes, together with the
     * data associated with its nodes.
     */
    private static class WorkingGraph {

        /**
         * The original graph.
         */
        private final Graph graph;
        /**
         * The tree whose nodes are merged, split or removed.
         */
        final Graph contracted;
        /**
         * Contracted node of each original node.
         */
        private final NodeMap parents;
        /**
         * Path to the root of each contracted node.
         */
        private final NodeMap ancestors;
        /**
         * Label of each contracted node.
         */
        private final NodeMap values;
        /**
         * Contracted node of each label.
         */
        private final HashMap weightToNode;
        /**
         * Original node of each contracted node.
         */
        private final NodeMap members;
        /**
         * Group value read from the lookup for each contracted node.
         */
        private final NodeMap labels;
        /**
         * Group value assigned to each contracted node during clustering.
         */
        private final NodeMap nodeValues;
        /**
         * Whether the label of a contracted node is fixed.
         */
        private final NodeMap activeFlags;
        /**
         * Leaf policy.
         */
        private final byte policy;
        /**
         * Label of each original node.
         */
        private final NodeMap weights;
        /**
         * Contracted nodes with a fixed label.
         */
        final NodeList2 active;
        /**
         * The root of the tree.
         */
        private Node2 root;
        /**
         * The enclosing builder.
         */
        private final RouteBuilder owner;

        /**
         * Creates a new instance with the given graph.
         */
        WorkingGraph(RouteBuilder owner, Graph graph, Reader reader, byte policy) {
            this.owner = owner;
            this.graph = graph;
            parents = graph.newNodeMap();
            weights = graph.newNodeMap();
            contracted = new Graph();
            members = contracted.newNodeMap();
            active = new NodeList2();
            values = contracted.newNodeMap();
            weightToNode = new HashMap();
            ancestors = contracted.newNodeMap();
            this.policy = policy;
            labels = contracted.newNodeMap();
            nodeValues = contracted.newNodeMap();
            activeFlags = contracted.newNodeMap();
            initialise(graph, reader);
        }

        private void initialise(Graph graph, Reader reader) {
            int[] guard = Guard.getGuard();
            // An empty graph leaves root null.
            if (graph.nodeCount() == 0) return;
            // An artificial top node with a fixed, parentless label collects every label chain
            // that has no parent.
            Node2 top = contracted.newNode();
            Label rootWeight = new Label(null, true);
            values.put(top, rootWeight);
            activeFlags.put(top, true);
            active.add(top);
            NodeIterator nodeIterator = graph.nodes();
            while (nodeIterator.hasNext()) {
                Node2 input = nodeIterator.node();
                Label temp = (Label) reader.get(input);
                weights.put(input, temp);
                Node2 output = contracted.newNode();
                parents.put(input, output);
                members.put(output, input);
                if (temp.flag) {
                    active.add(output);
                    activeFlags.put(output, true);
                }
                // Labels are shared across original nodes; each label maps to the contracted node
                // created last for it.
                weightToNode.put(temp, output);
                values.put(output, temp);
                nodeIterator.advance();
                if (guard == null) {
                    break;
                }
            }
            HashSet seen = new HashSet();
            NodeIterator iterator = graph.nodes();
            while (true) {
                boolean more = iterator.hasNext();
                nextNode:
                while (true) {
                    int result;
                    finish:
                    {
                        if (more) {
                            Node2 input = iterator.next();
                            Label weight = (Label) reader.get(input);
                            nodeDone:
                            {
                                // Each label is processed only once; later original nodes with the
                                // same label add no edges.
                                result = seen.add(weight) ? 1 : 0;
                                if (guard == null) {
                                    break finish;
                                }
                                if (result == 0) {
                                    break nodeDone;
                                }
                                Node2 child = (Node2) parents.get(input);
                                if (weight == null) {
                                    contracted.connect(top, child);
                                    if (guard != null) {
                                        break nodeDone;
                                    }
                                }
                                Label parentWeight = weight.getParent();
                                if (parentWeight == null) {
                                    contracted.connect(top, child);
                                    if (guard != null) {
                                        break nodeDone;
                                    }
                                }
                                // walk up the label chain, creating container nodes
                                while (true) {
                                    if (parentWeight == null) {
                                        break nodeDone;
                                    }
                                    // Once a parent label has been seen, its container already
                                    // exists, so the chain is hooked onto it and the walk stops.
                                    more = seen.add(parentWeight);
                                    if (guard == null) {
                                        continue nextNode;
                                    }
                                    if (!more) {
                                        Node2 existing = (Node2) weightToNode.get(parentWeight);
                                        contracted.connect(existing, child);
                                        if (guard != null) {
                                            break nodeDone;
                                        }
                                    }
                                    Node2 container = (Node2) weightToNode.get(parentWeight);
                                    // A container is created only if none exists for this label or
                                    // the existing node is gone from the tree.
                                    if (container == null || !contracted.contains(container)) {
                                        container = contracted.newNode();
                                        if (parentWeight.flag) {
                                            active.add(container);
                                            activeFlags.put(container, true);
                                        }
                                        weightToNode.put(parentWeight, container);
                                        values.put(container, parentWeight);
                                    }
                                    contracted.connect(container, child);
                                    parentWeight = parentWeight.getParent();
                                    child = container;
                                    // The end of the chain is attached to the top node.
                                    if (parentWeight == null) {
                                        contracted.connect(top, child);
                                    }
                                    if (guard == null) {
                                        break nodeDone;
                                    }
                                }
                            }
                            iterator.advance();
                            if (guard != null) {
                                break;
                            }
                        }
                        result = top.degree();
                    }
                    // A top node with a single child is redundant, so that child becomes the root.
                    if (result == 1) {
                        Node2 oldRoot = top;
                        top = top.firstOutEdge().target();
                        contracted.removeNode(oldRoot);
                        active.remove(oldRoot);
                    }
                    root = top;
                    NodeIterator nodes = contracted.nodes();
                    while (nodes.hasNext()) {
                        Node2 node = nodes.node();
                        // Paths to the root are computed once, after the tree is built. Later
                        // merges and splits do not update them.
                        ancestors.put(node, pathTo(node));
                        nodes.advance();
                        if (guard == null) {
                            return;
                        }
                    }
                    // Group values from the lookup are needed only for SEPARATE_AT_LEAVES with a
                    // lookup property present.
                    if (policy != (byte) ClusterOption.SEPARATE_AT_LEAVES.getValue() || owner.lookup == null) {
                        return;
                    }
                    NodeList2 queue = new NodeList2(top);
                    NodeList2 order = new NodeList2();
                    traversal:
                    while (true) {
                        if (!queue.isEmpty()) {
                            Node2 current = queue.head2();
                            order.addLast(current);
                            if (guard == null) {
                                break;
                            }
                            Node2 source = current;
                            descend:
                            while (true) {
                                EdgeIterator edges = source.outEdges(null);
                                while (true) {
                                    if (edges.hasNext()) {
                                        Node2 child = edges.currentEdge().target();
                                        queue.addLast(child);
                                        Node2 original = (Node2) members.get(child);
                                        source = original;
                                        if (guard == null) {
                                            break;
                                        }
                                        if (source != null) {
                                            setLabel(child, owner.lookup.get(original));
                                        }
                                        edges.advance();
                                        if (guard != null) {
                                            continue;
                                        }
                                    }
                                    if (guard == null) {
                                        break descend;
                                    }
                                    continue traversal;
                                }
                            }
                        }
                        NodeIterator orderIterator = order.iterator4();
                        scan:
                        while (true) {
                            boolean flag = orderIterator.hasNext();
                            while (flag) {
                                Node2 node = orderIterator.node();
                                EdgeIterator edges = node.outEdges(null);
                                while (true) {
                                    childDone:
                                    {
                                        if (edges.hasNext()) {
                                            Node2 child = edges.currentEdge().target();
                                            // A node takes a group value from its children that
                                            // carry a non-fixed label, visited in breadth-first
                                            // order from the root.
                                            flag = ((Label) values.get(child)).flag;
                                            if (guard != null) {
                                                if (!flag) {
                                                    Object label = labels.get(child);
                                                    if (label != null) {
                                                        setValue(node, label);
                                                        if (guard != null) {
                                                            break childDone;
                                                        }
                                                    }
                                                }
                                                edges.advance();
                                                if (guard == null) {
                                                    break childDone;
                                                }
                                                continue;
                                            }
                                            break;
                                        }
                                    }
                                    orderIterator.advance();
                                    if (guard == null) {
                                        break traversal;
                                    }
                                    continue scan;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    return;
                }
            }
        }

        int getDegree(Node2 node) {
            return node.degree();
        }

        /**
         * Retrieves the group value read from the lookup for the given node.
         *
         * @param node the node to query
         * @return the group value of the node
         */
        public Object getLabel(Node2 node) {
            return labels.get(node);
        }

        /**
         * Stores the group value read from the lookup for the given node.
         *
         * @param node  the node to update
         * @param label the group value of the node
         */
        public void setLabel(Node2 node, Object label) {
            labels.put(node, label);
        }

        /**
         * Retrieves the group value assigned to the given node.
         *
         * @param node the node to query
         * @return the assigned group value
         */
        public Object getValue(Node2 node) {
            return nodeValues.get(node);
        }

        /**
         * Stores the group value assigned to the given node.
         *
         * @param node  the node to update
         * @param label the assigned group value
         */
        public void setValue(Node2 node, Object label) {
            nodeValues.put(node, label);
        }

        /**
         * Returns the root node.
         *
         * @return root of the tree
         */
        public Node2 getRoot() {
            return root;
        }

        /**
         * Tests whether the given node carries a fixed label.
         *
         * @param node the node to test
         * @return true if the label of the node is fixed; false otherwise
         */
        public boolean isActive(Node2 node) {
            return activeFlags.readBoolean(node);
        }

        /**
         * Returns the lowest common ancestor of the two nodes, or null if
         * there is none.
         */
        final Node2 commonAncestor(Node2 one, Node2 two) {
            // Both lists run from the node up to the root. A path of length 1 means that node is
            // the root, which is then returned.
            Node2 common = null;
            NodeList2 membersOne = membersOf(one);
            NodeList2 membersTwo = membersOf(two);
            if (membersOne.size() == 1) {
                common = membersOne.first();
            } else {
                if (membersTwo.size() != 1) {
                    HashSet minSet = new HashSet(membersTwo);
                    NodeIterator iterator = membersOne.iterator4();
                    while (iterator.hasNext()) {
                        Node2 candidate = iterator.node();
                        // The first node of the first path that also lies on the second path is
                        // the lowest shared ancestor.
                        if (minSet.contains(candidate)) {
                            return candidate;
                        }
                        iterator.advance();
                    }
                    return common;
                }
                common = membersTwo.first();
            }
            return common;
        }

        /**
         * Returns the path from the given node up to the root.
         */
        NodeList2 membersOf(Node2 node) {
            return (NodeList2) ancestors.get(node);
        }

        /**
         * Collects the given node and its ancestors up to the root.
         *
         * @param node the node to start at
         * @return the path from the node to the root
         */
        private NodeList2 pathTo(Node2 node) {
            NodeList2 result = new NodeList2();
            int[] guard = Guard.getGuard();
            result.add(node);
            Node2 parent = parentOf(node);
            while (parent != null) {
                if (guard == null) {
                    return result;
                }
                result.add(parent);
                parent = parentOf(parent);
                if (guard == null) {
                    break;
                }
            }
            return result;
        }

        /**
         * Retrieves the parent of the given node.
         *
         * @param node the node to query
         * @return parent of the node, or null
         */
        Node2 parentOf(Node2 node) {
            // The parent is reached through the parent edge; the root yields null.
            Edge edge = node.firstInEdge();
            if (edge != null) {
                return edge.opposite(node);
            }
            return null;
        }

        /**
         * Returns the original node associated with the given node.
         *
         * @param node the node to query
         * @return the original node associated with the node
         */
        Node2 ancestorOf(Node2 node) {
            return (Node2) members.get(node);
        }

        /**
         * Retrieves the contracted node of an original node.
         *
         * @param node the node to query
         * @return the contracted node of the given node
         * @throws IllegalStateException if there is none
         */
        final Node2 requireParent(Node2 node) {
            Node2 parent = (Node2) parents.get(node);
            if (parent == null) {
                throw new IllegalStateException();
            }
            return parent;
        }

        /**
         * Retrieves the label of the given contracted node.
         *
         * @param node the node to query
         * @return label of the node
         */
        Label getWeight(Node2 node) {
            return (Label) values.get(node);
        }

        void setWeight(Node2 node, Label value) {
            values.put(node, value);
            // Setting a weight also sets the active flag from the label's fixed state. Membership
            // in the active list is kept separately.
            activeFlags.put(node, value.flag);
        }

        /**
         * Releases the node maps held by this class.
         */
        public void release() {
            graph.releaseNodeMap(parents);
            graph.releaseNodeMap(weights);
            contracted.releaseNodeMap(members);
            contracted.releaseNodeMap(values);
            contracted.releaseNodeMap(ancestors);
            contracted.releaseNodeMap(labels);
            contracted.releaseNodeMap(nodeValues);
            contracted.releaseNodeMap(activeFlags);
        }
    }
}
