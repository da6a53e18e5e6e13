package layout.routing;

import app.layout.Graph;
import app.graph2.CachedState;
import app.layout.engine.graph.CellList;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.layout.engine.graph.ItemList;
import app.layout.engine.graph.ListCell;
import app.layout.engine.graph.Lists;
import app.graph2.Node2;
import app.layout.engine.graph.NodeCursor;
import app.layout.engine.graph.Random;
import app.graph2.Sorting;
import app.layout.engine.graph.StateCheck;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Упорядкування вершин у шарах: початкове розміщення, кілька проходів зі збуренням позицій
 * та збереженням найкращого знайденого порядку.
 */
public class BarycenterOrdering implements Router {

    private long seed;

    private Graph graph;
    private Endpoints context;
    private Probe options;
    private Flags edgeBender;
    private Guide extraCost;

    // node and edge arrays
    private Node2[] nodes;
    private int[] depths;
    int[] groupIds;
    int[] levelSizes;
    private ListCell[] edgeLists;
    private int[] lowerBounds, upperBounds;
    private int[] branchCounts;
    private float[] weights;

    private byte[] bendPenalties, bendDirsAlt;
    private int[] levelCounts;
    private int[] bendPenaltiesAlt;

    private Comparator<Object> comparator;
    Comparator<Object> layerOrder;
    private float[] positions;

    private ItemList currentLayer;
    private ItemList lowerLayer;
    private ItemList thirdGroup;
    private ItemList fourthGroup;

    private Comparator<Object> forwardOrder;
    private Comparator<Object> backwardOrder;
    private Comparator<Object> forwardTie;
    private Comparator<Object> backwardTie;

    private Comparator<Object> savedForward;
    private Comparator<Object> bottomComparator;

    private Mode[] elements;

    private ItemList[] layers;
    private int bestIndex = -1;
    private int widestLayer;
    private long bestCost = Long.MAX_VALUE;
    private double[] spanCosts;
    private Bias counter;
    private Heuristic boundsChecker;
    private boolean balanced = true;
    private int lastLayer = -1;

    private CachedState cycleBreaker;

    private static final byte DEFAULT_MODE = 0B0011;

