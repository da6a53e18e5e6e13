/*
 * Aligns the orthogonal routes of edges that share one source route. onEnter handles each source
 * route once and gathers its unfixed edges that have orthogonal paths. It can seed each of them
 * with a label bent toward the parent's center, and when at least two remain it wraps them as
 * RoutedEdge objects. routeRecursively then walks segment index by segment index, giving edges
 * with the same segment kind and coordinate one shared control interval. buildPath turns those
 * controls into the polylines that are registered in the path cache.
 */
package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.LineSegment;
import app.graph2.SlotNode;
import app.graph2.Point;
import app.graph2.Sorting;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Reroutes the edges that share a source route so that their segments are aligned
 * along common axes, and registers the resulting paths in the {@link PathCache}.
 */
class ParallelEdgeRouter extends SearchStage {
	/**
	 * Holds the source routes already handled; setContext creates it and reset nulls it, so
	 * onEnter relies on setContext having run since the last reset.
	 */
	private HashSet routedEdges;

	@Override
	protected void setContext(SearchContext context) {
		super.setContext(context);
		routedEdges = new HashSet();
	}

	@Override
	protected void reset() {
		super.reset();
		routedEdges = null;
	}

	@Override
	protected void onEnter(SearchState t) {
		SearchContext context;
		context = getContext();

		SlotNode[] buf;
		buf = getSharedBuffers();

		Engine engine;
		engine = context.getEngine();
		if (!engine.hasPaths())
			return; // nothing to do

		Edge parent;
		parent = t.getContext();

		NetworkLabel source;
		source = engine.getSourceRoute(parent);
		if (source == null || source.isReverse())
			return;

		if (!routedEdges.add(source))
			return; // source route was already handled

		ElementSet edges;
		edges = new ElementSet();

		Graph graph;
		graph = context.getGraph();

		EdgeIterator i;
		i = source.getNetwork().newIterator();

		int reading;
		while (true) {
			if (i.hasNext()) {
				Edge edgeRef;
				edgeRef = i.currentEdge();
				reading = engine.isFixed(edgeRef) ? 1 : 0;

				if (buf != null)
					break;

				// Fixed edges are skipped, as are network edges owned by another source route and
				// edges whose path, once duplicate points are removed, is not orthogonal.
				if (reading == 0 && engine.getSourceRoute(edgeRef) == source
						&& Settings.isOrthogonalPath(Settings.removeDuplicatePoints(edgeRef, graph), true)) {
					edges.add(edgeRef);

					// generate initial solution:
					if (source.hasParent()) {
						LineSegment[] reading2;
						// by is true when the edge ends at the route's node, which makes
						// buildSegments walk forward; the elbow fix below keeps RoutedEdge from
						// meeting a diagonal first segment.
						reading2 = buildSegments(edgeRef, graph,
								edgeRef.getTarget() == source.getNode(),
								graph.getCenter(source.getParent()));

						// first segment is neither horizontal nor vertical: replace it by an elbow
						if (!Settings.isHorizontalSegment(reading2[0]) && !Settings.isVerticalSegment(reading2[0]))
							adjustElbow(reading2);

						source.putLabel(edgeRef, new RoutedEdge(edgeRef, reading2).buildPath(context).bucket);
					}
				}

				i.advance();
				if (buf == null)
					continue;
			}
			reading = edges.size();
			break;
		}

		if (reading <= 1)
			return; // nothing to align

		ArrayList items;
		items = new ArrayList(edges.size());

		EdgeIterator j;
		j = edges.newIterator();
		while (true) {
			if (j.hasNext()) {
				Edge edgeRef;
				edgeRef = j.currentEdge();

				// Segments are recomputed from the graph here rather than taken from the seeding
				// step above.
				items.add(new RoutedEdge(edgeRef, Settings.computeSegments(edgeRef, graph)));
				j.advance();

				if (buf != null)
					break;
				continue;
			}
			routeRecursively(items, 0);
			break;
		}

		PathCache paths;
		// final results:
		paths = getContext().getPathCache();
		int bent = 0;
		do {
			if (bent >= items.size())
				return;

			RoutedEdge item = (RoutedEdge) items.get(bent);

			Slot path;
			path = item.buildPath(context);

			paths.register(item.edge, path);
			bent++;
		} while (buf == null);
	}

