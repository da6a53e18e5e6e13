package A.A.A.C.L;

import A.A.A.C.CB;
import A.A.A.C.KC;
import A.A.A.C.VB;
import A.A.A.C.fA;
import A.A.A.C.hB;
import A.A.A.D.DC;
import A.A.A.D.FC;
import A.A.A.D.NA;
import A.A.A.D.QB;
import A.A.A.D.bA;
import A.A.A.D.gA;
import A.A.A.D.hA;
import A.A.A.D.xB;
import A.A.A.D.yB;
import A.A.A.D.zB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

class M extends CB {
	private fA graph;
	/**
	 * Maps each segment to the channel it was registered in. Replaced segments are mapped to null
	 * rather than removed.
	 */
	private MA segmentChannels;
	private A.A.A.D.K handledNodes;
	private bA handledEdges;
	private A.A.A.D.K nodeData;
	private zB auxGraph;
	/**
	 * Edges left out of distribution because their first segment was unusable or a channel lookup
	 * failed.
	 */
	private bA skippedEdges;
	private bA edgeChains;
	private A.A.A.D.d overlapChannels;
	private A.A.A.D.d otherChannels;
	private DC channelSideLists;
	private DC nodeSideLists;
	private DC channelNeighbors;
	/**
	 * channelNodes and nodeChannels are inverse maps between the channels with L() != E() and the
	 * nodes of the channel graph.
	 */
	private i channelNodes;
	private A.A.A.D.K nodeChannels;
	private A.A.A.D.K nodeEdgeSides;
	/**
	 * Slot counts for the node side currently in assignSlots, sorted by ascending position.
	 */
	private A.A.A.D.d slots;
	private static final byte SIDE_WEST = 1;
	private static final byte SIDE_EAST = 2;
	private static final byte SIDE_NORTH = 8;
	private static final byte SIDE_SOUTH = 4;
	private static final double EPSILON = 0.01;
	boolean fillFreeSlots;
	boolean rerouteAll;
	boolean gridRouting;
	QB gridOrigin;
	int gridMinDistance;
	int gridSpacing;
	double minDistance;
	Q routingMode;
	Object affectedNodesKey = A.A.A.C.b.B;
	Object affectedEdgesKey = A.A.A.C.b.C;
	/**
	 * splitNodeSet keeps a node from being added to splitNodes twice, while splitNodes keeps the
	 * insertion order used by mergeSplitEdges.
	 */
	Set<Object> splitNodeSet;
	List<Object> splitNodes;

	public M() {
		super((VB) null);
	}

