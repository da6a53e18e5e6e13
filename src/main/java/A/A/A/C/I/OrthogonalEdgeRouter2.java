/*
 * Splits each non-root group border into an entry node and an exit node, and reroutes every edge
 * that crosses a border as a chain of temporary segments through those port nodes. prepareGraph
 * builds the port nodes, the segment paths and the label and edge-order data providers. If a
 * router is present, it also hands each path to the router and takes the original crossing edges
 * out of the graph. restoreBends puts those edges back and copies the segments' geometry onto
 * them. applyRouting then deletes every temporary edge and node, while routeEdges sizes groups
 * around their contents, labels and insets. Several maps link port nodes, groups, segments and
 * original edges, so prepareGraph must run before restoreBends, applyRouting, getOriginalEdge or
 * the bounds stage.
 */
package A.A.A.C.I;

import app.layout.Alignment;
import app.layout.Block;
import app.layout.CollisionIndex;
import app.layout.ContextConfig;
import app.layout.FeatureFlags;
import app.layout.GraphUtils;
import app.layout.GroupingDataKeys;
import app.layout.PortKeys;
import app.layout.PathKind;
import app.layout.PointList;
import app.layout.StackLayout;
import app.layout.Direction;
import app.graph2.NodeIterator;
import app.graph2.Rect;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.layout.Graph;
import app.graph2.GraphSnapshot;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.PortAssignment;
import app.graph2.Factory;
import app.graph2.RankBuilder;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.graph2.Sorting;
import app.graph2.TypeKey2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the grouping state for one graph; dispose unhides every node hidden through routeSink and
 * clears the shared lists.
 */
class OrthogonalEdgeRouter2 {

	/**
	 * Graph-level key whose StackLayout value gives the orientation and mirroring flag used when
	 * edge label boxes are added to group bounds.
	 */
	private static final TypeKey2<StackLayout> ROUTING_STYLE_KEY = StackLayout.ORIENTATION_KEY;
	private final OrthogonalRouter router;
	/**
	 * Hierarchy index over the graph; getLayoutGraph rebuilds it when dirty is false.
	 */
	private CollisionIndex layoutGraph;
	/**
	 * True while layoutGraph matches the current grouping ids; assignGroupIds and addEdge set it
	 * to false so the next getLayoutGraph call rebuilds the index.
	 */
	private boolean dirty;
	/**
	 * Parent of each node as seen at construction; addEdge later stores a parent id here for newly
	 * added clusters.
	 */
	private NodeMap parentByNode;
	private PortAssignment nodeIdAssignment;
	private PortAssignment parentIdAssignment;
	/**
	 * Hides and unhides group nodes, and removes and reinserts the crossing edges, on the
	 * underlying graph.
	 */
	private final NodeGroup routeSink;
	/**
	 * Group nodes in getGroupNodesInOrder order, so each group comes before its ancestors; empty
	 * when the graph is trivial.
	 */
	private final NodeList2 sortedEdges;
	/**
	 * Maps a node of the tree passed to collectCommonAncestors to the list of groups registered
	 * under it; addBend reads it.
	 */
	private NodeMap chainNodesByAncestor;
	/**
	 * Maps graph nodes to the tree node that represents them, filled by assignRepresentatives.
	 */
	private NodeMap representatives;
	/**
	 * Every node created only for routing; applyEdges deletes them all from the graph.
	 */
	private NodeList2 temporaryNodes;
	/**
	 * Every edge created only for routing, including segments and entry-to-exit links; applyBends
	 * deletes them.
	 */
	private ElementSet temporaryEdges;
	/**
	 * Original crossing edge to its ordered path of segments, from the source side to the target
	 * side.
	 */
	private EdgeMap edgePaths;
	/**
	 * Segment to the first crossing edge that used it; a segment shared by later paths keeps that
	 * first owner.
	 */
	private EdgeMap originalEdges;
	/**
	 * Parent group to the entry and exit nodes of its child groups, so the parent sees each child
	 * group as two plain nodes.
	 */
	private GraphSnapshot portNodesByGroup;
	/**
	 * Group to its entry node; exitNodes below does the same for exit nodes.
	 */
	private GraphSnapshot entryNodes;
	private GraphSnapshot exitNodes;
	/**
	 * Port node back to the group it belongs to.
	 */
	private NodeMap groupByPortNode;
	/**
	 * Membership sets for entry nodes and exit nodes, read by isSelfLoop and isMirrored.
	 */
	private Set<Object> entryNodeSet;
	private Set<Object> exitNodeSet;
	/**
	 * Edges that enter or leave at least one non-root group, each recorded once.
	 */
	private ElementSet crossingEdges;
	/**
	 * Data providers that were on the graph before prepareGraph wrapped them; restoreBends
	 * reinstalls them.
	 */
	private Reader edgeLabels;
	private Reader edgeOrders;

	/**
	 * Builds the index and the ordered group list, then records each node's current parent in
	 * parentByNode.
	 */
	OrthogonalEdgeRouter2(Graph graph, OrthogonalRouter router) {
		this.router = router;
		boolean flag = SegmentLengths.isInitialized();
		this.layoutGraph = new CollisionIndex(graph);
		this.routeSink = new NodeGroup(graph);
		// A trivial graph has no grouping to route around, so the group list stays empty and the
		// group-dependent methods do nothing.
		this.sortedEdges = CollisionIndex.isTrivial(graph) ? new NodeList2() : getGroupNodesInOrder(this.layoutGraph);
		this.parentByNode = Factory.createSourceReadable();
		NodeIterator nodes = graph.nodes();
		while (nodes.ok()) {
			Node2 node = nodes.node();
			this.parentByNode.set(node, this.layoutGraph.getParent(node));
			nodes.next();
			if (!flag) {
				return;
			}
			if (!flag) {
				break;
			}
		}
		// The index was just built from the graph, so it counts as up to date.
		this.dirty = true;
		this.temporaryNodes = new NodeList2();
		this.temporaryEdges = new ElementSet();
		this.edgePaths = Factory.createSourceProperty();
		this.originalEdges = Factory.createSourceProperty();
		this.portNodesByGroup = new GraphSnapshot();
		this.entryNodes = new GraphSnapshot();
		this.exitNodes = new GraphSnapshot();
		this.groupByPortNode = Factory.createSourceReadable();
		this.entryNodeSet = new HashSet<>();
		this.exitNodeSet = new HashSet<>();
		this.crossingEdges = new ElementSet();
		this.chainNodesByAncestor = Factory.createSourceReadable();
		this.representatives = Factory.createSourceReadable();
	}

	public void addTemporaryNode(Node2 node) {
		this.temporaryNodes.add(node);
	}

	public void addTemporaryEdge(Edge edge) {
		this.temporaryEdges.add(edge);
	}

