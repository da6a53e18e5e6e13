/*
 * Sends a fixed supply of flow units from a source node to a target node, then keeps blocking
 * edges until no path bundle carries flow on both of its two edges. routing loads capacities from
 * the bundles' levels and the forward and backward edge links. It then repeatedly calls
 * computeTotalCost, checks each bundle for conflicts, and zeroes capacities through the zero*
 * methods until a round has no conflict. computeTotalCost runs successive shortest augmenting
 * paths, and updateDistances fills the shared predecessor labels and potentials that each
 * augmentation follows. A missing predecessor makes route hand the whole request to
 * FallbackSolver.
 */
package app.graph.cluster;

import java.util.ArrayList;

import app.graph2.CachedState;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.LayoutException;
import app.graph2.Node2;
import app.graph2.NodeIterator;

/**
 * All working state sits in arrays indexed by edge or node index; each routing call reallocates
 * them and overwrites the previous call's state.
 */
class MinCostFlowSolver implements EdgeRouter {

    /**
     * path bundle owning each edge
     */
    protected PathBundle[] edgePaths;

    private Graph network;

    /**
     * Filled from each owning bundle's level; the zero* methods set entries to 0, which blocks
     * those edges from the next computeTotalCost round onward.
     */
    private int[] w; // edge capacities

    private int[] cost; // edge costs

    /**
     * Reduced distances from src in the latest search; Integer.MAX_VALUE marks nodes not yet
     * reached.
     */
    private int[] distLabel; // distances

    /**
     * Reset to 0 at the start of each computeTotalCost call and adjusted after every search.
     */
    private int[] h; // potentials

    /**
     * Rebuilt from zero in each round; a value of 1 marks the edges that the conflict walks
     * follow.
     */
    private int[] flow; // actual flow values

    private int numEdges; // # edges in network

    private int numNodes; // # vertices in network

    private CostScalingMinCostFlow.BinaryHeap lheap; // heap for labelling computation

    /**
     * Nodes popped from the heap in the current search, in pop order; only these get their
     * potentials adjusted.
     */
    private ArrayList visitedNodes;

    // forward / backward edge references
    private Edge[] nextEdges;

    /**
     * Filled from the epath map, which is route's backEdges; nextEdges comes from twinEdges, which
     * is forwardEdges.
     */
    private Edge[] prevEdges;

    /**
     * Starts each round as a copy of w; every augmentation moves D units between this array and
     * flow.
     */
    private int[] currentFlow; // residual capacities

    /**
     * Holds an Edge or null per node; a null met on the walk back from dst raises
     * UnknownPredecessorException.
     */
    Object[] label; // predecessor edge of each node

    /**
     * computeTotalCost counts down a local copy, so every round starts with the full supply.
     */
    int N;

    Node2 src;

    Node2 dst;

    EdgeMap mapcost;

    /**
     * One entry per node, created once per routing call and reused by every search.
     */
    CostScalingMinCostFlow.HeapEntry[] heapInfos;

    /**
     * Its check() runs periodically during each search, paced by DLIMIT.
     */
    private CachedState scheduler;

    // number of heap steps between two scheduler flushes
    private static final int DLIMIT = 50;

    /**
     * flowMap is written only at the very end of routing, so a predecessor failure leaves it
     * untouched before FallbackSolver gets the same arguments; LayoutException is not caught here.
     */
    @Override
    public int route(Graph network, Node2 src, Node2 dst,
                     EdgeMap cost, EdgeMap flow, int supply,
                     ArrayList paths, ArrayList bundles, EdgeMap backEdges, EdgeMap forwardEdges) {
        try {
            return routing(network, src, dst, cost, flow, supply, paths, bundles, backEdges, forwardEdges);
        } catch (UnknownPredecessorException ex) {
            return new FallbackSolver().route(network, src, dst, cost, flow, supply, paths, bundles, backEdges, forwardEdges);
        }
    }

