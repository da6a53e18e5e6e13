package A.A.A.C.L.penalty;

import app.graph2.AttributeMap;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Rect;

import java.util.ArrayList;

/**
 * Tracks the segments placed along the sides of a node and tests whether further edges can be
 * attached to the node without crossing them.
 * <p>
 * Keeps the placed segments in sorted lists and tracks the extremes reached on each side, so that
 * neighbouring nodes can tighten their bounds.
 */
class CrossingDetector
{
	/**
	 * Represents a placed edge segment used for crossing calculations.
	 */
	static class SegmentPlacement
	{
		/**
		 * Channel of this segment. Segments of the same channel share one placement.
		 */
		EdgeGroup channel;

		/**
		 * Number of times the segment has been placed.
		 */
		int count;

		/**
		 * Interval of the placement.
		 */
		final Interval interval;

		double start, end;

		/**
		 * @param segment
		 * @param gridFactory
		 */
		SegmentPlacement(Chain segment, Grid gridFactory)
		{
			final boolean reverse = segment.isVertical();
			interval = clipToGrid(segment.getRange(), gridFactory, reverse);
			count = 1;
		}

		SegmentPlacement(Domain port, Grid gridFactory)
		{
			final boolean reverse = !port.isVertical();
			interval = clipToGrid(port.getInterval(), gridFactory, reverse);
			count = 1;
		}

		private Interval clipToGrid(Interval range, Grid gridFactory, boolean reverse)
		{
			if (gridFactory != null)
			{
				final Interval grid = gridFactory.gridRange(range, reverse);
				if (grid != null) return grid;
			}
			return range;
		}
	}

	/**
	 * Book keeping of placements done by a single lane link.
	 */
	static class RouteRecord
	{
		private Guard segmentNodes;
		private final LaneLink route;
		private final CrossingDetector owner;
		private ListNode listNode;

		/**
		 * @param owner
		 * @param route
		 */
		RouteRecord(CrossingDetector owner, LaneLink route)
		{
			this.owner = owner;
			this.route = route;
		}

		/**
		 * Register and update all important data structures.
		 */
		void attach()
		{
			/* Detach old data first. */
			if (listNode != null) detach();
			// The route index is created on first attach.
			if (owner.routeIndex == null) owner.routeIndex = new Guard();

			/* Update new data */
			Chain[] segArray = route.lanes();
			listNode = owner.routeIndex.addLast(route);
			// Entry i must match segment i of route.lanes(); detach walks both lists by the same
			// index.
			segmentNodes = new Guard();
			for (int i = 0; i < segArray.length; i++)
			{
				Chain segment = segArray[i];
				placeSegment(segment, segment.isVertical() ? owner.getRightSpans() : owner.getLeftSpans());
				Interval range = segment.getRange();
				if (segment.isVertical())
				{
					/* Segment on the right spans: update the extremes of sides 0 and 2. */
					owner.updateExtreme(MAX_X, range.getMin() + owner.margin, false);
					owner.updateExtreme(MIN_X, range.getMax() - owner.margin, false);
				}
				else
				{
					/* Segment on the left spans: update the extremes of sides 1 and 3. */
					owner.updateExtreme(MAX_Y, range.getMin() + owner.margin, false);
					owner.updateExtreme(MIN_Y, range.getMax() - owner.margin, false);
				}
				// Changed placements invalidate the merged spans of that side, so the next test
				// rebuilds them.
				if (segment.isVertical())
				{
					owner.clearSpans(true);
				}
				else
					owner.clearSpans(false);
			}
		}

		/**
		 * Place this segment and update maps appropriately.
		 * @param segment
		 * @param spans
		 */
		private void placeSegment(Chain segment, Guard spans)
		{
			// Segments of one channel share a single placement and raise its count. A null channel
			// always gets a new placement.
			final EdgeGroup channel = segment.getChannel();
			if (channel != null)
			{
				/* Find a segment for the given channel */
				for (ListNode node = spans.head(); node != null; node = node.getPrev())
				{
					SegmentPlacement placement = (SegmentPlacement) node.getValue();
					if (placement.channel == channel)
					{
						placement.count++;
						segmentNodes.add(node);
						return;
					}
				}
			}
			SegmentPlacement placement = new SegmentPlacement(segment, owner.grid);
			placement.channel = channel;
			ListNode node = owner.insertSegment(placement, spans);
			segmentNodes.add(node);
		}

