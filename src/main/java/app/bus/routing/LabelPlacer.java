package app.bus.routing;

import app.graph2.AttributeMap;
import app.graph2.CachedState;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.LineSegment;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.graph2.SkipList;
import app.graph2.Sorting;
import app.layout.GraphUtils;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.layout.NodeBounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Finds candidate port segments in the free space around a set of nodes.
 */
abstract class LabelPlacer {

	/**
	 * Sorts segments longest first.
	 */
	private static final class ReverseOverlapComparator implements Comparator<Object> {
		@Override
		final public int compare(Object o1, Object o2) {
			return -BusRouterSupport.compareDoubles(((LineSegment)o1).getLength(), ((LineSegment)o2).getLength());
		}
	}

	/**
	 * Sorts entries by port offset, largest first. filterByMinSpan depends on this order.
	 */
	private static final class ReverseEntryComparator implements Comparator<Object> {
		@Override
		final public int compare(Object o1, Object o2) {
			return -BusRouterSupport.compareDoubles(((NodePortLayout)o1).getPortOffset(), ((NodePortLayout)o2).getPortOffset());
		}
	}

	private static final class EntryComparator implements Comparator<Object> {
		private final NodeMap keyMap;

		public EntryComparator(NodeMap keyMap) {
			this.keyMap = keyMap;
		}

		@Override
		final public int compare(Object o1, Object o2) {
			NodePortLayout a = (NodePortLayout)o1;
			NodePortLayout b = (NodePortLayout)o2;
			// Lower stored scores sort first.
			int i = BusRouterSupport.compareDoubles(keyMap.readDouble(a.getShape()), keyMap.readDouble(b.getShape()));
			if(i != 0) {
				return i;
			}
			// Equal scores put entries without keepOrientation first, then the larger port offset.
			if(a.isKeepOrientation() != b.isKeepOrientation()) {
				return b.isKeepOrientation() ? -1 : 1;
			}
			//prefer greater spans
			return -BusRouterSupport.compareDoubles(a.getPortOffset(), b.getPortOffset());
		}
	}

	/**
	 * Collects each free span reported by the sweep as a rectangle in sink.
	 */
	private static final class RectCollector extends SweepScanner {
		private final List<Object> sink;

		public RectCollector(LabelPlacer router, List<Object> sink) {
			super(router);
			this.sink = sink;
		}

		@Override
		protected void emit(double x, double y, double w, double h) {
				sink.add(new Rectangle2(x, y, w, h));
		}
	}

	private static final byte MODE_NONE = 0;
	private static final byte MODE_LEFT = 1;
	private static final byte MODE_RIGHT = 2;
	private static final byte MODE_TOP = 3;
	private static final byte MODE_BOTTOM = 4;

	private static final double EXPAND_RATIO = 0.4;

	/**
	 * False here. When set, groups block all four padded sides. Otherwise a group blocks only the
	 * two sides chosen by the sweep direction.
	 */
	private boolean expandCorners = false;

	private double minSpan;
	private int maxCount;
	/**
	 * While false, zero-length route segments also count as obstacles.
	 */
	private boolean active = true;
	private Rectangle2 bounds;
	private Rectangle2 clipBounds;

	/** Whether candidate positions are snapped to the grid. */
	abstract boolean isExpandable();

	/** Grid spacing used for snapping. */
	abstract double getSpacing();

	/** Width used to enlarge the scan region. */
	abstract double getWidth();

	/** Padding around obstacles and half the minimum distance between ports. */
	abstract double getPadding();

	/** Grid origin used for snapping. */
	abstract Point getFrame();

	boolean isActive() {
		return this.active;
	}

	void setActive(boolean active) {
		this.active = active;
	}

	int getMaxCount() {
		return this.maxCount;
	}

	void setMaxCount(int maxBundles) {
		this.maxCount = maxBundles;
	}

	double getMinSpan() {
		return this.minSpan;
	}

	void setMinSpan(double minWidth) {
		this.minSpan = minWidth;
	}