    /**
     * Returns the cost of the final, conflict-free round and copies that round's flows into
     * flowMap. bundles is a list of lists of PathBundle, and edgeArray[0] and edgeArray[1] of each
     * PathBundle are the competing edges.
     */
    protected int routing(Graph network1, Node2 source, Node2 target,
                          EdgeMap costFunc, EdgeMap flowMap, int supply,
                          ArrayList paths, ArrayList bundles, EdgeMap epath, EdgeMap twinEdges) {

        this.N = supply;
        this.src = source;
        this.dst = target;
        this.numEdges = network1.edgeCount();
        this.numNodes = network1.nodeCount();
        this.network = network1;
        w = new int[numEdges];
        cost = new int[numEdges];
        distLabel = new int[numNodes];
        h = new int[numNodes];
        flow = new int[numEdges];
        label = new Object[numNodes];
        currentFlow = new int[numEdges];
        nextEdges = new Edge[numEdges];
        prevEdges = new Edge[numEdges];
        mapcost = costFunc;
        edgePaths = new PathBundle[numEdges];
        this.visitedNodes = new ArrayList(network1.nodeCount());
        lheap = new CostScalingMinCostFlow.BinaryHeap(numNodes);
        this.scheduler = CachedState.forGraph(this.network);

        {
            //Reserve capacities of the edges belonging to the spanning tree solution
            {
                Edge e;
                PathBundle path;
                // An edge listed by several bundles keeps the path and level of the last one read.
                for (int p = 0; p < paths.size(); p++) {
                    path = (PathBundle) paths.get(p);
                    EdgeIterator edges = path.edgeIterator();
                    while (edges.hasNext()) {
                        e = edges.currentEdge();
                        edgePaths[e.getIndex()] = path;
                        w[e.getIndex()] = path.getLevel();
                        if (w[e.getIndex()] < 0) throw new LayoutException("found negative capacity");
                        edges.advance();
                    }
                }
            }

            //Setup references for the forward / backward edges
            {
                Edge e;
                EdgeIterator edges = network.edges();
                while (edges.hasNext()) {
                    e = edges.currentEdge();
                    nextEdges[e.getIndex()] = (Edge) twinEdges.read(e);
                    prevEdges[e.getIndex()] = (Edge) epath.read(e);
                    edges.advance();
                }
            }

            heapInfos = new CostScalingMinCostFlow.HeapEntry[numNodes];
            {
                NodeIterator nodes = network.nodes();
                Node2 v;
                while (nodes.hasNext()) {
                    v = nodes.current2();
                    heapInfos[v.getIndex()] = new CostScalingMinCostFlow.HeapEntry(v, v.getIndex());
                    nodes.advance();
                }
            }
        }

        Edge e, e1, e2;

        boolean saturation;
        int f;
        PathBundle l;
        int conflicts;

        // repeat as long as some bundle has flow on both of its edges
        do {
            // Each round recomputes the flow from scratch under the capacities blocked so far, so
            // f ends as the cost of the round that found no conflict.
            f = computeTotalCost();
            conflicts = 0;

            for (int i = 0; i < bundles.size(); i++) {
                ArrayList bundle = (ArrayList) bundles.get(i);

                saturation = false;
                int totalCosta = 0;
                int totalCostb = 0;

                for (int j = 0; j < bundle.size(); j++) {
                    l = (PathBundle) bundle.get(j);
                    e1 = l.edgeArray[0];
                    e2 = l.edgeArray[1];
                    if (this.flow[e1.getIndex()] == 1 && this.flow[e2.getIndex()] == 1) {
                        conflicts++;
                        int curCosta = 0;
                        int curCostb = 0;

                        // Walks backward from e1 while edges carry flow, summing the cost of each
                        // walked edge's partner. The first edge without flow also adds its
                        // partner, so at least one cost is counted. Example: for a chain x(flow 1)
                        // then y(flow 0), curCosta is the partner cost of x plus the partner cost
                        // of y.
                        e = this.prevEdges[e1.getIndex()];

                        while (this.flow[e.getIndex()] == 1) {
                            curCosta += costFunc.readInt(edgePaths[e.getIndex()].otherEdge(e));
                            e = prevEdges[e.getIndex()];
                        }
                        curCosta += costFunc.readInt(edgePaths[e.getIndex()].otherEdge(e));

                        e = prevEdges[e2.getIndex()];

                        while (this.flow[e.getIndex()] == 1) {
                            curCostb += costFunc.readInt(edgePaths[e.getIndex()].otherEdge(e));
                            e = prevEdges[e.getIndex()];
                        }
                        curCostb += costFunc.readInt(edgePaths[e.getIndex()].otherEdge(e));

                        // A pair with either sum above 400 is decided on its own. For example,
                        // a=450 and b=120 calls zeroBackwardPath, and ties go to zeroOtherPath.
                        // The saturation flag then skips the bundle-wide decision below.
                        if (curCostb > 400 || curCosta > 400) {
                            if (curCostb < curCosta) {
                                zeroBackwardPath(l);
                            } else {
                                zeroOtherPath(l);
                            }
                            saturation = true;
                        }
                        // The totals include every conflicting pair of the bundle, even pairs
                        // already decided above.
                        totalCostb += curCostb;
                        totalCosta += curCosta;
                    }
                }

                // flow is not recomputed until the next round, so this loop sees the same
                // conflicting pairs. Every pair is blocked on one common side; for example, totals
                // a=150 and b=90 send each pair to zeroBackwardPath.
                if (!saturation) {
                    for (int j = 0; j < bundle.size(); j++) {
                        l = (PathBundle) bundle.get(j);
                        e1 = l.edgeArray[0];
                        e2 = l.edgeArray[1];
                        if (this.flow[e1.getIndex()] == 1 && this.flow[e2.getIndex()] == 1) {
                            if (totalCostb < totalCosta) {
                                zeroBackwardPath(l);
                            } else {
                                zeroOtherPath(l);
                            }
                        }
                    }
                }
            }
        } while (conflicts > 0);

        // write the resulting flows
        {
            // Reached only after a round with zero conflicts.
            EdgeIterator iter = network.edges();
            while (iter.hasNext()) {
                e = iter.currentEdge();
                flowMap.set(e, this.flow[e.getIndex()]);
                iter.advance();
            }
            return f;
        }
    }

