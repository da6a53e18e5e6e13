package app.graph.cluster;

import app.graph2.CachedState;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Sorting;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Computes two routes between the first and last node of an order: a primary route, then a
 * secondary route that avoids the primary's edges. Afterwards only the edges of both routes stay
 * visible.
 */
class PathRouter
{
    private DescendingCostComparator descendingComparator;
    private AscendingCostComparator ascendingComparator;
    private IndexComparator indexComparator;
    private Graph network;
    private ArrayList[] nodePaths;
    private double[] nodeCosts;
    private ArrayList[] nodeRoutes;
    private double[] nodeRouteCosts;
    private Node2[] edgeOrder; /*the routed nodes in their given order, starting at index 1*/
    private ArrayList[] incomingPaths;
    private ArrayList[] outgoingPaths;
    private ArrayList primaryPaths;
    private ArrayList secondaryPaths;
    private ElementSet usedEdges;
    private EdgeMap costModel;
    
    public PathRouter(Graph network, EdgeMap costModel)
    {
    	int[] flags = Diagram.flags();
    
        this.network = network;
        this.costModel = costModel;

        int nodeCount = network.nodeCount();
        // One slot per edge index, and one for the edge that computeRoutes may add between the ends.
        int maxNodeIndex = network.edgeCount() + 1;
        
        nodePaths = new ArrayList[maxNodeIndex];
        nodeCosts = new double[maxNodeIndex];
        nodeRoutes = new ArrayList[maxNodeIndex];
        nodeRouteCosts = new double[maxNodeIndex];
        
        allocate:
        {
            for(int i = 0; i < maxNodeIndex; i++)
            {
                nodePaths[i] = new ArrayList(nodeCount);
                nodeRoutes[i] = new ArrayList(nodeCount);

            	if(flags==null) break allocate;
            }
            
            // These are indexed by getIndex() in updateLabels, so node indices must stay below
            // nodeCount.
            outgoingPaths = new ArrayList[nodeCount];
            incomingPaths = new ArrayList[nodeCount];
        }
        
        for(int i = 0; i <network.nodeCount(); i++)
        {
            outgoingPaths[i] = new ArrayList(nodeCount);
            incomingPaths[i] = new ArrayList(nodeCount);

        	if(flags==null) return;
        }
        
        usedEdges = new ElementSet();
        // Slot 0 stays unused because filling starts at 1, so an order longer than nodeCount does
        // not fit.
        edgeOrder = new Node2[network.nodeCount() + 1];

        descendingComparator = new DescendingCostComparator();
        ascendingComparator = new AscendingCostComparator();
        indexComparator = new IndexComparator();
    }

    public ArrayList getPrimaryPaths()
    {
        return primaryPaths;
    }
    
    public ArrayList getSecondaryPaths()
    {
        return secondaryPaths;
    }

    public ElementSet getUsedEdges()
    {
        return usedEdges;
    }

