/*
 * Runs after the next layouter in the chain and then removes loops that an edge's route makes with
 * itself. For each edge not marked in IGNORED_EDGES_KEY, rerouteSegment first clips the route at
 * the source and target bounds. It then trims the first and last segments by the layout
 * descriptor's offsets plus per-side values, finds crossing segment pairs through Sorter and a
 * CrossingCollector, and cuts out the bends between the widest-separated crossing pair. It repeats
 * while it reports more than one crossing. Octilinear edges then get one more pass, where
 * removeCrossing shortcuts a horizontal and a vertical segment that are two apart and cross.
 */
package A.A.A.C.L.penalty;

import app.layout.ChainLink;
import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.Layouter;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.LineSegment;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Rect;
import app.graph2.Reader;
import app.graph2.SegmentIterator;
import app.graph2.SlotNode;
import app.graph2.Sorter;
import app.graph2.Vector2D;

class SelfCrossingRemovalStage extends ChainLink {

	// per-edge layout descriptor whose start and end offsets shorten the first
	// and last segment before crossings are searched
	public static final Key<NodeState> LAYOUT_DESCRIPTOR_KEY = new Key<>(NodeState.class,
			SelfCrossingRemovalStage.class, "SelfCrossingRemovalStage", "LayoutDescriptorDpKey");

	// Edges marked by this boolean should be ignored
	public static final Key<Boolean> IGNORED_EDGES_KEY = new Key<>(Boolean.class,
			SelfCrossingRemovalStage.class, "SelfCrossingRemovalStage", "IgnoredEdgesDpKey");

	private final Engine layoutGraph;

	SelfCrossingRemovalStage(Engine layoutGraph) {
		// There is no core layouter; the work of other stages comes only from getNext, which runs
		// before this stage reads any route.
		super((Layouter) null);
		this.layoutGraph = layoutGraph;
	}

	@Override
	public void layout(Graph graph) {
		SlotNode[] checkpoint = SearchStage.getSharedBuffers();

		if (getNext() != null) {
			getNext().layout(graph);
		}

		Reader ignoredEdges = graph.getProperty(IGNORED_EDGES_KEY);

		EdgeIterator edges = graph.edges();
		while (edges.hasNext()) {
			Edge edge = edges.currentEdge();

			if (ignoredEdges == null || !ignoredEdges.readBoolean(edge)) {
				// repeat while more than one self-crossing was found
				while (rerouteSegment(edge, graph)) {
				}

				if ((byte) layoutGraph.getPort(edge).getRoutingStyle().getValue() == (byte) RoutingStyle.OCTILINEAR.getValue()) {
					removeCrossing(edge, graph);
				}
			}

			edges.advance();
			if (checkpoint != null) {
				return;
			}
		}
	}

	/**
	 * Compares segment i with segment i+2 and needs one to be vertical and the other horizontal,
	 * with a strict crossing. Points i+1 and i+2 are then replaced by the crossing point. For
	 * example, (0,0), (0,10), (-5,5), (5,5) becomes (0,0), (0,5), (5,5). Only the first crossing
	 * found is removed.
	 */
	private void removeCrossing(Edge edge, Graph graph) {
		Point[] points = graph.getRoute(edge).toArray();
		SlotNode[] checkpoint = SearchStage.getSharedBuffers();

		for (int i = 0; i <= points.length - 4; ++i) {
			LineSegment ab = new LineSegment(points[i], points[i + 1]);
			LineSegment cd = new LineSegment(points[i + 2], points[i + 3]);

			LineSegment vert = ab;
			if (!Settings.isVerticalSegment(vert)) {
				vert = cd;
				if (!Settings.isVerticalSegment(vert)) {
					vert = null;
				}
			}

			LineSegment hor = ab;
			if (!Settings.isHorizontalSegment(hor)) {
				hor = cd;
				if (!Settings.isHorizontalSegment(hor)) {
					hor = null;
				}
			}

			if (vert != null && hor != null) {
				double vmin = Math.min(vert.getStart().y, vert.getEnd().y);
				double vmax = Math.max(vert.getStart().y, vert.getEnd().y);
				double vx = vert.getStart().x;

				double hmin = Math.min(hor.getStart().x, hor.getEnd().x);
				double hmax = Math.max(hor.getStart().x, hor.getEnd().x);
				double hy = hor.getStart().y;

				if (vmin < hy && vmax > hy && hmin < vx && hmax > vx) {
					// Found a crossing between vert and hor at the point (vx, hy)
					Guard path = new Guard();
					for (int k = 0; k <= i; ++k) {
						path.add(points[k]);
						if (checkpoint != null) {
							return;
						}
					}
					path.add(new Point(vx, hy));
					for (int k = i + 3; k < points.length; ++k) {
						path.add(points[k]);
						if (checkpoint != null) {
							return;
						}
					}
					graph.setRoute(edge, path);
					return;
				}
			}

			if (checkpoint != null) {
				return;
			}
		}
	}