		/**
		 * @return the route
		 */
		public LaneLink getRoute()
		{
			return route;
		}

		/**
		 * Detach from the registry.
		 */
		void detach()
		{
			// Calling detach when not attached does nothing.
			if (listNode != null)
			{
				owner.routeIndex.unlink(listNode);
				listNode = null;

				Chain[] segments = route.lanes();
				for (int i = 0; i < segments.length; i++)
				{
					Chain segment = segments[i];
					ListNode node = (ListNode) segmentNodes.get(i);
					SegmentPlacement value = (SegmentPlacement) node.getValue();
					// A placement leaves the spans only when its last sharing segment detaches.
					if (--value.count == 0)
					{
						if (segment.isVertical())
						{
							/* Update right informations */
							owner.rightSpans.unlink(node);
							owner.clearSpans(true);
							// The extremes are recomputed from the remaining placements with
							// update set, so they may move back.
							double x = owner.findExtreme(MAX_X) - owner.margin;
							owner.updateExtreme(MIN_X, x, true);
							x = owner.findExtreme(MIN_X) + owner.margin;
							owner.updateExtreme(MAX_X, x, true);
						}
						else
						{
							owner.leftSpans.unlink(node);
							owner.clearSpans(false);
							double y = owner.findExtreme(MAX_Y) - owner.margin;
							owner.updateExtreme(MIN_Y, y, true);
							y = owner.findExtreme(MIN_Y) + owner.margin;
							owner.updateExtreme(MAX_Y, y, true);
						}
					}
				}
				segmentNodes = null;
			}
		}
	}

	/**
	 * The node of edge connector.
	 */
	private final Constraint node;

	/**
	 * Grid configuration information.
	 */
	private final Grid grid;

	/**
	 * Index of currently registered routes.
	 */
	private Guard routeIndex;

	/**
	 * All routes registered.
	 */
	private Guard routes;

	/**
	 * The left side placements sorted by the end of their interval.
	 */
	private Guard leftSpans;

	/**
	 * The right side placements sorted by the end of their interval.
	 */
	private Guard rightSpans;

	/**
	 * Margin between the segments.
	 */
	private final double margin;

	/**
	 * The merged intervals built from {@link #rightSpans}.
	 */
	private Guard firstSpans;

	/**
	 * Whether first segments are built.
	 */
	private boolean firstBuilt = false;

	/**
	 * The merged intervals built from {@link #leftSpans}.
	 */
	private Guard secondSpans;

	/**
	 * Whether second segments are built.
	 */
	private boolean secondBuilt = false;

	/**
	 * Side identifier 0.
	 */
	private static final int MAX_X = 0;

	/**
	 * Side identifier 1.
	 */
	private static final int MAX_Y = 1;

	/**
	 * Side identifier 2.
	 */
	private static final int MIN_X = 2;

	/**
	 * Side identifier 3.
	 */
	private static final int MIN_Y = 3;

	/**
	 * Extremes reached by the placed segments on each side.
	 */
	private final double[] extremes;

	/**
	 * Current bound of each side. Starts with the node's borders; {@link #dirty} is used to
	 * update the values on demand.
	 */
	private final double[] bounds;

	/**
	 * Whether side is changed and so must be recalculated.
	 */
	private final boolean[] dirty;

	/**
	 * Lists for each side containing the neighbour nodes.
	 */
	private Guard[] sideNodes;

	/**
	 * Initialize a node.
	 * @param node
	 * @param margin 
	 * @param grid 
	 */
	CrossingDetector(Constraint node, final double margin, Grid grid)
	{
		this.node = node;
		this.grid = grid;

		// The margin is rounded up to a whole number of grid steps; spacing 10 and margin 12 give
		// 20.
		this.margin = grid != null ? grid.getSpacing() * Math.ceil(margin / grid.getSpacing()) : margin;
		extremes = new double[ 4];
		// Sentinels let the first placed segment always set the extreme.
		extremes[MAX_X] = extremes[MAX_Y] = -Double.MAX_VALUE;
		extremes[MIN_X] = extremes[MIN_Y] = Double.MAX_VALUE;

		bounds = new double[4];
		bounds[MAX_X] = node.getMinX();
		bounds[MAX_Y] = node.getMinY();
		bounds[MIN_X] = node.getMaxX();
		bounds[MIN_Y] = node.getMaxY();
		dirty = new boolean[4];
		// All sides start dirty so the first tightening consults the neighbours.
		dirty[MAX_X] = dirty[MAX_Y] = dirty[MIN_X] = dirty[MIN_Y] = true;
	}

