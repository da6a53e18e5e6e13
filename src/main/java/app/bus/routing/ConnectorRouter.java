/*
 * Routes each edge orthogonally by trying every pairing of source and target port candidates. For
 * each pairing it builds a fixed-pattern route in both directions and keeps the cheapest by a
 * summed score of length, bends, port costs, crossings and an orientation penalty. Crossings are
 * found through two sorted sweep-event lists, one in plain coordinates and one with x and y
 * swapped. Layout fills both lists first from node bounds and, when an affected-edge provider
 * exists, from the routes of edges it leaves out. Every route that is set is added to both lists,
 * so edges routed later pay for crossing it; other edges are routed before self loops.
 */
package app.bus.routing;

import app.graph2.Accessors;
import app.graph2.CachedState;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.PointPath;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.SegmentIterator;
import app.graph2.Sorting;
import app.layout.Attribute;
import app.layout.ChainLink;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.EdgeLabel2;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.layout.Keys;
import app.layout.LayoutAlgorithm;
import app.layout.NodeBounds;
import app.layout.Rectangle2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 *  Edge router that routes each edge along the cheapest combination of source and target
 *  port candidates. The edges are routed in two phases.
 */
@SuppressWarnings({"StatementWithEmptyBody", "ConstantConditions"})
public class ConnectorRouter extends ChainLink
{
	// Marker that layout registers when no provider is present under it, so the size check of
	// prepareGraph runs once; the same call removes it again at the end.
	private static final Key<Boolean> nodeSizeCheckedKey = new Key<Boolean>(Boolean.class, ConnectorRouter.class, "OrthogonalPatternEdgeRouter", "OrthogonalPatternEdgeRouterNodeSizeCheckedDpKey" );

	// Default value of affectedKey. Layout reads the affected-edge provider under whatever key is
	// set; when the graph has none, every edge is routed and no existing route counts as an
	// obstacle.
	@Nonnull
	public static final Key<Boolean> affectedEdgesDpKey = new Key<Boolean>(Boolean.class, ConnectorRouter.class, "OrthogonalPatternEdgeRouter", "DefaultAffectedEdgesDpKey");
	
	private static final int iterationLimit = 100000;

	// Starting value of bendCost, so by default each bend adds 1.0 to a route's score and a
	// same-side self loop adds 2.0 through sameSideCost.
	private static final double defaultWeight = 1.0;
	
	 
  /**
   * The minimum distance between an edge and an obstacle such as a node or another edge.
   */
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

  /**
   * Base cost of a single bend.
   */
	private double bendCost = defaultWeight;

  /**
   * Cost of a single edge crossing.
   */
	private double crossingPenalty = 5.0;

  /**
   * Cost of a single node crossing.
   */
	private double nodeCrossingCost = 50.0;

	private static final double tolerance = 1.0e-03;

  /**
   * Whether coordinates of extended paths are snapped to the grid.
   */
	private boolean avoidObstacles;
	

	// Grid origin set through setGridOrigin. computePortPoint snaps free anchors against it
	// directly, while routeBetween turns it with the scene into activeGridOrigin for the absolute
	// snapping of route steps.
	private Point anchorPoint = new Point(0.0, 0.0);

	/** Grid spacing used for snapping. */
	private double gridSize = 10.0;

	private Point gridOffset;

  /**
   * The origin of the grid.
   */
  private Point gridOrigin;

  /**
   * The spacing of the grid lines.
   * Corresponds to the width and height of the grid blocks.
   *
   * @see #gridOrigin
   */
  private double gridSpacing = 10;

  /**
   * The grid origin that coordinates are snapped to.
   */
  private Point activeGridOrigin;

    /**
     * Accuracy that is used to check if two points are on the same x/y coordinate, to tolerate floating point errors.
     */
    private static final double ACCURACY = 0.001;

	/** Sweep events of the obstacles in the graph along the x axis. */
	private List<Object> horizontalEvents2 = new ArrayList<Object>();
	
	/** Sweep events of the obstacles in the graph along the y axis. */
	private List<Object> horizontalEvents = new ArrayList<Object>();
	
    /**
     * Stamp of the segment that is currently processed by the sweep.
     */
	private int count;
	
	
	private static final boolean debug = false;

	// Threshold on the running total of open-object counts in sweepEvents; long-open objects are
	// split only while that total exceeds it.
	private int maxOpenCount = 50;

	// Number of events an object may stay open since it was last opened before sweepEvents closes
	// it and opens it again at the current position.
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
	private Reader affectedEdges;
	
	
	// Holds the edge overlap cost behind getEdgeOverlapCost and setEdgeOverlapCost. EdgeObject
	// charges it when a new segment overlaps a stored vertical one, and it starts at 0.
	private double depth;

	/** The monotonic path restriction. */
	private byte orientation = (byte) Owner.NONE.getValue();

	
	// Filled in layout from five providers, in the order of these fields: source port candidates,
	// target port candidates, source port constraint, target port constraint and node candidates.
	// Each may be null when the graph has no such provider, and collectEdges then falls through to
	// its next source of candidates.
	private Reader leadingLookup;
	private Reader labelKey;
	private Reader leadingSpanLookup;
	private Reader targetPortKey;
	private Reader neighborLookup;
	
	
	private static final int SLOT_0 = 0;

	private static final int SLOT_1 = 1;

	private static final int SLOT_2 = 2;

	private static final int SLOT_3 = 3;


	/**
	 * Creates a new instance.
	 */
	public ConnectorRouter() {
		super((LayoutAlgorithm) null);
		// The four side-only candidates fill defaultEdges, which is the last fallback of
		// collectEdges and keepEdges when no other source yields candidates.
		defaultEdges.add(Attribute.create(Compass.NORTH));
		defaultEdges.add(Attribute.create(Compass.EAST));
		defaultEdges.add(Attribute.create(Compass.SOUTH));
		defaultEdges.add(Attribute.create(Compass.WEST));
	}


	/**
	 * @return the monotonic path restriction
	 */
	@Nonnull
	public Owner getMonotonicPathRestriction() {
		// orientation is kept as the restriction's byte value, so each call converts it back to
		// the constant.
		return Owner.fromValue(orientation);
	}

	/**
	 * 
	 * @param restriction the monotonic path restriction
	 */
	public void setMonotonicPathRestriction(@Nonnull Owner restriction) {
		// Only these four constants are stored, so orientation always holds NONE, BOTH, HORIZONTAL
		// or VERTICAL; any other constant throws and leaves the previous restriction in place.
		switch (restriction) {
			case NONE :
			case BOTH :
			case HORIZONTAL :
			case VERTICAL :
				orientation = (byte) restriction.getValue();
				break;
			default :
				throw new IllegalArgumentException(
					"Unknown monotonic path restriction: " + (byte) restriction.getValue());
		}
	}


	/**
	 * @return whether paths are restricted to be vertically monotonic
	 */
	private boolean allowsVerticalPath() {
		// True for VERTICAL and BOTH. computeRouteCost then charges the orientation penalty to any
		// path that preferredOrientation does not classify as VERTICAL or BOTH.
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
		// The same test for HORIZONTAL and BOTH. Under BOTH a path must pass both checks, so only
		// a path classified BOTH escapes the penalty.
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
	public void layout(@Nonnull Graph graph) {
		// True only when this call registers the marker, so a marker a caller registered
		// beforehand stays in place after layout returns.
		boolean tmpRegisterNonPlanar = false;

		/*
		 * check the node sizes once and mark the graph as checked
		 */
		if (graph.getDataProvider(nodeSizeCheckedKey) == null) {
			// The size check throws before the marker is added, so an invalid graph leaves no
			// marker behind.
			prepareGraph(graph);
			graph.addDataProvider(
				nodeSizeCheckedKey,
				Accessors.constant(Boolean.valueOf(true)));
			tmpRegisterNonPlanar = true;
		}
		
		this.propagate(graph);

		// With no edges nothing is read or routed, and the sweep lists keep whatever an earlier
		// call left in them.
		if (graph.edgeCount() > 0) {
			// new QualifiedName().apply(graph): no class declares the step this names

			affectedEdges = graph.getDataProvider(affectedKey);
			leadingLookup = graph.getDataProvider(Keys.SOURCE_PORT_KEY);
			labelKey = graph.getDataProvider(Keys.TARGET_PORT_KEY);
			leadingSpanLookup = graph.getDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
			targetPortKey = graph.getDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
			neighborLookup = graph.getDataProvider(EdgeLabel2.NODE_CANDIDATES_KEY);
			/* 
			 * preprocessing
			 */
			collectSegments(graph);
				
			// check runs once per edge in each phase. When isStopRequested reports true, only the
			// candidate search of the current edge ends early: that edge still gets the best route
			// found so far, and the loop goes on with the next edge.
			CachedState cache = CachedState.create(graph);
			Guard route = new Guard();

			// phase 0 routes the edges that are not hierarchical, phase 1 the hierarchical ones
			for (int phase = 0; phase < 2;) {
				for (EdgeIterator cursor = graph.edgeCursor();
					cursor.ok();) {
					cache.check();
					// Because min starts at the largest double, the first pairing scoring below it
					// is taken. If none scores below it, the route stays empty and the size check
					// further down leaves the edge unrouted.
					double min = Double.MAX_VALUE;
					boolean reverse = false;
					route.clear();
					Edge e = cursor.currentEdge();

					if (phase == 0 && e.isSelfLoop()) {
						cursor.next();
						continue;
					}
					
					if (phase == 1 && !e.isSelfLoop()) {
						cursor.next();
						continue;
					}
						
					if (affectedEdges == null || affectedEdges.getBool(e)) {
						Node2 s = e.source();
						Node2 t = e.target();
						// obj1 holds the source candidates and obj2 the target candidates. With
						// the four default sides on each end this gives 16 pairings, so 32 routes
						// are built and scored.
						Iterable obj1 = collectEdges(graph, e, true);
						Iterable obj2 = collectEdges(graph, e, false);
						boolean stopNowInPhase = false;
						for (Iterator i2 = obj1.iterator();
							i2.hasNext() && !stopNowInPhase;
							) {
								
							Attribute obj = (Attribute) i2.next();
							for (Iterator i3 = obj2.iterator();
								i3.hasNext();
								) {
								Attribute obj3 = (Attribute) i3.next();
								// Each pairing is routed from source to target and also from
								// target to source with the candidates swapped. The strict
								// comparison keeps the earlier route on ties, so a forward route
								// beats an equally cheap reverse one and earlier pairings beat
								// later ones.
								Guard sourceTarget = routeBetween(graph, s, t, obj, obj3);
								double costSoFar =
									computeRouteCost(e, sourceTarget, obj, obj3);
								if (costSoFar < min) {
									min = costSoFar;
									route = sourceTarget;
									reverse = false;
								}
								Guard sourceTarget2 = routeBetween(graph, t, s,  obj3, obj);
								double costSoFar2 =
									computeRouteCost(e, sourceTarget2, obj3, obj);
								if (costSoFar2 < min) {
									min = costSoFar2;
									route = sourceTarget2;
									reverse = true;
								}
								// The check follows both routes of a pairing, so a stop request is
								// seen only after a full pairing has been scored.
								if (cache.isStopRequested()) {
									stopNowInPhase = true;
									break;
								}
							}
						}
						// A one-point route is not set, and neither is the empty route left when
						// no pairing scored.
						if (route.size() <= 1) {
							// don't route
						} else {
							// A route found from target to source runs backwards, so it is turned
							// around to start at the source before it is set.
							if (reverse) {
								route.reverse();
							}
							graph.setRoute(e, route);
							// The chosen route joins both sweep lists, so the cost of every later
							// edge counts crossings and overlaps with it.
							addSweepEvents(route);
						}
					} 
					cursor.next();
				}
				phase++;
			}
		}

		if (tmpRegisterNonPlanar) {
			graph.removeDataProvider(nodeSizeCheckedKey);
		}
	}





	// Protected, so subclasses may replace the check. The negated comparisons reject NaN widths
	// and heights as well as negative ones.
	protected void prepareGraph(@Nonnull Graph graph) {
		// routes are laid along the node sides, so every node needs a size
		for (NodeIterator it = graph.nodeCursor(); it.ok(); it.next()) {
			Node2 node = it.current2();
			if (!(graph.getWidth(node) >= 0) || !(graph.getHeight(node) >= 0)) {
				throw new IllegalArgumentException("node without a valid size: " + node);
			}
		}
	}

	/**
	 * @param wnode the bounds of the node
	 * @return two port candidates on each side of the node
	 */
	private Collection<Object> createPortPoints(NodeBounds wnode) {
		// Builds eight fixed candidates, two per side, each minDistance in from a corner and given
		// as offsets from the node centre, which is how routeBetween adds them. For a 60 by 40
		// node with minDistance 10, the top pair lies at (-20, -20) and (20, -20) and the right
		// pair at (30, -10) and (30, 10). collectEdges adds them only for self loops; the local
		// 0.10 is the fourth argument of each.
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
				Compass.NORTH,
				tolerance));