	private boolean rerouteSegment(Edge edge, Graph graph) {
		SlotNode[] checkpoint = SearchStage.getSharedBuffers();

		// Fewer than five bends give at most three segments after clipping, so no loop can form.
		Object[] bends = graph.getRoute(edge).toArray();
		if (bends.length < 5) {
			return false;
		}

		int first = 0;
		int last = bends.length - 1;

		Point newStart = null;
		Point newEnd = null;

		Point lastNodePoint = null;
		Rect mapRect = graph.getBounds(edge.getSource());
		Point r1 = mapRect.getMinPoint();
		Point r2 = new Point(mapRect.getX() + mapRect.getWidth(), mapRect.getY());
		Point r3 = new Point(mapRect.getX(), mapRect.getY() + mapRect.getHeight());
		Point r4 = new Point(mapRect.getX() + mapRect.getWidth(), mapRect.getY() + mapRect.getHeight());

		// Skips bends strictly inside the source bounds, then clips the segment from the last
		// inside bend to the first outside bend at the border. The clip point is dropped when it
		// lies within 1e-6 of the outside bend. If the first bend is already outside,
		// lastNodePoint is null and nothing is clipped.
		while (first < bends.length) {
			Point p = (Point) bends[first];
			if (insideRect(mapRect, p.getX(), p.getY())) {
				lastNodePoint = p;
				first++;
			} else {
				Point ip = findIntersection(lastNodePoint, p, r1, r2, r3, r4);
				if (ip != null && p.distanceTo(ip) > 1.0e-6) {
					newStart = ip;
				}
				break;
			}
		}

		mapRect = graph.getBounds(edge.getTarget());
		r1 = mapRect.getMinPoint();
		r2 = new Point(mapRect.getX() + mapRect.getWidth(), mapRect.getY());
		r3 = new Point(mapRect.getX(), mapRect.getY() + mapRect.getHeight());
		r4 = new Point(mapRect.getX() + mapRect.getWidth(), mapRect.getY() + mapRect.getHeight());

		Point lastNode = null;
		// Works the same way from the end for the target node, but stops at first so the two scans
		// never overlap.
		while (last >= first) {
			Point p = (Point) bends[last];
			if (insideRect(mapRect, p.getX(), p.getY())) {
				lastNode = p;
				last--;
			} else {
				Point ip = findIntersection(lastNode, p, r1, r2, r3, r4);
				if (ip != null && p.distanceTo(ip) > 1.0e-6) {
					newEnd = ip;
				}
				break;
			}
		}

		Guard newBends = new Guard();
		if (newStart != null) {
			newBends.add(newStart);
		}
		for (int i = first;; i++) {
			if (i > last) {
				if (newEnd != null) {
					newBends.add(newEnd);
				}
				break;
			}
			newBends.add(bends[i]);
			if (checkpoint != null) {
				break;
			}
		}

		PointPath path = new PointPath(newBends);
		int numSegments = path.size() - 1;
		// At least four segments are needed, because a segment cannot cross its neighbours through
		// their shared bends in a way that forms a loop.
		if (numSegments < 4) {
			return false;
		}

		Reader layoutProperty = graph.getProperty(LAYOUT_DESCRIPTOR_KEY);
		NodeState layout = layoutProperty == null ? null : ((NodeState) layoutProperty.read(edge));

		Guard allSegments = new Guard();
		int segIndex = 1;
		SegmentIterator trav = path.segmentCursor();
		while (trav.hasNext()) {
			LineSegment segment = trav.segment();

			handled: {
				// The first segment is shortened at its start by the descriptor's bend penalty
				// plus the source side it leaves from: right, left, bottom or top by its
				// direction. For example, (0,0)–(20,0) with penalty 2 and right value 3 starts at
				// (5,0).
				if (segIndex == 1 && layout != null) {
					double layoutSpeed = layout.getBendPenalty();
					EdgeType speeds = EdgeType.forNode(graph, edge.getSource());

					costs: {
						if (segment.getDeltaX() > 1.0e-6) {
							layoutSpeed += speeds.right;
							if (checkpoint == null) {
								break costs;
							}
						}
						if (segment.getDeltaX() < -1.0e-6) {
							layoutSpeed += speeds.left;
							if (checkpoint == null) {
								break costs;
							}
						}
						if (segment.getDeltaY() > 1.0e-6) {
							layoutSpeed += speeds.bottom;
							if (checkpoint != null) {
								layoutSpeed += speeds.top;
							}
						} else {
							layoutSpeed += speeds.top;
						}
					}

					shorten: {
						// When the trim reaches or exceeds the segment's length, the segment is
						// left out of the crossing search entirely.
						if (layoutSpeed < segment.getLength()) {
							if (layoutSpeed == 0.0) {
								allSegments.add(new IndexedSegment(segment, segIndex));
								if (checkpoint == null) {
									break shorten;
								}
							}
							Vector2D translate = segment.getDirection();
							translate.normalize();
							translate.scale(layoutSpeed);
							Point start = Vector2D.translate(segment.getStart(), translate);
							allSegments.add(new IndexedSegment(start, segment.getEnd(), segIndex));
						}
					}
					if (checkpoint == null) {
						break handled;
					}
				}
				// The last segment is trimmed at its end by the crossing penalty plus the target
				// side it arrives on, so the directions map to the opposite sides from the source
				// case.
				if (segIndex == numSegments && layout != null) {
					double layoutSpeed = layout.getCrossingPenalty();
					EdgeType speeds = EdgeType.forNode(graph, edge.getTarget());

					costs: {
						if (segment.getDeltaX() > 1.0e-6) {
							layoutSpeed += speeds.left;
							if (checkpoint == null) {
								break costs;
							}
						}
						if (segment.getDeltaX() < -1.0e-6) {
							layoutSpeed += speeds.right;
							if (checkpoint == null) {
								break costs;
							}
						}
						if (segment.getDeltaY() > 1.0e-6) {
							layoutSpeed += speeds.top;
							if (checkpoint != null) {
								layoutSpeed += speeds.bottom;
							}
						} else {
							layoutSpeed += speeds.bottom;
						}
					}

					shorten: {
						if (layoutSpeed < segment.getLength()) {
							if (layoutSpeed == 0.0) {
								allSegments.add(new IndexedSegment(segment, segIndex));
								if (checkpoint == null) {
									break shorten;
								}
							}
							// Vector2D(p1, p0) is p1 - p0, so the vector points from end to start and
							// its translation of the end point moves it back along the segment.
							Vector2D translate = new Vector2D(segment.getStart(), segment.getEnd());
							translate.normalize();
							translate.scale(layoutSpeed);
							Point end = Vector2D.translate(segment.getEnd(), translate);
							allSegments.add(new IndexedSegment(segment.getStart(), end, segIndex));
						}
					}
					if (checkpoint == null) {
						break handled;
					}
				}
				allSegments.add(new IndexedSegment(segment, segIndex));
			}

			segIndex++;
			trav.advance();
			if (checkpoint != null) {
				break;
			}
		}

		// The collector keeps the crossing pair with the largest index separation and notes
		// whether more than one crossing pair was reported.
		CrossingCollector collector = new CrossingCollector();
		Sorter.sort(allSegments, collector);
		CrossingPair cp = collector.best;

		if (cp != null) {
			// Segment k runs from corners[k-1] to corners[k]. For a crossing between segments 2
			// and 5, the new path keeps corners 0 and 1, adds the crossing point and continues at
			// corner 5, which drops corners 2 to 4.
			Point[] corners = path.toArray();

			Guard newPath = new Guard();
			int i = 0;
			// bends inside the source node
			for (;;) {
				if (i < first) {
					newPath.add(bends[i]);
					i++;
					if (checkpoint == null) {
						continue;
					}
				} else {
					i = 0;
				}
				break;
			}
			// corners before the crossing, then the crossing point itself
			for (;;) {
				if (i < cp.getMinSortIndex()) {
					if (checkpoint != null) {
						break;
					}
					// A leading corner that is only the source clip point is skipped, because the
					// bends inside the node already lead up to it.
					if (i != 0 || newStart == null || !newStart.equals(corners[i])) {
						newPath.add(corners[i]);
					}
					i++;
					continue;
				}
				newPath.add(cp.point);
				i = cp.getMaxSortIndex();
				break;
			}
			// corners after the crossing
			for (;;) {
				if (i < corners.length) {
					if (checkpoint != null) {
						i += corners.length - 1;
						break;
					}
					// Likewise, a trailing corner equal to the target clip point is dropped in
					// favour of the bends inside the target.
					if (i != corners.length - 1 || newEnd == null || !newEnd.equals(corners[i])) {
						newPath.add(corners[i]);
					}
					i++;
					continue;
				}
				i = last + 1;
				break;
			}
			// bends inside the target node
			for (;;) {
				if (i < bends.length) {
					newPath.add(bends[i]);
					i++;
					if (checkpoint != null) {
						break;
					}
					continue;
				}
				graph.setRoute(edge, newPath);
				break;
			}
		}
		// The result is true only when another crossing pair exists, so layout keeps calling until
		// at most one crossing remains.
		return collector.ambiguous;
	}

