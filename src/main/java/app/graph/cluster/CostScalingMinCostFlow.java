package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.LayoutException;
import app.graph2.MaxFlowSolver;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.graph2.Stopwatch;

/**
 * This class solves the min-cost flow problem on graphs in which each edge
 * has a capacity, a lower bound on the flow through the edge, and a cost per
 * unit flow, and each node has a positive or negative supply value.
 * For a given flow, the supply of a node is its outflow - its inflow.
 * 
 * <p>
 * This class implements a capacity scaling min-cost flow algorithm that
 * augments flow along shortest paths in the residual network with respect
 * to reduced arc costs.
 */
public class CostScalingMinCostFlow {

    private Graph graph;
    private int[] lowerBounds;
    private int[] upperBounds;
    private int[] costs;
    private int[] supplies;
    private int[] distances;
    private int[] potentials;
    private int[] flows;
    private int arcCount;
    private int nodeCount;
    private int supplyBound;
    private Statistics statistics = new Statistics();
    private boolean cycleCheck = false;
    private boolean active = true;
    private BinaryHeap heap;
    private HeapEntry[] heapNodes;
    private int[] pathNodes;
    private int pathLength; // number of nodes settled by the last shortest path search


    /**
     * Creates a new min-cost flow algorithm object.
     */
    public CostScalingMinCostFlow() {
    }
    
    /**
     * Returns some statistical numbers from the
     * last call to the solve() method.
     */
    public String getStatistics() {
	return statistics.toString();
    }
  
