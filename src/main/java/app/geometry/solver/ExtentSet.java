package app.geometry.solver;

import app.graph2.Extent;

/**
 * The four side border lines that EdgeSegmentUtil fills from a set of items, in the order left,
 * right, top, bottom.
 */
final class ExtentSet {

	private Extent[] extents;

	Extent[] getExtents() {
		return extents;
	}

	/**
	 * Keeps the caller's array itself, so later changes to it show here.
	 */
	void setExtents(Extent[] extents) {
		this.extents = extents;
	}
}