	/**
	 * Returns the hierarchy index and rebuilds it first when dirty is false. Hidden nodes are
	 * collected and unhidden before the rebuild, so the new index covers the full hierarchy. The
	 * same nodes are then hidden again, leaving the graph's visible state unchanged.
	 */
	public CollisionIndex getLayoutGraph() {
		if (!this.dirty) {
			NodeList2 toUpdate = new NodeList2(this.routeSink.hiddenNodes());
			this.routeSink.unhideAll();
			Graph graph = (Graph) this.routeSink.getGraph();
			this.layoutGraph.dispose();
			this.layoutGraph = new CollisionIndex(graph);
			this.routeSink.hide(toUpdate);
			this.dirty = true;
		}
		return this.layoutGraph;
	}

	/**
	 * Returns the group's entry node, then its exit node, skipping whichever is missing. Returns
	 * null when prepareGraph created neither, for example for the root.
	 */
	public NodeList2 getGroupEdges(Node2 childNode) {
		Node2 inputEdge = (Node2) this.entryNodes.get(childNode);
		Node2 outputEdge = (Node2) this.exitNodes.get(childNode);
		if (inputEdge == null && outputEdge == null) {
			return null;
		}
		NodeList2 result = new NodeList2();
		if (inputEdge != null) {
			result.add(inputEdge);
		}
		if (outputEdge != null) {
			result.add(outputEdge);
		}
		return result;
	}

	/**
	 * Collects the group's direct children that are not groups, then the port nodes of its child
	 * groups. Each nested group therefore takes part as its entry and exit node instead of as a
	 * group.
	 */
	NodeList2 getContentNodes(Node2 group, CollisionIndex index) {
		NodeList2 result = new NodeList2();
		boolean flag = SegmentLengths.isInitialized();
		NodeList2 children = index.getChildren(group);
		NodeIterator nodes = children.nodes();
		while (nodes.ok()) {
			Node2 child = nodes.node();
			if (!index.isGroupNode(child)) {
				result.add(child);
			}
			nodes.next();
			if (!flag) {
				break;
			}
		}
		NodeList2 portNodes = getPortEdges(group);
		if (portNodes != null) {
			result.addAll(portNodes);
		}
		return result;
	}

	/**
	 * True only for entry nodes created by prepareGraph.
	 */
	public boolean isSelfLoop(Node2 node) {
		return this.entryNodeSet.contains(node);
	}

	/**
	 * True only for exit nodes created by prepareGraph.
	 */
	public boolean isMirrored(Node2 node) {
		return this.exitNodeSet.contains(node);
	}

	/**
	 * Port nodes of the group's child groups, or null when no child group has been processed.
	 */
	public NodeList2 getPortEdges(Node2 group) {
		return (NodeList2) this.portNodesByGroup.get(group);
	}

	/**
	 * restoreBends must run first, because it reads the bend points of the segments that
	 * applyBends and applyEdges then delete.
	 */
	public void applyRouting(Graph graph) {
		this.restoreBends(graph);
		this.applyBends(graph);
		this.applyEdges(graph);
	}

	/**
	 * Removes each temporary node from the graph; the list itself is cleared only by dispose.
	 */
	private void applyEdges(Graph graph) {
		boolean flag = SegmentLengths.isInitialized();
		NodeIterator nodes = this.temporaryNodes.nodes();
		while (nodes.ok()) {
			graph.removeNode(nodes.node());
			nodes.next();
			if (!flag) {
				break;
			}
		}
	}

	/**
	 * Removes each temporary edge from the graph.
	 */
	private void applyBends(Graph graph) {
		boolean flag = SegmentLengths.isInitialized();
		EdgeIterator edges = this.temporaryEdges.edges();
		while (edges.ok()) {
			graph.removeEdge(edges.edge());
			edges.next();
			if (!flag) {
				break;
			}
		}
	}

