/*
 * Assigns longest-path positions in the graph of each DistanceMatrix. Nodes are visited in
 * topological order starting at 0. Each node's position is written as the integer weight of its
 * primary vertex and then pushed to each successor as position plus the edge's distance. A
 * ConnectorPair led by the node's vertex can raise its partner's start node and send the scan back
 * to the partner. A position above 100000 aborts with a RuntimeException. apply relaxes the first
 * matrix and then the second, each on its own.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ForestFactory;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;

class Relaxer
	implements LayoutStep
{

	public Relaxer()
	{
	}

	@Override
	public void apply(LayoutContext layoutcontext, DistanceMatrix first, DistanceMatrix second)
	{
		relaxEdges(first);
		relaxEdges(second);
	}

	public void relaxEdges(DistanceMatrix matrix)
	{
		Graph graph = matrix.getGraph();
		int[] flags = Diagram.flags();
		NodeMap nodemap = graph.createNodeMap();
		// tryTopoSort writes each node's rank into order by node index; sorted inverts this, so
		// order[4] = 0 puts node 4 in sorted[0].
		int order[] = new int[graph.nodeCount()];
		ForestFactory.tryTopoSort(graph, order);
		Node2 sorted[] = new Node2[graph.nodeCount()];
		NodeIterator nodeiterator = graph.nodes();
		while (nodeiterator.hasMore())
		{
			Node2 node = nodeiterator.current2();
			nodemap.set(node, 0.0D);
			sorted[order[node.getIndex()]] = node;
			nodeiterator.advance();
			if (flags == null)
				break;
		}

		// Longest paths in topological order; a tightened connector pair moves the scan back to its partner
		int i = 0;
		while (true)
		{
			// Each pass handles sorted[i]; once i reaches the node count, the map is disposed and
			// the method returns.
			int state = i;
			scan:
			while (true)
			{
				if (state < sorted.length)
				{
					Node2 node = sorted[i];
					double position = nodemap.readDouble(node);
					try
					{
						// The weight is written before the bound check and truncated to an int, so
						// 12.7 becomes 12.
						matrix.primaryVertexOf(node).setWeight((int)position);
						if (flags == null)
							return;
						if (position > 100000D)
							throw new RuntimeException("Compaction did not terminate ...");
					}
					catch (RuntimeException e)
					{
						throw unwrap(e);
					}
					Cluster vertex = matrix.primaryVertexOf(node);
					ConnectorPair pair = matrix.edgeOfVertex(vertex);
					try
					{
						if (pair != null && pair.getFirst() == vertex)
						{
							// The partner is the start node of the pair's second cluster. If it
							// lies below position minus distance, it is raised to that value and
							// the scan jumps back to the partner's rank, skipping this node's
							// out-edges until the scan reaches it again. Example: position 50 and
							// distance 10 raise a partner at 30 to 40.
							Node2 partner = pair.getSecond().getStart();
							if (nodemap.readDouble(partner) < position - pair.getDistance())
							{
								nodemap.set(partner, position - pair.getDistance());
								i = order[partner.getIndex()];
								if (flags != null)
									break;
							}
						}
					}
					catch (RuntimeException e1)
					{
						throw unwrap(e1);
					}
					EdgeIterator edgeiterator = node.outEdges((Edge)null);
					while (edgeiterator.hasMore())
					{
						Edge edge = edgeiterator.currentEdge();
						double distance = matrix.distanceOf(edge);
						double reach = position + distance;
						double targetPosition = nodemap.readDouble(edge.target());
						// state is 1 only when the target lies below position plus distance, and
						// only then is the target raised. Example: position 5 and distance 3 raise
						// a target at 6 to 8.
						state = reach > targetPosition ? 1 : reach == targetPosition ? 0 : -1;
						if (flags == null)
							continue scan;
						try
						{
							if (state > 0)
								nodemap.set(edge.target(), position + distance);
						}
						catch (RuntimeException e1)
						{
							throw unwrap(e1);
						}
						edgeiterator.advance();
						if (flags == null)
							break;
					}
					// Advances to the next node in topological order.
					i++;
					if (flags != null)
						break;
				}
				graph.disposeNodeMap(nodemap);
				return;
			}
		}
	}

	public void relaxEdge(DistanceMatrix distancematrix, NodeMap nodemap, Node2 node, double position)
	{
		try
		{
			// Sets one node's position and applies the same 100000 bound as the scan.
			nodemap.set(node, position);
			if (position > 100000D)
				throw new RuntimeException("Compaction did not terminate ...");
		}
		catch (RuntimeException e)
		{
			throw unwrap(e);
		}
	}

	private static RuntimeException unwrap(RuntimeException runtimeexception)
	{
		// Returns its argument unchanged; callers throw the result.
		return runtimeexception;
	}

	/** The edges of a least-cost path, by {@link app.graph2.Candidate}'s shortest paths. */
	static app.graph2.ElementSet shortestPathEdgesByCost(Graph graph, Node2 from, Node2 to, boolean directed, double[] cost)
	{
		return app.graph2.Candidate.shortestPathEdgesByCost(graph, from, to, directed, cost);
	}

	/** The cost of a least-cost path, its edges recorded as each node's predecessor. */
	static double pathCostAlongEdges(Graph graph, Node2 from, Node2 to, boolean directed, double[] cost, Edge[] predecessors)
	{
		return app.graph2.Candidate.pathCostAlongEdges(graph, from, to, directed, cost, predecessors);
	}

	/** A cost of one for each edge of the graph, by index. */
	static double[] unitCosts(Graph graph)
	{
		return app.graph2.Candidate.unitCosts(graph);
	}

	/** The path to a node along the recorded predecessors. */
	static app.graph2.ElementSet pathEdges(Node2 from, Node2 to, Edge[] predecessors)
	{
		return app.graph2.Candidate.pathEdges(from, to, predecessors);
	}
}
