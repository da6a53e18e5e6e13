package app.bus.routing;

import app.graph2.AttributeKey;
import app.graph2.CachedState;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.Lookups;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.PointPath;
import app.graph2.Point;
import app.graph2.SegmentIterator;
import app.graph2.Weights;
import app.layout.Attribute;
import app.layout.Block;
import app.layout.Box;
import app.layout.ChainLink;
import app.layout.EdgeLabel2;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.GroupingDataKeys;
import app.layout.Keys;
import app.layout.LayoutAlgorithm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 *  Edge router that routes each edge along the cheapest combination of source and target
 *  port candidates. The edges are routed in two phases.
 */
public class ConnectorRouter extends ChainLink
{
	private static final AttributeKey<Boolean> nodeSizeCheckedKey = new AttributeKey<Boolean>(Boolean.class, ConnectorRouter.class, "OrthogonalPatternEdgeRouter", "OrthogonalPatternEdgeRouterNodeSizeCheckedDpKey" );

	@Nonnull
	public static final Key<Boolean> affectedEdgesDpKey = new Key<Boolean>(Boolean.class, ConnectorRouter.class, "OrthogonalPatternEdgeRouter", "DefaultAffectedEdgesDpKey");
	
	private static final int iterationLimit = 100000;

	private static final double defaultWeight = 1.0;
	
	 
	private double minDistance = 10.0;

	private static final byte FLAG_0 = 0;
	private static final byte FLAG_1 = 1;
	private static final byte FLAG_2 = 2;
	private static final byte FLAG_3 = 3;
	private static final byte FLAG_4 = 4;
	private static final byte FLAG_5 = 5;
	private static final byte FLAG_6 = 6;
	private static final byte FLAG_7 = 7;
	private static final byte FLAG_8 = 8;


	private static final byte MODE_0 = 0;
	private static final byte MODE_1 = 1;
	private static final byte MODE_2 = 2;

	private double bendCost = defaultWeight;

	private double crossingPenalty = 5.0;

	private double nodeCrossingCost = 50.0;

	private static final double tolerance = 1.0e-03;

	private boolean avoidObstacles;
	

	private Point anchorPoint = new Point(0.0, 0.0);

	private double gridSize = 10.0;

	private Point gridOffset;

	/** Sweep events of the obstacles in the graph along the x axis. */
	private List<Object> horizontalEvents2 = new ArrayList<Object>();
	
	/** Sweep events of the obstacles in the graph along the y axis. */
	private List<Object> horizontalEvents = new ArrayList<Object>();
	
	private int count;
	
	
	private static final boolean debug = false;

	private int maxOpenCount = 50;

	private int maxEventDistance = 20;
	
	/**
	 * One port candidate for each side of a node.
	 */
	 private final java.util.ArrayList defaultEdges = new java.util.ArrayList();


	/**
	 * the key of the affected edges to route
	 */
	private Object affectedKey = affectedEdgesDpKey;


	/** Marks the edges that have to be routed. */
	private Weights affectedEdges;
	
	
	private double depth;

	/** The monotonic path restriction. */
	private byte orientation = (byte) Owner.NONE.getValue();

	
	private Weights leadingLookup;
	private Weights labelKey;
	private Weights leadingSpanLookup;
	private Weights targetPortKey;
	private Weights neighborLookup;
	
	
	private static final int SLOT_0 = 0;

	private static final int SLOT_1 = 1;

	private static final int SLOT_2 = 2;

	private static final int SLOT_3 = 3;


	/**
	 * Creates a new instance.
	 */
	public ConnectorRouter() {
		super((LayoutAlgorithm) null);
		// One port candidate per side, in the order north, east, south, west.
		defaultEdges.add(Attribute.createCandidate(Block.NORTH));
		defaultEdges.add(Attribute.createCandidate(Block.EAST));
		defaultEdges.add(Attribute.createCandidate(Block.SOUTH));
		defaultEdges.add(Attribute.createCandidate(Block.WEST));
	}


	/**
	 * @return the monotonic path restriction
	 */
	@Nonnull
	public Owner getMonotonicPathRestriction() {
		return Owner.fromValue(orientation);
	}