    /**
     * If set to true, the internal node potentials are
     * tested for the existence of negative cost 
     * cycles before the solve() method returns.
     */
    public void setCycleCheck(boolean enabled) {
	cycleCheck = enabled;
    }

    
    /**
     * Solves the min-cost flow problem and returns the total cost.
     * The flow of each edge is written to flowResult and, if potentials
     * is not null, the node potentials are written to potentials.
     */
    public int solve(Graph graph, Reader lowerBounds, Reader upperBounds,
		     Reader costs, Reader supplies, 
		     EdgeMap flowResult, NodeMap potentials) {
        statistics.reset();
	final int[] flags = app.graph.cluster.Diagram.flags();
		
	// Temporarily adds and later discards artificial arcs on the given graph, and flips
	// negative-cost arcs for the duration. Throws if any flow is left on an artificial arc.
	int maxPathCost = 0;
	int maxCapacity = 0;
      		    
	int cost;
	loadNetwork(graph, lowerBounds, upperBounds, costs, supplies);
	
        // Search for maximum absolute arc cost and maximum capacity
        EdgeIterator eIt = this.graph.edges();
	while (eIt.hasNext()) {
            int eIndex = eIt.edge().getIndex();
            cost = Math.abs(this.costs[eIndex]);
            if (flags == null) break;
            if (cost > maxPathCost)
                maxPathCost = cost;
	    if (this.upperBounds[eIndex] > maxCapacity)
                maxCapacity = this.upperBounds[eIndex];
            eIt.advance();
        }

	// maxPathCost * nodeCount must not overflow
	if (Integer.MAX_VALUE/nodeCount < maxPathCost)
	    throw new RuntimeException("Internal error: maxPathCost overflow!"); 
	    
        // Any simple path over real arcs uses at most nodeCount-1 arcs, so it costs less than phi.
        // For example, maxPathCost 7 and 5 nodes give phi=35, while a real path costs at most 28;
        // where no arc costs anything, phi is nodeCount, so real paths still come first.
        int phi = Math.max(maxPathCost, 1) * nodeCount;
	// add 2 artificial arcs between each node and the last node so that
	// every node can send its excess to the last node and back
	ElementSet artificialArcs = new ElementSet();
	// Every other node gets one arc to the last node and one arc back, which makes the residual
	// network strongly connected.
	Node2 tmpNode = this.graph.lastNode();
	NodeIterator nIt = this.graph.nodes();
	while (nIt.hasNext()) {
	    Node2 node = nIt.node();
	    if (flags == null) break;
	    if (node != tmpNode) {
		artificialArcs.add(this.graph.createEdge(node, tmpNode));
		artificialArcs.add(this.graph.createEdge(tmpNode, node));	
	    }
	    nIt.advance();
	}
	    
	// Recounted after the artificial arcs were added, so the arrays below also cover them.
	this.arcCount = this.graph.edgeCount();
	this.potentials = new int[nodeCount];
	this.flows = new int[arcCount];
		
	// create/initialize additional data structures needed (balances[], ...)      
	int[] balances = new int[nodeCount];
	Edge[] predecessor = new Edge[nodeCount];
	int[] residualCapacities = new int[arcCount];
	int[] scaledCosts = new int[arcCount];
	int[] orgCapacities = new int[arcCount];
		
	// initialize balances with the supplies
	NodeIterator nodes = this.graph.nodes();
	while (nodes.hasNext()) {
	    Node2 node = nodes.node();
	    int index = node.getIndex();
	    int supply = this.supplies[index];
	    int absSupply = Math.abs(supply);
	    if (absSupply > maxCapacity)
		maxCapacity = absSupply;
	    balances[index] = supply;
	    nodes.advance();
	    if (flags == null) break;
	}
		
	EdgeIterator arcs = artificialArcs.newIterator();
	while (arcs.hasNext()) {
	    int index = arcs.edge().getIndex();
	
	    // set capacity of artificial arcs to guarantee that no arc
	    // can saturate
	    orgCapacities[index] = Integer.MAX_VALUE;
	    
	    // set cost of artificial arcs high enough so that it costs more
	    // to force a flow through an artificial arc than through
	    // a real (user defined) arc.
	    scaledCosts[index] = phi;
	    // The residual capacity never limits the delta of a path through an artificial arc.
	    residualCapacities[index] = Integer.MAX_VALUE;
	    arcs.advance();
	    if (flags == null) break;
	}

	// calculate reduced arc-capacities because of lower bounds
	ElementSet saturatedArcs = new ElementSet();
	eIt = this.graph.edges();
	while (eIt.hasNext()) {
	    Edge edge = eIt.edge();
	    int eIndex = edge.getIndex();
	    int fromIndex = edge.getSource().getIndex();
	    int toIndex = edge.getTarget().getIndex();
	    if (flags == null) break;
	    
	    // Artificial arcs are recognised by the Integer.MAX_VALUE capacity set in the loop above,
	    // so that loop must run first. No real arc can have that capacity, because loadNetwork
	    // replaces an infinite upper bound with supplyBound.
	    if (orgCapacities[eIndex] != Integer.MAX_VALUE) {
		orgCapacities[eIndex] = this.upperBounds[eIndex];
		scaledCosts[eIndex] = this.costs[eIndex];
		int lcap = this.lowerBounds[eIndex];
		
		// A lower bound is handled by sending lcap units up front and shrinking the capacity. For
		// example, l=2 and u=5 leave capacity 3, the source balance drops by 2 and the target
		// balance rises by 2.
		if (lcap != 0) {
		    balances[fromIndex] = balances[fromIndex] - lcap;
		    balances[toIndex] = balances[toIndex] + lcap;
		    orgCapacities[eIndex] = orgCapacities[eIndex] - lcap;
		}
		// the residual capacity starts with the full capacity
		residualCapacities[eIndex] = orgCapacities[eIndex];
	    
		// saturate all negative cost arcs and flip them
		if (scaledCosts[eIndex] < 0) {
		    // The arc is handled as if it carried its full capacity and is then reversed with a
		    // positive cost. Its flow is turned back into a real flow after scaling.
		    saturatedArcs.add(edge);
		    balances[fromIndex] = balances[fromIndex] - orgCapacities[eIndex];
		    balances[toIndex] = balances[toIndex] + orgCapacities[eIndex];
		    scaledCosts[eIndex] = -scaledCosts[eIndex];
		    this.graph.reverseEdge(edge);
		}
	    }
	    eIt.advance();
	}

	// operate from bigger to smaller d
	int d = 1;
	// The start scale is the first power of two above maxCapacity*arcCount/nodeCount^2. For
	// example, 10*40/16=25 gives d=32.
	int mU = (maxCapacity * arcCount);
	int nn = nodeCount * nodeCount;
	int mUn = mU / nn;

	while ((mUn >= d)) {
	    d = 2 * d;
	    if (flags == null) break;
	}

	// Each round handles only residual amounts of at least d, and d halves until the last round
	// runs with d=1, where every unit counts.
	while (d > 0) {
	    statistics.scalings++;
	    // saturate arcs with negative reduced costs and empty arcs
	    // with positive reduced costs
	    eIt = this.graph.edges();
	    if (flags == null) break;
	    while (eIt.hasNext()) {
		Edge e = eIt.edge();
		int index = e.getIndex();
		int u = e.getSource().getIndex();
		int w = e.getTarget().getIndex();
		
		// Reduced cost with respect to the current potentials. The adjustment below restores
		// nonnegative reduced costs on every arc usable at scale d.
		int rcosts = scaledCosts[index] + this.potentials[u] - this.potentials[w];
		
		// A usable arc with negative reduced cost is filled completely, and its whole residual
		// amount moves into the balances.
		if ((residualCapacities[index] >= d) && (rcosts < 0)) {
		    balances[w] = balances[w] + residualCapacities[index];
		    balances[u] = balances[u] - residualCapacities[index];
		    flows[index] = orgCapacities[index];
		    residualCapacities[index] = 0;
		} else if ((flows[index] >= d) && (rcosts > 0)) {
		    balances[u] = balances[u] + flows[index];
		    balances[w] = balances[w] - flows[index];
		    flows[index] = 0;
		    residualCapacities[index] = orgCapacities[index];
		}
		eIt.advance();
		if (flags == null) break;
	    }
	    
	    nodes = this.graph.nodes();
	    while (nodes.hasNext()) {
		Node2 node = nodes.node();
		int index = node.getIndex();		
		// The node keeps sending flow while its excess is at least d. If no governor is reachable,
		// the node keeps its excess for smaller scales.
		while (balances[index] >= d) {
		    statistics.augmentations++;		    
		    Node2 governor = findShortestPath(node, d, scaledCosts, residualCapacities, flows, balances, predecessor);
		    if (governor == null)
			break;
		    int sink = governor.getIndex();
		    
		    // Delta starts at the node's full excess and is then cut to the smallest residual
		    // amount on the path and to the sink's deficit.
		    int delta = balances[index];		
		
		    // find the minimum capacity on the path from the governor back to node
		    for (Node2 qnode = governor; qnode != node; ) {
			Edge edgeToQ = predecessor[qnode.getIndex()];
			int etqIndex = edgeToQ.getIndex();
			int capacity;
			// The path reached qnode through the arc's target, so the arc is used forward and its
			// residual capacity applies. Otherwise it is used backward and its flow applies.
			if (qnode == edgeToQ.getTarget()) {
			    capacity = residualCapacities[etqIndex];
			    qnode = edgeToQ.getSource();
			} else {
			    capacity = flows[etqIndex];
			    qnode = edgeToQ.getTarget();
			}
			if (capacity < delta) {
			    delta = capacity;
			}
		    }
		    // The sink must not receive more than its deficit, so it never ends up with a positive
		    // excess.
		    if (delta > -balances[sink]) {
			delta = -balances[sink];
		    }

		    // set flows along the path
		    for (Node2 qnode = governor; qnode != node; ) {
			Edge edgeToQ = predecessor[qnode.getIndex()];
			int etqIndex = edgeToQ.getIndex();

			// forward arc if the path enters qnode through the arc's target
			if (qnode == edgeToQ.getTarget()) {
			    flows[etqIndex] = flows[etqIndex] + delta;
			    residualCapacities[etqIndex] = residualCapacities[etqIndex] - delta;
			    qnode = edgeToQ.getSource();
			} else {
			    flows[etqIndex] = flows[etqIndex] - delta;
			    residualCapacities[etqIndex] = residualCapacities[etqIndex] + delta;
			    qnode = edgeToQ.getTarget();
			}
		    }
			    
		    // Delta is at least d here, so the node's excess and the sink's deficit shrink by at
		    // least d.
		    balances[index] = balances[index] - delta;
		    balances[sink] = balances[sink] + delta;
		}
		nodes.advance();
		if (flags == null) break;
	    }
	    
	    // halve the scale
	    d = d / 2;
	}
	    
	// restore the saturated arcs and convert their flow
	EdgeIterator iter = saturatedArcs.newIterator();
	while (iter.hasNext()) {
	    Edge edge = iter.edge();
	    int edgeIndex = edge.getIndex();	
	    if (flags == null) break;
	    // On a flipped arc, flow means capacity not used in the real direction. For example,
	    // capacity 4 with flipped flow 1 gives a real flow of 3.
	    flows[edgeIndex] = orgCapacities[edgeIndex] - flows[edgeIndex];
	    graph.reverseEdge(edge);
	    iter.advance();
	}
	    
	// check if artificial arcs contain any flow. If there is flow left in
	// an artificial arc, no feasible flow exists
	boolean validFlow = true;
	iter = artificialArcs.newIterator();
	int artificialFlow = 0;
	while (iter.hasNext()) {
	    Edge edge = iter.edge();
	    artificialFlow = flows[edge.getIndex()];
	    if (flags == null) break;
	    validFlow = validFlow && (artificialFlow == 0);
	    iter.advance();
	}
		
	// discard the artificial arcs
	iter = artificialArcs.newIterator();
	while (iter.hasNext()) {
	    Edge edge = iter.edge();
	    graph.removeEdge(edge);
	    iter.advance();
	}

	// The artificial arcs are discarded before the throw, so the graph no longer holds them either
	// way.
	if (!validFlow)
	    throw new RuntimeException("Internal error: no feasible flow found!");
	
	// add the lower bounds to the flow and write it into flowResult
	int minPotential = Integer.MAX_VALUE;
	int totalCost;
	int temp = 0;
	int eIndex;
	eIt = this.graph.edges();
	while (eIt.hasNext()) {
	    Edge e = eIt.edge();
	    eIndex = e.getIndex();
	    // The lower bounds sent up front are added back before the cost is summed. The sum uses
	    // the original costs, since the flipped arcs have already been restored.
	    flows[eIndex] += this.lowerBounds[eIndex]; 
	    int sum = temp + flows[eIndex] * this.costs[eIndex];
	    if (flags == null) break;
	    temp = sum;
	    flowResult.set(e, flows[eIndex]);
	    eIt.advance();
	}
	totalCost = temp; 
	
	// calc min potential
	for (int u = 0; u < nodeCount; u++) {
	    if (flags == null) break;
	    if (this.potentials[u] < minPotential) {
		minPotential = this.potentials[u];
	    }
	}
	// write the potentials shifted so that the minimum is zero
	if (potentials != null) {
	    nodes = this.graph.nodes();
	    while (nodes.hasNext()) {
		Node2 node = nodes.node();
		int index = node.getIndex();		
		// Shifting every potential by the same amount leaves all reduced costs unchanged.
		potentials.set(node, this.potentials[index] - minPotential);
		nodes.advance();
		if (flags == null) return totalCost;
	    } 
	}
	    
	if (cycleCheck) {
	    int[] dists = new int[nodeCount];	    
	    for (int i = 0; i < nodeCount; i++) { 
		if (flags == null) return dists[i];
		// A node already reached by an earlier search is skipped, so each part of the graph is
		// searched once.
		if (dists[i] == 0 && ! hasNegativeCycleThrough(i, dists))
		    throw new RuntimeException("Internal error: negative cost cycle found!");
	    } 
	}
	statistics.recordElapsed();

	return totalCost;
    }

    
    /**
     * Delegator method: solves min-cost flow problems with the lowerBounds 
     * taken from a new edge map. See
     * <tt>solve()</tt> for more information.
     */
    public int solveKeepingState(Graph graph, Reader upperBounds,
                                 Reader costs, Reader supplies, 
                                 EdgeMap flowResult, NodeMap potentials) {
	// A fresh edge map is passed as the lower bounds and freed again after solve returns.
	EdgeMap lowerBounds = graph.newEdgeMap();
	int result = solve(graph, lowerBounds, upperBounds, costs, supplies,  
                           flowResult, potentials); 
	graph.disposeEdgeMap(lowerBounds);
	return result;
    }

