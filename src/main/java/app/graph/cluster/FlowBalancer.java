package app.graph.cluster;

import app.graph2.AbstractTypedMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.MaxFlowSolver;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Factory;

/** Sets the cluster weights from the node potentials of a flow computed over the distance graph */
class FlowBalancer implements LayoutStep
{

	@Override
	public void apply(LayoutContext context, DistanceMatrix veDistances, DistanceMatrix evDistances)
	{

		// The same balancing runs separately on each matrix.
		balanceOne(veDistances);
		balanceOne(evDistances);
	}

	public void balanceOne(DistanceMatrix primaryDistances)
	{
		
		Graph network = primaryDistances.getGraph();
		int[] flags = Diagram.flags();

		int[] nodeSurplus = new int[network.nodeCount()];

		/*define the cost function*/
		EdgeMap length = network.createEdgeMap();

		ElementSet separations = new ElementSet();
		int flow = 0;

		sum:
		{
			for(EdgeIterator ei = network.edges(); ei.hasNext(); ei.advance())
			{
				Edge e = ei.currentEdge();

				/*the cost of an edge is its distance*/
				length.set(e, (int)primaryDistances.distanceOf(e));

				int separation = primaryDistances.getSeparation(e);

				// Separation moves from the source to the target surplus. For example, 3 on a to b
				// gives a -3 and b +3.
				nodeSurplus[e.source().getIndex()] -= separation;
				nodeSurplus[e.target().getIndex()] += separation;
				flow += separation;
				
				if(flags==null) break sum;
			}
			// Total separation plus one, used as the constant capacity of every edge. For example,
			// separations 2 and 3 give 6.
			flow++;
		}

		/*add the surplus of each node from its two sizes*/
		NodeIterator ni = network.nodes();
		surplus:
		{
			while(ni.hasNext())
			{
				Node2 n = ni.current2();
				// For example, flow 6, size 4 and second size 1 add 18.
				nodeSurplus[n.getIndex()] += flow * n.getSize()
						-(flow * n.getSecondSize());
				ni.advance();
				
				if(flags==null) break surplus;
			}
			ni = network.nodes();
		}

		/*add an edge for every cluster that is the first end of its connector, with the connector's cost as length*/
		while(ni.hasNext())
		{
			Cluster cluster = primaryDistances.primaryVertexOf(ni.current2());
			ConnectorPair pair = primaryDistances.edgeOfVertex(cluster);
			// Only the first cluster of a pair adds the edge, so each connector is counted once.
			if(pair!=null && pair.getFirst()==cluster)
			{
				Edge mine = network.createEdge(pair.getSecond().getStart(),pair.getFirst().getStart());
				length.set(mine, pair.getCost());
				separations.add(mine);
			}
			ni.advance();
			
			if(flags==null) break;
		}

		/*build the solver*/
		ConstantWeight capacityMap = new ConstantWeight(flow);
		ZeroWeight artificialCostMap = new ZeroWeight();
		NodeMap nodeSurplusProperty = Factory.nodeInts(nodeSurplus);

		/*define output targets*/
		EdgeMap flowProperty = network.createEdgeMap();
		NodeMap nodePotentialProperty = network.createNodeMap();

		// Only the node potentials are read back; the flow map is released without being read.
		MaxFlowSolver.evaluate(network, artificialCostMap, capacityMap, length, nodeSurplusProperty, flowProperty, nodePotentialProperty);

		for(NodeIterator vi = network.nodes(); vi.hasNext(); vi.advance())
		{
			Cluster cluster = primaryDistances.primaryVertexOf(vi.current2());
			// A cluster's weight is the potential of its node.
			cluster.setWeight( nodePotentialProperty.readInt( vi.current2() ) );
			
			if(flags==null) break;
		}

		for(EdgeIterator ei = separations.newIterator();ei.hasNext();ei.advance())
		{
			network.removeEdge( ei.currentEdge() );
			
			if(flags==null) return;
		}

		network.disposeEdgeMap( length );
		network.disposeEdgeMap( flowProperty );
		network.disposeNodeMap( nodePotentialProperty );
	}

	/** The same value for every key */
	private static final class ConstantWeight extends AbstractTypedMap
	{
		private final int value;

		public ConstantWeight(int weight)
		{
			value = weight;
		}

		@Override
		public int readInt(Object key)
		{
			return value;
		}
	}

	private static final class ZeroWeight extends AbstractTypedMap
	{
		public ZeroWeight()
		{}

		@Override
		public int readInt(Object key)
		{
			return 0;
		}
	}
}
