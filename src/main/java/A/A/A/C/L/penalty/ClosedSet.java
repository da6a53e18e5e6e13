package A.A.A.C.L.penalty;

import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Rect;
import app.graph2.SlotNode;
import app.layout.Attribute;
import app.layout.Block;
import app.layout.Graph;
import app.layout.Compass;
import app.layout.EdgeLabel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
   Holds the candidates of both ends of a route and provides the
   functionality to filter them and to find visible candidates.
   
   */
class ClosedSet {

	/**
	 * Tolerance for coordinate tests, so values that differ by less than 1.0e-6 count as equal.
	 */
	private static final double EPSILON = 1.0e-6;

	/**
	 * Both prepare methods set the bounds before assignSides, because anchor points are computed
	 * from them.
	 */
	private Rect sourceBounds;
	private Rect targetBounds;
	// candidates per side, null if none have been added
	private List<Object> candidates[];
	// candidates per side without those the handler is already satisfied with
	private List<Object> filtered[];
	// visible candidates per side, in same order as filtered
	private List<Object> visible[];
	// the handlers per side
	private ConnectionIndex handlers[];
	// anchor points of the visible source candidates
	private HashMap sourceAnchors;
	// anchor points of the visible target candidates
	private HashMap targetAnchors;
	// weight of each target candidate relative to the lowest weight
	private AttributeMap distanceSolver;
	
	/**
	   Creates a closed set.
	   
	   @param edge graph link between source and target
	   @param conn connection provider
	   */
	ClosedSet(Edge edge, Engine conn) {
		prepare(edge, conn);
	}

	/**
	   Creates a closed set.
	   
	   @param layout layout instance
	   */
	ClosedSet(SearchState layout) {
		prepareFromLayout(layout);
	}
	
	/**
	   Prepares the closed set from a connection provider.
	   
	   @param edge graph link between source and target
	   @param conn connection provider
	   */
	public void prepare(Edge edge, Engine conn) {
		// The edge's graph must be a Graph, or the cast fails.
		Graph graph = (Graph) edge.getGraph();
		sourceBounds = graph.getBounds(edge.getSource()); 
		targetBounds = graph.getBounds(edge.getTarget());
		
		// Each list may be null when that end has neither points nor a port constraint.
		List<Object> sLst = collectCandidates(edge, conn, true);
		List<Object> tLst = collectCandidates(edge, conn, false);
		
		assignSides(sLst, tLst, conn.getLabel(edge.getSource()),
			conn.getLabel(edge.getTarget()));
	}
	
	/**
	   Prepares the closed set from a layout instance.
	   
	   @param layout layout instance
	   */
	public void prepareFromLayout(SearchState layout) {
		sourceBounds = layout.getStart().getBounds();
		targetBounds = layout.getGoal().getBounds();
		
		Collection sLst = layout.getForwardNodes();
		Collection tLst = layout.getBackwardNodes();
		
		// The collections are copied because filterByOverlap removes from the lists it gets. A
		// handler is passed only when the end lies in its region.
		assignSides(sLst != null ? new ArrayList(sLst) : null,
			tLst != null ? new ArrayList(tLst) : null,
			layout.isStartInStartRegion() 
				? layout.getOwner().getLabel((Node2) layout.getStart().getNode())
				: null,
			layout.isGoalInGoalRegion() 
				? layout.getOwner().getLabel((Node2) layout.getGoal().getNode())
				: null);
	}
	
	/**
	   Initializes the closed set with candidates and handlers.
	   
	   @param sLst candidate list for source
	   @param tLst candidate list for target
	   @param preSrc handler for source (optionally null)
	   @param preTrg handler for target (optionally null)
	   */
	private void assignSides(List<Object> sLst, List<Object> tLst, ConnectionIndex preSrc, ConnectionIndex preTrg) {
		// The arrays are created anew on each call, so preparing again drops all earlier state.
		// Index 0 is always the source and index 1 the target.
		filtered = new List[2];
		candidates = new List[2];
		visible = new List[2];
		handlers = new ConnectionIndex[2];
		
		// Candidates must be stored before computeDistances reads them. Visible lists must exist
		// before buildAnchorMaps runs.
		filterByOverlap(sLst, preSrc, true);
		filterByOverlap(tLst, preTrg, false);

		computeDistances();
		buildAnchorMaps();
	}
	