	/**
	 * Computes the port candidates for the given nodes.
	 */
	List<Object> placeLabels(Graph graph, NodeIterator iter) {
		// Must run first, because the scans and candidate creation read bounds and clipBounds set
		// here.
		computeBounds(graph, iter);

		//collect rectangles
		boolean[] dirs = new boolean[]{true, false};

		// Index i of segments and ports always belongs to direction flag dirs[i].
		final List<Object>[] segments = new List[]{new Guard(), new Guard()};
		// Both directions scan the same region bounds, so each keeps its own free rectangles in
		// its own list.
		addFreeRects(graph, dirs[0], segments[0]);
		addFreeRects(graph, dirs[1], segments[1]);

		//apply culling
		List<Object>[] ports = new List[]{new Guard(), new Guard()};
		addCandidates(segments[0], ports[0], dirs[0], isExpandable());
		addCandidates(segments[1], ports[1], dirs[1], isExpandable());

		//revert to standard scan by relaxing grid constraint
		if(allEmpty(ports) && isExpandable()) {
			// Both lists are empty at this point, so reusing them adds only the unsnapped
			// candidates.
			addCandidates(segments[0], ports[0], dirs[0], false);
			addCandidates(segments[1], ports[1], dirs[1], false);
		}

		//put something should all else fail, as a last ditch attempt
		if(allEmpty(ports)) {
			// A 20-unit line through the center of the scan region. Example: center (100, 50)
			// gives (90, 50) to (110, 50).
			final Guide guide = new Guide(
				bounds.getCenterX() - 10, bounds.getCenterY(),
				bounds.getCenterX() + 10, bounds.getCenterY()
			);
			// Only ports[0] gets the fallback. resolveOverlaps skips a list that stays empty.
			ports[0].add(new NodePortLayout(guide, true, bounds));
		}

		//collect
		return resolveOverlaps(graph, ports, iter);
	}

	 /**
	 * Creates port candidates from the longest line segments of each direction.
	 *
	 * @return list of port objects
	 */
	List<Object> collectCandidates(Graph graph, List<Object>[] ports) {
		final int nodeCount = this.maxCount;
		// The capacity is twice the cap, one cap per direction. A negative maxCount makes the
		// ArrayList constructor throw.
		final List<Object> collector = new ArrayList<Object>(2 * nodeCount);

		final boolean[] dirs = new boolean[]{true, false};
		String task = RoutingScope.token();
		for(int i = 0; i < dirs.length; ++i) {
			if(ports[i].isEmpty()) {
				continue;
			}

			// Sorts the caller's lists in place. Every entry must be a LineSegment for the
			// comparator's cast.
			Sorting.sortListWith(ports[i], new ReverseOverlapComparator());

			//scan port candidates in decreasing length order
			int count = 0;
			for(final Iterator<Object> iter = ports[i].iterator(); iter.hasNext(); ++count) {
				final LineSegment segment = (LineSegment)iter.next();

				//apply thresholds
				if(count > 0) {
					final double len = segment.getLength();
					// The first segment of each direction is always taken. Later ones stop at the
					// first shorter than minSpan or once nodeCount are taken, since the list is
					// sorted longest first.
					if(len < minSpan || count >= nodeCount) {
						break;
					}
				}

				//create and register port
				final Point src = segment.getStart();
				final Point dest = segment.getEnd();
				final Guide portal = new Guide(src.getX(), src.getY(), dest.getX(), dest.getY());
				final NodePortLayout entry = new NodePortLayout(portal);
				// Each port is grown to its minimum size before it is handed back.
				entry.enforceMinimumSize(graph);
				collector.add(entry);
			}			
		}
		return collector;
	}

	/**
	 * Computes the bounds of the given nodes and the enlarged scan region
	 * stored in {@link #bounds}.
	 */
	private final void computeBounds(Graph graph, NodeIterator nodes) {
		// The tight bounds of the nodes are kept in clipBounds. addCandidates marks free
		// rectangles that miss them.
		clipBounds = GraphUtils.collectBounds(graph, nodes, new ElementSet().edges(), false);
		// Both values are truncated to int before taking the larger one. Example: width 7.6 and
		// padding 3 give 7. With snapping and spacing 10 the radius is 17, otherwise 14.
		final int cornerSize = Math.max((int)getWidth(), (int)getPadding());
		final double boundsRad = isExpandable() ? (cornerSize + getSpacing()) : 2 * cornerSize;
		final Rectangle2 cached = clipBounds;
		// The region grows by boundsRad on every side, so a 100x40 box becomes 134x74 with radius
		// 17.
		this.bounds = new Rectangle2(cached.getX() - boundsRad, cached.getY() - boundsRad, cached.getWidth() + 2 * boundsRad, cached.getHeight() + 2 * boundsRad);
	}

	/**
	 * Collects the free rectangles of the scan region {@link #bounds}
	 * in the given direction.
	 */
	private final void addFreeRects(Graph graph, boolean horizontal, List<Object> sink) {
		// The obstacles are every node and edge of the graph, not only the given nodes. Those
		// nodes fix only the region.
		new RectCollector(this, sink).scan(graph, horizontal, bounds, graph.nodes(), graph.edges());
	}

	private final void addCandidates(Collection<Object> input, List<Object> collector, boolean horizontal, boolean expand) {
		String task = RoutingScope.token();
		for(Iterator<Object> iter = input.iterator(); iter.hasNext(); ) {
			final Rectangle2 arg = (Rectangle2)iter.next();
			// MODE_NONE places the line through the rectangle center along the direction flag.
			final int mode = MODE_NONE;
			final Guide line = makeEdge(arg, (byte)mode, horizontal, expand, getFrame(), getSpacing());
			if(line != null) {
				// aligned marks rectangles that lie wholly outside the tight node bounds. isClear
				// only compares candidates with the same flag.
				final boolean aligned = !clipBounds.intersects(arg);
				collector.add(new NodePortLayout(line, aligned, arg));
			}
			if(task == null) {
				break;
			}
		}
	}