	/**
	 * Lazily create the side guard and fetch it.
	 * @return
	 */
	final Guard getLeftSpans()
	{
		if (leftSpans == null) leftSpans = new Guard();
		return leftSpans;
	}

	/**
	 * @return the right
	 */
	final Guard getRightSpans()
	{
		if (rightSpans == null) rightSpans = new Guard();
		return rightSpans;
	}

	/**
	 * Opposite side of given side.
	 * @param side
	 * @return

	 */
	private static int opposite(int side)
	{
		// Maps 0 to 2 and 1 to 3, and back.
		return (side + 2) % 4;
	}

	/**
	 * Whether the bound of the given side is widened by taking the maximum.
	 * @param side
	 * @return

	 */
	private static boolean isMaxSide(int side)
	{
		return side <= MAX_Y;
	}

	/**
	 * Whether given side is one of the sides 1 and 3, which use the left spans.
	 * @param side
	 * @return

	 */
	private static boolean isVerticalSide(int side)
	{
		return side == MAX_Y || side == MIN_Y;
	}

	/**
	 * Lazily collect the neighbouring nodes of each side.
	 * @return the sideMap
	 */
	private Guard[] getSideNodes()
	{
		// Neighbours are collected once and never refreshed afterwards.
		if (sideNodes == null)
		{
			sideNodes = new Guard[4];

			/* Look for neighbours within the margin around the node. */
			Guard nodes = queryNodes(new Rect(node.getMinX() - margin, node.getMinY() - margin, node.getWidth() + 2 * margin,
					node.getHeight() + 2 * margin));
			for (int i = 0; i < nodes.size(); i++)
			{
				Constraint node1 = (Constraint) nodes.get(i);
				if (this.node == node1) continue;
				// A neighbour may be added to several sides, or to none.
				if (node.getMinX() >= node1.getMaxX()) addToSide(node1, MAX_X);
				if (node.getMaxX() <= node1.getMinX()) addToSide(node1, MIN_X);
				if (node.getMinY() >= node1.getMaxY()) addToSide(node1, MAX_Y);
				if (node.getMaxY() <= node1.getMinY()) addToSide(node1, MIN_Y);
			}
		}
		return sideNodes;
	}

	/**
	 * Query nodes that lie in given rectangle.
	 * @param rect
	 * @return
	 */
	private Guard queryNodes(Rect rect)
	{
		if (node.getLookup() instanceof SpatialIndex) return new Guard(((SpatialIndex) node.getLookup()).listLanesIn(rect));
		return new Guard(node.getLookup().listLanesIn(rect));
	}

	/**
	 * Add a neighbouring to the given side.
	 * @param neighbour
	 * @param side
	 */
	private void addToSide(Constraint neighbour, int side)
	{
		Guard nodes = sideNodes[side];
		if (nodes == null)
		{
			nodes = new Guard();
			sideNodes[side] = nodes;
		}
		nodes.add(neighbour);
	}

	/**
	 * Get the border coordinate of the given node for the given side.
	 * @param node
	 * @param side
	 * @return

	 */
	private double getBound(Constraint node, final int side)
	{
		switch (side)
		{
			case MAX_X:
				return node.getMinX();
			case MAX_Y:
				return node.getMinY();
			case MIN_X:
				return node.getMaxX();
			default:
				return node.getMaxY();
		}
	}

	/**
	 * @return the routeIndex
	 */
	public Guard getRouteIndex()
	{
		return routeIndex;
	}

	/**
	 * Get all routes that are registered to this crossing detector.
	 * @return
	 */
	public Guard getRoutes()
	{
		return routes;
	}

	/**
	 * Test which edges {@code edges} can be re-routed to this connector.
	 * @param edges
	 * @param reassign
	 * @return
	 */
	public boolean[] routeEdges(Domain[] edges, boolean[] reassign)
	{
		// edges must be non-empty, since its first entry decides the direction.
		final int len = edges.length;
		boolean[] res = new boolean[len];
		/* True for left-to-right, false for right-to-left */
		final boolean leftToRight = !edges[0].isVertical();

		/* Check if bounds have changed. */
		refreshSpans(leftToRight);
		if (leftToRight)
		{
			if (!firstBuilt)
			{
				buildSpans(new Interval(bounds[MAX_X], bounds[MIN_X]), true);
			}
		}
		if (!leftToRight)
		{
			if (!secondBuilt)
			{
				buildSpans(new Interval(bounds[MAX_Y], bounds[MIN_Y]), false);
			}
		}

		for (int i = 0; i < len; i++)
		{
			Guard list = leftToRight ? firstSpans : secondSpans;
			boolean optional = reassign != null && reassign[i];
			res[i] = canPlaceEnd(edges[i], list, optional);
		}
		return res;
	}