	/**
	 * Inserts an entry and an exit node for every group and reroutes the edges
	 * that cross group borders through these nodes.
	 */
	public void prepareGraph(Graph graph, CollisionIndex index, NodeList2 groupNodes) {
		boolean flag = SegmentLengths.isInitialized();
		// The original label provider is kept, and with a compact router it is replaced by a
		// TargetPortLookup. That lookup still answers for the original edges and falls back to
		// splitLabels for segments.
		this.edgeLabels = graph.getDataProvider(PathKind.edgeLabelLayoutKey);
		EdgeMap splitLabels;
		if (this.router != null && this.router.isCompact() && this.edgeLabels != null) {
			splitLabels = Factory.createSourceProperty();
			graph.addDataProvider(PathKind.edgeLabelLayoutKey, new TargetPortLookup(this, splitLabels));
			if (!flag) {
				splitLabels = null;
			}
		} else {
			splitLabels = null;
		}
		// The out-edge comparator provider is wrapped the same way; its fallback map gains
		// comparators keyed by entry nodes below.
		this.edgeOrders = graph.getDataProvider(SeriesParallelLayout.outEdgeComparerKey);
		HashMap comparators = new HashMap<>();
		if (this.edgeOrders != null) {
			graph.addDataProvider(SeriesParallelLayout.outEdgeComparerKey, new SourcePortLookup(this, comparators));
		}
		OrthogonalEdgeRouter2 self;
		l1: {
			// Each node's edges are sorted with the router's comparator before any segment exists,
			// so segments are created in that order.
			if (this.router != null) {
				NodeIterator nodes = graph.nodes();
				do {
					if (!nodes.ok()) {
						break;
					}
					Node2 node = nodes.node();
					self = this;
					if (!flag) {
						break l1;
					}
					Comparator comparator = self.router.getComparatorOf(node);
					if (comparator != null) {
						node.sortPrimary(comparator);
					}
					nodes.next();
				} while (flag);
			}
			self = this;
		}
		// Port nodes are registered as their own node ids so the grouping keys can refer to them.
		NodeMap nodeIds = (NodeMap) self.getNodeIdAssignment(graph).getMap();
		boolean isLayoutGraph = graph instanceof app.layout.Graph;
		// An edge appears in the in-list or out-list of every group border it crosses; visited
		// keeps it from entering crossingEdges twice.
		HashSet visited = new HashSet<>();
		NodeIterator groups = groupNodes.nodes();
		while (true) {
			int state = groups.ok() ? 1 : 0;
			l3: while (true) {
				if (state != 0) {
					Node2 group = groups.node();
					// The root has no border and gets no port nodes.
					if (group != index.getRoot()) {
						// Incoming edges of the group are scanned first, then its outgoing edges;
						// each edge seen for the first time becomes a crossing edge.
						EdgeIterator edges = index.getEdgesGoingIn(group).edges();
						while (true) {
							boolean pending = false;
							int checked;
							if (edges.ok()) {
								Edge edge = edges.edge();
								pending = visited.add(edge);
								if (!flag) {
									checked = 1;
								} else {
									if (pending) {
										this.crossingEdges.add(edge);
									}
									edges.next();
									if (flag) {
										continue;
									}
									edges = index.getEdgesGoingOut(group).edges();
									checked = 0;
								}
							} else {
								edges = index.getEdgesGoingOut(group).edges();
								checked = 0;
							}
							while (true) {
								if (checked != 0) {
									if (pending) {
										Edge edge = edges.edge();
										state = visited.add(edge) ? 1 : 0;
										if (!flag) {
											continue l3;
										}
										if (state != 0) {
											this.crossingEdges.add(edge);
										}
										edges.next();
										if (flag) {
											checked = 0;
											continue;
										}
									}
									// The entry node is its own node id and gets a 1 by 1 size
									// when the graph is a app.layout.Graph.
									Node2 entryNode = graph.createNode();
									nodeIds.set(entryNode, entryNode);
									if (isLayoutGraph) {
										graph.setSize(entryNode, 1.0, 1.0);
									}
									// The entry node is registered in both directions and queued
									// for deletion by applyEdges.
									this.entryNodes.put(group, entryNode);
									this.groupByPortNode.set(entryNode, group);
									this.entryNodeSet.add(entryNode);
									this.addTemporaryNode(entryNode);
									l6: {
										// With no edge entering the group, the entry node is
										// linked to the first content node that has in-degree
										// zero, so it still leads into the group. Otherwise the
										// sources of the incoming edges supply the ordering below.
										if (index.getEdgesGoingIn(group).isEmpty()) {
											NodeIterator contents = this.getContentNodes(group, index).nodes();
											while (true) {
												l8: {
													if (contents.ok()) {
														Node2 content = contents.node();
														state = content.inDegree();
														if (!flag) {
															continue l3;
														}
														if (state == 0) {
															this.addTemporaryEdge(graph.createEdge(entryNode, content));
															if (flag) {
																break l8;
															}
														}
														contents.next();
														if (flag) {
															continue;
														}
													}
												}
												if (!flag) {
													break;
												}
												break l6;
											}
										}
										if (this.router != null) {
											// Maps each source of an incoming edge to its router
											// comparator; the EdgeOrderComparator built from it is
											// published for the entry node through
											// SourcePortLookup.
											Map orders = new HashMap<>();
											EdgeIterator incoming = index.getEdgesGoingIn(group).edges();
											while (true) {
												if (incoming.ok()) {
													Node2 source = incoming.edge().getSource();
													orders.put(source, this.router.getComparatorOf(source));
													incoming.next();
													if (!flag) {
														break;
													}
													if (flag) {
														continue;
													}
												}
												comparators.put(entryNode, new EdgeOrderComparator(this, orders));
												break;
											}
										}
									}
									// The exit node is set up like the entry node, with the same
									// id and size rules.
									Node2 exitNode = graph.createNode();
									nodeIds.set(exitNode, exitNode);
									if (isLayoutGraph) {
										graph.setSize(exitNode, 1.0, 1.0);
									}
									this.exitNodes.put(group, exitNode);
									this.groupByPortNode.set(exitNode, group);
									this.exitNodeSet.add(exitNode);
									this.addTemporaryNode(exitNode);
									// With no edge leaving the group, the first content node that
									// has out-degree zero is linked to the exit node.
									if (index.getEdgesGoingOut(group).isEmpty()) {
										NodeIterator contents = this.getContentNodes(group, index).nodes();
										do {
											if (!contents.ok()) {
												break;
											}
											Node2 content = contents.node();
											state = content.outDegree();
											if (!flag) {
												continue l3;
											}
											if (state == 0) {
												this.addTemporaryEdge(graph.createEdge(content, exitNode));
												if (flag) {
													break;
												}
											}
											contents.next();
										} while (flag);
									}
									// The entry-to-exit edge keeps the two port nodes of one group
									// connected even when the group has no inner path between
									// them.
									this.addTemporaryEdge(graph.createEdge(entryNode, exitNode));
									// Port nodes are listed under the parent group, so
									// getContentNodes on the parent returns them.
									Node2 parent = index.getParent(group);
									NodeList2 portNodes = (NodeList2) this.portNodesByGroup.get(parent);
									if (portNodes == null) {
										portNodes = new NodeList2();
										this.portNodesByGroup.put(parent, portNodes);
									}
									portNodes.add(entryNode);
									portNodes.add(exitNode);
									break;
								}
								pending = edges.ok();
								checked = 1;
							}
							break;
						}
					}
					groups.next();
					if (flag) {
						break;
					}
				}
				// A segment can lie on several paths, so labels are gathered per segment and
				// merged before being published.
				EdgeMap labelsByEdge = Factory.createSourceProperty();
				EdgeIterator crossing = this.crossingEdges.edges();
				while (true) {
					Edge original = null;
					Object current = null;
					int stage;
					l12: {
						if (crossing.ok()) {
							original = crossing.edge();
							Node2 source = original.getSource();
							Node2 target = original.getTarget();
							// The path climbs from the source's group up to the nearest common
							// ancestor through exit nodes, and from the target's group up through
							// entry nodes. Example: source s in group A and target t in group C,
							// both under the root R, gives s→exit(A), exit(A)→entry(C),
							// entry(C)→t.
							Node2 ancestor = index.getNearestCommonAncestor(source, target);
							ElementSet path = new ElementSet();
							Node2 sourceGroup = index.getParent(source);
							current = source;
							if (!flag) {
								stage = 1;
								break l12;
							}
							Object last = current;
							// Each step reuses an existing edge to the exit node when edgeTo finds
							// one, and otherwise creates a temporary segment.
							while (sourceGroup != ancestor) {
								Node2 exitNode = (Node2) this.exitNodes.get(sourceGroup);
								Edge segment = ((Node2) last).edgeTo(exitNode);
								current = segment;
								if (!flag) {
									stage = 1;
									break l12;
								}
								if (current == null) {
									segment = graph.createEdge((Node2) last, exitNode);
									this.addTemporaryEdge(segment);
								}
								path.add(segment);
								if (this.originalEdges.get(segment) == null) {
									this.originalEdges.set(segment, original);
								}
								last = segment.getTarget();
								sourceGroup = index.getParent(sourceGroup);
								if (!flag) {
									break;
								}
							}
							// size marks where the source-side segments end; target-side segments
							// are inserted there.
							int size = path.size();
							Node2 targetGroup = index.getParent(target);
							Node2 first = target;
							Edge connector;
							while (true) {
								if (targetGroup != ancestor) {
									Node2 entryNode = (Node2) this.entryNodes.get(targetGroup);
									Edge segment = first.findSecondaryEntry(entryNode);
									connector = segment;
									if (!flag) {
										break;
									}
									if (connector == null) {
										segment = graph.createEdge(entryNode, first);
										this.addTemporaryEdge(segment);
									}
									// Each new target-side segment goes in at size, in front of
									// the one found before it, so they end up ordered from the
									// outermost entry node to the target.
									path.add(size, segment);
									if (this.originalEdges.get(segment) == null) {
										this.originalEdges.set(segment, original);
									}
									first = segment.getSource();
									targetGroup = index.getParent(targetGroup);
									if (flag) {
										continue;
									}
								}
								// After the climb, first is the outermost entry node on the target
								// side, or the target itself when it sits directly in the
								// ancestor.
								connector = first.findSecondaryEntry((Node2) last);
								break;
							}
							Edge middle = connector;
							if (middle == null) {
								middle = graph.createEdge((Node2) last, first);
								this.addTemporaryEdge(middle);
							}
							// The middle segment joins the last exit node to the first entry node
							// and sits between the two halves.
							path.add(size, middle);
							if (this.originalEdges.get(middle) == null) {
								this.originalEdges.set(middle, original);
							}
							// With a compact router, each label of the original edge is placed by
							// the router's block. Labels whose descriptor reports far go to the
							// last segment and all others to the first.
							if (this.router != null && this.router.isCompact() && splitLabels != null && this.edgeLabels.get(original) != null) {
								ContextConfig[] labels = (ContextConfig[]) this.edgeLabels.get(original);
								ArrayList sourceLabels = new ArrayList<>();
								ArrayList targetLabels = new ArrayList<>();
								Block placer = this.router.getEdgeRouter();
								int i = 0;
								boolean result;
								while (true) {
									if (i < labels.length) {
										ContextConfig label = labels[i];
										placer.updateLabel(graph, label, Alignment.DOWN);
										result = label.getDescriptor().isFar();
										if (!flag) {
											break;
										}
										if (result) {
											targetLabels.add(label);
											if (!flag) {
												sourceLabels.add(label);
											}
										} else {
											sourceLabels.add(label);
										}
										i++;
										if (flag) {
											continue;
										}
									}
									result = sourceLabels.isEmpty();
									break;
								}
								// result is true when no label went to the source side, so only a
								// non-empty list touches the first segment.
								if (!result) {
									Edge firstSegment = path.first();
									List collected = (List) labelsByEdge.get(firstSegment);
									if (collected == null) {
										collected = new ArrayList<>();
										labelsByEdge.set(firstSegment, collected);
									}
									collected.addAll(sourceLabels);
									splitLabels.set(firstSegment, collected.toArray(new ContextConfig[collected.size()]));
								}
								if (!targetLabels.isEmpty()) {
									Edge lastSegment = path.last();
									List collected = (List) labelsByEdge.get(lastSegment);
									if (collected == null) {
										collected = new ArrayList<>();
										labelsByEdge.set(lastSegment, collected);
									}
									collected.addAll(targetLabels);
									splitLabels.set(lastSegment, collected.toArray(new ContextConfig[collected.size()]));
								}
							}
							// The path is stored even when no router is set, because restoreBends
							// and the routing pass read it.
							this.edgePaths.set(original, path);
							crossing.next();
							if (flag) {
								continue;
							}
						}
						// Without a router, no path is handed over for routing.
						if (this.router == null) {
							break;
						}
						// Second pass: paths are complete for all crossing edges before any is
						// routed.
						crossing = this.crossingEdges.edges();
						stage = 0;
					}
					while (true) {
						if (stage == 0) {
							if (crossing.ok()) {
								original = crossing.edge();
								current = this.edgePaths.get(original);
								stage = 1;
								continue;
							}
							break;
						}
						ElementSet path = (ElementSet) current;
						this.router.routeEdges(original, path);
						crossing.next();
						if (!flag) {
							return;
						}
						if (!flag) {
							break;
						}
						stage = 0;
					}
					break;
				}
				// The original crossing edges are taken out so the layout sees only their
				// segments; restoreBends and enableAutoRouting put them back.
				this.routeSink.removeEdgeList(this.crossingEdges);
				return;
			}
		}
	}

