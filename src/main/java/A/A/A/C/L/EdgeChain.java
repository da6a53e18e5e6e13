package A.A.A.C.L;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Node2;

/**
 * The segments of one edge, from its source to its target, as the segment distribution walks
 * them, with the state of its two ends: fixed (a strong port constraint), pinned (it cannot move
 * because the edge is straight and its other end is fixed) and done (nothing is left to adjust).
 */
class EdgeChain {

	private final Edge edge;

	/**
	 * Segments are held in route order, from source to target.
	 */
	private Guard segments = new Guard();

	private final boolean[] fixed = new boolean[2];

	private final boolean[] pinned = new boolean[2];

	private boolean done;

	private Node2 node;

	EdgeChain(Edge edge) {
		this.edge = edge;
	}

	/**
	 * Index 0 of fixed and pinned is the source end, index 1 the target end.
	 */
	private static int end(boolean atSource) {
		return atSource ? 0 : 1;
	}

	void setFixed(boolean atSource, boolean value) {
		fixed[end(atSource)] = value;
	}

	boolean isFixed(boolean atSource) {
		return fixed[end(atSource)];
	}

	void setPinned(boolean atSource, boolean value) {
		pinned[end(atSource)] = value;
	}

	boolean isPinned(boolean atSource) {
		return pinned[end(atSource)];
	}

	void setDone(boolean value) {
		done = value;
	}

	boolean isDone() {
		return done;
	}

	/** The edge end's node in the segment distribution's matching graph. */
	void setNode(Node2 node) {
		this.node = node;
	}

	Cursor2 segments() {
		return segments.cursor();
	}

	void addSegment(LineSegment segment) {
		segments.add(segment);
	}

	/**
	 * The chain keeps this Guard itself, so later changes to it show in segments().
	 */
	void setSegments(Guard segments) {
		this.segments = segments;
	}

	/** Puts segment in place of the first (atSource) or the last segment. */
	void replaceEndSegment(boolean atSource, LineSegment segment) {
		// An empty chain takes segment as its only entry, whichever end is named.
		if (segments.isEmpty()) {
			segments.add(segment);
		} else if (atSource) {
			segments.set(0, segment);
		} else {
			segments.set(segments.size() - 1, segment);
		}
	}

	@Override
	public String toString() {
		return "segments of " + edge + ": " + segments;
	}
}