    /**
     * Both walks go backward: one from edgeArray[0] itself, the other from the predecessor of
     * edgeArray[1]. Each walk zeroes the partner capacity of every edge that carries flow.
     */
    protected void zeroForwardPath(PathBundle l) {
        Edge e;
        e = l.edgeArray[0];

        while (flow[e.getIndex()] == 1) {
            w[edgePaths[e.getIndex()].otherEdge(e).getIndex()] = 0;
            e = prevEdges[e.getIndex()];
        }

        e = prevEdges[l.edgeArray[1].getIndex()];

        while (flow[e.getIndex()] == 1) {
            w[edgePaths[e.getIndex()].otherEdge(e).getIndex()] = 0;
            e = prevEdges[e.getIndex()];
        }
    }

    /**
     * First zeroes the partner capacity of edgeArray[0] and of each predecessor while flow stays
     * 1. It then walks forward through nextEdges and zeroes each partner while that partner
     * carries flow. The effect shows only in the next round.
     */
    protected void zeroBackwardPath(PathBundle l) {
        Edge e;
        e = l.edgeArray[0];

        while (flow[e.getIndex()] == 1) {
            w[edgePaths[e.getIndex()].otherEdge(e).getIndex()] = 0;
            e = prevEdges[e.getIndex()];
        }

        e = nextEdges[l.edgeArray[0].getIndex()];

        while (flow[edgePaths[e.getIndex()].otherEdge(e).getIndex()] == 1) {
            w[edgePaths[e.getIndex()].otherEdge(e).getIndex()] = 0;
            e = nextEdges[e.getIndex()];
        }
    }