	/**
	 * Treats dimension as a segment index: each group found at that index gets a merged control
	 * and is split again at the next index. Recursion ends because groupByCoordinate keeps only
	 * edges with more than dimension segments, so at some depth the partition is empty.
	 */
	private void routeRecursively(ArrayList items, int dimension) {
		ArrayList partition;
		// partition edges along the same axis:
		partition = groupByCoordinate(items, dimension);

		SlotNode[] buf;
		buf = SearchStage.getSharedBuffers();

		Iterator i;
		i = partition.iterator();
		while (i.hasNext()) {
			ArrayList reading;
			reading = (ArrayList) i.next();

			// set all control points to the intersection of all the intervals:
			mergeControlPoints(reading, dimension);

			// run on next axis:
			routeRecursively(reading, dimension + 1);

			if (buf != null) {
				break;
			}
		}
	}

	/**
	 * Keeps the edges that have a segment at index and sorts them by kind, then by coordinate. It
	 * splits the sorted run wherever the kind changes or two neighbours differ by 1e-06 or more,
	 * and drops runs of a single edge. With X 10, X 10.0000001, X 20 and Y 5, the first two form a
	 * group while X 20 and Y 5 are each discarded.
	 */
	private ArrayList groupByCoordinate(ArrayList items, final int index) {
		ArrayList subset;
		subset = new ArrayList(items.size());

		SlotNode[] buf;
		buf = SearchStage.getSharedBuffers();

		int vertical = 0;
		while (true) {
			if (vertical < items.size()) {
				RoutedEdge reading;
				reading = (RoutedEdge) items.get(vertical);

				if (buf != null) {
					break;
				}

				if (reading.segments.length > index)
					subset.add(reading);

				vertical++;
				if (buf == null)
					continue;
			}
			Sorting.sortListWith(subset, new SegmentOrder(index));
			break;
		}

		ArrayList result;
		result = new ArrayList();

		RoutedEdge prev;
		prev = null;

		ArrayList current;
		current = new ArrayList();

		Iterator i;
		for (i = subset.iterator(); i.hasNext();) {
			RoutedEdge reading;
			reading = (RoutedEdge) i.next();

			if (buf != null) {
				return result;
			}

			if (prev != null &&
					(reading.kinds[index] != prev.kinds[index] || Math.abs(
							reading.coords[index] - prev.coords[index]) >= 1e-06)) {

				// line segments on a different axis:
				if (current.size() >= 2) // require at least two edges per group:
				{
					result.add(current);
					current = new ArrayList();

					if (buf != null) {
						current.clear();
					}
				}
				// discard current:
				else
					current.clear();
			}

			current.add(reading);
			prev = reading;

			if (buf != null) {
				break;
			}
		}

		// The last run has no following boundary, so it is closed here with the same two-edge
		// minimum.
		if (current.size() >= 2)
			result.add(current);

		return result;
	}