	/**
	   Collects the candidates of one end of the edge. If the end has a port
	   constraint, a candidate created from it is added.
	   
	   @param edge edge
	   @param conn connection
	   @param source determines which end of the edge is used
	   @return the candidates, null if there are none
	   */
	private List<Object> collectCandidates(Edge edge, Engine conn, boolean source) {
		Collection list = conn.getPoints(edge, source);
		List<Object> candidates = list != null 
			? new ArrayList(list) : null;
		EdgeLabel con = conn.getAnchor(edge, source);
		
		if (con != null) {
			// The port constraint adds a candidate even when no points were found, in a new
			// one-element list.
			Attribute id = createLabelFor(con, edge, source);
			if (candidates == null) {
				candidates = new ArrayList(1);
			}
			candidates.add(id);
			
		}
		
		return candidates;
	}

	/**
	   Stores the handler and the candidates of one side. If there are no
	   candidates, those of the handler are used, otherwise the ones the
	   handler is already satisfied with are removed.
	   
	   @param candidates candidates
	   @param index handler to use
	   @param side side flag
	   */
	private void filterByOverlap(List<Object> candidates, ConnectionIndex index,
		boolean side) {

		SlotNode[] buffers = SearchStage.getSharedBuffers();
		int list = side ? 0 : 1;
		handlers[list] = index;
		// A null or empty list is replaced by the handler's underfilled candidates. With no
		// handler either, the side is stored as null.
		boolean tmp = candidates == null || candidates.isEmpty();
		if (tmp && index == null) {
			candidates = null;
			if (buffers == null) {
				this.candidates[list] = candidates;
				return;
			}
		}
		if (tmp) {
			candidates = index.findUnderfilled();
			if (buffers == null) {
				this.candidates[list] = candidates;
				return;
			}
		}
		if (index == null) {
			if (buffers != null) {
				candidates.removeAll(index.findSatisfied());
			} 
		}
		else {
			// removeAll changes the given list in place. Both prepare paths hand in freshly built
			// lists.
			candidates.removeAll(index.findSatisfied());
		}
		
		this.candidates[list] = candidates;
	} 

	/**
	   Creates a candidate for the given port constraint.
	   
	   @param con the port constraint
	   @param edge the edge
	   @param forward determines which end of the edge is used
	   @return the candidate
	   */
	private Attribute createLabelFor(EdgeLabel con, Edge edge, boolean forward) {
		int c;
		// A fixed constraint uses the ROUTE_CONTENT code in place of its own kind.
		if (con.isFixed())
			c = Compass.ANY.getValue();
		else
			c = con.getSide().getValue();
		if (con.isStrong()) {
			Graph g = (Graph) edge.getGraph();
			Point p = forward ? g.getSourceOffset(edge) : g.getTargetOffset(edge);
			return Attribute.of(p.getX(), p.getY(), Compass.fromValue(c), 0);
		}

		// Without a point, the candidate carries only its side.
		return Attribute.create(Compass.fromValue(c));
	}

	/**
	   Computes the filtered and the visible candidates of both sides and
	   the relative weights of the target candidates.
	   */
	public void computeDistances() {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		if (candidates[0] != null) {
			// filtered starts as a copy, so removing satisfied candidates leaves candidates
			// unchanged.
			filtered[0] = new ArrayList(candidates[0]);
			if (handlers[0] != null) {
				filtered[0].removeAll(handlers[0].findSatisfied());
			}
			visible[0] = filterVisible(filtered[0]);
			if (buffers != null) {
				filtered[0] = Collections.EMPTY_LIST;
				visible[0] = Collections.EMPTY_LIST;
			}
		}
		else {
			// After this method, filtered and visible of both sides are never null, which later
			// lookups rely on.
			filtered[0] = Collections.EMPTY_LIST;
			visible[0] = Collections.EMPTY_LIST;
		}
		if (candidates[1] != null) {
			filtered[1] = new ArrayList(candidates[1]);
			if (handlers[1] != null) {
				filtered[1].removeAll(handlers[1].findSatisfied());
			} 
			visible[1] = filterVisible(filtered[1]);
			// Relative weights are computed for the target side only.
			computeDistances(filtered[1]);
			if (buffers == null) {
				return;
			}
		}
		filtered[1] = Collections.EMPTY_LIST;
		visible[1] = Collections.EMPTY_LIST;
	}