		/**
		 * top side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				p_w * 0.5 - minDistance,
				-p_h * 0.5,
				Compass.NORTH,
				tolerance));

		/**
		 * Right side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				p_w * 0.5,
				minDistance - p_h * 0.5,
				Compass.EAST,
				tolerance));

		/**
		 * Right side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				p_w * 0.5,
				p_h * 0.5 - minDistance,
				Compass.EAST,
				tolerance));

		/**
		 * bottom side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				p_w * 0.5 - minDistance,
				p_h * 0.5,
				Compass.SOUTH,
				tolerance));

		/**
		 * bottom side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				-p_w * 0.5 + minDistance,
				p_h * 0.5,
				Compass.SOUTH,
				tolerance));

		/**
		 * left side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				-p_w * 0.5,
				p_h * 0.5 - minDistance,
				Compass.WEST,
				tolerance));

		/**
		 * left side
		 */
		ports.add(
			Attribute.createFixedCandidate(
				-p_w * 0.5,
				-p_h * 0.5 + minDistance,
				Compass.WEST,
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
	

	// Empties both lists and fills them again from node bounds and obstacle routes, then sweeps
	// each list. This leaves every event sorted and carrying its open count before any route is
	// scored.
	private void collectSegments(Graph graph) {
		horizontalEvents.clear();
		horizontalEvents2.clear();
		
		// These three providers let NodeObject skip the cost of a group node for edges attached
		// inside it; if any of them is null, that exemption is off.
		Reader groupKey = graph.getDataProvider(GroupingDataKeys.GROUP_KEY);
		Reader nodeNameKey = graph.getDataProvider(GroupingDataKeys.NODE_ID_KEY);
		Reader parentNodeNameKey = graph.getDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY);
		
		for (NodeIterator niter = graph.nodeCursor();
			niter.ok();
			) {
			Node2 node = niter.current2();
			NodeBounds rect1 = ((Graph)node.getGraph()).getNodeBounds(node);
			double mx = rect1.getX();
			double my = rect1.getY();
			double mw = rect1.getWidth();
			double mh = rect1.getHeight();
			
			// The constructor takes its last three arguments as keys, flags and nodeKeys. The node
			// id provider therefore becomes keys, the group provider becomes flags and the parent
			// id provider becomes nodeKeys.
			NodeObject no = new NodeObject(node, mx, my, mw, mh, nodeNameKey, groupKey, parentNodeNameKey);
			// In the plain list a node opens at its left x and closes at its right x, spanning its
			// y range. A node at (10, 20) of size 30 by 40 opens at 10, closes at 40 and spans 20
			// to 60.
			SweepEvent evt1 = new SweepEvent(true, mx, my, (my+mh), no); 
			SweepEvent evt2 = new SweepEvent(false, (mx+mw), my, (my+mh), no); 
			horizontalEvents2.add(evt1);
			horizontalEvents2.add(evt2);
			
			// The same node with x and y swapped goes into the transposed list. There it opens at
			// my, closes at my plus mh and spans its x range, so horizontal segments can be tested
			// by the same code.
			NodeObject no2 = new NodeObject(node, my, mx, mh, mw, nodeNameKey, groupKey, parentNodeNameKey);

			SweepEvent evt11 = new SweepEvent(true, my, mx, (mx+mw), no2); 
			SweepEvent evt21 = new SweepEvent(false, (my+mh), mx, mx+mw, no2); 
			horizontalEvents.add(evt11);
			horizontalEvents.add(evt21);

			for (EdgeIterator i2 = node.backwardCursorFrom((Edge) null);
				i2.ok();
				) {
				// With no provider the test below fails, so no route becomes an obstacle here.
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
							// Each segment is ordered by x for the plain list and separately by y
							// for the transposed one, so every pair opens at the smaller
							// coordinate. The points (50, 10) and (20, 10) open at x 20 and close
							// at x 50 in the plain list.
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
		// Sorting and counting happen once per list here; routes added later are inserted in order
		// by addSegmentEvents instead.
		sweepEvents(horizontalEvents2);
		sweepEvents(horizontalEvents);
	}

	// Compares the vertical extents of the two end nodes and returns false only when one lies
	// wholly above the other with a gap. A source at y 0 with height 30 and a target at y 50 give
	// false; touching extents count as overlapping.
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

	// The same test on the horizontal extents: false only when one node lies wholly left of the
	// other with a gap between them.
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

    // Looks for candidates in a fixed order and stops at the first source that yields a list. The
    // order is: candidates stored for the edge, the edge's port constraint, candidates stored for
    // the end node, the layout orientation, then the four defaults. The result always goes through
    // keepEdges.
    private Collection<Object> collectEdges(Graph g, Edge e, boolean leading) {
        String mode = RoutingScope.currentMode();
        Collection<Object> items = null;

        // Candidates stored directly for the edge.
        Reader target = leading && mode != null ? this.leadingLookup : this.labelKey;
        // If a candidate provider exists, the constraint step is skipped even when the provider
        // returns null for this edge, and the search goes on with node candidates.
        if (target != null) {
            items = (Collection) target.read(e);
        } else {
            // Otherwise derive them from the edge's port constraint.
            target = leading && mode != null ? this.leadingSpanLookup : this.targetPortKey;
            if (target != null) {
                EdgeLabel constraint = (EdgeLabel) target.read(e);
                if (constraint != null) {
                    items = new ArrayList<>();
                    // With a mode the constraint's single side keeps its own bit; without one it
                    // widens to the mask of all four sides before fromMask picks the candidate's
                    // direction.
                    int set = this.sidesMask(constraint.getSide());
                    Attribute candidate;
                    // With a mode, a strong constraint becomes a fixed candidate at the edge's
                    // stored end offset with cost 0. In every other case it becomes a side-only
                    // candidate.
                    if (constraint.isStrong()) {
                        Point d;
                        if (leading) {
                            d = g.getSourceOffset(e);
                            if (mode == null) {
                                d = g.getTargetOffset(e);
                            }
                        } else {
                            d = g.getTargetOffset(e);
                        }
                        candidate = Attribute.of(d.x, d.y, fromMask(set), 0.0D);
                        if (mode == null) {
                            candidate = Attribute.create(fromMask(set));
                        }
                    } else {
                        candidate = Attribute.create(fromMask(set));
                    }
                    items.add(candidate);
                }
            }
        }

        Node2 n1 = e.source();
        Node2 n2 = e.target();

        // Candidates stored for the end node.
        if (items == null) {
            Reader label = this.neighborLookup;
            if (label != null) {
                // Node candidates come from the source node for the leading end and from the
                // target node otherwise; without a mode only the first entry is kept.
                EdgeLabel2 value = (EdgeLabel2) label.read(leading ? n1 : n2);
                if (value != null) {
                    items = new ArrayList<>();
                    Iterator i$ = value.items();
                    while (i$.hasNext()) {
                        EdgeLabel2.Item i = (EdgeLabel2.Item) i$.next();
                        items.add(i.getPoint());
                        if (mode == null) {
                            // without a mode only the first entry is taken
                            break;
                        }
                    }
                }
            }
        }

        // Candidates from the layout orientation.
        if (items == null) {
            // Only a pure HORIZONTAL or VERTICAL restriction adds candidates here. If the nodes
            // overlap on the tested axis, the list stays empty but non-null, which stops the
            // default step below, and keepEdges then returns the defaults.
            if (this.orientation == (byte) Owner.HORIZONTAL.getValue() || this.orientation == (byte) Owner.VERTICAL.getValue()) {
                items = new ArrayList<>();
                if (this.orientation == (byte) Owner.VERTICAL.getValue() && !overlapsInX(g, e)) {
                    // True when the target lies above the source. The source end then gets NORTH,
                    // plus SOUTH without a mode, and the target end gets SOUTH. With the source at
                    // y 100 and the target at y 0, the edge leaves upward and enters from below.
                    boolean sourceLeft = g.getY(n2) < g.getY(n1);
                    if (leading && sourceLeft || !leading && !sourceLeft) {
                        items.add(Attribute.create(Compass.NORTH));
                        if (mode == null) {
                            items.add(Attribute.create(Compass.SOUTH));
                        }
                    } else {
                        items.add(Attribute.create(Compass.SOUTH));
                    }
                } else if (this.orientation == (byte) Owner.HORIZONTAL.getValue() && !overlapsInY(g, e)) {
                    // True when the source lies right of the target. The source end then gets WEST
                    // and the target end EAST; the sides swap otherwise.
                    boolean sourceLeftVert = g.getX(n1) > g.getX(n2);
                    if (leading && sourceLeftVert || !leading && !sourceLeftVert) {
                        items.add(Attribute.create(Compass.WEST));
                        if (mode == null) {
                            items.add(Attribute.create(Compass.EAST));
                        }
                    } else {
                        items.add(Attribute.create(Compass.EAST));
                    }
                }
            }
        }

        if (items == null) {
            // The defaults are copied, so adding the eight corner candidates for a self loop
            // leaves defaultEdges itself unchanged.
            items = new ArrayList<Object>(this.defaultEdges);
            if (e.isSelfLoop()) {
                items.addAll(this.createPortPoints(g.getNodeBounds(leading ? n1 : n2)));
            }
        }

        return this.keepEdges(items);
    }

    // Maps a constraint side to a bit mask. With a mode each side keeps its own bit; without one
    // every side widens to all four. ANY and unknown values always give all four.
    private int sidesMask(Compass sides) {
        String mode = RoutingScope.currentMode();
        int all = Compass.NORTH.getValue() | Compass.EAST.getValue() | Compass.SOUTH.getValue() | Compass.WEST.getValue();
        switch (sides) {
            case NORTH:
                return mode != null ? Compass.NORTH.getValue() : all;
            case EAST:
                return mode != null ? Compass.EAST.getValue() : all;
            case SOUTH:
                return mode != null ? Compass.SOUTH.getValue() : all;
            case WEST:
                return mode != null ? Compass.WEST.getValue() : all;
            case ANY:
            default:
                return all;
        }
    }

    // With a mode set, each candidate becomes one candidate per side it covers, keeping its fixed
    // offset and cost. Only ANY covers several sides, so a fixed ANY candidate at (5, 0) with cost
    // 1 yields four fixed candidates at (5, 0), one per side. An empty outcome falls back to the
    // defaults.
    private Collection<Object> keepEdges(Collection<Object> items) {
        String mode = RoutingScope.currentMode();
        Collection<Object> result = new ArrayList<>();

        if (items == null) {
            result = this.defaultEdges;
            if (mode != null) {
                return result;
            }
        }

        // Split each candidate into one candidate per side it covers.
        for (Attribute a : (Collection<Attribute>) (Collection) items) {
            int north = sideMask(a) & Compass.NORTH.getValue();
            if (mode == null) {
                return north != 0 ? this.defaultEdges : result;
            }

            if (north == Compass.NORTH.getValue()) {
                if (a.isFixed()) {
                    result.add(Attribute.of(a.getX(), a.getY(), Compass.NORTH, a.getCost()));
                } else {
                    result.add(Attribute.of(Compass.NORTH, a.getCost()));
                }
            }

            if ((sideMask(a) & Compass.EAST.getValue()) == Compass.EAST.getValue()) {
                if (a.isFixed()) {
                    result.add(Attribute.of(a.getX(), a.getY(), Compass.EAST, a.getCost()));
                } else {
                    result.add(Attribute.of(Compass.EAST, a.getCost()));
                }
            }

            if ((sideMask(a) & Compass.SOUTH.getValue()) == Compass.SOUTH.getValue()) {
                if (a.isFixed()) {
                    result.add(Attribute.of(a.getX(), a.getY(), Compass.SOUTH, a.getCost()));
                } else {
                    result.add(Attribute.of(Compass.SOUTH, a.getCost()));
                }
            }

            if ((sideMask(a) & Compass.WEST.getValue()) == Compass.WEST.getValue()) {
                if (a.isFixed()) {
                    result.add(Attribute.of(a.getX(), a.getY(), Compass.WEST, a.getCost()));
                } else {
                    result.add(Attribute.of(Compass.WEST, a.getCost()));
                }
            }
        }

        if (result.isEmpty()) {
            result = this.defaultEdges;
        }

        return result;
    }

    private Guard routeBetween(Graph graph, Node2 from, Node2 to,
            Attribute fromAttachment, Attribute toAttachment) {
        // Builds one orthogonal route from a start anchor on the from node to an end anchor on the
        // to node. It turns the scene according to the from side, picks a fixed step pattern from
        // the target side and from where the two boxes lie relative to each other, and turns the
        // points back at the end.
        Guard route = new Guard();

        NodeBounds sourceBounds = graph.getNodeBounds(from);
        NodeBounds targetBounds = graph.getNodeBounds(to);

        // computePortPoint places side 2 at the bottom, 4 at the right and 8 at the left. The
        // switch below turns the scene for those same three values; any other source side is
        // routed as it is.
        int sourceSide = fromAttachment.getDirection().getValue();
        int targetSide = toAttachment.getDirection().getValue();

        // The scene is rotated so that every source side is routed the same way;
        // the finished route is rotated back at the end
        double m00 = 1.0, m01 = 0.0, m10 = 0.0, m11 = 1.0;

        // Bounds and fixed anchors are mapped forward with the transpose of the matrix set here,
        // and the route is mapped back with the matrix itself at the end. For case 4 the point
        // (10, 3) becomes (3, -10) and returns to (10, 3).
        switch (sourceSide) {
            case 4:
                m00 = 0; m01 = -1; m10 = 1; m11 = 0;
                // The turned box starts at the image of the original corner with the largest x.
                // For case 4 the box (0, 0, 40, 20) becomes (0, -40, 20, 40).
                sourceBounds = new Rectangle2(sourceBounds.getY(), -(sourceBounds.getX() + sourceBounds.getWidth()),
                        sourceBounds.getHeight(), sourceBounds.getWidth());
                targetBounds = new Rectangle2(targetBounds.getY(), -(targetBounds.getX() + targetBounds.getWidth()),
                        targetBounds.getHeight(), targetBounds.getWidth());
                // The grid origin is turned with the scene, so snapped steps land on grid lines of
                // the unturned drawing once the route is turned back.
                this.activeGridOrigin = new Point(anchorPoint.getY(), -anchorPoint.getX());
                // The target side gets the matching turn on the north, east, south, west order:
                // three quarter turns here, one half turn in case 2 and one quarter turn in case
                // 8.
                targetSide = rotateFlags(targetSide, (byte) 2);
                break;

            case 2:
                m00 = -1; m01 = 0; m10 = 0; m11 = -1;
                sourceBounds = new Rectangle2(-(sourceBounds.getX() + sourceBounds.getWidth()),
                        -(sourceBounds.getY() + sourceBounds.getHeight()),
                        sourceBounds.getWidth(), sourceBounds.getHeight());
                targetBounds = new Rectangle2(-(targetBounds.getX() + targetBounds.getWidth()),
                        -(targetBounds.getY() + targetBounds.getHeight()),
                        targetBounds.getWidth(), targetBounds.getHeight());
                this.activeGridOrigin = new Point(-anchorPoint.getX(), -anchorPoint.getY());
                targetSide = rotateFlags(targetSide, (byte) 1);
                break;

            case 8:
                m00 = 0; m01 = 1; m10 = -1; m11 = 0;
                sourceBounds = new Rectangle2(-(sourceBounds.getY() + sourceBounds.getHeight()),
                        sourceBounds.getX(),
                        sourceBounds.getHeight(), sourceBounds.getWidth());
                targetBounds = new Rectangle2(-(targetBounds.getY() + targetBounds.getHeight()),
                        targetBounds.getX(),
                        targetBounds.getHeight(), targetBounds.getWidth());
                this.activeGridOrigin = new Point(-anchorPoint.getY(), anchorPoint.getX());
                targetSide = rotateFlags(targetSide, (byte) 0);
                break;

            default:
                // With no turn, the field holds the same object as anchorPoint, the grid origin.
                this.activeGridOrigin = anchorPoint;
                break;
        }

        // Undefined anchors are placed by the router, defined ones are rotated with the scene
        Attribute fromAnchor;
        if (!fromAttachment.isFixed()) {
            // A free source anchor is always computed for the NORTH side value, whatever its own
            // direction; a free target anchor uses the turned target side.
            fromAnchor = computePortPoint(fromAttachment, sourceBounds, Compass.NORTH.getValue());
        } else {
            double anchorX = fromAttachment.getX();
            double anchorY = fromAttachment.getY();
            // Fixed anchors are centre offsets and are turned with the same transpose as the
            // bounds.
            double newX = anchorX * m00 + anchorY * m10;
            double newY = anchorX * m01 + anchorY * m11;
            fromAnchor = Attribute.of(newX, newY, fromAttachment.getDirection(), fromAttachment.getCost());
        }

        Attribute toAnchor;
        if (!toAttachment.isFixed()) {
            toAnchor = computePortPoint(toAttachment, targetBounds, targetSide);
        } else {
            double anchorX = toAttachment.getX();
            double anchorY = toAttachment.getY();
            double newX = anchorX * m00 + anchorY * m10;
            double newY = anchorX * m01 + anchorY * m11;
            toAnchor = Attribute.of(newX, newY, toAttachment.getDirection(), toAttachment.getCost());
        }

        byte connectorDirection;
        // relativeSide only yields 0 to 7, so 8 is free for the self-loop pattern.
        if (from == to) {
            // Self loop
            connectorDirection = 8;
        } else {
            // The code says where the from box lies relative to the to box in the turned frame,
            // for example 0 when it lies above and 2 when it lies left of the to box.
            connectorDirection = relativeSide(sourceBounds, targetBounds);
        }

        double sourceX = sourceBounds.getX();
        double sourceY = sourceBounds.getY();
        double targetX = targetBounds.getX();
        double targetY = targetBounds.getY();

        double sourceHeight = sourceBounds.getHeight();
        double sourceWidth = sourceBounds.getWidth();
        double targetHeight = targetBounds.getHeight();
        double targetWidth = targetBounds.getWidth();

        double sourceCenterX = sourceX + 0.5 * sourceWidth;
        double sourceCenterY = sourceY + 0.5 * sourceHeight;
        double targetCenterX = targetX + 0.5 * targetWidth;
        double targetCenterY = targetY + 0.5 * targetHeight;

        // Anchors are offsets from the node centers
        double fromX = sourceCenterX + fromAnchor.getX();
        double fromY = sourceCenterY + fromAnchor.getY();
        double toX = targetCenterX + toAnchor.getX();
        double toY = targetCenterY + toAnchor.getY();

        // Every route starts at the from anchor; only the two overlap cases of pattern 1 replace
        // this point.
        route.add(new Point(fromX, fromY));

        // Each pattern appends orthogonal steps: extendDown lowers y, extendUp raises it,
        // extendLeft lowers x and extendRight raises it. Amounts are written relative to fromY,
        // lastX or lastY, so each step ends at an absolute coordinate. The common first step ends
        // minDistance short of sourceY, so sourceY 100 with minDistance 10 gives y 90; a
        // zero-length step adds no point.
        switch (connectorDirection) {
            // Pattern 0: the from box lies above the to box, while the first step moves away from
            // it toward smaller y. The route therefore goes round the from box's right side.
            case 0: {
                double rightGap = sourceX + sourceWidth - fromX;
                double targetRightGap = targetX + targetWidth - fromX;
                double toOffset = toX - fromX;
                double sourceBottom = sourceY + sourceHeight;
                double targetTop = targetY;
                double limit;
                if (this.avoidObstacles) {
                    // limit is the channel position minDistance past the from box's far edge,
                    // snapped when the grid is on. hasMinGaps tells whether a channel there keeps
                    // minDistance from both boxes.
                    limit = snapToGrid(sourceY + sourceHeight + minDistance, true, true);
                } else {
                    limit = sourceY + sourceHeight + minDistance;
                }

                switch (targetSide) {
                    case 1:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        // When the end anchor lies more than minDistance right of the from box,
                        // the route turns straight to it. Otherwise it goes round the right side
                        // and crosses back through the gap between the boxes.
                        if (toOffset > rightGap + minDistance) {
                            extendRight(route, toOffset, false);
                            extendUp(route, toY - lastY(route), false);
                        } else {
                            extendRight(route, rightGap + minDistance, true);
                            // If there is room, the crossing runs minDistance past the from box;
                            // otherwise it runs halfway between the boxes. A from box ending at y
                            // 100 and a to box starting at y 112 give a crossing at y 106.
                            if (hasMinGaps(sourceBottom, targetTop, limit)) {
                                extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            } else {
                                extendUp(route, sourceY + sourceHeight + 0.5 * (targetY - (sourceY + sourceHeight))
                                        - lastY(route), false);
                            }
                            extendLeft(route, lastX(route) - toX, false);
                            extendUp(route, toY - lastY(route), false);
                        }
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (targetRightGap > rightGap) {
                            extendRight(route, targetRightGap + minDistance, true);
                        } else {
                            extendRight(route, rightGap + minDistance, true);
                        }
                        extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                        extendLeft(route, lastX(route) - toX, false);
                        extendDown(route, lastY(route) - toY, false);
                        break;
                    case 4:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        // The detour clears whichever right edge lies further out, the from box's
                        // or the to box's.
                        extendRight(route, Math.max(targetRightGap, rightGap) + minDistance, true);
                        extendUp(route, toY - lastY(route), false);
                        extendLeft(route, lastX(route) - toX, false);
                        break;
                    case 8:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (targetRightGap > rightGap) {
                            extendRight(route, targetRightGap + minDistance, true);
                        } else {
                            extendRight(route, rightGap + minDistance, true);
                        }
                        extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                        extendLeft(route, lastX(route) - targetX + minDistance, true);
                        extendDown(route, lastY(route) - toY, false);
                        extendRight(route, toX - lastX(route), false);
                        break;
                }
                break;
            }

            // Pattern 1: the from box lies below the to box, so the first step heads toward it.
            // leftOfTarget and rightOfTarget tell whether the start lies beside the to box
            // horizontally.
            case 1: {
                boolean leftOfTarget = fromX < targetX;
                boolean rightOfTarget = fromX > targetX + targetWidth;

                switch (targetSide) {
                    case 1:
                        if (leftOfTarget) {
                            extendDown(route, fromY - targetY + minDistance, true);
                            extendRight(route, toX - fromX, false);
                        } else if (rightOfTarget) {
                            extendDown(route, fromY - targetY + minDistance, true);
                            extendLeft(route, fromX - toX, false);
                        } else {
                            extendDown(route, fromY - sourceY + minDistance, true);
                            extendRight(route, targetX + targetWidth - fromX + minDistance, true);
                            extendDown(route, sourceY - targetY, true);
                            extendLeft(route, lastX(route) - toX, false);
                        }
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2: {
                        // Horizontal overlap of both nodes
                        double overlapStart = sourceX;
                        if (targetX > sourceX) {
                            overlapStart = targetX;
                        }
                        double overlapEnd = targetX + targetWidth;
                        if (sourceX + sourceWidth < targetX + targetWidth) {
                            overlapEnd = sourceX + sourceWidth;
                        }
                        double overlapMiddle = overlapStart + 0.5 * (overlapEnd - overlapStart);

                        // Fixed anchors decide the shape. Two fixed anchors on the same x, within
                        // ACCURACY, give one straight segment; otherwise the route jogs across
                        // minDistance beyond the from box.
                        if (fromAttachment.isFixed() && toAttachment.isFixed()) {
                            if (Math.abs(fromX - toX) < ACCURACY) {
                                extendDown(route, fromY - toY, false);
                            } else {
                                extendDown(route, fromY - sourceY + minDistance, true);
                                extendRight(route, toX - fromX, false);
                                extendDown(route, lastY(route) - toY, false);
                            }
                        } else if (fromAttachment.isFixed()) {
                            if (fromX >= overlapStart && fromX <= overlapEnd) {
                                extendDown(route, fromY - toY, false);
                            } else {
                                extendDown(route, fromY - sourceY + minDistance, true);
                                extendRight(route, overlapMiddle - fromX, false);
                                extendDown(route, sourceY - toY - minDistance, false);
                            }
                        } else if (toAttachment.isFixed()) {
                            if (toX >= overlapStart && toX <= overlapEnd) {
                                // When only the target anchor is fixed and lies in the shared
                                // range, the route restarts at the anchor's x on sourceY. Since a
                                // free from anchor sits at sourceY, the drop ends at toY.
                                route.clear();
                                route.add(new Point(toX, sourceY));
                                extendDown(route, fromY - toY, false);
                            } else {
                                extendDown(route, fromY - sourceY + minDistance, true);
                                extendRight(route, toX - fromX, false);
                                extendDown(route, sourceY - toY - minDistance, false);
                            }
                        } else {
                            // With both anchors free, the route is rebuilt as one straight segment
                            // at the middle of the shared range, running from sourceY to targetY
                            // plus targetHeight. A from box at y 100 to 140 and a to box at y 0 to
                            // 50 give (30, 100) to (30, 50).
                            route.clear();
                            route.add(new Point(overlapMiddle, sourceY));
                            extendDown(route, sourceY - (targetY + targetHeight), false);
                        }
                        break;
                    }
                    case 4:
                        if (rightOfTarget) {
                            extendDown(route, fromY - toY, false);
                            extendLeft(route, fromX - toX, false);
                        } else {
                            extendDown(route, fromY - sourceY + minDistance, true);
                            extendRight(route, targetX + targetWidth - fromX + minDistance, true);
                            extendDown(route, lastY(route) - toY, false);
                            extendLeft(route, lastX(route) - toX, false);
                        }
                        break;
                    case 8:
                        if (leftOfTarget) {
                            extendDown(route, fromY - toY, false);
                            extendRight(route, toX - fromX, false);
                        } else {
                            extendDown(route, fromY - sourceY + minDistance, true);
                            extendLeft(route, fromX - targetX + minDistance, true);
                            extendDown(route, lastY(route) - toY, false);
                            extendRight(route, toX - lastX(route), false);
                        }
                        break;
                }
                break;
            }

            // Pattern 4: the from box lies above and left of the to box. The checks against limit
            // decide whether a vertical channel fits between the from box's right edge and the to
            // box's left edge.
            case 4: {
                double sourceRight = sourceX + sourceWidth;
                double targetLeft = targetX;
                double limit;
                if (this.avoidObstacles) {
                    limit = snapToGrid(sourceX + sourceWidth + minDistance, true, true);
                } else {
                    limit = sourceX + sourceWidth + minDistance;
                }

                switch (targetSide) {
                    case 1:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        extendRight(route, toX - fromX, false);
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(sourceRight, targetLeft, limit)) {
                            extendRight(route, sourceX + sourceWidth + minDistance - fromX, true);
                            extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                            extendRight(route, toX - lastX(route), false);
                        } else {
                            extendRight(route, targetX + targetWidth + minDistance - fromX, true);
                            extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                            extendLeft(route, lastX(route) - toX, false);
                        }
                        extendDown(route, lastY(route) - toY, false);
                        break;
                    case 4:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        extendRight(route, targetX + targetWidth - fromX + minDistance, true);
                        extendUp(route, toY - lastY(route), false);
                        extendLeft(route, lastX(route) - toX, false);
                        break;
                    case 8:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(sourceRight, targetLeft, limit)) {
                            extendRight(route, sourceX + sourceWidth + minDistance - fromX, true);
                        } else {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                        }
                        extendUp(route, toY - lastY(route), false);
                        extendRight(route, toX - lastX(route), false);
                        break;
                }
                break;
            }

            // Pattern 5, above and right: the mirror of pattern 4. It tests for a channel between
            // the to box's right edge and the from box's left edge, with limit rounded down.
            case 5: {
                double targetRight = targetX + targetWidth;
                double sourceLeft = sourceX;
                double limit;
                if (this.avoidObstacles) {
                    limit = snapToGrid(sourceX - minDistance, false, true);
                } else {
                    limit = sourceX - minDistance;
                }

                switch (targetSide) {
                    case 1:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        extendLeft(route, fromX - toX, false);
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetRight, sourceLeft, limit)) {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                        } else {
                            extendRight(route, sourceX + sourceWidth - fromX + minDistance, true);
                        }
                        extendUp(route, minDistance + targetY + targetHeight - lastY(route), true);
                        extendLeft(route, lastX(route) - toX, false);
                        extendDown(route, lastY(route) - toY, false);
                        break;
                    case 4:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetRight, sourceLeft, limit)) {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                        } else {
                            extendRight(route, sourceX + sourceWidth - fromX + minDistance, true);
                        }
                        extendUp(route, toY - lastY(route), false);
                        extendLeft(route, lastX(route) - toX, false);
                        break;
                    case 8:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        extendLeft(route, fromX - targetX + minDistance, true);
                        extendUp(route, toY - lastY(route), false);
                        extendRight(route, toX - lastX(route), false);
                        break;
                }
                break;
            }

            // Pattern 7, from box below and right: limit sits minDistance short of sourceY, and
            // hasMinGaps tests whether a channel fits between the to box's far edge and that edge.
            // Detours go round the from box's right side.
            case 7: {
                double targetBottom = targetY + targetHeight;
                double sourceTop = sourceY;
                double limit;
                if (this.avoidObstacles) {
                    limit = snapToGrid(sourceY - minDistance, false, false);
                } else {
                    limit = sourceY - minDistance;
                }

                switch (targetSide) {
                    case 1:
                        extendDown(route, fromY - targetY + minDistance, true);
                        extendLeft(route, fromX - toX, false);
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetBottom, sourceTop, limit)) {
                            extendLeft(route, fromX - toX, false);
                            extendDown(route, lastY(route) - toY, false);
                        } else {
                            extendRight(route, sourceX + sourceWidth + minDistance - lastX(route), true);
                            extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            extendLeft(route, lastX(route) - toX, false);
                            extendDown(route, lastY(route) - toY, false);
                        }
                        break;
                    case 4:
                        extendDown(route, fromY - toY, false);
                        extendLeft(route, fromX - toX, false);
                        break;
                    case 8:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetBottom, sourceTop, limit)) {
                            extendLeft(route, fromX - targetX + minDistance, true);
                            extendDown(route, lastY(route) - toY, false);
                        } else {
                            extendRight(route, sourceX + sourceWidth - fromX + minDistance, true);
                            extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            extendLeft(route, lastX(route) - targetX + minDistance, true);
                            extendDown(route, lastY(route) - toY, false);
                        }
                        extendRight(route, toX - lastX(route), false);
                        break;
                }
                break;
            }

            // Pattern 6, from box below and left: the same channel test as pattern 7, but detours
            // go round the from box's left side.
            case 6: {
                double targetBottom = targetY + targetHeight;
                double sourceTop = sourceY;
                double limit;
                if (this.avoidObstacles) {
                    limit = snapToGrid(sourceY - minDistance, false, false);
                } else {
                    limit = sourceY - minDistance;
                }

                switch (targetSide) {
                    case 1:
                        extendDown(route, fromY - targetY + minDistance, true);
                        extendRight(route, toX - fromX, false);
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetBottom, sourceTop, limit)) {
                            extendRight(route, toX - fromX, false);
                            extendDown(route, lastY(route) - toY, false);
                        } else {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                            extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            extendRight(route, toX - lastX(route), false);
                            extendDown(route, lastY(route) - toY, false);
                        }
                        break;
                    case 4:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetBottom, sourceTop, limit)) {
                            extendRight(route, targetX + targetWidth - fromX + minDistance, true);
                            extendDown(route, lastY(route) - toY, false);
                        } else {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                            extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            extendRight(route, targetX + targetWidth + minDistance - lastX(route), true);
                            extendDown(route, lastY(route) - toY, false);
                        }
                        extendLeft(route, lastX(route) - toX, false);
                        break;
                    case 8:
                        extendDown(route, fromY - toY, false);
                        extendRight(route, toX - fromX, false);
                        break;
                }
                break;
            }

            // Pattern 2, from box left of the to box. sourceDepth, targetDepth and toDepth measure
            // from the start's y to sourceY, to targetY and to the end anchor's y.
            case 2: {
                double sourceDepth = fromY - sourceY;
                double targetDepth = fromY - targetY;
                double toDepth = fromY - toY;
                double sourceRight = sourceX + sourceWidth;
                double targetLeft = targetX;
                double limit;
                if (this.avoidObstacles) {
                    limit = snapToGrid(sourceX + sourceWidth + minDistance, true, true);
                } else {
                    limit = sourceX + sourceWidth + minDistance;
                }

                switch (targetSide) {
                    case 1:
                        // The first step clears, by minDistance, whichever box reaches further
                        // toward smaller y.
                        if (sourceDepth > targetDepth) {
                            extendDown(route, fromY - sourceY + minDistance, true);
                        } else {
                            extendDown(route, fromY - targetY + minDistance, true);
                        }
                        extendRight(route, toX - fromX, false);
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(sourceRight, targetLeft, limit)) {
                            extendRight(route, sourceX + sourceWidth - fromX + minDistance, true);
                            extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                        } else {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                            if (sourceY + sourceHeight + minDistance > targetY + targetHeight) {
                                extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            } else {
                                extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                            }
                        }
                        extendRight(route, toX - lastX(route), false);
                        extendDown(route, lastY(route) - toY, false);
                        break;
                    case 4:
                        if (sourceDepth > targetDepth) {
                            extendDown(route, fromY - sourceY + minDistance, true);
                        } else {
                            extendDown(route, fromY - targetY + minDistance, true);
                        }
                        extendRight(route, targetX + targetWidth - fromX + minDistance, true);
                        extendUp(route, toY - lastY(route), false);
                        extendLeft(route, lastX(route) - toX, false);
                        break;
                    case 8:
                        // If the end anchor lies at least minDistance beyond sourceY, the route
                        // needs a single bend. Otherwise it clears the box and enters the gap: at
                        // limit when that keeps minDistance from both boxes, or else halfway
                        // between them.
                        if (toDepth >= sourceDepth + minDistance) {
                            extendDown(route, toDepth, false);
                            extendRight(route, toX - fromX, false);
                        } else {
                            extendDown(route, sourceDepth + minDistance, true);
                            if (hasMinGaps(sourceRight, targetLeft, limit)) {
                                extendRight(route, sourceX + sourceWidth + minDistance - lastX(route), true);
                            } else {
                                extendRight(route, targetX - 0.5 * (targetX - (sourceX + sourceWidth)) - lastX(route),
                                        false);
                            }
                            extendUp(route, toY - lastY(route), false);
                            extendRight(route, toX - lastX(route), false);
                        }
                        break;
                }
                break;
            }

            // Pattern 3, from box right of the to box: the mirror of pattern 2, with the gap
            // tested between the to box's right edge and the from box's left edge.
            case 3: {
                double sourceDepth = fromY - sourceY;
                double targetDepth = fromY - targetY;
                double toDepth = fromY - toY;
                double targetRight = targetX + targetWidth;
                double sourceLeft = sourceX;
                double limit;
                if (this.avoidObstacles) {
                    limit = snapToGrid(sourceX - minDistance, false, true);
                } else {
                    limit = sourceX - minDistance;
                }

                switch (targetSide) {
                    case 1:
                        if (sourceDepth > targetDepth) {
                            extendDown(route, fromY - sourceY + minDistance, true);
                        } else {
                            extendDown(route, fromY - targetY + minDistance, true);
                        }
                        extendLeft(route, fromX - toX, false);
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetRight, sourceLeft, limit)) {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                            extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                        } else {
                            extendRight(route, sourceX + sourceWidth - fromX + minDistance, true);
                            if (sourceY + sourceHeight + minDistance > targetY + targetHeight) {
                                extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            } else {
                                extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                            }
                        }
                        extendLeft(route, lastX(route) - toX, false);
                        extendDown(route, lastY(route) - toY, false);
                        break;
                    case 4:
                        if (toDepth >= sourceDepth + minDistance) {
                            extendDown(route, toDepth, false);
                            extendLeft(route, fromX - toX, false);
                        } else {
                            extendDown(route, sourceDepth + minDistance, true);
                            if (hasMinGaps(targetRight, sourceLeft, limit)) {
                                extendLeft(route, fromX - sourceX + minDistance, true);
                            } else {
                                extendLeft(route, fromX - (targetX + targetWidth)
                                        - 0.5 * (sourceX - (targetX + targetWidth)), false);
                            }
                            extendUp(route, toY - lastY(route), false);
                            extendLeft(route, lastX(route) - toX, false);
                        }
                        break;
                    case 8:
                        if (sourceDepth > targetDepth) {
                            extendDown(route, fromY - sourceY + minDistance, true);
                        } else {
                            extendDown(route, fromY - targetY + minDistance, true);
                        }
                        extendLeft(route, fromX - targetX + minDistance, true);
                        extendUp(route, toY - lastY(route), false);
                        extendRight(route, toX - lastX(route), false);
                        break;
                }
                break;
            }

            case 8: {
                // Self loop around the node
                double loopOffset = Math.min(sourceHeight, sourceWidth) / 2.0;
                extendDown(route, fromY - sourceY + loopOffset, true);

                switch (targetSide) {
                    case 1: {
                        double horizontalOffset = fromX - toX;
                        // When both anchors share an x, the horizontal step ends one unit right of
                        // the node's left edge, so the loop still has a horizontal leg.
                        if (horizontalOffset != 0.0) {
                            extendLeft(route, horizontalOffset, false);
                        } else {
                            extendLeft(route, fromX - sourceX - 1.0, false);
                        }
                        extendUp(route, toY - lastY(route), false);
                        break;
                    }
                    case 2:
                        extendLeft(route, fromX - sourceX + loopOffset, true);
                        extendUp(route, sourceY + sourceHeight + loopOffset - lastY(route), true);
                        extendRight(route, toX - lastX(route), false);
                        extendDown(route, lastY(route) - toY, false);
                        break;
                    case 4:
                        extendRight(route, sourceX + sourceWidth - fromX + loopOffset, true);
                        extendUp(route, toY - lastY(route), false);
                        extendLeft(route, lastX(route) - toX, false);
                        break;
                    case 8:
                        extendLeft(route, fromX - sourceX + loopOffset, true);
                        extendUp(route, toY - lastY(route), false);
                        extendRight(route, toX - lastX(route), false);
                        break;
                }
                break;
            }
        }

        // Rotate the route back into the original orientation
        ListNode node = route.head();
        // Each visited point is replaced by a new Point using the matrix directly, the inverse of
        // the forward turn. In case 8 the point (-3, 10) returns to (10, 3).
        while (node != null) {
            Point point = (Point) node.getValue();
            double x = point.x;
            double y = point.y;

            double newX = x * m00 + y * m01;
            double newY = x * m10 + y * m11;

            node.setValue(new Point(newX, newY));
            node = node.getPrev();
        }

        return route;
    }

    /* ======================================================== */
    /*				Attributes / Members					   	*/
    /* ======================================================== */

    /**
     * A path segment between two consecutive points.
     */
    private static class SegmentPair {

        /**
         * preferredOrientation builds these from consecutive route points, first to second in
         * route order.
         */
        private Point first, second;

        SegmentPair(Point first, Point second) {
            this.first = first;
            this.second = second;
        }

        /**
         * Exact equality decides verticality, with no tolerance. A zero-length segment counts as
         * vertical but is neither increasing nor decreasing.
         */
        final boolean isVertical() {
            return first.x == second.x;
        }

        boolean isIncreasing() {
            return isVertical() && first.y > second.y;
        }

        boolean isDecreasing() {
            return isVertical() && first.y < second.y;
        }

        boolean isAscendingCrossAxis() {
            return !isVertical() && first.x < second.x;
        }

        boolean isDescendingCrossAxis() {
            return !isVertical() && first.x > second.x;
        }

        /**
         * Index of the segment's direction, from 0 to 3, used to count the directions along a path.
         */
        int kind() {
            // Index 0 is a vertical step toward smaller y, 1 toward larger y, 2 a horizontal step
            // toward smaller x, and 3 everything else, including a zero-length segment.
            if (isIncreasing()) return 0;
            if (isDecreasing()) return 1;
            if (isDescendingCrossAxis()) return 2;
            return 3;
        }
    }

    /* ======================================================== */
    /*				Channel Router								*/
    /* ======================================================== */

    protected double computeRouteCost(@Nonnull Edge edge, @Nonnull Guard channel, @Nonnull Attribute source, @Nonnull Attribute target) {

        // Sums five protected scores that subclasses may override. For a four-point route of
        // length 100 with default costs and no crossings, bends give 2.0 and length gives 0.99,
        // before port costs and penalties.
        double relativeLengthScore = relativeLengthScore(edge,channel, source, target);
        double bendScore = bendCost(edge,channel, source, target);
        double overlapScore = segmentOverlapCost(edge,channel, source, target);
        double sameSideScore = sameSideCost(edge,channel, source, target);
        double pScore = portCost(edge,channel, source, target);


        /* A bend forced by an end point is penalized additionally */
        if(needsBendPenalty(channel, source, target)) {
            // An end leaving along a side its port does not cover adds the bend score again, but
            // at most 5.
            pScore += Math.min(bendScore, 5); // Capped at 5
        }

        /* An already routed edge gets neither the length score nor the orientation penalty */
        if (edge.isSelfLoop()) {
            // For a self loop, the length score and the orientation penalty are left out and
            // sameSideCost is counted. For every other edge, sameSideScore is computed but not
            // added.
            return bendScore + overlapScore + sameSideScore + pScore;
        }

        /* Penalty for a path that does not fit the preferred orientation */
        double inDirectionWeight = 0;

        /* Check if the direction fits! */
        if(orientation != (byte) Owner.NONE.getValue()){

            byte pathOrientation = preferredOrientation(channel, source, target);

            // The penalty applies when the restriction demands a monotony the path's
            // classification lacks. A NONE classification fails under every restriction; under
            // BOTH only a BOTH classification passes.
            if((allowsVerticalPath() && pathOrientation != (byte) Owner.VERTICAL.getValue() && pathOrientation != (byte) Owner.BOTH.getValue()) ||
                    (allowsHorizontalPath() && pathOrientation != (byte) Owner.HORIZONTAL.getValue() && pathOrientation != (byte) Owner.BOTH.getValue())){

                /* Does not fit in current prefered orientation, is a worse choice compared to the others! */
                inDirectionWeight = 100000;
            }
        }

        // A route carrying the 100000 penalty loses to a fitting route unless the fitting route's
        // other scores exceed 100000.
        return relativeLengthScore + bendScore + overlapScore + pScore + inDirectionWeight;
    }

    /**
     * @return true iff the path has at least two points and its first or last segment is aligned in a way that the
     * port of that end point does not allow.
     */
    private static boolean needsBendPenalty(Guard path, Attribute source, Attribute target) {

        // With fewer than two points there is no end segment to test.
        if (path.size() < 2) return false; // No bend?

        // From port to channel block!
        return (
                isEndpointAligned(path, source, true) || isEndpointAligned(path, target, false)
        );

    }

    /**
     * @param first    true if it should check the first channel block (start port point), else the last (end port
     *                 point)
     * @return true if the end segment is vertical and the port has neither LEFT nor RIGHT, or if it is horizontal and
     * the port has neither TOP nor BOTTOM. False otherwise.
     */
    private static boolean isEndpointAligned(Guard path, Attribute port, boolean first) {

        // pA is the end point and pB its neighbour on the route; a segment that is neither
        // horizontal nor vertical is never flagged.
        final Point pA = (Point) (first ? path.peekFirstValue() : path.peekLastValue());
        final Point pB = (Point) (first ? path.head().next().getValue() : path.tail().previous().getValue());

        if (Math.abs(pA.getX() - pB.getX()) < ACCURACY) {
            return (!port.covers(Compass.WEST) && !port.covers(Compass.EAST));
        }

        if (Math.abs(pA.getY() - pB.getY()) < ACCURACY) {
            return (!port.covers(Compass.NORTH) && !port.covers(Compass.SOUTH));
        }

        return false;
    }


    /**
     * Classifies the path by the directions of its segments: VERTICAL, HORIZONTAL, BOTH or NONE.
     */
    private byte preferredOrientation(
            Guard path,
            Attribute source, Attribute target) {

        // orientation counts segments per kind: indices 0 and 1 for the two vertical directions, 2
        // and 3 for the horizontal ones.
        int[] orientation = new int[4];

        SegmentPair first = null, last = null;
        SegmentPair current;
        Point start = null;
        Cursor2 cursor = path.cursor();
        while (cursor.ok()) {
            Point actual = (Point) cursor.current();

            if (start != null) {
                current = new SegmentPair(start, actual);
                orientation[current.kind()]++;

                if (first == null) {
                    first = current;
                }
                last = current;
            }

            start = actual;
            cursor.next();
        }

        byte _value = (byte) Owner.NONE.getValue();

        // VERTICAL needs y never to move both ways, and each end must either have a direction
        // other than ANY or a vertical end segment. This test runs first, so a path qualifying for
        // both gets VERTICAL.
        if (orientation[0] == 0 || orientation[1] == 0) {

            if ((source.getDirection() != Compass.ANY || first.isVertical())
                    && (target.getDirection() != Compass.ANY || last.isVertical())) {
                _value = (byte) Owner.VERTICAL.getValue();
                return _value;
            }

        }

        // HORIZONTAL likewise needs x never to move both ways, and each end must either have a
        // direction or leave horizontally.
        if (orientation[2] == 0 || orientation[3] == 0) {

            if ((source.getDirection() != Compass.ANY || !first.isVertical())
                    && (target.getDirection() != Compass.ANY || !last.isVertical())) {
                _value = (byte) Owner.HORIZONTAL.getValue();
                return _value;
            }
        }

        // Mixed!
        if (orientation[2] != 0 && orientation[3] != 0) {
            return _value;
        }
        if (orientation[0] != 0 && orientation[1] != 0) {
            return _value;
        }

        return (byte) Owner.BOTH.getValue();
    }


    /* ======================================================== */
    /*				Channel Router								*/
    /* ======================================================== */

    /**
     * The port cost is the sum of both port offsets.
     */
    protected double portCost(@Nonnull Edge edge, @Nonnull Guard channel, @Nonnull Attribute source, @Nonnull Attribute target) {

        // Each candidate carries its own cost, and the port score is the sum for both ends.
        return source.getCost() + target.getCost();
    }

    /**
     * Every bend costs a certain factor!
     */
    protected double bendCost(@Nonnull Edge edge, @Nonnull Guard channel, @Nonnull Attribute source, @Nonnull Attribute target) {

        // Every inner point counts as a bend, so a five-point route costs three times bendCost.
        return bendCost * (channel.size() - 2);
    }

    /**
     * Penalizes an edge that starts and ends at the same node with ports of the same kind.
     */
    protected double sameSideCost(@Nonnull Edge edge, @Nonnull Guard channel, @Nonnull Attribute source, @Nonnull Attribute target) {

        // Check end points
        if (source.getDirection() != target.getDirection()) {
            // Only a self loop whose two ends share one direction pays, bendCost plus 1, which is
            // 2.0 by default.
            return 0.0;
        }
        if (edge.getSourceNode() != edge.getTargetNode()) {
            return 0.0;
        }

        return bendCost + 1.0;
    }

    /**
     * Maps the length of the path to a score between 0 and 1; longer paths score closer to 1.
     */
    protected double relativeLengthScore(@Nonnull Edge edge, @Nonnull Guard channel, @Nonnull Attribute source, @Nonnull Attribute target) {

        // Sums distanceTo between consecutive points and maps the total with 1 - 1/length: length
        // 4 gives 0.75 and length 100 gives 0.99. An empty or one-point route scores 0.
        double length = 0.0;

        Point prev = null;
        for (Point cur : (Iterable<Point>) (Iterable) channel) {
            if (prev == null) {
                prev = cur;
                continue;
            }
            length += prev.distanceTo(cur);
            prev = cur;
        }

        if (length > 0.0) {
            return 1 - (1 / length);
        }

        return 0.0;
    }


    /**
     * Sums, for each segment of the path, the costs of the stored segments that it crosses or overlaps.
     */
    protected double segmentOverlapCost(@Nonnull Edge edge, @Nonnull Guard channel, @Nonnull Attribute source, @Nonnull Attribute target) {

        // Returns 0 at once when all three costs are zero, so no sweep lookups are made.
        double crossingCost = 0.0;

        // No rules set up!
        if (getEdgeCrossingCost() == 0.0 && getEdgeOverlapCost() == 0.0 && getNodeCrossingCost() == 0.0) return crossingCost;

        Point prev = null;
        for (Point cur : (Iterable<Point>) (Iterable) channel) {
            if (prev != null) {

                // New stamp for this segment
                count++;


                double p1x, p1y, p2x, p2y;
                p1x = cur.x;
                p1y = cur.y;
                p2x = prev.x;
                p2y = prev.y;
                // A vertical segment is looked up in the plain list at its x, and a horizontal one
                // in the transposed list at its y, each within ACCURACY.
                if ((Math.abs(p1x - p2x) <= ACCURACY)) {

                    // Line is vertical
                    double top, bot;
                    top = Math.min(p1y, p2y);
                    bot = Math.max(p1y, p2y);
                    crossingCost = accumulateOverlap(edge, crossingCost, this.horizontalEvents2, p1x, top, bot);
                } else if ((Math.abs(p1y - p2y) <= ACCURACY)) {

                    // Line is horizontal
                    double left, right;

                    left = Math.min(p1x, p2x);
                    right = Math.max(p1x, p2x);

                    crossingCost = accumulateOverlap(edge, crossingCost, this.horizontalEvents, p1y, left, right);

                } else {

                    // Not orthogonal!
                    throw new IllegalStateException("Edge is not routed orthogonally!");
                }


            }

            prev = cur;

        }

        return crossingCost;
    }


    private double accumulateOverlap(Edge edge, double overlap, List<Object> events, double position, double min, double max) {
        // findIndexOf points just past the last event at or before position, with open events at
        // position counted before it. The walk therefore starts at the newest event that can leave
        // an object open there.
        int index = findIndexOf(position, events) - 1;
        if (index >= 0) {
            SweepEvent current = (SweepEvent) events.get(index);
            // remaining starts at the number of objects open after that event and falls with each
            // object charged, so the walk stops once all of them are found.
            int remaining = current.openEventCount;
            do {
                if (remaining == 0 || current == null) {
                    return overlap;
                }

                // A close event met walking back means its object ended before position, so the
                // object is stamped and its open event further back is not charged. Example: open
                // A at 0, open B at 5, close A at 8, query at 10: close A stamps A, B is charged,
                // and the walk stops before A's open event.
                if (!current.open) {
                    // Mark the object as seen by the current segment
                    current.sweepObject.position = this.count;
                } else if (current.open) {
                    if (current.sweepObject.position != this.count) {
                        // Add overlap score between current element and the segment being processed
                        overlap += current.sweepObject.crossingCost(edge, position, min, max, this);
                        remaining--;
                    }
                } else {
                    throw new RuntimeException("Event Type undefined!");
                }
                current = index > 0 ? ((SweepEvent) events.get(--index)) : null;

            } while (true);
        }

        return overlap;
    }

	/**
	 * Finds the index in the sorted event list at which an event with the
	 * given position belongs. Open events at the same position come first.
	 */
	private int findIndexOf(double offset, List<Object> gaps) {
		// An empty list, or one whose first event lies beyond offset, gives 0, which
		// accumulateOverlap turns into no lookups.
		try {
			if (gaps.isEmpty()) {
				return 0;
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		try {
			if (((SweepEvent) gaps.get(0)).x > offset) {
				return 0;
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		int low = 0;
		int high = gaps.size();
		// The binary search keeps low at an event below offset or opening at it, and high at an
		// event beyond offset or closing at it. With events at 0, 5 and 8 and offset 10 it returns
		// 3, the list size.
		while (true) {
			int candidate = (low + high) / 2;
			SweepEvent mark = (SweepEvent) gaps.get(candidate);
			if (mark.x < offset) {
				low = candidate;
			} else if (mark.x > offset) {
				high = candidate;
			} else if (mark.open) {
				low = candidate;
			} else {
				high = candidate;
			}
			if (high - low <= 1) {
				return high;
			}
		}
	}

	/** Finds the sorted list insertion index for a sweep event using
	 {@link Comparable}. */
	private int findInsertIndex(SweepEvent mark, List<Object> gaps) {
		// Returns the position after every event comparing at or below mark, so among equal events
		// a new one goes last; at the same x, compareTo sorts opens before closes.
		try {
			if (gaps.isEmpty()) {
				return 0;
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		try {
			if (((SweepEvent) gaps.get(0)).compareTo(mark) > 0) {
				return 0;
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		try {
			if (((SweepEvent) gaps.get(gaps.size() - 1)).compareTo(
					mark) < 0) {
				// An event sorting after the last one is appended without searching.
				return gaps.size();
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		int low = 0;
		int high = gaps.size();
		while (true) {
			int candidate = (low + high) / 2;
			if (((SweepEvent) gaps.get(candidate)).compareTo(mark) <= 0) {
				low = candidate;
			} else {
				high = candidate;
			}
			if (high - low <= 1) {
				return high;
			}
		}
	}

	/**
	 * Verifies that consecutive event positions exceed the minimum
	 * distance threshold.
	 *
	 * @param a first position
	 * @param b second position
	 * @param c third position
	 * @return true if both gaps meet the minimum distance
	 */
	private boolean hasMinGaps(double a, double b, double c) {
		try {
			// True when c lies at least minDistance past a and at least minDistance before b. With
			// minDistance 10, a 100 and c 110, it holds for b 130 but not for b 115, so a channel
			// needs a gap of at least twice minDistance.
			return c - a >= minDistance && b - c >= minDistance;
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
	}

	/** Extracts the x-coordinate of the last point in a guard. */
	private double lastX(Guard p) {
		// The guard must hold at least one point; every route here starts with one.
		return ((Point) p.peekLastValue()).x;
	}

	/** Extracts the y-coordinate of the last point in a guard. */
	private double lastY(Guard p) {
		return ((Point) p.peekLastValue()).y;
	}

	/**
	 * Computes the port offset from the centre of the given bounds for a
	 * side: 2 is the bottom, 4 the right, 8 the left and any other value
	 * the top side.
	 */
	private Attribute computePortPoint(Attribute t, NodeBounds bounds, int side) {
		// Returns a centre offset on the given side. The coordinate across the side is half the
		// box size with that side's sign; the other is 0, or, with the grid on, the signed shift
		// moving the side's middle onto the nearest grid line of anchorPoint.
		double x;
		double y;
		switch (side) {
		case 2:
			x = avoidObstacles
					? snapToGrid(bounds.getX() + 0.5 * bounds.getWidth(), true)
					: 0.0;
			y = bounds.getHeight() * 0.5;
			break;
		case 4:
			x = bounds.getWidth() * 0.5;
			y = avoidObstacles
					? snapToGrid(bounds.getY() + 0.5 * bounds.getHeight(), false)
					: 0.0;
			break;
		case 8:
			x = -bounds.getWidth() * 0.5;
			y = avoidObstacles
					? snapToGrid(bounds.getY() + 0.5 * bounds.getHeight(), false)
					: 0.0;
			break;
		default:
			x = avoidObstacles
					? snapToGrid(bounds.getX() + 0.5 * bounds.getWidth(), true)
					: 0.0;
			y = -bounds.getHeight() * 0.5;
		}
		return Attribute.of(x, y, t.getDirection(), t.getCost());
	}

	/**
	 * Quantises a coordinate to the nearest grid multiple aligned to
	 * the anchor point, returning the signed offset to snap.
	 */
	private double snapToGrid(double v, boolean isX) {
		// The negated test also returns 0 when gridSpacing is NaN.
		if (!avoidObstacles || !(gridSpacing > 0.0)) {
			return 0.0;
		}
		double anchor;
		try {
			anchor = isX ? anchorPoint.getX() : anchorPoint.getY();
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		// down and up are the signed shifts to the grid lines below and above v; the nearer one
		// wins and a tie goes up. With spacing 10 and anchor 0, v 23 gives -3 and v 25 gives 5; on
		// a grid line both are 0.
		double down = Math.floor((v - anchor) / gridSpacing) * gridSpacing + anchor - v;
		double up = Math.ceil((v - anchor) / gridSpacing) * gridSpacing + anchor - v;
		return Math.abs(down) < Math.abs(up) ? down : up;
	}

	/**
	 * Determines where a box lies relative to another box.
	 *
	 * @param bounds box to classify
	 * @param obstacle reference box
	 * @return encoded position: 0=above, 1=below, 2=left, 3=right,
	 *         4=above-left, 5=above-right, 6=below-left, 7=below-right
	 */
	private byte relativeSide(NodeBounds bounds, NodeBounds obstacle) {
		double segMinX = bounds.getX();
		double segMinY = bounds.getY();
		double segW = bounds.getWidth();
		double segH = bounds.getHeight();
		double obsMinX = obstacle.getX();
		double obsMinY = obstacle.getY();
		double obsW = obstacle.getWidth();
		double obsH = obstacle.getHeight();
		// Separation on each axis
		boolean leftOf = segMinX < obsMinX && segMinX + segW < obsMinX;
		boolean rightOf = segMinX > obsMinX && segMinX > obsMinX + obsW;
		boolean aboveOf = segMinY < obsMinY && segMinY + segH < obsMinY;
		boolean belowOf = segMinY > obsMinY && segMinY > obsMinY + obsH;
		// Overlapping on the x-axis: decide by y
		if (!leftOf && !rightOf) {
			if (segMinY + segH < obsMinY) {
				return 0;
			}
			if (segMinY > obsMinY + obsH) {
				return 1;
			}
			// When the boxes overlap on both axes, the smaller minimum y decides, and an equal one
			// gives 1.
			if (segMinY < obsMinY) {
				return 0;
			}
			return 1;
		}
		// Overlapping on the y-axis: decide by x
		if (!aboveOf && !belowOf) {
			if (segMinX + segW < obsMinX) {
				return 2;
			}
			if (segMinX > obsMinX + obsW) {
				return 3;
			}
			if (segMinX < obsMinX) {
				return 2;
			}
			return 3;
		}
		// Separated on both axes: diagonal position
		if (segMinX < obsMinX) {
			if (segMinY < obsMinY) {
				return 4;
			}
			if (!(segMinY > obsMinY)) {
				return 0;
			}
			return 6;
		}
		if (!(segMinX > obsMinX)) {
			return 0;
		}
		if (segMinY < obsMinY) {
			return 5;
		}
		if (!(segMinY > obsMinY)) {
			return 0;
		}
		return 7;
	}

	/**
	 * Decodes port flags into a directional array with north, east,
	 * south and west as indices 0–3. Only the first matching direction
	 * is set.
	 *
	 * @param flags encoded port flags
	 * @return [north, east, south, west] booleans
	 */
	private static boolean[] decodeFlags(int flags) {
		// Only the first set side in north, east, south, west order survives, so a mask with
		// several sides decodes to one.
		boolean[] result = new boolean[4]; // 0=N, 1=E, 2=S, 3=W
		try {
			if ((flags & Compass.NORTH.getValue()) != 0) {
				result[0] = true;
			} else if ((flags & Compass.EAST.getValue()) != 0) {
				result[1] = true;
			} else if ((flags & Compass.SOUTH.getValue()) != 0) {
				result[2] = true;
			} else if ((flags & Compass.WEST.getValue()) != 0) {
				result[3] = true;
			}
		} catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
		return result;
	}

	/**
	 * Builds encoded port flags from a directional array. Only the first
	 * set direction, in the order north, east, south, west, is encoded.
	 *
	 * @param directions [north, east, south, west] booleans
	 * @return encoded port flags
	 */
	private static int encodeFlags(boolean[] directions) {
		int flags = 0;
		if (directions[0]) {
			flags |= Compass.NORTH.getValue(); // N
		} else if (directions[1]) {
			flags |= Compass.EAST.getValue(); // E
		} else if (directions[2]) {
			flags |= Compass.SOUTH.getValue(); // S
		} else if (directions[3]) {
			flags |= Compass.WEST.getValue(); // W
		}
		return flags;
	}

	/**
	 * Rotates the direction held in an encoded port mask by quarter
	 * turns.
	 *
	 * @param flags encoded port flags
	 * @param rotation 0, 1 or 2 for one, two or three quarter turns
	 * @return rotated encoded port flags
	 */
	private int rotateFlags(int flags, byte rotation) {
		// Moves the single decoded side forward by one, two or three places in north, east, south,
		// west order. EAST gives SOUTH with rotation 0, WEST with 1 and NORTH with 2. A mask with
		// no side returns 0, and an unknown rotation throws.
		boolean[] directions = decodeFlags(flags);
		for (int p = 0; p < directions.length; p++) {
			if (directions[p]) {
				int target;
				switch (rotation) {
				case 0:
					target = (p + 1) % directions.length;
					break;
				case 1:
					target = (p + 2) % directions.length;
					break;
				case 2:
					target = (p + 3) % directions.length;
					break;
				default:
					throw passThrough(new IllegalArgumentException(
							"Undefined angle given: " + rotation));
				}
				directions[target] = true;
				directions[p] = false;
				break;
			}
		}
		return encodeFlags(directions);
	}

  // Rounds a coordinate to the grid: up with ceil, down with floor, on x when horizontal and
  // otherwise on y. With origin x 5, spacing 10 and c 23, rounding up gives 25 and rounding down
  // gives 15. Grid values stay unchanged.
  // One side maps to its own value; several sides (or none) to ANY.
  private static Compass fromMask(int mask) {
    for (Compass side : Compass.values()) {
      if (side != Compass.ANY && side.getValue() == mask) {
        return side;
      }
    }
    return Compass.ANY;
  }

  // The sides a candidate covers as a mask; ANY covers all four.
  private static int sideMask(Attribute a) {
    if (a.getDirection() == Compass.ANY) {
      return Compass.NORTH.getValue() | Compass.EAST.getValue() | Compass.SOUTH.getValue() | Compass.WEST.getValue();
    }
    return a.getDirection().getValue();
  }

  // Returns an absolute coordinate against activeGridOrigin, so the result holds only inside
  // routeBetween after that origin is turned. The two-argument overload instead returns a shift
  // against anchorPoint.
  private double snapToGrid(double c, boolean up, boolean horizontal) {

    if (!avoidObstacles) {
      return c;
    }

    if (up) {

      if (horizontal) {
        return Math.ceil((c - activeGridOrigin.x) / gridSpacing) * gridSpacing + activeGridOrigin.x;
      }

      return Math.ceil((c - activeGridOrigin.y) / gridSpacing) * gridSpacing + activeGridOrigin.y;
    }

    if (horizontal) {
      return Math.floor((c - activeGridOrigin.x) / gridSpacing) * gridSpacing + activeGridOrigin.x;
    }

    return Math.floor((c - activeGridOrigin.y) / gridSpacing) * gridSpacing + activeGridOrigin.y;
  }

  // Raises y by amount. When snapping, the end rounds up, in the direction of travel, so a snapped
  // step never falls short: with spacing 10 and origin 0, y 100 and amount 12 give 112 and then
  // 120.
  private void extendUp(Guard guard, double amount, boolean snapTo) {

    final double x = lastX(guard);
    final double y = lastY(guard);

    final double ns = snapTo && avoidObstacles ? snapToGrid(y + amount, true, false) : y + amount;
    if (ns != y) {
      guard.add(new Point(x, ns));
    }
  }

  // Lowers x by amount, rounding down when snapping, so the step again never falls short.
  private void extendLeft(Guard guard, double amount, boolean snapTo) {

    final double x = lastX(guard);
    final double y = lastY(guard);

    final double ns = snapTo && avoidObstacles ? snapToGrid(x - amount, false, true) : x - amount;
    if (ns != x) {
      guard.add(new Point(ns, y));
    }
  }

  // Raises x by amount, rounding up when snapping.
  private void extendRight(Guard guard, double amount, boolean snapTo) {

    final double x = lastX(guard);
    final double y = lastY(guard);

    final double ns = snapTo && avoidObstacles ? snapToGrid(x + amount, true, true) : x + amount;
    if (ns != x) {
      guard.add(new Point(ns, y));
    }
  }

  // Lowers y by amount, rounding down when snapping: from y 100 a step of 12 ends at 88, snapped
  // to 80 with spacing 10 and origin 0.
  private void extendDown(Guard guard, double amount, boolean snapTo) {

    final double x = lastX(guard);
    final double y = lastY(guard);

    final double ns = snapTo && avoidObstacles ? snapToGrid(y - amount, false, false) : y - amount;
    if (ns != y) {
      guard.add(new Point(x, ns));
    }
  }

  /**
   * Adds two {@link SweepEvent sweep events} E_1 and E_2 to the given event list.
   * Both E_1 and E_2 are bound together to the same {@link EdgeObject edge} <em>E</em>.
   *
   * @param x1    the x-coordinate of the opening event E_1
   * @param yTo   the y-coordinate describing one end of the edge <em>E</em>
   * @param x2    the x-coordinate of the closing event E_2
   * @param yFrom the y-coordinate describing the other end of the edge <em>E</em>
   */
  private void addEventPair(List<Object> eventList, double x1, double yTo, double x2, double yFrom) {
    // collectSegments calls this for obstacle routes and orders the points so x1 is not above x2;
    // the events keep the y range sorted.
    final EdgeObject e = new EdgeObject(x1, yTo, x2, yFrom);
    final double ymin = Math.min(yTo, yFrom);
    final double ymax = Math.max(yTo, yFrom);
    final SweepEvent eventBegin = new SweepEvent(true, x1, ymin, ymax, e);
    final SweepEvent eventEnd = new SweepEvent(false, x2, ymin, ymax, e);

    eventList.add(eventBegin);
    eventList.add(eventEnd);
  }



  /**
   * Processes the given events according to a sweep line mechanism.
   * For each event, the total number of open segments is counted.
   * Objects that stayed open for too long are closed and reopened at the current event.
   *
   * @param events a collection of sweep events
   * @see #addEventPair(List, double, double, double, double)
   */
  private void sweepEvents(List<Object> events) {

    // Events must be in order before counts are assigned, because openEventCount is later read as
    // the number of objects open after each event.
    Sorting.sortListWith(events, null);

    final SweepState openObjects = new SweepState();

    double x1 = -Double.MAX_VALUE;

    int numberOfOpenEdges;
    int totalNumberOfOpenEdges = numberOfOpenEdges = 0;

    for (int i = 0; i < events.size(); i++) {
      final SweepEvent e = (SweepEvent) events.get(i);

      // The split check runs only at the first event of each new x, and only while the accumulated
      // total exceeds maxOpenCount.
      if (e.x > x1 && totalNumberOfOpenEdges > maxOpenCount) {

        final List<SweepObject> reopen = new ArrayList<>();
        final Iterator openIt = openObjects.iterator();
        while (openIt.hasNext()) {
          final SweepObject n = (SweepObject) openIt.next();
          // distance counts events since the object's stored position. Each split inserts a close
          // event at the current index, shifting e one place right, and i++ follows it.
          final int distance = i - n.position;
          if (distance > maxEventDistance) {
            reopen.add(n);

            final SweepEvent cancel = n.createEvent(false, e.x);

            cancel.openEventCount = --numberOfOpenEdges;
            events.add(i, cancel);

            totalNumberOfOpenEdges -= i - e.sweepObject.position;

            i++;
          }
        }

        // The matching open events go in at the same x after the closes, with counts rising again.
        // Each object's position moves to its new open event, so a later backward walk meets a
        // recent open event for it.
        for (int g = reopen.size() - 1; g >= 0; g--) {
          final SweepObject obj = reopen.get(g);
          SweepEvent open = obj.createEvent(true, e.x);
          open.openEventCount = ++numberOfOpenEdges;

          events.add(i, open);

          obj.position = i;

          i++;

          totalNumberOfOpenEdges += numberOfOpenEdges;
        }
      }
      x1 = e.x;

      // An open event records its index in position; a close event removes its span from the
      // running total and resets position to 0.
      if (e.open) {
        openObjects.addObject(e.sweepObject);
        e.sweepObject.position = i;
        numberOfOpenEdges++;
      } else {
        openObjects.removeObject(e.sweepObject);

        totalNumberOfOpenEdges -= i - e.sweepObject.position;
        e.sweepObject.position = 0;
        numberOfOpenEdges--;
      }

      totalNumberOfOpenEdges += numberOfOpenEdges;

      // The stored count is the number of objects open after this event; accumulateOverlap reads
      // it and addSegmentEvents keeps it current.
      e.openEventCount = numberOfOpenEdges;
    }
  }

  /**
   * Creates pairs of sweep events E_1 and E_2 for each segment of the given guard,
   * once with swapped coordinates and once as they are.
   *
   * @param guard the chain of points whose segments are added
   */
  private void addSweepEvents(Guard guard) {

    // Every segment of a newly set route goes into the transposed list with x and y swapped and
    // into the plain list as is. Inserting in order means no new sweep is needed.
    Point last = null;
    final Iterator penIt = guard.iterator();
    while (penIt.hasNext()) {
      final Point point = (Point) penIt.next();
      if (last != null) {
        addSegmentEvents(new Point(point.y, point.x), new Point(last.y, last.x), horizontalEvents);
        addSegmentEvents(point, last, horizontalEvents2);
      }
      last = point;
    }
  }

  // The endpoints are ordered by x, so the object opens at the smaller one.
  private void addSegmentEvents(Point a, Point b, List<Object> eventStack) {

    Point left, right;
    if (a.x <= b.x) {
      left = a;
      right = b;
    } else {
      left = b;
      right = a;
    }

    final double x1 = left.getX();
    final double y1 = left.getY();
    final double x2 = right.getX();
    final double y2 = right.getY();

    final EdgeObject edgeObject = new EdgeObject(x1, y1, x2, y2);

    final SweepEvent open = new SweepEvent(true, x1, y1, y2, edgeObject);
    final SweepEvent close = new SweepEvent(false, x2, y2, y1, edgeObject);

    // Both indices are taken before anything is inserted. The close goes in first, at the larger
    // index, so openIndex still points where it should.
    final int closeIndex = findInsertIndex(close, eventStack);
    final int openIndex = findInsertIndex(open, eventStack);

    // The close event takes its predecessor's count, read before the loop raises it; events
    // between open and close gain one, and the open gets its predecessor's count plus one. Open A
    // at 0 (count 1) and close A at 10 (count 0), plus a segment from 5 to 20, give counts 1, 2,
    // 1, 0.
    final int lastOpenEventCount = closeIndex > 0 && eventStack.size() > closeIndex - 1
            ? ((SweepEvent) eventStack.get(closeIndex - 1)).openEventCount
            : 0;

    close.openEventCount = lastOpenEventCount;

    for (int i = openIndex; i < closeIndex; i++) {
      final SweepEvent counter = (SweepEvent) eventStack.get(i);
      counter.openEventCount++;
    }

    final int countBefore = openIndex > 0 && eventStack.size() > openIndex - 1
            ? ((SweepEvent) eventStack.get(openIndex - 1)).openEventCount
            : 0;

    open.openEventCount = countBefore + 1;

    eventStack.add(closeIndex, close);
    eventStack.add(openIndex, open);
  }

  private void validateEvents(List<Object> events) {
    int openCount = 0;
    for (int i = 1; i < events.size(); i++) {
      final SweepEvent e1 = (SweepEvent) events.get(i - 1);
      final SweepEvent e2 = (SweepEvent) events.get(i);
      if (e1.x > e2.x) {
        throw new RuntimeException("Ah!");
      } else if (e1.compareTo(e2) > 0) {
      }
    }


    for (int i = 0; i < events.size(); i++) {
      final SweepEvent e = (SweepEvent) events.get(i);

      if (e.open) {
        openCount++;
      } else {
        openCount--;
      }

      if (e.openEventCount != openCount) {
        throw new RuntimeException("Uh!");
      }
    }
  }





  // Layout reads the affected-edge provider under this key.
  @Nonnull
  public Object getDataProviderKey() {
    return affectedKey;
  }

  public void setDataProviderKey(@Nonnull Object key) {
    if (affectedKey == null) {
      throw new IllegalArgumentException("The given data provider key is null.");
    }


    affectedKey = key;
  }

  public double getMinDistance() {
    return minDistance;
  }

  public void setMinDistance(final double mind) {
    // minDistance sets the clearances in routeBetween, the corner inset of the self-loop
    // candidates and the gap test of hasMinGaps; zero is accepted.
    if (mind < 0) {
      throw new IllegalArgumentException("Minimum distance must not be negative: " + mind);
    }

    minDistance = mind;
  }

  public double getGridSpacing() {
    return gridSpacing;
  }

  public void setGridSpacing(final double spacing) {
    // The spacing divides in both snapping methods; values below 2 are rejected.
    if (spacing < 2) {
      throw new IllegalArgumentException("Grid spacing may not be less than 2 but is " + spacing + ".");
    }
    gridSpacing = spacing;
  }

  @Nonnull
  public Point getGridOrigin() {
    // Returns the stored object itself; routeBetween reads it again on every call.
    return anchorPoint;
  }

  public void setGridOrigin(@Nonnull Point origin) {

    if (origin == null) {
      throw new IllegalArgumentException("Grid origin must not be null.");
    }

    anchorPoint = origin;
  }

  public boolean isGridEnabled() {
    return avoidObstacles;
  }

  public void setGridEnabled(final boolean enabled) {
    // Turns on snapping in the route steps, in the channel limits and for the free anchors of
    // computePortPoint.
    avoidObstacles = enabled;
  }

  public double getEdgeCrossingCost() {
    return crossingPenalty;
  }

  public void setEdgeCrossingCost(double cost) {
    // EdgeObject charges this once per crossed stored segment. If it, the node crossing cost and
    // the overlap cost are all zero, segmentOverlapCost skips the sweep lookups.
    if (cost < 0) {
      throw new IllegalArgumentException("Negative edge crossing cost: " + cost);
    }

    crossingPenalty = cost;
  }

  public double getNodeCrossingCost() {
    return nodeCrossingCost;
  }

  public void setNodeCrossingCost(double cost) {
    if (cost < 0) {
      throw new IllegalArgumentException("Negative node crossing cost: " + cost);
    }

    nodeCrossingCost = cost;
  }

  public double getBendCost() {
    return bendCost;
  }

  public void setBendCost(double cost) {
    if (cost < 0) {
      throw new IllegalArgumentException("Negative bend cost: " + cost);
    }
    bendCost = cost;
  }

  public double getEdgeOverlapCost() {
    return depth;
  }

  public void setEdgeOverlapCost(final double cost) {
    if (cost < 0) {
      throw new IllegalArgumentException("Negative edge overlap cost: " + cost);
    }

    depth = cost;
  }

  // Returns its argument unchanged, so each catch block rethrows the same exception.
  private static IllegalArgumentException passThrough(IllegalArgumentException e) {
    return e;
  }

  /**
   * An object stretched along the x-axis of the plane between the
   * x-coordinates of its opening and closing sweep events.
   * Used for determining crossings and their costs.
   */
  static abstract class SweepObject {

    /**
     * Specifies the current position of the sweep event in the event list.
     */
    int position;

    /**
     * Builds a new event for this object at x, spanning its stored range; sweepEvents uses it to
     * split long-open objects.
     */
    abstract SweepEvent createEvent(boolean open, double x);

    /**
     * Determines the cost of a segment at the given x position spanning
     * the given y interval with respect to this sweep object.
     *
     * @param segment      the edge the segment belongs to
     * @param crossAxisPos the segment's x position
     * @param yBegin       the lower y-coordinate of the segment
     * @param yEnd         the upper y-coordinate of the segment
     * @param router       the router providing the costs
     *
     * @return the crossing cost, or 0 if there is no crossing
     */
    abstract double crossingCost(
            Edge segment,
            double crossAxisPos,
            double yBegin,
            double yEnd,
            ConnectorRouter router
    );
  }

  // A node box as a sweep object. The transposed list builds it with x and y swapped, so there
  // left and right hold y values.
  static class NodeObject extends SweepObject {
    private final Node2 node;

    private final double left;
    private final double bottom;
    private final double right;
    private final double top;

    private final Reader keys;
    private final Reader nodeKeys;
    private final Reader flags;

    NodeObject(Node2 node, final double upperLeftX, final double upperLeftY, final double width, final double height, Reader keys, Reader flags, Reader nodeKeys) {
      this.node = node;
      left = upperLeftX;
      // bottom is the box's smaller coordinate on the span axis and top its larger one.
      bottom = upperLeftY;
      right = upperLeftX + width;
      top = upperLeftY + height;

      this.keys = keys;
      this.flags = flags;
      this.nodeKeys = nodeKeys;
    }


    @Override
    double crossingCost(final Edge segment, double x, double y1, double y2, final ConnectorRouter router) {
      final Node2 nsrc = segment.source();
      final Node2 ntrg = segment.target();

      // If the node is a group whose id equals the parent id of the segment's source or target,
      // the segment pays nothing for it.
      if (keys != null && nodeKeys != null && flags != null) {
        if (flags.readBoolean(node)) {
          final Object k1 = keys.read(node);

          final Object k2 = nodeKeys.read(nsrc);
          final Object k3 = nodeKeys.read(ntrg);

          if (k2 != null && k2.equals(k1) || k3 != null && k3.equals(k1)) {
            return 0;
          }
        }
      }

      // The segment's own end nodes never charge.
      if (node == nsrc || node == ntrg) {
        return 0;
      }

      // The bounds are inclusive. For a node spanning x 0 to 40 and y 0 to 30, a vertical segment
      // at x 40 from y 20 to 60 is charged nodeCrossingCost, 50 by default.
      if (x >= left && x <= right) {
        if (y1 <= top && y2 >= bottom) {
          return router.getNodeCrossingCost();
        }

        return 0;
      }

      // segment is completely outside of node
      return 0;
    }

    @Override
    SweepEvent createEvent(boolean open, double x) {
      return new SweepEvent(open, x, bottom, top, this);
    }

    @Override
    public String toString() {
      return "NodeObject{" +
              "node=" + node +
              '}';
    }
  }






  /**
   * The sweep objects currently open on the sweep line.
   */
  private static class SweepState {

    /**
     * The map gives each open object its list node, so removal needs no search, and adding an
     * object already present does nothing.
     */
    final Map<Object, Object> segmentsByObject;
    final Guard sweepTree;

    SweepState() {
      segmentsByObject = new HashMap<>();
      sweepTree = new Guard();
    }

    void clear() {
      segmentsByObject.clear();
      sweepTree.clear();
    }

    void addObject(Object n) {
      if (!segmentsByObject.containsKey(n)) {
        // addFirst puts the newest object first in iteration order.
        ListNode dln = sweepTree.addFirst(n);
        segmentsByObject.put(n, dln);
      }
    }

    void removeObject(Object n) {
      if (segmentsByObject.containsKey(n)) {
        ListNode dln = (ListNode) segmentsByObject.remove(n);
        sweepTree.unlink(dln);
      }
    }


    Iterator iterator() {
      return sweepTree.iterator();
    }

  }





  static class SweepEvent implements Comparable {

    /**
     * If {@code true} then {@link #sweepObject} will be added to the sweep line.
     * Otherwise it will be removed.
     */
    final boolean open;

    /**
     * Along the cross axis, the position of either the beginning or end of {@link #sweepObject}.
     */
    final double x;

    /**
     * The begin position along the main axis.
     * It is guaranteed that
     * {@code yBegin <= yEnd}.
     *
     * @see #yEnd
     */
    final double yBegin;

    /**
     * The end position along the main axis.
     * It is guaranteed that
     * {@code yEnd >= yBegin}.
     *
     * @see #yBegin
     */
    final double yEnd;

    final SweepObject sweepObject;

    /**
     * The number of sweep objects open on the sweep line after this event.
     */
    int openEventCount;

    SweepEvent(boolean open, SweepObject sweepObject) {
      this(open, 0, 0, 0, sweepObject);
    }

    SweepEvent(boolean open, double x, double y0, double y1, SweepObject sweepObject) {
      this.open = open;
      this.sweepObject = sweepObject;

      this.x = x;

      // The two range ends are stored in order, so yBegin never exceeds yEnd whatever order the
      // caller passes them in.
      if (y0 < y1) {
        yBegin = y0;
        yEnd = y1;
      } else {
        yBegin = y1;
        yEnd = y0;
      }
    }

    @Override
    public int compareTo(Object o) {
      SweepEvent other = (SweepEvent) o;
      // Events are ordered by x, and at equal x opens come before closes, so an object opening
      // where another closes counts as overlapping it; two opens or two closes compare equal.
      final int c1 = Sorting.compareDoubles(x, other.x);
      if (c1 != 0) {
        return c1;
      } else {
        if (open) {
          return other.open ? 0 : -1;
        } else {
          return other.open ? 1 : 0;
        }
      }
    }

    @Override
    public String toString() {
      return "Event{" +
              "open=" + open +
              ", x=" + x +
              ", yBegin=" + yBegin +
              ", yEnd=" + yEnd +
              ", openEventCount=" + openEventCount +
              ", graphicalObject=" + sweepObject +
              '}';
    }
  }





  /**
   * A segment of an already routed edge, stretched along the x-axis
   * between its begin and end point.
   *
   * @see SweepEvent
   */
  static class EdgeObject extends SweepObject {

    /**
     * These fields describe this edge segment in terms of its begin and end point
     */
    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;

    /**
     * Creates an edge object stretching over the edge segment
     * from {@code (x1, ybegin)} to {@code (x2, yend)}.
     *
     * @param ybegin this edge segment's local begin point's y coordinate
     * @param yend this edge segments local end point's y coordinate
     */
    EdgeObject(double x1, double ybegin, double x2, double yend) {
      super();
      this.x1 = x1;
      this.y1 = ybegin;
      this.x2 = x2;
      this.y2 = yend;
    }

    @Override
    public String toString() {
      return "EdgeObject{" + "}";
    }

    @Override
    SweepEvent createEvent(boolean open, double x) {
      return new SweepEvent(open, x, Math.min(y1, y2), Math.max(y1, y2), this);
    }

    /**
     * Returns the edge crossing cost if this segment is crossed by a segment at {@code x}
     * spanning {@code yBegin} to {@code yEnd}, the edge overlap cost if this vertical
     * segment overlaps it, and 0 otherwise.
     *
     * @param x      the position of the other segment
     * @param yBegin the lower y-coordinate of the other segment
     * @param yEnd   the upper y-coordinate of the other segment
     * @param router the router providing the costs
     */
    @Override
    double crossingCost(Edge segment, double x, double yBegin, double yEnd, ConnectorRouter router) {

      // A segment whose y range lies wholly beyond this one's, on either side, cannot meet it.
      if (yEnd < y1 && yEnd < y2) {
        // this situation does not entail an overlap
        return 0.0d;
      } else if (yBegin > y1 && yBegin > y2) {
        // this situation does not entail an overlap
        return 0.0d;
      }

      final double crossCost = router.getEdgeCrossingCost();

      // For a sloped or horizontal stored segment, its y at x comes from the line through its
      // endpoints; accumulateOverlap only passes objects open at x. A segment from (0, 50) to
      // (100, 50), queried at x 30 from 20 to 80, gives y 50 and the crossing cost, 5 by default.
      if (x2 != x1) {
        final double slope = (y2 - y1) / (x2 - x1);
        final double y = y1 + slope * (x - x1);
        return y <= yEnd && y >= yBegin ? crossCost : 0.0d;
      }

      // A vertical stored segment opens and closes at one x, and accumulateOverlap reaches it only
      // for a query at that x, because opens at the query position sort before it and closes
      // after. Overlapping y ranges then cost the overlap cost.
      final double overlaps = router.getEdgeOverlapCost();

      // Whichever endpoint is higher, the test includes both ends.
      if (y2 > y1) {
        return yBegin <= y2 && yEnd >= y1 ? overlaps : 0.0d;

      }

      return yBegin <= y1 && yEnd >= y2 ? overlaps : 0.0d;
    }
  }

}