    @Override
    public void routeEdge(Graph graph, EdgeSection edgeMap,
                          Endpoints layoutManager, EdgeLayout edgeLayout) {
        options = (Probe) graph.G(Keys.PROBE).D(graph);
        edgeBender = (Flags) graph.G(Keys.FLAGS).D(graph);
        extraCost = Guide.A(graph);
        boundsChecker = Heuristic.A(graph);
        layers = new ItemList[edgeMap.B()];
        int maxLabels = 0;
        boolean checkFlag = CheckFlag.C();

        // Temporary nodes inserted for self-loops; they are removed from the graph at the end.
        List<Object> extraNodes = new ArrayList<>();

        cycleBreaker = CachedState.C(graph);
        int edgeLabelTotal = 0;
        {
            for(NodeCursor cursor = graph.R(); cursor.C(); cursor.B()) {
                edgeLabelTotal += layoutManager.A(cursor.J()).A();
            }
            // Both arrays get headroom beyond the current node count, because the self-loop
            // expanders created below are indexed into them. For example, 10 nodes whose A()
            // values sum to 6 give 13 slots.
            branchCounts = new int[graph.V() + edgeLabelTotal / 2];
            depths = new int[graph.V() + edgeLabelTotal / 2];
        }
        if(options.O()) {
            // elements is allocated only when options.O() is true and is otherwise null.
            elements = new Mode[graph.V()];
            for(NodeCursor cursor = graph.R(); cursor.C(); cursor.B()) {
                Mode mode = layoutManager.A(cursor.J());
                elements[cursor.J().i()] = mode;
            }
        }
        int bestLayer = 0;
        widestLayer = 0;
        for(int layerIndex = 0; layerIndex < edgeMap.B(); layerIndex++) {
            int position = 0;
            layers[layerIndex] = new ItemList();
            ItemList layerNodes = edgeMap.A(layerIndex).D();
            for(ListCell cell = ((CellList) layerNodes).l();
                cell != null; cell = cell.C()) {
                Node2 node = (Node2) cell.B();
                Mode nodeMode = layoutManager.A(node);
                int degree = nodeMode.A();

                // self-loops get a temporary expander node
                if(degree > 0) {
                    for(ListCell edgeCell =
                        nodeMode.N(); edgeCell != null; edgeCell = edgeCell.C()) {
                        Edge edge = (Edge) edgeCell.B();
                        EdgeInfo edgeInfo = layoutManager.A(edge);
                        Node2 adjacent = edge.I();
                        if(adjacent == node) {
                            Node2 expander = graph.l();
                            extraNodes.add(expander);
                            if(edgeInfo.G()) {
                                edgeLayout.A(expander, node, edge, false, true);
                                edgeLayout.B(expander,
                                        edge.K(), edge, false, true);
                                maxLabels = Math.max(maxLabels,
                                        edge.K().f());
                            } else {
                                edgeLayout.B(node, expander,
                                        edge, true, false);
                                edgeLayout.A(edge.K(), expander,
                                        edge, true, false);
                                maxLabels = Math.max(maxLabels,
                                        edge.K().P());
                            }
                            // Once a self-loop exists, at least 2 labels are counted; weights is
                            // later sized maxLabels + 2.
                            maxLabels = Math.max(2, maxLabels);
                            depths[expander.i()] = -1;
                            // Expanders store the negated layer, offset by one, so layer 0 maps to
                            // -1 and cannot be mistaken for a real node in layer 0. An expander in
                            // layer 3 stores -4.
                            branchCounts[expander.i()] = -(layerIndex + 1);
                        }
                    }
                }

                maxLabels = Math.max(maxLabels, Math.max(
                        node.f(), node.P()));
                layers[layerIndex].G(node);
                depths[node.i()] = position;
                branchCounts[node.i()] = layerIndex;
                ++position;
            }
            int layerSize = layers[layerIndex].size();
            // Ties keep the earlier layer, and layer 0 is never chosen. If no other layer has any
            // nodes, widestLayer stays 0.
            if(layerSize > bestLayer && layerIndex != 0) {
                bestLayer = layerSize;
                widestLayer = layerIndex;
            }
        }

        currentLayer = new ItemList();
        lowerLayer = new ItemList();
        thirdGroup = new ItemList();
        fourthGroup = new ItemList();
        // This runs after the expanders have been added, so graph.V() already counts them.
        nodes = new Node2[graph.V()];
        positions = new float[graph.V()];
        edgeLists = new ListCell[graph.T()];
        spanCosts = new double[graph.T()];
        ItemList arrayGroup = new ItemList();
        // one list cell per edge, filled from the back
        int edgeSlot = graph.T() - 1;
        for(EdgeIterator edges =
            graph.f(); edges.C(); edges.B()) {
            Edge edge = edges.K();
            spanCosts[edge.M()] = layoutManager.A(edge).O();
            edgeLists[edgeSlot] = arrayGroup.J(null);
            arrayGroup.i();
            --edgeSlot;
        }
        weights = new float[maxLabels + 2];
        comparator = new BarycenterOrdering.FloatWeightComparator(positions);
        Comparators comparators =
            computeSpacing(graph, edgeMap,
                    layoutManager, depths, branchCounts);
        counter = new Bias(graph, layoutManager, layers, depths,
                edgeBender, levelCounts, bendPenaltiesAlt,
                spanCosts, bestCost, cycleBreaker);
        assignTracks(graph, layers, depths);
        if(edgeBender != null) {
            lowerBounds = new int[graph.V()];
            upperBounds = new int[graph.V()];
            // LAYERING is set only for the duration of this call and is removed right after it.
            graph.A(LayoutKeys.LAYERING, Lists.A(edgeMap));
            edgeBender.A(graph, layoutManager, false);
            graph.H(LayoutKeys.LAYERING);

            // register the bounds
            edgeBender.A(graph, upperBounds, lowerBounds);
            this.setTransposing(edgeBender.
                    A(graph, layers, depths, false));
        } else if(assignLayerOrderCheck(graph, layers, layoutManager)) {
            layerOrder = new Comparators.GroupComparator(groupIds);
            setTransposing(layerOrder);
        }

        this.graph = graph;
        this.context = layoutManager;
        try {
            forwardOrder = comparators.A(false, layoutManager);
            backwardOrder = comparators.A(true, layoutManager);
            forwardTie = comparators.B(true);
            backwardTie = comparators.B(false);
            savedForward = forwardOrder;
            bottomComparator = backwardOrder;
            // remember the start time
            seed = System.currentTimeMillis();
            bestIndex = lastLayer;
            // A fixed seed makes the perturbation trials repeat identically for the same input.
            Random initRnd = new Random(666L);
            this.applyPhase(graph, null);
            options.A(layers, depths, true);
            if(boundsChecker != null)
                boundsChecker.A(layers, depths);
            // snapshot of the best ordering found so far
            int[] histSnapshot = new int[depths.length];
            LayoutScore layoutDecision = computeLevel(initRnd, layoutManager);
            // Taking the snapshot before the loop means the best order is always valid, even when
            // no trial improves on the initial one.
            collectChain(depths, histSnapshot);
            if(this.isTransposing() && layoutDecision.B()) {
                int phase = 0;
                int phaseCount = 4;
                int maxTrials = countForwardSteps();
                // If the first score's A() is zero, the patience window starts right away and the
                // loop stops after patience + 1 trials. Otherwise the window only starts once a
                // later trial reaches zero (see the update further down).
                int lastImprovement = layoutDecision.A() == 0.0D ? -1 : maxTrials;
                int patience = countBackwardSteps();
                for(int trial = 0; trial < maxTrials &&
                        this.isTransposing() && layoutDecision.B() && trial <= lastImprovement + patience; trial++) {
                    // With phaseCount starting at 4, phases 0–1 re-run applyPhase, phases 2–3 draw
                    // random positions, and phases 4 and up restore the best order and perturb the
                    // widest layer. Each strategy-0 trial adds one to phaseCount, so the first
                    // cycle has 6 phases (two of them perturbations), the next cycle 8, and so on.
                    int strategy = phase / 2;
                    if(strategy == 0) {
                        applyPhase(graph, initRnd);
                        bestIndex = lastLayer;
                        phaseCount++;
                    } else if(strategy == 1) {
                        // random start positions, then sort by them
                        if(this.groupIds != null) {
                            for(int layerIndex = 0; layerIndex < layers.length; layerIndex++) {
                                for(ListCell cell = layers[layerIndex].l(); cell != null; cell = cell.C()) {
                                    int nodeIndex = ((Node2) cell.B()).i();
                                    int gid = this.groupIds[nodeIndex];
                                    if(gid < 0) {
                                        // Ungrouped nodes spread over [0, 2*(levelSizes+1)), while
                                        // grouped nodes stay within [2*(gid+1), 2*(gid+1)+1).
                                        // Group 0, for example, lands in [2, 3).
                                        positions[nodeIndex] = initRnd.nextFloat() * (levelSizes[layerIndex] + 1) * 2.0F;
                                    } else positions[nodeIndex] = initRnd.nextFloat() + (gid + 1) * 2;
                                }
                            }
                        } else if(edgeBender != null) {
                            for(int nodeIndex = 0; nodeIndex < positions.length; ++nodeIndex) {
                                // upperBounds is the start and lowerBounds is the width, so each
                                // node lands in [upperBounds[i], upperBounds[i] + lowerBounds[i]).
                                positions[nodeIndex] = initRnd.nextFloat() * lowerBounds[nodeIndex] + upperBounds[nodeIndex];
                            }
                        } else {
                            for(int nodeIndex = 0; nodeIndex < positions.length; ++nodeIndex) {
                                positions[nodeIndex] = initRnd.nextFloat();
                            }
                        }
                        setTransposing(comparator);
                        bestIndex = lastLayer;
                    } else {
                        // restore the best ordering and perturb only the widest layer
                        swapIfFixed(histSnapshot);
                        for(int connectorOffset = 0; connectorOffset < layers.length; connectorOffset++) {
                            ItemList layer = layers[connectorOffset];
                            for(ListCell i = layer.l(); i != null; i = i.C()) {
                                int offset = ((Node2) i.B()).i();
                                if(connectorOffset != widestLayer) {
                                    positions[offset] = depths[offset];
                                } else {
                                    // This gives a value in [depth-4, depth+5). For a node at
                                    // index 3 the range is [-1, 8), so a node can jump up to four
                                    // slots back or five forward. Nodes in every other layer keep
                                    // their current index as their position, so sorting leaves
                                    // their order unchanged.
                                    float span = depths[offset] - 4 + 9.0F * initRnd.nextFloat();
                                    if(this.groupIds != null) {
                                        int gid = this.groupIds[offset];
                                        float avg = span / layer.size();
                                        if(gid < 0) {
                                            positions[offset] = avg * (levelSizes[connectorOffset] + 1) * 2.0F;
                                        } else positions[offset] = avg + (gid + 1) * 2;
                                    } else if(edgeBender != null) {
                                        // keep the node within its bounds
                                        positions[offset] = Math.max(upperBounds[offset], Math.min(upperBounds[offset] + lowerBounds[offset], (int) Math.floor(span)));
                                    } else {
                                        positions[offset] = (int) Math.floor(span);
                                    }
                                }
                            }
                            placeNode(layer, depths, comparator);
                        }
                        // The perturbation strategy always sets bestIndex to 2, instead of taking
                        // lastLayer as the other strategies do.
                        bestIndex = 2;
                    }
                    this.options.A(layers, depths, true);
                    if(this.boundsChecker != null) boundsChecker.A(layers, depths);
                    LayoutScore current = computeLevel(initRnd, layoutManager);
                    // keep the better ordering
                    if(current.A(layoutDecision)) {
                        collectChain(depths, histSnapshot);
                        layoutDecision = current;
                        if(layoutDecision.A() == 0.0D) lastImprovement = trial;
                    }
                    phase = (phase + 1) % phaseCount;
                }
                // The last trial may have been worse, so the best order found is put back before
                // the final passes.
                swapIfFixed(histSnapshot);
            }
            if(this.extraCost != null) extraCost.A(layoutManager,
                    depths, layers, null);
            for(int idx = 0; idx < layers.length; ++idx) {
                counter.A(idx, 0, false);
            }
            // refineOrder runs only when the final score's A() is positive.
            if(balanced && layoutDecision.A() > 0.0D)
                refineOrder(depths);
        } finally {
            // This runs even when ordering throws, so the transposing comparator is always
            // reapplied. The per-call arrays are dropped so they are not held between calls.
            if(edgeBender != null) {
                setTransposing(edgeBender.A(graph, layers, depths, false));
                edgeBender.B(graph, layoutManager, false);
            } else if(layerOrder != null)
                setTransposing(layerOrder);
            this.graph = null;
            branchCounts = null;
            thirdGroup = fourthGroup = null;
            currentLayer = lowerLayer = null;
            positions = null;
            edgeLists = null;
            weights = null;
            nodes = null;
            bendPenalties = bendDirsAlt = null;
            comparator = null;
            levelCounts = null;
            bendPenaltiesAlt = null;
            forwardOrder = backwardOrder =
            null;
            forwardTie = backwardTie =
            null;
            savedForward = bottomComparator = null;
            layerOrder = null;
            groupIds = null;
            elements = null;
        }
        // This is reached only if the block above completes without throwing. Expanders stay in
        // the graph until every ordering step that uses them has finished.
        for(int idx = 0; idx < extraNodes.size(); ++idx)
            graph.H((Node2) extraNodes.get(idx));
        if(layers != null) {
            if(boundsChecker != null) {
                if(edgeBender != null) {
                    boundsChecker.A(layers, depths);
                } else if(counter != null && counter.B()) {
                    for(int idx = 0; idx < layers.length; ++idx) {
                        if(counter.B(idx))
                            boundsChecker.A(layers[idx], depths, idx);
                    }
                }
            }
            // write the new order back into the layers
            for(int idx = 0; idx < edgeMap.B(); ++idx)
                edgeMap.A(idx).A(layers[idx]);
            options.B(edgeMap);
        }
        // These are cleared only here because the write-back above still reads depths, layers and
        // counter.
        counter = null;
        depths = null;
        layers = null;
        options = null;
        if(StateCheck.B()) {
            CheckFlag.A(!checkFlag);
        }
    }

    // ========== Компаратор: float-вага ==========

    private static final class FloatWeightComparator implements Comparator<Object> {
        /**
         * This holds the same array that the loop writes into, so new positions change the sort
         * order without rebuilding the comparator.
         */
        final float[] positions;

        FloatWeightComparator(float[] positions) {
            this.positions = positions;
        }

        @Override
        public final int compare(Object a, Object b) {
            // Порівняння за вагами (float) — без autoboxing
            return Sorting.A(
                    positions[((Node2) a).i()],
                    positions[((Node2) b).i()]);
        }
    }

}