	/**
	 * Rebuilds each crossing edge from its path, then reinstalls the data providers prepareGraph
	 * replaced.
	 */
	public void restoreBends(Graph graph) {
		boolean flag = SegmentLengths.needsInitialization();
		// With no crossing edges there is nothing to reinsert or copy.
		if (this.crossingEdges.isEmpty()) {
			return;
		}
		// The originals have to be back in the graph before their points are written.
		this.routeSink.removeEdgesSafely(this.crossingEdges);
		l1: {
			if (graph instanceof app.layout.Graph) {
				app.layout.Graph layout = graph;
				EdgeIterator edges = this.crossingEdges.edges();
				l2: while (edges.ok()) {
					Edge edge = edges.edge();
					Object current = this.edgePaths.get(edge);
					l3: while (true) {
						ElementSet path = (ElementSet) current;
						// The original takes the first segment's source point and the last
						// segment's target point, and its bends are rebuilt from scratch.
						PointList points = layout.getPointList(edge);
						layout.setSourcePoint(edge, layout.getSourcePoint(path.first()));
						layout.setTargetPoint(edge, layout.getTargetPoint(path.last()));
						points.clear();
						if (flag) {
							break l1;
						}
						// Bends are the concatenated segment bends, with each later segment's
						// source point in between. Example: segment bends b1 then b2 give b1,
						// source point of the second segment, b2.
						EdgeIterator segments = path.edges();
						while (segments.ok()) {
							Edge segment = segments.edge();
							PointList segmentPoints = layout.getPointList(segment);
							current = segment;
							if (flag) {
								continue l3;
							}
							if (current != path.first()) {
								Point location = graph.getSourcePoint(segment);
								points.addPoint(location.getX(), location.getY());
							}
							int i = 0;
							while (true) {
								if (i < segmentPoints.getCount()) {
									Point point = segmentPoints.getPoint(i);
									points.addPoint(point.getX(), point.getY());
									i++;
									if (flag) {
										break;
									}
									if (!flag) {
										continue;
									}
								}
								segments.next();
								break;
							}
							if (flag) {
								break;
							}
						}
						edges.next();
						if (flag) {
							break l2;
						}
						break;
					}
				}
			}
			// Reinstalling the saved provider drops the TargetPortLookup, so split label arrays
			// stop being visible.
			if (this.edgeLabels != null) {
				graph.addDataProvider(PathKind.edgeLabelLayoutKey, this.edgeLabels);
			}
		}
		if (this.edgeOrders != null) {
			graph.addDataProvider(SeriesParallelLayout.outEdgeComparerKey, this.edgeOrders);
		}
	}

	/**
	 * Maps a segment to the crossing edge it belongs to; any other edge maps to itself.
	 */
	public Edge getOriginalEdge(Edge edge) {
		if (this.originalEdges.get(edge) != null) {
			return (Edge) this.originalEdges.get(edge);
		}
		return edge;
	}

	/**
	 * Lists the group nodes in graph node order, using a temporary index that is disposed before
	 * returning; empty for a trivial graph.
	 */
	public static final NodeList2 getGroupNodes(app.layout.Graph graph) {
		boolean flag = SegmentLengths.isInitialized();
		NodeList2 result = new NodeList2();
		if (!CollisionIndex.isTrivial(graph)) {
			CollisionIndex index = new CollisionIndex(graph);
			NodeIterator nodes = graph.nodes();
			CollisionIndex current;
			while (true) {
				if (nodes.ok()) {
					Node2 node = nodes.node();
					current = index;
					if (!flag) {
						break;
					}
					if (current.isGroupNode(node)) {
						result.add(node);
					}
					nodes.next();
					if (flag) {
						continue;
					}
				}
				current = index;
				break;
			}
			current.dispose();
			return result;
		}
		return result;
	}