	/**
	 * 
	 * @param restriction the monotonic path restriction
	 */
	public void setMonotonicPathRestriction(@Nonnull Owner restriction) {
		switch (restriction) {
			case NONE :
			case BOTH :
			case HORIZONTAL :
			case VERTICAL :
				orientation = (byte) restriction.getValue();
				break;
			// This branch is reachable only for Owner constants beyond the four listed.
			default :
				throw new IllegalArgumentException(
					"Unknown monotonic path restriction: " + (byte) restriction.getValue());
		}
	}


	/**
	 * @return whether paths are restricted to be vertically monotonic
	 */
	private boolean allowsVerticalPath() {
		// BOTH satisfies this check and the horizontal one.
		if (orientation == (byte) Owner.VERTICAL.getValue()
			|| orientation == (byte) Owner.BOTH.getValue()) {
			return true;
		} 
		return false;
	}

	/**
	 * @return whether paths are restricted to be horizontally monotonic
	 */
	private boolean allowsHorizontalPath() {
		if (orientation == (byte) Owner.HORIZONTAL.getValue()
			|| orientation == (byte) Owner.BOTH.getValue()) {
			return true;
		} 
		return false;
	}
	

	/**
	 * Routes the affected edges of the graph.
	 */
	@Override
	public void route(@Nonnull Graph graph) {
		boolean tmpRegisterNonPlanar = false;

		/*
		 * check the node sizes once and mark the graph as checked
		 */
		if (graph.getDataProvider(nodeSizeCheckedKey) == null) {
			prepareGraph(graph);
			graph.addDataProvider(
				nodeSizeCheckedKey,
				Lookups.constant(Boolean.valueOf(true)));
			tmpRegisterNonPlanar = true;
		}
		
		this.propagate(graph);

		if (graph.edgeCount() > 0) {
			new QualifiedName().apply(graph);

			affectedEdges = graph.getDataProvider(affectedKey);
			leadingLookup = graph.getDataProvider(Attribute.SOURCE_CANDIDATES_KEY);
			labelKey = graph.getDataProvider(Attribute.TARGET_CANDIDATES_KEY);
			leadingSpanLookup = graph.getDataProvider(Keys.SOURCE_PORT_KEY);
			targetPortKey = graph.getDataProvider(Keys.TARGET_PORT_KEY);
			neighborLookup = graph.getDataProvider(EdgeLabel2.DATA_KEY);
			/* 
			 * preprocessing
			 */
			collectSegments(graph);
				
			CachedState cache = CachedState.create(graph);
			Guard route = new Guard();

			// phase 0 routes the edges that are not hierarchical, phase 1 the hierarchical ones
			for (int phase = 0; phase < 2;) {
				for (EdgeIterator cursor = graph.edgeCursor();
					cursor.ok();) {
					cache.checkLimit();
					double min = Double.MAX_VALUE;
					boolean reverse = false;
					route.clear();
					Edge e = cursor.currentEdge();

					if (phase == 0 && e.isHierarchical()) {
						cursor.next();
						continue;
					}
					
					if (phase == 1 && !e.isHierarchical()) {
						cursor.next();
						continue;
					}
						
					// A null provider means every edge is routed.
					if (affectedEdges == null || affectedEdges.getBool(e)) {
						Node2 s = e.source();
						Node2 t = e.target();
						Iterable obj1 = collectEdges(graph, e, true);
						Iterable obj2 = collectEdges(graph, e, false);
						boolean stopNowInPhase = false;
						// Every source/target candidate pair is tried in both directions. The
						// target-to-source route is reversed before it is stored, so the bend
						// points always run from source to target.
						for (Iterator i2 = obj1.iterator();
							i2.hasNext() && !stopNowInPhase;
							) {
								
							Attribute obj = (Attribute) i2.next();
							for (Iterator i3 = obj2.iterator();
								i3.hasNext();
								) {
								Attribute obj3 = (Attribute) i3.next();
								Guard sourceTarget = routeBetween(graph, s, t, obj, obj3);
								double costSoFar =
									computeRouteCost(e, sourceTarget, obj, obj3);
								// The strict comparison keeps the first cheapest route on ties, so
								// the forward direction wins over an equally cheap reverse.
								if (costSoFar < min) {
									min = costSoFar;
									route = sourceTarget;
									reverse = false;
								}
								Guard sourceTarget2 = routeBetween(graph, t, s,  obj3, obj);
								double costSoFar2 =
									computeRouteCost(e, sourceTarget2, obj, obj3);
								if (costSoFar2 < min) {
									min = costSoFar2;
									route = sourceTarget2;
									reverse = true;
								}
								// Once the limit is hit, both candidate loops for this edge stop
								// and the cheapest route found so far is kept.
								if (cache.checkLimit()) {
									stopNowInPhase = true;
									break;
								}
							}
						}
						// No cost fell below Double.MAX_VALUE, or the route has a single point.
						// The edge keeps its existing bend points and adds no sweep events.
						if (route.size() <= 1) {
							// don't route
						} else {
							if (reverse) {
								route.reverse();
							}
							graph.setBendPoints2(e, route);
							addSweepEvents(route);
						}
					} 
					cursor.next();
				}
				phase++;
			}
		}

		// This also runs when the graph has no edges, so the marker never outlives this call.
		if (tmpRegisterNonPlanar) {
			graph.removeDataProvider(nodeSizeCheckedKey);
		}
	}