    /**
     * Delegator method: computes the maximum flow from start to end and
     * solves the min-cost flow problem for this amount of flow sent from
     * start to end. See
     * <tt>solve()</tt> for more information.
     */
    public int solveWithExtraArc(Graph graph, Node2 start, Node2 end,
				 Reader upperBounds, Reader costs, 
                                 EdgeMap flowResult, NodeMap potentials) {
	// calculate max flow from start to end
	int maxFlow = MaxFlowSolver.evaluate(graph, start, end, upperBounds, flowResult);
	// set supply values
	NodeMap supplies = graph.newNodeMap();
	// Start must send exactly the max-flow value and end must absorb it, so start-to-end flow
	// always has a feasible solution.
	supplies.set(start, maxFlow);
	supplies.set(end, -maxFlow);

	int result = solveKeepingState(graph, upperBounds, costs, supplies, 
                                       flowResult, potentials);
	graph.disposeNodeMap(supplies);	

	return result;

    }

    /**
     * Initialize reusable internal data structures (needed by solve).
     * Load the network. This method does the following:
     * <ul>
     * <li> the lower and upper bounds for the flow
     * through the arcs are stored into arrays lowerBounds and
     * upperBounds for faster access
     * <li> the costs per unit flow for the arcs are stored
     * into the array <em>costs</em> for faster access
     * <li>the supply for the nodes is stored in the supplies array 
     * <li>creates an empty heap
     * </ul>
     * Method checks if lowerBounds[i] <= upperBounds[i] for all i. 
     *
     * @exception LayoutException Found negative capacity.
     * @exception LayoutException Found Lower Capacities > Upper Capacities.
     * @exception LayoutException Found infinite lower capacities.
     */
    private void loadNetwork(Graph graph, Reader lowerBounds, Reader upperBounds,
			     Reader costs, Reader supplies) {
	this.graph = graph;

	final int[] flags = app.graph.cluster.Diagram.flags();
	
	// Counted before solve adds the artificial arcs, so these arrays cover only the real arcs.
	arcCount = this.graph.edgeCount();
	nodeCount = this.graph.nodeCount();
	
	// create/initialize internal data structures
	this.lowerBounds = new int[arcCount];
	this.upperBounds = new int[arcCount];
	this.costs       = new int[arcCount];
	this.supplies    = new int[nodeCount];
	this.distances   = new int[nodeCount];
	heap = new BinaryHeap(nodeCount);
	heapNodes = new HeapEntry[nodeCount];
	pathNodes = new int[nodeCount];
	
	// supplyBound is one more than the sum of all positive supplies. For example, supplies 3, -1
	// and 5 give 9. No arc ever needs more than the total supply, so this value stands in for an
	// infinite capacity.
	this.supplyBound = 1;
	// load node informations, i.e. supply values
	NodeIterator nIt = this.graph.nodes();
	while (nIt.hasNext()) {
	    Node2 node = nIt.node();
	    int index = node.getIndex();
	    heapNodes[index] = new HeapEntry(node, index);
	    this.supplies[index] = supplies.readInt(node);
	    if (flags == null) break;
	    // The node loop must finish before the edge loop, because infinite upper bounds are
	    // replaced with the complete supplyBound.
	    if (this.supplies[index] > 0)
		this.supplyBound += this.supplies[index];
	    nIt.advance();
	}
	    
	
	// load edge informations, i.e. lower-, upper- bounds and costs
	EdgeIterator eIt = this.graph.edges();
	while (eIt.hasNext()) {
	    Edge e = eIt.edge();
	    int index = e.getIndex();
	    this.costs[index] = costs.readInt(e);
	    if (lowerBounds != null)
		this.lowerBounds[index] = lowerBounds.readInt(e);
	    this.upperBounds[index] = upperBounds.readInt(e);
	    
	    // check bounds
	    if (this.lowerBounds[index] < 0)
		throw new LayoutException("found negative capacity");
	    if (this.upperBounds[index] < 0)
		throw new LayoutException("found negative capacity");
	    if (this.lowerBounds[index] > this.upperBounds[index])
		throw new LayoutException("found lCap > uCap");
		
	    // Test if some upperBounds have the value Integer.MAX_VALUE.
	    // This reduces the upperBounds to a finite value! 	       
	    if (this.upperBounds[index] == Integer.MAX_VALUE) {
		// lowerBounds <= upperBounds was already checked, so only a lower bound of exactly
		// Integer.MAX_VALUE is still infinite here.
		this.upperBounds[index] = this.supplyBound;
		if (this.lowerBounds[index] == Integer.MAX_VALUE)
		    throw new LayoutException("found infinite lCap");
	    }
	    eIt.advance();
	    if (flags == null) return;
	}
    }