    /**
     * Runs the same two walks as zeroBackwardPath, anchored at edgeArray[1].
     */
    protected void zeroOtherPath(PathBundle l) {
        Edge e;
        e = l.edgeArray[1];

        while (flow[e.getIndex()] == 1) {
            w[edgePaths[e.getIndex()].otherEdge(e).getIndex()] = 0;
            e = prevEdges[e.getIndex()];
        }

        e = nextEdges[l.edgeArray[1].getIndex()];

        while (flow[edgePaths[e.getIndex()].otherEdge(e).getIndex()] == 1) {
            w[edgePaths[e.getIndex()].otherEdge(e).getIndex()] = 0;
            e = nextEdges[e.getIndex()];
        }
    }

    /**
     * Returns the sum of flow times cost after sending N units. Only edges with a residual or flow
     * of at least 1 are searched, so each augmentation moves at least one unit and at most N
     * searches run.
     */
    protected int computeTotalCost() {
        int N = this.N;
        Node2 u;
        int i;
        int f;

        // initialization ... zero flows in all edges
        {
            Edge e;
            EdgeIterator iter2 = network.edges();
            while (iter2.hasNext()) {
                e = iter2.currentEdge();
                cost[e.getIndex()] = mapcost.readInt(e);
                currentFlow[e.getIndex()] = w[e.getIndex()];
                flow[e.getIndex()] = 0;
                iter2.advance();
            }

            for (i = 0; i < numNodes; i++) {
                h[i] = 0;
            }

            // successive augmentations from src to dest ...
            int F, D;
            while (N >= 1) {
                // Refreshes label and h for the current residual graph.
                updateDistances(this.src, dst, cost, currentFlow, flow, label);

                // D starts at the remaining supply, so an augmentation never sends more than is
                // left.
                D = N;
                {
                    // find the bottleneck along the predecessor path
                    u = this.dst;
                    // An edge whose target is u was used forward and is limited by its residual;
                    // otherwise it was used backward and is limited by its flow. For example,
                    // residuals 3 and 2 with N=5 give D=2.
                    while (u != this.src) {
                        Object pred = label[u.getIndex()];
                        if (pred instanceof Edge) {
                            Edge predEdge = (Edge) pred;
                            i = predEdge.getIndex();
                            if (u == predEdge.getTarget()) {
                                F = currentFlow[i];
                                u = predEdge.getSource();
                            } else {
                                F = flow[i];
                                u = predEdge.getTarget();
                            }
                            if (F < D) D = F;
                        } else {
                            // dst, or some node on the way back, was never reached; route catches
                            // this.
                            throw new UnknownPredecessorException();
                        }
                    }

                    // augment along the predecessor path
                    u = this.dst;
                    // The first walk already checked every label on this path, so this cast holds.
                    while (u != this.src) {
                        Edge predEdge = (Edge) label[u.getIndex()];
                        i = predEdge.getIndex();
                        if (u == predEdge.getTarget()) {
                            flow[i] = flow[i] + D;
                            currentFlow[i] = currentFlow[i] - D;
                            u = predEdge.getSource();
                        } else {
                            flow[i] = flow[i] - D;
                            currentFlow[i] = currentFlow[i] + D;
                            u = predEdge.getTarget();
                        }
                    }
                }
                N = N - D;
            }
        }

        f = 0;
        {
            Edge e = null;
            EdgeIterator iter2 = network.edges();
            while (iter2.hasNext()) {
                e = iter2.currentEdge();
                f += flow[e.getIndex()] * cost[e.getIndex()];
                iter2.advance();
            }
        }
        return f;
    }