	/**
	 * The test is strict, so a point on the border counts as outside and ends the inside-bend
	 * scan.
	 */
	private static boolean insideRect(Rect rect, double x, double y) {
		boolean inside = x > rect.getX() && x - rect.getX() < rect.getWidth() && y > rect.getY()
				&& y - rect.getY() < rect.getHeight();
		return inside;
	}

	/**
	 * Tests the side at minimum y first, then the right, bottom and left sides, and returns the
	 * first intersection found, or null when start or end is null.
	 */
	private Point findIntersection(Point start, Point end, Point r1, Point r2, Point r3, Point r4) {
		if (start == null || end == null) {
			return null;
		}

		Point i = segmentIntersection(start, end, r1, r2);
		if (i == null) {
			i = segmentIntersection(start, end, r2, r4);
		}
		if (i == null) {
			i = segmentIntersection(start, end, r4, r3);
		}
		if (i == null) {
			i = segmentIntersection(start, end, r3, r1);
		}
		return i;
	}

	private static Point segmentIntersection(Point p1, Point p2, Point p3, Point p4) {
		LineSegment ab = new LineSegment(p1, p2);
		LineSegment cd = new LineSegment(p3, p4);
		return LineSegment.intersection(ab, cd);
	}

	private static class CrossingPair {
		final IndexedSegment first;
		final IndexedSegment second;
		final Point point;
		/**
		 * The absolute difference of the two segment indexes, which is used to rank crossings.
		 */
		final int separation;