	/**
	 * Sets the control interval of the given segment of all items to the intersection of their intervals.
	 */
	private void mergeControlPoints(ArrayList items, final int segment) {
		SlotNode[] buf;
		buf = SearchStage.getSharedBuffers();

		RoutedEdge edge;
		edge = (RoutedEdge) items.get(0);

		// A group shares its kind at this index, so the first item decides for all of them; only
		// fixed segments receive controls from computeControl.
		if (!edge.isFixed(segment))
			return;

		Interval result = null;
		int i = 0;
		Object bent = null;
		int pending;

		while (true) {
			if (i < items.size()) {
				Interval item;
				item = ((RoutedEdge) items.get(i)).controls[segment];
				bent = result;

				if (buf != null) {
					pending = 1;
					break;
				}

				check:
				{
					// The first interval seeds result, and a later one that encloses result within
					// 1e-06 replaces it. One enclosed by result is ignored, and a partial overlap
					// is intersected, with a null intersection leaving result as it was.
					if (bent == null || item.encloses(result, 1e-06)) {
						result = item;
						if (buf == null)
							break check;
					}

					if (!result.encloses(item, 1e-06)) {
						Interval merged;
						merged = Interval.intersect(result, item);
						if (merged != null)
							result = merged;
					}
				}

				i++;
				if (buf == null)
					continue;
			}
			i = 0;
			pending = 0;
			break;
		}

		// The second pass writes the same Interval instance into controls[segment] of each item,
		// so the items share it afterwards.
		while (true) {
			if (pending != 0) {
				((RoutedEdge) bent).controls[segment] = result;
				i++;
				if (buf == null) {
					pending = 0;
					continue;
				}
			} else if (i < items.size()) {
				bent = items.get(i);
				pending = 1;
				continue;
			}
			return;
		}
	}

	/**
	 * Returns the edge's segments starting from the one that lies loosely near point, ordered away
	 * from point. When by is true it walks forward; otherwise it walks backward and reverses each
	 * segment. The near segment is replaced by an L-shaped leg reaching its far end in walking
	 * order, and that leg is dropped if its length is zero.
	 */
	private static LineSegment[] buildSegments(Edge edge, Graph graph, boolean by, Point point) {
		LineSegment[] segments;
		segments = Settings.computeSegments(edge, graph);

		ArrayList bent;
		bent = new ArrayList();

		SlotNode[] buf;
		buf = SearchStage.getSharedBuffers();

		int poached;
		poached = 0;

		int index = 0;
		boolean can;

		while (true) {
			if (index < segments.length) {
				can = by;
				if (buf != null)
					break;

				LineSegment segment = can ? segments[index] : segments[segments.length - 1 - index];

				check:
				{
					if (poached != 0) {
						if (by) {
							bent.add(segment);
							if (buf == null)
								break check;
						}
						bent.add(new LineSegment(segment.getEnd(), segment.getStart()));
						if (buf == null)
							break check;
					}

					if (segment.isNearPointLoose(point)) {
						poached = 1;

						LineSegment elbow;
						if (by) {
							elbow = makeElbow(point, segment.getEnd());
							if (buf != null)
								elbow = makeElbow(point, segment.getStart());
						} else {
							elbow = makeElbow(point, segment.getStart());
						}

						if (elbow.getLength() > 0.0) {
							bent.add(elbow);
						}
					}
				}

				index++;
				if (buf == null)
					continue;
			}
			can = bent.isEmpty();
			break;
		}

		// If no segment was near point, or only a zero-length elbow came of it, the result falls
		// back to the unreversed last segment when by is true, or the first one otherwise.
		if (can)
			bent.add(by ? segments[segments.length - 1] : segments[0]);

		return (LineSegment[]) bent.toArray(new LineSegment[bent.size()]);
	}

	/**
	 * Returns only the leg that ends at target, starting at the corner. First (0,0) and target
	 * (10,2) give |dy| 2 < |dx| 10, so the corner is (0,2) and the leg runs horizontally to
	 * (10,2); otherwise the leg is vertical.
	 */
	private static LineSegment makeElbow(Point first, Point target) {
		SlotNode[] buf;
		buf = SearchStage.getSharedBuffers();

		Point sharp;

		// L-shape:
		elbow:
		{
			if (Math.abs(first.getY() - target.getY()) < Math.abs(first.getX() - target.getX())) {
				sharp = new Point(first.getX(), target.getY());
				if (buf == null)
					break elbow;
			}
			sharp = new Point(target.getX(), first.getY());
		}
		return new LineSegment(sharp, target);
	}