    /*computes a primary and a secondary route for the edge between the first and the last node of order.
    distanceLabels holds the rank of each node, indexed by node index*/
    public void computeRoutes(NodeList2 order, int[] distanceLabels)
    {
    	int[] flags = Diagram.flags();
        // The searches run i from sz - 1 down to 1, so the last node, at slot sz, never
        // propagates.
        int sz = order.size();

        /*copy the nodes of order into edgeOrder, starting at index 1*/
        fill:
        {
            int i = 0;
            for(NodeIterator oi = order.iterator4(); oi.hasNext(); oi.advance())
            {
                // The pre-increment puts the first node at slot 1.
                edgeOrder[++i] = oi.current2();

            	if(flags==null) break fill;
            }
            // Cleared on every call, so usedEdges only reflects the latest call.
            usedEdges.clear();
        }

        /*find the primary edge*/
        Node2 from = order.first();
        Node2 to = order.last();
        
        // The primary edge is looked up from both ends; without one, it is created for the search.
        Edge primary = from.findSecondaryEntry(to);
        if(null==primary)
        	primary = to.findSecondaryEntry(from);

        // When true, the primary edge is removed from the secondary route and from the graph once
        // both routes are hidden.
        boolean concealedPrimary = (primary==null);
        if(concealedPrimary)
        {
        	primary = network.createEdge(from, to);
        }

        /*reset the edge paths and costs*/
        for(int i = 0; i < network.edgeCount(); i++)
        {
            nodePaths[i].clear();
            
            if(flags==null) break;
            
            nodeCosts[i] = 0d;
        }

        CachedState cs = CachedState.of(network);
        
        // propagateCosts reads the sorted incoming and outgoing lists, so they must be built
        // before the search.
        updateLabels(distanceLabels);

        int idx;
        primarySearch:
        {
            for(int i = sz - 1; i > 0; i--)
            {
                cs.check();
                Node2 node = edgeOrder[i];
                
                boolean noOutgoing = outgoingPaths[node.getIndex()].isEmpty();
                
                if(flags==null)
                {
                    idx = i;
                    break primarySearch;
                }
                
                if(noOutgoing)
                {
                    continue; /*a node without outgoing edges has nothing to propagate*/
                }
                
                propagateCosts(node, edgeOrder, nodePaths, nodeCosts, distanceLabels);
            }
            
            // Copied so that clearing nodePaths for the secondary search leaves the primary route
            // intact.
            primaryPaths = new ArrayList(nodePaths[primary.getIndex()]);
            idx = primaryPaths.indexOf(primary);
        }
        // idx is -1 when the primary edge is not on its own route.
        if(idx >= 0)
        	primaryPaths.remove(idx); /*do not consider the direct link as part of the route*/
        
		// Collects the edges of both routes so they can be shown again at the end.
		ElementSet usedEdgesClone = new ElementSet();
		/*hide the primary route's edges, so that the secondary route avoids them*/
		int pos = 0;
		hidePrimary:
		{
			while(pos < primaryPaths.size())
			{
				Edge e = (Edge)primaryPaths.get(pos);
				usedEdgesClone.add(e);
				network.hideEdge(e);
				pos++;
				
				if(flags==null) break hidePrimary;
			}
			// pos is shared with the relabel loop, so it is reset to start that loop at slot 0.
			pos = 0;
		}

		/*to find the secondary route, clear all edge paths and sort the edge lists again without the hidden edges*/
		relabel:
		{
			for(; pos < network.edgeCount(); pos++)
			{
				nodePaths[pos].clear();
				nodeCosts[pos] = 0d;
				
				if(flags==null) break relabel;
			}
			updateLabels(distanceLabels); /*update labels sorts the outgoing/incoming edge sets*/
		}

        boolean removePrimary;
        secondarySearch:
        {
            for(int i = sz - 1; i > 0; i--)
            {
                cs.check();
                Node2 node = edgeOrder[i];
                
                boolean noOutgoing = outgoingPaths[node.getIndex()].isEmpty();
                
                if(flags==null)
                {
                    removePrimary = noOutgoing;
                    break secondarySearch;
                }
                
                if(noOutgoing)
                {
                    continue; /*a node without outgoing edges has nothing to propagate*/
                }
                
                propagateCosts(node, edgeOrder, nodePaths, nodeCosts, distanceLabels);
            }

            // Copied for the same reason as the primary route.
            secondaryPaths = new ArrayList(nodePaths[primary.getIndex()]);
            // The primary edge is only dropped from the secondary route when it was created for the
            // search.
            removePrimary = concealedPrimary;
        }
        
        if(removePrimary)
        {
            idx = secondaryPaths.indexOf(primary);
            if(idx >= 0)
            	secondaryPaths.remove(idx);
        }
                
        /*hide the secondary route's edges as well*/
		restore:
		{
			for(int i = 0; i < secondaryPaths.size(); i++)
			{
				Edge e = (Edge)secondaryPaths.get(i);
				usedEdgesClone.add(e);
				network.hideEdge(e);
				
				if(flags==null) break restore;
			}
			
			if(concealedPrimary)
				network.removeEdge(primary);
		}
		
		/*hide every other edge and record it in usedEdges, then show the edges of both routes again*/
		EdgeIterator ei = network.edges();
		collect:
		{
			while(ei.hasNext())
			{
				Edge e = ei.currentEdge();
				// usedEdges ends up holding the edges outside both routes, not the route edges.
				usedEdges.add(e);
				network.hideEdge(e);
				ei.advance();
				
				if(flags==null) break collect;
			}
			ei = usedEdgesClone.newIterator();
		}
		
		// After this loop only the route edges are visible; all others stay hidden.
		while(ei.hasNext())
		{
			network.unhideEdge(ei.currentEdge());
			ei.advance();
			
			if(flags==null) break;
		}
    }