	/**
	   Maps each of the given candidates to its weight minus the lowest
	   weight among them.
	   */
	private void computeDistances(List<Object> nodes) {
		distanceSolver =  Factory.createHashMapWritable();
		// The first pass finds the lowest weight. The second pass stores each weight minus it, so
		// the lowest candidate maps to 0. For example, weights 5, 3, 8 give 2, 0, 5.
		double min = Double.MAX_VALUE;
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		int i = 0;
		Iterator iterator = nodes.iterator();
		boolean pending = false;
		while (iterator.hasNext()) {
			Attribute step = (Attribute) iterator.next();
			double weight = step.getCost();
			i = weight < min ? -1 : weight == min ? 0 : 1;
			if (buffers != null) {
				pending = true;
				break;
			}
			if (i < 0) {
				min = step.getCost();
			}
		}
		
		if (!pending) {
			iterator = nodes.iterator();
			// An empty list skips the second pass and leaves the map empty.
			i = iterator.hasNext() ? 1 : 0;
		}
		while (i != 0) {
			Attribute step = (Attribute) iterator.next();
			distanceSolver.set(step, step.getCost() - min);
			if (buffers != null) {
				break;
			}
			i = iterator.hasNext() ? 1 : 0;
		}
	}

	/**
	   Returns the relative weight of the given candidate.
	   
	   @param step the candidate
	   @return the relative weight of the given candidate
	   */
	public double getDistance(Attribute step) {
		return distanceSolver.getDouble(step);
	}

	/**
	   Filters a list of candidates and returns all visible ones.
	   
	   @param prevX list of candidates
	   @return list of visible candidates
	   */
	public List<Object> filterVisible(List<Object> prevX) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		// null yields an empty list. Otherwise the input order is kept.
		if (prevX != null) {
			List nextX = new ArrayList(prevX.size());
			for (Iterator iterator = prevX.iterator(); iterator.hasNext();) {
				Attribute w = (Attribute) iterator.next();
				if (w.isFixed()) {
					nextX.add(w);
				}
				if (buffers != null) {
					break;
				}
			}
			return nextX;
		}
		