	/**
	 * Uses a rooted tree whose nodes carry PortPair data under the decomposition key. For each
	 * group with non-group descendants, it finds the tree node that is the common ancestor of
	 * their representatives and registers the group there.
	 */
	public void collectCommonAncestors(app.layout.Graph graph, Node2 root) {
		boolean flag = SegmentLengths.needsInitialization();
		if (!this.sortedEdges.isEmpty()) {
			// Layers serve as depths for commonAncestor and must be computed from the same root.
			NodeMap layers = buildLayers(graph, root);
			this.assignRepresentatives(graph, root);
			NodeIterator groups = this.sortedEdges.nodes();
			do {
				if (!groups.ok()) {
					return;
				}
				Node2 group = groups.node();
				// getLayoutGraph is called here so a stale index is rebuilt before descendants are
				// read.
				NodeList2 descendants = getNonGroupDescendants(group, this.getLayoutGraph());
				if (!descendants.isEmpty()) {
					Node2 ancestor = this.findCommonAncestor(root, descendants, layers);
					// Groups come inner first from sortedEdges, so each list holds inner groups
					// before the groups around them.
					if (this.chainNodesByAncestor.get(ancestor) == null) {
						NodeList2 chain = new NodeList2(group);
						this.chainNodesByAncestor.set(ancestor, chain);
						if (flag) {
							((NodeList2) this.chainNodesByAncestor.get(ancestor)).add(group);
						}
					} else {
						((NodeList2) this.chainNodesByAncestor.get(ancestor)).add(group);
					}
				}
				groups.next();
			} while (!flag);
		}
	}

	/**
	 * Each group is added before its children are queued, so every group enters the result before
	 * its descendant groups; reversing puts descendants first. Non-group nodes are never expanded.
	 */
	public static final NodeList2 getGroupNodesInOrder(CollisionIndex index) {
		NodeList2 result = new NodeList2();
		boolean flag = SegmentLengths.needsInitialization();
		NodeList2 queue = new NodeList2(index.getChildren(index.getRoot()));
		while (!queue.isEmpty()) {
			Node2 node = (Node2) queue.pop();
			if (flag) {
				return result;
			}
			if (index.isGroupNode(node)) {
				result.add(node);
				queue.addAll(index.getChildren(node));
			}
			if (flag) {
				break;
			}
		}
		result.reverse();
		return result;
	}

	/**
	 * Stores an integer rank per node, computed by RankBuilder from root; the array is sized to
	 * the node count.
	 */
	private static NodeMap buildLayers(Graph graph, Node2 root) {
		NodeMap nodeLayer = Factory.nodeInts(new int[graph.nodeCount()]);
		RankBuilder.assignRanks(graph, new NodeList2(root), nodeLayer);
		return nodeLayer;
	}

	/**
	 * Keeps only the descendants that are not groups themselves, in descendant order.
	 */
	public static final NodeList2 getNonGroupDescendants(Node2 group, CollisionIndex index) {
		NodeList2 descendants = index.getDescendants(group);
		NodeList2 result = new NodeList2();
		boolean flag = SegmentLengths.needsInitialization();
		NodeIterator nodes = descendants.nodes();
		while (nodes.ok()) {
			Node2 node = nodes.node();
			if (!index.isGroupNode(node)) {
				result.add(node);
			}
			nodes.next();
			if (flag) {
				break;
			}
		}
		return result;
	}

	/**
	 * Visits the tree depth-first from root, recording parents before children, then maps graph
	 * nodes to the tree nodes that represent them. Because deeper nodes come later in visitOrder,
	 * their assignments overwrite those of their ancestors.
	 */
	private void assignRepresentatives(app.layout.Graph graph, Node2 root) {
		Guard stack = new Guard();
		boolean flag = SegmentLengths.isInitialized();
		NodeList2 visitOrder = new NodeList2();
		stack.pushFirst(root);
		l1: while (!stack.isEmpty()) {
			Node2 node = (Node2) stack.pop();
			visitOrder.addLast(node);
			NodeIterator successors = node.successors();
			while (successors.ok()) {
				stack.pushFirst(successors.node());
				successors.next();
				if (!flag) {
					continue l1;
				}
				if (!flag) {
					break;
				}
			}
			if (!flag) {
				break;
			}
		}
		// Every visited node needs a PortPair under this key; getSide, getFirst and getSecond are
		// read without a null check.
		Reader groupInfo = graph.getDataProvider(SeriesParallelChecker.decompositionKey);
		NodeIterator nodes = visitOrder.nodes();
		while (nodes.ok()) {
			Node2 node = nodes.node();
			PortPair info = (PortPair) groupInfo.get(node);
			// The root represents both of its own end nodes.
			if (node.equals(root)) {
				this.representatives.set(info.getFirst(), node);
				this.representatives.set(info.getSecond(), node);
			}
			l4: {
				// For side 1, the first and last children are compared: a node shared as the first
				// of one and the second of the other is represented by this node. Only the first
				// matching test assigns.
				if (info.getSide() == 1) {
					PortPair firstInfo = (PortPair) groupInfo.get(node.firstOutEdge().getTarget());
					PortPair lastInfo = (PortPair) groupInfo.get(node.lastOutEdge().getTarget());
					Node2 firstStart = firstInfo.getFirst();
					Node2 lastStart = lastInfo.getFirst();
					if (firstStart.equals(lastInfo.getSecond())) {
						this.representatives.set(firstStart, node);
						if (flag) {
							break l4;
						}
					}
					if (lastStart.equals(firstInfo.getSecond())) {
						this.representatives.set(lastStart, node);
					}
				}
			}
			nodes.next();
			if (!flag) {
				break;
			}
		}
	}

	/**
	 * Folds commonAncestor over the representatives of all nodes, starting from the first node's
	 * own representative. It stops early on reaching stopNode, since no higher ancestor exists.
	 */
	public Node2 findCommonAncestor(Node2 stopNode, NodeList2 nodes, NodeMap layers) {
		Node2 ancestor = (Node2) this.representatives.get(nodes.firstNode());
		boolean flag = SegmentLengths.isInitialized();
		NodeIterator cursor = nodes.nodes();
		Node2 result;
		while (cursor.ok()) {
			Node2 node = cursor.node();
			ancestor = this.commonAncestor(ancestor, (Node2) this.representatives.get(node), layers);
			result = ancestor;
			if (!flag) {
				return result;
			}
			if (result == stopNode) {
				return stopNode;
			}
			cursor.next();
			if (!flag) {
				break;
			}
		}
		result = ancestor;
		return result;
	}

	/**
	 * Classic two-pointer lowest common ancestor: the deeper node climbs its first in-edge until
	 * the layers match, then both climb together until they meet. Example: layers 3 and 1 make the
	 * first climb twice before the joint climb. Both nodes must lie in the same tree.
	 */
	private Node2 commonAncestor(Node2 first, Node2 second, NodeMap layers) {
		boolean flag = SegmentLengths.isInitialized();
		if (first == second) {
			return first;
		}
		Node2 left = first;
		Node2 right = second;
		while (true) {
			if (layers.getInt(left) < layers.getInt(right)) {
				right = right.firstInEdge().getSource();
				if (!flag) {
					break;
				}
				if (flag) {
					continue;
				}
			}
			while (layers.getInt(left) > layers.getInt(right)) {
				left = left.firstInEdge().getSource();
				if (!flag) {
					return left;
				}
				if (!flag) {
					break;
				}
			}
			break;
		}
		Node2 result;
		while (left != right) {
			left = left.firstInEdge().getSource();
			result = right.firstInEdge().getSource();
			if (!flag) {
				return result;
			}
			right = result;
			if (!flag) {
				break;
			}
		}
		result = left;
		return result;
	}

