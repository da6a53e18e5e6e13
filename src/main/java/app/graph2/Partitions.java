package app.graph2;

import java.util.ArrayList;
import java.util.List;

class Partitions
{
	private static class Candidate
	{
		Edge edge;
		double score;
	}

	/* -------------------------------------------------------------------------
	 * Utility code
	 * -------------------------------------------------------------------------
	 */

	private static void zeroLeafWeights(List<Object> edges, EdgeMap weights)
	{
		// Edges touching a node of total size 1 get weight 0, so they rank below any edge with
		// positive weight when candidates are picked.
		for(Edge e : (List<Edge>) (List) edges)
			if(e.source().getTotalSize() == 1 ||
			   e.target().getTotalSize() == 1)
				weights.set(e, 0.0);
	}

	private void restoreEdges(Graph base, Edge[] elements)
	{
		// Only edges no longer in the graph are added back, so the original edge set returns
		// without duplicates.
		for(int i = elements.length-1; i >= 0; i--)
			if(!base.containsEdge(elements[i]))
				base.reinsertEdge(elements[i]);
	}

	private void copyLabels(Graph base, NodeMap from, NodeMap to)
	{
		NodeIterator nodes = base.nodes();
		while(nodes.hasNext())
		{
			to.set(nodes.current(), from.readInt(nodes.current()));
			nodes.advance();
		}
	}

	// Iterator-based collection code
	private static ArrayList collectEdges(List<Object> vertices)
	{
		ArrayList edges = new ArrayList();
		// Only outgoing lists are walked, so each edge whose source is in the group appears once.
		for(Node2 node : (List<Node2>) (List) vertices)
		{
			Edge e = node.getHead();
			while(e != null)
			{
				edges.add(e);
				e = e.nextPrimary();
			}
		}
		return edges;
	}

	private void zeroWeights(List<Object> edges, EdgeMap weights)
	{
		for(Object o : edges)
			weights.set(o, 0.0);
	}

	private ArrayList copyList(ArrayList patterns)
	{
		ArrayList result = new ArrayList();
		for(Object o : patterns)
			result.add(o);
		return result;
	}

	// Iterator-based collection code
	private List<Object> groupNodes(Graph base, NodeMap partition, int num)
	{
		ArrayList partn = new ArrayList();
		for(int i = 0; i < num; i++)
			partn.add(new ArrayList());
		// With one group, labels are not read and every node goes into group 0. Otherwise each
		// label must lie in 0..num-1.
		if(num == 1)
		{
			NodeIterator nodes = base.nodes();
			while(nodes.hasNext())
			{
				((ArrayList)partn.get(0)).add(nodes.current());
				nodes.advance();
			}
			return partn;
		}
		else
		{
			NodeIterator nodes = base.nodes();
			while(nodes.hasNext())
			{
				((ArrayList) partn.get(partition.readInt(nodes.current()))).add(nodes.current());
				nodes.advance();
			}
		}
		return partn;
	}

	// Modularity of the grouping given by part: the fraction of edges inside
	// groups minus the fraction expected from the group degrees.
	private double computeScore(Edge[] elements, NodeMap part, int groups, boolean directed)
	{
		int i, j, m;

		double xpoI = 0, yminJ = 0;
		final double[][] X = new double[groups][groups];

		// m is the total edge count. search returns early on an edgeless graph, so m is never 0
		// here.
		m = elements.length;
			
		if(directed)
		{
			for(i = m-1; i >= 0; i--)
			{
				int I = part.readInt(elements[i].source());
				int J = part.readInt(elements[i].target());
				X[I][J]++;
			}
		}
		else
		{
			// Undirected edges are counted both ways, then every entry is halved so an edge
			// inside a group counts once there and an edge between groups counts half each way.
			// Example with one group holding two edges: X[0][0]
			// = 2, xpoI = 2/2 = 1, yminJ = (2*2)/4 = 1, so the score is 0.
			for(i = m-1; i >= 0; i--)
			{
				int I = part.readInt(elements[i].source());
				int J = part.readInt(elements[i].target());
				X[I][J]++;
				X[J][I]++;
			}
			for(i = groups-1; i >= 0; i--)
			{
				for(j = groups-1; j >= 0; j--)
					X[i][j] /= 2;
			}
		}
		// for each group...
		for(i = groups-1; i >= 0; i--)
		{
			xpoI += X[i][i];

			double xIplus = 0, xiPlus = 0;

			for(j = groups-1; j >= 0; j--)
			{
				xIplus += X[i][j];
				xiPlus += X[j][i];
			}
			yminJ += xIplus * xiPlus;
		}
		xpoI /= m;
		yminJ /= ((double) m * m);
		return xpoI - yminJ;
	}