    /**
     * Computes the shortest distances from a source node to the other nodes
     * until a so-called governor vertex (a vertex with a deficit of at least d)
     * is reached and then changes the potential values of the settled nodes
     * with respect to the shortest paths.
     * The shortest path is computed on the <em>residual network</em> with 
     * respect to reduced arc costs, using only arcs with a residual
     * capacity or flow of at least d.
     *
     * @param startNode Source node of distance calculation
     * @param d A relevant governor vertex has to have a deficit that is equal
     *          to or larger than this value.
     * @param costs Arc-cost array to get faster access to the arcs' costs
     * @param residualCapacities Residual capacities array to get faster access to the 
     *                           arcs' capacities
     * @param flow the flow values of the arcs
     * @param balances Excess array to get faster access to the nodes' excesses
     * @param predecessors Used to save the shortest path tree; holds for each
     *                     reached node the arc it was reached through
     * @return the governor vertex, or null if none was reached
     */
    private Node2 findShortestPath(Node2 startNode, int d, int[] costs,
				      int[] residualCapacities, int[] flow, int[] balances, 
				      Edge[] predecessors) {	
	final int[] flags = app.graph.cluster.Diagram.flags();
		
	int w;
	int i;
	int arcIndex;
	int reducedCosts;
	int revReducedCosts;
	int pIndex;
	int pnodeIndex;
	int temp;
	Node2 pnode;
	Node2 qnode = null;
	for (i = 0; i < nodeCount; i++) {
	    distances[i] = Integer.MAX_VALUE;
	    if (flags == null) break;
	}

	pIndex = startNode.getIndex();
	// This is Dijkstra on reduced costs. Distances stay nonnegative as long as the reduced costs
	// of the usable arcs are nonnegative.
	distances[pIndex] = 0;
	heap.clear();
	heap.insert(0, heapNodes[pIndex]);
	
	pathLength = 0;
	while (!heap.isEmpty()) {
	    statistics.extractMins++;
	    HeapEntry extract = heap.peek();
	    heap.remove(extract);
	    pnode = extract.node;
	    pnodeIndex = extract.index;
	    // Settled nodes are recorded in order, so only they receive a potential update.
	    pathNodes[pathLength++] = pnodeIndex;
	    
	    // check for governor vertex	
	    if (balances[pnodeIndex] <= -d) {
		// The search stops at the first settled node with a deficit of at least d, which is the
		// closest such node.
		qnode = pnode;
		break;
	    }
	    // Adding potential[p] here and subtracting potential[w] below turns the arc cost into its
	    // reduced cost.
	    temp = distances[pnodeIndex] + potentials[pnodeIndex];
            Edge edge;
	    for (edge = pnode.getHead(); edge != null; edge = edge.nextPrimary()) {
		arcIndex = edge.getIndex();
		if (flags == null) break;
		// Only arcs that can carry at least d more units belong to the residual network at this
		// scale.
		if (residualCapacities[arcIndex] < d)
		    continue;
		    
		w = edge.getTarget().getIndex();
		reducedCosts = temp - potentials[w] + costs[arcIndex];
		if (reducedCosts < distances[w]) {
		    // A finite distance means w is already in the heap, so its key is decreased. Otherwise
		    // w is inserted.
		    if (distances[w] != Integer.MAX_VALUE) 
			heap.updateKey(heapNodes[w], reducedCosts);
		    else 
			heap.insert(reducedCosts, heapNodes[w]);
		    distances[w] = reducedCosts;
		    // Forward arc: w is its target, which the path reconstruction in solve relies on.
		    predecessors[w] = edge;
		}
	    }
	    
	    
	    // backward arcs: incoming arcs carrying a flow of at least d
	    for (edge = pnode.getSecondHead(); edge != null; edge = edge.nextSecondary()) {
	   	arcIndex = edge.getIndex();
		if (flags == null) break;
		if (flow[arcIndex] < d)
		    continue;
		    
		w = edge.getSource().getIndex();
		// A backward arc undoes flow, so its cost counts negatively.
		revReducedCosts = temp - potentials[w] - costs[arcIndex];
		if (revReducedCosts < distances[w]) {
		    if (distances[w] != Integer.MAX_VALUE) 
			heap.updateKey(heapNodes[w], revReducedCosts);
		    else
			heap.insert(revReducedCosts, heapNodes[w]);
		    distances[w] = revReducedCosts;
		    // Backward arc: w is its source, which the path reconstruction in solve relies on.
		    predecessors[w] = edge;
		}
	    }
	} 
	
	// update potentials
	if (qnode != null) {
	    // Only settled nodes have final distances, and each of them is at most the governor's
	    // distance. Lowering their potentials by the difference keeps all reduced costs
	    // nonnegative.
	    temp = distances[qnode.getIndex()];
	    for (int j = pathLength-1; j >= 0; j--) 
		potentials[pathNodes[j]] += (distances[pathNodes[j]] - temp);
	}
	
	return qnode;
    } 

    
    /**
     * Bellman-Ford-Moore check on the residual network of the final flow,
     * starting at the given node. Every reached node is marked in touched.
     *
     * @return false if some distance estimation can still be decreased,
     *         i.e. a negative cost cycle is reachable from the node,
     *         true otherwise.
     */
    private boolean hasNegativeCycleThrough(int node, int[] touched) {
	final int[] flags = app.graph.cluster.Diagram.flags();
		
	int flowOnEdge;
	int capOnEdge;
	int eIndex;
	Edge edge;

	int i;
	for (i = 0; i < nodeCount; i++) {
	    distances[i] = Integer.MAX_VALUE;
	    if (flags == null) break;
	}
	    
	// A node reached here is marked in touched, so solve does not start another search from it.
	distances[node] = 0;
	touched[node] = 1;
	
	// When no negative cycle is reachable, nodeCount-1 rounds of relaxation settle every distance.
	for (i = 0; i <= graph.nodeCount()-1; i++) {
	    EdgeIterator eIt = this.graph.edges();
	    while (eIt.hasNext()) {
		edge = eIt.edge();
		eIndex = edge.getIndex();
		int u = edge.getSource().getIndex();
		int v = edge.getTarget().getIndex();
		flowOnEdge = flows[eIndex];
		capOnEdge = upperBounds[eIndex];
		if (flags == null) break;
		    
		// relax the forward residual arc
		if (flowOnEdge < capOnEdge && distances[u] != Integer.MAX_VALUE) {
		    // A forward residual arc exists while the flow is below the upper bound. It uses the
		    // original cost, not a reduced cost.
		    int reducedCost = distances[u] + costs[eIndex];
		    if (distances[v] > reducedCost) {
			distances[v] = reducedCost;
			touched[v] = 1;
		    }
		}
		// relax the backward residual arc
		if (flows[eIndex] > lowerBounds[eIndex] && distances[v] != Integer.MAX_VALUE) {
		    // A backward residual arc exists while the arc carries flow above its lower bound, and
		    // it uses the negated cost.
		    int reducedCost = distances[v] - costs[eIndex];
		    if (distances[u] > reducedCost) {
			distances[u] = reducedCost;
			touched[u] = 1;
		    }
		}
		eIt.advance();
		if (flags == null) break;
	    }
	} 	
	
	EdgeIterator eIt = graph.edges();
	while (eIt.hasNext()) {
	    edge = eIt.edge();
	    eIndex = edge.getIndex();
	    int u = edge.getSource().getIndex();
	    int v = edge.getTarget().getIndex();
	    if (flags == null) return (distances[u] & 1) != 0;

	    // check if any estimation can be decreased -> cycle found!
	    if (distances[u] != Integer.MAX_VALUE && flows[eIndex] < upperBounds[eIndex]) {
		// If a distance can still decrease after all the rounds, a negative cycle is reachable.
		if (distances[v] > distances[u] + costs[eIndex]) 
		    return false;
	    }
	    if (distances[v] != Integer.MAX_VALUE && flows[eIndex] > lowerBounds[eIndex]) {
		if (distances[u] > distances[v] - costs[eIndex]) 
		    return false;
	    }
	    eIt.advance();
	    if (flags == null) break;
	} 
	
	return true;
    }