	/**
	 * Hides every group node in routeSink; markRoutesDirtyForced unhides them again.
	 */
	public void markRoutesDirty() {
		if (!this.sortedEdges.isEmpty()) {
			this.routeSink.hide(this.sortedEdges);
		}
	}

	public void markRoutesDirtyForced() {
		if (!this.sortedEdges.isEmpty()) {
			this.routeSink.unhide(this.sortedEdges, true);
		}
	}

	/**
	 * Wraps base in one PaddedRouter per group registered under ancestor, in list order, each link
	 * wrapping the previous one. base is returned unchanged when no group is registered.
	 */
	public RealizerFactory addBend(RealizerFactory base, Node2 ancestor) {
		boolean flag = SegmentLengths.needsInitialization();
		// Example: groups [g1, g2] give PaddedRouter(PaddedRouter(base, g1), g2), so the last
		// group listed forms the outermost wrapper.
		if (this.chainNodesByAncestor.get(ancestor) != null) {
			NodeList2 groups = (NodeList2) this.chainNodesByAncestor.get(ancestor);
			PaddedRouter link = null;
			NodeIterator cursor = groups.nodes();
			PaddedRouter result;
			while (cursor.ok()) {
				Node2 group = cursor.node();
				result = link;
				if (flag) {
					return result;
				}
				l2: {
					if (result == null) {
						link = new PaddedRouter(base, group);
						if (!flag) {
							break l2;
						}
					}
					link = new PaddedRouter(link, group);
				}
				cursor.next();
				if (flag) {
					break;
				}
			}
			result = link;
			return result;
		}
		return base;
	}

	/**
	 * Reinserts the crossing edges that prepareGraph removed; disableAutoRouting removes them
	 * again.
	 */
	public void enableAutoRouting() {
		this.routeSink.removeEdgesSafely(this.crossingEdges);
	}

	public void disableAutoRouting() {
		this.routeSink.removeEdgeList(this.crossingEdges);
	}

	/**
	 * Ids are assigned before the non-recursive bounds stage runs. The group nodes are handed over
	 * as the set whose node labels positionNode skips.
	 */
	public void routeEdges(app.layout.Graph graph, OrthogonalRouter baseRouter) {
		PortKeys boundsStage = new PortKeys(null);
		boundsStage.setEnabled(false);
		this.assignGroupIds(graph);
		// The group nodes are copied into a set for constant-time lookups in positionNode.
		HashSet groups = new HashSet<>(this.sortedEdges);
		boundsStage.setPositioner(new ObstacleAwareRouter(this, baseRouter, groups));
		boundsStage.apply(graph);
	}

	/**
	 * Grows the box to the node's minimum size while keeping its centre, and never shrinks it.
	 * Example: width 40 with minimum 60 moves x left by 10 and sets width 60.
	 */
	static final Rectangle2 adjustToMinimumSize(app.layout.Graph graph, Node2 node, double x, double y, double width, double height) {
		Rectangle2 bounds = new Rectangle2(x, y, width, height);
		Reader minimumSizes = graph.getDataProvider(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY);
		if (minimumSizes != null) {
			NodeSize minimumSize = (NodeSize) minimumSizes.get(node);
			if (minimumSize != null) {
				double minWidth = minimumSize.width;
				double minHeight = minimumSize.height;
				double newX = bounds.getX();
				double newY = bounds.getY();
				double newWidth = bounds.getWidth();
				double newHeight = bounds.getHeight();
				if (newWidth < minWidth) {
					newX -= 0.5 * (minWidth - newWidth);
					newWidth = minWidth;
				}
				if (newHeight < minHeight) {
					newY -= 0.5 * (minHeight - newHeight);
					newHeight = minHeight;
				}
				// The rectangle is rewritten only when a dimension actually grew.
				if (newWidth != bounds.getWidth() || newHeight != bounds.getHeight()) {
					bounds.setRect(newX, newY, newWidth, newHeight);
				}
			}
		}
		return bounds;
	}

	/**
	 * Gives every port node itself as node id and its group's id as parent id, so the grouping
	 * keys place it inside the group. dirty is then cleared so the next getLayoutGraph rebuilds
	 * the index.
	 */
	private void assignGroupIds(Graph graph) {
		boolean flag = SegmentLengths.isInitialized();
		if (this.sortedEdges != null && !this.sortedEdges.isEmpty()) {
			NodeMap nodeIds = (NodeMap) this.getNodeIdAssignment(graph).getMap();
			NodeMap parentIds = (NodeMap) this.getParentIdAssignment(graph).getMap();
			NodeIterator groups = this.sortedEdges.nodes();
			while (groups.ok()) {
				Node2 group = groups.node();
				NodeList2 portNodes = this.getGroupEdges(group);
				if (!flag) {
					return;
				}
				l2: {
					if (portNodes != null) {
						NodeIterator cursor = portNodes.nodes();
						do {
							if (!cursor.ok()) {
								break;
							}
							Node2 portNode = cursor.node();
							nodeIds.set(portNode, portNode);
							parentIds.set(portNode, this.getNodeIdAssignment(graph).get(group));
							cursor.next();
							if (!flag) {
								break l2;
							}
						} while (flag);
					}
					groups.next();
				}
				if (!flag) {
					break;
				}
			}
			this.dirty = false;
			return;
		}
	}

	/**
	 * Unhides nodes before disposing the index, so the graph gets back every node that routeSink
	 * hid.
	 */
	public void dispose() {
		this.routeSink.unhideAll();
		this.layoutGraph.dispose();
		this.layoutGraph = null;
		if (this.nodeIdAssignment != null) {
			this.nodeIdAssignment.clear();
		}
		if (this.parentIdAssignment != null) {
			this.parentIdAssignment.clear();
		}
		this.sortedEdges.clear();
		this.temporaryNodes.clear();
		this.temporaryEdges.clear();
		this.crossingEdges.clear();
	}

