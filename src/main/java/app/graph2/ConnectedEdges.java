package app.graph2;

import javax.annotation.Nonnull;

/**
 * Utilities selecting sets of edges of a given graph.
 */
public final class ConnectedEdges
{
	// Prevent instantiation.
	private ConnectedEdges() {}

	/**
	 * Marks edges of {@code base} in {@code added}, counting every edge with
	 * weight 1.
	 * @see #augmentWeighted(Graph, EdgeMap, Reader)
	 */
	public static final void augment(final @Nonnull Graph base, final @Nonnull EdgeMap added)
	{
		// A null reader is replaced by constant weight 1 in augmentWeighted.
		augmentWeighted(base, added, (Reader) null);
	}

	/**
	 * Resets all edges of {@code added} to false, then visits the nodes in
	 * order of the smaller of their remaining weighted out- and in-degree.
	 * A visited node whose in-degree is at least its out-degree gets its
	 * outgoing edges marked, otherwise its incoming edges are marked. A null
	 * weight reader counts every edge with weight 1.
	 */
	public static final void augmentWeighted(final @Nonnull Graph base, final @Nonnull EdgeMap added, @Nonnull Reader weights)
	{
		{
			// Null is accepted despite the annotation, because this is how augment asks for unit
			// weights.
			if(weights == null) weights = Accessors.constant(1.0);
			EdgeIterator edges = base.edges();
			while(edges.hasNext())
			{
				// Every edge starts unmarked, and only the loops below set edges to true.
				added.set(edges.currentEdge(), false);
				edges.advance();
			}
		}


		// Weighted in- and out-degree of each node
		final boolean[] done = new boolean[base.edgeCount()];
		// in and out hold the weights of edges not yet handled. done is indexed by edge index and
		// makes sure each edge is handled exactly once, from whichever endpoint is polled first.
		final double[] in = new double[base.nodeCount()];
		final double[] out = new double[base.nodeCount()];

		IndexedPriorityQueue2 queue = new IndexedPriorityQueue2(base);
		NodeIterator nodes = base.nodes();
		while(nodes.hasNext())
		{
			final Node2 node = nodes.node();
			Edge e;
			double outWeight, inWeight;
			outWeight = inWeight = 0;
			e = node.getHead();
			while(e != null)
			{
				outWeight += weights.readDouble(e);
				e = e.nextPrimary();
			}
			e = node.getSecondHead();
			while(e != null)
			{
				inWeight += weights.readDouble(e);
				e = e.nextSecondary();
			}
			// The key is the smaller remaining degree. For example, a node with out-weight 3 and
			// in-weight 2 gets key 2.
			queue.insert(node, Math.min(outWeight, inWeight));
			out[node.getIndex()] = outWeight;
			in[node.getIndex()] = inWeight;
			nodes.advance();
		}

		while(!queue.isEmpty())
		{
			final Node2 visited = queue.poll();
			final int index = visited.getIndex();
			// Ties favour outgoing edges. Either way, every unhandled edge of the polled node is
			// handled, and the other endpoint's remaining degree and key drop by that edge's
			// weight. Only the edges on one side are marked.
			if(in[index] >= out[index])
			{
				Edge e;

				e = visited.getHead();
				while(e != null)
				{
					final int eIndex = e.index();
					if(done[eIndex]) { }
					else
					{
						final Node2 end = e.target();
						final int endIndex = end.getIndex();
						in[endIndex] -= weights.readDouble(e);
						added.set(e, true);
						// A self-loop's target is the polled node itself, which has already left
						// the queue and must not be updated.
						if(end != visited)
						{
							queue.updateKey(end, Math.min(in[endIndex], out[endIndex]));
						}
						done[eIndex] = true;
					}
					e = e.nextPrimary();
				}
				e = visited.getSecondHead();
				while(e != null)
				{
					final int eIndex = e.index();
					if(done[eIndex]) { }
					else
					{
						final Node2 end = e.source();
						final int endIndex = end.getIndex();
						out[endIndex] -= weights.readDouble(e);
						queue.updateKey(end, Math.min(in[endIndex], out[endIndex]));
						done[eIndex] = true;
					}
					e = e.nextSecondary();
				}
			}
			else
			{
				Edge e;
				e = visited.getHead();
				while(e != null)
				{
					final int eIndex = e.index();
					if(done[eIndex]) { }
					else
					{
						final Node2 end = e.target();
						final int endIndex = end.getIndex();
						in[endIndex] -= weights.readDouble(e);
						if(end != visited)
						{
							queue.updateKey(end, Math.min(in[endIndex], out[endIndex]));
						}
						done[eIndex] = true;
					}
					e = e.nextPrimary();
				}
				e = visited.getSecondHead();
				while(e != null)
				{
					final int eIndex = e.index();
					if(done[eIndex]) { }
					else
					{
						final Node2 end = e.source();
						final int endIndex = end.getIndex();
						out[endIndex] -= weights.readDouble(e);
						added.set(e, true);
						queue.updateKey(end, Math.min(in[endIndex], out[endIndex]));
						done[eIndex] = true;
					}
					e = e.nextSecondary();
				}
			}
		}
	}

