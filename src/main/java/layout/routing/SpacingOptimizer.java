/*
 * Computes a gap value per node that measureGap later returns, so that neighbouring bend and proxy
 * nodes leave room for the spread of edge ends at a shared real node. applyPhase must run before
 * measureGap because it allocates and fills the weights, which finishPhase drops. The fill first
 * maps each edge of a bend chain to the edge at the chain's real end node, then compares
 * neighbouring nodes within each layer.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.layout.Graph;

class SpacingOptimizer implements OrderingPhase {

	/**
	 * Gap per node, set to -1 until a compatible pair sets it; present only between applyPhase and
	 * finishPhase.
	 */
	private NodeMap weights;
	double		spacing;

	public SpacingOptimizer () {
	}

	public void setSpacing (double spacing) {
		this.spacing = spacing;
	}

	@Override
	public void applyPhase (Graph graph, EdgeSection layers, Lookup lookup) {
		// One double per node, sized by the graph's node count.
		weights = Factory.nodeDoubles(new double[graph.nodeCount()]);
		computeSpacing(graph, layers, lookup, weights);
	}

	@Override
	public void finishPhase (Graph graph, EdgeSection layers, Lookup lookup) {
		weights = null;
	}

	private void computeSpacing (Graph graph, EdgeSection layers, Lookup lookup,
			NodeMap weights) {
		// Both arrays are indexed by edge index and start by mapping an edge to itself, so an edge
		// outside a bend chain resolves to itself.
		Edge[] outboundInit = new Edge[graph.edgeCount()];
		Edge[] inboundInit = new Edge[graph.edgeCount()];
		boolean flag = LayoutFlags.active();

		for (EdgeIterator it = graph.edges(); it.hasNext(); ) {
			outboundInit[it.currentEdge().index()] = it.currentEdge();
			inboundInit[it.currentEdge().index()] = it.currentEdge();
			it.advance();
			if (flag) {
				break;
			}
		}

		int j = 0;
		scan: while (true) {
			int cur = j;
			int end = layers.getLayerIndex();
			ListNode head = null;
			ListNode i = null;
			Node2 second = null;
			int phase;
			// map the edges of bend chains to the edge at their real end node
			collect: while (true) {
				if (cur < end) {
					head = layers.getNode(j).getPlacement().head();
					if (flag) {
						phase = 1;
						break;
					}
					i = head;
					while (i != null) {
						Node2 source = (Node2)i.getValue();
						// Each visited node starts with a gap of -1.
						weights.set(source, -1.0);
						cur = (byte)lookup.stateOf(source).getPlacement().code();
						end = (byte)LayoutFlags.BEND.code();
						if (flag) {
							continue collect;
						}
						// Only real, non-bend nodes start the walks through bend chains.
						if (cur != end) {
							Edge incoming = source.getSecondHead();
							Node2 origin;
							while (true) {
								if (incoming != null) {
									origin = incoming.source();
									if (flag) {
										break;
									}
									Node2 bend = origin;
									while (true) {
										if ((byte)lookup.stateOf(bend).getPlacement().code() == (byte)LayoutFlags.BEND
												.code()) {
											Edge oe = bend.getSecondHead();
											// Each edge inside an incoming chain is mapped to the
											// edge that finally enters the real node.
											inboundInit[oe.index()] = incoming;
											bend = oe.source();
											if (flag) {
												break;
											}
											if (!flag) {
												continue;
											}
										}
										incoming = incoming.nextInEdge();
										break;
									}
									if (!flag) {
										continue;
									}
								}
								origin = source;
								break;
							}

							Edge outgoing = origin.getHead();
							while (outgoing != null) {
								second = outgoing.target();
								if (flag) {
									phase = 2;
									break collect;
								}
								Node2 bend = second;
								while (true) {
									if ((byte)lookup.stateOf(bend).getPlacement().code() == (byte)LayoutFlags.BEND
											.code()) {
										Edge oe = bend.getHead();
										// Each edge inside an outgoing chain is mapped to the edge
										// that leaves the real node.
										outboundInit[oe.index()] = outgoing;
										bend = oe.target();
										if (flag) {
											break;
										}
										if (!flag) {
											continue;
										}
									}
									outgoing = outgoing.nextOutEdge();
									break;
								}
								if (flag) {
									break;
								}
							}
						}
						i = i.getPrev();
						if (flag) {
							break;
						}
					}
					j++;
					if (!flag) {
						continue scan;
					}
				}
				j = 0;
				phase = 0;
				break;
			}

			// compute the spacing between neighbouring nodes of each layer
			while (true) {
				int index;
				pair: {
					switch (phase) {
					case 0:
						index = j;
						break pair;
					case 1:
						i = head;
						if (i != null) {
							second = (Node2)i.getValue();
							phase = 2;
							continue;
						}
						break;
					default: {
						Node2 source = second;
						NodeInfo2 first = lookup.stateOf(source);
						ListNode next = i.getPrev();
						do {
							if (next == null) {
								break;
							}
							Node2 sink = (Node2)next.getValue();
							NodeInfo2 state = lookup.stateOf(sink);
							// Only a pair in which both nodes are bends or proxies gets a gap.
							index = areCompatible(state, first) ? 1 : 0;
							if (flag) {
								break pair;
							}
							if (index != 0) {
								// The slack is the summed cost of both nodes and is added only to
								// a nonzero distance, so ends at the same x keep a gap of 0.
								double slack = edgeCost(source, first, lookup)
										+ edgeCost(sink, state, lookup);
								boolean scaled = false;
								// With one in-edge each, both chains are traced back to their real
								// source; if that node is shared, the gap is the horizontal
								// distance between the two source offsets, e.g. x = 10 and x = -5
								// give 15, then 15 plus slack.
								if (sink.getSecondSize() == 1
										&& source.getSecondSize() == 1) {
									Edge sourceIn = source.getSecondHead();
									Edge sinkIn = sink.getSecondHead();
									Edge sourceOut = outboundInit[sourceIn.index()];
									Edge sinkOut = outboundInit[sinkIn.index()];
									if (sourceOut.source() == sinkOut.source()) {
										double dist = Math.abs(graph.getSourceOffset(
												sourceOut).x
												- graph.getSourceOffset(sinkOut).x);
										if (dist > 0) {
											dist += slack;
										}
										// The value is stored on source, the node met before sink
										// in the walk.
										weights.set(source, dist);
										scaled = true;
									}
								}

								// The same check for single out-edges uses the target offsets;
								// when both checks apply, the larger value is kept.
								if (sink.getSize() == 1 && source.getSize() == 1) {
									Edge sourceIn = source.getHead();
									Edge sinkIn = sink.getHead();
									Edge sourceOut = inboundInit[sourceIn.index()];
									Edge sinkOut = inboundInit[sinkIn.index()];
									if (sourceOut.target() == sinkOut.target()) {
										double dist = Math.abs(graph.getTargetOffset(sourceOut).x
														- graph.getTargetOffset(sinkOut).x);
										if (dist > 0) {
											dist += slack;
										}
										if (scaled) {
											double facing = weights.readDouble(source);
											dist = Math.max(dist, facing);
											if (dist > facing) {
												weights.set(source, dist);
											}
											if (flag) {
												weights.set(source, dist);
											}
										} else {
											weights.set(source, dist);
										}
									}
								}
							}

							source = sink;
							first = state;
							next = next.getPrev();
						} while (!flag);
						break;
					}
					}
					j++;
					if (flag) {
						return;
					}
					phase = 0;
					continue;
				}
				if (index >= layers.getLayerIndex()) {
					return;
				}
				head = layers.getNode(j).getPlacement().head();
				phase = 1;
			}
		}
	}

	/**
	 * True only when both placements are among the bend and proxy kinds listed.
	 */
	private boolean areCompatible (NodeInfo2 sink, NodeInfo2 source) {
		switch (sink.getPlacement()) {
		case BEND:
			// $FALL-THROUGH$
		case SIDE_PROXY:
		case SAME_LAYER_SIDE_PROXY:
		case TARGET_BACK_LOOP_PROXY:
		case SOURCE_BACK_LOOP_PROXY:
			switch (source.getPlacement()) {
			case BEND:
				// $FALL-THROUGH$
			case SIDE_PROXY:
			case SAME_LAYER_SIDE_PROXY:
			case TARGET_BACK_LOOP_PROXY:
			case SOURCE_BACK_LOOP_PROXY:
				return true;
			default:
				return false;
			}
		default:
			return false;
		}
	}

	@Override
	public double measureGap (Graph graph, Branch layer, Lookup lookup,
			Node2 sink, Node2 source) {
		// A missing neighbour means no gap.
		if ((sink == null) || (source == null)) {
			return 0;
		}
		// Nodes that no compatible pair touched read as -1 from the first pass.
		return weights.readDouble(sink);
	}

	private static double edgeCost (Node2 node, NodeInfo2 state,
			Lookup lookup) {
		return LayoutConstants.costOf(node, state, lookup);
	}

}