	@Override
	public void A(fA layoutGraph) {
		String guard = Q.A();
		l1: {
			IllegalStateException e;
			// Each routing mode needs its data provider. A missing provider throws before the core
			// layouter runs.
			if (routingMode == Q.ROUTE_AFFECTED_EDGES) {
				Object key = affectedEdgesKey;
				DC provider = layoutGraph.G(key);
				try {
					if (provider == null) {
						throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
					}
				} catch (IllegalStateException e1) {
					throw rethrow(e1);
				}
				try {
					if (guard != null) {
						break l1;
					}
				} catch (IllegalStateException e1) {
					e = e1;
					throw rethrow(e);
				}
			}
			try {
				if (routingMode != Q.ROUTE_EDGES_AT_AFFECTED_NODES) {
					break l1;
				}
			} catch (IllegalStateException e1) {
				e = e1;
				throw rethrow(e);
			}
			Object key = affectedNodesKey;
			DC provider = layoutGraph.G(key);
			try {
				if (provider == null) {
					throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
				}
			} catch (IllegalStateException e1) {
				throw rethrow(e1);
			}
		}
		VB coreLayouter = С();
		try {
			if (coreLayouter != null) {
				coreLayouter.A(layoutGraph);
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		try {
			// When T() is zero, the run ends after the core layouter and no field of this instance
			// is set or cleared.
			if (layoutGraph.T() == 0) {
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		graph = layoutGraph;
		edgeChains = layoutGraph.h();
		yB edges = layoutGraph.f();
		while (true) {
			if (edges.C()) {
				try {
					edgeChains.A(edges.K(), new D(edges.K()));
					edges.B();
					if (guard == null) {
						break;
					}
					if (guard != null) {
						continue;
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
			}
			// markLabeledEdges must run before splitEdges, which copies the chain flags it sets.
			// splitEdges runs before findChannels so that split nodes are part of the finder's
			// graph. findChannels fills the lists buildChannelGraph reads, and assignSegments
			// needs channelNodes from buildChannelGraph.
			markLabeledEdges();
			auxGraph = new zB();
			nodeData = auxGraph.i();
			handledNodes = auxGraph.i();
			handledEdges = auxGraph.h();
			segmentChannels = new MA();
			skippedEdges = layoutGraph.h();
			splitEdges(layoutGraph);
			findChannels();
			buildChannelGraph();
			assignSegments();
			break;
		}
		l3: {
			IllegalStateException e;
			l4: {
				IllegalStateException e1;
				l5: {
					try {
						// routingMode must be set before A() is called, because a switch on a null
						// enum throws NullPointerException.
						switch (routingMode) {
							case ROUTE_EDGES_AT_AFFECTED_NODES:
								routeAffectedNodes();
								if (guard == null) {
									break;
								}
								break l3;
							case ROUTE_AFFECTED_EDGES:
								break;
							default:
								break l4;
						}
					} catch (IllegalStateException e2) {
						try {
							throw rethrow(e2);
						} catch (IllegalStateException e3) {
							e1 = e3;
							break l5;
						}
					}
					try {
						try {
							routeAffectedEdges();
							if (guard == null) {
								break l4;
							}
							break l3;
						} catch (IllegalStateException e2) {
							e1 = e2;
						}
					} catch (IllegalStateException e2) {
						e = e2;
						throw rethrow(e);
					}
				}
				try {
					throw rethrow(e1);
				} catch (IllegalStateException e2) {
					e = e2;
					throw rethrow(e);
				}
			}
			try {
				routeAllNodes();
				break l3;
			} catch (IllegalStateException e1) {
				e = e1;
			}
			throw rethrow(e);
		}
		// Split halves are routed as separate edges and are joined only after routing.
		mergeSplitEdges();
		layoutGraph.A(skippedEdges);
		layoutGraph.A(edgeChains);
		channelNodes = null;
		nodeSideLists = null;
		channelSideLists = null;
		channelNeighbors = null;
		nodeSideLists = null;
		otherChannels = null;
		overlapChannels = null;
		nodeChannels = null;
	}

	public void setRoutingMode(@Nonnull Q mode) {
		routingMode = mode;
	}

	/**
	 * Calls A(true, true) or A(false, true) on the chain for each end whose label, from hB.B or
	 * hB.E, reports D(). When graph.S(edge) is empty and exactly one end reports B, C is called
	 * for the other end as well.
	 */
	private void markLabeledEdges() {
		String guard = Q.A();
		yB edges = graph.f();
		while (edges.C()) {
			A.A.A.D.$A edge = edges.K();
			D chain = (D) edgeChains.D(edge);
			hB sourceLabel = hB.B(graph, edge);
			hB targetLabel = hB.E(graph, edge);
			l2: {
				try {
					try {
						if (sourceLabel == null || !sourceLabel.D()) {
							break l2;
						}
					} catch (IllegalStateException e) {
						throw rethrow(e);
					}
					chain.A(true, true);
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
			}
			l3: {
				try {
					try {
						if (targetLabel == null || !targetLabel.D()) {
							break l3;
						}
					} catch (IllegalStateException e) {
						throw rethrow(e);
					}
					chain.A(false, true);
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
			}
			int noBends;
			try {
				noBends = graph.S(edge).size() == 0 ? 1 : 0;
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			l4: {
				IllegalStateException e;
				IllegalStateException e1;
				l5: {
					IllegalStateException e2;
					l6: {
						l7: {
							IllegalStateException e3;
							l8: {
								IllegalStateException e4;
								l9: {
									try {
										try {
											if (noBends == 0 || !chain.B(true)) {
												break l7;
											}
										} catch (IllegalStateException e5) {
											throw rethrow(e5);
										}
										if (chain.B(false)) {
											break l7;
										}
									} catch (IllegalStateException e5) {
										try {
											throw rethrow(e5);
										} catch (IllegalStateException e6) {
											e4 = e6;
											break l9;
										}
									}
									try {
										try {
											chain.C(false, true);
											if (guard == null) {
												break l7;
											}
											break l4;
										} catch (IllegalStateException e5) {
											e4 = e5;
										}
									} catch (IllegalStateException e5) {
										e3 = e5;
										break l8;
									}
								}
								try {
									throw rethrow(e4);
								} catch (IllegalStateException e5) {
									e3 = e5;
								}
							}
							try {
								throw rethrow(e3);
							} catch (IllegalStateException e4) {
								e2 = e4;
								break l6;
							}
						}
						try {
							try {
								if (noBends == 0 || chain.B(true)) {
									break l4;
								}
							} catch (IllegalStateException e3) {
								e2 = e3;
								break l6;
							}
							if (!chain.B(false)) {
								break l4;
							}
						} catch (IllegalStateException e3) {
							e = e3;
							break l5;
						}
						try {
							chain.C(true, true);
							break l4;
						} catch (IllegalStateException e3) {
							e1 = e3;
							throw rethrow(e1);
						}
					}
					try {
						throw rethrow(e2);
					} catch (IllegalStateException e3) {
						e = e3;
					}
				}
				try {
					throw rethrow(e);
				} catch (IllegalStateException e2) {
					e1 = e2;
				}
				throw rethrow(e1);
			}
			edges.B();
			if (guard == null) {
				break;
			}
		}
	}

	/**
	 * Gives each channel with L() != E() a node in a new graph. channelNodes and nodeChannels are
	 * kept as inverse maps, and a zero-length channel gets no node, so channelNodes returns null
	 * for it. Edges join each overlap channel to those of its channelNeighbors that pass bounds.D.
	 */
	private void buildChannelGraph() {
		String guard = Q.A();
		zB channelGraph = new zB();
		try {
			if (nodeChannels != null) {
				channelGraph.A(nodeChannels);
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		nodeChannels = channelGraph.i();
		channelNodes = new i();
		A.A.A.D.GA cursor = otherChannels.r();
		int flag = 0;
		int state;
		while (true) {
			if (cursor.C()) {
				$A channel = ($A) cursor.D();
				l2: {
					try {
						double low = channel.L();
						double high = channel.E();
						flag = low > high ? 1 : low == high ? 0 : -1;
						if (guard == null) {
							state = 1;
							break;
						}
						if (flag == 0) {
							break l2;
						}
					} catch (IllegalStateException e) {
						throw rethrow(e);
					}
					A.A.A.D.B channelNode = channelGraph.l();
					channelNodes.A(channel, channelNode);
					nodeChannels.A(channelNode, channel);
				}
				cursor.B();
				if (guard != null) {
					continue;
				}
			}
			cursor = overlapChannels.r();
			state = 0;
			break;
		}
		l3: while (true) {
			if (state != 0) {
				if (flag != 0) {
					$A channel = ($A) cursor.D();
					l4: {
						try {
							if (channel.L() == channel.E()) {
								break l4;
							}
						} catch (IllegalStateException e) {
							throw rethrow(e);
						}
						A.A.A.D.B channelNode = channelGraph.l();
						channelNodes.A(channel, channelNode);
						nodeChannels.A(channelNode, channel);
						// This is the rectangle spanned by corners D and F: its position is D and
						// its size is F - D.
						A.A.A.D.q bounds = new A.A.A.D.q(channel.D.A, channel.D.C, channel.F.A - channel.D.A, channel.F.C - channel.D.C);
						A.A.A.D.GA neighbors = ((A.A.A.D.d) channelNeighbors.D(channel)).r();
						while (neighbors.C()) {
							$A neighbor = ($A) neighbors.D();
							double low = neighbor.L();
							double high = neighbor.E();
							flag = low > high ? 1 : low == high ? 0 : -1;
							if (guard == null) {
								state = 1;
								continue l3;
							}
							l6: {
								if (flag != 0) {
									A.A.A.D.q neighborBounds = new A.A.A.D.q(neighbor.D.A, neighbor.D.C, neighbor.F.A - neighbor.D.A, neighbor.F.C - neighbor.D.C);
									// A neighbor without a node yet is not linked. All
									// otherChannels already have nodes, but an overlap channel
									// visited later is linked only from its own pass.
									A.A.A.D.B neighborNode = (A.A.A.D.B) channelNodes.D(neighbor);
									try {
										try {
											if (neighborNode == null || !bounds.D(neighborBounds)) {
												break l6;
											}
										} catch (IllegalStateException e) {
											throw rethrow(e);
										}
										channelGraph.A(channelNode, (A.A.A.D.B) channelNodes.D(neighbor));
									} catch (IllegalStateException e) {
										throw rethrow(e);
									}
								}
							}
							neighbors.B();
							if (guard == null) {
								break;
							}
						}
					}
					cursor.B();
					if (guard != null) {
						state = 0;
						continue;
					}
				}
				return;
			}
			flag = cursor.C() ? 1 : 0;
			state = 1;
		}
	}

	/**
	 * Grid mode passes 5 * gridMinDistance to the finder (20 for a gridMinDistance of 4) together
	 * with 0.5; otherwise it passes minDistance.
	 */
	private void findChannels() {
		String guard = Q.A();
		r finder = new r(graph, new FC());
		l1: {
			IllegalStateException e;
			try {
				if (gridRouting) {
					finder.A(5 * gridMinDistance);
					finder.B(0.5);
					if (guard != null) {
						break l1;
					}
				}
			} catch (IllegalStateException e1) {
				try {
					throw rethrow(e1);
				} catch (IllegalStateException e2) {
					e = e2;
					throw rethrow(e);
				}
			}
			try {
				finder.B(minDistance);
				break l1;
			} catch (IllegalStateException e1) {
				e = e1;
			}
			throw rethrow(e);
		}
		finder.A(true);
		finder.A((byte) 8);
		finder.D();
		overlapChannels = finder.f();
		otherChannels = finder.S();
		channelSideLists = finder.T();
		nodeSideLists = finder.a();
		channelNeighbors = finder.e();
	}

	void assignSegments() {
		String guard = Q.A();
		yB edges = graph.f();
		while (edges.C()) {
			A.A.A.D.$A edge = edges.K();
			try {
				if (!skippedEdges.B(edge)) {
					assignEdgeSegments(edge);
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			edges.B();
			if (guard == null) {
				break;
			}
		}
	}

	/**
	 * Registers each segment of edge with the channel it runs in and appends it to the edge's
	 * chain. The first channel comes from the source's side lists, and each next one from the
	 * channels adjacent in the channel graph. The edge is marked skipped if both ends of its first
	 * segment satisfy graph.T(source).E, if that segment has neither constant A nor constant C, or
	 * if any lookup fails. Entries already added for earlier segments remain in place.
	 */
	private void assignEdgeSegments(A.A.A.D.$A edge) {
		String guard = Q.A();
		String guardCopy = guard;
		A.A.A.D.B source = edge.I();
		D chain = (D) edgeChains.D(edge);
		if (chain == null) {
			chain = new D(edge);
			edgeChains.A(edge, chain);
		}
		xB segments = graph.N(edge).C();
		hA segment = segments.R();
		QB start = segment.ň();
		QB end = segment.Ń();
		l1: {
			IllegalStateException e;
			try {
				if (!graph.T(source).E(start)) {
					break l1;
				}
				if (!graph.T(source).E(end)) {
					break l1;
				}
			} catch (IllegalStateException e1) {
				try {
					throw rethrow(e1);
				} catch (IllegalStateException e2) {
					e = e2;
					throw rethrow(e);
				}
			}
			try {
				skippedEdges.A(edge, true);
				return;
			} catch (IllegalStateException e1) {
				e = e1;
			}
			throw rethrow(e);
		}
		EA channel = findStartChannel(edge, start, end, source);
		try {
			if (channel == null) {
				skippedEdges.A(edge, true);
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		l2: {
			IllegalStateException e;
			try {
				if (channel.M()) {
					// A channel with M() true gets the segment's A and its C range; any other
					// channel gets its C and its A range.
					channel.A(edge, start.A, start.C, end.C);
					if (guardCopy != null) {
						break l2;
					}
				}
			} catch (IllegalStateException e1) {
				try {
					throw rethrow(e1);
				} catch (IllegalStateException e2) {
					e = e2;
					throw rethrow(e);
				}
			}
			try {
				channel.A(edge, start.C, start.A, end.A);
				break l2;
			} catch (IllegalStateException e1) {
				e = e1;
			}
			throw rethrow(e);
		}
		segmentChannels.A(segment, channel);
		chain.A(segment);
		segments.B();
		while (segments.C()) {
			hA nextSegment = segments.R();
			QB nextStart = nextSegment.ň();
			QB nextEnd = nextSegment.Ń();
			EA nextChannel = findNextChannel(edge, nextStart, nextEnd, channel);
			try {
				if (nextChannel == null) {
					skippedEdges.A(edge, true);
					return;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			l4: {
				IllegalStateException e;
				try {
					if (nextChannel.M()) {
						nextChannel.A(edge, nextStart.A, nextStart.C, nextEnd.C);
						if (guardCopy != null) {
							break l4;
						}
					}
				} catch (IllegalStateException e1) {
					try {
						throw rethrow(e1);
					} catch (IllegalStateException e2) {
						e = e2;
						throw rethrow(e);
					}
				}
				try {
					nextChannel.A(edge, nextStart.C, nextStart.A, nextEnd.A);
					break l4;
				} catch (IllegalStateException e1) {
					e = e1;
				}
				throw rethrow(e);
			}
			segmentChannels.A(nextSegment, nextChannel);
			chain.A(nextSegment);
			channel = nextChannel;
			segments.B();
			if (guardCopy == null) {
				break;
			}
		}
	}

	/**
	 * Picks the channel in node's side list, on the side the first segment leaves, whose range
	 * holds the segment's fixed coordinate under the half-open test L() <= c < E(). A value equal
	 * to E() belongs to the next channel; for example, c = 20 does not match a channel from 10 to
	 * 20. Returns null when the segment is not axis-parallel within 0.01 or when no range matches.
	 */
	private EA findStartChannel(A.A.A.D.$A edge, QB start, QB end, A.A.A.D.B node) {
		byte[] sides = {1, 2, 8, 4};
		String guard = Q.A();
		EA result = null;
		L sideLists = (L) nodeSideLists.D(node);
		int side = sideIndex(node, start, end);
		String guardCopy = guard;
		try {
			if (side == -9) {
				return null;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		A.A.A.D.d candidates = null;
		double coordinate = 0.0;
		switch (sides[side]) {
			case 1:
				candidates = sideLists.C;
				coordinate = start.A;
				break;
			case 2:
				candidates = sideLists.G;
				coordinate = start.A;
				break;
			case 4:
				candidates = sideLists.H;
				coordinate = start.C;
				break;
			case 8:
				candidates = sideLists.A;
				coordinate = start.C;
				break;
			default:
				break;
		}
		int found = 0;
		A.A.A.D.GA cursor = candidates.r();
		while (cursor.C() && found == 0) {
			EA candidate = (EA) cursor.D();
			try {
				if (coordinate >= candidate.L() && coordinate < candidate.E()) {
					found = 1;
					result = candidate;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			cursor.B();
			if (guardCopy == null) {
				break;
			}
		}
		return result;
	}

	/**
	 * After a channel with M() true the fixed coordinate is the segment's C, otherwise its A. Only
	 * channels adjacent to previous in the channel graph are searched, with the same half-open
	 * range test.
	 */
	private EA findNextChannel(A.A.A.D.$A edge, QB start, QB end, EA previous) {
		EA result = null;
		String guard = Q.A();
		A.A.A.D.B channelNode = (A.A.A.D.B) channelNodes.D(previous);
		String guardCopy = guard;
		double value;
		l1: {
			try {
				if (previous.M()) {
					value = start.C;
					break l1;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			value = start.A;
		}
		double coordinate = value;
		int found = 0;
		yB auxEdges = channelNode.___2();
		while (auxEdges.C() && found == 0) {
			EA candidate = (EA) nodeChannels.D(auxEdges.K().B(channelNode));
			try {
				if (coordinate >= candidate.L() && coordinate < candidate.E()) {
					found = 1;
					result = candidate;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			auxEdges.B();
			if (guardCopy == null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Returns 0 or 1 for a segment of constant A (within 0.01), by whether end.C is at most S + Q
	 * / 2 of node; for example, S = 10 and Q = 30 give 25, so end.C = 25 yields 0. Returns 2 or 3
	 * for constant C, comparing end.A with X + N / 2, and -9 for anything else. A zero-length
	 * segment counts as constant A. NodeSides.sideOf follows the same rule.
	 */
	private int sideIndex(A.A.A.D.B node, QB start, QB end) {
		String guard = Q.A();
		int side;
		IllegalStateException e;
		if (Math.abs(start.A - end.A) < 0.01) {
			double center = graph.S(node) + graph.Q(node) / 2.0;
			try {
				side = end.C <= center ? 0 : 1;
			} catch (IllegalStateException e1) {
				throw rethrow(e1);
			}
			try {
				if (guard != null) {
					return side;
				}
			} catch (IllegalStateException e1) {
				e = e1;
				throw rethrow(e);
			}
		}
		try {
			if (!(Math.abs(start.C - end.C) < 0.01)) {
				return -9;
			}
		} catch (IllegalStateException e1) {
			e = e1;
			throw rethrow(e);
		}
		double center = graph.X(node) + graph.N(node) / 2.0;
		int horizontalSide;
		try {
			horizontalSide = end.A <= center ? 2 : 3;
		} catch (IllegalStateException e1) {
			throw rethrow(e1);
		}
		side = horizontalSide;
		if (guard != null) {
			return side;
		}
		return -9;
	}

	/**
	 * Distributes edges side by side at every node. A node is keyed by minus its current side's
	 * edge count, so a side with 5 edges gets -5. The node stays queued under the key of its next
	 * side, and A() is called once its sides run out or the next side is empty. Since order is
	 * non-increasing in count, the first empty side means all later sides are empty too. With
	 * rerouteAll, a second full pass follows after the side states are reset.
	 */
	void routeAllNodes() {
		A.A.A.D.p queue = new A.A.A.D.p(graph);
		String guard = Q.A();
		nodeEdgeSides = graph.i();
		String guardCopy = guard;
		A.A.A.D.KA nodes = graph.R();
		int flag = 0;
		int state;
		while (true) {
			if (!nodes.C()) {
				state = 0;
				break;
			}
			A.A.A.D.B node = nodes.J();
			NodeSides sides = new NodeSides(this, node, null);
			nodeEdgeSides.A(node, sides);
			int size = sides.currentEdges().size();
			l2: {
				IllegalStateException e;
				try {
					flag = size;
					if (guardCopy == null) {
						state = 1;
						break;
					}
					if (flag <= 0) {
						break l2;
					}
				} catch (IllegalStateException e1) {
					try {
						throw rethrow(e1);
					} catch (IllegalStateException e2) {
						e = e2;
						throw rethrow(e);
					}
				}
				try {
					queue.B(node, -size);
					break l2;
				} catch (IllegalStateException e1) {
					e = e1;
				}
				throw rethrow(e);
			}
			nodes.B();
			if (guardCopy == null) {
				state = 0;
				break;
			}
		}
		while (true) {
			if (state != 0) {
				boolean retry;
				l4: {
					if (flag == 0) {
						A.A.A.D.B node = queue.B();
						NodeSides sides = (NodeSides) nodeEdgeSides.D(node);
						l5: {
							IllegalStateException e;
							l6: {
								try {
									distributeEdges(node, sides.currentEdges());
									auxGraph.d();
									retry = sides.next();
									if (guardCopy == null) {
										break l4;
									}
									if (!retry) {
										break l6;
									}
								} catch (IllegalStateException e1) {
									throw rethrow(e1);
								}
								int size = sides.currentEdges().size();
								IllegalStateException e1;
								l7: {
									try {
										if (size > 0) {
											queue.E(node, -size);
											if (guardCopy != null) {
												break l5;
											}
										}
									} catch (IllegalStateException e2) {
										try {
											throw rethrow(e2);
										} catch (IllegalStateException e3) {
											e1 = e3;
											break l7;
										}
									}
									try {
										try {
											queue.A();
											if (guardCopy == null) {
												break l6;
											}
											break l5;
										} catch (IllegalStateException e2) {
											e1 = e2;
										}
									} catch (IllegalStateException e2) {
										e = e2;
										throw rethrow(e);
									}
								}
								try {
									throw rethrow(e1);
								} catch (IllegalStateException e2) {
									e = e2;
									throw rethrow(e);
								}
							}
							try {
								queue.A();
								break l5;
							} catch (IllegalStateException e1) {
								e = e1;
							}
							throw rethrow(e);
						}
						if (guardCopy != null) {
							state = 0;
							continue;
						}
					}
					retry = rerouteAll;
				}
				if (retry) {
					// The second pass calls D on each channel of the node's side lists with the
					// reversed value distributeEdges uses for that list: false for C and A, true
					// for G and H. It then restarts NodeSides at its first side.
					A.A.A.D.KA allNodes = graph.R();
					l8: while (true) {
						A.A.A.D.B node = null;
						Object item = null;
						int innerState;
						if (allNodes.C()) {
							node = allNodes.J();
							L sideLists = (L) nodeSideLists.D(node);
							item = sideLists.C.r();
							if (guardCopy != null) {
								Object cursor = item;
								while (true) {
									if (((A.A.A.D.GA) cursor).C()) {
										try {
											((EA) ((A.A.A.D.GA) cursor).D()).D(false);
											((A.A.A.D.GA) cursor).B();
											if (guardCopy == null) {
												break;
											}
											if (guardCopy != null) {
												continue;
											}
										} catch (IllegalStateException e) {
											throw rethrow(e);
										}
									}
									cursor = sideLists.G.r();
									break;
								}
								while (true) {
									l11: {
										IllegalStateException e;
										try {
											if (!((A.A.A.D.GA) cursor).C()) {
												break l11;
											}
											((EA) ((A.A.A.D.GA) cursor).D()).D(true);
											((A.A.A.D.GA) cursor).B();
											if (guardCopy == null) {
												break;
											}
										} catch (IllegalStateException e1) {
											try {
												throw rethrow(e1);
											} catch (IllegalStateException e2) {
												e = e2;
												throw rethrow(e);
											}
										}
										try {
											if (guardCopy == null) {
												break l11;
											}
											continue;
										} catch (IllegalStateException e1) {
											e = e1;
										}
										throw rethrow(e);
									}
									cursor = sideLists.A.r();
									break;
								}
								while (true) {
									l13: {
										IllegalStateException e;
										try {
											if (!((A.A.A.D.GA) cursor).C()) {
												break l13;
											}
											((EA) ((A.A.A.D.GA) cursor).D()).D(false);
											((A.A.A.D.GA) cursor).B();
											if (guardCopy == null) {
												break;
											}
										} catch (IllegalStateException e1) {
											try {
												throw rethrow(e1);
											} catch (IllegalStateException e2) {
												e = e2;
												throw rethrow(e);
											}
										}
										try {
											if (guardCopy == null) {
												break l13;
											}
											continue;
										} catch (IllegalStateException e1) {
											e = e1;
										}
										throw rethrow(e);
									}
									cursor = sideLists.H.r();
									break;
								}
								do {
									try {
										if (!((A.A.A.D.GA) cursor).C()) {
											break;
										}
										((EA) ((A.A.A.D.GA) cursor).D()).D(true);
										((A.A.A.D.GA) cursor).B();
										if (guardCopy == null) {
											continue l8;
										}
									} catch (IllegalStateException e) {
										throw rethrow(e);
									}
								} while (guardCopy != null);
								NodeSides sides = (NodeSides) nodeEdgeSides.D(node);
								sides.reset();
								int size = sides.currentEdges().size();
								try {
									if (size > 0) {
										queue.B(node, -size);
									}
								} catch (IllegalStateException e) {
									throw rethrow(e);
								}
								allNodes.B();
								if (guardCopy != null) {
									continue;
								}
								innerState = 0;
							} else {
								innerState = 1;
							}
						} else {
							innerState = 0;
						}
						while (true) {
							if (innerState == 0) {
								if (!queue.D()) {
									node = queue.B();
									item = nodeEdgeSides.D(node);
									innerState = 1;
									continue;
								}
								break;
							}
							NodeSides sides = (NodeSides) item;
							l16: {
								IllegalStateException e;
								l17: {
									try {
										distributeEdges(node, sides.currentEdges());
										auxGraph.d();
										if (guardCopy == null) {
											return;
										}
										if (!sides.next()) {
											break l17;
										}
									} catch (IllegalStateException e1) {
										throw rethrow(e1);
									}
									int size = sides.currentEdges().size();
									IllegalStateException e1;
									l18: {
										try {
											if (size > 0) {
												queue.E(node, -size);
												if (guardCopy != null) {
													break l16;
												}
											}
										} catch (IllegalStateException e2) {
											try {
												throw rethrow(e2);
											} catch (IllegalStateException e3) {
												e1 = e3;
												break l18;
											}
										}
										try {
											try {
												queue.A();
												if (guardCopy == null) {
													break l17;
												}
												break l16;
											} catch (IllegalStateException e2) {
												e1 = e2;
											}
										} catch (IllegalStateException e2) {
											e = e2;
											throw rethrow(e);
										}
									}
									try {
										throw rethrow(e1);
									} catch (IllegalStateException e2) {
										e = e2;
										throw rethrow(e);
									}
								}
								try {
									queue.A();
									break l16;
								} catch (IllegalStateException e1) {
									e = e1;
								}
								throw rethrow(e);
							}
							if (guardCopy == null) {
								break;
							}
							innerState = 0;
						}
						break;
					}
				}
				graph.A(nodeEdgeSides);
				queue.E();
				return;
			}
			flag = queue.D() ? 1 : 0;
			state = 1;
		}
	}

	/**
	 * For each edge with J() true and at least 5 path points, inserts a 1 x 1 split node at
	 * points.n(). A new edge from the original source gets firstPoints; the original edge is
	 * reconnected to run from the split node to its old target. The new chain copies both end
	 * flags of the original. mergeSplitEdges reverses this.
	 */
	void splitEdges(fA layoutGraph) {
		splitNodeSet = new HashSet<>();
		String guard = Q.A();
		splitNodes = new ArrayList<>();
		String guardCopy = guard;
		yB edges = layoutGraph.f();
		while (edges.C()) {
			A.A.A.D.$A edge = edges.K();
			l2: {
				try {
					if (!edge.J()) {
						break l2;
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
				A.A.A.D.d points = layoutGraph.L(edge);
				try {
					if (points.size() < 5) {
						break l2;
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
				A.A.A.D.d firstPoints = new A.A.A.D.d();
				firstPoints.add(points.i());
				firstPoints.add(points.i());
				firstPoints.add(points.n());
				A.A.A.D.B splitNode = layoutGraph.l();
				layoutGraph.A(splitNode, 1.0, 1.0);
				layoutGraph.B(splitNode, (QB) points.n());
				A.A.A.D.$A newEdge = layoutGraph.A(edge.I(), splitNode);
				D newChain = new D(newEdge);
				boolean sourceFixed = ((D) edgeChains.D(edge)).B(true);
				try {
					if (sourceFixed) {
						newChain.A(true, true);
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
				boolean targetFixed = ((D) edgeChains.D(edge)).B(false);
				try {
					if (targetFixed) {
						newChain.A(false, true);
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
				try {
					edgeChains.A(newEdge, newChain);
					layoutGraph.B(newEdge, firstPoints);
					layoutGraph.A(edge, splitNode, edge.K());
					layoutGraph.B(edge, points);
					if (splitNodeSet.add(splitNode)) {
						splitNodes.add(splitNode);
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
			}
			edges.B();
			if (guardCopy == null) {
				break;
			}
		}
	}

	/**
	 * For each split node, secondEdge's points, after m(), get firstEdge's points appended.
	 * secondEdge is then removed, firstEdge is reconnected from secondEdge's source to its own
	 * target and receives the joined points, and the split node is removed.
	 */
	void mergeSplitEdges() {
		String guard = Q.A();
		for (A.A.A.D.B splitNode : (List<A.A.A.D.B>) (List) splitNodes) {
			A.A.A.D.$A firstEdge = splitNode.e();
			A.A.A.D.$A secondEdge = splitNode.W();
			A.A.A.D.d firstPoints = graph.L(firstEdge);
			A.A.A.D.d secondPoints = graph.L(secondEdge);
			try {
				secondPoints.m();
				secondPoints.A(firstPoints);
				graph.D(secondEdge);
				graph.A(firstEdge, secondEdge.I(), firstEdge.K());
				graph.H(splitNode);
				graph.B(firstEdge, secondPoints);
				if (guard == null) {
					return;
				}
				if (guard != null) {
					continue;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			break;
		}
		splitNodeSet = null;
		splitNodes = null;
	}

	/**
	 * Works like routeAllNodes, restricted to nodes for which the affectedNodesKey provider's B is
	 * true. The second pass resets only those nodes as well.
	 */
	void routeAffectedNodes() {
		A.A.A.D.p queue = new A.A.A.D.p(graph);
		String guard = Q.A();
		nodeEdgeSides = graph.i();
		DC affectedNodes = graph.G(affectedNodesKey);
		A.A.A.D.KA nodes = graph.R();
		String guardCopy = guard;
		boolean flag = false;
		int state;
		while (true) {
			if (!nodes.C()) {
				state = 0;
				break;
			}
			A.A.A.D.B node = nodes.J();
			l2: {
				try {
					flag = affectedNodes.B(node);
					if (guardCopy == null) {
						state = 1;
						break;
					}
					if (!flag) {
						break l2;
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
				NodeSides sides = new NodeSides(this, node, null);
				nodeEdgeSides.A(node, sides);
				int size = sides.currentEdges().size();
				try {
					if (size > 0) {
						queue.B(node, -size);
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
			}
			nodes.B();
			if (guardCopy == null) {
				state = 0;
				break;
			}
		}
		while (true) {
			if (state != 0) {
				boolean retry;
				l4: {
					if (!flag) {
						A.A.A.D.B node = queue.B();
						NodeSides sides = (NodeSides) nodeEdgeSides.D(node);
						l5: {
							IllegalStateException e;
							l6: {
								try {
									distributeEdges(node, sides.currentEdges());
									auxGraph.d();
									retry = sides.next();
									if (guardCopy == null) {
										break l4;
									}
									if (!retry) {
										break l6;
									}
								} catch (IllegalStateException e1) {
									throw rethrow(e1);
								}
								int size = sides.currentEdges().size();
								IllegalStateException e1;
								l7: {
									try {
										if (size > 0) {
											queue.E(node, -size);
											if (guardCopy != null) {
												break l5;
											}
										}
									} catch (IllegalStateException e2) {
										try {
											throw rethrow(e2);
										} catch (IllegalStateException e3) {
											e1 = e3;
											break l7;
										}
									}
									try {
										try {
											queue.A();
											if (guardCopy == null) {
												break l6;
											}
											break l5;
										} catch (IllegalStateException e2) {
											e1 = e2;
										}
									} catch (IllegalStateException e2) {
										e = e2;
										throw rethrow(e);
									}
								}
								try {
									throw rethrow(e1);
								} catch (IllegalStateException e2) {
									e = e2;
									throw rethrow(e);
								}
							}
							try {
								queue.A();
								break l5;
							} catch (IllegalStateException e1) {
								e = e1;
							}
							throw rethrow(e);
						}
						if (guardCopy != null) {
							state = 0;
							continue;
						}
					}
					retry = rerouteAll;
				}
				if (retry) {
					A.A.A.D.KA allNodes = graph.R();
					while (true) {
						boolean affected = false;
						int innerState;
						l9: {
							if (allNodes.C()) {
								A.A.A.D.B node = allNodes.J();
								l10: {
									l11: {
										l12: {
											try {
												affected = affectedNodes.B(node);
												if (guardCopy == null) {
													break l10;
												}
												if (!affected) {
													break l12;
												}
											} catch (IllegalStateException e) {
												throw rethrow(e);
											}
											L sideLists = (L) nodeSideLists.D(node);
											A.A.A.D.GA cursor = sideLists.C.r();
											while (true) {
												l14: {
													if (cursor.C()) {
														try {
															((EA) cursor.D()).D(false);
															cursor.B();
															if (guardCopy == null) {
																break l14;
															}
															if (guardCopy != null) {
																continue;
															}
														} catch (IllegalStateException e) {
															throw rethrow(e);
														}
													}
													cursor = sideLists.G.r();
												}
												while (true) {
													l16: {
														IllegalStateException e;
														try {
															if (!cursor.C()) {
																break l16;
															}
															((EA) cursor.D()).D(true);
															cursor.B();
															if (guardCopy == null) {
																break;
															}
														} catch (IllegalStateException e1) {
															try {
																throw rethrow(e1);
															} catch (IllegalStateException e2) {
																e = e2;
																throw rethrow(e);
															}
														}
														try {
															if (guardCopy == null) {
																break l16;
															}
															continue;
														} catch (IllegalStateException e1) {
															e = e1;
														}
														throw rethrow(e);
													}
													cursor = sideLists.A.r();
													break;
												}
												while (true) {
													l18: {
														IllegalStateException e;
														try {
															if (!cursor.C()) {
																break l18;
															}
															((EA) cursor.D()).D(false);
															cursor.B();
															if (guardCopy == null) {
																break;
															}
														} catch (IllegalStateException e1) {
															try {
																throw rethrow(e1);
															} catch (IllegalStateException e2) {
																e = e2;
																throw rethrow(e);
															}
														}
														try {
															if (guardCopy == null) {
																break l18;
															}
															continue;
														} catch (IllegalStateException e1) {
															e = e1;
														}
														throw rethrow(e);
													}
													cursor = sideLists.H.r();
													break;
												}
												while (true) {
													IllegalStateException e;
													try {
														if (!cursor.C()) {
															break;
														}
														((EA) cursor.D()).D(true);
														cursor.B();
														if (guardCopy == null) {
															break l11;
														}
													} catch (IllegalStateException e1) {
														try {
															throw rethrow(e1);
														} catch (IllegalStateException e2) {
															e = e2;
															throw rethrow(e);
														}
													}
													try {
														if (guardCopy == null) {
															break;
														}
														continue;
													} catch (IllegalStateException e1) {
														e = e1;
													}
													throw rethrow(e);
												}
												NodeSides sides = (NodeSides) nodeEdgeSides.D(node);
												sides.reset();
												int size = sides.currentEdges().size();
												try {
													if (size > 0) {
														queue.B(node, -size);
													}
													break;
												} catch (IllegalStateException e) {
													throw rethrow(e);
												}
											}
										}
										allNodes.B();
									}
									if (guardCopy == null) {
										innerState = 0;
										break l9;
									}
									continue;
								}
								innerState = 1;
							} else {
								innerState = 0;
							}
						}
						while (true) {
							if (innerState != 0) {
								if (affected) {
									break;
								}
								A.A.A.D.B node = queue.B();
								NodeSides sides = (NodeSides) nodeEdgeSides.D(node);
								l21: {
									IllegalStateException e;
									l22: {
										try {
											distributeEdges(node, sides.currentEdges());
											auxGraph.d();
											if (guardCopy == null) {
												return;
											}
											if (!sides.next()) {
												break l22;
											}
										} catch (IllegalStateException e1) {
											throw rethrow(e1);
										}
										int size = sides.currentEdges().size();
										IllegalStateException e1;
										l23: {
											try {
												if (size > 0) {
													queue.E(node, -size);
													if (guardCopy != null) {
														break l21;
													}
												}
											} catch (IllegalStateException e2) {
												try {
													throw rethrow(e2);
												} catch (IllegalStateException e3) {
													e1 = e3;
													break l23;
												}
											}
											try {
												try {
													queue.A();
													if (guardCopy == null) {
														break l22;
													}
													break l21;
												} catch (IllegalStateException e2) {
													e1 = e2;
												}
											} catch (IllegalStateException e2) {
												e = e2;
												throw rethrow(e);
											}
										}
										try {
											throw rethrow(e1);
										} catch (IllegalStateException e2) {
											e = e2;
											throw rethrow(e);
										}
									}
									try {
										queue.A();
										break l21;
									} catch (IllegalStateException e1) {
										e = e1;
									}
									throw rethrow(e);
								}
								if (guardCopy == null) {
									break;
								}
								innerState = 0;
							} else {
								affected = queue.D();
								innerState = 1;
							}
						}
						break;
					}
				}
				graph.A(nodeEdgeSides);
				queue.E();
				return;
			}
			flag = queue.D();
			state = 1;
		}
	}

	/**
	 * Collects each node incident to a non-skipped affected edge, once per node through marked.
	 * NodeSides built with the provider keep only sides holding an affected edge, but keep every
	 * edge on such a side, so an affected edge is reordered together with the edges beside it.
	 */
	void routeAffectedEdges() {
		gA affectedNodes = new gA();
		DC affectedEdges = graph.G(affectedEdgesKey);
		String guard = Q.A();
		A.A.A.D.K marked = graph.i();
		String guardCopy = guard;
		A.A.A.D.KA nodes = graph.R();
		l1: while (true) {
			boolean flag = nodes.C();
			l2: while (true) {
				if (flag) {
					A.A.A.D.B node = nodes.J();
					if (guardCopy == null) {
						break;
					}
					yB edges = node.___2();
					while (edges.C()) {
						A.A.A.D.$A edge = edges.K();
						flag = skippedEdges.B(edge);
						if (guardCopy == null) {
							continue l2;
						}
						IllegalStateException e;
						l4: {
							IllegalStateException e1;
							l5: {
								try {
									try {
										if (flag || !affectedEdges.B(edge)) {
											break l4;
										}
									} catch (IllegalStateException e2) {
										throw rethrow(e2);
									}
									if (marked.B(node)) {
										break l4;
									}
								} catch (IllegalStateException e2) {
									try {
										throw rethrow(e2);
									} catch (IllegalStateException e3) {
										e1 = e3;
										break l5;
									}
								}
								try {
									try {
										affectedNodes.add(node);
										marked.A(node, true);
										if (guardCopy == null) {
											break l4;
										}
										break;
									} catch (IllegalStateException e2) {
										e1 = e2;
									}
								} catch (IllegalStateException e2) {
									e = e2;
									throw rethrow(e);
								}
							}
							try {
								throw rethrow(e1);
							} catch (IllegalStateException e2) {
								e = e2;
								throw rethrow(e);
							}
						}
						try {
							edges.B();
							if (guardCopy == null) {
								break;
							}
							continue;
						} catch (IllegalStateException e1) {
							e = e1;
						}
						throw rethrow(e);
					}
					nodes.B();
					if (guardCopy != null) {
						continue l1;
					}
				}
				graph.A(marked);
				break;
			}
			A.A.A.D.p queue = new A.A.A.D.p(graph);
			nodeEdgeSides = graph.i();
			A.A.A.D.KA affectedCursor = affectedNodes.w();
			int value = 0;
			int state;
			while (true) {
				if (!affectedCursor.C()) {
					state = 0;
					break;
				}
				A.A.A.D.B node = affectedCursor.J();
				NodeSides sides = new NodeSides(this, node, affectedEdges);
				nodeEdgeSides.A(node, sides);
				int size = sides.currentEdges().size();
				l7: {
					IllegalStateException e;
					try {
						value = size;
						if (guardCopy == null) {
							state = 1;
							break;
						}
						if (value <= 0) {
							break l7;
						}
					} catch (IllegalStateException e1) {
						try {
							throw rethrow(e1);
						} catch (IllegalStateException e2) {
							e = e2;
							throw rethrow(e);
						}
					}
					try {
						queue.B(node, -size);
						break l7;
					} catch (IllegalStateException e1) {
						e = e1;
					}
					throw rethrow(e);
				}
				affectedCursor.B();
				if (guardCopy == null) {
					state = 0;
					break;
				}
			}
			while (true) {
				if (state != 0) {
					boolean retry;
					l9: {
						if (value == 0) {
							A.A.A.D.B node = queue.B();
							NodeSides sides = (NodeSides) nodeEdgeSides.D(node);
							l10: {
								IllegalStateException e;
								l11: {
									try {
										distributeEdges(node, sides.currentEdges());
										auxGraph.d();
										retry = sides.next();
										if (guardCopy == null) {
											break l9;
										}
										if (!retry) {
											break l11;
										}
									} catch (IllegalStateException e1) {
										throw rethrow(e1);
									}
									int size = sides.currentEdges().size();
									IllegalStateException e1;
									l12: {
										try {
											if (size > 0) {
												queue.E(node, -size);
												if (guardCopy != null) {
													break l10;
												}
											}
										} catch (IllegalStateException e2) {
											try {
												throw rethrow(e2);
											} catch (IllegalStateException e3) {
												e1 = e3;
												break l12;
											}
										}
										try {
											try {
												queue.A();
												if (guardCopy == null) {
													break l11;
												}
												break l10;
											} catch (IllegalStateException e2) {
												e1 = e2;
											}
										} catch (IllegalStateException e2) {
											e = e2;
											throw rethrow(e);
										}
									}
									try {
										throw rethrow(e1);
									} catch (IllegalStateException e2) {
										e = e2;
										throw rethrow(e);
									}
								}
								try {
									queue.A();
									break l10;
								} catch (IllegalStateException e1) {
									e = e1;
								}
								throw rethrow(e);
							}
							if (guardCopy != null) {
								state = 0;
								continue;
							}
						}
						retry = rerouteAll;
					}
					if (retry) {
						A.A.A.D.KA allAffected = affectedNodes.w();
						l13: while (true) {
							A.A.A.D.B node = null;
							Object item = null;
							int innerState;
							if (allAffected.C()) {
								node = allAffected.J();
								L sideLists = (L) nodeSideLists.D(node);
								item = sideLists.C.r();
								if (guardCopy != null) {
									Object cursor = item;
									while (true) {
										if (((A.A.A.D.GA) cursor).C()) {
											try {
												((EA) ((A.A.A.D.GA) cursor).D()).D(false);
												((A.A.A.D.GA) cursor).B();
												if (guardCopy == null) {
													break;
												}
												if (guardCopy != null) {
													continue;
												}
											} catch (IllegalStateException e) {
												throw rethrow(e);
											}
										}
										cursor = sideLists.G.r();
										break;
									}
									while (true) {
										l16: {
											IllegalStateException e;
											try {
												if (!((A.A.A.D.GA) cursor).C()) {
													break l16;
												}
												((EA) ((A.A.A.D.GA) cursor).D()).D(true);
												((A.A.A.D.GA) cursor).B();
												if (guardCopy == null) {
													break;
												}
											} catch (IllegalStateException e1) {
												try {
													throw rethrow(e1);
												} catch (IllegalStateException e2) {
													e = e2;
													throw rethrow(e);
												}
											}
											try {
												if (guardCopy == null) {
													break l16;
												}
												continue;
											} catch (IllegalStateException e1) {
												e = e1;
											}
											throw rethrow(e);
										}
										cursor = sideLists.A.r();
										break;
									}
									while (true) {
										l18: {
											IllegalStateException e;
											try {
												if (!((A.A.A.D.GA) cursor).C()) {
													break l18;
												}
												((EA) ((A.A.A.D.GA) cursor).D()).D(false);
												((A.A.A.D.GA) cursor).B();
												if (guardCopy == null) {
													break;
												}
											} catch (IllegalStateException e1) {
												try {
													throw rethrow(e1);
												} catch (IllegalStateException e2) {
													e = e2;
													throw rethrow(e);
												}
											}
											try {
												if (guardCopy == null) {
													break l18;
												}
												continue;
											} catch (IllegalStateException e1) {
												e = e1;
											}
											throw rethrow(e);
										}
										cursor = sideLists.H.r();
										break;
									}
									do {
										try {
											if (!((A.A.A.D.GA) cursor).C()) {
												break;
											}
											((EA) ((A.A.A.D.GA) cursor).D()).D(true);
											((A.A.A.D.GA) cursor).B();
											if (guardCopy == null) {
												continue l13;
											}
										} catch (IllegalStateException e) {
											throw rethrow(e);
										}
									} while (guardCopy != null);
									NodeSides sides = (NodeSides) nodeEdgeSides.D(node);
									sides.reset();
									int size = sides.currentEdges().size();
									try {
										if (size > 0) {
											queue.B(node, -size);
										}
									} catch (IllegalStateException e) {
										throw rethrow(e);
									}
									allAffected.B();
									if (guardCopy != null) {
										continue;
									}
									innerState = 0;
								} else {
									innerState = 1;
								}
							} else {
								innerState = 0;
							}
							while (true) {
								if (innerState == 0) {
									if (!queue.D()) {
										node = queue.B();
										item = nodeEdgeSides.D(node);
										innerState = 1;
										continue;
									}
									break;
								}
								NodeSides sides = (NodeSides) item;
								l21: {
									IllegalStateException e;
									l22: {
										try {
											distributeEdges(node, sides.currentEdges());
											auxGraph.d();
											if (guardCopy == null) {
												return;
											}
											if (!sides.next()) {
												break l22;
											}
										} catch (IllegalStateException e1) {
											throw rethrow(e1);
										}
										int size = sides.currentEdges().size();
										IllegalStateException e1;
										l23: {
											try {
												if (size > 0) {
													queue.E(node, -size);
													if (guardCopy != null) {
														break l21;
													}
												}
											} catch (IllegalStateException e2) {
												try {
													throw rethrow(e2);
												} catch (IllegalStateException e3) {
													e1 = e3;
													break l23;
												}
											}
											try {
												try {
													queue.A();
													if (guardCopy == null) {
														break l22;
													}
													break l21;
												} catch (IllegalStateException e2) {
													e1 = e2;
												}
											} catch (IllegalStateException e2) {
												e = e2;
												throw rethrow(e);
											}
										}
										try {
											throw rethrow(e1);
										} catch (IllegalStateException e2) {
											e = e2;
											throw rethrow(e);
										}
									}
									try {
										queue.A();
										break l21;
									} catch (IllegalStateException e1) {
										e = e1;
									}
									throw rethrow(e);
								}
								if (guardCopy == null) {
									break;
								}
								innerState = 0;
							}
							break;
						}
					}
					graph.A(nodeEdgeSides);
					queue.E();
					return;
				}
				value = queue.D() ? 1 : 0;
				state = 1;
			}
		}
	}

	/**
	 * Builds auxGraph for the current side of node, then matches through assignSlots. Each slot of
	 * the side's channels gets one aux node, each movable edge end gets one, and each edge end is
	 * linked to the slots it may take. With fewer than two edges there is nothing to reorder.
	 */
	private void distributeEdges(A.A.A.D.B node, FC edges) {
		String guard = Q.A();
		try {
			if (edges.size() < 2) {
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		// Edges and channels are sorted before any aux node is made. The setNext chains follow
		// these orders, and both CapacityChecker and the maxPosition rule in assignSlots depend on
		// them.
		edges.sort(new w(graph, node));
		NodeSides sideEdges = (NodeSides) nodeEdgeSides.D(node);
		byte[] sides = {1, 2, 8, 4};
		L sideLists = (L) nodeSideLists.D(node);
		A.A.A.D.d channels = null;
		boolean reversed = false;
		// The side index from NodeSides is mapped through {1, 2, 8, 4}, the values of SIDE_WEST,
		// SIDE_EAST, SIDE_NORTH and SIDE_SOUTH. The G and H lists are handled with reversed true.
		switch (sides[sideEdges.currentSide()]) {
			case 1:
				channels = sideLists.C;
				reversed = false;
				break;
			case 2:
				channels = sideLists.G;
				reversed = true;
				break;
			case 4:
				channels = sideLists.H;
				reversed = true;
				break;
			case 8:
				channels = sideLists.A;
				reversed = false;
				break;
			default:
				break;
		}
		channels.sort(new n(graph.P(node)));
		prepareChannels(channels, reversed);
		i firstSlotNodes = new i();
		// previous is not reset between channels, so all slot nodes of this side form a single
		// setNext chain in channel order.
		NodeData previous = null;
		A.A.A.D.GA channelCursor = channels.r();
		while (channelCursor.C()) {
			Object item = channelCursor.D();
			l3: while (true) {
				EA channel = (EA) item;
				A.A.A.D.d channelSlots = channel.G(reversed);
				if (channelSlots == null) {
					break;
				}
				A.A.A.D.GA slotCursor = channelSlots.r();
				do {
					if (!slotCursor.C()) {
						break;
					}
					EA._A slot = (EA._A) slotCursor.D();
					A.A.A.D.B slotNode = auxGraph.l();
					slot.D = slotNode;
					item = previous;
					if (guard == null) {
						continue l3;
					}
					try {
						if (item != null) {
							previous.setNext(slotNode);
						}
					} catch (IllegalStateException e) {
						throw rethrow(e);
					}
					NodeData slotData = new NodeData();
					try {
						slotData.isChannel = true;
						slotData.setData(new ChannelPosition(channel, slot.B));
						slotData.setWidth(slot.A);
						nodeData.A(slotNode, slotData);
						if (previous == null) {
							firstSlotNodes.A(channel, slotNode);
						}
					} catch (IllegalStateException e) {
						throw rethrow(e);
					}
					previous = slotData;
					slotCursor.B();
				} while (guard != null);
				break;
			}
			channelCursor.B();
			if (guard == null) {
				break;
			}
		}
		NodeData previousEdgeData = null;
		yB edgeCursor = edges.z();
		while (edgeCursor.C()) {
			A.A.A.D.$A edge = edgeCursor.K();
			boolean isSource;
			try {
				isSource = edge.I() == node;
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			boolean atSource = isSource;
			D chain = (D) edgeChains.D(edge);
			l6: {
				IllegalStateException e;
				IllegalStateException e1;
				l7: {
					try {
						// An edge end with B or D set at this end, a chain with D() set, or a
						// skipped edge gets no aux node and keeps its current position.
						if (chain.B(atSource)) {
							break l6;
						}
						if (chain.D(atSource)) {
							break l6;
						}
					} catch (IllegalStateException e2) {
						try {
							throw rethrow(e2);
						} catch (IllegalStateException e3) {
							e = e3;
							break l7;
						}
					}
					try {
						try {
							if (chain.D()) {
								break l6;
							}
						} catch (IllegalStateException e2) {
							e = e2;
							break l7;
						}
						if (skippedEdges.B(edge)) {
							break l6;
						}
					} catch (IllegalStateException e2) {
						e1 = e2;
						throw rethrow(e1);
					}
					A.A.A.D.B edgeNode = auxGraph.l();
					try {
						chain.A(edgeNode);
						if (previousEdgeData != null) {
							previousEdgeData.setNext(edgeNode);
						}
					} catch (IllegalStateException e2) {
						throw rethrow(e2);
					}
					NodeData edgeData = new NodeData();
					previousEdgeData = edgeData;
					edgeData.isChannel = false;
					edgeData.setData(edge);
					nodeData.A(edgeNode, edgeData);
					// This is the end segment at node: the first segment when node is the source,
					// otherwise the last.
					A.A.A.D.GA segments = chain.B();
					l8: {
						IllegalStateException e2;
						try {
							if (atSource) {
								segments.E();
								if (guard != null) {
									break l8;
								}
							}
						} catch (IllegalStateException e3) {
							try {
								throw rethrow(e3);
							} catch (IllegalStateException e4) {
								e2 = e4;
								throw rethrow(e2);
							}
						}
						try {
							segments.A();
							break l8;
						} catch (IllegalStateException e3) {
							e2 = e3;
						}
						throw rethrow(e2);
					}
					hA segment = (hA) segments.D();
					EA channel = (EA) segmentChannels.D(segment);
					double bound;
					l9: {
						try {
							if (reversed) {
								bound = channel.I();
								break l9;
							}
						} catch (IllegalStateException e2) {
							throw rethrow(e2);
						}
						bound = channel.B();
					}
					double channelBound = bound;
					double min;
					double max;
					double fixedCoordinate;
					if (channel.M()) {
						min = Math.min(segment.ň().C, segment.Ń().C);
						max = Math.max(segment.ň().C, segment.Ń().C);
						fixedCoordinate = segment.ň().A;
						if (guard == null) {
							min = Math.min(segment.ň().A, segment.Ń().A);
							max = Math.max(segment.ň().A, segment.Ń().A);
							fixedCoordinate = segment.ň().C;
						}
					} else {
						min = Math.min(segment.ň().A, segment.Ń().A);
						max = Math.max(segment.ň().A, segment.Ń().A);
						fixedCoordinate = segment.ň().C;
					}
					// width is the extent from the segment's near end to the channel bound on the
					// chosen side. Example: a segment spanning 40 to 100 with B() = 120 and
					// reversed false gives 120 - 40 = 80. With reversed true and I() = 10, it
					// gives 100 - 10 = 90.
					if (reversed) {
						min = channelBound;
						if (guard == null) {
							max = channelBound;
						}
					} else {
						max = channelBound;
					}
					l10: {
						IllegalStateException e2;
						try {
							// An edge with a single segment uses the channel's full G() as its
							// width instead.
							if (segments.F() == 1) {
								edgeData.width = channel.G();
								if (guard != null) {
									break l10;
								}
							}
						} catch (IllegalStateException e3) {
							try {
								throw rethrow(e3);
							} catch (IllegalStateException e4) {
								e2 = e4;
								throw rethrow(e2);
							}
						}
						try {
							edgeData.width = max - min;
							break l10;
						} catch (IllegalStateException e3) {
							e2 = e3;
						}
						throw rethrow(e2);
					}
					// The edge is linked to the slot at its current coordinate and also to every
					// slot that is wide enough.
					connectSlotsAt(edgeNode, channel, edgeData.width, reversed, fixedCoordinate);
					break l6;
				}
				try {
					throw rethrow(e);
				} catch (IllegalStateException e2) {
					e1 = e2;
				}
				throw rethrow(e1);
			}
			edgeCursor.B();
			if (guard == null) {
				break;
			}
		}
		A.A.A.D.KA auxNodes = auxGraph.R();
		boolean done;
		while (true) {
			if (auxNodes.C()) {
				A.A.A.D.B auxNode = auxNodes.J();
				NodeData data = (NodeData) nodeData.D(auxNode);
				l12: {
					l13: {
						try {
							done = data.isChannel;
							if (guard == null) {
								break;
							}
							if (done) {
								break l13;
							}
						} catch (IllegalStateException e) {
							throw rethrow(e);
						}
						A.A.A.D.$A edge = (A.A.A.D.$A) data.getData();
						A.A.A.D.d candidates;
						// A two-point edge searches for channels matching its own channel's side
						// nodes. Longer edges search for channels adjacent to the channel of their
						// second segment.
						if (graph.L(edge).size() == 2) {
							candidates = findParallelChannels(node, edge, channels);
							if (guard == null) {
								candidates = findCrossingChannels(node, edge, channels);
							}
						} else {
							candidates = findCrossingChannels(node, edge, channels);
						}
						A.A.A.D.GA candidateCursor = candidates.r();
						while (candidateCursor.C()) {
							EA channel = (EA) candidateCursor.D();
							try {
								connectSlots(auxNode, channel, data.width, reversed);
								candidateCursor.B();
								if (guard == null) {
									break l12;
								}
								if (guard == null) {
									break;
								}
							} catch (IllegalStateException e) {
								throw rethrow(e);
							}
						}
					}
					auxNodes.B();
				}
				if (guard != null) {
					continue;
				}
			}
			done = auxGraph.W();
			break;
		}
		try {
			if (!done) {
				assignSlots(node, reversed);
			}
			return;
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
	}

	/**
	 * Matches edge nodes of auxGraph to slot nodes in three passes. First, slots whose neighbor
	 * edge node has no other link take that edge. Next, the remaining edge nodes pick among their
	 * candidate slots in aux node order. Finally, every matched slot position is written back into
	 * the channel entries and the edge geometry. Throughout, slots holds the demand and supply
	 * counts that keep the choices feasible.
	 */
	private void assignSlots(A.A.A.D.B node, boolean reversed) {
		slots = new A.A.A.D.d();
		String guard = Q.A();
		A.A.A.D.KA auxNodes = auxGraph.R();
		String guardCopy = guard;
		// distributeEdges creates all slot nodes before any edge node, so an aux graph that does
		// not start with a slot node has nothing to assign.
		NodeData first = (NodeData) nodeData.D(auxNodes.J());
		try {
			if (!first.isChannel) {
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		double startPosition = ((ChannelPosition) first.getData()).position;
		while (true) {
			IllegalStateException e;
			try {
				if (!auxNodes.C()) {
					break;
				}
				if (!((NodeData) nodeData.D(auxNodes.D())).isChannel) {
					break;
				}
			} catch (IllegalStateException e1) {
				try {
					throw rethrow(e1);
				} catch (IllegalStateException e2) {
					e = e2;
					throw rethrow(e);
				}
			}
			try {
				auxNodes.B();
				continue;
			} catch (IllegalStateException e1) {
				e = e1;
			}
			throw rethrow(e);
		}
		// The leading slot nodes are skipped so that each edge node adds its demand before any
		// supply is added. addSupply depends on this order.
		while (true) {
			if (auxNodes.C()) {
				A.A.A.D.B current = auxNodes.J();
				NodeData data = (NodeData) nodeData.D(current);
				try {
					addDemand(slots, data.getWidth());
					auxNodes.B();
					if (guardCopy == null) {
						break;
					}
					if (guardCopy != null) {
						continue;
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
			}
			auxNodes.E();
			break;
		}
		int stop = 0;
		l3: while (true) {
			boolean hasNext = auxNodes.C();
			l4: while (true) {
				if (hasNext && stop == 0) {
					A.A.A.D.B current = auxNodes.J();
					NodeData data = (NodeData) nodeData.D(current);
					if (data.isChannel) {
						addSupply(slots, data.getWidth());
						int found = 0;
						yB auxEdges = current.___2();
						while (true) {
							int foundNow;
							l6: {
								l7: {
									if (auxEdges.C()) {
										try {
											foundNow = found;
											if (guardCopy == null) {
												break l6;
											}
											if (foundNow != 0) {
												break l7;
											}
										} catch (IllegalStateException e) {
											throw rethrow(e);
										}
										A.A.A.D.$A auxEdge = auxEdges.K();
										A.A.A.D.B opposite = auxEdge.B(current);
										// An edge node of degree 1 has this slot as its only
										// choice, so the match is taken at once and the slot's
										// other links are removed below.
										if (opposite.c() == 1) {
											NodeData oppositeData = (NodeData) nodeData.D(opposite);
											consume(slots, data.getWidth(), oppositeData.getWidth());
											handledEdges.A(auxEdge, true);
											handledNodes.A(opposite, true);
											found = 1;
										}
										auxEdges.B();
										if (guardCopy != null) {
											continue;
										}
									}
								}
								foundNow = found;
							}
							if (foundNow != 0) {
								yB otherEdges = current.___2();
								while (otherEdges.C()) {
									A.A.A.D.$A auxEdge = otherEdges.K();
									hasNext = handledEdges.B(auxEdge);
									if (guardCopy == null) {
										continue l4;
									}
									try {
										if (!hasNext) {
											auxGraph.D(auxEdge);
										}
									} catch (IllegalStateException e) {
										throw rethrow(e);
									}
									otherEdges.B();
									if (guardCopy == null) {
										break;
									}
								}
								handledNodes.A(current, true);
							}
							auxNodes.B();
							if (guardCopy == null) {
								break;
							}
							continue l3;
						}
					}
					stop = 1;
					if (guardCopy != null) {
						break;
					}
				}
				// maxPosition starts at the first slot's position and only grows. Once an edge has
				// at least one candidate, it stops collecting candidates at the first slot at or
				// past maxPosition. This keeps the matched positions in step with the order of the
				// aux nodes.
				double maxPosition = startPosition;
				gA forced = new gA();
				A.A.A.D.B neighbor = null;
				NodeData neighborData = null;
				A.A.A.D.$A chosenEdge = null;
				A.A.A.D.B current = null;
				boolean handled = false;
				Object item = null;
				int state;
				l9: while (true) {
					if (auxNodes.C()) {
						current = auxNodes.J();
						NodeData currentData = (NodeData) nodeData.D(current);
						l10: {
							l11: {
								try {
									handled = handledNodes.B(current);
									if (guardCopy == null) {
										state = 1;
										break;
									}
									if (handled) {
										break l11;
									}
								} catch (IllegalStateException e) {
									throw rethrow(e);
								}
								FC candidates = new FC();
								m comparator = new m(current, nodeData);
								FC sortedEdges = new FC(current.___2());
								sortedEdges.sort(comparator);
								boolean fits = false;
								boolean beyond = false;
								// The checker holds the demands of the unhandled edge nodes that
								// follow current in the setNext chain. For each slot tried, it
								// adds the supplies of the unhandled slot nodes after that slot. A
								// choice is kept only if the rest can still be matched.
								CapacityChecker checker = new CapacityChecker(this);
								checker.addDemands(current);
								yB edgeCursor = sortedEdges.z();
								while (true) {
									boolean stopSearch = false;
									int innerState;
									l13: {
										l14: {
											if (edgeCursor.C()) {
												try {
													stopSearch = beyond;
													if (guardCopy == null) {
														innerState = 1;
														break l13;
													}
													if (stopSearch) {
														break l14;
													}
												} catch (IllegalStateException e) {
													throw rethrow(e);
												}
												A.A.A.D.$A auxEdge = edgeCursor.K();
												neighbor = auxEdge.B(current);
												neighborData = (NodeData) nodeData.D(neighbor);
												double neighborPosition = ((ChannelPosition) neighborData.getData()).position;
												l15: {
													IllegalStateException e;
													try {
														if (handledNodes.B(current)) {
															break l15;
														}
														if (!canConsume(slots, neighborData.getWidth(), currentData.getWidth())) {
															break l15;
														}
													} catch (IllegalStateException e1) {
														try {
															throw rethrow(e1);
														} catch (IllegalStateException e2) {
															e = e2;
															throw rethrow(e);
														}
													}
													try {
														candidates.add(auxEdge);
														break l15;
													} catch (IllegalStateException e1) {
														e = e1;
													}
													throw rethrow(e);
												}
												try {
													// beyond is cleared while there is no candidate yet,
													// so the scan always gathers at least one candidate
													// before it stops.
													beyond = neighborPosition >= maxPosition;
													if (beyond && candidates.isEmpty()) {
														beyond = false;
													}
												} catch (IllegalStateException e) {
													throw rethrow(e);
												}
												edgeCursor.B();
												if (guardCopy != null) {
													continue;
												}
											}
										}
										chosenEdge = null;
										innerState = 0;
									}
									while (true) {
										if (innerState != 0) {
											boolean hasChoice;
											l17: {
												l18: {
													IllegalStateException e;
													try {
														if (stopSearch) {
															break l18;
														}
														hasChoice = fits;
														if (guardCopy == null) {
															break l17;
														}
													} catch (IllegalStateException e1) {
														try {
															throw rethrow(e1);
														} catch (IllegalStateException e2) {
															e = e2;
															throw rethrow(e);
														}
													}
													try {
														if (hasChoice) {
															break l18;
														}
													} catch (IllegalStateException e1) {
														e = e1;
														throw rethrow(e);
													}
													// Candidates are tried until the checker reports a
													// fit or the list runs out. If the list runs out,
													// the last candidate tried is used.
													chosenEdge = (A.A.A.D.$A) candidates.m();
													neighbor = chosenEdge.B(current);
													fits = checker.addSuppliesAndCheck(neighbor);
													neighborData = (NodeData) nodeData.D(neighbor);
													maxPosition = Math.max(maxPosition, ((ChannelPosition) neighborData.getData()).position);
													if (guardCopy != null) {
														innerState = 0;
														continue;
													}
												}
												try {
													hasChoice = chosenEdge != null;
												} catch (IllegalStateException e) {
													throw rethrow(e);
												}
											}
											if (!hasChoice) {
												// An edge node without any candidate ends
												// assignSlots for this side. The write-back pass
												// does not run, so no position changes.
												return;
											}
											consume(slots, neighborData.getWidth(), currentData.getWidth());
											handledEdges.A(chosenEdge, true);
											handledNodes.A(current, true);
											handledNodes.A(neighbor, true);
											yB neighborEdges = neighbor.___2();
											while (neighborEdges.C()) {
												A.A.A.D.$A auxEdge = neighborEdges.K();
												l20: {
													try {
														item = auxEdge;
														if (guardCopy == null) {
															state = 2;
															break l9;
														}
														if (item == chosenEdge) {
															break l20;
														}
													} catch (IllegalStateException e) {
														throw rethrow(e);
													}
													A.A.A.D.B other = auxEdge.B(neighbor);
													IllegalStateException e;
													try {
														auxGraph.D(auxEdge);
														if (handledNodes.B(other)) {
															break l20;
														}
														// A node left with one link after this removal has
														// no other choice. propagateForced matches it and
														// follows any chain of nodes forced in turn.
														if (other.c() != 1) {
															break l20;
														}
													} catch (IllegalStateException e1) {
														try {
															throw rethrow(e1);
														} catch (IllegalStateException e2) {
															e = e2;
															throw rethrow(e);
														}
													}
													try {
														forced.add(other);
														propagateForced(forced);
														break l20;
													} catch (IllegalStateException e1) {
														e = e1;
													}
													throw rethrow(e);
												}
												neighborEdges.B();
												if (guardCopy == null) {
													break;
												}
											}
											if (guardCopy == null) {
												break;
											}
											break l10;
										}
										stopSearch = candidates.isEmpty();
										innerState = 1;
									}
									break;
								}
							}
							// A handled node reached here was matched by force and has one
							// remaining link, to its slot. That slot's position still advances
							// maxPosition.
							neighbor = current.___2().K().B(current);
							neighborData = (NodeData) nodeData.D(neighbor);
							maxPosition = Math.max(maxPosition, ((ChannelPosition) neighborData.getData()).position);
						}
						auxNodes.B();
						if (guardCopy != null) {
							continue;
						}
					}
					auxNodes.E();
					state = 0;
					break;
				}
				while (true) {
					switch (state) {
						case 0:
							handled = auxNodes.C();
							state = 1;
							continue;
						case 1:
							if (handled) {
								current = auxNodes.J();
								item = nodeData.D(current);
								state = 2;
								continue;
							}
							break;
						default:
							{
								NodeData currentData = (NodeData) item;
								A.A.A.D.$A assignedEdge = null;
								if (currentData.isChannel) {
									EA channel = ((ChannelPosition) currentData.getData()).channel;
									double position = ((ChannelPosition) currentData.getData()).position;
									int found = 0;
									yB auxEdges = current.___2();
									while (true) {
										int foundNow;
										l24: {
											l25: {
												if (auxEdges.C()) {
													try {
														foundNow = found;
														if (guardCopy == null) {
															break l24;
														}
														if (foundNow != 0) {
															break l25;
														}
													} catch (IllegalStateException e) {
														throw rethrow(e);
													}
													A.A.A.D.$A auxEdge = auxEdges.K();
													if (handledEdges.B(auxEdge)) {
														assignedEdge = auxEdge;
														found = 1;
													}
													auxEdges.B();
													if (guardCopy != null) {
														continue;
													}
												}
											}
											foundNow = found;
										}
										if (foundNow != 0) {
											A.A.A.D.B edgeNode = assignedEdge.B(current);
											A.A.A.D.$A edge = (A.A.A.D.$A) ((NodeData) nodeData.D(edgeNode)).getData();
											D chain = (D) edgeChains.D(edge);
											A.A.A.D.GA segments = chain.B();
											boolean atSource;
											try {
												atSource = node == edge.I();
											} catch (IllegalStateException e) {
												throw rethrow(e);
											}
											l26: {
												IllegalStateException e;
												try {
													if (atSource) {
														segments.E();
														if (guardCopy != null) {
															break l26;
														}
													}
												} catch (IllegalStateException e1) {
													try {
														throw rethrow(e1);
													} catch (IllegalStateException e2) {
														e = e2;
														throw rethrow(e);
													}
												}
												try {
													segments.A();
													break l26;
												} catch (IllegalStateException e1) {
													e = e1;
												}
												throw rethrow(e);
											}
											EA oldChannel = (EA) segmentChannels.D(segments.D());
											EA._B entry = oldChannel.A(edge, reversed);
											l27: {
												IllegalStateException e;
												IllegalStateException e1;
												l28: {
													l29: {
														try {
															try {
																// A match in another channel moves the entry
																// together with its C to D range. Within the same
																// channel only the entry position B is updated, and
																// nothing changes when B already equals position.
																if (channel == oldChannel || entry == null) {
																	break l29;
																}
															} catch (IllegalStateException e2) {
																throw rethrow(e2);
															}
															oldChannel.B(entry);
															channel.A(edge, position, entry.C, entry.D);
															moveEndSegment(edge, atSource, position, channel);
															if (guardCopy != null) {
																break l27;
															}
														} catch (IllegalStateException e2) {
															try {
																throw rethrow(e2);
															} catch (IllegalStateException e3) {
																try {
																	throw rethrow(e3);
																} catch (IllegalStateException e4) {
																	e = e4;
																	break l28;
																}
															}
														}
													}
													try {
														try {
															if (entry == null || position == entry.B) {
																break l27;
															}
														} catch (IllegalStateException e2) {
															e = e2;
															break l28;
														}
													} catch (IllegalStateException e2) {
														e1 = e2;
														throw rethrow(e1);
													}
													channel.A(entry, position);
													moveEndSegment(edge, atSource, position, null);
													break l27;
												}
												try {
													throw rethrow(e);
												} catch (IllegalStateException e2) {
													e1 = e2;
												}
												throw rethrow(e1);
											}
											try {
												// A single-segment edge has no neighboring segment
												// to adjust. F(true) is set on its chain and the
												// pass continues with the next aux node.
												if (segments.F() == 1) {
													chain.F(true);
													if (guardCopy != null) {
														break;
													}
												}
											} catch (IllegalStateException e) {
												throw rethrow(e);
											}
											// moveEndSegment only moved existing points, so the
											// chain segments are rebuilt from the new path. The
											// segment sharing the moved bend then gets its channel
											// entry updated with its new end points.
											refreshSegments(edge);
											A.A.A.D.GA newSegments = chain.B();
											// E() followed by B() gives the second segment from
											// the source; A() followed by G() gives the second to
											// last.
											l30: {
												IllegalStateException e;
												try {
													if (atSource) {
														newSegments.E();
														newSegments.B();
														if (guardCopy != null) {
															break l30;
														}
													}
												} catch (IllegalStateException e1) {
													try {
														throw rethrow(e1);
													} catch (IllegalStateException e2) {
														e = e2;
														throw rethrow(e);
													}
												}
												try {
													newSegments.A();
													newSegments.G();
													break l30;
												} catch (IllegalStateException e1) {
													e = e1;
												}
												throw rethrow(e);
											}
											hA nextSegment = (hA) newSegments.D();
											EA nextChannel = (EA) segmentChannels.D(nextSegment);
											nextChannel.A(nextChannel.A(edge), nextSegment.ň(), nextSegment.Ń());
										}
										break;
									}
								}
								auxNodes.B();
								if (guardCopy == null) {
									break;
								}
								state = 0;
								continue;
							}
					}
					return;
				}
			}
		}
	}

	/**
	 * Rebuilds the chain's segment list from the current edge path and carries each channel over
	 * by index. This requires the path to have as many segments as the chain, which holds after
	 * moveEndSegment because it only moves existing points.
	 */
	private void refreshSegments(A.A.A.D.$A edge) {
		D chain = (D) edgeChains.D(edge);
		String guard = Q.A();
		xB newSegments = graph.N(edge).C();
		String guardCopy = guard;
		A.A.A.D.GA oldSegments = chain.B();
		A.A.A.D.d segmentList = new A.A.A.D.d();
		while (oldSegments.C()) {
			hA oldSegment = (hA) oldSegments.D();
			hA newSegment = (hA) newSegments.D();
			EA channel = (EA) segmentChannels.D(oldSegment);
			try {
				segmentChannels.A(oldSegment, null);
				segmentChannels.A(newSegment, channel);
				segmentList.add(newSegment);
				oldSegments.B();
				newSegments.B();
				if (guardCopy == null) {
					return;
				}
				if (guardCopy != null) {
					continue;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			break;
		}
		chain.A(segmentList);
	}

	/**
	 * Shifts the end segment at one end to position while keeping it axis-parallel. In a channel
	 * with M() true (segments of constant A), both of its points get A = position; otherwise both
	 * get C = position. The far point is the first bend at the source or the last bend at the
	 * target, or the opposite end point when there are no bends. Example: an end segment from (35,
	 * 0) to the bend (35, 40) with position 50 becomes (50, 0) to (50, 40), and the following
	 * segment now starts at A = 50.
	 */
	private void moveEndSegment(A.A.A.D.$A edge, boolean atSource, double position, EA newChannel) {
		D chain = (D) edgeChains.D(edge);
		String guard = Q.A();
		A.A.A.D.GA segments = chain.B();
		String guardCopy = guard;
		l1: {
			IllegalStateException e;
			try {
				if (atSource) {
					segments.E();
					if (guardCopy != null) {
						break l1;
					}
				}
			} catch (IllegalStateException e1) {
				try {
					throw rethrow(e1);
				} catch (IllegalStateException e2) {
					e = e2;
					throw rethrow(e);
				}
			}
			try {
				segments.A();
				break l1;
			} catch (IllegalStateException e1) {
				e = e1;
			}
			throw rethrow(e);
		}
		hA segment = (hA) segments.D();
		EA channel = (EA) segmentChannels.D(segment);
		KC bends = graph.R(edge);
		QB start;
		QB end;
		l2: {
			l3: {
				l4: {
					try {
						if (!atSource) {
							break l3;
						}
						if (!channel.M()) {
							break l4;
						}
					} catch (IllegalStateException e) {
						throw rethrow(e);
					}
					start = new QB(position, graph.T(edge).C);
					graph.C(edge, start);
					if (bends.C() > 0) {
						end = new QB(position, bends.A(0).C);
						bends.A(0, end.A, end.C);
						break l2;
					}
					end = new QB(position, graph.U(edge).C);
					graph.A(edge, end);
					break l2;
				}
				start = new QB(graph.T(edge).A, position);
				graph.C(edge, start);
				if (bends.C() > 0) {
					end = new QB(bends.A(0).A, position);
					bends.A(0, end.A, end.C);
					break l2;
				}
				end = new QB(graph.U(edge).A, position);
				graph.A(edge, end);
				break l2;
			}
			if (channel.M()) {
				start = new QB(position, graph.U(edge).C);
				graph.A(edge, start);
				if (bends.C() > 0) {
					end = new QB(position, bends.A(bends.C() - 1).C);
					bends.A(bends.C() - 1, end.A, end.C);
				} else {
					end = new QB(position, graph.T(edge).C);
					graph.C(edge, end);
				}
			} else {
				start = new QB(graph.U(edge).A, position);
				graph.A(edge, start);
				if (bends.C() > 0) {
					end = new QB(bends.A(bends.C() - 1).A, position);
					bends.A(bends.C() - 1, end.A, end.C);
				} else {
					end = new QB(graph.T(edge).A, position);
					graph.C(edge, end);
				}
			}
		}
		// The replaced segment is mapped to null before the new one is mapped, so each chain
		// segment keeps exactly one channel.
		hA movedSegment = new hA(start, end);
		MA channelMap;
		EA targetChannel;
		try {
			segmentChannels.A(segment, null);
			channelMap = segmentChannels;
			targetChannel = newChannel != null ? newChannel : channel;
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		channelMap.A(movedSegment, targetChannel);
		chain.A(atSource, movedSegment);
	}

	/**
	 * For a two-point edge, returns the channels other than its own that have exactly the same G()
	 * and the same n() entries in both side lists as the edge's channel. Widths are compared with
	 * ==. The result is empty when either side list of the edge's channel is empty.
	 */
	private A.A.A.D.d findParallelChannels(A.A.A.D.B node, A.A.A.D.$A edge, A.A.A.D.d channels) {
		A.A.A.D.d result = new A.A.A.D.d();
		D chain = (D) edgeChains.D(edge);
		String guard = Q.A();
		A.A.A.D.GA segments = chain.B();
		String guardCopy = guard;
		segments.E();
		$A channel = ($A) segmentChannels.D(segments.D());
		double width = channel.G();
		L sideLists = (L) channelSideLists.D(channel);
		A.A.A.D.d list;
		l1: {
			try {
				if (channel.M()) {
					list = sideLists.C;
					break l1;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			list = sideLists.A;
		}
		A.A.A.D.d firstSide = list;
		A.A.A.D.d otherList;
		l2: {
			try {
				if (channel.M()) {
					otherList = sideLists.G;
					break l2;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			otherList = sideLists.H;
		}
		A.A.A.D.d secondSide = otherList;
		IllegalStateException e;
		l3: {
			try {
				if (firstSide.isEmpty()) {
					break l3;
				}
				if (secondSide.isEmpty()) {
					break l3;
				}
			} catch (IllegalStateException e1) {
				try {
					throw rethrow(e1);
				} catch (IllegalStateException e2) {
					e = e2;
					throw rethrow(e);
				}
			}
			A.A.A.D.B firstNode = (A.A.A.D.B) firstSide.n();
			A.A.A.D.B secondNode = (A.A.A.D.B) secondSide.n();
			A.A.A.D.GA cursor = channels.r();
			while (cursor.C()) {
				$A candidate = ($A) cursor.D();
				l5: {
					try {
						if (candidate == channel || candidate.G() != width) {
							break l5;
						}
					} catch (IllegalStateException e1) {
						throw rethrow(e1);
					}
					L candidateSides = (L) channelSideLists.D(candidate);
					A.A.A.D.B candidateFirst;
					A.A.A.D.B candidateSecond;
					if (channel.M()) {
						candidateFirst = (A.A.A.D.B) candidateSides.C.n();
						candidateSecond = (A.A.A.D.B) candidateSides.G.n();
						if (guardCopy == null) {
							candidateFirst = (A.A.A.D.B) candidateSides.A.n();
							candidateSecond = (A.A.A.D.B) candidateSides.H.n();
						}
					} else {
						candidateFirst = (A.A.A.D.B) candidateSides.A.n();
						candidateSecond = (A.A.A.D.B) candidateSides.H.n();
					}
					try {
						try {
							if (firstNode != candidateFirst || secondNode != candidateSecond) {
								break l5;
							}
						} catch (IllegalStateException e1) {
							throw rethrow(e1);
						}
						result.add(candidate);
					} catch (IllegalStateException e1) {
						throw rethrow(e1);
					}
				}
				cursor.B();
				if (guardCopy == null) {
					break;
				}
			}
			return result;
		}
		try {
			return result;
		} catch (IllegalStateException e1) {
			e = e1;
		}
		throw rethrow(e);
	}

	/**
	 * Returns the channels, other than the edge's end channel, whose channel-graph node is
	 * adjacent to the channel of the edge's second segment from node. The edge needs at least two
	 * segments; two-point edges go to findParallelChannels.
	 */
	private A.A.A.D.d findCrossingChannels(A.A.A.D.B node, A.A.A.D.$A edge, A.A.A.D.d channels) {
		A.A.A.D.d result = new A.A.A.D.d();
		D chain = (D) edgeChains.D(edge);
		String guard = Q.A();
		A.A.A.D.GA segments = chain.B();
		String guardCopy = guard;
		int isSource;
		try {
			isSource = node == edge.I() ? 1 : 0;
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		int atSource = isSource;
		$A endChannel;
		hA nextSegment;
		l1: {
			if (atSource != 0) {
				segments.E();
				endChannel = ($A) segmentChannels.D(segments.D());
				segments.B();
				nextSegment = (hA) segments.D();
				if (guardCopy != null) {
					break l1;
				}
			}
			segments.A();
			endChannel = ($A) segmentChannels.D(segments.D());
			segments.G();
			nextSegment = (hA) segments.D();
		}
		$A nextChannel = ($A) segmentChannels.D(nextSegment);
		A.A.A.D.B nextChannelNode = (A.A.A.D.B) channelNodes.D(nextChannel);
		A.A.A.D.GA cursor = channels.r();
		while (cursor.C()) {
			Object item = cursor.D();
			l2: while (true) {
				$A candidate = ($A) item;
				if (candidate == endChannel) {
					break;
				}
				A.A.A.D.KA neighbors = ((A.A.A.D.B) channelNodes.D(candidate)).b();
				do {
					if (!neighbors.C()) {
						break;
					}
					item = neighbors.J();
					if (guardCopy == null) {
						continue l2;
					}
					try {
						if (item == nextChannelNode) {
							result.add(candidate);
						}
					} catch (IllegalStateException e) {
						throw rethrow(e);
					}
					neighbors.B();
				} while (guardCopy != null);
				break;
			}
			cursor.B();
			if (guardCopy == null) {
				return result;
			}
		}
		return result;
	}

	private void prepareChannels(A.A.A.D.d channels, boolean reversed) {
		String guard = Q.A();
		try {
			if (channels.isEmpty()) {
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		A.A.A.D.GA cursor = channels.r();
		while (cursor.C()) {
			EA channel = (EA) cursor.D();
			createSlots(channel, reversed);
			collectBlockers(channel);
			cursor.B();
			if (guard == null) {
				break;
			}
		}
	}

	/**
	 * Rebuilds channel's blockers, after V(), from the entries of channels adjacent in the channel
	 * graph whose range overlaps channel's open range: the entry needs D > L() and C < E().
	 * Example: a channel from 10 to 50 takes an entry from 40 to 60 but not one from 50 to 70.
	 */
	private void collectBlockers(EA channel) {
		channel.V();
		String guard = Q.A();
		A.A.A.D.B channelNode = (A.A.A.D.B) channelNodes.D(channel);
		String guardCopy = guard;
		A.A.A.D.KA neighbors = channelNode.b();
		while (true) {
			int flag = neighbors.C() ? 1 : 0;
			l1: while (true) {
				if (flag != 0) {
					EA neighbor = (EA) nodeChannels.D(neighbors.J());
					l2: {
						try {
							if (neighbor == null) {
								break l2;
							}
						} catch (IllegalStateException e) {
							throw rethrow(e);
						}
						A.A.A.D.GA entries = neighbor.Z();
						IllegalStateException e;
						try {
							if (entries == null) {
								break l2;
							}
						} catch (IllegalStateException e1) {
							e = e1;
							throw rethrow(e);
						}
						while (true) {
							try {
								if (!entries.C()) {
									break l2;
								}
							} catch (IllegalStateException e1) {
								e = e1;
								break;
							}
							EA._B entry = (EA._B) entries.D();
							double entryEnd = entry.D;
							double channelStart = channel.L();
							flag = entryEnd < channelStart ? -1 : entryEnd == channelStart ? 0 : 1;
							if (guardCopy == null) {
								continue l1;
							}
							l4: {
								try {
									try {
										if (flag <= 0 || entry.C >= channel.E()) {
											break l4;
										}
									} catch (IllegalStateException e1) {
										throw rethrow(e1);
									}
								} catch (IllegalStateException e1) {
									throw rethrow(e1);
								}
								channel.A(entry);
							}
							entries.B();
							if (guardCopy == null) {
								break l2;
							}
						}
						throw rethrow(e);
					}
					neighbors.B();
					if (guardCopy != null) {
						break;
					}
				}
				return;
			}
		}
	}

	/**
	 * Adds candidate slots to channel for the reversed or non-reversed side, and only when the
	 * chosen side node list is non-empty. If entries exist, a slot is added at each existing entry
	 * position whose entries may move. With fillFreeSlots set, free slots are also added before
	 * the first and after the last entry, but none between entries. A channel without entries gets
	 * only free slots. Free slots are spaced 2 * minDistance apart, or placed on grid lines in
	 * grid mode.
	 */
	private void createSlots(EA channel, boolean reversed) {
		String guard = Q.A();
		L sideLists = (L) channelSideLists.D(channel);
		A.A.A.D.d sideNodes;
		l1: {
			IllegalStateException e;
			IllegalStateException e1;
			l2: {
				l3: {
					A.A.A.D.d list;
					l4: {
						l5: {
							IllegalStateException e2;
							try {
								if (!channel.M()) {
									break l3;
								}
								if (!reversed) {
									break l5;
								}
							} catch (IllegalStateException e3) {
								try {
									throw rethrow(e3);
								} catch (IllegalStateException e4) {
									e2 = e4;
									throw rethrow(e2);
								}
							}
							try {
								list = sideLists.C;
								break l4;
							} catch (IllegalStateException e3) {
								e2 = e3;
							}
							throw rethrow(e2);
						}
						list = sideLists.G;
					}
					sideNodes = list;
					try {
						if (guard != null) {
							break l1;
						}
					} catch (IllegalStateException e2) {
						e = e2;
						break l2;
					}
				}
				A.A.A.D.d list;
				l6: {
					l7: {
						try {
							try {
								if (!reversed) {
									break l7;
								}
							} catch (IllegalStateException e2) {
								e = e2;
								break l2;
							}
							list = sideLists.A;
							break l6;
						} catch (IllegalStateException e2) {
							e1 = e2;
							throw rethrow(e1);
						}
					}
					list = sideLists.H;
				}
				sideNodes = list;
				break l1;
			}
			try {
				throw rethrow(e);
			} catch (IllegalStateException e2) {
				e1 = e2;
			}
			throw rethrow(e1);
		}
		if (!sideNodes.isEmpty()) {
			A.A.A.D.B sideNode = (A.A.A.D.B) sideNodes.n();
			A.A.A.D.GA entries = channel.Z();
			IllegalStateException e;
			IllegalStateException e1;
			l8: {
				l9: {
					try {
						if (entries == null || entries.F() <= 0) {
							break l9;
						}
					} catch (IllegalStateException e2) {
						throw rethrow(e2);
					}
					channel.E(true);
					double firstEntry = ((EA._B) entries.D()).B;
					l10: {
						l11: {
							try {
								if (!fillFreeSlots) {
									break l10;
								}
								if (!gridRouting) {
									break l11;
								}
							} catch (IllegalStateException e2) {
								throw rethrow(e2);
							}
							A.A.A.D.d positions = gridPositions(channel.L(), firstEntry - 1.0, channel.M());
							if (positions != null) {
								A.A.A.D.GA positionCursor = positions.r();
								while (positionCursor.C()) {
									double gridPosition = ((Number) positionCursor.D()).doubleValue();
									try {
										channel.A(gridPosition, channel.G(), reversed);
										positionCursor.B();
										if (guard == null) {
											break l10;
										}
										if (guard == null) {
											break;
										}
									} catch (IllegalStateException e2) {
										throw rethrow(e2);
									}
								}
							}
							if (guard != null) {
								break l10;
							}
						}
						// Free slots below the first entry step down from it by 2 * minDistance
						// and stop at startPosition. Example: minDistance 5, L() = 0, no neighbor
						// value and a first entry at 37 give startPosition 5 and count floor(32 /
						// 10) = 3, so slots go at 27, 17 and 7.
						A.A.A.D.d before = channel.M;
						double lowerBound = channel.L() - minDistance;
						double lowest = lowerBound - 1.0;
						A.A.A.D.GA beforeCursor = before.r();
						int compare;
						while (true) {
							if (beforeCursor.C()) {
								double value = ((EA) beforeCursor.D()).W();
								l14: {
									try {
										compare = Double.isNaN(value) ? 1 : 0;
										if (guard == null) {
											break;
										}
										if (compare != 0) {
											break l14;
										}
									} catch (IllegalStateException e2) {
										throw rethrow(e2);
									}
									lowest = Math.max(lowerBound, value);
								}
								beforeCursor.B();
								if (guard != null) {
									continue;
								}
							}
							// startPosition keeps 2 * minDistance from a neighbor value above
							// lowerBound; without such a value it is minDistance inside L().
							compare = lowest > lowerBound ? 1 : lowest == lowerBound ? 0 : -1;
							break;
						}
						double startPosition;
						if (compare > 0) {
							startPosition = lowest + 2.0 * minDistance;
						} else {
							startPosition = channel.L() + minDistance;
						}
						int count = (int) Math.floor((firstEntry - startPosition) / (2.0 * minDistance));
						if (count > 0) {
							int index = 1;
							while (index <= count) {
								try {
									channel.A(firstEntry - index * 2 * minDistance, channel.G(), reversed);
									index++;
									if (guard == null) {
										return;
									}
									if (guard == null) {
										break;
									}
								} catch (IllegalStateException e2) {
									throw rethrow(e2);
								}
							}
						}
					}
					EA._B entry = null;
					// Starting just below the first entry's position makes the first entry open a
					// new group. Entries sharing the same B form one group.
					double lastPosition = firstEntry - 1.0;
					double low = 0.0;
					double high = 0.0;
					int blocked = 0;
					int first = 1;
					while (true) {
						int compare;
						l17: {
							if (entries.C()) {
								entry = (EA._B) entries.D();
								l18: {
									IllegalStateException e2;
									IllegalStateException e3;
									l19: {
										try {
											double entryPosition = entry.B;
											compare = entryPosition > lastPosition ? 1 : entryPosition == lastPosition ? 0 : -1;
											if (guard == null) {
												break l17;
											}
											if (compare <= 0) {
												break l18;
											}
										} catch (IllegalStateException e4) {
											try {
												throw rethrow(e4);
											} catch (IllegalStateException e5) {
												e2 = e5;
												break l19;
											}
										}
										l20: {
											try {
												try {
													// A finished group becomes a slot with flag C set
													// only if none of its entries blocked it. Each group
													// is emitted when the next one starts, and the last
													// group after the loop.
													if (first != 0 || blocked != 0) {
														break l20;
													}
												} catch (IllegalStateException e4) {
													e2 = e4;
													break l19;
												}
											} catch (IllegalStateException e4) {
												e3 = e4;
												throw rethrow(e3);
											}
											channel.A(lastPosition, high - low, reversed).C = true;
										}
										lastPosition = entry.B;
										low = channel.I();
										high = channel.B();
										blocked = 0;
										first = 0;
										break l18;
									}
									try {
										throw rethrow(e2);
									} catch (IllegalStateException e4) {
										e3 = e4;
									}
									throw rethrow(e3);
								}
								l21: {
									IllegalStateException e2;
									l22: {
										IllegalStateException e3;
										try {
											// Once a group is blocked, its remaining entries are
											// not inspected.
											if (blocked != 0) {
												break l21;
											}
											if (!reversed) {
												break l22;
											}
										} catch (IllegalStateException e4) {
											try {
												throw rethrow(e4);
											} catch (IllegalStateException e5) {
												e3 = e5;
												throw rethrow(e3);
											}
										}
										l23: {
											try {
												// On the reversed side, an entry reaching I() blocks
												// only if its end at sideNode has B or D set, or if
												// it also reaches B() while its chain has D() set.
												// Any other entry blocks the position and lowers
												// high by the gap.
												if (entry.C != channel.I()) {
													break l23;
												}
											} catch (IllegalStateException e4) {
												e3 = e4;
												throw rethrow(e3);
											}
											D chain = (D) edgeChains.D(entry.E);
											boolean atSource;
											try {
												atSource = entry.E.I() == sideNode;
											} catch (IllegalStateException e4) {
												throw rethrow(e4);
											}
											int fixedEnd;
											l24: {
												IllegalStateException e4;
												try {
													if (!chain.B(atSource) && !chain.D(atSource)) {
														fixedEnd = 0;
														break l24;
													}
												} catch (IllegalStateException e5) {
													try {
														throw rethrow(e5);
													} catch (IllegalStateException e6) {
														e4 = e6;
														throw rethrow(e4);
													}
												}
												try {
													fixedEnd = 1;
													break l24;
												} catch (IllegalStateException e5) {
													e4 = e5;
												}
												throw rethrow(e4);
											}
											int endFixed = fixedEnd;
											int fixedOther;
											l25: {
												l26: {
													IllegalStateException e4;
													try {
														if (entry.D != channel.B()) {
															break l26;
														}
														if (!chain.D()) {
															break l26;
														}
													} catch (IllegalStateException e5) {
														try {
															throw rethrow(e5);
														} catch (IllegalStateException e6) {
															e4 = e6;
															throw rethrow(e4);
														}
													}
													try {
														fixedOther = 1;
														break l25;
													} catch (IllegalStateException e5) {
														e4 = e5;
													}
													throw rethrow(e4);
												}
												fixedOther = 0;
											}
											blocked = endFixed | fixedOther;
											if (guard != null) {
												break l21;
											}
										}
										double entryStart = entry.C;
										double gap;
										l27: {
											try {
												if (gridRouting) {
													gap = gridMinDistance;
													break l27;
												}
											} catch (IllegalStateException e4) {
												throw rethrow(e4);
											}
											gap = 2.0 * minDistance;
										}
										// The gap is gridMinDistance in grid mode and 2 *
										// minDistance otherwise.
										high = Math.min(high, entryStart - gap);
										blocked = 1;
										try {
											if (guard != null) {
												break l21;
											}
										} catch (IllegalStateException e4) {
											e2 = e4;
											throw rethrow(e2);
										}
									}
									l28: {
										try {
											// This mirrors the reversed case with B() and I()
											// swapped.
											if (entry.D != channel.B()) {
												break l28;
											}
										} catch (IllegalStateException e3) {
											e2 = e3;
											throw rethrow(e2);
										}
										D chain = (D) edgeChains.D(entry.E);
										boolean atSource;
										try {
											atSource = entry.E.I() == sideNode;
										} catch (IllegalStateException e3) {
											throw rethrow(e3);
										}
										int fixedEnd;
										l29: {
											IllegalStateException e3;
											try {
												if (!chain.B(atSource) && !chain.D(atSource)) {
													fixedEnd = 0;
													break l29;
												}
											} catch (IllegalStateException e4) {
												try {
													throw rethrow(e4);
												} catch (IllegalStateException e5) {
													e3 = e5;
													throw rethrow(e3);
												}
											}
											try {
												fixedEnd = 1;
												break l29;
											} catch (IllegalStateException e4) {
												e3 = e4;
											}
											throw rethrow(e3);
										}
										int endFixed = fixedEnd;
										int fixedOther;
										l30: {
											l31: {
												IllegalStateException e3;
												try {
													if (entry.C != channel.I()) {
														break l31;
													}
													if (!chain.D()) {
														break l31;
													}
												} catch (IllegalStateException e4) {
													try {
														throw rethrow(e4);
													} catch (IllegalStateException e5) {
														e3 = e5;
														throw rethrow(e3);
													}
												}
												try {
													fixedOther = 1;
													break l30;
												} catch (IllegalStateException e4) {
													e3 = e4;
												}
												throw rethrow(e3);
											}
											fixedOther = 0;
										}
										blocked = endFixed | fixedOther;
										if (guard != null) {
											break l21;
										}
									}
									double entryEnd = entry.D;
									double gap;
									l32: {
										try {
											if (gridRouting) {
												gap = gridMinDistance;
												break l32;
											}
										} catch (IllegalStateException e3) {
											throw rethrow(e3);
										}
										gap = 2.0 * minDistance;
									}
									low = Math.max(low, entryEnd + gap);
									blocked = 1;
								}
								entries.B();
								if (guard != null) {
									continue;
								}
							}
							compare = blocked;
						}
						if (compare == 0) {
							channel.A(lastPosition, high - low, reversed).C = true;
						}
						l33: {
							l34: {
								try {
									if (!fillFreeSlots) {
										break l33;
									}
									if (!gridRouting) {
										break l34;
									}
								} catch (IllegalStateException e2) {
									throw rethrow(e2);
								}
								A.A.A.D.d positions = gridPositions(entry.B + 1.0, channel.E(), channel.M());
								if (positions != null) {
									A.A.A.D.GA positionCursor = positions.r();
									while (positionCursor.C()) {
										double gridPosition = ((Number) positionCursor.D()).doubleValue();
										try {
											channel.A(gridPosition, channel.G(), reversed);
											positionCursor.B();
											if (guard == null) {
												break l33;
											}
											if (guard == null) {
												break;
											}
										} catch (IllegalStateException e2) {
											throw rethrow(e2);
										}
									}
								}
								if (guard != null) {
									break l33;
								}
							}
							// Free slots above the last entry step up from it by 2 * minDistance.
							// Example: minDistance 5, E() = 100, no neighbor value and a last
							// entry at 62 give endPosition 95 and count floor(33 / 10) = 3, so
							// slots go at 72, 82 and 92.
							A.A.A.D.d after = channel.R;
							double upperBound = channel.E() + minDistance;
							double highest = upperBound + 1.0;
							A.A.A.D.GA afterCursor = after.r();
							int compareAfter;
							while (true) {
								if (afterCursor.C()) {
									double value = ((EA) afterCursor.D()).Y();
									l37: {
										try {
											compareAfter = Double.isNaN(value) ? 1 : 0;
											if (guard == null) {
												break;
											}
											if (compareAfter != 0) {
												break l37;
											}
										} catch (IllegalStateException e2) {
											throw rethrow(e2);
										}
										highest = Math.min(upperBound, value);
									}
									afterCursor.B();
									if (guard != null) {
										continue;
									}
								}
								compareAfter = highest < upperBound ? -1 : highest == upperBound ? 0 : 1;
								break;
							}
							double endPosition;
							if (compareAfter < 0) {
								endPosition = highest - 2.0 * minDistance;
							} else {
								endPosition = channel.E() - minDistance;
							}
							int count = (int) Math.floor((endPosition - entry.B) / (2.0 * minDistance));
							if (count > 0) {
								int index = 1;
								while (index <= count) {
									try {
										channel.A(entry.B + index * 2 * minDistance, channel.G(), reversed);
										index++;
										if (guard == null) {
											return;
										}
										if (guard == null) {
											break;
										}
									} catch (IllegalStateException e2) {
										throw rethrow(e2);
									}
								}
							}
						}
						try {
							if (guard == null) {
								break;
							}
							return;
						} catch (IllegalStateException e2) {
							e = e2;
							break l8;
						}
					}
				}
				l39: {
					try {
						try {
							if (!fillFreeSlots) {
								return;
							}
						} catch (IllegalStateException e2) {
							e = e2;
							break l8;
						}
						if (!gridRouting) {
							break l39;
						}
					} catch (IllegalStateException e2) {
						e1 = e2;
						throw rethrow(e1);
					}
					A.A.A.D.d positions = channelGridPositions(($A) channel);
					if (positions != null) {
						A.A.A.D.GA positionCursor = positions.r();
						while (positionCursor.C()) {
							double gridPosition = ((Number) positionCursor.D()).doubleValue();
							try {
								channel.A(gridPosition, channel.G(), reversed);
								positionCursor.B();
								if (guard == null) {
									return;
								}
								if (guard == null) {
									break;
								}
							} catch (IllegalStateException e2) {
								throw rethrow(e2);
							}
						}
					}
					if (guard != null) {
						return;
					}
				}
				A.A.A.D.d before = channel.M;
				double lowerBound = channel.L() - minDistance;
				double lowest = lowerBound - 1.0;
				A.A.A.D.GA beforeCursor = before.r();
				int compare;
				while (true) {
					if (beforeCursor.C()) {
						double value = ((EA) beforeCursor.D()).W();
						l42: {
							try {
								compare = Double.isNaN(value) ? 1 : 0;
								if (guard == null) {
									break;
								}
								if (compare != 0) {
									break l42;
								}
							} catch (IllegalStateException e2) {
								throw rethrow(e2);
							}
							lowest = Math.max(lowerBound, value);
						}
						beforeCursor.B();
						if (guard != null) {
							continue;
						}
					}
					compare = lowest > lowerBound ? 1 : lowest == lowerBound ? 0 : -1;
					break;
				}
				double startPosition;
				if (compare > 0) {
					startPosition = lowest + 2.0 * minDistance;
				} else {
					startPosition = channel.L() + minDistance;
				}
				A.A.A.D.d after = channel.R;
				double upperBound = channel.E() + minDistance;
				double highest = upperBound + 1.0;
				A.A.A.D.GA afterCursor = after.r();
				int compareAfter;
				while (true) {
					if (afterCursor.C()) {
						double value = ((EA) afterCursor.D()).Y();
						l44: {
							try {
								compareAfter = Double.isNaN(value) ? 1 : 0;
								if (guard == null) {
									break;
								}
								if (compareAfter != 0) {
									break l44;
								}
							} catch (IllegalStateException e2) {
								throw rethrow(e2);
							}
							highest = Math.min(upperBound, value);
						}
						afterCursor.B();
						if (guard != null) {
							continue;
						}
					}
					compareAfter = highest < upperBound ? -1 : highest == upperBound ? 0 : 1;
					break;
				}
				double endPosition;
				if (compareAfter < 0) {
					endPosition = highest - 2.0 * minDistance;
				} else {
					endPosition = channel.E() - minDistance;
				}
				// Without entries, slots start at startPosition itself. Example: L() = 0, E() =
				// 50, minDistance 5 and no neighbor values give a range of 5 to 45 and count
				// floor(40 / 10) = 4, so slots go at 5, 15, 25 and 35.
				int count = (int) Math.floor((endPosition - startPosition) / (2.0 * minDistance));
				if (count > 0) {
					int index = 0;
					do {
						if (index >= count) {
							return;
						}
						channel.A(startPosition + index * 2 * minDistance, channel.G(), reversed);
						index++;
					} while (guard != null);
				}
				return;
			}
			try {
				throw rethrow(e);
			} catch (IllegalStateException e2) {
				e1 = e2;
			}
			throw rethrow(e1);
		}
	}

	/**
	 * Returns the grid lines gridOrigin + k * gridSpacing that lie in the half-open range [from,
	 * to), using A of the origin when vertical is true and C otherwise. Example: origin 3, spacing
	 * 10, from 17 and to 55 give a first candidate of 13, which is below from, so the list is 23,
	 * 33, 43, 53. With to = 53, the line at 53 is excluded and the list ends at 43. The list is
	 * empty when no line falls in the range.
	 */
	private A.A.A.D.d gridPositions(double from, double to, boolean vertical) {
		String guard = Q.A();
		A.A.A.D.d positions = null;
		double originValue;
		l1: {
			try {
				if (vertical) {
					originValue = gridOrigin.A;
					break l1;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			originValue = gridOrigin.C;
		}
		double origin = originValue;
		// The floored quotient is cast to int, so (from - origin) / gridSpacing must fit in the
		// int range.
		double first = (int) Math.floor((from - origin) / gridSpacing) * gridSpacing + origin;
		if (first < from) {
			first += (double) gridSpacing;
		}
		double last = (int) Math.floor((to - origin) / gridSpacing) * gridSpacing + origin;
		if (last >= to) {
			last -= (double) gridSpacing;
		}
		A.A.A.D.d result;
		l2: {
			try {
				if (!(first >= from) || !(last < to)) {
					break l2;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			positions = new A.A.A.D.d();
			double position = first;
			while (position <= last) {
				result = positions;
				if (guard == null) {
					return result;
				}
				result.add(Double.valueOf(position));
				position += (double) gridSpacing;
				if (guard == null) {
					break;
				}
			}
		}
		result = positions;
		return result;
	}

	private A.A.A.D.d channelGridPositions($A channel) {
		return gridPositions(channel.L(), channel.E(), channel.M());
	}

	/**
	 * The slot at exactly fixedCoordinate is linked regardless of its width, so an edge can always
	 * stay where it is. Any other slot needs A >= width. Nodes are linked only while j() of both
	 * nodes is auxGraph.
	 */
	private void connectSlotsAt(A.A.A.D.B edgeNode, EA channel, double width, boolean reversed, double fixedCoordinate) {
		String guard = Q.A();
		A.A.A.D.d channelSlots = channel.G(reversed);
		try {
			if (channelSlots == null) {
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		A.A.A.D.GA cursor = channelSlots.r();
		while (cursor.C()) {
			EA._A slot = (EA._A) cursor.D();
			l2: {
				IllegalStateException e;
				IllegalStateException e1;
				l3: {
					IllegalStateException e2;
					l4: {
						l5: {
							IllegalStateException e3;
							try {
								if (slot.B != fixedCoordinate) {
									break l5;
								}
								if (edgeNode.j() != auxGraph) {
									break l5;
								}
							} catch (IllegalStateException e4) {
								try {
									throw rethrow(e4);
								} catch (IllegalStateException e5) {
									e3 = e5;
									throw rethrow(e3);
								}
							}
							try {
								if (slot.D.j() != auxGraph) {
									break l5;
								}
							} catch (IllegalStateException e4) {
								e3 = e4;
								throw rethrow(e3);
							}
							auxGraph.A(edgeNode, slot.D);
							try {
								if (guard != null) {
									break l2;
								}
							} catch (IllegalStateException e4) {
								e2 = e4;
								break l4;
							}
						}
						double value;
						l6: {
							l7: {
								try {
									try {
										if (!(slot.A >= width)) {
											break l2;
										}
									} catch (IllegalStateException e3) {
										e2 = e3;
										break l4;
									}
									if (!reversed) {
										break l7;
									}
								} catch (IllegalStateException e3) {
									e = e3;
									break l3;
								}
								try {
									value = channel.I() + width;
									break l6;
								} catch (IllegalStateException e3) {
									e1 = e3;
									throw rethrow(e1);
								}
							}
							value = channel.B() - width;
						}
						double limit = value;
						NodeData data = (NodeData) nodeData.D(edgeNode);
						try {
							if (edgeNode.j() != auxGraph || slot.D.j() != auxGraph) {
								break l2;
							}
						} catch (IllegalStateException e3) {
							throw rethrow(e3);
						}
						auxGraph.A(edgeNode, slot.D);
						break l2;
					}
					try {
						throw rethrow(e2);
					} catch (IllegalStateException e3) {
						e = e3;
					}
				}
				try {
					throw rethrow(e);
				} catch (IllegalStateException e2) {
					e1 = e2;
				}
				throw rethrow(e1);
			}
			cursor.B();
			if (guard == null) {
				break;
			}
		}
	}

	/**
	 * Links the edge node to each slot at least width wide, unless channel.A(slot.B, limit, edge)
	 * holds. limit is where the edge would end on the far side: I() + width when reversed, else
	 * B() - width. Example: B() = 120 and width 80 give 40.
	 */
	private void connectSlots(A.A.A.D.B edgeNode, EA channel, double width, boolean reversed) {
		String guard = Q.A();
		A.A.A.D.d channelSlots = channel.G(reversed);
		try {
			if (channelSlots == null) {
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		A.A.A.D.GA cursor = channelSlots.r();
		while (cursor.C()) {
			EA._A slot = (EA._A) cursor.D();
			l2: {
				double value;
				l3: {
					l4: {
						IllegalStateException e;
						try {
							if (!(slot.A >= width)) {
								break l2;
							}
							if (!reversed) {
								break l4;
							}
						} catch (IllegalStateException e1) {
							try {
								throw rethrow(e1);
							} catch (IllegalStateException e2) {
								e = e2;
								throw rethrow(e);
							}
						}
						try {
							value = channel.I() + width;
							break l3;
						} catch (IllegalStateException e1) {
							e = e1;
						}
						throw rethrow(e);
					}
					value = channel.B() - width;
				}
				double limit = value;
				NodeData data = (NodeData) nodeData.D(edgeNode);
				IllegalStateException e;
				try {
					if (channel.A(slot.B, limit, (A.A.A.D.$A) data.getData())) {
						break l2;
					}
					if (edgeNode.j() != auxGraph) {
						break l2;
					}
				} catch (IllegalStateException e1) {
					try {
						throw rethrow(e1);
					} catch (IllegalStateException e2) {
						e = e2;
						throw rethrow(e);
					}
				}
				try {
					if (slot.D.j() != auxGraph) {
						break l2;
					}
				} catch (IllegalStateException e1) {
					e = e1;
					throw rethrow(e);
				}
				auxGraph.A(edgeNode, slot.D);
			}
			cursor.B();
			if (guard == null) {
				break;
			}
		}
	}

	/**
	 * Keeps slotList sorted by ascending position, with one Slot per distinct position. An equal
	 * position raises demand; a new position is inserted before the first larger entry or appended
	 * at the end. New entries start with supply 0, and addSupply only touches existing entries, so
	 * every demand must be added before any supply.
	 */
	final void addDemand(A.A.A.D.d slotList, double position) {
		int found = 0;
		String guard = Q.A();
		NA cell = slotList.l();
		String guardCopy = guard;
		int result;
		while (true) {
			l2: {
				if (cell != null) {
					try {
						result = found;
						if (guardCopy == null) {
							break;
						}
						if (result != 0) {
							break l2;
						}
					} catch (IllegalStateException e) {
						throw rethrow(e);
					}
					Slot slot = (Slot) cell.B();
					double slotPosition = slot.position;
					l3: {
						IllegalStateException e;
						if (slotPosition < position) {
							cell = slotList.A(cell);
							try {
								if (guardCopy != null) {
									break l3;
								}
							} catch (IllegalStateException e1) {
								e = e1;
								throw rethrow(e);
							}
						}
						l4: {
							try {
								if (slotPosition != position) {
									break l4;
								}
							} catch (IllegalStateException e1) {
								e = e1;
								throw rethrow(e);
							}
							slot.demand++;
							found = 1;
							if (guardCopy != null) {
								break l3;
							}
						}
						cell = slotList.A(new Slot(position, 0, 1), cell);
						found = 1;
					}
					if (guardCopy != null) {
						continue;
					}
				}
			}
			result = found;
			break;
		}
		if (result == 0) {
			slotList.add(new Slot(position, 0, 1));
		}
	}

	/**
	 * A slot of width position can serve any demand at or below it, so every entry at or below
	 * position gains one supply. Because the list is ascending, the walk stops at the first larger
	 * entry. Example: entries 30, 50 and 70 with width 55 raise only 30 and 50.
	 */
	final void addSupply(A.A.A.D.d slotList, double position) {
		int done = 0;
		String guard = Q.A();
		NA cell = slotList.l();
		String guardCopy = guard;
		while (cell != null && done == 0) {
			Slot slot = (Slot) cell.B();
			if (slot.position <= position) {
				slot.supply++;
				cell = slotList.A(cell);
				if (guardCopy == null) {
					done = 1;
				}
			} else {
				done = 1;
			}
			if (guardCopy == null) {
				break;
			}
		}
	}

	private void removeEntry(A.A.A.D.d slotList, double position) {
		int done = 0;
		String guard = Q.A();
		NA cell = slotList.l();
		String guardCopy = guard;
		while (cell != null && done == 0) {
			Slot slot = (Slot) cell.B();
			double slotPosition = slot.position;
			l2: {
				IllegalStateException e;
				if (slotPosition < position) {
					slot.supply--;
					cell = slotList.A(cell);
					try {
						if (guardCopy != null) {
							break l2;
						}
					} catch (IllegalStateException e1) {
						e = e1;
						throw rethrow(e);
					}
				}
				l3: {
					try {
						if (slotPosition != position) {
							break l3;
						}
					} catch (IllegalStateException e1) {
						e = e1;
						throw rethrow(e);
					}
					slot.supply--;
					slot.demand--;
					done = 1;
					if (guardCopy != null) {
						break l2;
					}
				}
				done = 1;
			}
			if (guardCopy == null) {
				break;
			}
		}
	}

	/**
	 * Commits one match. Entries at or below supplyPosition lose one supply, the entry at
	 * demandPosition loses one demand, and any visited entry whose demand is then 0 is removed
	 * through slotList.B(cursor). The walk ends after the first entry above supplyPosition, so a
	 * demandPosition further up is not decremented.
	 */
	private void consume(A.A.A.D.d slotList, double supplyPosition, double demandPosition) {
		int done = 0;
		String guard = Q.A();
		A.A.A.D.GA cursor = slotList.r();
		String guardCopy = guard;
		while (cursor.C() && done == 0) {
			Slot slot = (Slot) cursor.D();
			try {
				if (slot.position <= supplyPosition) {
					slot.supply--;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			try {
				if (slot.position == demandPosition) {
					slot.demand--;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			try {
				if (slot.demand == 0) {
					slotList.B(cursor);
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			int beyond;
			try {
				beyond = slot.position > supplyPosition ? 1 : 0;
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			done = beyond;
			cursor.B();
			if (guardCopy == null) {
				break;
			}
		}
	}

	/**
	 * Tests, without changing slotList, whether matching a slot of width supplyPosition to an edge
	 * of width demandPosition still leaves every remaining demand coverable. Supply at a position
	 * counts slots at least that wide, so walking from the largest position down, the supply at
	 * each position with demand must cover all demand at that position or above. Example: demands
	 * at 30 and 50, with supply 2 at 30 (slots 40 and 60 wide) and 1 at 50: at 50 supply 1 covers
	 * 1, and at 30 supply 2 covers 2. Trying the 60-wide slot for the 30-wide edge drops the
	 * supply at 50 to 0 while demand 1 remains, so the test fails.
	 */
	private boolean canConsume(A.A.A.D.d slotList, double supplyPosition, double demandPosition) {
		boolean feasible = true;
		String guard = Q.A();
		int totalDemand = 0;
		A.A.A.D.GA cursor = slotList.r();
		String guardCopy = guard;
		// A() starts at the last entry and G() steps back, the same pairing used for the last and
		// second-to-last segment elsewhere, so totalDemand accumulates from the largest position
		// down.
		cursor.A();
		boolean result;
		while (cursor.C()) {
			try {
				result = feasible;
				if (guardCopy == null) {
					return result;
				}
				if (!result) {
					break;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			Slot slot = (Slot) cursor.D();
			int supply = slot.supply;
			int demand = slot.demand;
			try {
				if (slot.position <= supplyPosition) {
					supply--;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			try {
				if (slot.position == demandPosition) {
					demand--;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			totalDemand += demand;
			try {
				if (demand > 0 && supply < totalDemand) {
					feasible = false;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			if (supply < demand) {
				feasible = false;
			}
			cursor.G();
			if (guardCopy == null) {
				break;
			}
		}
		result = feasible;
		return result;
	}

	private void propagateForced(gA forced) {
		String guard = Q.A();
		A.A.A.D.KA cursor = forced.w();
		l1: while (true) {
			boolean flag = cursor.C();
			while (flag) {
				A.A.A.D.B forcedNode = cursor.J();
				NodeData forcedData = (NodeData) nodeData.D(forcedNode);
				A.A.A.D.$A forcedEdge = forcedNode.___2().K();
				A.A.A.D.B partner = forcedEdge.B(forcedNode);
				NodeData partnerData = (NodeData) nodeData.D(partner);
				consume(slots, partnerData.getWidth(), forcedData.getWidth());
				handledEdges.A(forcedEdge, true);
				handledNodes.A(forcedNode, true);
				handledNodes.A(partner, true);
				forced.B(cursor);
				yB partnerEdges = partner.___2();
				while (true) {
					if (partnerEdges.C()) {
						A.A.A.D.$A partnerEdge = partnerEdges.K();
						flag = handledEdges.B(partnerEdge);
						if (guard == null) {
							break;
						}
						l3: {
							if (!flag) {
								A.A.A.D.B other = partnerEdge.B(partner);
								IllegalStateException e;
								try {
									auxGraph.D(partnerEdge);
									if (handledNodes.B(other)) {
										break l3;
									}
									if (other.c() != 1) {
										break l3;
									}
								} catch (IllegalStateException e1) {
									try {
										throw rethrow(e1);
									} catch (IllegalStateException e2) {
										e = e2;
										throw rethrow(e);
									}
								}
								try {
									forced.add(other);
									break l3;
								} catch (IllegalStateException e1) {
									e = e1;
								}
								throw rethrow(e);
							}
						}
						partnerEdges.B();
						if (guard != null) {
							continue;
						}
					}
					cursor.B();
					if (guard == null) {
						return;
					}
					continue l1;
				}
			}
			return;
		}
	}

	NodeSides createNodeSides(A.A.A.D.B node, DC affectedEdges) {
		return new NodeSides(this, node, affectedEdges);
	}

	NodeData createNodeData() {
		return new NodeData();
	}

	ChannelPosition createChannelPosition(EA channel, double position) {
		return new ChannelPosition(channel, position);
	}

	CapacityChecker createChecker() {
		return new CapacityChecker(this);
	}

	Slot createSlot(double position, int supply, int demand) {
		return new Slot(position, supply, demand);
	}

	/**
	 * Returns e unchanged, so throw rethrow(e) rethrows the same exception.
	 */
	private static IllegalStateException rethrow(IllegalStateException e) {
		return e;
	}

	/**
	 * Holds the counts at one width position of a sorted list. demand is the number of edge nodes
	 * needing exactly this width, and supply is the number of slots at least this wide.
	 */
	static class Slot {
		double position;
		int supply;
		int demand;

		Slot(double position, int supply, int demand) {
			this.position = position;
			this.supply = supply;
			this.demand = demand;
		}
	}

	static class CapacityChecker {
		private A.A.A.D.d slots;
		private final M owner;

		public CapacityChecker(M owner) {
			this.owner = owner;
			slots = new A.A.A.D.d();
		}

		/**
		 * Adds one demand for each unhandled edge node after node in the setNext chain; node
		 * itself is not counted. Does nothing when node is a slot node.
		 */
		public void addDemands(A.A.A.D.B node) {
			String guard = Q.A();
			NodeData data = (NodeData) owner.nodeData.D(node);
			if (data.isChannel) {
				return;
			}
			int done = 0;
			while (done == 0) {
				A.A.A.D.B next = (A.A.A.D.B) data.getNext();
				if (next != null) {
					data = (NodeData) owner.nodeData.D(next);
					if (owner.handledNodes.B(next)) {
						continue;
					}
					owner.addDemand(slots, data.width);
					if (guard != null) {
						continue;
					}
				}
				done = 1;
				if (guard == null) {
					break;
				}
			}
		}

		/**
		 * Adds one supply for each unhandled slot node after node in its chain, then reports
		 * isFeasible. Returns false when node is an edge node.
		 */
		public boolean addSuppliesAndCheck(A.A.A.D.B node) {
			String guard = Q.A();
			NodeData data = (NodeData) owner.nodeData.D(node);
			if (!data.isChannel) {
				return false;
			}
			int done = 0;
			while (done == 0) {
				A.A.A.D.B next = (A.A.A.D.B) data.getNext();
				if (next != null) {
					data = (NodeData) owner.nodeData.D(next);
					if (owner.handledNodes.B(next)) {
						continue;
					}
					owner.addSupply(slots, data.width);
					if (guard != null) {
						continue;
					}
				}
				done = 1;
				if (guard == null) {
					break;
				}
			}
			return isFeasible();
		}

		/**
		 * Runs the same test as canConsume without a trial match. Walking back from the last
		 * entry, every entry with demand must have enough supply to cover all demand at or after
		 * it.
		 */
		private boolean isFeasible() {
			boolean feasible = true;
			int totalDemand = 0;
			String guard = Q.A();
			A.A.A.D.GA cursor = slots.r();
			String guardCopy = guard;
			cursor.A();
			boolean result;
			while (cursor.C()) {
				result = feasible;
				if (guardCopy == null) {
					return result;
				}
				if (!result) {
					break;
				}
				Slot slot = (Slot) cursor.D();
				totalDemand += slot.demand;
				if (slot.demand > 0 && slot.supply < totalDemand) {
					feasible = false;
				}
				if (slot.supply < slot.demand) {
					feasible = false;
				}
				cursor.G();
				if (guardCopy == null) {
					break;
				}
			}
			result = feasible;
			return result;
		}
	}

	static class ChannelPosition {
		public final EA channel;
		public final double position;

		ChannelPosition(EA channel, double position) {
			this.channel = channel;
			this.position = position;
		}
	}

	/**
	 * Holds data for one aux node of distributeEdges. A slot node has isChannel set, data as a
	 * ChannelPosition and width as the slot width. An edge-end node has the edge as data and the
	 * width computed there. next links nodes of the same kind in creation order.
	 */
	static class NodeData {
		public boolean isChannel;
		private Object data;
		private int count;
		private int index;
		private Object next;
		private FC edgeList;
		double width;

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public void decrementCount() {
			count--;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public Object getNext() {
			return next;
		}

		public void setNext(Object next) {
			this.next = next;
		}

		public void addEdge(A.A.A.D.$A edge) {
			if (edgeList == null) {
				edgeList = new FC();
			}
			edgeList.add(edge);
		}

		public yB getEdges() {
			if (edgeList != null) {
				return edgeList.z();
			}
			return null;
		}

		public double getWidth() {
			return width;
		}

		public void setWidth(double width) {
			this.width = width;
		}
	}

	/**
	 * Buckets a node's edges into four sides, using the direction of the end segment at the node
	 * and the index rule of sideIndex. The sides are visited in order: the largest first, the
	 * smallest last, and the middle two by size. current indexes order.
	 */
	static class NodeSides {
		private FC[] sides;
		private int[] order;
		private int current;
		private A.A.A.D.B node;
		private fA graph;
		private final M owner;

		public NodeSides(M owner, A.A.A.D.B node, DC affectedEdges) {
			String guard = Q.A();
			current = 0;
			this.owner = owner;
			sides = new FC[4];
			order = new int[4];
			int index = 0;
			String guardCopy = guard;
			while (true) {
				if (index < 4) {
					sides[index] = new FC();
					index++;
					if (guardCopy == null) {
						break;
					}
					if (guardCopy != null) {
						continue;
					}
				}
				this.node = node;
				graph = (fA) this.node.j();
				break;
			}
			if (affectedEdges != null) {
				collectAffected(affectedEdges);
				if (guardCopy == null) {
					collectAll();
				}
			} else {
				collectAll();
			}
			computeOrder();
		}

		/**
		 * Keeps a side only if it holds at least one edge the provider marks. Skipped edges and
		 * edges whose end segment has neither constant A nor constant C are left out. Each edge
		 * needs at least two path points.
		 */
		private void collectAffected(DC affectedEdges) {
			boolean[] hasAffected = new boolean[4];
			String guard = Q.A();
			yB edges = node.___2();
			String guardCopy = guard;
			int skipped;
			while (true) {
				if (edges.C()) {
					A.A.A.D.$A edge = edges.K();
					skipped = owner.skippedEdges.B(edge) ? 1 : 0;
					if (guardCopy == null) {
						break;
					}
					if (skipped == 0) {
						int atSource = node == edge.I() ? 1 : 0;
						A.A.A.D.d points = graph.L(edge);
						int size = points.size();
						QB end;
						QB next;
						if (atSource != 0) {
							end = (QB) points.P(0);
							next = (QB) points.P(1);
							if (guardCopy == null) {
								end = (QB) points.P(size - 1);
								next = (QB) points.P(size - 2);
							}
						} else {
							end = (QB) points.P(size - 1);
							next = (QB) points.P(size - 2);
						}
						int side = sideOf(end, next);
						if (side != -9) {
							sides[side].add(edge);
							if (affectedEdges.B(edge)) {
								hasAffected[side] = true;
							}
						}
					}
					edges.B();
					if (guardCopy != null) {
						continue;
					}
				}
				skipped = 0;
				break;
			}
			int side = skipped;
			while (side < 4) {
				if (!hasAffected[side]) {
					sides[side].clear();
				}
				side++;
				if (guardCopy == null) {
					break;
				}
			}
		}

		private void collectAll() {
			String guard = Q.A();
			yB edges = node.___2();
			while (edges.C()) {
				A.A.A.D.$A edge = edges.K();
				int atSource = node == edge.I() ? 1 : 0;
				A.A.A.D.d points = graph.L(edge);
				int size = points.size();
				QB end;
				QB next;
				if (atSource != 0) {
					end = (QB) points.P(0);
					next = (QB) points.P(1);
					if (guard == null) {
						end = (QB) points.P(size - 1);
						next = (QB) points.P(size - 2);
					}
				} else {
					end = (QB) points.P(size - 1);
					next = (QB) points.P(size - 2);
				}
				int side = sideOf(end, next);
				if (side != -9) {
					sides[side].add(edge);
				}
				edges.B();
				if (guard == null) {
					break;
				}
			}
		}

		/**
		 * Applies the same rule as sideIndex to the end point and the neighboring path point at
		 * the node.
		 */
		private int sideOf(QB end, QB next) {
			String guard = Q.A();
			int side;
			if (Math.abs(end.A - next.A) < 0.01) {
				double center = graph.S(node) + graph.Q(node) / 2.0;
				side = next.C <= center ? 0 : 1;
				if (guard != null) {
					return side;
				}
			}
			if (Math.abs(end.C - next.C) < 0.01) {
				double center = graph.X(node) + graph.N(node) / 2.0;
				side = next.A <= center ? 2 : 3;
				if (guard != null) {
					return side;
				}
			}
			side = -9;
			return side;
		}

		/**
		 * maxSide is the first side with the largest count and minSide the last with the smallest,
		 * so the two differ even when all counts are equal. The other two sides go between, larger
		 * first, with the lower index winning a tie. Example: counts 3, 3, 1, 1 give the order 0,
		 * 1, 2, 3.
		 */
		private void computeOrder() {
			int maxSize = Integer.MIN_VALUE;
			int maxSide = -1;
			int minSize = Integer.MAX_VALUE;
			String guard = Q.A();
			int minSide = -1;
			int side = 0;
			String guardCopy = guard;
			int size;
			while (true) {
				if (side < 4) {
					size = sides[side].size();
					if (guardCopy == null) {
						break;
					}
					if (size > maxSize) {
						maxSide = side;
						maxSize = sides[side].size();
					}
					if (sides[side].size() <= minSize) {
						minSide = side;
						minSize = sides[side].size();
					}
					side++;
					if (guardCopy != null) {
						continue;
					}
				}
				order[0] = maxSide;
				order[3] = minSide;
				size = 2;
				break;
			}
			int[] middle = new int[size];
			middle[0] = 0;
			middle[1] = 0;
			int[] middleSides = middle;
			int candidate = 0;
			int left;
			int right;
			while (true) {
				if (candidate < 4) {
					left = candidate;
					right = minSide;
					if (guardCopy == null) {
						break;
					}
					if (left != right && candidate != maxSide) {
						middleSides[1] = middleSides[0];
						middleSides[0] = candidate;
					}
					candidate++;
					if (guardCopy != null) {
						continue;
					}
				}
				left = sides[middleSides[0]].size();
				right = sides[middleSides[1]].size();
				break;
			}
			if (left > right) {
				order[1] = middleSides[0];
				order[2] = middleSides[1];
				if (guardCopy != null) {
					return;
				}
			}
			order[1] = middleSides[1];
			order[2] = middleSides[0];
		}

		public void reset() {
			current = 0;
		}

		/**
		 * Returns false once all four sides have been visited. currentEdges and currentSide must
		 * not be called after that, since order has only four entries.
		 */
		public boolean next() {
			current++;
			return current >= 0 && current < 4;
		}

		public FC currentEdges() {
			return sides[order[current]];
		}

		public int currentSide() {
			return order[current];
		}

		/**
		 * This is the inverse of the array {1, 2, 8, 4} used in findStartChannel and
		 * distributeEdges: 8 maps to index 2 and 4 to index 3.
		 */
		public FC edgesAt(byte side) {
			FC edges = null;
			switch (side) {
				case 1:
					edges = sides[0];
					break;
				case 2:
					edges = sides[1];
					break;
				case 4:
					edges = sides[3];
					break;
				case 8:
					edges = sides[2];
					break;
				default:
					break;
			}
			return edges;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("[n: ").append(node);
			builder.append("; sequence = (");
			String guard = Q.A();
			int index = 0;
			String guardCopy = guard;
			while (true) {
				if (index < 3) {
					builder.append(order[index]).append(", ");
					index++;
					if (guardCopy == null) {
						break;
					}
					if (guardCopy != null) {
						continue;
					}
				}
				builder.append(order[3]).append(")");
				builder.append("; currIndex = ").append(current).append("]");
				break;
			}
			return builder.toString();
		}
	}
}
