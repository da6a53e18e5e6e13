/*
 * Spreads the end segments of orthogonally routed edges across the free positions of the channels
 * that run beside each node, as a stage that runs after a core layouter. layout lets the next
 * layouter route the graph, wraps every edge in an EdgeChain, splits self-loops of five or more
 * points at a 1 x 1 node, computes channels with OrthogonalSweepline, links them into a channel
 * graph and maps every route segment to the channel it runs in. It then visits node sides, for all
 * nodes, for affected nodes or for nodes at affected edges, and handles each node's sides in order
 * of decreasing edge count. For each side, distributeEdges builds slot nodes and edge nodes in a
 * shared auxiliary graph, links every movable edge end to the slots it may take, and assignSlots
 * matches them under a supply and demand check before moving channel entries and route points. The
 * helpers read maps that layout fills in a fixed order, so they expect that setup to have run;
 * split self-loops are merged back at the end.
 */
package A.A.A.C.L;

import app.bus.routing.Channel;
import app.bus.routing.NodeRecord;
import app.bus.routing.OrthogonalSweepline;
import app.bus.routing.RoutingScope;
import app.graph2.AttributeMap;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.Guard;
import app.graph2.IndexedPriorityQueue2;
import app.graph2.LineSegment;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.graph2.SegmentIterator;
import app.layout.ChainLink;
import app.layout.EdgeLabel;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.Layouter;
import app.layout.PointList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The fields without an access modifier are configuration and helper state; the private ones are
 * filled during layout and read across the helper methods below.
 */
class SegmentDistributionStage extends ChainLink {
	/**
	 * The layout graph of the current run. It is assigned only when the graph has edges, and every
	 * helper reads routes, bounds, bends and data providers through it.
	 */
	private Graph graph;
	/**
	 * Maps each LineSegment object of an edge chain to the Channel that segment runs in. The
	 * segment objects themselves are the keys, so whenever a route changes, moveEndSegment and
	 * refreshSegments set the old key to null and key the channel to the new segment object; a
	 * lookup with a stale segment finds nothing.
	 */
	private AttributeMap segmentChannels;
	/**
	 * Flags on auxiliary graph nodes, set once assignSlots has matched an edge node or used a slot
	 * node; CapacityChecker skips flagged nodes and the greedy pass of assignSlots only raises
	 * maxPosition for them.
	 */
	private NodeMap handledNodes;
	/**
	 * Flags on the auxiliary graph edges that assignSlots chose as matches; its final pass finds
	 * each slot's edge node through this flag, and the forced-match steps keep flagged links while
	 * removing the others.
	 */
	private EdgeMap handledEdges;
	/**
	 * NodeData for every auxiliary graph node, which tells slot nodes (isChannel true) from edge
	 * nodes and carries their widths and next links.
	 */
	private NodeMap nodeData;
	/**
	 * Bipartite graph rebuilt for one node side at a time: distributeEdges only creates links from
	 * an edge node to a slot node, and the route methods clear it after each call.
	 */
	private app.graph2.Graph auxGraph;
	/**
	 * Edges whose segments could not all be placed in channels. They keep their route:
	 * distributeEdges gives them no edge node and routeAffectedEdges does not count them.
	 */
	private EdgeMap skippedEdges;
	/**
	 * EdgeChain per layout edge, holding its segments in route order and the fixed, pinned and
	 * done flags of each end; it is disposed at the end of layout.
	 */
	private EdgeMap edgeChains;
	/**
	 * Vertical patches from the sweepline; in buildChannelGraph only these start channel graph
	 * edges.
	 */
	private Guard overlapChannels;
	/**
	 * Horizontal patches from the sweepline; buildChannelGraph gives them nodes before any
	 * vertical patch.
	 */
	private Guard otherChannels;
	/**
	 * NodeRecord per channel whose contact lists createSlots and findParallelChannels read.
	 */
	private Reader channelSideLists;
	/**
	 * NodeRecord per layout node whose four contact lists hold the channels on each of its sides;
	 * findStartChannel, distributeEdges and the second passes read it.
	 */
	private Reader nodeSideLists;
	/**
	 * Guard of neighboring channels per vertical patch, used by buildChannelGraph to add channel
	 * graph edges.
	 */
	private Reader channelNeighbors;
	/**
	 * channelNodes and nodeChannels are inverse maps between the channels with getStartX() != getEndX() and the
	 * nodes of the channel graph.
	 */
	private AttributeMap channelNodes;
	private NodeMap nodeChannels;
	/**
	 * NodeSides per layout node, created by the route method in use and disposed when it returns;
	 * distributeEdges reads it to learn which side is being handled.
	 */
	private NodeMap nodeEdgeSides;
	/**
	 * Capacity list of the current assignSlots call. Its entries are keyed by width: demand counts
	 * edge nodes of exactly that width and supply counts slot nodes at least that wide.
	 */
	private Guard slots;
	private static final byte SIDE_WEST = 1;
	private static final byte SIDE_EAST = 2;
	private static final byte SIDE_NORTH = 8;
	private static final byte SIDE_SOUTH = 4;
	private static final double EPSILON = 0.01;
	/**
	 * fillFreeSlots through minDistance are only read in this class, so they must be set on the
	 * instance before layout runs. fillFreeSlots makes createSlots add empty slots around the
	 * entries, rerouteAll adds a second distribution pass, and the grid fields switch free slot
	 * placement to grid positions.
	 */
	boolean fillFreeSlots;
	boolean rerouteAll;
	boolean gridRouting;
	Point gridOrigin;
	int gridMinDistance;
	int gridSpacing;
	double minDistance;
	RoutingScope routingMode;
	/**
	 * Keys of the data providers that mark affected nodes and affected edges; layout checks that
	 * the one its mode needs is registered before any work is done.
	 */
	Object affectedNodesKey = FilterMode.affectedNodesKey;
	Object affectedEdgesKey = FilterMode.affectedEdgesKey;
	/**
	 * Split nodes made by splitEdges: the set keeps a node from being listed twice and the list
	 * keeps creation order for mergeSplitEdges.
	 */
	Set<Object> splitNodeSet;
	List<Object> splitNodes;

	/**
	 * Starts with no core layouter; layout only delegates when getNext() returns one.
	 */
	public SegmentDistributionStage() {
		super((Layouter) null);
	}