	/**
	 * Selects non-conflicting ports from the candidates of each direction
	 * and sorts the result by score.
	 */
	private List<Object> resolveOverlaps(Graph graph, List<Object>[] input, NodeIterator nodes) {
		// The scores of both directions go into this one map. The final sort reads it, so it lives
		// until the end.
		final NodeMap dist = graph.createNodeMap();
		String task = RoutingScope.token();
		final int maxFragments = this.maxCount;
		// A negative maxCount makes the ArrayList constructor throw.
		final List<Object> result = new ArrayList<Object>(2 * maxFragments);
		scoring: for(int i = 0, size = input.length; i < size; ++i) {
			final List<Object> candidates = input[i];
			if(task == null) {
				return result;
			}

			//rank candidates and find at least one acceptable fragment
			if(candidates.size() == 0) {
				continue;
			}
			// filterByMinSpan always keeps at least one entry, so scored.get(0) below exists for
			// any non-empty list.
			final ArrayList<Object> scored = filterByMinSpan(candidates);
			// After this, scored is in ascending score order, so index 0 holds the best-scored
			// candidate.
			scoreCandidates(graph, scored, nodes, dist);
			int count = 0;
			for(int j = 0; j < scored.size(); ++j) {
				final NodePortLayout current = (NodePortLayout)scored.get(j);
				if(task == null) {
					if(count < maxFragments) {
						return result;
					}
					break scoring;
				}
				// At most maxFragments ports are kept per direction. Conflicting candidates and
				// those past the cap lose their node in the graph instead.
				if(count < maxFragments && isClear(result, current)) {
					result.add(current);
					count++;
				}
				else if(j > 0) {
					// The best candidate, j = 0, keeps its node here. After the loop it is either
					// added or has its node removed.
					graph.removeNode(current.getShape());
				}
			}
			// Each non-empty direction contributes at least one port, even if every candidate
			// conflicted.
			if(count == 0) {
				// This also holds with maxCount 0, where the loop keeps nothing.
				result.add(scored.get(0));
			}
			else if(result.get(result.size() - count) != scored.get(0)) {
				// result.size() - count indexes the first port kept for this direction. When that
				// is not the best candidate, the best one lost a conflict, so its node goes.
				graph.removeNode(((NodePortLayout)scored.get(0)).getShape());
			}
		}

		// The comparator reads scores from dist, so this sort runs before dist is disposed.
		Sorting.sortListWith(result, byPosition(dist));
		graph.disposeNodeMap(dist);
		return result;
	}

	private ArrayList<Object> filterByMinSpan(List<Object> candidates) {
		// Sorts the caller's list in place, widest port offset first.
		Sorting.sortListWith(candidates, new ReverseEntryComparator());

		String task = RoutingScope.token();
		final ArrayList<Object> result = new ArrayList<Object>(candidates.size());
		// Example: offsets 30, 20, 10 with minSpan 20 keep only 30, since 20 is not strictly
		// greater. A lone 5 is still kept because the result is empty at that point.
		for(Object item : candidates) {
			final NodePortLayout entry = (NodePortLayout)item;
			//keep the widest candidate and all following ones wider than the minimum span
			if(!(entry.getPortOffset() > this.minSpan) && !result.isEmpty()) {
				break;
			}
			result.add(entry);
			if(task == null) {
				break;
			}
		}
		
		return result;
	}

	/**
	 * Scores each candidate by the clamped distances between its bounds and
	 * all nodes, and sorts the candidates by score.
	 */
	private void scoreCandidates(Graph graph, List<Object> candidates, NodeIterator nodes, NodeMap distances) {				
		final String task = RoutingScope.token();
		if(candidates.isEmpty()) {
			return;
		}

		//cache node rectangles
		final NodeMap boundsMap = graph.createNodeMap();

		//pre-compute node bounds
		nodes.reset();
		while(nodes.hasMore()) {
			// Node rectangles are cached once, so the scoring loop does not rebuild them for every
			// candidate.
			boundsMap.set(nodes.current2(), toRect(graph.getNodeBounds(nodes.current2())));
			nodes.advance();
			if(task == null) {
				break;
			}
		}

		//sum clamped distances to all nodes
		final double xLimit = EXPAND_RATIO * bounds.getWidth();
		// Each node adds its horizontal and vertical gap, each capped at 0.4 of the scan region.
		// Example: a 200x100 region gives caps 80 and 40, and a node 120 away in x and 10 in y
		// adds 90. Totals are rounded half up, so 89.5 becomes 90 and 89.4 becomes 89. Lower
		// totals sort first.
		final double yLimit = EXPAND_RATIO * bounds.getHeight();
		final Iterator<Object> iter = candidates.iterator();
		while(iter.hasNext()) {
			final NodePortLayout entry = (NodePortLayout)iter.next();

			// The size is enforced before the layout bounds are read for the gaps.
			entry.enforceMinimumSize(graph);
			double score = 0.0;
			if(task == null) {
				return;
			}
			// The node iterator is shared, so it is reset for every candidate.
			nodes.reset();
			while(nodes.hasMore()) {
				final Rectangle2 arg = (Rectangle2)boundsMap.read(nodes.current2());

				//compute manhattan nearest distance for each node
				score += Math.min(Math.abs(rectGap(entry.getLayoutBounds(), arg, true)), xLimit)
						+ Math.min(Math.abs(rectGap(entry.getLayoutBounds(), arg, false)), yLimit);
				nodes.advance();
			}

			//store the rounded score
			distances.set(entry.getShape(), Math.floor(score + 0.5));
		}
		graph.disposeNodeMap(boundsMap);
		// Ascending score, so lower totals of capped gaps come first.
		Sorting.sortListWith(candidates, byPosition(distances));
	}

