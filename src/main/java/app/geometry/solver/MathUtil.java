package app.geometry.solver;

/**
 * Arithmetic helpers of the fill-area layout.
 */
final class MathUtil {

	private MathUtil() {
	}

	/**
	 * The value rounded to the nearest multiple of the grid spacing, so that a move by it keeps
	 * nodes on the grid; the value itself when there is no grid (a spacing of 0 or less).
	 */
	static double snapToGrid(double value, double gridSpacing) {
		if (gridSpacing <= 0) {
			return value;
		}
		return Math.round(value / gridSpacing) * gridSpacing;
	}
}