	/**
	 * Registers sourceCluster as a grouped node whose parent depends on the new edge's source.
	 * That parent is derived from the group of an entry node, the group's parent for an exit node,
	 * or the recorded parent of any other node. Does nothing when the router's context graph is
	 * not grouped.
	 */
	public void addEdge(Node2 sourceCluster, Edge newEdge) {
		boolean flag = SegmentLengths.needsInitialization();
		app.layout.Graph layout = this.router.getContext();
		if (!CollisionIndex.isGrouped(layout)) {
			return;
		}
		Node2 source = newEdge.getSource();
		Node2 targetCluster;
		l1: {
			if (this.isSelfLoop(source)) {
				targetCluster = (Node2) this.groupByPortNode.get(source);
				if (!flag) {
					break l1;
				}
			}
			if (this.isMirrored(source)) {
				targetCluster = (Node2) this.parentByNode.get((Node2) this.groupByPortNode.get(source));
				if (flag) {
					targetCluster = (Node2) this.parentByNode.get(source);
				}
			} else {
				targetCluster = (Node2) this.parentByNode.get(source);
			}
		}
		PortAssignment idAssignment = this.getNodeIdAssignment(layout);
		PortAssignment parentAssignment = this.getParentIdAssignment(layout);
		NodeMap nodeIds = (NodeMap) idAssignment.getMap();
		NodeMap parentIds = (NodeMap) parentAssignment.getMap();
		// The parent id is written only when a parent was found; the value stored in parentByNode
		// is that parent's id.
		nodeIds.set(sourceCluster, sourceCluster);
		if (targetCluster != null) {
			parentIds.set(sourceCluster, idAssignment.get(targetCluster));
			this.parentByNode.set(sourceCluster, idAssignment.get(targetCluster));
		}
		// The grouping ids changed, so the index has to be rebuilt on the next getLayoutGraph
		// call.
		this.dirty = false;
	}

	/**
	 * Created lazily for the first graph passed in; later calls return the same assignment
	 * whatever graph they pass.
	 */
	PortAssignment getNodeIdAssignment(Graph graph) {
		if (this.nodeIdAssignment == null) {
			this.nodeIdAssignment = PortAssignment.forGraph(graph, GroupingDataKeys.NODE_ID_KEY);
		}
		return this.nodeIdAssignment;
	}

	PortAssignment getParentIdAssignment(Graph graph) {
		if (this.parentIdAssignment == null) {
			this.parentIdAssignment = PortAssignment.forGraph(graph, GroupingDataKeys.PARENT_NODE_ID_KEY);
		}
		return this.parentIdAssignment;
	}

	/**
	 * Orders edges by their original edges: different sources compare by node index, and edges
	 * from one source use that source's router comparator.
	 */
	private static class EdgeOrderComparator implements Comparator<Object> {
		private final Map<Object, Object> orderByNode;
		private final OrthogonalEdgeRouter2 owner;

		public EdgeOrderComparator(OrthogonalEdgeRouter2 owner, Map<Object, Object> orderByNode) {
			this.owner = owner;
			this.orderByNode = orderByNode;
		}

		@Override
		public int compare(Object object1, Object object2) {
			Edge edge1 = this.owner.getOriginalEdge((Edge) object1);
			Edge edge2 = this.owner.getOriginalEdge((Edge) object2);
			Node2 n1 = edge1.getSource();
			Node2 n2 = edge2.getSource();
			if (n1 != n2) {
				return Sorting.compareInts(n1.index(), n2.index());
			}
			// orderByNode must hold a comparator for every source that can reach this point.
			return ((Comparator) this.orderByNode.get(n1)).compare(edge1, edge2);
		}
	}

	/**
	 * Bounds stage positioner for groups: it takes the box of a group's non-port children, adds
	 * label boxes where the router asks for them, then adds the group's insets and applies its
	 * minimum size.
	 */
	private static final class ObstacleAwareRouter extends FeatureFlags {
		private final OrthogonalRouter router;
		private final HashSet excludedNodes;
		private final OrthogonalEdgeRouter2 owner;

		public ObstacleAwareRouter(OrthogonalEdgeRouter2 owner, OrthogonalRouter router, HashSet excludedNodes) {
			super(null, (NodeSpacing) null);
			this.owner = owner;
			this.router = router;
			this.excludedNodes = excludedNodes;
		}