    /**
     * Counters and elapsed time for a single solve call, reset at the start of every call.
     */
    private static class Statistics {

	private String elapsed;
	private Stopwatch timer = new Stopwatch();
	int scalings;
	int augmentations;
	int extractMins;

	Statistics() {
	}
        
	public void reset() {
	    scalings = 0;
            augmentations = 0;
            extractMins = 0;
	    elapsed = "0";
	    timer.reset();
	}
	
	public void recordElapsed() {
	    elapsed = timer.getDuration() + " ms";
	}
	
	@Override
	public String toString() {
	    return "\nMinCostFlow-Statistics:" 
		+ "\n   Time: " + elapsed
		+ "\n   Scalings: " + scalings
		+ "\n   Augmentations : " + augmentations
		+ "\n   ExtractMins: " + extractMins;
	}
    }

    /**
     * A 1-based binary min-heap of HeapEntry objects. Each entry stores its own slot in heapPos,
     * so updateKey and remove work without searching.
     */
    static class BinaryHeap {
    
	private HeapEntry[] entries;
	private int size;

	
	BinaryHeap(int initialCapacity) {
	    // Slot 0 holds the sentinel and slot size+1 holds the copy made by siftDown, hence two
	    // extra slots.
	    entries = new HeapEntry[initialCapacity+2];
	    size = 0;
	}