	/**
	 * Replaces a diagonal first segment in place with an axis leg that meets the second segment.
	 * The leg is horizontal at the start's y before a vertical second segment and vertical
	 * otherwise, and the second segment then starts at the new corner. A lone segment becomes
	 * horizontal at the start's y, ending at the old end's x.
	 */
	private static void adjustElbow(LineSegment[] segments) {
		LineSegment first;
		Point s;
		SlotNode[] buf;

		first = segments[0];
		s = first.getStart();
		buf = SearchStage.getSharedBuffers();

		Point e;
		e = first.getEnd();

		if (segments.length == 1) {
			segments[0] = new LineSegment(s,
					new Point(e.getX(), s.getY()));
			return;
		}

		LineSegment second;
		second = segments[1];

		double x;
		double y;
		if (Settings.isVerticalSegment(second)) {
			x = second.getStart().getX();
			y = first.getStart().getY();

			if (buf != null) {
				x = first.getStart().getX();
				y = second.getStart().getY();
			}
		} else {
			x = first.getStart().getX();
			y = second.getStart().getY();
		}

		Point point;
		point = new Point(x, y);

		segments[0] = new LineSegment(s, point);
		segments[1] = new LineSegment(point, second.getEnd());
	}

	/**
	 * Wraps one edge's segments with a kind, a coordinate and a control slot per segment.
	 * Horizontal segments are KIND_X keyed by y and vertical ones are KIND_Y keyed by x. Diagonal
	 * segments get a fixed kind, KIND_FIXED_X when the slope is near -1.
	 */
	static class RoutedEdge {
		static final byte KIND_X = 0;
		static final byte KIND_Y = 1;
		static final byte KIND_FIXED_X = 2;
		static final byte KIND_FIXED_Y = 3;

		final Edge edge;
		final LineSegment[] segments;
		final byte[] kinds;

		final Interval[] controls;
		final double[] coords;

		RoutedEdge(Edge edge, LineSegment[] segments) {
			this.edge = edge;
			this.segments = segments;
			this.kinds = new byte[segments.length];

			SlotNode[] buf;
			buf = SearchStage.getSharedBuffers();

			this.controls = new Interval[segments.length];
			this.coords = new double[segments.length];

			int i = 0;
			while (i < segments.length) {
				LineSegment s;
				s = segments[i];

				// classify the segment and remember its coordinate:
				boolean h;
				h = Settings.isHorizontalSegment(s);

				check:
				{
					if (h || Settings.isVerticalSegment(s)) {
						kinds[i] = h ? KIND_X : KIND_Y;
						coords[i] = h ? s.getStart().getY() : s.getStart().getX();

						computeControl(i);
						if (buf == null)
							break check;
					}

					if (Settings.isNearMinusOne(s.getSlope())) {
						kinds[i] = KIND_FIXED_X;

						if (buf != null)
							kinds[i] = KIND_FIXED_Y;
					} else
						kinds[i] = KIND_FIXED_Y;

					// A fixed segment takes its start x after a horizontal segment and its start y
					// otherwise. Reading kinds[i - 1] needs index 0 to be axis-parallel, which
					// adjustElbow provides for seeded routes.
					coords[i] = kinds[i - 1] == KIND_X ? s.getStart().getX() : s.getStart().getY();
				}

				i++;
				if (buf != null)
					break;
			}
		}

		/**
		 * Called for an axis segment at current, and sets the control of the segment before it
		 * when that one is fixed and the one before that is not. A diagonal jog from x 5 to x 8
		 * between two horizontals gets the interval from 5 to 8. A diagonal leading into a
		 * vertical segment at x 8 gets the degenerate interval 8 to 8.
		 */
		private void computeControl(int current) {
			SlotNode[] buf;
			buf = SearchStage.getSharedBuffers();

			if (current > 1 && isFixed(current - 1) && !isFixed(current - 2)) {
				if (kinds[current] == kinds[current - 2]) {
					LineSegment adjacent;
					adjacent = segments[current - 1];

					control:
					{
						if (kinds[current] == KIND_X) {
							controls[current - 1] = new Interval(adjacent.getStart().getX(),
									adjacent.getEnd().getX());
							if (buf == null)
								break control;
						}
						controls[current - 1] = new Interval(adjacent.getStart().getY(),
								adjacent.getEnd().getY());
					}

					if (buf == null)
						return;
				}

				// degenerate interval at the coordinate of the current segment:
				double fixComp;
				fixComp = kinds[current] == KIND_X ? segments[current].getStart().getY() :
						segments[current].getStart().getX();

				controls[current - 1] = new Interval(fixComp, fixComp);
			}
		}