		@Override
		public Rectangle2 positionNode(app.layout.Graph graph, Node2 group, NodeList2 nodes) {
			boolean flag = SegmentLengths.needsInitialization();
			Rectangle2 bounds = this.getOuterBounds(graph, group, nodes);
			boolean check;
			l1: {
				// Node labels are added only for node-side routing, and labels of group nodes are
				// skipped.
				if (this.router.isNodeSideRouting()) {
					Reader nodeLabels = graph.getDataProvider(PathKind.nodeLabelLayoutKey);
					if (nodeLabels != null) {
						NodeIterator cursor = graph.nodes();
						l2: while (true) {
							int state = cursor.ok() ? 1 : 0;
							l3: while (state != 0) {
								Node2 node = cursor.node();
								check = this.excludedNodes.contains(node);
								if (flag) {
									break l1;
								}
								if (!check) {
									ContextConfig[] labels = (ContextConfig[]) nodeLabels.get(node);
									if (labels != null) {
										int i = 0;
										do {
											if (i >= labels.length) {
												break;
											}
											ContextConfig label = labels[i];
											double width = label.getBox().getWidth();
											// Only labels with positive width and height add to
											// the bounds.
											state = width < 0.0 ? -1 : width == 0.0 ? 0 : 1;
											if (flag) {
												continue l3;
											}
											if (state > 0 && !(label.getBox().getHeight() <= 0.0)) {
												Rect labelBounds = label.getBox().getBounds();
												bounds.includePoint(labelBounds.getX(), labelBounds.getY());
												bounds.includePoint(labelBounds.getX() + labelBounds.getWidth(), labelBounds.getY() + labelBounds.getHeight());
											}
											i++;
										} while (!flag);
									}
								}
								cursor.next();
								if (flag) {
									break;
								}
								continue l2;
							}
							break;
						}
					}
				}
				// Edge labels are added only for a compact router.
				check = this.router.isCompact();
			}
			if (check) {
				Reader labelsByEdge = graph.getDataProvider(PathKind.edgeLabelLayoutKey);
				if (labelsByEdge != null) {
					EdgeIterator edges = graph.edges();
					l5: while (true) {
						int state = edges.ok() ? 1 : 0;
						l6: while (state != 0) {
							ContextConfig[] labels = (ContextConfig[]) labelsByEdge.get(edges.edge());
							if (labels != null) {
								int i = 0;
								do {
									if (i >= labels.length) {
										break;
									}
									ContextConfig label = labels[i];
									double width = label.getBox().getWidth();
									state = width < 0.0 ? -1 : width == 0.0 ? 0 : 1;
									if (flag) {
										continue l6;
									}
									l8: {
										if (state > 0 && !(label.getBox().getHeight() <= 0.0)) {
											Rect labelBounds = label.getBox().getBounds();
											double halfFootprintWidth = labelBounds.getWidth() * 0.5;
											double halfFootprintHeight = labelBounds.getHeight() * 0.5;
											double centerX = labelBounds.getX() + halfFootprintWidth;
											double centerY = labelBounds.getY() + halfFootprintHeight;
											// A label box is mapped into the layout's orientation
											// before it is added; each direction applies its own
											// swap or sign change to the centre, with mirroring
											// handled by its own switch. Example: for
											// LEFT_TO_RIGHT without mirroring, centre (10, 4) with
											// half sizes (3, 1) adds (-5, 7) and (-3, 13).
											if (this.isMirrored(graph)) {
												l9: {
													l10: {
														l11: {
															switch (Direction.fromValue(this.getDirection(graph))) {
																case TOP_TO_BOTTOM:
																	bounds.includePoint(-centerX - halfFootprintWidth, centerY - halfFootprintHeight);
																	bounds.includePoint(-centerX + halfFootprintWidth, centerY + halfFootprintHeight);
																	if (flag) {
																		break;
																	}
																	break l9;
																case BOTTOM_TO_TOP:
																	break;
																case LEFT_TO_RIGHT:
																	break l11;
																case RIGHT_TO_LEFT:
																	break l10;
																default:
																	break l9;
															}
															bounds.includePoint(centerX - halfFootprintWidth, -centerY - halfFootprintHeight);
															bounds.includePoint(centerX + halfFootprintWidth, -centerY + halfFootprintHeight);
															if (!flag) {
																break l9;
															}
														}
														bounds.includePoint(centerY - halfFootprintHeight, centerX - halfFootprintWidth);
														bounds.includePoint(centerY + halfFootprintHeight, centerX + halfFootprintWidth);
														if (!flag) {
															break l9;
														}
													}
													bounds.includePoint(-centerY - halfFootprintHeight, -centerX - halfFootprintWidth);
													bounds.includePoint(-centerY + halfFootprintHeight, -centerX + halfFootprintWidth);
												}
												if (!flag) {
													break l8;
												}
											}
											l13: {
												l14: {
													switch (Direction.fromValue(this.getDirection(graph))) {
														case TOP_TO_BOTTOM:
															bounds.includePoint(centerX - halfFootprintWidth, centerY - halfFootprintHeight);
															bounds.includePoint(centerX + halfFootprintWidth, centerY + halfFootprintHeight);
															if (flag) {
																break;
															}
															break l8;
														case BOTTOM_TO_TOP:
															break;
														case LEFT_TO_RIGHT:
															break l14;
														case RIGHT_TO_LEFT:
															break l13;
														default:
															break l8;
													}
													bounds.includePoint(-centerX - halfFootprintWidth, -centerY - halfFootprintHeight);
													bounds.includePoint(-centerX + halfFootprintWidth, -centerY + halfFootprintHeight);
													if (!flag) {
														break l8;
													}
												}
												bounds.includePoint(-centerY - halfFootprintHeight, centerX - halfFootprintWidth);
												bounds.includePoint(-centerY + halfFootprintHeight, centerX + halfFootprintWidth);
												if (!flag) {
													break l8;
												}
											}
											bounds.includePoint(centerY - halfFootprintHeight, -centerX - halfFootprintWidth);
											bounds.includePoint(centerY + halfFootprintHeight, -centerX + halfFootprintWidth);
										}
									}
									i++;
								} while (!flag);
							}
							edges.next();
							if (flag) {
								break;
							}
							continue l5;
						}
						break;
					}
				}
			}
			// Insets come before the minimum size, so the minimum applies to the padded box.
			Rectangle2 rect = this.enlargeBounds(graph, group, nodes, bounds);
			return OrthogonalEdgeRouter2.adjustToMinimumSize(graph, group, rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
		}

		/**
		 * Grows the box by the group's insets, the same insets that PaddedRouter gave the group's
		 * region.
		 */
		final Rectangle2 enlargeBounds(app.layout.Graph graph, Node2 group, NodeList2 nodes, Rectangle2 bounds) {
			// Example: insets left 5 and right 5 move x left by 5 and add 10 to the width.
			NodeSpacing insets = PaddedRouter.getInsets(graph, group);
			bounds.setRect(bounds.getX() - insets.left, bounds.getY() - insets.top,
					bounds.getWidth() + insets.left + insets.right, bounds.getHeight() + insets.top + insets.bottom);
			return bounds;
		}

		/**
		 * Bounds of the group's children that are not its port nodes, plus the edges running
		 * between two such children. Relies on the group having port nodes from prepareGraph,
		 * since getGroupEdges returns null otherwise.
		 */
		final Rectangle2 getOuterBounds(app.layout.Graph graph, Node2 group, NodeList2 children) {
			HashSet portNodes = new HashSet<>(this.owner.getGroupEdges(group));
			NodeList2 otherNodes = new NodeList2();
			HashSet<Object> inner = new HashSet<>();
			boolean flag = SegmentLengths.isInitialized();
			NodeIterator cursor = children.nodes();
			while (cursor.ok()) {
				Node2 node = cursor.node();
				if (!portNodes.contains(node)) {
					otherNodes.add(node);
					inner.add(node);
				}
				cursor.next();
				if (!flag) {
					break;
				}
			}
			ElementSet otherEdges = new ElementSet();
			EdgeIterator edges = graph.edges();
			while (edges.ok()) {
				Edge edge = edges.edge();
				if (inner.contains(edge.getSource()) && inner.contains(edge.getTarget())) {
					otherEdges.add(edge);
				}
				edges.next();
				if (!flag) {
					break;
				}
			}
			return GraphUtils.collectBounds(graph, otherNodes.nodes(), otherEdges.edges(), false);
		}

		/**
		 * Reads the graph-level StackLayout and reports whether its flag is set for the current
		 * orientation; false without a provider.
		 */
		final boolean isMirrored(Graph graph) {
			Reader styles = graph.getDataProvider(OrthogonalEdgeRouter2.ROUTING_STYLE_KEY);
			if (styles != null) {
				StackLayout style = (StackLayout) styles.get(graph);
				return style.isFlagSetFor(style.getOrientation());
			}
			return false;
		}

		/**
		 * Orientation value of the graph-level StackLayout, or TOP_TO_BOTTOM when no provider is
		 * registered.
		 */
		final byte getDirection(Graph graph) {
			Reader styles = graph.getDataProvider(OrthogonalEdgeRouter2.ROUTING_STYLE_KEY);
			if (styles != null) {
				return (byte) ((StackLayout) styles.get(graph)).getOrientation().getValue();
			}
			return (byte) Direction.TOP_TO_BOTTOM.getValue();
		}
	}

	/**
	 * Answers with the original out-edge comparator when one exists for the key, otherwise with
	 * the comparator prepareGraph stored for an entry node.
	 */
	private static final class SourcePortLookup extends DefaultReader {
		private final HashMap comparators;
		private final OrthogonalEdgeRouter2 owner;

		public SourcePortLookup(OrthogonalEdgeRouter2 owner, HashMap comparators) {
			this.owner = owner;
			this.comparators = comparators;
		}

		@Override
		public Object get(Object key) {
			if (this.owner.edgeOrders.get(key) != null) {
				return this.owner.edgeOrders.get(key);
			}
			return this.comparators.get(key);
		}
	}

	/**
	 * Answers with the original labels for edges that have them, otherwise with the labels split
	 * onto segments in prepareGraph.
	 */
	private static final class TargetPortLookup extends DefaultReader {
		private final EdgeMap splitLabels;
		private final OrthogonalEdgeRouter2 owner;

		public TargetPortLookup(OrthogonalEdgeRouter2 owner, EdgeMap splitLabels) {
			this.owner = owner;
			this.splitLabels = splitLabels;
		}

		@Override
		public Object get(Object key) {
			if (this.owner.edgeLabels.get(key) != null) {
				return this.owner.edgeLabels.get(key);
			}
			return this.splitLabels.get(key);
		}
	}

}