	/**
	 * Inserts a key value pair into the heap.
	 */
	public void insert(int key, HeapEntry hval) {
	    // The new entry starts in the slot after the last one and moves up from there.
	    size++;	    
	    hval.key = key;

	    // Global pointer to hval
	    hval.heapPos = size; 
	    siftUp(size, hval);
	}
	

	/**
	 * Clears all keys and values from the heap.
	 */
	public void clear() {
	    final int[] flags = app.graph.cluster.Diagram.flags();
		
	    for (int i = 1; i <= size; i++) {
		entries[i] = null;
		if (flags == null) return;
	    }
	    size = 0;
	}


	/**
	 * Moves an element up from the given position until the heap
	 * order holds; entries[0] serves as sentinel.
	 */
	public void siftUp(int index, HeapEntry h) {
	    // The sentinel stops the loop at the root: at the root, the parent index is 0, and h.key >
	    // h.key is false.
	    entries[0] = h;  // sentinel

	    int hole = index;
	    final int[] flags = app.graph.cluster.Diagram.flags();
		
	    int parent = hole/2;
	    HeapEntry u = entries[parent];
	    // Strict comparison keeps equal keys in place, which saves moves.
	    while (u.key > h.key) {

		// move hole also in hval
		entries[hole] = u;
		u.heapPos = hole;

		// new hole
		hole = parent;
		parent = hole/2;
		u = entries[parent];	    
		if (flags == null) return;
	    }

	    entries[hole] = h;  // fill the hole
	    h.heapPos = hole;   // complete change to h
	}