	// Iterator-based collection code
	private int splitGroup(Graph base, List<Object> group, NodeMap sides, List<Object> partitions, int partCount)
	{
		// mark the nodes reachable from the group's first node
		boolean[] flags = new boolean[base.nodeCount()];

		// flags marks the nodes reachable from the group's first node after the edge removal.
		Connectivity.markReachableFrom(base, (Node2) group.get(0), false, flags, (boolean[]) null);

		for(Object node : group)
		{
			if(!flags[((Node2) node).getIndex()])
			{
				List next = new ArrayList();
				// The group's list is found by the label of its first node, which is reachable
				// from itself and so keeps its label.
				ArrayList current = ((ArrayList) partitions.get(sides.readInt((Node2) group.get(0))));

				for(Node2 alt : (List<Node2>) (List) group)
				{
					if(!flags[alt.getIndex()])
					{
						// Unreached nodes all take the next free label, partCount, and move to a
						// new list appended at that index. Only one split is made per call, so the
						// result is partCount or partCount + 1.
						sides.set(alt, partCount);
						next.add(alt);
						int index = current.indexOf(alt);
						if(index >= 0) current.remove(index);
					}
				}
				partitions.add(next);
				partCount++;
				break;
			}		
		}
		return partCount;		
	}

	private Candidate bestOf(List<Object> edges, EdgeMap weights)
	{
		double MAX = -Double.MAX_VALUE;
		Candidate result = new Candidate();
		// With no edges, the candidate keeps score -1 and a null edge. On ties the first edge is
		// kept.
		result.score = -1;
		for(Edge e : (List<Edge>) (List) edges)
		{
			if(weights.getDouble(e) > MAX)
			{
				MAX = weights.getDouble(e);
				result.score = weights.getDouble(e);
				result.edge = e;
			}
		}
		return result;
	}

	// Updates the candidate of the given partition from the edges in 'all',
	// then returns the best candidate edge over all partitions.
	private Edge pickCandidate(List<Object> candidates, List<Object> all,
			EdgeMap weights, NodeMap sides, boolean split,
			int partition)
	{
		Edge out = null;

		// A partition of -1 means no group changed, so only the existing candidates are compared.
		if(partition != -1)
		{
			if(!split)
			{
				// replace the partition's candidate with the best of the
				// given edges.
				double max = -Double.MAX_VALUE;
				Candidate c = new Candidate();
				c.score = -1;
				for(Edge e : (List<Edge>) (List) all)
				{
					if(weights.getDouble(e) > max)
					{
						max = weights.getDouble(e);
						c.score = max;
						c.edge = e;
					}
				}
				candidates.set(partition, c);
			}
			else
			{
				// replace the partition's candidate with the best edge of
				// this partition, and add the best edge of the other side.
				double lesser = -Double.MAX_VALUE;
				double greater = -Double.MAX_VALUE;
				Candidate A = new Candidate();
				Candidate B = new Candidate();
				A.score = B.score = -1;
				for(Object o : all)
				{
					Edge e = (Edge) o;

					// Edges whose source kept the old label refresh this partition's candidate,
					// and the rest go to the new group. B is appended at the index equal to the
					// new label, because candidates and partitions grow together, so candidate i
					// always belongs to group i.
					if(sides.readInt(e.source()) == partition)
					{
						if(weights.getDouble(e) > lesser)
						{
							lesser = weights.getDouble(e);
							A.edge = e;
							A.score = lesser;
						}
					}
					else
					{
						if(weights.getDouble(e) > greater)
						{
							greater = weights.getDouble(e);
							B.edge = e;
							B.score = greater;
						}
					}
				}
				candidates.set(partition, A);
				candidates.add(B);
			}
		}

		double max = -Double.MAX_VALUE;
		for(Object o : candidates)
		{
			Candidate c = (Candidate) o;
			if(c.score > max)
			{
				max = c.score;
				out = c.edge;
			}
		}

		return out;
	}