	/**
	 * Returns whether no chosen fragment of the same kind lies closer than
	 * twice the padding to the given fragment.
	 */
	private final boolean isClear(Collection<Object> fragments, NodePortLayout finalFragment) {
		final String task = RoutingScope.token();
		for(Object item : fragments) {
			final NodePortLayout arg = (NodePortLayout)item;
			final boolean horz = arg.isAligned();
			if(task == null) {
				return horz;
			}

			//fragments of differing kind do not conflict
			if(horz != finalFragment.isAligned()) {
				continue;
			}

			//reject neighbouring line placements
			if(arg.getAnchorCoordinate() - 2 * getPadding() < finalFragment.getAnchorCoordinate()
				&& finalFragment.getAnchorCoordinate() < arg.getAnchorCoordinate() + 2 * getPadding()) {
					// Anchors closer than 2 * padding conflict, with exclusive bounds. Example:
					// padding 5 and anchor 100 reject 91 through 109 but allow 90 and 110.
					return false;
				}
			if(task == null) {
				break;
			}
		}
		return true;
	}

	private Comparator<Object> byPosition(NodeMap distMap) {
		return new EntryComparator(distMap);
	}

	private final void markBounds(Graph graph, List<Object>[] segments) {
		// The provider under DEBUG_KEY must be an AttributeMap. Each free rectangle becomes a new
		// graph node of its size and place, tagged "bbRectangle".
		final AttributeMap debugMap = (AttributeMap)graph.getDataProvider(BusRouterSupport.DEBUG_KEY);
		final String key = "bbRectangle";
		String task = RoutingScope.token();
		for(int i = 0; i < segments.length; ++i) {
			for(Iterator<Object> iter = segments[i].iterator(); iter.hasNext(); ) {
				final Rectangle2 arg = (Rectangle2)iter.next();
				final Node2 node = graph.createNode();
				graph.setSize(node, arg.getWidth(), arg.getHeight());
				graph.setLocation(node, arg.getX(), arg.getY());
				debugMap.set(node, key);
				if(task == null) {
					break;
				}
			}
			if(task == null) {
				return;
			}
		}
	}

	/**
	 * Example: horizontal pieces (20,0)-(10,0) and (25,0)-(30,0) give a gap of 5.
	 */
	private static double segmentGap(Guide arg0, Guide arg1, boolean horizontal) {
		final double a0 = horizontal ? arg0.getMinX() : arg0.getMinY();
		final double a1 = horizontal ? arg0.getMaxX() : arg0.getMaxY();
		// The first interval is ordered with min/max, like the second.
		final double b0 = Math.min(a0, a1);
		final double b1 = Math.max(a0, a1);
		final double c0 = horizontal ? arg1.getMinX() : arg1.getMinY();
		final double c1 = horizontal ? arg1.getMaxX() : arg1.getMaxY();
		return intervalGap(b0, b1, Math.min(c0, c1), Math.max(c0, c1));
	}

	/**
	 * Example: rectangles with x 0 to 10 and x 15 to 20 give a horizontal gap of 5. Overlap gives
	 * 0.
	 */
	private static double rectGap(Rectangle2 arg0, Rectangle2 arg1, boolean horizontal) {
		final double a0 = horizontal ? arg0.getX() : arg0.getY();
		final double a1 = horizontal ? (arg0.getX() + arg0.getWidth()) : (arg0.getY() + arg0.getHeight());
		final double b0 = horizontal ? arg1.getX() : arg1.getY();
		final double b1 = horizontal ? (arg1.getX() + arg1.getWidth()) : (arg1.getY() + arg1.getHeight());
		return intervalGap(a0, a1, b0, b1);
	}

