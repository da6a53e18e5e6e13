package app.bus.routing;

import app.graph2.Boundable;
import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.LineSegment;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Sorter;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.ChainLink;
import app.layout.EdgeLabel2;
import app.layout.GraphUtils;
import app.layout.LayoutAlgorithm;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.layout.PolylineSimplifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 *  A layout stage that routes edges as buses.
 */
public class BusRouter extends ChainLink {
	
	/**
	 *  Debugging flag.
	 */
	private static final boolean DEBUG = false;
	/**
	 *  Key for the edge descriptors.
	 */
	@Nonnull
	public static final Key<EdgeData> EdgeDescriptorKey = new Key<EdgeData>(EdgeData.class, BusRouter.class, "BusRouter", "EdgeDescriptorDpKey");
	/**
	 *  Default key for the edge selection.
	 */
	@Nonnull
	public static final Key<Boolean> DefaultAffectedEdgesKey = new Key<Boolean>(Boolean.class, BusRouter.class, "BusRouter", "DefaultAffectedEdgesDpKey");
	/**
	 *  Edges that are to be handled by the simple edge routing.
	 */
	@Nonnull
	private static final Key<Boolean> SimpleRoutingEdgeKey = new Key<Boolean>(Boolean.class, BusRouter.class, "BusRouter", "SimpleRoutingEdgeDpKey");
	/**
	 *  Side flags, in the order of the sides of a node.
	 */
	private static final int[] backboneFlags = {Compass.NORTH.getValue(), Compass.EAST.getValue(), Compass.SOUTH.getValue(), Compass.WEST.getValue()};
	/**
	 *  The flags of every side (the flag of Compass.ANY is 0).
	 */
	private static final int allSideFlags = Compass.NORTH.getValue() | Compass.EAST.getValue() | Compass.SOUTH.getValue() | Compass.WEST.getValue();
	/**
	 *  The bus line selector.
	 */
	private final LabelPlacer backboneSelector;
	/**
	 *  Settings to handle the layout of the calculated bus lines.
	 */
	private final OrthogonalRouterLayouter settings;
	/**
	 *  The bus line router.
	 */
	private final LayoutAlgorithm router;
	/**
	 *  Settings to handle the bus line connections.
	 */
	private final LayoutOptions busConnector;
	/**
	 *  The single edge routes generator.
	 */
	final CandidateGenerator routingContext;
	/**
	 *  Whether the polylines are simplified after routing.
	 */
	private boolean enabled;
	/**
	 *  The affected edges for this layouter.
	 */
	private byte scope;
	/**
	 *  The key to identify edges to be routed.
	 */
	private Object edgeSelectionKey;
	private int routingPass = 0;
	/**
	 *  Whether an additional spacing is used for fixed edges.
	 */
	private boolean efbEnabled;
	/**
	 *  Whether an invalid port causes an exception.
	 */
	private boolean reportAllErrors;
	
	public BusRouter() {
		super((Layouter) null);
		this.enabled = true;
		this.scope = (byte) RoutingScope.ROUTE_ALL_EDGES.getValue();
		this.edgeSelectionKey = DefaultAffectedEdgesKey;
		this.settings = createSettings();
		this.router = new EdgeRoutingStage(new OrthogonalEdgeRouter(new OrthogonalEdgeLayouter(this.settings)));
		// The selector's minimum segment length is copied into the connector here and again
		// whenever it changes, so both stay equal.
		this.backboneSelector = new NodeGeometryAdapter(this, 100.0, 2);
		this.busConnector = new LayoutOptions(this.router);
		this.busConnector.setMaxLength(150.0);
		this.busConnector.setConnectionCount(3);
		this.busConnector.setMinSegmentLength(this.backboneSelector.getMinSpan());
		this.routingContext = new CandidateGenerator(this);
		this.efbEnabled = true;
		this.reportAllErrors = false;
	}
	
	OrthogonalRouterLayouter createSettings() {
		OrthogonalRouterLayouter settings = new EdgeOrientationFixer();
		// Rig modification stays off by default and is switched on only during applyRouting.
		settings.setProperty("AllowRigModification", false);
		settings.setProperty("UseEdgeRouterAsFallback", true);
		settings.setRouteStrategy(RouteStrategy.BALANCED);
		settings.setDebug(false);
		settings.setCrossingSpacing(10);
		settings.setMinSpacing(5);
		settings.setCrossingDebug(false);
		settings.setCenterEnabled(false);
		settings.setCrossingCost(1d);
		settings.setCrossingEnabled(false);
		settings.setPortOptimization(0, 0);
		settings.setSpacing(10);
		return settings;
	}
	