		CrossingPair(IndexedSegment first, IndexedSegment second, Point point, int indexSeparation) {
			this.first = first;
			this.second = second;
			this.point = point;
			this.separation = indexSeparation;
		}

		public int getMinSortIndex() {
			return Math.min(first.sortIndex, second.sortIndex);
		}

		public int getMaxSortIndex() {
			return Math.max(first.sortIndex, second.sortIndex);
		}
	}

	private static class IndexedSegment extends LineSegment {
		/**
		 * The segment's 1-based position in the clipped path, which ties a crossing back to the
		 * corners it cuts out.
		 */
		final int sortIndex;

		IndexedSegment(LineSegment base, int sortIndex) {
			this(base.getStart(), base.getEnd(), sortIndex);
		}

		IndexedSegment(Point a, Point b, int sortIndex) {
			super(a, b);
			this.sortIndex = sortIndex;
		}
	}

	private static class CrossingCollector implements Sorter.PairCallback {

		CrossingPair best = null;
		boolean ambiguous = false;

		CrossingCollector() {
		}

		@Override
		public void accept(Object a, Object b) {
			IndexedSegment s1 = (IndexedSegment) a;
			IndexedSegment s2 = (IndexedSegment) b;

			Point isp = LineSegment.intersection(s1, s2);
			if (isp != null) {
				int separ = Math.abs(s2.sortIndex - s1.sortIndex);
				if (best != null) {
					ambiguous = true;
				}
				// The comparison is strict, so on equal separation the first pair reported is
				// kept.
				if (best == null || separ > best.separation) {
					best = new CrossingPair(s1, s2, isp, separ);
				}
			}
		}
	}
}