	private static double intervalGap(double a0, double a1, double b0, double b1) {
		// Signed gap: negative when b lies before a, positive when after, zero when they overlap
		// or touch. Example: a = [10, 20] gives -5 for b = [0, 5] and 5 for b = [25, 30].
		if(b1 < a0) {
			return b1 - a0;
		}
		if(a1 < b0) {
			return b0 - a1;
		}
		return 0.0;
 	}

	/**
	 * Creates the line corresponding to the given {@code mode} and direction flag.
	 * A <var>snapEndPos</var> of true moves the line onto the grid.
	 */
	static final Guide makeEdge(Rectangle2 bounds, byte mode, boolean horizontal, boolean snapEndPos, Point snapStartPos, double gap) {
		//select the side line for the mode
		final boolean horz;
		final double a0;
		final String task = RoutingScope.token();
		// Max sides round down and min sides round up, so the chosen line stays within the
		// rectangle.
		switch(mode) {
			case MODE_LEFT:
				a0 = Math.floor(bounds.getMaxX());
				horz = false;
				break;
			case MODE_RIGHT:
				a0 = Math.floor(bounds.getMaxY());
				horz = true;
				break;
			case MODE_TOP:
				a0 = Math.ceil(bounds.getMinX());
				horz = false;
				break;
			case MODE_BOTTOM:
				a0 = Math.ceil(bounds.getMinY());
				horz = true;
				break;
			case MODE_NONE:
				horz = horizontal;
				a0 = horz ? Math.ceil(bounds.getCenterY()) :
					Math.ceil(bounds.getCenterX());
				break;
			default:
				// Unknown modes yield no line.
				return null;
		}
		if(task == null) {
			return null;
		}

		//resolve tangential position using ideal side alignment
		final double b0 = horz ? Math.ceil(bounds.getMinX()) :
			Math.ceil(bounds.getMinY());
		// The ends are rounded inward along the line. Without snapping, x from 10.2 to 50.7 at
		// center y 20.3 gives (11, 21) to (50, 21).
		final double b1 = horz ? Math.floor(bounds.getMaxX()) :
			Math.floor(bounds.getMaxY());

		//optionally move snap edge coordinate to grid
		if(snapEndPos) {
			// The grid origin is truncated to int before rounding.
			final int nKey = (int)(horz ? snapStartPos.getX() : snapStartPos.getY());
			// nKey is the grid origin along the line and cKey the one across it.
			final int cKey = (int)(horz ? snapStartPos.getY() : snapStartPos.getX());
			final double c1 = horz ? bounds.getMinY() : bounds.getMinX();
			final double d1 = horz ? bounds.getMaxY() : bounds.getMaxX();
			final double e0 = BusRouterSupport.roundToStepRange(a0, cKey, gap, c1, d1);
			final double b0s = BusRouterSupport.roundToStepDirected(b0, nKey, gap, true);
			final double b1s = BusRouterSupport.roundToStepDirected(b1, nKey, gap, false);
			// A NaN from any rounding, or ends that cross after rounding, yields no line.
			if(Double.isNaN(e0) || Double.isNaN(b0s) || Double.isNaN(b1s) || b1s < b0s) {
				return null;
			}

			return horz ?
				new Guide(b0s, e0, b1s, e0) :
				new Guide(e0, b0s, e0, b1s);
		}

		return horz ?
			new Guide(b0, a0, b1, a0) :
			new Guide(a0, b0, a0, b1);
	}

	static final Rectangle2 toRect(NodeBounds arg) {
		return new Rectangle2(arg.getX(), arg.getY(), arg.getWidth(), arg.getHeight());
	}