    /**
     * Spreads route costs over the nodes ranked between this node and its highest-ranked outgoing
     * neighbour. outgoingPaths for the node must be non-empty, which the callers ensure by
     * skipping empty ones.
     */
    private void propagateCosts(Node2 node, Node2[] edgeOrder, ArrayList[] edgesPaths, double[] edgeCosts, int[] distanceLabels){
    	
    	int[] flags = Diagram.flags();
    	
        int index = node.getIndex(); /*index of this node*/
        /*the rank of the opposite node of the last sorted outgoing edge*/
        ArrayList nodeEdges = outgoingPaths[index];
        
        // Outgoing edges are sorted ascending by opposite rank, so the last one has the highest
        // rank. For example, ranks 3, 5 and 8 give out = 8.
        int out = distanceLabels[((Edge)nodeEdges.get(nodeEdges.size() - 1)).opposite(node).getIndex()];
        int in = distanceLabels[index];
        
        /*an array of edges along the best incoming path*/
        ArrayList bestPath = new ArrayList();
        double bestCost = 0d;
        
        NodeList2 queue = new NodeList2();
        
        for(EdgeIterator ei = network.edges(); ei.hasNext(); ei.advance())
        {
        	Edge e = ei.currentEdge();
        	int index2 = e.getIndex();
    		
        	nodeRoutes[index2].clear();
    		nodeRouteCosts[index2] = 0d;
    		
    		if(flags==null) break;
        }
    	
    	/*the nodes already put into the queue*/
    	HashSet targetSet = new HashSet();
        
        /*collect the neighbours of the nodes ranked from in to out whose own rank lies in that interval*/
		collect:
		{
			// Ranks are used as positions in edgeOrder, so a node's rank must equal its slot
			// there.
			for(int i = in; i <= out; i++)
			{
				Node2 n2 = edgeOrder[i];
				
				if(flags==null) break collect;
														
				for(EdgeIterator ie = n2.headCursor(); ie.hasNext(); ie.advance())
				{
					Edge e = ie.currentEdge();
					Node2 opposite = e.opposite(n2);

					int oppIndex = opposite.getIndex();
					int mark2 = distanceLabels[oppIndex];
					// Neighbours ranked above out are skipped, and those below in are never
					// queued.
					if(mark2 > out)
						continue;

					if(mark2 >= in)
					{
						if(targetSet.add(opposite)) /*repeat safe*/
							queue.add(opposite);
					}
				}
			}
			
			/*order the collected nodes ascending by rank*/
			indexComparator.setRanks(distanceLabels);
			// Ascending by rank, so lower-ranked nodes are processed first.
			queue.sort(indexComparator);
		}

		for(NodeIterator i = queue.iterator4(); i.hasNext(); i.advance())
		{
			Node2 n2 = i.current2();

			/*find the most expensive route among the incoming edges from nodes ranked above in*/
			ArrayList candidatePath = null;
			double candidateCost = 0d;

			/*use incoming sorted edges*/
			ArrayList incoming = incomingPaths[n2.getIndex()];
			int k = 0;
			
			// Incoming edges are sorted descending by opposite rank. The loop stops at the first
			// neighbour ranked at or below in, and k is left pointing at it.
			while(k < incoming.size())
            {
                Edge e = (Edge)incoming.get(k);
                
                Node2 pnode = e.opposite(n2);
                int pnodeLabel = distanceLabels[pnode.getIndex()];
                
                if(pnodeLabel <= in)
                	break;
                
                int id = e.getIndex();
                // The strict comparison keeps the first of several equal costs.
                if(candidateCost < nodeRouteCosts[id])
                {
                    candidatePath = nodeRoutes[id];
                    candidateCost = nodeRouteCosts[id];
                }
                k++;
            }

			if(candidateCost > bestCost)
			{
				bestPath = candidatePath;
				bestCost = candidateCost;
			}

			/*extend the route by the first incoming edge from a node ranked exactly in*/
			if(k < incoming.size())
			{
				Edge e = (Edge)incoming.get(k);
				if(distanceLabels[e.opposite(n2).getIndex()] == in)
				{
					int id = e.getIndex();
					bestPath.add(e);
					ArrayList path = edgesPaths[id];
					path.clear();
					path.addAll(bestPath);
					// The edge's integer cost is added to the best incoming cost. For example, 4 +
					// 3 gives 7.
					bestCost += (double)costModel.readInt(e);
					edgeCosts[id] = bestCost;
				}
			}

			/*now map the outgoing edges from the node*/
			ArrayList outgoing = outgoingPaths[n2.getIndex()];
			
			for(int k2 = 0; k2 < outgoing.size(); k2++)
            {
                Edge e = (Edge)outgoing.get(k2);
                
                Node2 pnode = e.opposite(n2);
                int pnodeLabel = distanceLabels[pnode.getIndex()];
                
                // Outgoing edges are sorted ascending, so the first neighbour beyond out ends the
                // loop.
                if(pnodeLabel > out)
                	break;
                
				if(n2 != queue.first()) /*the first queued node keeps its recorded cost*/
				{
					int eindex = e.getIndex();
					// Each edge gets its own list, so later changes to bestPath do not reach it.
					ArrayList clone = new ArrayList(bestPath);
					clone.addAll(edgesPaths[eindex]);
					nodeRoutes[eindex] = clone;
					// For example, bestCost 7 plus a recorded edge cost of 2 gives 9.
					nodeRouteCosts[eindex] = bestCost + edgeCosts[eindex];
				}
            }
		}
    }