	/**
	 *  Collects the fixed edges whose routes could be replaced by an
	 *  alternative path. Fixed edges that cannot be replaced are added to
	 *  <code>interactedNodes</code>.
	 *  
	 *  @param graph the graph whose edges to parse.
	 *  @param interactedNodes the group for the fixed edges that keep their route.
	 *  @param orientations the original point lists of the replaced edges.
	 *  @return the edges whose routes were replaced.
	 */
	private ElementSet collectRoutableEdges(app.layout.Graph graph, NodeGroup interactedNodes, EdgeMap orientations) {
		ElementSet edges = new ElementSet();
		String points = RoutingScope.marker();
		Reader descriptors = graph.getReader(EdgeDescriptorKey);
		try {
			if (descriptors == null) {
				return edges;
			}
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
		Reader selection = graph.getReader(getEdgeSelectionKey());
		EdgeIterator iterator = graph.edges();
		while (iterator.ok()) {
			Edge e = iterator.edge();
			EdgeData descriptor = (EdgeData) descriptors.get(e);
			if (descriptor != null && descriptor.isFixed() && isEdgeSelected(e, selection)) {
				Guard pointList = graph.getRouteChain(e);
				// Only fixed edges with a non-orthogonal path are considered; those with an
				// orthogonal alternative path get it temporarily and their original point list is
				// kept in orientations.
				if (!BusRouterSupport.isOrthogonal(pointList)) {
					if (BusRouterSupport.allBendsAligned(e, graph)) {
						Guard alternateEdgePoints = BusRouterSupport.routeBusPoints(e, graph);
						if (alternateEdgePoints != null && BusRouterSupport.isOrthogonal(alternateEdgePoints)) {
							orientations.set(e, pointList);
							graph.setRoute(e, alternateEdgePoints);
							edges.add(e);
							if (points == null) {
								interactedNodes.hide(e);
							}
						} else {
							interactedNodes.hide(e);
						}
						if (points == null) {
							interactedNodes.hide(e);
						}
					} else {
						interactedNodes.hide(e);
					}
				}
			}
			iterator.next();
			if (points == null) {
				break;
			}
		}
		return edges;
	}
	
	/**
	 *  Checks whether the edge <code>e</code> is selected for bus routing.
	 *  
	 *  @param e the edge whose inclusion state to query.
	 *  @param selection a map that indicates which edges are selected.
	 *  @return <code>true</code> if all edges are routed or the edge is selected.
	 */
	boolean isEdgeSelected(Edge e, Reader selection) {
		try {
			return this.scope == (byte) RoutingScope.ROUTE_ALL_EDGES.getValue() ? true
					: selection != null && selection.getBool(e);
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
	}
	
	@Override
	public void layout(@Nonnull
	app.layout.Graph graph) {
		this.propagate(graph);
		String points = RoutingScope.marker();
		EdgeRouter orientationRemover = null;
		Reader descriptors = graph.getReader(EdgeDescriptorKey);
		if (descriptors != null) {
			orientationRemover = new EdgeRouter(this);
			orientationRemover.addCandidates(graph, descriptors);
		}
		/*
		 *  Collect all edges that must be processed.
		 */
		NodeGroup interactedNodes = new NodeGroup(graph);
		EdgeMap orientations = Factory.createSourceProperty();
		ElementSet edges = this.collectRoutableEdges(graph, interactedNodes, orientations);
		// Groups holding both fixed and free edges are split by the intersections of their fixed
		// edges before routing.
		BusRouterSupport.Bus[] interactedGroups = filterGroups(this.selectEdges(graph), descriptors);
		NodeGroup interactedScope = new NodeGroup(graph);
		ElementSet routableEdges = new ElementSet();
		int i = 0;
		while (true) {
			if (i < interactedGroups.length) {
				routableEdges.addFromCursor(interactedGroups[i].getFreeEdges());
				i++;
				if (points != null) {
					continue;
				}
				break;
			}
			// The free edges of all groups form the shared scope used while routing each group.
			interactedScope.removeEdgeList(routableEdges);
			routableEdges = new ElementSet();
			break;
		}
		EdgeIterator iterator = null;
		for (int j = 0; j < interactedGroups.length; j++) {
			BusRouterSupport.Bus interactedNodeGroup = interactedGroups[j];
			groupBlock: {
				EdgeIterator freeEdges = interactedNodeGroup.getFreeEdges();
				if (points == null) {
					iterator = freeEdges;
					break;
				}
				if (freeEdges.size() == 0) {
					break groupBlock;
				}
				// A group with a single edge is routed by the simple router rather than as a bus.
				if (interactedNodeGroup.getEdges().size() == 1) {
					if (interactedNodeGroup.getFreeEdges().size() != 1) {
						break groupBlock;
					}
					routableEdges.add(interactedNodeGroup.getEdges().edge());
					if (points != null) {
						break groupBlock;
					}
				}
				// A group with only one node gets its free edges routed by the simple router.
				if (interactedNodeGroup.getNodes().size() == 1) {
					/*
					 *  There is only one node to route the edges to.
					 */
					if (interactedNodeGroup.getFreeEdges().size() <= 0) {
						break groupBlock;
					}
					routableEdges.addFromCursor(interactedNodeGroup.getFreeEdges());
					if (points != null) {
						break groupBlock;
					}
				}
				this.routingContext.addGroupRoutes(interactedNodeGroup);
				this.routeGroup(interactedNodeGroup, interactedScope);
			}
			if (points == null) {
				break;
			}
		}
		if (iterator == null) {
			this.applyRouting(graph, routableEdges, interactedScope);
			interactedScope.unhideAll();
			simplifyPolylines(graph);
			iterator = edges.edges();
		}
		/*
		 *  Restore the original point lists of the replaced edges.
		 */
		while (iterator.ok()) {
			Edge e = iterator.edge();
			Guard pointList = (Guard) orientations.get(e);
			graph.setRoute(e, pointList);
			iterator.next();
			if (points == null) {
				break;
			}
		}
		interactedNodes.unhideAll();
		if (orientationRemover != null) {
			orientationRemover.dispose(graph);
			// The edge descriptor reader is registered again after the tracker restores the graph.
			graph.addReader(EdgeDescriptorKey, descriptors);
		}
		// The pass counter is reset at the end of each run.
		routingPass = 0;
	}
	
	/**
	 *  Splits the groups that contain both fixed and free edges.
	 *  
	 *  @param groups the raw set of groups to split.
	 *  @param selection the edge descriptors.
	 *  @return the split groups, or <code>groups</code> if none was split.
	 */
	private static BusRouterSupport.Bus[] filterGroups(BusRouterSupport.Bus[] groups, Reader selection) {
		String points = RoutingScope.marker();
		try {
			if (selection == null) {
				return groups;
			}
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
		List nodeGroups = new ArrayList();
		boolean modified = false;
		int size;
		int i = 0;
		while (true) {
			if (i < groups.length) {
				BusRouterSupport.Bus workingGroup = groups[i];
				size = workingGroup.fixedEdges.size();
				if (points == null) {
					break;
				}
				if (size <= 0 || workingGroup.freeEdges.size() <= 0) {
					nodeGroups.add(workingGroup);
				} else {
					nodeGroups.addAll(expandGroup(workingGroup, selection));
					modified = true;
					if (points == null) {
						nodeGroups.add(workingGroup);
					}
				}
				i++;
				if (points != null) {
					continue;
				}
			}
			size = modified ? 1 : 0;
			break;
		}
		try {
			if (size != 0) {
				return (BusRouterSupport.Bus[]) nodeGroups.toArray(new BusRouterSupport.Bus[nodeGroups.size()]);
			}
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
		return groups;
	}
	
	/**
	 *  Splits the group by the connected components of the intersection
	 *  graph of its fixed edges.
	 *  
	 *  @param group the group to split.
	 *  @param selection the edge descriptors.
	 *  @return the split groups.
	 */
	private static List<Object> expandGroup(BusRouterSupport.Bus group, Reader selection) {
		Guard sortedSegments = new Guard();
		String points = RoutingScope.marker();
		app.graph2.Graph splittingGraph = new app.graph2.Graph();
		NodeMap edgeAssociation = splittingGraph.createNodeMap();
		app.layout.Graph graph = group.getGraph();
		/*
		 *  Add the segments for all the edges.
		 */
		EdgeIterator iterator = group.getFixedEdges();
		while (iterator.ok()) {
			Edge e = iterator.edge();
			Node2 edge = splittingGraph.createNode();
			edgeAssociation.set(edge, e);
			Point[] pointList = BusRouterSupport.snapPoints(GraphUtils.computePath(graph.getPointList(e), graph.getNodeBounds(e.source()), graph.getNodeBounds(e.target()), 0d).toArray());
			if (points == null) {
				break;
			}
			for (int i = 1; i < pointList.length; i++) {
				LineSegment segment = new LineSegment(pointList[i - 1], pointList[i]);
				sortedSegments.add(new SegmentEntry(segment, edge));
				if (points == null) {
					break;
				}
			}
			iterator.next();
			if (points == null) {
				break;
			}
		}
		/*
		 *  Connect the nodes of intersecting segments.
		 */
		Sorter.findIntersections(sortedSegments, new EdgeChangeListener(splittingGraph));
		// The intersection graph has one node per fixed edge, connected when any two of their
		// segments cross.
		List newGroups = new ArrayList();
		NodeList2[] components = Connectivity.partition(splittingGraph);
		componentsBlock: {
			// With one component there is nothing to split and the group is returned unchanged.
			if (components.length > 1) {
				int i = 0;
				componentsLoop: while (i < components.length) {
					NodeList2 component = components[i];
					if (points == null) {
						return newGroups;
					}
					// The first component keeps the id of the original group; the others use their
					// first node as id.
					Object orientation = i != 0
							? component.firstNode()
							: group.getId();
					/*
					 *  Generate the group for the current component.
					 */
					BusRouterSupport.Bus componentContainer = new BusRouterSupport.Bus(graph, orientation);
					newGroups.add(componentContainer);
					NodeIterator nodes = component.nodes();
					while (nodes.ok()) {
						Edge e = (Edge) edgeAssociation.get(nodes.node());
						EdgeData descriptor = (EdgeData) selection.get(e);
						EdgeData edgeDescriptor = new EdgeData(orientation, descriptor.isFixed(), descriptor.getSourceId(), descriptor.getTargetId());
						componentContainer.addEdge(e, edgeDescriptor);
						nodes.next();
						if (points == null) {
							break componentsLoop;
						}
					}
					/*
					 *  The free edges go to the first group.
					 */
					if (i == 0) {
						EdgeIterator edgeIt = group.getFreeEdges();
						while (edgeIt.ok()) {
							Edge e = edgeIt.edge();
							EdgeData descriptor = (EdgeData) selection.get(e);
							componentContainer.addEdge(e, descriptor);
							edgeIt.next();
							if (points == null) {
								break componentsLoop;
							}
						}
					}
					i++;
				}
				if (points != null) {
					break componentsBlock;
				}
			}
			newGroups.add(group);
		}
		splittingGraph.disposeNodeMap(edgeAssociation);
		return newGroups;
	}
	
	/**
	 *  Creates the bus lines for the specified group.
	 *  
	 *  @param group the group to route.
	 *  @param interactedScope the group of edges shared by all groups.
	 */
	private void routeGroup(BusRouterSupport.Bus group, NodeGroup interactedScope) {
		String points = RoutingScope.marker();
		app.layout.Graph graph = group.getGraph();
		boolean usePortOverride;
		try {
			usePortOverride = group.fixedEdges.size() > 0;
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
		List[] anchors = new List[0];
		if (usePortOverride) {
			// Extra spacing for fixed edges is half the minimum spacing but at least 2.5; with the
			// EFB setting off it is 0.
			double verticalSpacing = this.efbEnabled 
					? Math.max(0.5 * getMinSpacing(), 2.5)
					: 0;
			double anchorSpacing = verticalSpacing + this.getCrossingSpacing();
			List crossings = new ArrayList();
			boolean collected = true;
			EdgeIterator iterator = group.getFixedEdges();
			while (iterator.ok()) {
				Edge e = iterator.edge();
				// Fixed edge paths are computed with the enlarged spacing so that the partition
				// below keeps backbones away from them.
				crossings.add(GraphUtils.computePath(graph.getPointList(e), graph.getNodeBounds(e.source()), graph.getNodeBounds(e.target()), anchorSpacing).toArray());
				iterator.next();
				if (points == null) {
					collected = false;
					break;
				}
			}
			if (collected) {
				anchors = BusRouterSupport.buildSweepLists(crossings, verticalSpacing);
			}
			// When partitioning leaves both anchor lists empty the fixed edges are dropped and the
			// group is routed like a plain group.
			if (anchors[0].isEmpty() && anchors[1].isEmpty()) {
				group.releaseFixedEdges();
				usePortOverride = false;
				anchors = new List[0];
			}
		}
		Collection groupObstacles = new Guard();
		List candidates;
		routeBlock: {
			hideBlock: {
				selectBlock: {
					if (usePortOverride) {
						candidates = this.backboneSelector.collectCandidates(graph, anchors);
						/*
						 *  Add the segments of the fixed edges to the obstacles.
						 */
						EdgeIterator iterator = group.getFixedEdges();
						while (iterator.ok()) {
							Point[] pointList = BusRouterSupport.snapPoints(graph.getRoute(iterator.edge()).toArray());
							if (points == null) {
								break routeBlock;
							}
							for (int j = 1; j < pointList.length; ++j) {
								groupObstacles.add(new LineSegment(pointList[j - 1], pointList[j]));
								if (points == null) {
									break;
								}
							}
							iterator.next();
							if (points == null) {
								break;
							}
						}
						/*
						 *  Add the backbone segments to the obstacles.
						 */
						Iterator candidateIte = candidates.iterator();
						while (candidateIte.hasNext()) {
							Guide busBounds = ((NodePortLayout) candidateIte.next()).getAnchor();
							groupObstacles.add(new LineSegment(new Point(busBounds.getStartX(), busBounds.getStartY()), new Point(busBounds.getEndX(), busBounds.getEndY())));
							if (points == null) {
								break hideBlock;
							}
						}
						if (points != null) {
							break selectBlock;
						}
					}
					candidates = this.backboneSelector.placeLabels(graph, group.getNodes());
				}
				interactedScope.removeEdgeList(new ElementSet(group.getFixedEdges()));
			}
		}
		NodeList2 busLine;
		if (usePortOverride) {
			int defaultMargin = this.busConnector.getConnectionCount();
			// With fixed edges present the connector runs with a connection count of 1, and the
			// configured count is restored right after.
			this.busConnector.setConnectionCount(1);
			busLine = this.busConnector.connect(group, candidates);
			this.busConnector.setConnectionCount(defaultMargin);
			if (points == null) {
				busLine = this.busConnector.connect(group, candidates);
			}
		} else {
			busLine = this.busConnector.connect(group, candidates);
		}
		/*
		 *  Collect the edges of the bus nodes.
		 */
		ElementSet edgeOccupation = new ElementSet();
		NodeIterator backBones = busLine.nodes();
		while (backBones.ok()) {
			Edge current = backBones.node().firstOutEdge();
			while (current != null) {
				edgeOccupation.add(current);
				current = current.nextOutEdge();
				if (points == null) {
					break;
				}
			}
			backBones.next();
			if (points == null) {
				break;
			}
		}
		for (EdgeIterator shown = group.getEdges(); shown.ok(); shown.next()) interactedScope.unhide(shown.edge());
		// The segments of fixed edges and chosen backbones serve as obstacles when checking the
		// connections of the group's edges.
		ElementSet acceptableEdges = PortValidator.findInvalidEdges(group, edgeOccupation, groupObstacles);
		Iterator backboneCandidate1 = candidates.iterator();
		while (backboneCandidate1.hasNext()) {
			// The temporary backbone nodes and bus nodes are removed from the graph before any
			// fallback routing runs.
			graph.removeNode(((NodePortLayout) backboneCandidate1.next()).getShape());
			if (points == null) {
				break;
			}
		}
		NodeIterator busNodes = busLine.nodes();
		while (busNodes.ok()) {
			graph.removeNode(busNodes.node());
			busNodes.next();
			if (points == null) {
				return;
			}
		}
		// Edges that failed port validation are rerouted with the simple router; with
		// ReportAllErrors on this is followed by an exception.
		if (acceptableEdges.isEmpty()) {
			return;
		}
		this.applyGroupRouting(group, acceptableEdges);
		if (!this.reportAllErrors) {
			return;
		}
		try {
			throw new IllegalStateException("Invalid port for edge " + acceptableEdges.firstEdge());
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
	}
	
	/**
	 *  Routes the specified edges with the simple edge router.
	 *  
	 *  @param graph the graph to reroute.
	 *  @param affectedEdges the edges to be routed.
	 *  @param interactedNodes the group the edges are added to.
	 */
	private void applyRouting(app.layout.Graph graph, ElementSet affectedEdges, NodeGroup interactedNodes) {
		try {
			if (affectedEdges.isEmpty()) {
				return;
			}
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
		for (EdgeIterator shown = affectedEdges.edges(); shown.ok(); shown.next()) interactedNodes.unhide(shown.edge());
		EdgeMap originalPointLists = graph.createEdgeMap();
		BusRouterSupport.visitAll(originalPointLists, affectedEdges);
		// Rig modification is allowed only for this pass and switched back off afterwards,
		// restoring the state set in createSettings.
		this.settings.setProperty("AllowRigModification", true);
		this.settings.setScope(RoutingScope.ROUTE_AFFECTED_EDGES);
		this.settings.setSelectionKey(SimpleRoutingEdgeKey);
		// The router only sees the marked edges through this temporary reader, which is removed
		// again after routing.
		graph.addReader(SimpleRoutingEdgeKey, originalPointLists);
		this.router.layout(graph);
		graph.removeReader(SimpleRoutingEdgeKey);
		this.settings.setProperty("AllowRigModification", false);
		graph.disposeEdgeMap(originalPointLists);
	}
	
	/**
	 *  Routes the specified edges of a group with the simple edge router.
	 *  
	 *  @param group the group to reroute.
	 *  @param affectedEdges the edges to apply routing on.
	 */
	private void applyGroupRouting(BusRouterSupport.Bus group, ElementSet affectedEdges) {
		app.layout.Graph graph = group.getGraph();
		EdgeMap originalPointLists = graph.createEdgeMap();
		BusRouterSupport.visitAll(originalPointLists, affectedEdges);
		NodeGroup interactedNodes = new NodeGroup(graph);
		interactedNodes.removeEdgeList(new ElementSet(group.getEdges()));
		for (EdgeIterator shown = affectedEdges.edges(); shown.ok(); shown.next()) interactedNodes.unhide(shown.edge());
		this.settings.setScope(RoutingScope.ROUTE_AFFECTED_EDGES);
		this.settings.setSelectionKey(SimpleRoutingEdgeKey);
		graph.addReader(SimpleRoutingEdgeKey, originalPointLists);
		this.router.layout(graph);
		graph.removeReader(SimpleRoutingEdgeKey);
		interactedNodes.unhideAll();
		graph.disposeEdgeMap(originalPointLists);
	}
	
	/**
	 *  Simplifies the polylines of the graph, if enabled.
	 */
	private void simplifyPolylines(app.layout.Graph graph) {
		try {
			if (!this.enabled) {
				return;
			}
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
		NodeGroup orientatedNodes = new NodeGroup(graph);
		orientatedNodes.unhideAll();
		PolylineSimplifier simplifier = new PolylineSimplifier();
		simplifier.setSimplifyPoints(true);
		simplifier.layout(graph);
		orientatedNodes.unhideAll();
	}
	
	/**
	 *  Returns the settings of the edge router.
	 *  @return the layout settings.
	 */
	OrthogonalRouterLayouter getSettings() {
		return this.settings;
	}
	
	/**
	 *  Returns the groups of the edges in the current scope.
	 *  
	 *  @param graph the graph to parse.
	 *  @return the selected groups.
	 */
	private BusRouterSupport.Bus[] selectEdges(app.layout.Graph graph) {
		try {
			if ((byte) RoutingScope.ROUTE_ALL_EDGES.getValue() == this.scope) {
				return BusRouterSupport.buildBuses(graph, graph.edges(), graph.getReader(EdgeDescriptorKey));
			}
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
		if ((byte) RoutingScope.ROUTE_AFFECTED_EDGES.getValue() == this.scope) {
			Reader descriptor = graph.getReader(this.getEdgeSelectionKey());
			ElementSet edges;
			try {
				edges = descriptor != null
						? new ElementSet(graph.edges(), descriptor)
						: new ElementSet();
			} catch (IllegalStateException pointIndex1) {
				throw unwrap(pointIndex1);
			}
			return BusRouterSupport.buildBuses(graph, edges.edges(), graph.getReader(EdgeDescriptorKey));
		}
		throw new IllegalStateException("Scope is not valid: " + this.scope);
	}
	
	public int getSpacing() {
		return (int) this.settings.getSpacing();
	}
	
	public void setSpacing(int spacing) {
		this.settings.setSpacing(spacing);
	}
	
	public boolean isDebugCrossing() {
		return this.settings.isCrossingEnabled();
	}
	
	public void setCrossingEnabled(boolean rigCrossing) {
		this.settings.setCrossingEnabled(rigCrossing);
	}
	
	public int getCrossingSpacing() {
		return this.settings.getCrossingSpacing();
	}
	
	/**
	 * This setter changes the crossing spacing, not the minimum spacing read by getMinSpacing.
	 */
	public void setMinSpacing(int spacing) {
		this.settings.setCrossingSpacing(spacing);
	}
	
	public int getMinSpacing() {
		return (int) this.settings.getMinSpacing();
	}
	
	/**
	 * This setter changes the minimum spacing read by getMinSpacing.
	 */
	public void setMaxSpacing(int maxSpread) {
		this.settings.setMinSpacing(maxSpread);
	}
	
	/**
	 *  Returns the cost of one edge crossing.
	 *  @return the cost of introducing one edge crossing.
	 */
	public double getCrossingCost() {
		return this.settings.getCrossingCost();
	}
	
	/**
	 *  Sets the cost of one edge crossing.
	 *  @param crossingCost the cost of introducing one crossing.
	 *  @exception IllegalArgumentException if the cost is negative.
	 */
	public void setCrossingCost(double crossingCost) {
		try {
			if (crossingCost < 0) {
				throw new IllegalArgumentException("Negative crossing cost value: " + crossingCost);
			}
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
		this.settings.setCrossingCost(crossingCost);
	}
	
	public boolean isCenterEnabled() {
		return this.settings.isCenterEnabled();
	}
	
	public void setCenterEnabled(boolean customRigs) {
		this.settings.setCenterEnabled(customRigs);
	}
	
	public int getBackboneSegmentCount() {
		return this.backboneSelector.getMaxCount();
	}
	
	/**
	 *  @param count the preferred number of backbone segments.
	 *  @exception IllegalArgumentException if <code>count</code> is less
	 *  		than <code>1</code>.
	 */
	public void setBackboneSegmentCount(int count) {
		try {
			if (count < 1) {
				throw new IllegalArgumentException("Invalid preferred backbone segment count: " + count);
			}
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
		this.backboneSelector.setMaxCount(count);
	}
	
	public double getBackboneSegmentLength() {
		return this.backboneSelector.getMinSpan();
	}
	
	/**
	 *  @param length the minimum backbone segment length.
	 *  @exception IllegalArgumentException if <code>length</code> is less
	 *  		than <code>1</code>.
	 */
	public void setBackboneSegmentLength(double length) {
		try {
			if (length < 1) {
				throw new IllegalArgumentException("Invalid minimum backbone segment length: " + length);
			}
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
		this.backboneSelector.setMinSpan(length);
		this.busConnector.setMinSegmentLength(this.backboneSelector.getMinSpan());
	}
	
	public int getBusConnectionCount() {
		return this.busConnector.getConnectionCount();
	}
	
	/**
	 *  @param connection the minimum bus connection count.
	 *  @exception IllegalArgumentException if <code>connection</code> is
	 *  		less than <code>1</code>.
	 */
	public void setBusConnectionCount(int connection) {
		try {
			if (connection < 1) {
				throw new IllegalArgumentException("Invalid minimum bus connection count: " + connection);
			}
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
		this.busConnector.setConnectionCount(connection);
	}
	
	public boolean isRouteEnabled() {
		return this.enabled;
	}
	
	public void setRouteEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 *  Returns the key used for identifying the edges to route.
	 *  @return the edge selection key.
	 */
	@Nonnull
	public Object getEdgeSelectionKey() {
		return this.edgeSelectionKey;
	}
	
	/**
	 *  Sets the key used for identifying the edges to route.
	 *  @param selectionKey the edge selection key.
	 *  @exception IllegalArgumentException if the key is <code>null</code>.
	 */
	public void setEdgeSelectionKey(@Nonnull
	Object selectionKey) {
		try {
			if (selectionKey == null) {
				throw new IllegalArgumentException("Edge selection key must not be null!");
			}
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
		this.edgeSelectionKey = selectionKey;
	}

	/**
	 *  Returns the scope in which this router will apply.
	 *  @return the scope in which routing will be performed.
	 */
	@Nonnull
	public RoutingScope getScope() {
		return RoutingScope.fromValue(this.scope);
	}
	
	/**
	 *  Sets the scope in which this router will apply.
	 *  @param scope the scope in which routing will be performed.
	 *  @exception IllegalArgumentException if the scope is not supported.
	 */
	public void setScope(@Nonnull
	RoutingScope scope) {
		// Only ROUTE_ALL_EDGES and ROUTE_AFFECTED_EDGES are accepted; any other scope throws.
		String points = RoutingScope.marker();
		switch (scope) {
			case ROUTE_ALL_EDGES :
			case ROUTE_AFFECTED_EDGES :
				this.scope = (byte) scope.getValue();
				if (points == null) {
					break;
				}
				return;
			default:
				break;
		}
		try {
			throw new IllegalArgumentException("Unknown scope: " + (byte) scope.getValue());
		} catch (IllegalStateException pointIndex1) {
			throw unwrap(pointIndex1);
		}
	}
	
	/**
	 *  Applies the value of the named setting.
	 *  
	 *  @param setting the name of the setting.
	 *  @param value the new value.
	 *  @return <code>true</code> whenever the setting has been applied.
	 */
	boolean applySetting(String setting, Object value) {
		String points = RoutingScope.marker();
		boolean handled = false;
		if ("CenterPC".equals(setting)) {
			if (!(value instanceof Boolean)) {
				return handled;
			}
			this.routingContext.centered = ((Boolean) value).booleanValue();
			handled = true;
			if (points != null) {
				return handled;
			}
		}
		if ("EFB".equals(setting)) {
			if (!(value instanceof Boolean)) {
				return handled;
			}
			this.efbEnabled = ((Boolean) value).booleanValue();
			handled = true;
			if (points != null) {
				return handled;
			}
		}
		if ("MinTLCount".equals(setting)) {
			if (!(value instanceof Integer)) {
				return handled;
			}
			this.routingContext.minTlCount = ((Number) value).intValue();
			handled = true;
			if (points != null) {
				return handled;
			}
		}
		if ("ReportAllErrors".equals(setting)) {
			if (!(value instanceof Boolean)) {
				return handled;
			}
			this.reportAllErrors = ((Boolean) value).booleanValue();
			handled = true;
			if (points != null) {
				return handled;
			}
		}
		// Unknown setting names and values of the wrong type are ignored and reported as not
		// handled.
		if (!"TLMultiplicity".equals(setting)) {
			return handled;
		}
		if (!(value instanceof Integer)) {
			return handled;
		}
		this.routingContext.tlMultiplicity = ((Number) value).intValue();
		return true;
	}
	
	private static IllegalStateException unwrap(IllegalStateException e) {
		return e;
	}
	
	/**
	 *  Generates the port candidates for the nodes of bus groups.
	 */
	static class CandidateGenerator {
		boolean centered;
		int minTlCount;
		int tlMultiplicity;
		private final BusRouter owner;

		CandidateGenerator(BusRouter owner) {
			this.owner = owner;
			this.centered = true;
			this.minTlCount = 20;
			this.tlMultiplicity = 3;
		}
		
		void addGroupRoutes(BusRouterSupport.Bus group) {
			Reader positions = group.getGraph().getReader(EdgeLabel2.NODE_CANDIDATES_KEY);
			String points = RoutingScope.marker();
			NodeIterator nodeIt = group.getNodes();
			while (nodeIt.ok()) {
				Node2 node = nodeIt.node();
				int edgeCount = group.getEdges(nodeIt.node()).size();
				int busFlags = 0;
				EdgeLabel2 candidatesPerPort = new EdgeLabel2();
				int limit;
				block: {
					if (positions != null && positions.get(node) != null) {
						Iterator iterator = ((EdgeLabel2) positions.get(node)).items();
						while (iterator.hasNext()) {
							Attribute entry = ((EdgeLabel2.Item) iterator.next()).getPoint();
							limit = entry.isFixed() ? 1 : 0;
							if (points == null) {
								break block;
							}
							/*
							 *  Fixed candidates are kept, the sides of the
							 *  others are collected.
							 */
							if (limit != 0 || edgeCount <= 1) {
								candidatesPerPort.add(entry, 1);
								if (points == null) {
									busFlags |= entry.getDirection().getValue();
								}
							} else {
								busFlags |= entry.getDirection().getValue();
							}
							if (points == null) {
								break;
							}
						}
						if (points == null) {
							busFlags = allSideFlags;
						}
					} else {
						// Without stored candidates every side is allowed.
						busFlags = allSideFlags;
					}
					limit = edgeCount;
				}
				// Nodes with a single group edge keep only the candidates collected above; only
				// nodes with more than one edge get generated side candidates.
				if (limit > 1) {
					// The budget is the node's edge count in the group times tlMultiplicity, e.g.
					// 4 edges with multiplicity 3 allow up to 12 candidates per side.
					this.addEdgeRoutes(group.getGraph(), node, edgeCount * this.tlMultiplicity, busFlags, candidatesPerPort);
				}
				group.setLabel(node, candidatesPerPort);
				nodeIt.next();
				if (points == null) {
					break;
				}
			}
		}
		
		void addEdgeRoutes(app.layout.Graph graph, Node2 node, int previousBufferReplacements, int legReductionDirection, EdgeLabel2 candidatesPerPort) {
			List points = new ArrayList();
			String workpoints = RoutingScope.marker();
			Edge current = node.firstOutEdge();
			Guide pointsList;
			boolean pointsList1 = true;
			/*
			 *  Collect the end segments of the outgoing edges.
			 */
			while (current != null) {
				pointsList = BusRouterSupport.snapSegmentRange(graph.getRoute(current).toArray(), true);
				if (workpoints == null) {
					if (pointsList != null) {
						points.add(BusRouterSupport.snapSegment(pointsList));
					}
					pointsList1 = false;
					break;
				}
				if (pointsList != null) {
					points.add(BusRouterSupport.snapSegment(pointsList));
				}
				current = current.nextOutEdge();
				if (workpoints == null) {
					break;
				}
			}
			/*
			 *  And again for the incoming edges.
			 */
			if (pointsList1) {
				current = node.firstInEdge();
				while (current != null) {
					if (workpoints == null) {
						break;
					}
					pointsList = BusRouterSupport.snapSegmentRange(graph.getRoute(current).toArray(), false);
					if (pointsList != null) {
						points.add(BusRouterSupport.snapSegment(pointsList));
					}
					current = current.nextInEdge();
				}
			}
			/*
			 *  Now get the candidates for the four sides.
			 */
			NodeBounds ordinates = graph.getNodeBounds(node);
			Point center = graph.getCenter(node);
			Guide[] bounds = BusRouterSupport.rectangleEdges(ordinates);
			int i = 0;
			int limit = i;
			sideLoop: while (true) {
				if (limit < bounds.length) {
					// backboneFlags follows the order of BusRouterSupport.rectangleEdges, so index i selects both
					// the side and its flag.
					if ((BusRouter.backboneFlags[i] & legReductionDirection) != 0) {
						Guide segment = BusRouterSupport.snapSegment(bounds[i]);
						boolean horizontal = segment.getStartY() == segment.getEndY();
						// The offset of the side from the node center along the other axis; it
						// becomes the fixed coordinate of every candidate on this side.
						double segOrigin = BusRouterSupport.selectCoordinate(segment.getStart(), !horizontal) - BusRouterSupport.selectCoordinate(center, !horizontal);
						double segStart = BusRouterSupport.roundToGrid(BusRouterSupport.selectCoordinate(segment.getStart(), horizontal));
						double segEnd = BusRouterSupport.roundToGrid(BusRouterSupport.selectCoordinate(segment.getEnd(), horizontal));
						// Cost slope across the side: a 100 wide side gives 0.002 per unit, so a
						// candidate at the center costs 0.2 and one 50 off center costs 0.3.
						double gradient = 0.2 / (segEnd - segStart);
						Collection coords = generateCoordinates(previousBufferReplacements, BusRouterSupport.collectOffsets(segment, points), segStart, segEnd, horizontal);
						Iterator orIte = coords.iterator();
						do {
							if (!orIte.hasNext()) {
								break;
							}
							double lineIndex = ((Double) orIte.next()).doubleValue() - BusRouterSupport.selectCoordinate(center, horizontal);
							/*
							 *  Candidates farther from the center get a higher cost.
							 */
							double certainty = gradient * Math.abs(lineIndex) + 0.2;
							limit = horizontal ? 1 : 0;
							if (workpoints == null) {
								continue sideLoop;
							}
							if (horizontal) {
								// On a horizontal side the position along the side is x and the
								// side offset is y; on a vertical side the two are swapped below.
								Attribute candidate = Attribute.of(lineIndex, segOrigin, Compass.fromValue(BusRouter.backboneFlags[i]), certainty);
								candidatesPerPort.add(candidate, 1);
								if (workpoints != null) {
									continue;
								}
							}
							Attribute candidate = Attribute.of(segOrigin, lineIndex, Compass.fromValue(BusRouter.backboneFlags[i]), certainty);
							candidatesPerPort.add(candidate, 1);
						} while (workpoints != null);
					}
					i++;
					if (workpoints != null) {
						limit = i;
						continue;
					}
				}
				return;
			}
		}
		
		/**
		 *  Distributes up to <code>previousBufferReplacements</code>
		 *  coordinates on the free parts of a side.
		 *  
		 *  @param previousBufferReplacements the maximum number of coordinates.
		 *  @param usedSpots the coordinates already used by edges.
		 *  @param start the start of the side.
		 *  @param end the end of the side.
		 *  @param horizontal whether the side is horizontal.
		 *  @return the coordinates.
		 */
		private ArrayList generateCoordinates(int previousBufferReplacements, double[] usedSpots, double start, double end, boolean horizontal) {
			int[] lineContributions = this.countPerSegment(usedSpots, start, end, horizontal);
			String points = RoutingScope.marker();
			int total = 0;
			int height;
			int i = 0;
			while (true) {
				if (i < lineContributions.length) {
					total += lineContributions[i];
					i++;
					if (points != null) {
						continue;
					}
					height = i;
					break;
				}
				// The candidate count per side is capped by the free slots, by minTlCount and by
				// the per-node budget; for example 40 free slots, minTlCount 20 and a budget of 3
				// edges times multiplicity 3 give 9.
				height = Math.min(total, Math.min(this.minTlCount, previousBufferReplacements));
				break;
			}
			ArrayList edgeCoordinates = new ArrayList(height);
			double previousLimit = start;
			for (int j = 0; j < usedSpots.length; j++) {
				if (points == null) {
					return edgeCoordinates;
				}
				if (total <= 0) {
					break;
				}
				double currentLimit = usedSpots[j];
				// Share of this gap rounded up: with height 6, contributions {3, 1} and total 4,
				// the first gap gets ceil(18 / 4) = 5 and the second ceil(6 / 1) = 6, capped by
				// the remaining height of 1 through sampleCoordinates.
				int currentCount = (int) Math.ceil((double) (height * lineContributions[j]) / total);
				// With centering on, an even count is raised by one so a middle candidate exists;
				// the gap ends one minimum spacing short of the used coordinate so candidates keep
				// clear of existing edge ends.
				Collection seg = this.sampleCoordinates(this.centered && (currentCount & 1) == 0 ? (currentCount + 1) : currentCount, previousLimit, currentLimit - this.owner.getMinSpacing(), horizontal);
				edgeCoordinates.addAll(seg);
				// The remaining budget is reduced by what was actually produced, which can be
				// fewer than requested when the gap is short.
				height -= seg.size();
				total -= lineContributions[j];
				// The next gap starts one minimum spacing past the used coordinate, matching the
				// clearance used in countPerSegment.
				previousLimit = currentLimit + this.owner.getMinSpacing();
				if (points == null) {
					break;
				}
			}
			/*
			 *  The last segment receives the remaining coordinates.
			 */
			edgeCoordinates.addAll(this.sampleCoordinates(height, previousLimit, end, horizontal));
			return edgeCoordinates;
		}
		
		/**
		 *  Generates up to <code>count</code> coordinates between
		 *  <code>start</code> and <code>end</code>.
		 *  
		 *  @param count the number of coordinates.
		 *  @param start the lower bound.
		 *  @param end the upper bound.
		 *  @param horizontal whether the coordinates are on a horizontal side.
		 *  @return the coordinates.
		 */
		ArrayList sampleCoordinates(int count, double start, double end, boolean horizontal) {
			String points = RoutingScope.marker();
			// A reversed range or a non-positive count yields an empty list.
			if (end < start || count <= 0) {
				return new ArrayList(1);
			}
			ArrayList pointList = new ArrayList(count);
			if (this.owner.isDebugCrossing()) {
				int coordinateCount = (int) (horizontal
						? this.owner.settings.getOrigin().getX()
						: this.owner.settings.getOrigin().getY());
				double[] bounds = this.computeBounds(start, end, horizontal);
				double gSize = bounds[0];
				double firstCoord = bounds[1];
				double lastCoord = bounds[2];
				// An empty grid range within the bounds yields no candidates.
				if (lastCoord < firstCoord) {
					return pointList;
				}
				int totalSlots = this.countCoordinates(start, end, horizontal);
				centerBlock: {
					if (this.centered) {
						/*
						 *  Start in the middle and alternate to both sides.
						 */
						double rig = 0.5 * (start + end);
						rig = BusRouterSupport.roundToStepRange(rig, coordinateCount, this.owner.getSpacing(), firstCoord, lastCoord);
						// No grid coordinate inside the bounds for the middle: no candidates.
						if (Double.isNaN(rig)) {
							return pointList;
						}
						pointList.add(rig);
						// Step between centered candidates spreads them over half the free slots
						// on each side of the middle: 21 slots and count 5 give floor(10 / 2) = 5
						// grid steps.
						double coordinateSpacing = count == 1 ? gSize : gSize * Math.max(1, Math.floor(Math.floor((double) (totalSlots - 1) * 0.5) / Math.ceil((double) (count - 1) * 0.5)));
						int middlePos = 1;
						while (pointList.size() < count) {
							double leftEntry = rig - coordinateSpacing * middlePos;
							if (points == null) {
								break centerBlock;
							}
							if (start <= leftEntry) {
								pointList.add(Math.floor(leftEntry + 0.5));
							}
							double rightEntry = rig + coordinateSpacing * middlePos;
							if (rightEntry <= end && pointList.size() < count) {
								pointList.add(Math.floor(rightEntry + 0.5));
							}
							// Stops once both directions have left the bounds, since further steps
							// only move farther out.
							if (leftEntry < start && end < rightEntry) {
								// both sides exceed bounds
								break;
							}
							middlePos++;
							if (points == null) {
								break;
							}
						}
						if (points != null) {
							break centerBlock;
						}
					}
					// Evenly spread step from the first grid coordinate: 21 slots and count 5 give
					// floor(20 / 4) = 5 grid steps.
					double defaultSpacing = count == 1 ? gSize : gSize * Math.max(1.0, Math.floor((double) (totalSlots - 1) / (double) (count - 1)));
					for (double nodePosition = firstCoord; pointList.size() < count && nodePosition <= lastCoord; nodePosition += defaultSpacing) {
						pointList.add(Math.floor(nodePosition + 0.5));
						if (points == null) {
							break;
						}
					}
				}
				if (points != null) {
					return pointList;
				}
			}
			start = BusRouterSupport.ceilToGrid(start);
			end = BusRouterSupport.floorToGrid(end);
			if (this.centered) {
				/*
				 *  Start in the middle and alternate to both sides.
				 */
				double rig = 0.5 * (start + end);
				pointList.add(BusRouterSupport.floorToSecondGrid(rig));
				// Step is the even share of the side but never below the minimum spacing: side 100
				// and count 4 give 25; with minimum spacing 30 it becomes 30.
				double entryDistance = Math.max(Math.floor((end - start) / count), this.owner.getMinSpacing());
				double middlePos = entryDistance;
				while (pointList.size() < count && middlePos <= 0.5 * (end - start)) {
					pointList.add(BusRouterSupport.floorToSecondGrid(rig + middlePos));
					if (pointList.size() < count) {
						pointList.add(BusRouterSupport.floorToSecondGrid(rig - middlePos));
					}
					middlePos += entryDistance;
					if (points == null) {
						break;
					}
				}
				if (points != null) {
					return pointList;
				}
			}
			double busSpacing = count == 1
					? this.owner.getMinSpacing()
					: Math.max(Math.floor((end - start) / (count - 1)), this.owner.getMinSpacing());
			// Centers the evenly spaced run by shifting half the leftover: side 100 and spacing 30
			// leave 10, so the first position is start + 5.
			double posOffset = start + 0.5 * BusRouterSupport.floorToSecondGrid((end - start) % busSpacing);
			while (posOffset <= end) {
				if (points == null) {
					return pointList;
				}
				pointList.add(BusRouterSupport.floorToSecondGrid(posOffset));
				posOffset += busSpacing;
				if (points == null) {
					break;
				}
			}
			return pointList;
		}
		
		/**
		 *  Returns the number of free positions between the used coordinates.
		 *  
		 *  @param previousBufferReplacements the used coordinates.
		 *  @param start the start coordinate.
		 *  @param end the end coordinate.
		 *  @param horizontal whether the side is horizontal.
		 *  @return the number of positions per gap; the array has
		 *  		<code>previousBufferReplacements.length + 1</code> entries.
		 */
		int[] countPerSegment(double[] previousBufferReplacements, double start, double end, boolean horizontal) {
			// Clearance around each used coordinate, at least 1 so a zero minimum spacing still
			// separates candidates from existing edge ends.
			double movementClearance = Math.max(this.owner.getMinSpacing(), 1);
			int[] vector = new int[previousBufferReplacements.length + 1];
			double previousPos = start;
			String points = RoutingScope.marker();
			for (int i = 0; i < previousBufferReplacements.length; i ++) {
				double currentPos = previousBufferReplacements[i];
				vector[i] += this.countCoordinates(previousPos, currentPos - movementClearance, horizontal);
				previousPos = currentPos + movementClearance;
				if (points == null) {
					return vector;
				}
			}
			/*
			 *  The last section is no longer separated by a used coordinate.
			 */
			vector[vector.length - 1] += this.countCoordinates(previousPos, end, horizontal);
			return vector;
		}
	
		/**
		 *  Returns the number of positions between <code>start</code>
		 *  and <code>end</code>.
		 *  
		 *  @param start the start coordinate.
		 *  @param end the end coordinate.
		 *  @param horizontal whether the side is horizontal.
		 *  @return the number of positions.
		 */
		int countCoordinates(double start, double end, boolean horizontal) {
			if (end < start) {
				return 0;
			}
			if (this.owner.isDebugCrossing()) {
				double[] bounds = this.computeBounds(start, end, horizontal);
				double gSize = bounds[0];
				double anchorStart = bounds[1];
				double anchorEnd = bounds[2];
				if (anchorEnd < anchorStart) {
					return 0;
				} else if (this.centered) {
					double pointAnchor = 0.5 * (start + end);
					pointAnchor = BusRouterSupport.roundToStepRange(pointAnchor, (int) (horizontal
							? this.owner.settings.getOrigin().getX()
							: this.owner.settings.getOrigin().getY()), this.owner.getSpacing(), anchorStart, anchorEnd);
					if (Double.isNaN(pointAnchor)) {
						return 0;
					}
					// Slots counted from the grid-aligned middle outward in both directions, plus
					// the middle itself.
					return 1 + (int) Math.floor((anchorEnd - pointAnchor) / gSize) + (int) Math.floor((pointAnchor - anchorStart) / gSize);
				} else {
					return 1 + (int) Math.floor((anchorEnd - anchorStart) / gSize);
				}
			}
			return this.centered
					? 1 + 2 * (int) Math.floor((end - start) * 0.5 / this.owner.getMinSpacing())
					: 1 + (int) Math.floor((end - start) / this.owner.getMinSpacing());
		}

		/**
		 *  Computes the grid bounds of a segment.
		 *  @param start the lower boundary of the segment.
		 *  @param end the upper boundary of the segment.
		 *  @param horizontal whether the side is horizontal.
		 *  @return an array with the step size, the first and the last
		 *  		grid coordinate.
		 */
		private double[] computeBounds(double start, double end, boolean horizontal) {
			int anchorPoint = (int) (horizontal
					? this.owner.settings.getOrigin().getX()
					: this.owner.settings.getOrigin().getY());
			return new double[] {
					Math.max(1, Math.ceil((double) this.owner.getMinSpacing() / this.owner.getSpacing()) * this.owner.getSpacing()),
					BusRouterSupport.roundToStepDirected(start, anchorPoint, this.owner.getSpacing(), true),
					BusRouterSupport.roundToStepDirected(end, anchorPoint, this.owner.getSpacing(), false)};
		}
	}
	
	/**
	 *  A segment of an edge together with the node standing for the edge.
	 */
	private static class SegmentEntry implements Boundable {
		private final LineSegment segment;
		private final Node2 node;

		SegmentEntry(LineSegment segment, Node2 node) {
			this.segment = segment;
			this.node = node;
		}

		@Override
		public Rect getBox() {
			return segment.getBounds();
		}

		public boolean isVertical() {
			return segment.isVertical();
		}

		public LineSegment getSegment() {
			return segment;
		}

		public Node2 getNode() {
			return node;
		}
	}
	
	/**
	 *  Connects the nodes of two intersecting segments.
	 */
	private static final class EdgeChangeListener implements Sorter.PairCallback {
		private final app.graph2.Graph graph;

		public EdgeChangeListener(app.graph2.Graph graph) {
			this.graph = graph;
		}

		@Override
		public final void accept(Object first, Object second) {
			SegmentEntry entry = (SegmentEntry) first;
			SegmentEntry other = (SegmentEntry) second;
			// Segments of the same edge never connect its node to itself.
			if (entry.getNode() != other.getNode()) {
				graph.createEdge(entry.getNode(), other.getNode());
			}
		}
	}
	
	/**
	 *  Router settings that insert a bend between the points of
	 *  non-axis-parallel segments after routing.
	 */
	private static class EdgeOrientationFixer extends OrthogonalRouterLayouter {
		@Override
		public void layout(app.layout.Graph graph) {
			super.layout(graph);
			String points = RoutingScope.marker();
			Reader selection = graph.getReader(getSelectionKey());
			EdgeIterator iterator = graph.edges();
			while (iterator.ok()) {
				Edge e = iterator.edge();
				// Only edges in the router's scope are straightened, matching the scope used by
				// the routing pass.
				if ((byte) getScope().getValue() == (byte) RoutingScope.ROUTE_ALL_EDGES.getValue() || selection != null && selection.getBool(e)) {
					fixEdge(graph, e);
				}
				iterator.next();
				if (points == null) {
					break;
				}
			}
		}

		private static boolean isAxisParallel(Point first, Point second) {
			return first.getX() == second.getX() || first.getY() == second.getY();
		}

		private static void fixEdge(app.layout.Graph graph, Edge e) {
			Guard pointList = graph.getRouteChain(e);
			String points = RoutingScope.marker();
			boolean changed = false;
			ListNode cell = pointList.head();
			boolean result;
			while (true) {
				if (cell.next() != null) {
					Point first = (Point) cell.getInfo();
					Point second = (Point) cell.next().getInfo();
					result = isAxisParallel(first, second);
					if (points == null) {
						break;
					}
					if (!result) {
						Point bend = createBend(first, second);
						// A bend is inserted between two points that are not axis-parallel; it is
						// placed so the longer difference is covered first, e.g. from (0,0) to
						// (10,3) the bend is (10,0).
						pointList.insertBefore(bend, cell.next());
						changed = true;
					}
					cell = cell.next();
					if (points != null) {
						continue;
					}
				}
				result = changed;
				break;
			}
			if (result) {
				graph.setRoute(e, pointList);
			}
		}

		private static Point createBend(Point first, Point second) {
			return Math.abs(first.getX() - second.getX()) < Math.abs(first.getY() - second.getY()) ? new Point(first.getX(), second.getY())
					: new Point(second.getX(), first.getY());
		}
	}
}
