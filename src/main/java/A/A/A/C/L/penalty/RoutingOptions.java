/*
 * Holds routing settings: optional first and last point paths, a minimum backbone segment length,
 * and flags for aligning segments and keeping corners. Both flags default to true and the length
 * defaults to 100.0. Only setMinBackboneLength validates its input, and setLast is visible only
 * inside the package.
 */
package A.A.A.C.L.penalty;

import app.graph2.PointPath;

import javax.annotation.Nullable;

public class RoutingOptions {

	private PointPath first;
	private PointPath last;
	private double minBackboneLength = 100.0;
	private boolean alignSegments = true;
	private boolean keepCorners = true;

	@Nullable
	public PointPath getFirst() {
		return first;
	}

	public void setFirst(@Nullable PointPath first) {
		this.first = first;
	}

	@Nullable
	public PointPath getLast() {
		return last;
	}

	void setLast(PointPath last) {
		this.last = last;
	}

	public double getMinBackboneLength() {
		return minBackboneLength;
	}

	/**
	 * Values below 1.0 throw IllegalArgumentException and leave the stored length unchanged, so
	 * 1.0 itself is accepted.
	 */
	public void setMinBackboneLength(double l) {
		if (l < 1.0) {
			throw wrapError(new IllegalArgumentException("Invalid minimum backbone segment length: " + l));
		}
		this.minBackboneLength = l;
	}

	public boolean getAlignSegments() {
		return alignSegments;
	}

	public void setAlignSegments(boolean alignSegments) {
		this.alignSegments = alignSegments;
	}

	public boolean getKeepCorners() {
		return keepCorners;
	}

	public void setKeepCorners(boolean keepCorners) {
		this.keepCorners = keepCorners;
	}

	/**
	 * Returns the exception unchanged, so callers throw exactly the exception that was built.
	 */
	private static IllegalArgumentException wrapError(IllegalArgumentException e) {
		return e;
	}
}