    /**
     * Runs Dijkstra on the residual graph with reduced costs, c + h[u] - h[t] forward and -c +
     * h[u] - h[s] backward. It stops once dest is popped.
     */
    private void updateDistances(Node2 src, Node2 dest, int[] cost2, int[] residual, int[] current, Object[] pred) {
        lheap.clear();
        CostScalingMinCostFlow.HeapEntry topHeapElement;
        Node2 e;

        for (int i = 0; i < numNodes; i++) {
            distLabel[i] = Integer.MAX_VALUE;
            pred[i] = null;
        }

        {
            visitedNodes.clear();
            distLabel[src.getIndex()] = 0;
            lheap.insert(0, heapInfos[src.getIndex()]);
        }

        int num = DLIMIT;

        {
            int wi, v;
            int a0;
            int d;
            iter:
            while (!lheap.isEmpty()) {
                // With DLIMIT at 50, check() runs before the 51st pop, the 102nd, and then every
                // 51st pop after that.
                if (num-- == 0) {
                    scheduler.check();
                    num = DLIMIT;
                }

                topHeapElement = lheap.peek();
                lheap.remove(topHeapElement);
                e = topHeapElement.node;
                // a0 first holds the node index, then is reused for its potential.
                a0 = (topHeapElement.index);
                visitedNodes.add(e);
                if (dest == e) {
                    break iter;
                }

                d = (distLabel[a0]);
                a0 = h[a0];
                // v, the label plus potential of the popped node, is the part shared by both
                // relaxations.
                v = d + a0;

                {
                    Edge a;
                    // outgoing edges with residual capacity
                    a = e.getHead();
                    while (a != null) {
                        wi = residual[a.getIndex()];
                        if (wi >= 1) {
                            int w;
                            int t = a.getTarget().getIndex();
                            // Example: d=4, h[u]=2, h[t]=5 and cost 3 give 4.
                            w = v - h[t] + cost2[a.getIndex()];
                            if (w < distLabel[t]) {
                                // MAX_VALUE means the node is not yet in the heap, so it is
                                // inserted; otherwise its key is lowered.
                                if (distLabel[t] == Integer.MAX_VALUE) {
                                    lheap.insert(w, this.heapInfos[t]);
                                } else {
                                    lheap.updateKey(this.heapInfos[t], w);
                                }
                                distLabel[t] = w;
                                pred[t] = a;
                            }
                        }
                        a = a.nextOutEdge();
                    }
                    // incoming edges carrying flow
                    a = e.getSecondHead();
                    // Incoming edges that carry flow can be crossed backward to their source,
                    // undoing flow at the negated cost.
                    while (a != null) {
                        wi = current[a.getIndex()];
                        if (wi >= 1) {
                            int w;
                            int s = a.getSource().getIndex();
                            // Example: d=4, h[u]=2, h[s]=1 and cost 3 give 2.
                            w = v - h[s] - cost2[a.getIndex()];
                            if (w < distLabel[s]) {
                                if (distLabel[s] == Integer.MAX_VALUE) {
                                    lheap.insert(w, this.heapInfos[s]);
                                } else {
                                    lheap.updateKey(this.heapInfos[s], w);
                                }
                                distLabel[s] = w;
                                pred[s] = a;
                            }
                        }
                        a = a.nextInEdge();
                    }
                }
            }
        }

        // adjust potentials of visitedNodes nodes
        int relevant = distLabel[dest.getIndex()];

        // A target label of 0 leaves all potentials unchanged.
        if (relevant == 0) {
            return;
        }

        {
            // Each popped node's potential changes by its label minus dest's label; for example,
            // label 3 with dest label 7 lowers h by 4.
            for (int i = 0; i < visitedNodes.size(); i++) {
                int id = ((Node2) visitedNodes.get(i)).getIndex();
                h[id] = h[id] + distLabel[id] - relevant;
            }
        }
    }

    /**
     * Unchecked, so it passes from computeTotalCost through routing to route without any throws
     * clause.
     */
    static class UnknownPredecessorException extends RuntimeException {
        UnknownPredecessorException() {
            super("Unknown predecessor type !");
        }
    }
}