	/**
	 * Marks in {@code prune} the edges whose source comes before their target
	 * in the node order computed by ForestFactory.fillDfsOrder; all other
	 * edges are set to false.
	 */
	public static final void pruneOrder(final @Nonnull Graph base, final @Nonnull EdgeMap prune)
	{
		int[] order = new int[base.nodeCount()];
		ForestFactory.fillDfsOrder(base, order);

		EdgeIterator it = base.edges();
		while(it.hasNext())
		{
			// order is indexed by node index.
			Edge e = it.currentEdge();
			prune.set(e, false);
			// Every edge is written. It ends true only if its source comes strictly before its
			// target.
			if(order[e.source().getIndex()] < order[e.target().getIndex()])
				prune.set(e, true);
			it.advance();
		}
	}

	/**
	 * Collects edges met by a walk over the graph; the walk stops at the first
	 * edge leading to a node that is still in progress.
	 * @param bi the flag passed to the walker's setReuse.
	 */
	public static final @Nonnull ElementSet findCuts(final @Nonnull Graph base, final boolean bi)
	{
		final ElementSet result = new ElementSet();
		final DfsVisitor collector = new ResultCollector(result);
		collector.setReuse(bi);
		collector.collectDistinct(base);
		return result;
	}

	private static final class ResultCollector extends DfsVisitor
	{
		private final ElementSet result;
		boolean done;

		public ResultCollector(ElementSet result) { this.result = result; this.done = false; }

		@Override protected void onEdge(final Edge e, final Node2 node, final boolean reused)
		{
			if(!done)
			{
				if(state.read(node) == IN_PROGRESS)
				{
					// The edge leads back to a node still in progress: stop the walk.
					done = true;
					this.stop();
					// remaining tracks the size of result as the leading edges that do not touch
					// node are dropped.
					int remaining = result.size();
					EdgeIterator it = result.newIterator();
					it.release();
					while(it.hasNext())
					{
						Node2 source = it.currentEdge().source();
						if(source == node || it.currentEdge().target() == node) break;
						it.remove3();
						remaining--;
					}

					if(e.isSelfLoop())
						result.clear();
					else
					{
						// The pre-decrement keeps one edge. With remaining 3, two edges are polled
						// from the front before e is appended.
						while(--remaining > 0)
							result.pollFirst();
					}

					result.addLast(e);
				}
				else if(reused)
					result.addLast(e);
			}
		}

		@Override protected void onLink(final Edge e, final Node2 node)
		{
			// Each link made while still walking takes back the most recently collected edge.
			if(!done)
				result.unlink(result.tail());
		}
	}

	/**
	 * If {@code undirected} is {@code true}, collects the edges whose two
	 * endpoints get the same label from Connectivity.countCuts; otherwise
	 * collects the marked edges and the edges of blocks holding more than one
	 * unmarked edge.
	 */
	public static final @Nonnull ElementSet findEdges(final @Nonnull Graph base, final boolean undirected)
	{
		return undirected ? collectEquivalent(base) : collectBridges(base);
	}

	static final ElementSet collectEquivalent(final Graph base)
	{
		final ElementSet result = new ElementSet();
		final NodeMap parity = Factory.nodeInts(new int[base.nodeCount()]);
		Connectivity.countCuts(base, parity);
		EdgeIterator it = base.edges();
		while(it.hasNext())
		{
			final Edge e = it.currentEdge();
			// This keeps the edges whose two endpoints share a label.
			if(parity.readInt(e.source()) == parity.readInt(e.target()))
				result.add(e);
			it.advance();
		}
		return result;
	}

	static final ElementSet collectBridges(final Graph base)
	{
		final EdgeMap blocks = Factory.edgeInts(new int[base.edgeCount()]);
		// Block ids are used as indices into counts, so they must lie in 0..blockCount-1.
		final int blockCount = Connectivity.countBlocksWith(base, blocks, (NodeMap) null);
		final int[] counts = new int[blockCount];
		EdgeIterator it = base.edges();
		while(it.hasNext())
		{
			final Edge e = it.currentEdge();
			// Marked edges are not counted, so counts holds the number of unmarked edges in each
			// block.
			if(!e.isSelfLoop()) counts[blocks.getInt(e)]++;
			it.advance();
		}
		final ElementSet result = new ElementSet();
		it = base.edges();
		while(it.hasNext())
		{
			final Edge e = it.currentEdge();
			// Marked edges are always kept. An unmarked edge is kept only if its block has at
			// least two unmarked edges.
			if(e.isSelfLoop() || counts[blocks.getInt(e)] > 1)
				result.add(e);
			it.advance();
		}

		return result;
	}
}