    /*splits the edges of each node into incoming and outgoing ones by rank, and sorts both lists by
     * the rank of the opposite node*/
    private void updateLabels(int[] distanceLabels){
    	
    	descendingComparator.setRanks(distanceLabels);
    	
    	int[] flags = Diagram.flags();
    	
        ascendingComparator.setRanks(distanceLabels);
         
        NodeIterator ir = network.nodes();
        while(ir.hasNext()) {
            Node2 node = ir.current2();
            int nodeIndex = node.getIndex();
            ArrayList incoming = incomingPaths[nodeIndex];
            incoming.clear();
            ArrayList outgoing = outgoingPaths[nodeIndex];
            outgoing.clear();
            
            EdgeIterator aei = node.headCursor();
            while(aei.hasNext()) {
                Edge edge = aei.currentEdge();
                
                if(flags==null) return;
                
                // Equal ranks count as incoming; only strictly higher-ranked neighbours are
                // outgoing.
                if(distanceLabels[node.getIndex()] < distanceLabels[edge.opposite(node).getIndex()])
                {
                    outgoing.add(edge);
                }
                else
                {
                	incoming.add(edge);
                }
                
                aei.advance();
            }
            
            descendingComparator.setNode(node);
            // Highest-ranked neighbour first; propagateCosts relies on this to stop at the first
            // rank at or below in.
            Sorting.sortListWith(incoming, descendingComparator);
                  
            ascendingComparator.setNode(node);
            // Lowest first, so the last entry is the highest-ranked neighbour that propagateCosts
            // reads as out.
            Sorting.sortListWith(outgoing, ascendingComparator);
            
            ir.advance();
            
            if(flags==null) return;
        }
    }
    
    /**
     * Does nothing.
     */
    public void reset(){}
    
    /**
     * Orders nodes by ascending rank. setRanks must be called before sorting.
     */
    static class IndexComparator implements Comparator
	{
        private int[] ranks;
        
		public void setRanks(int[] value)
		{
            ranks = value;
        }
		
        @Override
        public int compare(Object a, Object b)
		{
            int m1 = ranks[((Node2)a).getIndex()];
            int m2 = ranks[((Node2)b).getIndex()];
            
            return Sorting.compareInts(m1, m2);
        }
    }
    
    
    /**
     * Orders edges by the ascending rank of their end opposite the set node. Both setNode and
     * setRanks must be called first.
     */
    static class AscendingCostComparator implements Comparator
    {
        private Node2 node;
        private int[] ranks;

        public void setNode(Node2 aVertex)
        {
        	node = aVertex;
        }
        
        public void setRanks(int[] aRanks)
        {
        	ranks = aRanks;
        }
        
        @Override
        public int compare(Object o1, Object o2)
        {
            Edge e1 = (Edge)o1;
            Edge e2 = (Edge)o2;
            
            int i1 = ranks[e1.opposite(node).getIndex()];
            int i2 = ranks[e2.opposite(node).getIndex()];
            
            if(i1 < i2)
                return -1;
            else if(i1 > i2)
                return 1;
            else
                return 0;
        }
    }
    
    /**
     * The reverse of AscendingCostComparator: the highest opposite rank comes first.
     */
    static class DescendingCostComparator implements Comparator
    {
        private Node2 node;
        private int[] ranks;

        public void setNode(Node2 aVertex)
        {
        	node = aVertex;
        }
        
        public void setRanks(int[] aRanks)
        {
        	ranks = aRanks;
        }
        
        @Override
        public int compare(Object o1, Object o2)
        {
            Edge e1 = (Edge)o1;
            Edge e2 = (Edge)o2;
            
            int i1 = ranks[e1.opposite(node).getIndex()];
            int i2 = ranks[e2.opposite(node).getIndex()];
            
            if(i1 < i2)
                return +1;
            else if(i1 > i2)
                return -1;
            else
                return 0;
        }
    }
}
