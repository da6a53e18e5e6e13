/*
 * Fits layout data to edges in two passes over a GraphContext whose graph is a LayeredGraphImpl.
 * First a BoundsCalculator visitor, run through EndpointStyleKind.tempBounds, resizes non-leaf,
 * non-dummy nodes to the box around their edges' bend points. Then, for each edge in the given
 * set, buildRoute collects a point list from the edge's segments, and that list is written back as
 * source point, target point and bend points. route is the static entry that builds a router and
 * runs both passes once.
 */
package app.graph.cluster;

import app.layout.LayeredGraphImpl;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeProvider;
import app.graph2.Point;
import app.graph2.PointPath;

class EdgeRouter6 {
 
	private GraphContext graph;
 private LayeredGraphImpl layout;
 private RouteSolver context;
 
	private ElementSet nodes;
 
	public EdgeRouter6(GraphContext graphContext, ElementSet e0) {
		graph = graphContext;
		layout = (LayeredGraphImpl) graph.getGraph();
		context = graph.getSolver();
		nodes = e0;
	}

	public static final void route(GraphContext ctx2, ElementSet e0) {
		EdgeRouter6 router = new EdgeRouter6(ctx2, e0);
		router.execute();
	}

	
	/**
	 * Bounds are computed before any edge is routed, so the visitor measures the bend points from
	 * before this pass.
	 */
	public void execute() {
		visitAll();
		routeEdges();
	}

	private void routeEdges() {
		int[] flags = Diagram.flags();
		EdgeIterator i = nodes.newIterator();
		
		while (i.hasCurrent()) {
			ElementSet composition  = new ElementSet();
			
			Guard result = null;
			Edge e = i.currentEdge();
			// Ensures the edge has a layout before its end points and bends are set below.
			if (!layout.hasEdgeLayout(e)) {
				layout.createEdgeLayout(e);
			}
			// When the edge belongs to a chain, the route is the chain's first edge's points
			// followed by its last edge's points; otherwise it is built from the edge alone.
			composition = graph.getChain(e);
			
			if (composition != null) {
				result = buildRoute(composition.firstEdge());
				result.addAll(buildRoute(composition.last()));
			} else {
				result = buildRoute(e);
			}
			
			// The list's first and last points become the end points, and unlinking head and tail
			// leaves only the interior as bends: [s, b1, b2, t] gives source s, target t, bends
			// [b1, b2].
			layout.setSourcePoint(e, (Point) result.peekFirstValue());
			layout.setTargetPoint(e, (Point) result.peekLastValue());
			
			result.unlink(result.head());
			result.unlink(result.tail());
			
			layout.setBendPoints(e, result);
			i.next();
			if (flags == null) {
				break;
			}
		}
	}

	private Guard buildRoute(Edge e0) {
		Guard result = new Guard();
		int[] flags = Diagram.flags();
		EdgeIterator i;
		ElementSet scomposition = null;
		// With a parent edge, the parent's segments are used after ripped ones are removed;
		// otherwise the edge's own segments, or a set holding just the edge when it has none.
		Edge e1 = graph.getParentEdge(e0);

		head: {
			if (e1 != null) {
				ElementSet fcomposition = graph.getSegments(e1);
				
				i = fcomposition.newIterator();

				while (i.hasCurrent()) {
					Edge segment = i.currentEdge();
					boolean isRip = graph.isRipped(segment);
					if (flags == null) {
						break head;
					}
					if (isRip) {
						fcomposition.remove(segment);
					}
					i.next();
				}
				scomposition = fcomposition;
			} else {
			  scomposition = graph.getSegments(e0);
			}
			if (scomposition == null) {
			  scomposition = new ElementSet(e0);
			}
			// The route opens with the source point of the first segment.
			i = scomposition.newIterator();
			i.toFirst();
			Point p = layout.getSourcePoint(i.currentEdge());
			result.add(p);
		}
		// Each segment's bend points are appended in segment order.
		while (i.hasCurrent()) {
			Edge edge = i.currentEdge();
			Guard points = layout.getBendPointChain(edge);
			result.addAll(points);
			i.next();
			if (flags == null) {
				return result;
			}
			if (flags == null) {
				break;
			}
		}
		// The target point of the last segment closes the route, so one segment with bends b1, b2
		// yields [source, b1, b2, target].
		i.toLast();
		Point lastPoint = layout.getTargetPoint(i.currentEdge());
		result.addLast(lastPoint);
		return result;
	}

	private void visitAll() {
	  BoundsCalculator boundsCalculator = new BoundsCalculator(this);
	  Visitor visitor = boundsCalculator;
	  
		EndpointStyleKind.tempBounds(visitor, context);
	}

	/**
	 * Sets a node's location and size to the bounding box of every bend point on the edges
	 * attached to it.
	 */
	private static class BoundsCalculator implements Visitor {

		private final EdgeRouter6 owner;

		@Override
		public void visit(Element2 o) {
			int[] flags = Diagram.flags();
			// Leaves and the head, which has no node, keep their current bounds.
			if (o.isLeaf()) {
				return;
			}
			if (((ElementHandle) o).isDummy()) {
				return;
			}
			ElementHandle v = (ElementHandle) o;
			Node2 n = v.getNode();
			owner.layout.getLabels(n);
			// With no bend points these starting values remain, and the node keeps its
			// current bounds.
			double minX = Double.MAX_VALUE;
			double maxX = -1.7976931348623157E308;
			double minY = Double.MAX_VALUE;
			double maxY = -1.7976931348623157E308;
			EdgeIterator i = owner.graph.getEdges(n).newIterator();
			while (i.hasCurrent()) {
				Edge e = i.currentEdge();
				if (flags == null) {
					owner.layout.setLocation(n, minX, minY);
					return;
				}
				PointPath bends = owner.layout.getBendPointList(e);
				NodeProvider it = bends.pointCursor();
				while (it.hasCurrent()) {
					double x = it.findNode().getX();
					double y2 = it.findNode().getY();
					if (x < minX) {
						minX = x;
					}
					if (x > maxX) {
						maxX = x;
					}
					if (y2 < minY) {
						minY = y2;
					}
					if (y2 > maxY) {
						maxY = y2;
					}
					it.next();
					if (flags == null) {
						break;
					}
				}
				i.next();
				if (flags == null) {
					break;
				}
			}
			if (minX > maxX) {
				return;
			}
			// Bends at (2,5) and (8,1) give size 6 by 4 placed at (2,1).
			owner.layout.setSize(n, maxX - minX, maxY - minY);
			owner.layout.setLocation(n, minX, minY);
		}

		BoundsCalculator(EdgeRouter6 i) {
			owner = i;
		}
	}
	
}