	/**
	 * Returns true if all of the array elements are empty or the array itself is null.
	 */
	static final boolean allEmpty(Collection<Object>[] arr) {
		final String task = RoutingScope.token();
		if(arr == null) {
			return true;
		}
		for(int i = 0; i < arr.length; ++i) {
			// Elements must be non-null. The first non-empty one decides the result.
			boolean temp = arr[i].isEmpty();
			if(task == null) {
				return temp;
			}
			if(!temp) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An open event has no parent and its partner close event points to it. coordinate runs along
	 * the sweep axis, while min and max give the extent across it.
	 */
	private static class SweepEvent implements Comparable {
		final SweepEvent parent;
		final double coordinate;
		final double min;
		final double max;

		/**
		 * Creates a close event that shares the extent of its open event.
		 */
		SweepEvent(double coordinate, SweepEvent parent) {
			// parent must be a non-null open event, since its extent is copied.
			this.parent = parent;
			this.coordinate = coordinate;
			this.min = parent.min;
			this.max = parent.max;
		}

		SweepEvent(double coordinate, double min, double max) {
			this.parent = null;
			this.coordinate = coordinate;
			this.min = min;
			this.max = max;
		}

		final boolean isOpen() {
			return parent == null;
		}

		@Override
		public int compareTo(Object arg) {
			final SweepEvent rhs = (SweepEvent)arg;
			int delta = BusRouterSupport.compareDoubles(coordinate, rhs.coordinate);
			if(delta != 0) {
				return delta;
			}
			//close events come before open events at the same coordinate
			if(isOpen() != rhs.isOpen()) {
				// At one coordinate, close events sort first, so an obstacle ending where another
				// begins leaves current before the next one joins.
				return isOpen() ? 1 : -1;
			}
			return 0;
		}

		@Override
		public String toString() {
			return "SweepEvent{" +
				"open=" + isOpen() + ", " +
				"c=" + coordinate + ", " +
				"min=" + min + ", " +
				"max=" + max + "" +
			'}';
		}
	}

	/**
	 * A bucket boundary across the sweep. value holds the sweep coordinate from which the span
	 * starting at coordinate is measured.
	 */
	private static class SweepEntry implements Comparable {
		final double coordinate;
		final double value;

		SweepEntry(double coordinate, double value) {
			this.coordinate = coordinate;
			this.value = value;
		}

		@Override
		public int compareTo(Object arg) {
			final SweepEntry rhs = (SweepEntry)arg;
			// Ordering ignores value, so buckets are ranked by coordinate only.
			return Sorting.compareDoubles(coordinate, rhs.coordinate);
		}

		@Override
		public String toString() {
			return "SweepEntry{" +
				"coordinate=" + coordinate + ", " +
				"value=" + value + '}';
		}
	}

	/**
	 * Positions alone are compared, so a start and an end at the same position compare as 0.
	 */
	private static class SweepBoundary implements Comparable {
		final double position;
		final boolean isStart;

		SweepBoundary(double position, boolean isStart) {
			this.position = position;
			this.isStart = isStart;
		}

		@Override
		public int compareTo(Object arg) {
			final SweepBoundary rhs = (SweepBoundary)arg;
			return Sorting.compareDoubles(position, rhs.position);
		}
	}

	/**
	 * Sweeps over the obstacle rectangles of nodes and edges and reports the
	 * free rectangles of a region.
	 */
	private static abstract class SweepScanner {
		private final LabelPlacer owner;
		private Rectangle2 region; 
		private ArrayList events;
		private boolean vertical;

		private static final double MARGIN = 5.0;

		protected SweepScanner(LabelPlacer owner) {
			this.owner = owner;
		}

		/**
		 * The iterators are reset before their sizes are read, and scanItems and scanRows reset
		 * them again.
		 */
		final void scan(Graph graph, boolean vertical, Rectangle2 region, NodeIterator i1, EdgeIterator i2) {
			i1.reset();
			String task = RoutingScope.token();
			i2.reset();
			// With neither nodes nor edges, nothing is emitted.
			if(i1.size() == 0 && i2.size() == 0) {
				return;
			}
			this.vertical = vertical;
			this.region = region;

			// Only a starting capacity, since groups add up to four obstacles per node and the
			// list grows as needed.
			this.events = new ArrayList((2 * i1.size() + i2.size() + 2) * 2);

			//collect events
			scanItems(graph, i1);
			scanRows(graph, i2);
			// Both frame events lie 1 outside the region along the sweep axis. The close one sorts
			// before every clipped obstacle event and the open one after all of them, spanning the
			// whole region across.
			final double off = 1.0;
			if(vertical) {
				final SweepEvent stop = new SweepEvent(region.getMaxX() + off, region.getMinY(), region.getMaxY());
				events.add(stop);
				events.add(new SweepEvent(region.getMinX() - off, stop));
			}
			if(!vertical || task == null) {
				final SweepEvent stop = new SweepEvent(region.getMaxY() + off, region.getMinX(), region.getMaxX());
				events.add(stop);
				events.add(new SweepEvent(region.getMinY() - off, stop));
			}
			// By coordinate, with close events before open ones at the same coordinate.
			Sorting.sortList(events);

			//run sweep and emit free segments
			final SkipList buckets = new SkipList();
			// Sentinel buckets at the extreme doubles bracket every finite coordinate. Both start
			// with value -MAX_VALUE.
			buckets.insert(new SweepEntry(-Double.MAX_VALUE, -Double.MAX_VALUE));
			buckets.insert(new SweepEntry(Double.MAX_VALUE, -Double.MAX_VALUE));
			// The open events whose obstacles the sweep line currently crosses.
			final HashSet current = new HashSet();
			final CachedState guard = CachedState.forGraph(graph);
			for(int i = 0, size = events.size(); i < size; ++i) {
				guard.checkpoint();
				final SweepEvent event = (SweepEvent)events.get(i);
				// The key's value is the current sweep coordinate. Ordering reads only event.min.
				final SweepEntry key = new SweepEntry(event.min, event.coordinate);
				// The first bucket at or after the event's near extent.
				final SkipList.Node2 start = buckets.ceiling(key);
				SkipList.Node2 stop = start;
				if(event.isOpen()) {
					// The MAX_VALUE sentinel ensures next2() exists for any finite event.max.
					// Spans are cut at event.max.
					while(stop != null && ((SweepEntry)stop.getValue()).coordinate < event.max) {
						emitSegments(current, event, (SweepEntry)stop.getValue(), Math.min(event.max, ((SweepEntry)stop.next2().getValue()).coordinate));
						stop = stop.next2();
					}
					// Joins only after emitting, so its own extent does not block the spans that
					// end at it.
					current.add(event);
				}
				else {
					// Close events copy their open event's extent, and SweepEvent keeps identity
					// equality, so this removes exactly the matching open event.
					current.remove(event.parent);
					//determine whether to merge bucket with previous
					final SkipList.Node2 end = buckets.ceiling(new SweepEntry(event.max, Double.NaN));
					// The NaN value in the lookup key is harmless, because ceiling goes by
					// coordinate only.
					final double c1 = ((SweepEntry)end.getValue()).value;
					final SkipList.Node2 gate = buckets.insertAfter(start, key);
					//be sure to swap gate and end if updating start
					if(start.equals(end)) {
						stop = gate;
					}
					else {
						stop = end;
					}
					final SkipList.Node2 mask = buckets.insertAfter(stop, new SweepEntry(event.max, c1));
					if(!gate.next2().equals(mask)) {
						buckets.replaceNode(gate.next2(), mask.prev());
					}
				}
				if(task == null) {
					break;
				}
			}
		}

		//filter non-empty segments and emit to collector
		private void emitSegments(HashSet current, SweepEvent query, SweepEntry bucket, double limit) {
			// The span starts at the later of the event's extent and the bucket's start.
			final double min = Math.max(query.min, bucket.coordinate);
			final String task = RoutingScope.token();
			final double len = query.coordinate - bucket.value;
			// len is how far the sweep has moved since the bucket's recorded value. Spans of
			// EPSILON or less in either axis are dropped.
			if(!(len > BusRouterSupport.EPSILON && limit - min > BusRouterSupport.EPSILON)) {
				return;
			}

			//sort traversed events to find gaps
			final ArrayList segments = new ArrayList();
			// The start and stop boundaries bracket the bucket's part of the query. The open
			// obstacles' extents are sorted in between.
			final SweepBoundary start = new SweepBoundary(min, true);
			segments.add(start);
			final SweepBoundary stop = new SweepBoundary(limit, false);
			segments.add(stop);
			for(Iterator iter = current.iterator(); iter.hasNext(); ) {
				final SweepEvent ev = (SweepEvent)iter.next();
				segments.add(new SweepBoundary(ev.min, true));
				segments.add(new SweepBoundary(ev.max, false));
				if(task == null) {
					break;
				}
			}
			Sorting.sortList(segments);

			//emit gaps between range start and end
			int layerCount = 0;
			// layerCount counts obstacles open at the current boundary, and a gap is free only
			// where it is 0.
			boolean started = false;
			double mark = Double.NaN;
			for(int i = 0, arrSize = segments.size(); i < arrSize; ++i) {
				final SweepBoundary ev = (SweepBoundary)segments.get(i);
				// SweepBoundary does not override equals, so this matches only the start object
				// created above, never another boundary at the same position.
				if(ev.equals(start)) {
					started = true;
					mark = min;
					if(task != null) {
						continue;
					}
				}
				if(ev.equals(stop)) {
					// An obstacle still covers the stop position, so no last gap is emitted.
					if(layerCount != 0) {
						return;
					}
					// The last gap, from mark to limit.
					emitSpan(bucket.value, mark, len, limit - mark);
					if(task != null) {
						return;
					}
				}
				if(ev.isStart) {
					// Closes the gap that began at mark, but only once the start boundary has been
					// passed.
					if(layerCount == 0 && started) {
						emitSpan(bucket.value, mark, len, ev.position - mark);
					}
					++layerCount;
					if(task != null) {
						continue;
					}
				}
				// When the last covering obstacle ends, a new gap begins at its end.
				if(--layerCount == 0) {
					mark = ev.position;
				}
				if(task == null) {
					return;
				}
			}
		}

		//split polylines into segments and add them as obstacles
		private void scanRows(Graph graph, EdgeIterator i2) {
			final String task = RoutingScope.token();
			i2.reset();
			while(i2.hasMore()) {
				//snap the route points
				final Point[] polyline = BusRouterSupport.snapPoints(graph.getRoute(i2.currentEdge()).toArray());
				for(int i = 1; i < polyline.length; ++i) {
					final Guide guide = new Guide(polyline[i - 1].x, polyline[i - 1].y, polyline[i].x, polyline[i].y);
					if(task == null) {
						break;
					}
					//degenerate segments count when inactive, otherwise segments along the sweep direction
					if(!owner.active && BusRouterSupport.samePoint(guide.getStart(), guide.getEnd())) {
						addRect(BusRouterSupport.boundsOfSegment(guide, owner.getPadding()));
					}
					else if(vertical && BusRouterSupport.nearlyEqual(guide.getMinY(), guide.getMaxY()) || !vertical && BusRouterSupport.nearlyEqual(guide.getMinX(), guide.getMaxX())) {
						addRect(BusRouterSupport.boundsOfSegment(guide, owner.getPadding()));
					}
				}
				i2.advance();
				if(task == null) {
					return;
				}
			}
		}

		/**
		 * Returns the margin added around node bounds.
		 */
		private double computeExtent() {
			final double thresh = MARGIN;
			double size = Math.max(owner.getWidth(), owner.getPadding());
			final double gap = owner.getSpacing();
			// Example: width 12, padding 4 and spacing 10 with snapping give ceil(12/10)*10 + 5 =
			// 25. Without snapping the result is 12 + 5 = 17. Spacings of 1 or less skip the
			// rounding.
			if(owner.isExpandable() && gap > 1.0) {
				size = Math.ceil(size / gap) * gap;
			}
			return size + thresh;
		}

		/**
		 * Adds obstacle rectangles for nodes and sides of groups.
		 */
		private void scanItems(Graph graph, NodeIterator i1) {
			final double off = computeExtent();
			// Without a group provider every node is treated as a plain node.
			final Reader group = graph.getReader(GroupingDataKeys.GROUP_KEY);
			String task = RoutingScope.token();
			for(i1.reset(); i1.hasMore();) {
				final Node2 node = i1.current2();
				final NodeBounds bounds = graph.getNodeBounds(node);
				final Rectangle2 rect = BusRouterSupport.makeBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), off);
				boolean isGroup = group != null && group.readBoolean(node);
				// Groups contribute only padded sides, so their interior stays open for
				// candidates. Plain nodes block their whole enlarged bounds.
				if(!isGroup) {
					//add node obstacle bounds
					addRect(rect);
				}
				else if(owner.expandCorners) {
					//add all sides of the group
					final Guide[] edges = BusRouterSupport.rectangleEdges(bounds);
					for(int j = 0; j < edges.length; ++j) {
						addRect(BusRouterSupport.boundsOfSegment(edges[j], owner.getPadding()));
					}
				}
				else {
					//add the group sides matching the sweep direction
					final Guide[] edges = BusRouterSupport.rectangleEdges(bounds);
					if(vertical) {
						addRect(BusRouterSupport.boundsOfSegment(edges[0], owner.getPadding()));
						addRect(BusRouterSupport.boundsOfSegment(edges[2], owner.getPadding()));
						if(task == null) {
							addRect(BusRouterSupport.boundsOfSegment(edges[1], owner.getPadding()));
							addRect(BusRouterSupport.boundsOfSegment(edges[3], owner.getPadding()));
						}
					}
					else {
						addRect(BusRouterSupport.boundsOfSegment(edges[1], owner.getPadding()));
						addRect(BusRouterSupport.boundsOfSegment(edges[3], owner.getPadding()));
					}
				}
				i1.advance();
				if(task == null) {
					break;
				}
			}
		}

		/**
		 * Clipping keeps every event within the region, so the frame events always sort outside
		 * them.
		 */
		private void addRect(Rectangle2 obstacle) {
			//clip the region to available bounds
			if(region.intersects(obstacle)) {
				// Obstacles outside the region are ignored and the rest are clipped to it, so no
				// event lies outside the region.
				final Rectangle2 bounds = region.intersection(obstacle);
				//open at the near side, close at the far side of the sweep direction
				final SweepEvent head = vertical ? new SweepEvent(bounds.getMinX(), bounds.getMinY(), bounds.getMaxY()) :
					new SweepEvent(bounds.getMinY(), bounds.getMinX(), bounds.getMaxX());
				// The open event sits at the near side along the sweep axis, which is x for a
				// vertical sweep and y otherwise. Its partner closes at the far side.
				events.add(head);
				events.add(new SweepEvent(vertical ? bounds.getMaxX() : bounds.getMaxY(), head));
			}
		}

		protected abstract void emit(double x, double y, double w, double h);

		private void emitSpan(double position, double origin, double length, double stroke) {
			String task = RoutingScope.token();
			// Spans shorter than EPSILON in either axis are dropped. A span of exactly EPSILON
			// passes here.
			if(!(length >= BusRouterSupport.EPSILON && stroke >= BusRouterSupport.EPSILON)) {
				return;
			}
			// position and length run along the sweep axis, origin and stroke across it, so a
			// vertical sweep puts position on x.
			if(vertical) {
				emit(position, origin, length, stroke);
				if(task != null) {
					return;
				}
			}
			emit(origin, position, stroke, length);
		}
	}
}