		public boolean isFixed(int index) {
			return kinds[index] == KIND_FIXED_X || kinds[index] == KIND_FIXED_Y;
		}

		/**
		 * Rebuilds an orthogonal polyline from the segment starts. Each axis segment is reached by
		 * one perpendicular leg from the running point, and each fixed segment by a leg to the
		 * centre of its control. Horizontal (0,0)-(5,0), vertical (5,0)-(5,4) and horizontal
		 * (5,4)-(9,4) come back unchanged with lengths [0, 0], since segments never change and
		 * only controls move the output.
		 */
		final Slot buildPath(SearchContext cx) {
			List lengths;
			lengths = new ArrayList(this.segments.length);

			SlotNode[] buf;
			buf = SearchStage.getSharedBuffers();

			ArrayList line;
			line = new ArrayList(segments.length);

			Point start;
			start = this.segments[0].getStart();

			int i;
			i = 1;

			while (true) {
				if (i < segments.length) {
					Point e;
					byte kind;
					e = segments[i].getStart();
					kind = this.kinds[i];

					if (buf != null) {
						break;
					}

					done:
					{
						fixed:
						{
							switch (kind) {
								case KIND_X: {
									// After a fixed segment that followed a vertical one, no leg
									// is added and the running point stays at the end of the fixed
									// leg.
									if (isFixed(i - 1) && kinds[i - 2] == KIND_Y) {
										break done;
									}

									Point ps;
									ps = new Point(start.getX(), e.getY());

									line.add(new LineSegment(start, ps));
									// Records the horizontal gap between the running point and the
									// next start, alongside the vertical leg just added.
									lengths.add(Double.valueOf(Math.abs(start.getX() - e.getX())));

									start = ps;
									if (buf != null) {
										break;
									}
									break done;
								}
								case KIND_Y:
									break;
								default:
									break fixed;
							}

							if (isFixed(i - 1) && kinds[i - 2] == KIND_X) {
								break done;
							}

							Point ps2;
							ps2 = new Point(e.getX(), start.getY());

							line.add(new LineSegment(start, ps2));
							lengths.add(Double.valueOf(Math.abs(start.getY() - e.getY())));

							start = ps2;
							if (buf == null) {
								break done;
							}
						}

						// fixed segment: pass through the center of its control interval
						double c = controls[i].getCenter();

						boolean altVert = kinds[i - 1] == KIND_X;

						Point p;
						p = altVert ? new Point(c, start.getY()) :
								new Point(start.getX(), c);

						line.add(new LineSegment(start, p));
						lengths.add(
								Double.valueOf(Math.abs(altVert ? c - e.getX() : c - e.getY())));

						start = p;
					}

					i++;
					if (buf == null)
						continue;
				}

				// This closing leg is the whole line when there is a single segment.
				line.add(new LineSegment(start,
						segments[segments.length - 1].getEnd()));
				break;
			}

			return new Slot(edge, (LineSegment[]) line.toArray(new LineSegment[line.size()]),
					lengths, cx);
		}
	}

	/**
	 * Orders first by kind byte, then by coordinate using an exact comparison; grouping afterwards
	 * allows 1e-06 between neighbours.
	 */
	private static final class SegmentOrder implements Comparator<Object> {
		private final int index;

		public SegmentOrder(int index) {
			this.index = index;
		}

		@Override
		public final int compare(Object first, Object second) {
			RoutedEdge a;
			RoutedEdge b;
			a = (RoutedEdge) first;
			b = (RoutedEdge) second;

			int diff;
			diff = a.kinds[index] - b.kinds[index];
			if (diff != 0)
				return diff;

			double deltas;
			deltas = a.coords[index] - b.coords[index];
			return deltas == 0.0 ? 0 : deltas < 0.0 ? -1 : 1;
		}
	}
}