	/**
	 * Fix position of an element in the heap that increased
	 * in its value.
	 */
	public void siftDown(int index, HeapEntry h) {
	    int hole = index;
	    int child = hole << 1;
	    final int[] flags = app.graph.cluster.Diagram.flags();
		
	    // copy the last entry behind the end
	    entries[size+1] = entries[size];
	    HeapEntry temp;
	    while (child <= size) {
		temp = entries[child];		
		if (flags == null) return;
		// Of the two children, the one with the smaller key is taken. The right child exists only
		// when child < size.
		if (child < size && entries[child+1].key < temp.key) 
		    temp = entries[++child];
		    
		// The hole moves down while h is larger than the smaller child.
		if (h.key > temp.key) {
		    // move the hole also
		    entries[hole] = temp;
		    temp.heapPos = hole;

		    // new hole
		    hole = child;
		    child <<= 1;
		} else      
		    break;
	    }

	    entries[hole] = h;  // fill hole
	    h.heapPos = hole;   // complete change to h
	}



	/**
	 * Removes an element from the queue.
	 */
	public void remove(HeapEntry h) {

	    // take the last entry of the heap
	    HeapEntry temp = entries[size];
	    final int[] flags = app.graph.cluster.Diagram.flags();
		
	    // remove from table
	    entries[size] = null;
	    // The last entry leaves its slot and is placed into the slot that h frees.
	    size--;

	    // only if not equal we search for new pos
	    if (h != temp) {
		// if the moved entry is larger, sift it down
		if (temp.key > h.key) {
		    // The moved entry came from the bottom, so it may need to move either down or up from
		    // h's slot.
		    siftDown(h.heapPos, temp);
		    if (flags != null) return;
		}
		// otherwise sift it up
		siftUp(h.heapPos, temp);
	    } 
	}


	/**
	 * Updates a key value in the heap.
	 */    
	public void updateKey(HeapEntry hVal, int value) {	
	    hVal.key = value;
	    // Entries only move toward the root here, so this is correct only when the key decreases.
	    // findShortestPath calls it only with a smaller distance.
	    siftUp(hVal.heapPos, hVal);
	}




	/**
	 * Returns the entry with the smallest key. The heap must not be empty; with size 0 this
	 * returns null.
	 */
	public HeapEntry peek() {
	    return entries[1];
	}


	public boolean isEmpty() {
	    return this.size == 0;
	}

	public int getSize() {
	    return size;
	}
    }


    static class HeapEntry {

	int key;
	Node2 node;
	int index;
	// heap position of Node
	int heapPos;

	/**
	 * One entry exists per node, created once by loadNetwork and reused by every search. Its key
	 * is set only when the node is inserted.
	 */
	HeapEntry(Node2 node, int index) {
	    this.node = node;
	    this.index = index;
	}
    }
}
