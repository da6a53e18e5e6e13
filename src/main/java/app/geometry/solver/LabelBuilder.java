package app.geometry.solver;

import app.graph2.Edge;
import app.layout.Attribute;

/**
 * The routing data of one edge in EdgeRouter: the port candidates of its two ends and the
 * lengths of its first and last segments before it is routed again.
 */
class LabelBuilder {

	private final Edge edge;
	private Attribute source;
	private Attribute target;
	// Without path points an edge keeps these, so they never cap a segment length.
	private double start = Double.MAX_VALUE;
	private double end = Double.MAX_VALUE;

	LabelBuilder(Edge edge, Attribute source, Attribute target) {
		this.edge = edge;
		this.source = source;
		this.target = target;
	}

	Edge getEdge() {
		return edge;
	}

	Attribute getSourceAttribute() {
		return source;
	}

	Attribute getTargetAttribute() {
		return target;
	}

	void setSource(Attribute source) {
		this.source = source;
	}

	void setTarget(Attribute target) {
		this.target = target;
	}

	/** Same as {@link #setSource(Attribute)}: the port the source end is moved to. */
	void setSourcePort(Attribute source) {
		setSource(source);
	}

	/** Same as {@link #setTarget(Attribute)}. */
	void setTargetPort(Attribute target) {
		setTarget(target);
	}

	/** Which end the group walk reached the edge from; nothing in the router reads it. */
	void setSourceSide(boolean sourceSide) {
	}

	/** The length of the first segment. */
	void setStart(double start) {
		this.start = start;
	}

	/** The length of the last segment. */
	void setEnd(double end) {
		this.end = end;
	}

	/** The length of the first segment (the longest double when the edge had no points). */
	double getX() {
		return start;
	}

	/** The length of the last segment. */
	double getY() {
		return end;
	}
}