	/**
	 * Test if given ports can be assigned to this connector together with the given edges.
	 * @param edges
	 * @param reassignable Whether edge can be reassigned to prevent a crossing.
	 * @param reassign
	 * @return
	 */
	boolean[] routeGroup(Domain[] edges, boolean[] reassignable, Guard reassign)
	{
		final boolean leftToRight = edges[0].isVertical();
		Guard side = leftToRight ? leftSpans : rightSpans;
		// Hypothetical placements of reassigned edges are inserted into a fresh Guard built from
		// this side, not into the side list itself.
		side = side != null ? new Guard(side) : new Guard();

		// Only reassigned edges running in the same direction occupy this side.
		for (int i = 0; i < reassign.size(); i++)
		{
			Domain edge = (Domain) reassign.get(i);
			boolean dir = edge.isVertical();
			if (dir == leftToRight) insertSegment(new SegmentPlacement(edge, grid), side);
		}
		refreshSpans(!leftToRight);

		/* Merge the spans within the bounds of the other sides. */
		Interval bounds = leftToRight ? new Interval(this.bounds[MAX_Y], this.bounds[MIN_Y]) : new Interval(
				this.bounds[MAX_X], this.bounds[MIN_X]);
		Guard mergedSpans = new Guard();
		mergeSpans(mergedSpans, bounds, side, !leftToRight);

		/* Test each edge against the merged spans. */
		boolean[] res = new boolean[edges.length];
		for (int i = 0; i < edges.length; i++)
		{
			boolean optional = reassignable != null && reassignable[i];
			res[i] = canPlaceEnd(edges[i], mergedSpans, optional);
		}
		return res;
	}

	/**
	 * Check if connector can be placed with given span intervals
	 * @param edge
	 * @param spans
	 * @param optional
	 * @return

	 */
	private boolean canPlaceEnd(Domain edge, Guard spans, final boolean optional)
	{
		/* Whether edge connecting is from left to right or right to left. */
		final boolean rightToLeft = !edge.isVertical();
		// Optional edges use the raw port range without grid snapping. A range that cannot be
		// snapped makes the edge unplaceable.
		Interval portRange = grid == null || optional ? edge.getInterval() : grid.gridRange(edge.getInterval(), rightToLeft);
		if (portRange == null) return false;
		// The port range is clamped to the current bounds. Port [5, 40] with bounds [10, 30] gives
		// [10, 30], and an empty result rejects the edge.
		double lo = Math.max(portRange.getMin(), rightToLeft ? bounds[MAX_X] : bounds[MAX_Y]);
		double hi = Math.min(portRange.getMax(), rightToLeft ? bounds[MIN_X] : bounds[MIN_Y]);
		if (lo > hi) return false;

		for (ListNode node = spans.head(); node != null; node = node.getPrev())
		{
			/* Find the first matching interval! */
			Interval interval = (Interval) node.getValue();
			// Merged spans are sorted ascending, so the first interval reaching past lo decides.
			// The edge fits if that interval starts at or after lo or ends at or before hi.
			if (interval.getMax() > lo) return interval.getMin() >= lo || interval.getMax() <= hi;
		}
		return true;
	}

	/**
	 * Refresh the bounds to place spans.
	 * @param secondSide
	 */
	private void refreshSpans(boolean secondSide)
	{
		if (secondSide)
		{
			// Both MAX_X and MIN_X are tightened in every call.
			if (tightenBound(MAX_X) | tightenBound(MIN_X)) clearSpans(true);
			return;
		}
		if ((tightenBound(MAX_Y) | tightenBound(MIN_Y))) clearSpans(false);
	}

	/**
	 * Clear spans for routing.
	 * @param isFirstSide
	 */
	final void clearSpans(boolean isFirstSide)
	{
		if (isFirstSide)
		{
			if (firstSpans == null) return;
			firstSpans.clear();
			firstBuilt = false;
		}
		else
		{
			if (secondSpans == null) return;
			secondSpans.clear();
			secondBuilt = false;
		}
	}