		return Collections.EMPTY_LIST;
	}
	
	/**
	   Filters a list of candidates and returns those whose side is aligned
	   between the two given zones.
	   
	   @param attrs list of candidates
	   @param firstZone the first zone
	   @param secondZone the second zone
	   @param source determines the order in which the zones are tested
	   @return list of aligned candidates
	   */
	public List<Object> filterByOverlap(List<Object> attrs, Constraint firstZone, Constraint secondZone, boolean source) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		if (attrs != null) {
			if (attrs.isEmpty()) {
				return Collections.EMPTY_LIST;
			}
			// The result list is created only on the first aligned candidate. With none aligned,
			// the shared empty list is returned.
			List nextX = null;
			for (Iterator it = attrs.iterator(); it.hasNext();) {
				Attribute step = (Attribute) it.next();
				if (buffers != null) {
					break;
				}
				// For the target end the zones are passed in reverse order.
				boolean aligned = source ? isAligned(firstZone, secondZone, step)
					: isAligned(secondZone, firstZone, step);
				if (aligned) {
					if (nextX == null) {
						nextX = new ArrayList(5);
					}
					nextX.add(step);
				}
				if (buffers == null) {
					continue;
				}
			}
			if (nextX != null) {
				return nextX;
			}
		}
		
		return Collections.EMPTY_LIST;
	}
	
	/**
	   Finds the candidates of the given end that fit the first or last step
	   of the given part.
	   
	   @param part current position
	   @param source end to search
	   @return list of candidates
	   */
	public List<Object> candidatesFor(Bucket part, boolean source) {
		int size = part.size();
		// The source end uses the first two nodes of the part and the target end the last two, so
		// a part needs at least two nodes. For example, size 5 uses 0 and 1, or 3 and 4.
		int index = source ? 0 : size - 2;
		Expansion node = part.getNode(index);
		index = source ? 1 : size - 1;
		Expansion next = part.getNode(index);
		
		return getCandidatesInRange(node.getConstraint(), next.getConstraint(),
			next.getDomain(), source); 
	}
	
	/**
	   Fetches the candidates that fit the given zones and domain.
	   
	   @param firstZone the first zone
	   @param secondZone the second zone
	   @param dy the domain
	   @param source determines side
	   @return unmodifiable list of matching candidates
	   */
	public List<Object> getCandidatesInRange(Constraint firstZone, Constraint secondZone, Domain dy, boolean source) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		int flag = source ? 0 : 1;
		if (filtered[flag] == null) {
			return Collections.EMPTY_LIST;
		}
		if (filtered[flag].isEmpty()) {
			// The empty filtered list itself is returned, not a copy.
			return filtered[flag];
		}
		List attrs = filterByOverlap(filtered[flag], firstZone, secondZone, source);
		if (attrs.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		List result = new ArrayList(attrs.size());
		Interval interval = dy.getInterval();
		for (Iterator iterator = attrs.iterator(); iterator.hasNext();) {
			Attribute attr = (Attribute) iterator.next();
			// A candidate that is not visible has no anchor, so it is kept without a position
			// check.
			if (!attr.isFixed()) {
				result.add(attr);
				if (buffers == null) {
					continue;
				}
			}
			Point p = getAnchor(attr, source);
			// A vertical domain is matched on the anchor's y, a horizontal one on its x.
			double v = dy.isVertical() ? p.getY() : p.getX();
			Rect bounds = source ? sourceBounds : targetBounds;
			// An anchor outside the node bounds must also lie inside the node of the zone at this
			// end.
			boolean outside = isOutsideBounds(attr.getX(), 
				attr.getY(), bounds);
			if (outside) {
				boolean inside = (source ? firstZone : secondZone)
					.getBounds().containsPoint(p.getX(), p.getY());
				// Only a zero-length interval matches, and its minimum must equal the coordinate
				// exactly, without EPSILON.
				if (inside && interval.getLength() == 0 && interval.getMin() == v) {
					result.add(attr);
				}
				if (buffers == null) {
					continue;
				}
			}
			if (interval.getLength() == 0 && interval.getMin() == v) {
				result.add(attr);
			}
			if (buffers != null) {
				break;
			}
		}
		
		// Callers cannot change the result. It is a new list, so later filtering does not affect
		// it.
		return Collections.unmodifiableList(result);
	}
	
	/**
	   Checks if the given domain may be used at the given end: this is the
	   case if the end has no candidates, or if a candidate on the side of
	   the bounds that faces the domain lies within the domain's interval.
	   
	   @param dx the domain
	   @param source the end
	   @return true if the domain may be used
	   */
	boolean hasPlacement(Domain dx, boolean source) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		int flag = source ? 0 : 1;
		// An end without candidates accepts every domain.
		if (filtered[flag] == null) {
			return true;
		}
		if (filtered[flag].isEmpty()) {
			return true;
		}
		
		Rect bounds = source ? sourceBounds : targetBounds;
		int side = -1;
		Interval interval;
		sides: {
			if (dx.isVertical()) {
				interval = new Interval(bounds.getMinY(), 
					bounds.getMinY() + bounds.getHeight());
				// EPSILON lets bounds that touch the domain's coordinate count as lying on one
				// side. For example, minX 100.0000005 against x 100 passes.
				if (bounds.getMinX() >= dx.getCoordinate() - EPSILON) {
					side = Compass.WEST.getValue();
					if (buffers == null) {
						break sides;
					}
				}
				if (!(bounds.getMinX() + bounds.getWidth() 
					<= dx.getCoordinate() + EPSILON)) {
					break sides;
				}
				side = Compass.EAST.getValue();
				if (buffers == null) {
					break sides;
				}
			}
			interval = new Interval(bounds.getMinX(), 
				bounds.getMinX() + bounds.getWidth());
			if (bounds.getMinY() >= dx.getCoordinate() - EPSILON) {
				side = Compass.NORTH.getValue();
				if (buffers == null) {
					break sides;
				}
			}
			if (bounds.getMinY() + bounds.getHeight() 
				<= dx.getCoordinate() + EPSILON) {
				side = Compass.SOUTH.getValue();
			}
		}
		// A domain that passes through the bounds leaves side at -1, and the method returns false.
		if (side != -1) {
			Iterator itr = filtered[flag].iterator();
			do {
				if (!itr.hasNext()) {
					break;
				}
				Attribute attr = (Attribute) itr.next();
				boolean onSide = attr.covers(Compass.fromValue(side));
				if (buffers != null) {
					return onSide;
				}
				if (onSide) {
					if (attr.isFixed()) {
						Point p = getAnchor(attr, source);
						// A visible candidate on the matching side passes when its anchor lies
						// within the domain's interval.
						if (dx.getInterval().contains(dx.isVertical() ? p.getY()
							: p.getX())) {
							
							return true;
						}
						if (buffers == null) {
							continue;
						}
					}
					if (dx.getInterval().overlapsWithin(interval, 1.0)) {
						return true;
					}
				}
			} while (buffers == null);
		}
		
		return false;
	}

	/**
	   Tells if the given offset from the center lies outside of the
	   given bounds.
	   
	   @param offsetX relative x coordinate
	   @param offsetY relative y coordinate
	   @param bounds the bounds
	   @return true if the offset lies outside of the bounds
	   */
	private boolean isOutsideBounds(double offsetX, double offsetY,
		Rect bounds) {
		
		// Example: width 40 and height 20 give half sizes 20 and 10. Offset (21,0) is outside,
		// while (20,10) is still inside.
		double dx = bounds.getWidth() * 0.5;
		double dy = bounds.getHeight() * 0.5;
		
		return (Math.abs(offsetX) > dx + EPSILON) 
			|| (Math.abs(offsetY) > dy + EPSILON);
	}

	/**
	   Maps the visible candidates of both ends to their anchor points.
	   */
	private void buildAnchorMaps() {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		// Only visible candidates get anchors, so getAnchor returns null for all others.
		List sources = visible[0];
		List targets = visible[1];
		if(sources != null) {
			sourceAnchors = new HashMap(sources.size());
			Iterator iterator = sources.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				Attribute step = (Attribute) iterator.next();
				Point p = anchorAt(step, sourceBounds);
				sourceAnchors.put(step, p);
				if (buffers != null) {
					return;
				}
			} while (buffers == null);
		}
		if (targets != null) {
			targetAnchors = new HashMap(targets.size());
			Iterator iterator = targets.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				Attribute step = (Attribute) iterator.next();
				Point p = anchorAt(step, targetBounds);
				targetAnchors.put(step, p);
			} while (buffers == null);
		}
	}
	
	/**
	   Returns all candidates of one side, an empty list where it has none.
	   
	   @param source flag
	   @return candidate list
	   */
	public List<Object> getAttributes(boolean source) {
		List<Object> list = candidates[source ? 0 : 1];
		return list != null ? list : Collections.emptyList();
	}
	
	/**
	   Tells whether a path may leave (at the source) or reach (at the target) its end through
	   the step between the key's first cell, the end's, and its second: always where the end
	   has no candidates left, else where a candidate fits the border the two cells share.
	   
	   @param step the end's cell and its neighbour
	   @param source end to check
	   @return whether the step fits the end's candidates
	   */
	public boolean check(PairKey step, boolean source) {
		if (filtered[source ? 0 : 1].isEmpty()) {
			return true;
		}
		Constraint end = (Constraint) step.getFirst();
		Constraint other = (Constraint) step.getSecond();
		return !(source ? candidatesAt(end, other, true) : candidatesAt(other, end, false)).isEmpty();
	}

	/**
	   Returns the candidates of the given end that fit the step from the first cell into the
	   second: those of the side the step crosses, a visible one only where its anchor lies on
	   the border the two cells share (matched at that point of the border).

	   @param from the cell the step leaves
	   @param to the cell the step enters
	   @param source end to check
	   @return list of fitting candidates
	   */
	public List<Object> candidatesAt(Constraint from, Constraint to, boolean source) {
		Domain border = AttributeKeys.getSharedDomain(from, to);
		List<Object> result = new ArrayList<Object>(getCandidatesInRange(from, to, border, source));
		for (Object step : visible[source ? 0 : 1]) {
			Point p = getAnchor((Attribute) step, source);
			double v = border.isVertical() ? p.getY() : p.getX();
			if (border.getInterval().contains(v) && getCandidatesInRange(from, to,
				new Domain(new Interval(v, v), border.getCoordinate(), !border.isVertical()), source).contains(step)) {
				result.add(step);
			}
		}
		return result;
	}
	
	/**
	   Returns the filtered candidates of one side.
	   
	   @param source flag
	   @return candidate list
	   */
	public List<Object> getFiltered(boolean source) {
		return filtered[source ? 0 : 1];
	}
	
	/**
	   Returns the visible candidates of one side.
	   
	   @param source flag
	   @return candidate list
	   */
	public List<Object> getVisible(boolean source) {
		return visible[source ? 0 : 1];
	}
	
	/**
	   Returns the anchor point of the given visible candidate.
	   
	   @param step candidate
	   @param source source flag
	   @return anchor point, null if none is known
	   */
	public Point getAnchor(Attribute step, boolean source) {
		if(source && sourceAnchors != null) {
			return (Point) sourceAnchors.get(step);
		}
		if (!source && targetAnchors != null) {
			return (Point) targetAnchors.get(step);
		}
		
		return null;
	}
	
	/**
	   Hands one of the given candidates to the handler of the given end:
	   the first visible one with capacity left, else the first other one
	   with capacity left, else the first of the list.
	   
	   @param part of path
	   @param edges list of available candidates
	   @param source flag
	   */
	public void storeSide(Bucket part, List<Object> edges, boolean source) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		// An empty list, or an end without a handler, leaves the handler unchanged.
		if (edges.isEmpty()) {
			return;
		}
		
		int flag = source ? 0 : 1;
		ConnectionIndex handler = handlers[flag];
		if (handler != null) {
			boolean c = false;
			List less = new ArrayList();
			List more = new ArrayList();
			Iterator iterator = edges.iterator();
			boolean split = true;
			while (iterator.hasNext()) {
				Attribute attr = (Attribute) iterator.next();
				c = attr.isFixed();
				if (buffers != null) {
					split = false;
					break;
				}
				if (c) {
					less.add(attr);
					if (buffers != null) {
						more.add(attr);
					}
				} else {
					more.add(attr);
				}
			}
			// try the visible candidates first
			if (split) {
				iterator = less.iterator();
				c = iterator.hasNext();
			}
			boolean b = false;
			boolean checked = false;
			while (c) {
				Attribute attr = (Attribute) iterator.next();
				b = handler.hasCapacity(attr);
				if (buffers != null) {
					checked = true;
					break;
				}
				if (b) {
					handler.addEdge(part, attr);
					return;
				}
				c = iterator.hasNext();
			}
			// then the other candidates
			if (!checked) {
				iterator = more.iterator();
				b = iterator.hasNext();
			}
			boolean fits = false;
			boolean forced = false;
			while (b) {
				Attribute attr = (Attribute) iterator.next();
				fits = handler.hasCapacity(attr);
				if (buffers != null) {
					forced = true;
					break;
				}
				if (fits) {
					handler.addEdge(part, attr);
					return;
				}
				b = iterator.hasNext();
			}
			if (!forced) {
				fits = less.isEmpty();
			}
			// When no candidate has capacity, one is assigned anyway. It is the first visible
			// candidate if there is one, else the first other candidate.
			Attribute attr = fits ? (Attribute)more.get(0) : (Attribute)less.get(0);
			handler.addEdge(part, attr);
		}
	}
	
	/**
	   Removes the candidates that fit the given part from the handler of
	   the given end.
	   
	   @param part current part of the path
	   @param source end flag
	   */
	public void notifyHandlers(Bucket part, boolean source) {
		SlotNode[] buffers = SearchStage.getSharedBuffers();
		ConnectionIndex handler = handlers[source ? 0 : 1];
		if (handler != null) {
			// The same lookup as candidatesFor is used, so exactly the candidates that currently
			// fit this part are removed.
			Iterator iterator = candidatesFor(part, source).iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				handler.removeEdge(part, (Attribute) iterator.next());
			} while (buffers == null);
		}
	}

	/**
	   Checks if the two zones touch at the side of the given candidate.
	   
	   @param first first zone
	   @param second second zone
	   @param step candidate
	   @return true if the zones touch at that side or the candidate has
	     another side
	   */
	private static boolean isAligned(Constraint first, Constraint second, Attribute step) {
		// Sides are compared by code. A candidate with any other side always counts as aligned.
		if (step.getDirection() == Compass.EAST) {
			return Math.abs(first.getMaxX() - second.getMinX()) < EPSILON;
		}
		if (step.getDirection() == Compass.SOUTH) {
			return Math.abs(first.getMaxY() - second.getMinY()) < EPSILON;
		}
		if (step.getDirection() == Compass.NORTH) {
			return Math.abs(first.getMinY() - second.getMaxY()) < EPSILON;
		}
		if (step.getDirection() == Compass.WEST) {
			return Math.abs(first.getMinX() - second.getMaxX()) < EPSILON;
		}
		
		return true;
	}

	/**
	   Calculates the point where the candidate is located relative to the
	   center of the given bounds.
	   
	   @param step candidate
	   @param bounds the bounds
	   @return point the location
	   */
	private static Point anchorAt(Attribute step, Rect bounds) {
		// Example: bounds (10,20,40,30) have center (30,35). Offset (5,-3) gives the anchor
		// (35,32).
		double x = bounds.getMinX() + bounds.getWidth() / 2.0 + step.getX();
		double y = bounds.getMinY() + bounds.getHeight() / 2.0 + step.getY();
		return new Point(x, y);
	}
}
