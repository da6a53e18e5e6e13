package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;

/**
 * Builds, for every path candidate of the layout context, a sequence of
 * segments from its edges and simplifies that sequence, connecting the
 * segment ends in the forward and backward cluster indexes.
 */
class SegmentBuilder implements Compactor {

	private LayoutContext network;
	private DistanceMatrix  forward;
	private DistanceMatrix  backward;

	//
	// layout execution
	//
	
	/**
	 * Stores the context and both cluster indexes and processes all
	 * candidates.
	 */
	@Override public void initialize(LayoutContext network, DistanceMatrix forward, DistanceMatrix backward) {
		this.network  = network;
		this.forward  = forward;
		this.backward = backward;
		processNodes();
	}

	/**
	 * Builds and simplifies the segments of every path candidate.
	 */
	public void processNodes() {
		final SegmentIterator nodes = network.segments();
		while (nodes.hasNext()) {
			final PathCandidate a = nodes.element();
			final Guard segments = buildSegments(a);
			padSegments(segments);
			// the rectangle the face is left as gets a width and a height, which no edge gives where
			// its sides are parts of edges; its steps go round it with the west side going south
			final ImageState[] sides = new ImageState[4];
			for (final Object o : segments) {
				if (segments.size() == 4 && ((ImageState) o).type() == 0) {
					sides[((ImageState) o).orientation().index()] = (ImageState) o;
				}
			}
			if (sides[0] != null && sides[1] != null && sides[2] != null && sides[3] != null) {
				Port.connect(forward, sides[NodeOrientation.SOUTH.index()].to(), sides[NodeOrientation.NORTH.index()].to(), 1);
				Port.connect(backward, sides[NodeOrientation.EAST.index()].to(), sides[NodeOrientation.WEST.index()].to(), 1);
			}
			nodes.move();
		}
	}

	//
	// connector
	//

	/**
	 * Rotates through the segments and simplifies them wherever possible,
	 * starting over after each simplification.
	 */
	private void padSegments(final Guard segments) {
		int i = 0;
		int limit = segments.size();
		while (i < limit) {
			if (simplifySegments(segments)) {
				i = 0;
				limit = segments.size();
			} else {
				// Moving the head to the tail lets the next check see the following window of four
				// segments.
				segments.add(segments.pollFirst());
				i++;
			}
		}
	}

	/**
	 * creates the initial sequence of segments for the edges of the given
	 * candidate, depending on the kind and orientation of each edge.
	 */
	private Guard buildSegments(final PathCandidate a) {
		Guard segments = new Guard();
		// A face lists its border against the walking direction; the steps follow the walk.
		final EdgeIterator it = a.edges();
		it.toLast();
		while (it.valid()) {
			final Edge e = it.edge();
			// Edges of kind 2 produce no segments.
			if (network.kindOf(e) != 2) {
				DistanceMatrix bfs = forward;
				DistanceMatrix dfs = backward;
				// North and south edges swap the roles of the two indexes, so node clusters come
				// from the backward index and edge clusters from the forward one.
				if (network.orientationOf(e) == NodeOrientation.NORTH
						|| network.orientationOf(e) == NodeOrientation.SOUTH) {
					bfs = backward;
					dfs = forward;
				}
				final Cluster edgeCluster = dfs.startVertexOf(e);
				Node2 n = e.source();
				final Port to = new Port(edgeCluster);
				final Cluster from = bfs.vertexOf(n);
				final Port fromEnd = new Port(from);
				switch (network.kindOf(e)) { // get the edge kind
				case 0: {
					// a zero corner turns twice like a convex one, back along the opposite orientation
					segments.add(new ImageState(to, fromEnd, 0, network.orientationOf(e).opposite(), 2));
					segments.add(new ImageState(fromEnd, to, 0, network.orientationOf(e), 2));
					break;
				}
				case 1: {
					segments.add(new ImageState(fromEnd, to, 0, network.orientationOf(e), 2));
					break;
				}
				case 3: {
					segments.add(new ImageState(fromEnd, to, 1, network.orientationOf(e), 2));
					break;
				}
				case 4: {
					// Kind 4 (the walk turns round the edge's source) yields two reflex turns: a step
					// of no length across the edge's end, whose ends are the node's row and column the
					// other way round, then the edge forward.
					segments.add(new ImageState(to, fromEnd, 1, network.orientationOf(e).prev(), 2));
					segments.add(new ImageState(fromEnd, to, 1, network.orientationOf(e), 2));
					break;
				}
				default:
					break;
				}
			}
			it.prev();
		}
		return segments;
	}

	/**
	 * Replaces the first four segments by two when their types allow it and
	 * connects the affected segment ends. Returns whether this happened.
	 */
	public boolean simplifySegments(final Guard segments) {
		if (segments.size() < 4) {
			return false;
		}
		final ListNode first = segments.head();
		final ImageState c0 = (ImageState) first.value();
		final ListNode second = first.next();
		final ImageState a0 = (ImageState) second.value();
		final ListNode third = second.next();
		final ImageState c1 = (ImageState) third.value();
		final ImageState e  = (ImageState) third.next().value();

		// Only the pattern type 0, 0, 1 in the second to fourth position is merged; the first
		// segment is kept and moved to the end, followed by the merged segment, which runs from
		// the first one's end to the fourth one's end.
		if (e.type() == 1) {
			if (c1.type() == 0) {
				if (a0.type() == 0) {
					segments.removeHead();
					segments.removeHead();
					segments.removeHead();
					segments.removeHead();
					segments.add(c0);
					segments.add(new ImageState(c0.to(), e.to(), 0,
							e.orientation(), 2));
					Port left = e.from();
					Port right = c0.to();
					// West and south connect left to right, east and north right to left (north is the growing
					// direction of the backward index, as east is of the forward one); west and east use the
					// forward index, south and north the backward one.
					if (e.orientation().matches(NodeOrientation.WEST)) {
						Port.connect(forward, left, right, 1);
						return true;
					}
					if (e.orientation().matches(NodeOrientation.EAST)) {
						Port.connect(forward, right, left, 1);
						return true;
					}
					if (e.orientation().matches(NodeOrientation.SOUTH)) {
						Port.connect(backward, left, right, 1);
						return true;
					}
					if (e.orientation().matches(NodeOrientation.NORTH)) {
						Port.connect(backward, right, left, 1);
					}
					// Reports success even when no orientation matched and nothing was connected,
					// since the list was already rewritten.
					return true;
				}
			}
		}
		return false;
	}
}