	/**
	 * Update the given bound by examining neighbours.
	 * @param side
	 * @return Whether a tighter bound is found or not.
	 */
	private boolean tightenBound(int side)
	{
		// The bound starts from this node's own border and is widened by every neighbour's extreme
		// on the same side.
		if (dirty[side])
		{
			double b = getBound(node, side);
			Guard[] lists = getSideNodes();
			Guard nodes = lists[side];
			if (nodes != null)
			{
				for (int i = 0; i < nodes.size(); i++)
				{
					Constraint n = (Constraint) nodes.get(i);
					// Every neighbour must have its own detector here.
					final CrossingDetector d = (CrossingDetector) n.getVisitor();
					double ex = d.extremes[side];
					if (isMaxSide(side))
					{
						b = Math.max(b, ex);
					}
					else
						b = Math.min(b, ex);
				}
			}
			/* The side stays dirty while the bound is unchanged. */
			if (bounds[side] != b)
			{
				bounds[side] = b;
				dirty[side] = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Register the given route and remember it for the given key in the graph.
	 * @param route
	 * @param e
	 * @param graph
	 */
	public void registerRoute(LaneLink route, Object e, Graph graph)
	{
		RouteRecord record = new RouteRecord(this, route);
		record.attach();
		storeRoute(record, e, graph);
	}

	/**
	 * Add given route to the given store.
	 * @param route
	 * @param e
	 * @param graph
	 */
	private void storeRoute(RouteRecord route, Object e, Graph graph)
	{
		/* Remember the registration in the graph's map, if there is one. */
		AttributeMap attr = (AttributeMap) graph.getDataProvider(Settings.REGISTERED_EDGE_INFO_KEY);
		// Without the graph's map the route stays attached but is not recorded in routes.
		if (attr == null) return;
		if (routes == null) routes = new Guard();
		ArrayList list = (ArrayList) attr.get(e);
		if (list == null)
		{
			list = new ArrayList(5);
			attr.set(e, list);
		}
		list.add(route);
		routes.add(route);
	}

	/**
	 * Insert the placement into the spans, sorted by interval maximum and then minimum.
	 * @param placement
	 * @param spans
	 * @return The list node of the placement.
	 */
	final ListNode insertSegment(final SegmentPlacement placement, Guard spans)
	{
		final Interval interval = placement.interval;
		final double lo = interval.getMin(), hi = interval.getMax();
		ListNode l = spans.head();
		Interval rhs = l != null ? ((SegmentPlacement) l.getValue()).interval : null;
		while (rhs != null)
		{
			// Skip entries with a smaller maximum, or an equal maximum and a minimum not above lo.
			// Equal intervals therefore go after existing ones.
			if (!(rhs.getMax() < hi || rhs.getMax() == hi && rhs.getMin() <= lo)) break;
			l = l.getPrev();
			rhs = l != null ? ((SegmentPlacement) l.getValue()).interval : null;
		}

		return l != null ? spans.insertBefore(placement, l) : spans.addLast(placement);
	}

	/**
	 * Calculate the extreme coordinate of the placed segments for the given side.
	 * @param side
	 * @return

	 */
	final double findExtreme(final int side)
	{
		boolean verticalSide = isVerticalSide(side);
		// Max sides return the smallest interval minimum, other sides the largest maximum. If no
		// spans exist, the sentinel is returned.
		double r = isMaxSide(side) ? Double.MAX_VALUE : -Double.MAX_VALUE;
		Guard spans = (verticalSide ? leftSpans : rightSpans);
		if (spans == null) return r;
		ListNode list = spans.head();
		while (list != null)
		{
			SegmentPlacement segment = (SegmentPlacement) list.getValue();
			if (isMaxSide(side))
			{
				/* Minimum */
				r = Math.min(r, segment.interval.getMin());
			}
			else
				r = Math.max(r, segment.interval.getMax());
			list = list.getPrev();
		}
		return r;
	}

	/**
	 * Update the extreme of the node.. Check and update the corresponding list of values.
	 * @param side
	 * @param bound
	 * @param update
	 */
	final void updateExtreme(final int side, final double bound, boolean update)
	{
		final double curr = extremes[side];
		// With update set, any different value is taken, so the extreme can retreat. Without it,
		// the extreme only grows on max sides and only shrinks on min sides.
		if (update && bound != curr || !update && (isMaxSide(side) ? bound > curr : bound < curr))
		{
			extremes[side] = bound;

			/* Mark neighbours dirty if the extreme may affect their bounds. */
			final double otherBound = getBound(node, opposite(side));
			final int mult = isMaxSide(side) ? 1 : -1;
			// The factor mult flips the comparison for min sides. Neighbours are marked only if
			// the old or new extreme lies beyond this node's opposite border.
			if (mult * otherBound < mult * curr || mult * otherBound < mult * bound) markNeighbours(side);
		}
	}

	/**
	 * Mark all targets as dirty.
	 * @param targetSide
	 */
	private void markNeighbours(final int targetSide)
	{
		final Guard[] sideNodes = getSideNodes();
		final Guard nodes = sideNodes[opposite(targetSide)];
		if (nodes == null) return;
		for (int i = 0; i < nodes.size(); i++)
		{
			Constraint neighbour = (Constraint) nodes.get(i);
			((CrossingDetector) neighbour.getVisitor()).dirty[targetSide] = true;
		}
	}

	/**
	 * Build the interval maps that are required.
	 * @param bounds
	 * @param first
	 */
	private void buildSpans(Interval bounds, boolean first)
	{
		if (first)
		{
			if (firstSpans == null)
			{
				firstSpans = new Guard();
			}
			else
				firstSpans.clear();
			mergeSpans(firstSpans, bounds, rightSpans, true);
			firstBuilt = true;
			return;
		}
		if (secondSpans == null)
		{
			secondSpans = new Guard();
		}
		else
			secondSpans.clear();
		mergeSpans(secondSpans, bounds, leftSpans, false);
		secondBuilt = true;
	}

	/**
	 * Merge the placements of {@code spans} within {@code bounds} into {@code out}.
	 * @param out
	 * @param bounds
	 * @param spans
	 * @param reverse
	 */
	private void mergeSpans(Guard out, Interval bounds, Guard spans, boolean reverse)
	{
		// Without placements nothing is blocked and every port in range fits.
		if (spans == null || spans.isEmpty()) return;
		// If the bounds cannot be snapped to the grid, the whole range plus margin becomes one
		// blocked interval.
		Interval intersect = grid != null ? grid.gridRange(bounds, reverse) : bounds;
		if (intersect == null)
		{
			out.add(new Interval(bounds.getMin() - margin, bounds.getMax() + margin));
			return;
		}

		// This must run first, because the merge below reads start and end, which only spreadSpans
		// sets.
		spreadSpans(spans, intersect, reverse);
		/* Now merge the parallel segments on each side of the node. */
		ListNode node = spans.head();
		while (node != null)
		{
			SegmentPlacement segment = (SegmentPlacement) node.getValue();
			// Only placements squeezed to less than twice the margin block ports. They block [end
			// - margin, start + margin]; start 10, end 15, margin 5 gives [10, 15].
			if (segment.end - segment.start < 2 * margin)
			{
				/* Find a place for segment in spans, update if necessary. */
				double lo = segment.end - margin, hi = segment.start + margin;
				ListNode insert = null;
				// The list out is kept sorted and disjoint. Each interval overlapping [lo, hi] is
				// absorbed and unlinked, and the first one starting at or after hi becomes the
				// insertion point.
				for (ListNode n = out.head(); n != null;)
				{
					Interval interval = (Interval) n.getValue();
					if (interval.getMin() >= hi)
					{
						insert = n;
						break;
					}
					/* Overlapping: merge and remove it. */
					if (interval.getMax() > lo)
					{
						lo = Math.min(lo, interval.getMin());
						hi = Math.max(hi, interval.getMax());
						ListNode now = n;
						n = n.getPrev();
						out.unlink(now);
					}
					else
						/* No conflict, but update n */
						n = n.getPrev();
				}
				Interval interval = new Interval(lo, hi);
				if (insert != null)
				{
					out.insertBefore(interval, insert);
				}
				else
					out.addLast(interval);
			}
			node = node.getPrev();
		}
	}

	/**
	 * Spread the layout spans on the range of the node.
	 * @param spans
	 * @param intersect
	 * @param reverse
	 */
	private void spreadSpans(Guard spans, Interval intersect, boolean reverse)
	{
		/*
		 * The depending list that are being scanned, each scan removes the item found in it.
		 */
		Guard orderedNodes = new Guard();
		Guard inOrderedNodes = new Guard();
		ListNode node = spans.head();
		while (node != null)
		{
			orderedNodes.add(node.getValue());
			inOrderedNodes.add(node.getValue());
			node = node.getPrev();
		}

		/* First place the starting points */
		double previous = intersect.getMin();
		while (orderedNodes.size() > 0)
		{
			// Starts are handed out greedily from the low end with at least a margin between them.
			// Each start is clamped into its own interval, so spacing is not kept where intervals
			// force otherwise.
			SegmentPlacement next = findMinSegment(orderedNodes, previous);

			/* Place and update the interval to fit the bounds. */
			next.start = Math.min(Math.max(previous, next.interval.getMin()), next.interval.getMax());
			// With spacing 10, offset 5, margin 10 and start 7, the value 17 snaps up to 25.
			previous = snapUp(next.start + margin, reverse, grid);
		}
		/* Now the ending points. */
		previous = intersect.getMax();
		while (inOrderedNodes.size() > 0)
		{
			SegmentPlacement next = findMaxSegment(inOrderedNodes, previous);
			// Ends are placed the same way downward from the high end, so start and end of one
			// placement come from independent passes.
			next.end = Math.max(Math.min(previous, next.interval.getMax()), next.interval.getMin());
			previous = snapDown(next.end - margin, reverse, grid);
		}
	}

	/**
	 * Remove and return the segment in {@code spans} with the smallest {@linkplain Interval#getMin()
	 * interval minimum}, or the first one whose minimum is not above {@code guard}.
	 * @param spans
	 * @param guard
	 * @return
	 */
	private SegmentPlacement findMinSegment(Guard spans, double guard)
	{
		double span = Double.MAX_VALUE;
		int index = 0;
		for (int i = 0;; i++)
		{
			SegmentPlacement candidate = (SegmentPlacement) spans.get(i);
			if (candidate.interval.getMin() < span)
			{
				index = i;
				span = candidate.interval.getMin();
				// The search stops early at the first new minimum not above guard, since that
				// segment can start right at guard.
				if (span <= guard) return (SegmentPlacement) spans.remove(index);
			}
			if (i >= spans.size() - 1) break;
		}
		return (SegmentPlacement) spans.remove(index);
	}

	/**
	 * Remove and return the segment with the largest {@linkplain Interval#getMax() interval maximum},
	 * searching from the end, or the first one whose maximum is not below {@code guard}.
	 * @param segments
	 * @param guard
	 * @return
	 */
	private SegmentPlacement findMaxSegment(Guard segments, double guard)
	{
		double span = -Double.MAX_VALUE;
		int index = 0;
		for (int i = segments.size() - 1;; i--)
		{
			SegmentPlacement segment = (SegmentPlacement) segments.get(i);
			if (segment.interval.getMax() > span)
			{
				index = i;
				span = segment.interval.getMax();
				// Symmetric to findMinSegment, the search stops at the first new maximum not below
				// guard.
				if (span >= guard) return (SegmentPlacement) segments.remove(index);
			}
			if (i == 0) break;
		}
		return (SegmentPlacement) segments.remove(index);
	}

	/**
	 * Snap the coordinate up to the next grid line.
	 * @param span
	 * @param reverse whether the segment is reverse.
	 * @param grid 
	 * @return The snapped coordinate
	 */
	static final double snapUp(double span, boolean reverse, Grid grid)

	{
		if (grid != null)
		{
			double offset = reverse ? grid.getEvenOffset() : grid.getOddOffset();
			// Reverse segments use the even offset, others the odd one; the value is rounded up
			// onto the next grid line.
			double next = Math.ceil((span - offset) / grid.getSpacing()) * grid.getSpacing() + offset;
			return next;
		}
		return span;
	}

	/**
	 * Snap the coordinate down to the previous grid line.
	 * @param span
	 * @param reverse whether the segment is reverse.
	 * @param grid
	 * @return The snapped coordinate
	 */
	static final double snapDown(double span, boolean reverse, Grid grid)
	{
		if (grid != null)
		{
			double offset = reverse ? grid.getEvenOffset() : grid.getOddOffset();
			// With spacing 10, offset 5 and span 17, the result is 15.
			double next = Math.floor((span - offset) / grid.getSpacing()) * grid.getSpacing() + offset;
			return next;
		}
		return span;
	}
}