	protected void prepareGraph(@Nonnull Graph graph) {
		GraphUtils.checkNodeSizes(graph);
	}

	/**
	 * @param wnode the bounds of the node
	 * @return two port candidates on each side of the node
	 */
	private Collection<Object> createPortPoints(Box wnode) {
		// Coordinates span -width/2 to width/2, so they are offsets from the node center. Example:
		// width 60, height 40, minDistance 10 gives top ports at (-20,-20) and (20,-20) and right
		// ports at (30,-10) and (30,10). On a side shorter than 2*minDistance the two ports swap
		// places.
		double tolerance = 0.10;

		ArrayList<Object> ports = new ArrayList<Object>();

		double p_h = wnode.getHeight();
		double p_w = wnode.getWidth();

		/**
		 * top side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				-p_w * 0.5 + minDistance,
				-p_h * 0.5,
				Block.NORTH,
				tolerance));

		/**
		 * top side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				p_w * 0.5 - minDistance,
				-p_h * 0.5,
				Block.NORTH,
				tolerance));

		/**
		 * Right side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				p_w * 0.5,
				minDistance - p_h * 0.5,
				Block.EAST,
				tolerance));

		/**
		 * Right side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				p_w * 0.5,
				p_h * 0.5 - minDistance,
				Block.EAST,
				tolerance));

		/**
		 * bottom side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				p_w * 0.5 - minDistance,
				p_h * 0.5,
				Block.SOUTH,
				tolerance));

		/**
		 * bottom side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				-p_w * 0.5 + minDistance,
				p_h * 0.5,
				Block.SOUTH,
				tolerance));

		/**
		 * left side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				-p_w * 0.5,
				p_h * 0.5 - minDistance,
				Block.WEST,
				tolerance));

		/**
		 * left side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				-p_w * 0.5,
				-p_h * 0.5 + minDistance,
				Block.WEST,
				tolerance));

		return ports;
	}

	/**
	 * Checks that every segment of the path is horizontal or vertical within a small tolerance.
	 * 
	 * @param path the path to check
	 * @return whether the path is orthogonal
	 */
	private boolean isOrthogonal(PointPath path) {
		// This local value replaces the 1.0e-03 field. A segment fails only when both dx and dy
		// exceed 0.10. For example, (0,0)-(5,0.05) passes and (0,0)-(5,5) fails.
		double tolerance = 0.10;
		for (SegmentIterator si = path.segmentCursor(); si.ok();) {
			Point p1 = si.segment().getStart();
			Point p2 = si.segment().getEnd();

			double selectedLengthXed = p1.x - p2.x;
			double selectedLengthYed = p1.y - p2.y;
			if (Math.abs(selectedLengthXed) > Math.abs(tolerance)) {
				if (Math.abs(selectedLengthYed) > Math.abs(tolerance)) {
					return false;
				}
			} 
			si.next();
		}
		return true;
	}
	

	private void collectSegments(Graph graph) {
		horizontalEvents.clear();
		horizontalEvents2.clear();
		
		Weights groupKey = graph.getDataProvider(GroupingDataKeys.GROUP_KEY);
		Weights nodeNameKey = graph.getDataProvider(GroupingDataKeys.NODE_ID_KEY);
		Weights parentNodeNameKey = graph.getDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY);
		
		for (NodeIterator niter = graph.nodeCursor();
			niter.ok();
			) {
			Node2 node = niter.current2();
			Box rect1 = ((Graph)node.getGraph()).getNodeBounds(node);
			double mx = rect1.getX();
			double my = rect1.getY();
			double mw = rect1.getWidth();
			double mh = rect1.getHeight();
			
			NodeObject no = new NodeObject(node, mx, my, mw, mh, nodeNameKey, groupKey, parentNodeNameKey);
			// Enter and leave events are placed at the left and right edges, each carrying the
			// node's y span.
			SweepEvent evt1 = new SweepEvent(true, mx, my, (my+mh), no); 
			SweepEvent evt2 = new SweepEvent(false, (mx+mw), my, (my+mh), no); 
			horizontalEvents2.add(evt1);
			horizontalEvents2.add(evt2);
			
			// Swapping x/y and width/height lets the same sweep code handle the other axis.
			NodeObject no2 = new NodeObject(node, my, mx, mh, mw, nodeNameKey, groupKey, parentNodeNameKey);

			SweepEvent evt11 = new SweepEvent(true, my, mx, (mx+mw), no2); 
			SweepEvent evt21 = new SweepEvent(false, (my+mh), mx, mx+mw, no2); 
			horizontalEvents.add(evt11);
			horizontalEvents.add(evt21);

			for (EdgeIterator i2 = node.backwardCursorFrom((Edge) null);
				i2.ok();
				) {
				Edge e2 = i2.currentEdge();

				// the routes of edges that are not routed here are obstacles
				if (affectedEdges != null
					&& !affectedEdges.getBool(e2)) {
					Point oldPoint = null;
					for (Iterator i = graph.getRouteChain(e2).iterator(); i.hasNext();) {
						Point newPoint = (Point) i.next();
						if (oldPoint != null) {
							Point start;
							Point end;
							// Endpoints are ordered by increasing x for one list and by increasing
							// y for the other, so every event pair starts at its lower sweep
							// coordinate.
							if (newPoint.x <= oldPoint.x) {
								start = newPoint;
								end = oldPoint;
								// swapped
							} else {
								start = oldPoint;
								end = newPoint;
							}
							Point start3;
							Point end3;
							if (newPoint.y <= oldPoint.y) {
								start3 = newPoint;
								end3 = oldPoint;
								// swapped
							} else {
								start3 = oldPoint;
								end3 = newPoint;
							}
							addEventPair(horizontalEvents2, start.x, start.y, end.x, end.y);
							addEventPair(horizontalEvents, start3.y, start3.x, end3.y, end3.x);
						}
						oldPoint = newPoint;
					}
				}
				i2.next();
			
			}
			niter.next();
		}
		// Both lists are swept only after every node and obstacle segment has been added.
		sweepEvents(horizontalEvents2);
		sweepEvents(horizontalEvents);
	}

	/**
	 * This compares the vertical extents of the end nodes. Touching counts as overlap: source y=0,
	 * height 10 and target y=10 give 10 < 10 false, so the result is true.
	 */
	private static boolean overlapsInX(Graph graph, Edge target) {
		Node2 source = target.source();
		Node2 dest = target.target();

		double dSrc = graph.getY(source), dDest = graph.getY(dest);

		if (dSrc + graph.getHeight(source) < dDest) {
			return false; // source above target
		}
		if (dDest + graph.getHeight(dest) < dSrc) {
			return false; // target above source
		}
		return true;
	}

	/**
	 * This compares horizontal extents, and touching again counts as overlap.
	 */
	private static boolean overlapsInY(Graph graph, Edge target) {
		Node2 source = target.source();
		Node2 dest = target.target();

		double dSrc = graph.getX(source), dDest = graph.getX(dest);

		if (dSrc + graph.getWidth(source) < dDest) {
			return false; // source left of target
		}
		if (dDest + graph.getWidth(dest) < dSrc) {
			return false; // target left of source
		}
		return true;
	}


}
