package app.bus.routing;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;

import java.util.Comparator;

/**
   Comparator that orders edges by the distance between a reference point
   and the segment that belongs to the opposite endpoint of each edge.
   */
class NodeDistanceComparator implements Comparator<Object> {

	private Point origin;
	private Node2 node;
	private Reader resolver;	// maps nodes to their segments
	
	/**
	   Creates a comparator using the given reference point.
	   
	   @param origin the reference point
	   @param resolver resolves the nodes into segments
	   */
	public NodeDistanceComparator(Point origin, Reader resolver) {
		this.origin = origin;
		this.resolver = resolver;
	}
	
	/**
	   Sets the reference point used to sort the edges.
	   
	   @param origin the reference point
	   */
	public void setOrigin(Point origin) {
		this.origin = origin;
	}
	
	/**
	   Sets the node whose opposite endpoint is looked up on each
	   compared edge.
	   
	   @param node the reference node
	   */
	public void setNode(Node2 node) {
		this.node = node;
	}
	
	/**
	   Sets the resolver.
	   
	   @param resolver resolves the nodes into segments
	   */
	public void setResolver(Reader resolver) {
		this.resolver = resolver;
	}
	
	/**
	   Compares two edges.
	   <p>
	   Edges without a segment at their opposite endpoint come first.
	   Otherwise the center of each segment is compared with the reference
	   point: along x for vertical segments while a routing mode is set,
	   along y in all other cases.
	   
	   @param o1 the one edge that is compared
	   @param o2 the other that is compared
	   
	   @return a negative value if the first edge is nearer to
	     the reference point than the second, a positive value
	     if it is farther away and zero if both edges are
	     equally distanced
	   */
	@Override
	public int compare(Object o1, Object o2) {
		// The mode is read on every call. It must not change during one sort, or the ordering is
		// not consistent.
		String mode = RoutingScope.currentMode();
		Edge edge1 = (Edge)o1;
		Edge edge2 = (Edge)o2;
		
		// Both lookups use node, so setNode must be called before sorting. The resolver result is
		// cast to Bar, so the resolver must return segments or null.
		Bar segment1 = (Bar) resolver.read(edge1.opposite(node));
		Bar segment2 = (Bar) resolver.read(edge2.opposite(node));
		
		// Edges without a segment sort before all others and tie among themselves, which keeps the
		// ordering total.
		if (segment1 == null && segment2 == null) {
			return 0;
		}
		if (segment1 == null) {
			return -1;
		}
		if (segment2 == null) {
			return 1;
		}
		
		double dist1;
		// A vertical segment is measured along x only while a mode is set. Without a mode its y
		// distance replaces it. For example, origin (10,20) and center (14,50) give 4 with a mode
		// and 30 without.
		if (segment1.isVertical()) {
			dist1 = Math.abs(segment1.getCenterX() - origin.x);
			if (mode == null) {
				dist1 = Math.abs(segment1.getCenterY() - origin.y);
			}
		}
		else {
			dist1 = Math.abs(segment1.getCenterY() - origin.y);
		}
		
		double dist2;
		if (segment2.isVertical()) {
			dist2 = Math.abs(segment2.getCenterX() - origin.x);
			if (mode == null) {
				dist2 = Math.abs(segment2.getCenterY() - origin.y);
			}
		}
		else {
			dist2 = Math.abs(segment2.getCenterY() - origin.y);
		}
		
		// Equal distances give 0. A NaN distance also gives 0, because both comparisons are false.
		if (dist1 < dist2) {
			return -1;
		}
		else if (dist1 > dist2) {
			return +1;
		}
		
		return 0;
	}
}