	/* -------------------------------------------------------------------------
	 * Core search code
	 * -------------------------------------------------------------------------
	 */

	// Repeatedly removes the best candidate edge, keeps the labelling with the
	// best score among those with between min and max groups, and returns its
	// group count.
	int search(Graph base, NodeMap part, int min, int max, boolean digraph, Reader weights)
	{
		// An edgeless graph is returned as its components, which also keeps computeScore from
		// dividing by zero.
		if(base.edgeCount() == 0)
			return Connectivity.countComponents(base, part);
		
		Edge[] elements = base.edgeArray();

		// Compute connected components for the given graph.
		int components = Connectivity.countComponents(base, part);

		// create partition set corresponding to connected components.
		List<Object> partitions = groupNodes(base, part, components);

		ArrayList candidates = new ArrayList();

		// set up bestscore variables
		double bestscore = -Double.MAX_VALUE;

		// If no labelling within range is ever scored, best stays 0 and part ends up with these
		// all-zero labels.
		NodeMap employed = Factory.nodeInts(new int[base.nodeCount()]);

		// the initial configuration counts only if it has enough groups.
		int best = 0;
		if(components >= min)
		{
			bestscore = computeScore(elements, part, components, digraph);

			copyLabels(base, part, employed);
			best = components;
		}

		EdgeMap edgeweights = base.createEdgeMap();
		ArrayList edges = null;
		Edge d = null; // the last removed edge
		// Setting splitPart to -1 and split to false makes the first pickCandidate choose only
		// among the initial candidates.
		int splitPart = -1;
		boolean split = false;

		// assign weights to the edges of each group and pick its best edge.
		for(Object partition : partitions)
		{
			ArrayList group = (ArrayList) partition;
			
			// init weights
			edges = collectEdges(group);
			if(weights != null)
				Side2.assign(base, group, edges, edgeweights, digraph, weights);
			else
				Side2.assign(base, group, edges, edgeweights, digraph);
			zeroLeafWeights(edges, edgeweights);
			
			candidates.add(bestOf(edges, edgeweights));
		}

		CachedState state = CachedState.of(base);
		while(true)
		{
			// choose maximum weight without replacement
			d = pickCandidate(candidates, edges, edgeweights, part, split, splitPart);
			
			base.removeEdge(d);
			// The edge is removed before splitGroup so reachability sees the cut. The source label
			// is read before any relabelling, so it names the group the edge belonged to.
			splitPart = part.readInt(d.source());

			// split component, orphan, and reassign vertices.
			ArrayList selected = copyList((ArrayList) partitions.get(splitPart));

			// selected was copied before splitGroup moves nodes out of the group's list, so it
			// still holds both sides, and all of their edges are reweighted below.
			int newComponents = splitGroup(base, selected, part, partitions, components);

			if(newComponents > components)
			{
				split = true;

				// compute new score for new edge groups
				if(newComponents >= min && newComponents <= max)
				{
					double score = computeScore(elements, part, newComponents, digraph);

					if(score > bestscore)
					{
						bestscore = score;
						best = newComponents;
						copyLabels(base, part, employed);
					}
				}

				components = newComponents;
			}
			else
			{
				split = false;
			}
		
			// zero weights for the edges of the split group
			edges = collectEdges(selected);
			zeroWeights(edges, edgeweights);

			// assign weights to these edges
			if(weights != null)
				Side2.assign(base, selected, edges, edgeweights, digraph, weights);
			else
				Side2.assign(base, selected, edges, edgeweights, digraph);

			zeroLeafWeights(edges, edgeweights);

			// The loop continues while the cached state is not stale, fewer than max groups exist
			// and edges remain.
			if(!state.isStopRequested() && (newComponents < max) && (base.edgeCount() != 0)) continue;

			break;
		}

		// The graph gets its original edges back, part receives the best labelling found, and the
		// edge weights are reset.
		restoreEdges(base, elements);
		copyLabels(base, employed, part);
		base.disposeEdgeMap(edgeweights);
		return best;
	}
}