	/**
	 * An IllegalStateException from any step propagates unchanged, and when it is thrown after
	 * setup, mergeSplitEdges and the cleanup at the end of this method do not run.
	 */
	@Override
	public void layout(Graph layoutGraph) {
		String guard = RoutingScope.token();
		l1: {
			IllegalStateException e;
			// Only ROUTE_AFFECTED_EDGES needs the affected-edges provider, and once it is present
			// the affected-nodes check below is skipped.
			if (routingMode == RoutingScope.ROUTE_AFFECTED_EDGES) {
				Object key = affectedEdgesKey;
				Reader provider = layoutGraph.getDataProvider(key);
				try {
					if (provider == null) {
						// Thrown before the core layouter runs, so a missing provider leaves the
						// graph as it was given.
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
				// Modes other than the two affected ones need no provider at all.
				if (routingMode != RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES) {
					break l1;
				}
			} catch (IllegalStateException e1) {
				e = e1;
				throw rethrow(e);
			}
			Object key = affectedNodesKey;
			Reader provider = layoutGraph.getDataProvider(key);
			try {
				if (provider == null) {
					throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
				}
			} catch (IllegalStateException e1) {
				throw rethrow(e1);
			}
		}
		// The core layouter runs first because channels, side lists and segments are all computed
		// from the routes it produces.
		Layouter coreLayouter = getNext();
		try {
			if (coreLayouter != null) {
				coreLayouter.layout(layoutGraph);
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		try {
			// When the graph has no edges, the run ends after the core layouter and no field of this instance
			// is set or cleared.
			if (layoutGraph.edgeCount() == 0) {
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		// From here on every helper reads graph, so it is set only after the empty-graph exit.
		graph = layoutGraph;
		// Every edge gets an EdgeChain before markLabeledEdges and splitEdges run; splitEdges
		// reads the original edge's chain to copy its fixed ends to the new edge.
		edgeChains = layoutGraph.createEdgeMap();
		EdgeIterator edges = layoutGraph.edges();
		while (true) {
			if (edges.ok()) {
				try {
					edgeChains.set(edges.edge(), new EdgeChain(edges.edge()));
					edges.advance();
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
			// Order matters: labels are read before splitting so the split parts inherit fixed
			// ends, channels must exist before the channel graph, and the channel graph before
			// segments are assigned, because findNextChannel walks it.
			markLabeledEdges();
			// auxGraph and its maps are created once per run and reused for every node side.
			auxGraph = new app.graph2.Graph();
			nodeData = auxGraph.createNodeMap();
			handledNodes = auxGraph.createNodeMap();
			handledEdges = auxGraph.createEdgeMap();
			segmentChannels = Factory.createHashMapWritable();
			// skippedEdges lives on the layout graph and is disposed after routing, next to
			// edgeChains.
			skippedEdges = layoutGraph.createEdgeMap();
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
						// routingMode must be set before layout is called, because a switch on a null
						// enum throws NullPointerException.
						switch (routingMode) {
							case ROUTE_EDGES_AT_AFFECTED_NODES:
								// Each route method disposes nodeEdgeSides and empties its queue
								// before returning.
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
							// ROUTE_AFFECTED_EDGES reaches this call after leaving the switch.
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
				// Every mode other than the two affected ones distributes at all nodes.
				routeAllNodes();
				break l3;
			} catch (IllegalStateException e1) {
				e = e1;
			}
			throw rethrow(e);
		}
		// Merging runs after routing, so the self-loop is rebuilt from the points distribution may
		// have moved.
		mergeSplitEdges();
		// Only the maps owned by the layout graph are disposed; the channel structures are dropped
		// by setting their fields to null.
		layoutGraph.disposeEdgeMap(skippedEdges);
		layoutGraph.disposeEdgeMap(edgeChains);
		channelNodes = null;
		nodeSideLists = null;
		channelSideLists = null;
		channelNeighbors = null;
		nodeSideLists = null;
		otherChannels = null;
		overlapChannels = null;
		nodeChannels = null;
	}

	/**
	 * Must be called before layout; the value decides both which provider layout checks and which
	 * route method it runs.
	 */
	public void setRoutingMode(@Nonnull RoutingScope mode) {
		routingMode = mode;
	}

	/**
	 * Marks each end of the chain fixed whose port constraint, from EdgeLabel.forSource or
	 * forTarget, is strong. When the edge has no bends and exactly one end is fixed, the other is pinned
	 * as well.
	 */
	private void markLabeledEdges() {
		String guard = RoutingScope.token();
		EdgeIterator edges = graph.edges();
		while (edges.ok()) {
			Edge edge = edges.edge();
			EdgeChain chain = (EdgeChain) edgeChains.read(edge);
			// Labels are read for each end separately; a null label or one that is not strong
			// leaves that end free.
			EdgeLabel sourceLabel = EdgeLabel.forSource(graph, edge);
			EdgeLabel targetLabel = EdgeLabel.forTarget(graph, edge);
			l2: {
				try {
					try {
						if (sourceLabel == null || !sourceLabel.isStrong()) {
							break l2;
						}
					} catch (IllegalStateException e) {
						throw rethrow(e);
					}
					chain.setFixed(true, true);
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
			}
			l3: {
				try {
					try {
						if (targetLabel == null || !targetLabel.isStrong()) {
							break l3;
						}
					} catch (IllegalStateException e) {
						throw rethrow(e);
					}
					chain.setFixed(false, true);
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
			}
			int noBends;
			try {
				// noBends is 1 only when the bend list is empty, so the route runs straight from
				// source point to target point.
				noBends = graph.getBendPointList(edge).size() == 0 ? 1 : 0;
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
											// Source fixed and target free pins the target end.
											// Example: a straight edge whose source label alone is
											// strong ends with isFixed(true), isFixed(false) false
											// and isPinned(false) true.
											if (noBends == 0 || !chain.isFixed(true)) {
												break l7;
											}
										} catch (IllegalStateException e5) {
											throw rethrow(e5);
										}
										if (chain.isFixed(false)) {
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
											chain.setPinned(false, true);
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
								// Mirror case: target fixed and source free pins the source end.
								// With both ends fixed, or with bends, nothing is pinned.
								if (noBends == 0 || chain.isFixed(true)) {
									break l4;
								}
							} catch (IllegalStateException e3) {
								e2 = e3;
								break l6;
							}
							if (!chain.isFixed(false)) {
								break l4;
							}
						} catch (IllegalStateException e3) {
							e = e3;
							break l5;
						}
						try {
							chain.setPinned(true, true);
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
			edges.advance();
			if (guard == null) {
				break;
			}
		}
	}

	/**
	 * Gives each channel with getStartX() != getEndX() a node in a new graph. channelNodes and nodeChannels are
	 * kept as inverse maps, and a zero-length channel gets no node, so channelNodes returns null
	 * for it. Edges join each overlap channel to those of its channelNeighbors that pass bounds.intersects.
	 */
	private void buildChannelGraph() {
		String guard = RoutingScope.token();
		app.graph2.Graph channelGraph = new app.graph2.Graph();
		try {
			// A map left from an earlier call is handed to disposeNodeMap before a fresh one
			// replaces it.
			if (nodeChannels != null) {
				channelGraph.disposeNodeMap(nodeChannels);
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		nodeChannels = channelGraph.createNodeMap();
		channelNodes = Factory.createHashMapWritable();
		// Horizontal channels get their nodes first, so when edges are added below, every
		// horizontal neighbor of a vertical channel already has a node; a vertical neighbor has
		// one only if it came earlier in overlapChannels.
		Cursor2 cursor = otherChannels.cursor();
		int flag = 0;
		int state;
		while (true) {
			if (cursor.ok()) {
				Channel channel = (Channel) cursor.current();
				l2: {
					try {
						double low = channel.getStartX();
						double high = channel.getEndX();
						// flag is 0 only for a channel whose getStartX() equals its getEndX();
						// those get no node and are skipped.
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
					Node2 channelNode = channelGraph.createNode();
					channelNodes.set(channel, channelNode);
					nodeChannels.set(channelNode, channel);
				}
				cursor.advance();
				if (guard != null) {
					continue;
				}
			}
			cursor = overlapChannels.cursor();
			state = 0;
			break;
		}
		l3: while (true) {
			if (state != 0) {
				if (flag != 0) {
					Channel channel = (Channel) cursor.current();
					l4: {
						try {
							if (channel.getStartX() == channel.getEndX()) {
								break l4;
							}
						} catch (IllegalStateException e) {
							throw rethrow(e);
						}
						Node2 channelNode = channelGraph.createNode();
						channelNodes.set(channel, channelNode);
						nodeChannels.set(channelNode, channel);
						// This is the rectangle spanned by corners start and end: its position is
						// start and its size is end - start.
						Rectangle2 bounds = new Rectangle2(channel.start.x, channel.start.y, channel.end.x - channel.start.x, channel.end.y - channel.start.y);
						Cursor2 neighbors = ((Guard) channelNeighbors.read(channel)).cursor();
						while (neighbors.ok()) {
							Channel neighbor = (Channel) neighbors.current();
							double low = neighbor.getStartX();
							double high = neighbor.getEndX();
							flag = low > high ? 1 : low == high ? 0 : -1;
							if (guard == null) {
								state = 1;
								continue l3;
							}
							l6: {
								if (flag != 0) {
									Rectangle2 neighborBounds = new Rectangle2(neighbor.start.x, neighbor.start.y, neighbor.end.x - neighbor.start.x, neighbor.end.y - neighbor.start.y);
									Node2 neighborNode = (Node2) channelNodes.read(neighbor);
									try {
										try {
											// A neighbor that has no node yet, or whose box does
											// not meet this channel's box, gets no edge from this
											// channel.
											if (neighborNode == null || !bounds.intersects(neighborBounds)) {
												break l6;
											}
										} catch (IllegalStateException e) {
											throw rethrow(e);
										}
										channelGraph.createEdge(channelNode, (Node2) channelNodes.read(neighbor));
									} catch (IllegalStateException e) {
										throw rethrow(e);
									}
								}
							}
							neighbors.advance();
							if (guard == null) {
								break;
							}
						}
					}
					cursor.advance();
					if (guard != null) {
						state = 0;
						continue;
					}
				}
				return;
			}
			flag = cursor.ok() ? 1 : 0;
			state = 1;
		}
	}

	/**
	 * Runs OrthogonalSweepline over the routed graph and stores its five results in fields;
	 * buildChannelGraph, assignSegments, distributeEdges and the second passes read them, so this
	 * must run first.
	 */
	private void findChannels() {
		String guard = RoutingScope.token();
		OrthogonalSweepline finder = new OrthogonalSweepline(graph, new ElementSet());
		l1: {
			IllegalStateException e;
			try {
				// With grid routing the padding is five grid minimum distances and the halo 0.5;
				// for example gridMinDistance 4 gives padding 20. Otherwise only the halo is set,
				// to minDistance.
				if (gridRouting) {
					finder.setPadding(5 * gridMinDistance);
					finder.setHalo(0.5);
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
				finder.setHalo(minDistance);
				break l1;
			} catch (IllegalStateException e1) {
				e = e1;
			}
			throw rethrow(e);
		}
		finder.setPreferVertical(true);
		finder.setMode((byte) 8);
		finder.compute();
		overlapChannels = finder.getVerticalPatches();
		otherChannels = finder.getHorizontalPatches();
		channelSideLists = finder.getHorizontalAdjacency();
		nodeSideLists = finder.getNodeRecords();
		channelNeighbors = finder.getVerticalAdjacency();
	}

	/**
	 * Maps the segments of every edge not yet marked skipped; assignEdgeSegments marks an edge
	 * skipped when a segment finds no channel, and distribution then leaves it alone.
	 */
	void assignSegments() {
		String guard = RoutingScope.token();
		EdgeIterator edges = graph.edges();
		while (edges.ok()) {
			Edge edge = edges.edge();
			try {
				if (!skippedEdges.readBoolean(edge)) {
					assignEdgeSegments(edge);
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			edges.advance();
			if (guard == null) {
				break;
			}
		}
	}

	/**
	 * Registers each segment of edge with the channel it runs in and appends it to the edge's
	 * chain. The first channel comes from the source's side lists, and each next one from the
	 * channels adjacent in the channel graph. The edge is marked skipped if both ends of its first
	 * segment lie in the source node's box, if that segment has neither constant x nor constant y, or
	 * if any lookup fails. Entries already added for earlier segments remain in place.
	 */
	private void assignEdgeSegments(Edge edge) {
		String guard = RoutingScope.token();
		String guardCopy = guard;
		Node2 source = edge.source();
		EdgeChain chain = (EdgeChain) edgeChains.read(edge);
		// An edge without a chain gets a fresh one here, so every edge that reaches the channel
		// search has one.
		if (chain == null) {
			chain = new EdgeChain(edge);
			edgeChains.set(edge, chain);
		}
		// The first segment starts at the source, so its channel comes from the source node's side
		// lists rather than from the channel graph.
		SegmentIterator segments = graph.getRoute(edge).segmentCursor();
		LineSegment segment = segments.segment();
		Point start = segment.getStart();
		Point end = segment.getEnd();
		l1: {
			IllegalStateException e;
			try {
				// When both ends of the first segment lie in the source box, the segment never
				// leaves the node, and no side channel can hold it.
				if (!graph.getBounds(source).containsPointOf(start)) {
					break l1;
				}
				if (!graph.getBounds(source).containsPointOf(end)) {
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
				skippedEdges.set(edge, true);
				return;
			} catch (IllegalStateException e1) {
				e = e1;
			}
			throw rethrow(e);
		}
		Channel channel = findStartChannel(edge, start, end, source);
		try {
			if (channel == null) {
				skippedEdges.set(edge, true);
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		l2: {
			IllegalStateException e;
			try {
				if (channel.isVertical()) {
					// A vertical channel gets the segment's x and its y range; a horizontal
					// one its y and its x range.
					channel.addEntry(edge, start.x, start.y, end.y);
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
				channel.addEntry(edge, start.y, start.x, end.x);
				break l2;
			} catch (IllegalStateException e1) {
				e = e1;
			}
			throw rethrow(e);
		}
		// The segment object itself is the key, so later lookups must use the same objects the
		// chain holds.
		segmentChannels.set(segment, channel);
		chain.addSegment(segment);
		segments.advance();
		while (segments.ok()) {
			LineSegment nextSegment = segments.segment();
			Point nextStart = nextSegment.getStart();
			Point nextEnd = nextSegment.getEnd();
			// The next channel is searched only among the channel graph neighbors of the previous
			// one, so a segment that changes into a non-adjacent channel ends the search.
			Channel nextChannel = findNextChannel(edge, nextStart, nextEnd, channel);
			try {
				if (nextChannel == null) {
					skippedEdges.set(edge, true);
					return;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			l4: {
				IllegalStateException e;
				try {
					if (nextChannel.isVertical()) {
						nextChannel.addEntry(edge, nextStart.x, nextStart.y, nextEnd.y);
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
					nextChannel.addEntry(edge, nextStart.y, nextStart.x, nextEnd.x);
					break l4;
				} catch (IllegalStateException e1) {
					e = e1;
				}
				throw rethrow(e);
			}
			segmentChannels.set(nextSegment, nextChannel);
			chain.addSegment(nextSegment);
			channel = nextChannel;
			segments.advance();
			if (guardCopy == null) {
				break;
			}
		}
	}

	/**
	 * Picks the channel in node's side list, on the side the first segment leaves, whose range
	 * holds the segment's fixed coordinate under the half-open test getStartX() <= c < getEndX(). A value equal
	 * to getEndX() belongs to the next channel; for example, c = 20 does not match a channel from 10 to
	 * 20. Returns null when the segment is not axis-parallel within 0.01 or when no range matches.
	 */
	private Channel findStartChannel(Edge edge, Point start, Point end, Node2 node) {
		// Maps the result of sideIndex onto the switch below: 0 and 1 use northContacts or
		// southContacts with the x coordinate, 2 and 3 use westContacts or eastContacts with the y
		// coordinate.
		byte[] sides = {1, 2, 8, 4};
		String guard = RoutingScope.token();
		Channel result = null;
		NodeRecord sideLists = (NodeRecord) nodeSideLists.read(node);
		int side = sideIndex(node, start, end);
		String guardCopy = guard;
		try {
			// -9 is what sideIndex returns for a segment that is neither vertical nor horizontal
			// within 0.01.
			if (side == -9) {
				return null;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		Guard candidates = null;
		double coordinate = 0.0;
		switch (sides[side]) {
			case 1:
				candidates = sideLists.northContacts;
				coordinate = start.x;
				break;
			case 2:
				candidates = sideLists.southContacts;
				coordinate = start.x;
				break;
			case 4:
				candidates = sideLists.eastContacts;
				coordinate = start.y;
				break;
			case 8:
				candidates = sideLists.westContacts;
				coordinate = start.y;
				break;
			default:
				break;
		}
		int found = 0;
		Cursor2 cursor = candidates.cursor();
		// The first channel in list order whose range holds the coordinate wins, and the scan
		// stops there.
		while (cursor.ok() && found == 0) {
			Channel candidate = (Channel) cursor.current();
			try {
				if (coordinate >= candidate.getStartX() && coordinate < candidate.getEndX()) {
					found = 1;
					result = candidate;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			cursor.advance();
			if (guardCopy == null) {
				break;
			}
		}
		return result;
	}

	/**
	 * After a vertical channel the fixed coordinate is the segment's y, otherwise its x. Only
	 * channels adjacent to previous in the channel graph are searched, with the same half-open
	 * range test.
	 */
	private Channel findNextChannel(Edge edge, Point start, Point end, Channel previous) {
		Channel result = null;
		String guard = RoutingScope.token();
		// previous must have a channel graph node; a zero-length channel has none.
		Node2 channelNode = (Node2) channelNodes.read(previous);
		String guardCopy = guard;
		double value;
		l1: {
			try {
				if (previous.isVertical()) {
					value = start.y;
					break l1;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			value = start.x;
		}
		double coordinate = value;
		int found = 0;
		// Neighbors are scanned in the node's edge order, and the first one whose range holds the
		// coordinate wins.
		EdgeIterator auxEdges = channelNode.edges();
		while (auxEdges.ok() && found == 0) {
			Channel candidate = (Channel) nodeChannels.read(auxEdges.edge().opposite(channelNode));
			try {
				if (coordinate >= candidate.getStartX() && coordinate < candidate.getEndX()) {
					found = 1;
					result = candidate;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			auxEdges.advance();
			if (guardCopy == null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Returns 0 or 1 for a segment of constant x (within 0.01), by whether end.y is at most y + height
	 * / 2 of node; for example, y = 10 and height 30 give 25, so end.y = 25 yields 0. Returns 2 or 3
	 * for constant y, comparing end.x with x + width / 2, and -9 for anything else. A zero-length
	 * segment counts as constant x. NodeSides.sideOf follows the same rule.
	 */
	private int sideIndex(Node2 node, Point start, Point end) {
		String guard = RoutingScope.token();
		int side;
		IllegalStateException e;
		if (Math.abs(start.x - end.x) < 0.01) {
			double center = graph.getY(node) + graph.getHeight(node) / 2.0;
			try {
				side = end.y <= center ? 0 : 1;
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
			if (!(Math.abs(start.y - end.y) < 0.01)) {
				return -9;
			}
		} catch (IllegalStateException e1) {
			e = e1;
			throw rethrow(e);
		}
		double center = graph.getX(node) + graph.getWidth(node) / 2.0;
		int horizontalSide;
		try {
			horizontalSide = end.x <= center ? 2 : 3;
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
	 * side, and it is polled once its sides run out or the next side is empty. Since order is
	 * non-increasing in count, the first empty side means all later sides are empty too. With
	 * rerouteAll, a second full pass follows after the side states are reset.
	 */
	void routeAllNodes() {
		IndexedPriorityQueue2 queue = new IndexedPriorityQueue2(graph);
		String guard = RoutingScope.token();
		// nodeEdgeSides must exist before any distributeEdges call, because that method reads the
		// side being handled from it.
		nodeEdgeSides = graph.createNodeMap();
		String guardCopy = guard;
		NodeIterator nodes = graph.nodes();
		int flag = 0;
		int state;
		while (true) {
			if (!nodes.ok()) {
				state = 0;
				break;
			}
			Node2 node = nodes.node();
			// NodeSides buckets the node's edges by side and orders the sides so the first has the
			// most edges.
			NodeSides sides = new NodeSides(this, node, null);
			nodeEdgeSides.set(node, sides);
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
					queue.add(node, -size);
					break l2;
				} catch (IllegalStateException e1) {
					e = e1;
				}
				throw rethrow(e);
			}
			nodes.advance();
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
						// The node is peeked, not polled, so it stays queued while it has sides
						// left and updateKey can re-rank it under its next side's count.
						Node2 node = queue.peek();
						NodeSides sides = (NodeSides) nodeEdgeSides.read(node);
						l5: {
							IllegalStateException e;
							l6: {
								try {
									distributeEdges(node, sides.currentEdges());
									// auxGraph is cleared after every side, so the next call
									// starts with no slot or edge nodes.
									auxGraph.clear();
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
											// The key becomes minus the next side's edge count; a
											// next side with no edges removes the node from the
											// queue instead.
											queue.updateKey(node, -size);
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
											queue.poll();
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
								queue.poll();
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
					// The second pass calls clearSlots on each channel of the node's side lists with
					// the reversed value distributeEdges uses for that list: false for north and
					// west, true for south and east. It then restarts NodeSides at its first side.
					NodeIterator allNodes = graph.nodes();
					l8: while (true) {
						Node2 node = null;
						Object item = null;
						int innerState;
						if (allNodes.ok()) {
							node = allNodes.node();
							NodeRecord sideLists = (NodeRecord) nodeSideLists.read(node);
							// Clearing runs over all four contact lists of the node, so slots
							// added during the first pass are dropped before the second pass
							// creates them again.
							item = sideLists.northContacts.cursor();
							if (guardCopy != null) {
								Object cursor = item;
								while (true) {
									if (((Cursor2) cursor).ok()) {
										try {
											((Channel) ((Cursor2) cursor).current()).clearSlots(false);
											((Cursor2) cursor).advance();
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
									cursor = sideLists.southContacts.cursor();
									break;
								}
								while (true) {
									l11: {
										IllegalStateException e;
										try {
											if (!((Cursor2) cursor).ok()) {
												break l11;
											}
											((Channel) ((Cursor2) cursor).current()).clearSlots(true);
											((Cursor2) cursor).advance();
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
									cursor = sideLists.westContacts.cursor();
									break;
								}
								while (true) {
									l13: {
										IllegalStateException e;
										try {
											if (!((Cursor2) cursor).ok()) {
												break l13;
											}
											((Channel) ((Cursor2) cursor).current()).clearSlots(false);
											((Cursor2) cursor).advance();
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
									cursor = sideLists.eastContacts.cursor();
									break;
								}
								do {
									try {
										if (!((Cursor2) cursor).ok()) {
											break;
										}
										((Channel) ((Cursor2) cursor).current()).clearSlots(true);
										((Cursor2) cursor).advance();
										if (guardCopy == null) {
											continue l8;
										}
									} catch (IllegalStateException e) {
										throw rethrow(e);
									}
								} while (guardCopy != null);
								NodeSides sides = (NodeSides) nodeEdgeSides.read(node);
								// reset returns the node to its first side, so the second pass
								// distributes every side again against the slots that
								// prepareChannels builds anew.
								sides.reset();
								int size = sides.currentEdges().size();
								try {
									if (size > 0) {
										queue.add(node, -size);
									}
								} catch (IllegalStateException e) {
									throw rethrow(e);
								}
								allNodes.advance();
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
								if (!queue.isEmpty()) {
									node = queue.peek();
									item = nodeEdgeSides.read(node);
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
										auxGraph.clear();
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
												queue.updateKey(node, -size);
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
												queue.poll();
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
									queue.poll();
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
				// Runs whether or not the second pass took place.
				graph.disposeNodeMap(nodeEdgeSides);
				queue.clear();
				return;
			}
			flag = queue.isEmpty() ? 1 : 0;
			state = 1;
		}
	}

	/**
	 * For each edge that is a self-loop and at least 5 path points, inserts a 1 x 1 split node at
	 * points.peekFirst(). A new edge from the original source gets firstPoints; the original edge is
	 * reconnected to run from the split node to its old target. The new chain copies both end
	 * flags of the original. mergeSplitEdges reverses this.
	 */
	void splitEdges(Graph layoutGraph) {
		splitNodeSet = new HashSet<>();
		String guard = RoutingScope.token();
		splitNodes = new ArrayList<>();
		String guardCopy = guard;
		EdgeIterator edges = layoutGraph.edges();
		while (edges.ok()) {
			Edge edge = edges.edge();
			l2: {
				try {
					if (!edge.isSelfLoop()) {
						break l2;
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
				Guard points = layoutGraph.getRouteChain(edge);
				try {
					// Self-loops with fewer than five route points stay whole.
					if (points.size() < 5) {
						break l2;
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
				Guard firstPoints = new Guard();
				// Example: route points p0 to p4. The two pollFirst calls remove p0 and p1 and
				// peekFirst reads p2, so the new edge gets p0, p1, p2 and the original keeps p2,
				// p3, p4; both share p2, where the split node is centered.
				firstPoints.add(points.pollFirst());
				firstPoints.add(points.pollFirst());
				firstPoints.add(points.peekFirst());
				Node2 splitNode = layoutGraph.createNode();
				layoutGraph.setSize(splitNode, 1.0, 1.0);
				layoutGraph.setCenter(splitNode, (Point) points.peekFirst());
				Edge newEdge = layoutGraph.createEdge(edge.source(), splitNode);
				EdgeChain newChain = new EdgeChain(newEdge);
				boolean sourceFixed = ((EdgeChain) edgeChains.read(edge)).isFixed(true);
				try {
					if (sourceFixed) {
						newChain.setFixed(true, true);
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
				boolean targetFixed = ((EdgeChain) edgeChains.read(edge)).isFixed(false);
				try {
					if (targetFixed) {
						newChain.setFixed(false, true);
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
				try {
					edgeChains.set(newEdge, newChain);
					layoutGraph.setRoute(newEdge, firstPoints);
					// The original edge is reconnected before its shortened route is set, so the
					// route belongs to the edge running from the split node to the old target.
					layoutGraph.changeEdge(edge, splitNode, edge.target());
					layoutGraph.setRoute(edge, points);
					if (splitNodeSet.add(splitNode)) {
						splitNodes.add(splitNode);
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
			}
			edges.advance();
			if (guardCopy == null) {
				break;
			}
		}
	}

	/**
	 * For each split node, secondEdge's points, after pollLast(), get firstEdge's points appended.
	 * secondEdge is then removed, firstEdge is reconnected from secondEdge's source to its own
	 * target and receives the joined points, and the split node is removed.
	 */
	void mergeSplitEdges() {
		String guard = RoutingScope.token();
		for (Node2 splitNode : (List<Node2>) (List) splitNodes) {
			// The original edge leaves the split node and the added edge enters it, so the out
			// edge and the in edge tell them apart.
			Edge firstEdge = splitNode.firstOutEdge();
			Edge secondEdge = splitNode.firstInEdge();
			Guard firstPoints = graph.getRouteChain(firstEdge);
			Guard secondPoints = graph.getRouteChain(secondEdge);
			try {
				// Example: p0, p1, p2 loses p2 and then gains p2, p3, p4, which rebuilds the five
				// points with the shared point once.
				secondPoints.pollLast();
				secondPoints.addAll(firstPoints);
				graph.removeEdge(secondEdge);
				graph.changeEdge(firstEdge, secondEdge.source(), firstEdge.target());
				graph.removeNode(splitNode);
				graph.setRoute(firstEdge, secondPoints);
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
		// The split bookkeeping is dropped so a later run starts from empty collections.
		splitNodeSet = null;
		splitNodes = null;
	}

	/**
	 * Same queue-driven distribution as routeAllNodes, limited to nodes that the affectedNodesKey
	 * provider marks true. Only those nodes get NodeSides, and the optional second pass clears
	 * slots and requeues only them.
	 */
	void routeAffectedNodes() {
		IndexedPriorityQueue2 queue = new IndexedPriorityQueue2(graph);
		String guard = RoutingScope.token();
		nodeEdgeSides = graph.createNodeMap();
		Reader affectedNodes = graph.getDataProvider(affectedNodesKey);
		NodeIterator nodes = graph.nodes();
		String guardCopy = guard;
		boolean flag = false;
		int state;
		while (true) {
			if (!nodes.ok()) {
				state = 0;
				break;
			}
			Node2 node = nodes.node();
			l2: {
				try {
					// Unmarked nodes get no NodeSides entry and never enter the queue, so their
					// sides are not distributed.
					flag = affectedNodes.readBoolean(node);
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
				nodeEdgeSides.set(node, sides);
				int size = sides.currentEdges().size();
				try {
					if (size > 0) {
						queue.add(node, -size);
					}
				} catch (IllegalStateException e) {
					throw rethrow(e);
				}
			}
			nodes.advance();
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
						Node2 node = queue.peek();
						NodeSides sides = (NodeSides) nodeEdgeSides.read(node);
						l5: {
							IllegalStateException e;
							l6: {
								try {
									distributeEdges(node, sides.currentEdges());
									auxGraph.clear();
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
											queue.updateKey(node, -size);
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
											queue.poll();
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
								queue.poll();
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
					NodeIterator allNodes = graph.nodes();
					while (true) {
						// affected first holds the provider flag of the node; once every node is
						// requeued, the same variable holds whether the queue is empty.
						boolean affected = false;
						int innerState;
						l9: {
							if (allNodes.ok()) {
								Node2 node = allNodes.node();
								l10: {
									l11: {
										l12: {
											try {
												affected = affectedNodes.readBoolean(node);
												if (guardCopy == null) {
													break l10;
												}
												if (!affected) {
													break l12;
												}
											} catch (IllegalStateException e) {
												throw rethrow(e);
											}
											NodeRecord sideLists = (NodeRecord) nodeSideLists.read(node);
											Cursor2 cursor = sideLists.northContacts.cursor();
											while (true) {
												l14: {
													if (cursor.ok()) {
														try {
															((Channel) cursor.current()).clearSlots(false);
															cursor.advance();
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
													cursor = sideLists.southContacts.cursor();
												}
												while (true) {
													l16: {
														IllegalStateException e;
														try {
															if (!cursor.ok()) {
																break l16;
															}
															((Channel) cursor.current()).clearSlots(true);
															cursor.advance();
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
													cursor = sideLists.westContacts.cursor();
													break;
												}
												while (true) {
													l18: {
														IllegalStateException e;
														try {
															if (!cursor.ok()) {
																break l18;
															}
															((Channel) cursor.current()).clearSlots(false);
															cursor.advance();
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
													cursor = sideLists.eastContacts.cursor();
													break;
												}
												while (true) {
													IllegalStateException e;
													try {
														if (!cursor.ok()) {
															break;
														}
														((Channel) cursor.current()).clearSlots(true);
														cursor.advance();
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
												NodeSides sides = (NodeSides) nodeEdgeSides.read(node);
												sides.reset();
												int size = sides.currentEdges().size();
												try {
													if (size > 0) {
														queue.add(node, -size);
													}
													break;
												} catch (IllegalStateException e) {
													throw rethrow(e);
												}
											}
										}
										allNodes.advance();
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
								Node2 node = queue.peek();
								NodeSides sides = (NodeSides) nodeEdgeSides.read(node);
								l21: {
									IllegalStateException e;
									l22: {
										try {
											distributeEdges(node, sides.currentEdges());
											auxGraph.clear();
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
													queue.updateKey(node, -size);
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
													queue.poll();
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
										queue.poll();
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
								// Here affected means the queue is empty, which ends the second
								// pass.
								affected = queue.isEmpty();
								innerState = 1;
							}
						}
						break;
					}
				}
				graph.disposeNodeMap(nodeEdgeSides);
				queue.clear();
				return;
			}
			flag = queue.isEmpty();
			state = 1;
		}
	}

	/**
	 * Lists every node incident to an affected edge that is not skipped, then runs the same
	 * side-by-side queue as routeAllNodes over those nodes, with NodeSides keeping only sides that
	 * hold an affected edge. The optional second pass touches only the listed nodes.
	 */
	void routeAffectedEdges() {
		NodeList2 affectedNodes = new NodeList2();
		Reader affectedEdges = graph.getDataProvider(affectedEdgesKey);
		String guard = RoutingScope.token();
		// marked keeps a node from being listed twice.
		NodeMap marked = graph.createNodeMap();
		String guardCopy = guard;
		NodeIterator nodes = graph.nodes();
		l1: while (true) {
			boolean flag = nodes.ok();
			l2: while (true) {
				if (flag) {
					Node2 node = nodes.node();
					if (guardCopy == null) {
						break;
					}
					EdgeIterator edges = node.edges();
					while (edges.ok()) {
						Edge edge = edges.edge();
						flag = skippedEdges.readBoolean(edge);
						if (guardCopy == null) {
							continue l2;
						}
						IllegalStateException e;
						l4: {
							IllegalStateException e1;
							l5: {
								try {
									try {
										// A skipped edge, or one the provider does not mark, does
										// not qualify its node.
										if (flag || !affectedEdges.readBoolean(edge)) {
											break l4;
										}
									} catch (IllegalStateException e2) {
										throw rethrow(e2);
									}
									if (marked.readBoolean(node)) {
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
										marked.set(node, true);
										if (guardCopy == null) {
											break l4;
										}
										// Once a node is listed its remaining edges need no check,
										// so the edge loop ends here.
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
							edges.advance();
							if (guardCopy == null) {
								break;
							}
							continue;
						} catch (IllegalStateException e1) {
							e = e1;
						}
						throw rethrow(e);
					}
					nodes.advance();
					if (guardCopy != null) {
						continue l1;
					}
				}
				// marked is needed only while collecting, so it is disposed before the queue is
				// built.
				graph.disposeNodeMap(marked);
				break;
			}
			IndexedPriorityQueue2 queue = new IndexedPriorityQueue2(graph);
			nodeEdgeSides = graph.createNodeMap();
			NodeIterator affectedCursor = affectedNodes.nodes();
			int value = 0;
			int state;
			while (true) {
				if (!affectedCursor.ok()) {
					state = 0;
					break;
				}
				Node2 node = affectedCursor.node();
				// Passing affectedEdges makes NodeSides empty every side without an affected edge,
				// so only those sides are distributed.
				NodeSides sides = new NodeSides(this, node, affectedEdges);
				nodeEdgeSides.set(node, sides);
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
						queue.add(node, -size);
						break l7;
					} catch (IllegalStateException e1) {
						e = e1;
					}
					throw rethrow(e);
				}
				affectedCursor.advance();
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
							Node2 node = queue.peek();
							NodeSides sides = (NodeSides) nodeEdgeSides.read(node);
							l10: {
								IllegalStateException e;
								l11: {
									try {
										distributeEdges(node, sides.currentEdges());
										auxGraph.clear();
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
												queue.updateKey(node, -size);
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
												queue.poll();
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
									queue.poll();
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
						// The second pass walks only the listed nodes, clearing their slots and
						// requeuing them from their first side.
						NodeIterator allAffected = affectedNodes.nodes();
						l13: while (true) {
							Node2 node = null;
							Object item = null;
							int innerState;
							if (allAffected.ok()) {
								node = allAffected.node();
								NodeRecord sideLists = (NodeRecord) nodeSideLists.read(node);
								item = sideLists.northContacts.cursor();
								if (guardCopy != null) {
									Object cursor = item;
									while (true) {
										if (((Cursor2) cursor).ok()) {
											try {
												((Channel) ((Cursor2) cursor).current()).clearSlots(false);
												((Cursor2) cursor).advance();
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
										cursor = sideLists.southContacts.cursor();
										break;
									}
									while (true) {
										l16: {
											IllegalStateException e;
											try {
												if (!((Cursor2) cursor).ok()) {
													break l16;
												}
												((Channel) ((Cursor2) cursor).current()).clearSlots(true);
												((Cursor2) cursor).advance();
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
										cursor = sideLists.westContacts.cursor();
										break;
									}
									while (true) {
										l18: {
											IllegalStateException e;
											try {
												if (!((Cursor2) cursor).ok()) {
													break l18;
												}
												((Channel) ((Cursor2) cursor).current()).clearSlots(false);
												((Cursor2) cursor).advance();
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
										cursor = sideLists.eastContacts.cursor();
										break;
									}
									do {
										try {
											if (!((Cursor2) cursor).ok()) {
												break;
											}
											((Channel) ((Cursor2) cursor).current()).clearSlots(true);
											((Cursor2) cursor).advance();
											if (guardCopy == null) {
												continue l13;
											}
										} catch (IllegalStateException e) {
											throw rethrow(e);
										}
									} while (guardCopy != null);
									NodeSides sides = (NodeSides) nodeEdgeSides.read(node);
									sides.reset();
									int size = sides.currentEdges().size();
									try {
										if (size > 0) {
											queue.add(node, -size);
										}
									} catch (IllegalStateException e) {
										throw rethrow(e);
									}
									allAffected.advance();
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
									if (!queue.isEmpty()) {
										node = queue.peek();
										item = nodeEdgeSides.read(node);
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
											auxGraph.clear();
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
													queue.updateKey(node, -size);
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
													queue.poll();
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
										queue.poll();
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
					graph.disposeNodeMap(nodeEdgeSides);
					queue.clear();
					return;
				}
				value = queue.isEmpty() ? 1 : 0;
				state = 1;
			}
		}
	}

	/**
	 * Handles one side of node. It turns the slots of the channels on that side into slot nodes
	 * and each movable edge end into an edge node, links edges to the slots they may take, and
	 * lets assignSlots match them. Both kinds of node are chained through NodeData.next in
	 * creation order, and slot nodes are created before edge nodes, which assignSlots and
	 * CapacityChecker rely on.
	 */
	private void distributeEdges(Node2 node, ElementSet edges) {
		String guard = RoutingScope.token();
		try {
			// With fewer than two edges there is nothing to distribute against.
			if (edges.size() < 2) {
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		// Edges are sorted by their end segments, so edge nodes are created, chained and later
		// matched in that order.
		edges.sort(new EndSegmentComparator(graph, node));
		NodeSides sideEdges = (NodeSides) nodeEdgeSides.read(node);
		byte[] sides = {1, 2, 8, 4};
		NodeRecord sideLists = (NodeRecord) nodeSideLists.read(node);
		Guard channels = null;
		boolean reversed = false;
		// Side code 1 takes northContacts and 8 takes westContacts with reversed false; 2 takes
		// southContacts and 4 takes eastContacts with reversed true. reversed selects which slot
		// list of each channel is used and which channel end bounds an edge's width.
		switch (sides[sideEdges.currentSide()]) {
			case 1:
				channels = sideLists.northContacts;
				reversed = false;
				break;
			case 2:
				channels = sideLists.southContacts;
				reversed = true;
				break;
			case 4:
				channels = sideLists.eastContacts;
				reversed = true;
				break;
			case 8:
				channels = sideLists.westContacts;
				reversed = false;
				break;
			default:
				break;
		}
		// Channels are sorted by their offset from the node's location before slots are made, so
		// slot nodes come out in that channel order.
		channels.sort(new ChannelOffsetComparator(graph.getLocation(node)));
		// prepareChannels adds this side's slots and rebuilds the blockers of every channel before
		// they are turned into nodes.
		prepareChannels(channels, reversed);
		AttributeMap firstSlotNodes = Factory.createHashMapWritable();
		NodeData previous = null;
		Cursor2 channelCursor = channels.cursor();
		while (channelCursor.ok()) {
			Object item = channelCursor.current();
			l3: while (true) {
				Channel channel = (Channel) item;
				Guard channelSlots = channel.getSlots(reversed);
				if (channelSlots == null) {
					break;
				}
				Cursor2 slotCursor = channelSlots.cursor();
				do {
					if (!slotCursor.ok()) {
						break;
					}
					Channel.Slot slot = (Channel.Slot) slotCursor.current();
					Node2 slotNode = auxGraph.createNode();
					slot.node = slotNode;
					// previous is not reset between channels, so the next links form one chain
					// through the slots of all channels in sorted order.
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
						slotData.setData(new ChannelPosition(channel, slot.position));
						slotData.setWidth(slot.width);
						nodeData.set(slotNode, slotData);
						if (previous == null) {
							firstSlotNodes.set(channel, slotNode);
						}
					} catch (IllegalStateException e) {
						throw rethrow(e);
					}
					previous = slotData;
					slotCursor.advance();
				} while (guard != null);
				break;
			}
			channelCursor.advance();
			if (guard == null) {
				break;
			}
		}
		NodeData previousEdgeData = null;
		EdgeIterator edgeCursor = edges.edges();
		while (edgeCursor.ok()) {
			Edge edge = edgeCursor.edge();
			boolean isSource;
			try {
				isSource = edge.source() == node;
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			boolean atSource = isSource;
			EdgeChain chain = (EdgeChain) edgeChains.read(edge);
			l6: {
				IllegalStateException e;
				IllegalStateException e1;
				l7: {
					try {
						// An edge end fixed or pinned at this end, a chain that is done, or a
						// skipped edge gets no aux node and keeps its current position.
						if (chain.isFixed(atSource)) {
							break l6;
						}
						if (chain.isPinned(atSource)) {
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
							if (chain.isDone()) {
								break l6;
							}
						} catch (IllegalStateException e2) {
							e = e2;
							break l7;
						}
						if (skippedEdges.readBoolean(edge)) {
							break l6;
						}
					} catch (IllegalStateException e2) {
						e1 = e2;
						throw rethrow(e1);
					}
					Node2 edgeNode = auxGraph.createNode();
					try {
						chain.setNode(edgeNode);
						// Edge nodes get their own next chain, separate from the slot chain.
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
					nodeData.set(edgeNode, edgeData);
					Cursor2 segments = chain.segments();
					l8: {
						IllegalStateException e2;
						try {
							// The end segment at this node is the first one when the node is the
							// source and the last one when it is the target.
							if (atSource) {
								segments.toFirst();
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
							segments.toLast();
							break l8;
						} catch (IllegalStateException e3) {
							e2 = e3;
						}
						throw rethrow(e2);
					}
					LineSegment segment = (LineSegment) segments.current();
					// The end segment's own channel provides the slots offered through
					// connectSlotsAt.
					Channel channel = (Channel) segmentChannels.read(segment);
					double bound;
					l9: {
						try {
							if (reversed) {
								bound = channel.getStartAlong();
								break l9;
							}
						} catch (IllegalStateException e2) {
							throw rethrow(e2);
						}
						bound = channel.getEndAlong();
					}
					double channelBound = bound;
					double min;
					double max;
					double fixedCoordinate;
					// For a vertical channel the along range is in y and the fixed coordinate is
					// x; for a horizontal channel it is the other way round.
					if (channel.isVertical()) {
						min = Math.min(segment.getStart().y, segment.getEnd().y);
						max = Math.max(segment.getStart().y, segment.getEnd().y);
						fixedCoordinate = segment.getStart().x;
						if (guard == null) {
							min = Math.min(segment.getStart().x, segment.getEnd().x);
							max = Math.max(segment.getStart().x, segment.getEnd().x);
							fixedCoordinate = segment.getStart().y;
						}
					} else {
						min = Math.min(segment.getStart().x, segment.getEnd().x);
						max = Math.max(segment.getStart().x, segment.getEnd().x);
						fixedCoordinate = segment.getStart().y;
					}
					// width is the extent from the segment's near end to the channel bound on the
					// chosen side. Example: a segment spanning 40 to 100 with getEndAlong() = 120 and
					// reversed false gives 120 - 40 = 80. With reversed true and getStartAlong() = 10, it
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
							// An edge with a single segment uses the channel's full getDepth() as its
							// width instead.
							if (segments.size() == 1) {
								edgeData.width = channel.getDepth();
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
					// fixedCoordinate is where the edge currently runs in its channel, which lets
					// connectSlotsAt offer the edge its own position.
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
			edgeCursor.advance();
			if (guard == null) {
				break;
			}
		}
		NodeIterator auxNodes = auxGraph.nodes();
		boolean done;
		while (true) {
			if (auxNodes.ok()) {
				Node2 auxNode = auxNodes.node();
				NodeData data = (NodeData) nodeData.read(auxNode);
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
						Edge edge = (Edge) data.getData();
						Guard candidates;
						// A route of exactly two points is one straight segment, so its
						// alternatives are channels between the same pair of contacts; longer
						// routes may move into any channel on this side that is adjacent to the
						// channel of their next segment.
						if (graph.getRouteChain(edge).size() == 2) {
							candidates = findParallelChannels(node, edge, channels);
							if (guard == null) {
								candidates = findCrossingChannels(node, edge, channels);
							}
						} else {
							candidates = findCrossingChannels(node, edge, channels);
						}
						Cursor2 candidateCursor = candidates.cursor();
						while (candidateCursor.ok()) {
							Channel channel = (Channel) candidateCursor.current();
							try {
								// Slots in other channels are linked only when wide enough and not
								// blocked, unlike the link to the edge's own position.
								connectSlots(auxNode, channel, data.width, reversed);
								candidateCursor.advance();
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
					auxNodes.advance();
				}
				if (guard != null) {
					continue;
				}
			}
			// done now tells whether auxGraph has any node; assignSlots runs only when it has.
			done = auxGraph.isEmpty();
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
	 * Matches edge nodes to slot nodes for one side and then applies the matches. It counts the
	 * demand of every edge width, commits edges that have a single slot, picks slots for the
	 * remaining edges under the capacity check, and finally moves each matched edge's entry and
	 * end segment to its slot. It expects auxGraph.nodes() to yield the slot nodes, created first,
	 * ahead of the edge nodes.
	 */
	private void assignSlots(Node2 node, boolean reversed) {
		slots = new Guard();
		String guard = RoutingScope.token();
		NodeIterator auxNodes = auxGraph.nodes();
		String guardCopy = guard;
		NodeData first = (NodeData) nodeData.read(auxNodes.node());
		try {
			// A side with no slot nodes has nothing to assign.
			if (!first.isChannel) {
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		// maxPosition starts from the first slot's position and is raised to the position of every
		// slot used.
		double startPosition = ((ChannelPosition) first.getData()).position;
		while (true) {
			IllegalStateException e;
			try {
				// Skips past the slot nodes; the cursor then stands on the first edge node.
				if (!auxNodes.ok()) {
					break;
				}
				if (!((NodeData) nodeData.read(auxNodes.current())).isChannel) {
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
				auxNodes.advance();
				continue;
			} catch (IllegalStateException e1) {
				e = e1;
			}
			throw rethrow(e);
		}
		while (true) {
			if (auxNodes.ok()) {
				Node2 current = auxNodes.node();
				NodeData data = (NodeData) nodeData.read(current);
				try {
					// Each edge node adds one demand at its width. Example: widths 30, 30 and 50
					// give an entry 30 with demand 2 and an entry 50 with demand 1.
					addDemand(slots, data.getWidth());
					auxNodes.advance();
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
			// Back to the first node for the pass over the slot nodes.
			auxNodes.toFirst();
			break;
		}
		int stop = 0;
		l3: while (true) {
			boolean hasNext = auxNodes.ok();
			l4: while (true) {
				if (hasNext && stop == 0) {
					Node2 current = auxNodes.node();
					NodeData data = (NodeData) nodeData.read(current);
					if (data.isChannel) {
						// Each slot adds one supply to every entry whose width is at most its own.
						// Example: with entries 30 and 50, a slot 40 wide supplies only the entry
						// 30.
						addSupply(slots, data.getWidth());
						int found = 0;
						EdgeIterator auxEdges = current.edges();
						while (true) {
							int foundNow;
							l6: {
								l7: {
									if (auxEdges.ok()) {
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
										Edge auxEdge = auxEdges.edge();
										Node2 opposite = auxEdge.opposite(current);
										// An edge node of degree 1 can only take this slot, so the
										// match is forced and committed at once; at most one such
										// edge is taken per slot.
										if (opposite.degree() == 1) {
											NodeData oppositeData = (NodeData) nodeData.read(opposite);
											consume(slots, data.getWidth(), oppositeData.getWidth());
											handledEdges.set(auxEdge, true);
											handledNodes.set(opposite, true);
											found = 1;
										}
										auxEdges.advance();
										if (guardCopy != null) {
											continue;
										}
									}
								}
								foundNow = found;
							}
							if (foundNow != 0) {
								EdgeIterator otherEdges = current.edges();
								while (otherEdges.ok()) {
									Edge auxEdge = otherEdges.edge();
									hasNext = handledEdges.readBoolean(auxEdge);
									if (guardCopy == null) {
										continue l4;
									}
									try {
										if (!hasNext) {
											// The slot is now used, so all its links other than
											// the chosen one are removed.
											auxGraph.removeEdge(auxEdge);
										}
									} catch (IllegalStateException e) {
										throw rethrow(e);
									}
									otherEdges.advance();
									if (guardCopy == null) {
										break;
									}
								}
								handledNodes.set(current, true);
							}
							auxNodes.advance();
							if (guardCopy == null) {
								break;
							}
							continue l3;
						}
					}
					// The first edge node ends the slot pass, and the cursor stays on it for the
					// greedy pass.
					stop = 1;
					if (guardCopy != null) {
						break;
					}
				}
				double maxPosition = startPosition;
				NodeList2 forced = new NodeList2();
				Node2 neighbor = null;
				NodeData neighborData = null;
				Edge chosenEdge = null;
				Node2 current = null;
				boolean handled = false;
				Object item = null;
				int state;
				l9: while (true) {
					if (auxNodes.ok()) {
						current = auxNodes.node();
						NodeData currentData = (NodeData) nodeData.read(current);
						l10: {
							l11: {
								try {
									handled = handledNodes.readBoolean(current);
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
								ElementSet candidates = new ElementSet();
								// Links are tried in the order LinkPositionComparator gives;
								// candidates keeps those whose match still passes canConsume on
								// the shared list.
								LinkPositionComparator comparator = new LinkPositionComparator(current, nodeData);
								ElementSet sortedEdges = new ElementSet(current.edges());
								sortedEdges.sort(comparator);
								boolean fits = false;
								boolean beyond = false;
								CapacityChecker checker = new CapacityChecker(this);
								// The checker holds the demands of the edge nodes that follow this
								// one in the next chain, so a pick is accepted only if the slots
								// after it can still serve them.
								checker.addDemands(current);
								EdgeIterator edgeCursor = sortedEdges.edges();
								while (true) {
									boolean stopSearch = false;
									int innerState;
									l13: {
										l14: {
											if (edgeCursor.ok()) {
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
												Edge auxEdge = edgeCursor.edge();
												neighbor = auxEdge.opposite(current);
												neighborData = (NodeData) nodeData.read(neighbor);
												double neighborPosition = ((ChannelPosition) neighborData.getData()).position;
												l15: {
													IllegalStateException e;
													try {
														if (handledNodes.readBoolean(current)) {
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
													// The scan ends after the first link at or beyond
													// maxPosition that is seen while candidates is not
													// empty, so picks stay near the highest slot used so
													// far.
													beyond = neighborPosition >= maxPosition;
													if (beyond && candidates.isEmpty()) {
														beyond = false;
													}
												} catch (IllegalStateException e) {
													throw rethrow(e);
												}
												edgeCursor.advance();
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
													// Candidates are tried from the last one added
													// backwards, and each try adds the supply of the
													// slots after that neighbor to the checker until the
													// check passes. When none passes, the last one
													// polled is still used.
													chosenEdge = (Edge) candidates.pollLast();
													neighbor = chosenEdge.opposite(current);
													fits = checker.addSuppliesAndCheck(neighbor);
													neighborData = (NodeData) nodeData.read(neighbor);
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
												// With no candidate at all, assignSlots returns here
												// and the final pass that moves entries does not
												// run.
												return;
											}
											// Commits the match in the shared capacity list and
											// flags the link and both of its nodes.
											consume(slots, neighborData.getWidth(), currentData.getWidth());
											handledEdges.set(chosenEdge, true);
											handledNodes.set(current, true);
											handledNodes.set(neighbor, true);
											EdgeIterator neighborEdges = neighbor.edges();
											while (neighborEdges.ok()) {
												Edge auxEdge = neighborEdges.edge();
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
													Node2 other = auxEdge.opposite(neighbor);
													IllegalStateException e;
													try {
														// The chosen slot's other links are removed; an
														// unhandled edge node left with one link is then
														// forced onto it through propagateForced.
														auxGraph.removeEdge(auxEdge);
														if (handledNodes.readBoolean(other)) {
															break l20;
														}
														if (other.degree() != 1) {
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
												neighborEdges.advance();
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
							// For an edge node that is already matched, maxPosition is raised to
							// the position of the slot reached by its first remaining link.
							neighbor = current.edges().edge().opposite(current);
							neighborData = (NodeData) nodeData.read(neighbor);
							maxPosition = Math.max(maxPosition, ((ChannelPosition) neighborData.getData()).position);
						}
						auxNodes.advance();
						if (guardCopy != null) {
							continue;
						}
					}
					auxNodes.toFirst();
					state = 0;
					break;
				}
				while (true) {
					switch (state) {
						case 0:
							handled = auxNodes.ok();
							state = 1;
							continue;
						case 1:
							if (handled) {
								current = auxNodes.node();
								item = nodeData.read(current);
								state = 2;
								continue;
							}
							break;
						default:
							{
								NodeData currentData = (NodeData) item;
								Edge assignedEdge = null;
								// Final pass: each slot node with a chosen link moves that edge's
								// end to the slot's channel and position.
								if (currentData.isChannel) {
									Channel channel = ((ChannelPosition) currentData.getData()).channel;
									double position = ((ChannelPosition) currentData.getData()).position;
									int found = 0;
									EdgeIterator auxEdges = current.edges();
									while (true) {
										int foundNow;
										l24: {
											l25: {
												if (auxEdges.ok()) {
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
													Edge auxEdge = auxEdges.edge();
													if (handledEdges.readBoolean(auxEdge)) {
														assignedEdge = auxEdge;
														found = 1;
													}
													auxEdges.advance();
													if (guardCopy != null) {
														continue;
													}
												}
											}
											foundNow = found;
										}
										if (foundNow != 0) {
											Node2 edgeNode = assignedEdge.opposite(current);
											Edge edge = (Edge) ((NodeData) nodeData.read(edgeNode)).getData();
											EdgeChain chain = (EdgeChain) edgeChains.read(edge);
											Cursor2 segments = chain.segments();
											boolean atSource;
											try {
												atSource = node == edge.source();
											} catch (IllegalStateException e) {
												throw rethrow(e);
											}
											l26: {
												IllegalStateException e;
												try {
													if (atSource) {
														segments.toFirst();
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
													segments.toLast();
													break l26;
												} catch (IllegalStateException e1) {
													e = e1;
												}
												throw rethrow(e);
											}
											Channel oldChannel = (Channel) segmentChannels.read(segments.current());
											// The entry is looked up, in the slot list given by
											// reversed, in the channel the end segment runs in
											// now.
											Channel.Entry entry = oldChannel.getEntry(edge, reversed);
											l27: {
												IllegalStateException e;
												IllegalStateException e1;
												l28: {
													l29: {
														try {
															try {
																// A match in another channel moves the entry
																// together with its low to high range. Within the same
																// channel only the entry's position is updated, and
																// nothing changes when it already equals position.
																if (channel == oldChannel || entry == null) {
																	break l29;
																}
															} catch (IllegalStateException e2) {
																throw rethrow(e2);
															}
															oldChannel.removeEntry(entry);
															channel.addEntry(edge, position, entry.low, entry.high);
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
															if (entry == null || position == entry.position) {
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
													channel.moveEntry(entry, position);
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
												// to adjust. its chain is set done and the
												// pass continues with the next aux node.
												if (segments.size() == 1) {
													chain.setDone(true);
													if (guardCopy != null) {
														break;
													}
												}
											} catch (IllegalStateException e) {
												throw rethrow(e);
											}
											// The route points changed, so the chain's segment
											// objects are replaced and the map is re-keyed before
											// the neighboring segment is read.
											refreshSegments(edge);
											Cursor2 newSegments = chain.segments();
											// toFirst() followed by advance() gives the second segment from
											// the source; toLast() followed by prev() gives the second to
											// last.
											l30: {
												IllegalStateException e;
												try {
													if (atSource) {
														newSegments.toFirst();
														newSegments.advance();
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
													newSegments.toLast();
													newSegments.prev();
													break l30;
												} catch (IllegalStateException e1) {
													e = e1;
												}
												throw rethrow(e);
											}
											LineSegment nextSegment = (LineSegment) newSegments.current();
											Channel nextChannel = (Channel) segmentChannels.read(nextSegment);
											// The segment next to the moved one now starts or ends
											// at the new position, so its entry in its own channel
											// is updated to the new points.
											nextChannel.updateEntry(nextChannel.getEntry(edge), nextSegment.getStart(), nextSegment.getEnd());
										}
										break;
									}
								}
								auxNodes.advance();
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
	 * Replaces the chain's segment objects with those of the edge's current route, moving each
	 * channel mapping from the old object to the new one at the same place in the list. The walk
	 * follows the chain's segments, so route segments beyond the chain's count are not added.
	 */
	private void refreshSegments(Edge edge) {
		EdgeChain chain = (EdgeChain) edgeChains.read(edge);
		String guard = RoutingScope.token();
		SegmentIterator newSegments = graph.getRoute(edge).segmentCursor();
		String guardCopy = guard;
		Cursor2 oldSegments = chain.segments();
		Guard segmentList = new Guard();
		while (oldSegments.ok()) {
			LineSegment oldSegment = (LineSegment) oldSegments.current();
			LineSegment newSegment = (LineSegment) newSegments.current();
			Channel channel = (Channel) segmentChannels.read(oldSegment);
			try {
				// Old keys are set to null, so a stale segment no longer maps to a channel.
				segmentChannels.set(oldSegment, null);
				segmentChannels.set(newSegment, channel);
				segmentList.add(newSegment);
				oldSegments.advance();
				newSegments.advance();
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
		chain.setSegments(segmentList);
	}

	/**
	 * Shifts the end segment at one end to position while keeping it axis-parallel. In a channel
	 * that is vertical (segments of constant x), both of its points get x = position; otherwise both
	 * get C = position. The far point is the first bend at the source or the last bend at the
	 * target, or the opposite end point when there are no bends. Example: an end segment from (35,
	 * 0) to the bend (35, 40) with position 50 becomes (50, 0) to (50, 40), and the following
	 * segment now starts at A = 50.
	 */
	private void moveEndSegment(Edge edge, boolean atSource, double position, Channel newChannel) {
		EdgeChain chain = (EdgeChain) edgeChains.read(edge);
		String guard = RoutingScope.token();
		Cursor2 segments = chain.segments();
		String guardCopy = guard;
		l1: {
			IllegalStateException e;
			try {
				if (atSource) {
					segments.toFirst();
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
				segments.toLast();
				break l1;
			} catch (IllegalStateException e1) {
				e = e1;
			}
			throw rethrow(e);
		}
		LineSegment segment = (LineSegment) segments.current();
		Channel channel = (Channel) segmentChannels.read(segment);
		PointList bends = graph.getPointList(edge);
		Point start;
		Point end;
		l2: {
			l3: {
				l4: {
					try {
						if (!atSource) {
							break l3;
						}
						if (!channel.isVertical()) {
							break l4;
						}
					} catch (IllegalStateException e) {
						throw rethrow(e);
					}
					start = new Point(position, graph.getSourcePoint(edge).y);
					graph.setSourcePoint(edge, start);
					if (bends.getCount() > 0) {
						end = new Point(position, bends.getPoint(0).y);
						bends.setPoint(0, end.x, end.y);
						break l2;
					}
					end = new Point(position, graph.getTargetPoint(edge).y);
					graph.setTargetPoint(edge, end);
					break l2;
				}
				start = new Point(graph.getSourcePoint(edge).x, position);
				graph.setSourcePoint(edge, start);
				if (bends.getCount() > 0) {
					end = new Point(bends.getPoint(0).x, position);
					bends.setPoint(0, end.x, end.y);
					break l2;
				}
				end = new Point(graph.getTargetPoint(edge).x, position);
				graph.setTargetPoint(edge, end);
				break l2;
			}
			if (channel.isVertical()) {
				start = new Point(position, graph.getTargetPoint(edge).y);
				graph.setTargetPoint(edge, start);
				if (bends.getCount() > 0) {
					end = new Point(position, bends.getPoint(bends.getCount() - 1).y);
					bends.setPoint(bends.getCount() - 1, end.x, end.y);
				} else {
					end = new Point(position, graph.getSourcePoint(edge).y);
					graph.setSourcePoint(edge, end);
				}
			} else {
				start = new Point(graph.getTargetPoint(edge).x, position);
				graph.setTargetPoint(edge, start);
				if (bends.getCount() > 0) {
					end = new Point(bends.getPoint(bends.getCount() - 1).x, position);
					bends.setPoint(bends.getCount() - 1, end.x, end.y);
				} else {
					end = new Point(graph.getSourcePoint(edge).x, position);
					graph.setSourcePoint(edge, end);
				}
			}
		}
		// A new segment object is keyed to newChannel when one is given, else to the old channel,
		// and it replaces the chain's end segment so later lookups at that end find it.
		LineSegment movedSegment = new LineSegment(start, end);
		AttributeMap channelMap;
		Channel targetChannel;
		try {
			segmentChannels.set(segment, null);
			channelMap = segmentChannels;
			targetChannel = newChannel != null ? newChannel : channel;
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		channelMap.set(movedSegment, targetChannel);
		chain.replaceEndSegment(atSource, movedSegment);
	}

	/**
	 * For a two-point edge, returns the channels other than its own that have exactly the same getDepth()
	 * and the same first entries in both side lists as the edge's channel. Widths are compared with
	 * ==. The result is empty when either side list of the edge's channel is empty.
	 */
	private Guard findParallelChannels(Node2 node, Edge edge, Guard channels) {
		Guard result = new Guard();
		EdgeChain chain = (EdgeChain) edgeChains.read(edge);
		String guard = RoutingScope.token();
		Cursor2 segments = chain.segments();
		String guardCopy = guard;
		// For a two-point edge the first segment is its whole route.
		segments.toFirst();
		Channel channel = (Channel) segmentChannels.read(segments.current());
		double width = channel.getDepth();
		NodeRecord sideLists = (NodeRecord) channelSideLists.read(channel);
		Guard list;
		l1: {
			try {
				// A vertical channel compares its north and south contact lists, a horizontal one
				// its west and east lists, each by its first element.
				if (channel.isVertical()) {
					list = sideLists.northContacts;
					break l1;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			list = sideLists.westContacts;
		}
		Guard firstSide = list;
		Guard otherList;
		l2: {
			try {
				if (channel.isVertical()) {
					otherList = sideLists.southContacts;
					break l2;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			otherList = sideLists.eastContacts;
		}
		Guard secondSide = otherList;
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
			Node2 firstNode = (Node2) firstSide.peekFirst();
			Node2 secondNode = (Node2) secondSide.peekFirst();
			Cursor2 cursor = channels.cursor();
			while (cursor.ok()) {
				Channel candidate = (Channel) cursor.current();
				l5: {
					try {
						if (candidate == channel || candidate.getDepth() != width) {
							break l5;
						}
					} catch (IllegalStateException e1) {
						throw rethrow(e1);
					}
					NodeRecord candidateSides = (NodeRecord) channelSideLists.read(candidate);
					Node2 candidateFirst;
					Node2 candidateSecond;
					if (channel.isVertical()) {
						candidateFirst = (Node2) candidateSides.northContacts.peekFirst();
						candidateSecond = (Node2) candidateSides.southContacts.peekFirst();
						if (guardCopy == null) {
							candidateFirst = (Node2) candidateSides.westContacts.peekFirst();
							candidateSecond = (Node2) candidateSides.eastContacts.peekFirst();
						}
					} else {
						candidateFirst = (Node2) candidateSides.westContacts.peekFirst();
						candidateSecond = (Node2) candidateSides.eastContacts.peekFirst();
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
				cursor.advance();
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
	 * Returns the channels of this side, other than the one the end segment runs in, that are
	 * adjacent in the channel graph to the channel of the segment next to this end. A candidate
	 * linked to that channel by several edges is added once for each.
	 */
	private Guard findCrossingChannels(Node2 node, Edge edge, Guard channels) {
		Guard result = new Guard();
		EdgeChain chain = (EdgeChain) edgeChains.read(edge);
		String guard = RoutingScope.token();
		Cursor2 segments = chain.segments();
		String guardCopy = guard;
		int isSource;
		try {
			isSource = node == edge.source() ? 1 : 0;
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		int atSource = isSource;
		Channel endChannel;
		LineSegment nextSegment;
		l1: {
			// At the source the end segment is the first and the next segment the second; at the
			// target they are the last and the second to last.
			if (atSource != 0) {
				segments.toFirst();
				endChannel = (Channel) segmentChannels.read(segments.current());
				segments.advance();
				nextSegment = (LineSegment) segments.current();
				if (guardCopy != null) {
					break l1;
				}
			}
			segments.toLast();
			endChannel = (Channel) segmentChannels.read(segments.current());
			segments.prev();
			nextSegment = (LineSegment) segments.current();
		}
		Channel nextChannel = (Channel) segmentChannels.read(nextSegment);
		Node2 nextChannelNode = (Node2) channelNodes.read(nextChannel);
		Cursor2 cursor = channels.cursor();
		while (cursor.ok()) {
			Object item = cursor.current();
			l2: while (true) {
				Channel candidate = (Channel) item;
				if (candidate == endChannel) {
					break;
				}
				// Each candidate needs a channel graph node; its neighbors are compared with the
				// next channel's node by identity.
				NodeIterator neighbors = ((Node2) channelNodes.read(candidate)).neighbors();
				do {
					if (!neighbors.ok()) {
						break;
					}
					item = neighbors.node();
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
					neighbors.advance();
				} while (guardCopy != null);
				break;
			}
			cursor.advance();
			if (guardCopy == null) {
				return result;
			}
		}
		return result;
	}

	/**
	 * For each channel, createSlots adds this side's slots to the list chosen by reversed and
	 * collectBlockers then rebuilds its blockers from scratch. An empty list changes nothing.
	 */
	private void prepareChannels(Guard channels, boolean reversed) {
		String guard = RoutingScope.token();
		try {
			if (channels.isEmpty()) {
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		Cursor2 cursor = channels.cursor();
		while (cursor.ok()) {
			Channel channel = (Channel) cursor.current();
			createSlots(channel, reversed);
			collectBlockers(channel);
			cursor.advance();
			if (guard == null) {
				break;
			}
		}
	}

	/**
	 * Rebuilds channel's blockers, after clearBlockers(), from the entries of channels adjacent in the channel
	 * graph whose range overlaps channel's open range: the entry needs high > getStartX() and low < getEndX().
	 * Example: a channel from 10 to 50 takes an entry from 40 to 60 but not one from 50 to 70.
	 */
	private void collectBlockers(Channel channel) {
		channel.clearBlockers();
		String guard = RoutingScope.token();
		Node2 channelNode = (Node2) channelNodes.read(channel);
		String guardCopy = guard;
		NodeIterator neighbors = channelNode.neighbors();
		while (true) {
			int flag = neighbors.ok() ? 1 : 0;
			l1: while (true) {
				if (flag != 0) {
					// Neighbors come from the channel graph that buildChannelGraph built, so only
					// channels linked there can add blockers.
					Channel neighbor = (Channel) nodeChannels.read(neighbors.node());
					l2: {
						try {
							if (neighbor == null) {
								break l2;
							}
						} catch (IllegalStateException e) {
							throw rethrow(e);
						}
						Cursor2 entries = neighbor.entries();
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
								if (!entries.ok()) {
									break l2;
								}
							} catch (IllegalStateException e1) {
								e = e1;
								break;
							}
							Channel.Entry entry = (Channel.Entry) entries.current();
							double entryEnd = entry.high;
							double channelStart = channel.getStartX();
							flag = entryEnd < channelStart ? -1 : entryEnd == channelStart ? 0 : 1;
							if (guardCopy == null) {
								continue l1;
							}
							l4: {
								try {
									try {
										if (flag <= 0 || entry.low >= channel.getEndX()) {
											break l4;
										}
									} catch (IllegalStateException e1) {
										throw rethrow(e1);
									}
								} catch (IllegalStateException e1) {
									throw rethrow(e1);
								}
								channel.addBlocker(entry);
							}
							entries.advance();
							if (guardCopy == null) {
								break l2;
							}
						}
						throw rethrow(e);
					}
					neighbors.advance();
					if (guardCopy != null) {
						break;
					}
				}
				return;
			}
		}
	}

	/**
	 * Builds the slots of channel for one side: an occupied slot for each distinct entry position
	 * that no entry blocks, and with fillFreeSlots free slots before and after the entries, or
	 * across a channel without entries, at grid positions or at steps of 2 * minDistance. Every
	 * slot goes into the list selected by reversed.
	 */
	private void createSlots(Channel channel, boolean reversed) {
		String guard = RoutingScope.token();
		NodeRecord sideLists = (NodeRecord) channelSideLists.read(channel);
		Guard sideNodes;
		l1: {
			IllegalStateException e;
			IllegalStateException e1;
			l2: {
				l3: {
					Guard list;
					l4: {
						l5: {
							IllegalStateException e2;
							try {
								// Vertical channels use northContacts when reversed and
								// southContacts otherwise; horizontal ones use westContacts when
								// reversed and eastContacts otherwise.
								if (!channel.isVertical()) {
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
								list = sideLists.northContacts;
								break l4;
							} catch (IllegalStateException e3) {
								e2 = e3;
							}
							throw rethrow(e2);
						}
						list = sideLists.southContacts;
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
				Guard list;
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
							list = sideLists.westContacts;
							break l6;
						} catch (IllegalStateException e2) {
							e1 = e2;
							throw rethrow(e1);
						}
					}
					list = sideLists.eastContacts;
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
			// The first node of that list decides, for each entry's edge, which end is checked for
			// being fixed or pinned.
			Node2 sideNode = (Node2) sideNodes.peekFirst();
			Cursor2 entries = channel.entries();
			IllegalStateException e;
			IllegalStateException e1;
			l8: {
				l9: {
					try {
						if (entries == null || entries.size() <= 0) {
							break l9;
						}
					} catch (IllegalStateException e2) {
						throw rethrow(e2);
					}
					// The grouping loop below compares each entry's position with the previous
					// one, so it relies on this sort.
					channel.sortEntries(true);
					double firstEntry = ((Channel.Entry) entries.current()).position;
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
							// Grid case: one free slot, as deep as the channel, at each grid
							// position from getStartX() up to just below firstEntry - 1.
							Guard positions = gridPositions(channel.getStartX(), firstEntry - 1.0, channel.isVertical());
							if (positions != null) {
								Cursor2 positionCursor = positions.cursor();
								while (positionCursor.ok()) {
									double gridPosition = ((Number) positionCursor.current()).doubleValue();
									try {
										channel.addSlot(gridPosition, channel.getDepth(), reversed);
										positionCursor.advance();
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
						// and stop at startPosition. Example: minDistance 5, getStartX() = 0, no neighbor
						// value and a first entry at 37 give startPosition 5 and count floor(32 /
						// 10) = 3, so slots go at 27, 17 and 7.
						Guard before = channel.before;
						double lowerBound = channel.getStartX() - minDistance;
						double lowest = lowerBound - 1.0;
						Cursor2 beforeCursor = before.cursor();
						int compare;
						while (true) {
							if (beforeCursor.ok()) {
								// NaN means that channel has no entry and is ignored; any other
								// value replaces lowest, raised to at least lowerBound.
								double value = ((Channel) beforeCursor.current()).getHighestEntry();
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
								beforeCursor.advance();
								if (guard != null) {
									continue;
								}
							}
							// startPosition keeps 2 * minDistance from a neighbor value above
							// lowerBound; without such a value it is minDistance inside getStartX().
							compare = lowest > lowerBound ? 1 : lowest == lowerBound ? 0 : -1;
							break;
						}
						double startPosition;
						// Example: minDistance 5 and getStartX() 0 give lowerBound -5; a neighbor
						// value 3 makes lowest 3, which is above -5, so startPosition is 13.
						if (compare > 0) {
							startPosition = lowest + 2.0 * minDistance;
						} else {
							startPosition = channel.getStartX() + minDistance;
						}
						int count = (int) Math.floor((firstEntry - startPosition) / (2.0 * minDistance));
						if (count > 0) {
							int index = 1;
							while (index <= count) {
								try {
									channel.addSlot(firstEntry - index * 2 * minDistance, channel.getDepth(), reversed);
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
					Channel.Entry entry = null;
					double lastPosition = firstEntry - 1.0;
					double low = 0.0;
					double high = 0.0;
					int blocked = 0;
					int first = 1;
					// lastPosition starts just below the first entry, so the first entry opens a
					// group, and every larger position closes the group before it.
					while (true) {
						int compare;
						l17: {
							if (entries.ok()) {
								entry = (Channel.Entry) entries.current();
								l18: {
									IllegalStateException e2;
									IllegalStateException e3;
									l19: {
										try {
											double entryPosition = entry.position;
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
													// A finished group becomes an occupied slot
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
											channel.addSlot(lastPosition, high - low, reversed).occupied = true;
										}
										lastPosition = entry.position;
										// A new group starts unblocked with the channel's full
										// along range.
										low = channel.getStartAlong();
										high = channel.getEndAlong();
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
											// Once a group is blocked, its later entries are not
											// examined.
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
												// On the reversed side, an entry reaching getStartAlong() blocks
												// only if its end at sideNode is fixed or pinned, or if
												// it also reaches getEndAlong() while its chain is done.
												// Any other entry blocks the position and lowers
												// high by the gap.
												if (entry.low != channel.getStartAlong()) {
													break l23;
												}
											} catch (IllegalStateException e4) {
												e3 = e4;
												throw rethrow(e3);
											}
											// atSource tells which end of the entry's edge meets
											// the side node, and that end's fixed or pinned flag
											// is the one checked.
											EdgeChain chain = (EdgeChain) edgeChains.read(entry.edge);
											boolean atSource;
											try {
												atSource = entry.edge.source() == sideNode;
											} catch (IllegalStateException e4) {
												throw rethrow(e4);
											}
											int fixedEnd;
											l24: {
												IllegalStateException e4;
												try {
													if (!chain.isFixed(atSource) && !chain.isPinned(atSource)) {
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
														if (entry.high != channel.getEndAlong()) {
															break l26;
														}
														if (!chain.isDone()) {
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
										double entryStart = entry.low;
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
										// Example: getEndAlong() 100, an entry starting at 70 and
										// minDistance 5 without grid routing lower high to 60.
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
											// This mirrors the reversed case with getEndAlong() and getStartAlong()
											// swapped.
											if (entry.high != channel.getEndAlong()) {
												break l28;
											}
										} catch (IllegalStateException e3) {
											e2 = e3;
											throw rethrow(e2);
										}
										EdgeChain chain = (EdgeChain) edgeChains.read(entry.edge);
										boolean atSource;
										try {
											atSource = entry.edge.source() == sideNode;
										} catch (IllegalStateException e3) {
											throw rethrow(e3);
										}
										int fixedEnd;
										l29: {
											IllegalStateException e3;
											try {
												if (!chain.isFixed(atSource) && !chain.isPinned(atSource)) {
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
													if (entry.low != channel.getStartAlong()) {
														break l31;
													}
													if (!chain.isDone()) {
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
									double entryEnd = entry.high;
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
									// Example: getStartAlong() 0, an entry ending at 30 and
									// gridMinDistance 4 with grid routing raise low to 34.
									low = Math.max(low, entryEnd + gap);
									blocked = 1;
								}
								entries.advance();
								if (guard != null) {
									continue;
								}
							}
							compare = blocked;
						}
						if (compare == 0) {
							channel.addSlot(lastPosition, high - low, reversed).occupied = true;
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
								// After the loop entry is the last entry, so grid slots fill from
								// just above it, at entry.position + 1, up to below getEndX().
								Guard positions = gridPositions(entry.position + 1.0, channel.getEndX(), channel.isVertical());
								if (positions != null) {
									Cursor2 positionCursor = positions.cursor();
									while (positionCursor.ok()) {
										double gridPosition = ((Number) positionCursor.current()).doubleValue();
										try {
											channel.addSlot(gridPosition, channel.getDepth(), reversed);
											positionCursor.advance();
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
							// Example: minDistance 5, getEndX() = 100, no neighbor value and a last
							// entry at 62 give endPosition 95 and count floor(33 / 10) = 3, so
							// slots go at 72, 82 and 92.
							Guard after = channel.after;
							double upperBound = channel.getEndX() + minDistance;
							double highest = upperBound + 1.0;
							Cursor2 afterCursor = after.cursor();
							int compareAfter;
							while (true) {
								if (afterCursor.ok()) {
									// Mirrors the lower side: every value that is not NaN replaces
									// highest, capped at upperBound. Example: getEndX() 100 and
									// minDistance 5 give upperBound 105; a neighbor value 98 makes
									// highest 98, so endPosition is 88.
									double value = ((Channel) afterCursor.current()).getLowestEntry();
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
									afterCursor.advance();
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
								endPosition = channel.getEndX() - minDistance;
							}
							int count = (int) Math.floor((endPosition - entry.position) / (2.0 * minDistance));
							if (count > 0) {
								int index = 1;
								while (index <= count) {
									try {
										channel.addSlot(entry.position + index * 2 * minDistance, channel.getDepth(), reversed);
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
				// A channel without entries gets no slots when fillFreeSlots is off; otherwise
				// slots span its whole range.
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
					// Grid case: one slot at each grid position from getStartX() up to below
					// getEndX().
					Guard positions = channelGridPositions(channel);
					if (positions != null) {
						Cursor2 positionCursor = positions.cursor();
						while (positionCursor.ok()) {
							double gridPosition = ((Number) positionCursor.current()).doubleValue();
							try {
								channel.addSlot(gridPosition, channel.getDepth(), reversed);
								positionCursor.advance();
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
				Guard before = channel.before;
				double lowerBound = channel.getStartX() - minDistance;
				double lowest = lowerBound - 1.0;
				Cursor2 beforeCursor = before.cursor();
				int compare;
				while (true) {
					if (beforeCursor.ok()) {
						double value = ((Channel) beforeCursor.current()).getHighestEntry();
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
						beforeCursor.advance();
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
					startPosition = channel.getStartX() + minDistance;
				}
				Guard after = channel.after;
				double upperBound = channel.getEndX() + minDistance;
				double highest = upperBound + 1.0;
				Cursor2 afterCursor = after.cursor();
				int compareAfter;
				while (true) {
					if (afterCursor.ok()) {
						double value = ((Channel) afterCursor.current()).getLowestEntry();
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
						afterCursor.advance();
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
					endPosition = channel.getEndX() - minDistance;
				}
				// Without entries, slots start at startPosition itself. Example: getStartX() = 0, getEndX() =
				// 50, minDistance 5 and no neighbor values give a range of 5 to 45 and count
				// floor(40 / 10) = 4, so slots go at 5, 15, 25 and 35.
				int count = (int) Math.floor((endPosition - startPosition) / (2.0 * minDistance));
				if (count > 0) {
					int index = 0;
					do {
						if (index >= count) {
							return;
						}
						channel.addSlot(startPosition + index * 2 * minDistance, channel.getDepth(), reversed);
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
	 * Returns the grid positions p with from <= p < to, spaced gridSpacing apart from the origin's
	 * x for vertical channels or its y otherwise. Example: origin 0, spacing 10, from 12 and to 40
	 * give first 20 and last 30, so the positions are 20 and 30; from 12 and to 15 give first 20
	 * and last 10, an empty list.
	 */
	private Guard gridPositions(double from, double to, boolean vertical) {
		String guard = RoutingScope.token();
		Guard positions = null;
		double originValue;
		l1: {
			try {
				if (vertical) {
					originValue = gridOrigin.x;
					break l1;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			originValue = gridOrigin.y;
		}
		double origin = originValue;
		double first = (int) Math.floor((from - origin) / gridSpacing) * gridSpacing + origin;
		// The rounded-down grid position may lie below from, so it is raised by one spacing.
		if (first < from) {
			first += (double) gridSpacing;
		}
		double last = (int) Math.floor((to - origin) / gridSpacing) * gridSpacing + origin;
		// The upper bound is exclusive, so a grid position equal to to is stepped back by one
		// spacing.
		if (last >= to) {
			last -= (double) gridSpacing;
		}
		Guard result;
		l2: {
			try {
				if (!(first >= from) || !(last < to)) {
					break l2;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			positions = new Guard();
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

	/**
	 * Grid positions across the channel's whole range.
	 */
	private Guard channelGridPositions(Channel channel) {
		return gridPositions(channel.getStartX(), channel.getEndX(), channel.isVertical());
	}

	/**
	 * The slot at exactly fixedCoordinate is linked regardless of its width, so an edge can always
	 * stay where it is. Any other slot needs a width of at least the edge's. Nodes are linked only while getGraph() of both
	 * nodes is auxGraph.
	 */
	private void connectSlotsAt(Node2 edgeNode, Channel channel, double width, boolean reversed, double fixedCoordinate) {
		String guard = RoutingScope.token();
		// A channel with no slot list for this side offers the edge nothing.
		Guard channelSlots = channel.getSlots(reversed);
		try {
			if (channelSlots == null) {
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		Cursor2 cursor = channelSlots.cursor();
		while (cursor.ok()) {
			Channel.Slot slot = (Channel.Slot) cursor.current();
			l2: {
				IllegalStateException e;
				IllegalStateException e1;
				l3: {
					IllegalStateException e2;
					l4: {
						l5: {
							IllegalStateException e3;
							try {
								if (slot.position != fixedCoordinate) {
									break l5;
								}
								if (edgeNode.getGraph() != auxGraph) {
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
								if (slot.node.getGraph() != auxGraph) {
									break l5;
								}
							} catch (IllegalStateException e4) {
								e3 = e4;
								throw rethrow(e3);
							}
							auxGraph.createEdge(edgeNode, slot.node);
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
										if (!(slot.width >= width)) {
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
									value = channel.getStartAlong() + width;
									break l6;
								} catch (IllegalStateException e3) {
									e1 = e3;
									throw rethrow(e1);
								}
							}
							value = channel.getEndAlong() - width;
						}
						double limit = value;
						NodeData data = (NodeData) nodeData.read(edgeNode);
						try {
							if (edgeNode.getGraph() != auxGraph || slot.node.getGraph() != auxGraph) {
								break l2;
							}
						} catch (IllegalStateException e3) {
							throw rethrow(e3);
						}
						auxGraph.createEdge(edgeNode, slot.node);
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
			cursor.advance();
			if (guard == null) {
				break;
			}
		}
	}

	/**
	 * Links the edge node to each slot at least width wide, unless channel.isBlocked(slot.position, limit, edge)
	 * holds. limit is where the edge would end on the far side: getStartAlong() + width when reversed, else
	 * getEndAlong() - width. Example: getEndAlong() = 120 and width 80 give 40.
	 */
	private void connectSlots(Node2 edgeNode, Channel channel, double width, boolean reversed) {
		String guard = RoutingScope.token();
		Guard channelSlots = channel.getSlots(reversed);
		try {
			if (channelSlots == null) {
				return;
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		Cursor2 cursor = channelSlots.cursor();
		while (cursor.ok()) {
			Channel.Slot slot = (Channel.Slot) cursor.current();
			l2: {
				double value;
				l3: {
					l4: {
						IllegalStateException e;
						try {
							if (!(slot.width >= width)) {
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
							value = channel.getStartAlong() + width;
							break l3;
						} catch (IllegalStateException e1) {
							e = e1;
						}
						throw rethrow(e);
					}
					value = channel.getEndAlong() - width;
				}
				double limit = value;
				NodeData data = (NodeData) nodeData.read(edgeNode);
				IllegalStateException e;
				try {
					// A slot that the channel reports blocked between its position and limit for
					// this edge gets no link.
					if (channel.isBlocked(slot.position, limit, (Edge) data.getData())) {
						break l2;
					}
					if (edgeNode.getGraph() != auxGraph) {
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
					if (slot.node.getGraph() != auxGraph) {
						break l2;
					}
				} catch (IllegalStateException e1) {
					e = e1;
					throw rethrow(e);
				}
				auxGraph.createEdge(edgeNode, slot.node);
			}
			cursor.advance();
			if (guard == null) {
				break;
			}
		}
	}

	/**
	 * Adds one demand at position, which holds an edge width. The walk from firstCell through
	 * prevNode passes entries with a smaller position; an equal entry gains a demand, otherwise a
	 * new entry with supply 0 and demand 1 is inserted before the first larger one, or appended
	 * when none is larger. Example: entries 20 and 50 with position 30 become 20, 30, 50. Demands
	 * must come before supplies, since an inserted entry does not count slots added earlier.
	 */
	final void addDemand(Guard slotList, double position) {
		int found = 0;
		String guard = RoutingScope.token();
		ListNode cell = slotList.firstCell();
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
					Slot slot = (Slot) cell.getValue();
					double slotPosition = slot.position;
					l3: {
						IllegalStateException e;
						if (slotPosition < position) {
							cell = slotList.prevNode(cell);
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
						// The inserted entry sits before the first larger one, which keeps the
						// list sorted in walk order.
						cell = slotList.insertBefore(new Slot(position, 0, 1), cell);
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
	 * Adds one supply to each entry from the start of the walk whose position is at most position
	 * and stops at the first larger one. It creates no entries, so only widths already demanded
	 * are counted.
	 */
	final void addSupply(Guard slotList, double position) {
		int done = 0;
		String guard = RoutingScope.token();
		ListNode cell = slotList.firstCell();
		String guardCopy = guard;
		while (cell != null && done == 0) {
			Slot slot = (Slot) cell.getValue();
			if (slot.position <= position) {
				slot.supply++;
				cell = slotList.prevNode(cell);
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

	/**
	 * Walks like addDemand: each entry below position loses one supply, the entry equal to
	 * position loses one supply and one demand, and the walk stops at the first entry that is not
	 * below position.
	 */
	private void removeEntry(Guard slotList, double position) {
		int done = 0;
		String guard = RoutingScope.token();
		ListNode cell = slotList.firstCell();
		String guardCopy = guard;
		while (cell != null && done == 0) {
			Slot slot = (Slot) cell.getValue();
			double slotPosition = slot.position;
			l2: {
				IllegalStateException e;
				if (slotPosition < position) {
					slot.supply--;
					cell = slotList.prevNode(cell);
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
	 * through slotList.unlinkCursor(cursor). The walk ends after the first entry above supplyPosition, so a
	 * demandPosition further up is not decremented.
	 */
	private void consume(Guard slotList, double supplyPosition, double demandPosition) {
		int done = 0;
		String guard = RoutingScope.token();
		Cursor2 cursor = slotList.cursor();
		String guardCopy = guard;
		while (cursor.ok() && done == 0) {
			Slot slot = (Slot) cursor.current();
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
					slotList.unlinkCursor(cursor);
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
			cursor.advance();
			if (guardCopy == null) {
				break;
			}
		}
	}

	/**
	 * Tests, without changing slotList, whether using a slot of width supplyPosition for an edge
	 * of width demandPosition keeps every remaining demand servable. Example: entries 30 (supply
	 * 3, demand 1) and 50 (supply 1, demand 1); a 50-wide slot for a 30-wide edge leaves 50 with
	 * supply 0 and demand 1, so the answer is false.
	 */
	private boolean canConsume(Guard slotList, double supplyPosition, double demandPosition) {
		boolean feasible = true;
		String guard = RoutingScope.token();
		int totalDemand = 0;
		Cursor2 cursor = slotList.cursor();
		String guardCopy = guard;
		// toLast() starts at the last entry and prev() steps back, the same pairing used for the last and
		// second-to-last segment elsewhere, so totalDemand accumulates from the largest position
		// down.
		cursor.toLast();
		boolean result;
		while (cursor.ok()) {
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
			Slot slot = (Slot) cursor.current();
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
				// An entry with demand needs supply for the demand of all entries from it to the
				// end of the list, not only its own.
				if (demand > 0 && supply < totalDemand) {
					feasible = false;
				}
			} catch (IllegalStateException e) {
				throw rethrow(e);
			}
			if (supply < demand) {
				feasible = false;
			}
			cursor.prev();
			if (guardCopy == null) {
				break;
			}
		}
		result = feasible;
		return result;
	}

	/**
	 * Commits every forced match in forced. Each edge node, left with one link, takes the slot at
	 * its other end; that slot's other links are removed, and any unhandled edge node that drops
	 * to one link is appended and handled in turn.
	 */
	private void propagateForced(NodeList2 forced) {
		String guard = RoutingScope.token();
		NodeIterator cursor = forced.nodes();
		l1: while (true) {
			boolean flag = cursor.ok();
			while (flag) {
				Node2 forcedNode = cursor.node();
				NodeData forcedData = (NodeData) nodeData.read(forcedNode);
				Edge forcedEdge = forcedNode.edges().edge();
				Node2 partner = forcedEdge.opposite(forcedNode);
				NodeData partnerData = (NodeData) nodeData.read(partner);
				consume(slots, partnerData.getWidth(), forcedData.getWidth());
				handledEdges.set(forcedEdge, true);
				handledNodes.set(forcedNode, true);
				handledNodes.set(partner, true);
				// Each node is unlinked from forced as soon as its match is committed.
				forced.unlinkCursor(cursor);
				EdgeIterator partnerEdges = partner.edges();
				while (true) {
					if (partnerEdges.ok()) {
						Edge partnerEdge = partnerEdges.edge();
						flag = handledEdges.readBoolean(partnerEdge);
						if (guard == null) {
							break;
						}
						l3: {
							if (!flag) {
								Node2 other = partnerEdge.opposite(partner);
								IllegalStateException e;
								try {
									auxGraph.removeEdge(partnerEdge);
									if (handledNodes.readBoolean(other)) {
										break l3;
									}
									if (other.degree() != 1) {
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
						partnerEdges.advance();
						if (guard != null) {
							continue;
						}
					}
					cursor.advance();
					if (guard == null) {
						return;
					}
					continue l1;
				}
			}
			return;
		}
	}

	/**
	 * Thin factories for the nested helper types, each passing this instance where the type needs
	 * its owner.
	 */
	NodeSides createNodeSides(Node2 node, Reader affectedEdges) {
		return new NodeSides(this, node, affectedEdges);
	}

	NodeData createNodeData() {
		return new NodeData();
	}

	ChannelPosition createChannelPosition(Channel channel, double position) {
		return new ChannelPosition(channel, position);
	}

	/**
	 * Each checker starts with its own empty capacity list.
	 */
	CapacityChecker createChecker() {
		return new CapacityChecker(this);
	}

	Slot createSlot(double position, int supply, int demand) {
		return new Slot(position, supply, demand);
	}

	/**
	 * Returns its argument unchanged; callers write throw rethrow(e), so the original exception
	 * propagates.
	 */
	private static IllegalStateException rethrow(IllegalStateException e) {
		return e;
	}

	/**
	 * Entry of a capacity list: position holds a width, demand counts edge nodes of exactly that
	 * width and supply counts slot nodes at least that wide.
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

	/**
	 * Checks, for one pending pick in assignSlots, whether the edge nodes after the current one
	 * can still be served by the slot nodes after the candidate, using its own capacity list apart
	 * from the shared one.
	 */
	static class CapacityChecker {
		private Guard slots;
		private final SegmentDistributionStage owner;

		public CapacityChecker(SegmentDistributionStage owner) {
			this.owner = owner;
			slots = new Guard();
		}

		/**
		 * Follows the next chain from node and adds one demand for each unhandled edge node after
		 * it; node's own width is not added, and a slot node adds nothing.
		 */
		public void addDemands(Node2 node) {
			String guard = RoutingScope.token();
			NodeData data = (NodeData) owner.nodeData.read(node);
			if (data.isChannel) {
				return;
			}
			int done = 0;
			while (done == 0) {
				Node2 next = (Node2) data.getNext();
				if (next != null) {
					data = (NodeData) owner.nodeData.read(next);
					if (owner.handledNodes.readBoolean(next)) {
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
		 * Follows the next chain from a slot node and adds supply for each unhandled slot after
		 * it, then runs the check; supplies from repeated calls add up. An edge node gives false
		 * at once.
		 */
		public boolean addSuppliesAndCheck(Node2 node) {
			String guard = RoutingScope.token();
			NodeData data = (NodeData) owner.nodeData.read(node);
			if (!data.isChannel) {
				return false;
			}
			int done = 0;
			while (done == 0) {
				Node2 next = (Node2) data.getNext();
				if (next != null) {
					data = (NodeData) owner.nodeData.read(next);
					if (owner.handledNodes.readBoolean(next)) {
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
		 * The same test as canConsume, without a pending match.
		 */
		private boolean isFeasible() {
			boolean feasible = true;
			int totalDemand = 0;
			String guard = RoutingScope.token();
			Cursor2 cursor = slots.cursor();
			String guardCopy = guard;
			cursor.toLast();
			boolean result;
			while (cursor.ok()) {
				result = feasible;
				if (guardCopy == null) {
					return result;
				}
				if (!result) {
					break;
				}
				Slot slot = (Slot) cursor.current();
				totalDemand += slot.demand;
				if (slot.demand > 0 && slot.supply < totalDemand) {
					feasible = false;
				}
				if (slot.supply < slot.demand) {
					feasible = false;
				}
				cursor.prev();
				if (guardCopy == null) {
					break;
				}
			}
			result = feasible;
			return result;
		}
	}

	/**
	 * Data of a slot node: its channel and the slot's position there, used later to move the
	 * matched edge.
	 */
	static class ChannelPosition {
		public final Channel channel;
		public final double position;

		ChannelPosition(Channel channel, double position) {
			this.channel = channel;
			this.position = position;
		}
	}

	/**
	 * Record of one auxiliary node. A slot node has isChannel true, a ChannelPosition and the
	 * slot's width; an edge node has isChannel false, its Edge and the width it needs.
	 */
	static class NodeData {
		public boolean isChannel;
		private Object data;
		private int count;
		private int index;
		/**
		 * Next node of the same kind in creation order, or null for the last one.
		 */
		private Object next;
		private ElementSet edgeList;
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

		public void addEdge(Edge edge) {
			if (edgeList == null) {
				edgeList = new ElementSet();
			}
			edgeList.add(edge);
		}

		public EdgeIterator getEdges() {
			if (edgeList != null) {
				return edgeList.edges();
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
	 * Splits a node's edges into four buckets by the direction of each edge's end segment and
	 * visits the buckets, through current, in order of decreasing size.
	 */
	static class NodeSides {
		/**
		 * Buckets indexed as sideOf returns them: 0 and 1 for vertical end segments, 2 and 3 for
		 * horizontal ones.
		 */
		private ElementSet[] sides;
		/**
		 * Bucket indices in visiting order.
		 */
		private int[] order;
		/**
		 * Index into order of the side being handled.
		 */
		private int current;
		private Node2 node;
		private Graph graph;
		private final SegmentDistributionStage owner;

		public NodeSides(SegmentDistributionStage owner, Node2 node, Reader affectedEdges) {
			String guard = RoutingScope.token();
			current = 0;
			this.owner = owner;
			sides = new ElementSet[4];
			order = new int[4];
			int index = 0;
			String guardCopy = guard;
			while (true) {
				if (index < 4) {
					sides[index] = new ElementSet();
					index++;
					if (guardCopy == null) {
						break;
					}
					if (guardCopy != null) {
						continue;
					}
				}
				this.node = node;
				graph = (Graph) this.node.getGraph();
				break;
			}
			// An affected-edges provider restricts the buckets; without one every edge with a
			// straight end segment is bucketed.
			if (affectedEdges != null) {
				collectAffected(affectedEdges);
				if (guardCopy == null) {
					collectAll();
				}
			} else {
				collectAll();
			}
			// order is computed once here; reset only rewinds current.
			computeOrder();
		}

		/**
		 * Keeps a side only if it holds at least one edge the provider marks. Skipped edges and
		 * edges whose end segment has neither constant x nor constant y are left out. Each edge
		 * needs at least two path points.
		 */
		private void collectAffected(Reader affectedEdges) {
			boolean[] hasAffected = new boolean[4];
			String guard = RoutingScope.token();
			EdgeIterator edges = node.edges();
			String guardCopy = guard;
			int skipped;
			while (true) {
				if (edges.ok()) {
					Edge edge = edges.edge();
					skipped = owner.skippedEdges.readBoolean(edge) ? 1 : 0;
					if (guardCopy == null) {
						break;
					}
					if (skipped == 0) {
						int atSource = node == edge.source() ? 1 : 0;
						Guard points = graph.getRouteChain(edge);
						int size = points.size();
						Point end;
						Point next;
						if (atSource != 0) {
							end = (Point) points.get(0);
							next = (Point) points.get(1);
							if (guardCopy == null) {
								end = (Point) points.get(size - 1);
								next = (Point) points.get(size - 2);
							}
						} else {
							end = (Point) points.get(size - 1);
							next = (Point) points.get(size - 2);
						}
						int side = sideOf(end, next);
						if (side != -9) {
							sides[side].add(edge);
							if (affectedEdges.readBoolean(edge)) {
								hasAffected[side] = true;
							}
						}
					}
					edges.advance();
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
					// A bucket with no affected edge is emptied, so its edges are not
					// redistributed.
					sides[side].clear();
				}
				side++;
				if (guardCopy == null) {
					break;
				}
			}
		}

		/**
		 * Unlike collectAffected, skipped edges are bucketed too; distributeEdges later gives them
		 * no edge node.
		 */
		private void collectAll() {
			String guard = RoutingScope.token();
			EdgeIterator edges = node.edges();
			while (edges.ok()) {
				Edge edge = edges.edge();
				int atSource = node == edge.source() ? 1 : 0;
				Guard points = graph.getRouteChain(edge);
				int size = points.size();
				Point end;
				Point next;
				if (atSource != 0) {
					// At the source the end segment runs from the first point to the second; at
					// the target from the last point to the one before it.
					end = (Point) points.get(0);
					next = (Point) points.get(1);
					if (guard == null) {
						end = (Point) points.get(size - 1);
						next = (Point) points.get(size - 2);
					}
				} else {
					end = (Point) points.get(size - 1);
					next = (Point) points.get(size - 2);
				}
				int side = sideOf(end, next);
				if (side != -9) {
					sides[side].add(edge);
				}
				edges.advance();
				if (guard == null) {
					break;
				}
			}
		}

		/**
		 * Example: a node at x 0 with width 40 has center 20, so a horizontal end segment whose
		 * next point has x 60 lands in bucket 3.
		 */
		private int sideOf(Point end, Point next) {
			String guard = RoutingScope.token();
			int side;
			if (Math.abs(end.x - next.x) < 0.01) {
				double center = graph.getY(node) + graph.getHeight(node) / 2.0;
				side = next.y <= center ? 0 : 1;
				if (guard != null) {
					return side;
				}
			}
			if (Math.abs(end.y - next.y) < 0.01) {
				double center = graph.getX(node) + graph.getWidth(node) / 2.0;
				side = next.x <= center ? 2 : 3;
				if (guard != null) {
					return side;
				}
			}
			side = -9;
			return side;
		}

		/**
		 * Example: sizes 3, 0, 5, 0 give maxSide 2, the first strict maximum, and minSide 3, the
		 * last minimum; the middle sides 0 and 1 are ordered by size, so order is 2, 0, 1, 3.
		 * maxSide and minSide always differ, since equal sizes give 0 and 3, so exactly two middle
		 * sides remain.
		 */
		private void computeOrder() {
			int maxSize = Integer.MIN_VALUE;
			int maxSide = -1;
			int minSize = Integer.MAX_VALUE;
			String guard = RoutingScope.token();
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
				// The largest side is visited first and the smallest last.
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
			// On equal sizes the middle side with the lower index comes first.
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

		/**
		 * Only current is rewound; the buckets and their order stay as built.
		 */
		public void reset() {
			current = 0;
		}

		/**
		 * Returns false once current passes the last side; currentEdges and currentSide must not
		 * be called after that, since order has four entries.
		 */
		public boolean next() {
			current++;
			return current >= 0 && current < 4;
		}

		public ElementSet currentEdges() {
			return sides[order[current]];
		}

		public int currentSide() {
			return order[current];
		}

		/**
		 * Maps a side code to its bucket: 1 to 0, 2 to 1, 8 to 2 and 4 to 3, the inverse of the
		 * {1, 2, 8, 4} table in distributeEdges.
		 */
		public ElementSet edgesAt(byte side) {
			ElementSet edges = null;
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
			String guard = RoutingScope.token();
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
