package app.graph.style.node;

import app.geometry.Path;

class CurveUtils {
	private CurveUtils() {
	}

	/*
	Appends a cubic curve from the start to the end point that rounds off the corner at the middle point,
	with the control points placed along the edges towards that corner.
	 */
	static final void addArc(Path path, double radius, double startX, double startY, double midX, double midY, double endX, double endY) {
		double xc1 = midX - startX;
		double yc1 = midY - startY;
		double xc2 = midX - endX;
		double yc2 = midY - endY;

		double c1sq = Math.sqrt(xc1 * xc1 + yc1 * yc1);
		double c2sq = Math.sqrt(xc2 * xc2 + yc2 * yc2);

		// Angle between the two edges at the corner, folded to at most π/2. If start or end equals
		// the middle point, one length is zero and the result is NaN.
		double theta = Math.acos((xc1 * xc2 + yc1 * yc2) / (c1sq * c2sq));
		if (theta > Math.PI / 2) {
			theta = Math.PI - theta;
		}

		// Control distance for a circular arc, 4/3·tan(θ/4)·radius. For θ = π/2 it is about
		// 0.5523·radius, the same ratio as KAPPA.
		double l = 4 * Math.tan(theta * .25) / 3 * radius;

		path.cubicTo(startX + l * xc1 / c1sq, startY + l * yc1 / c1sq, endX + l * xc2 / c2sq, endY + l * yc2 / c2sq, endX, endY);
	}


	private static final double KAPPA = 0.552284749830794, SQRT_2 = 1.4142135623730951, INV_SQRT_2 = 0.7071067811865475;

	// Appends a cubic curve from the start to the end point that approximates a quarter circle.
	static final void addSmoothCurve(Path path, double startX, double startY, double endX, double endY) {
		double vx = endX - startX;
		double vy = endY - startY;
		double m = hypot(vx, vy) * INV_SQRT_2;
		double vx45 = -vy;
		double vy45 = vx;

		// Corner of the right isosceles triangle over start and end. For start (0,0) and end (2,0)
		// it is (1,-1), at distance m from both ends.
		double ptMx = startX + 0.5 * (vx - vx45);
		double ptMy = startY + 0.5 * (vy - vy45);

		double ptCx = 0.5 * (vx - vx45);
		double ptCy = 0.5 * (vy - vy45);
		double scale = m / hypot(ptCx, ptCy);

		double ptDx = ptMx - endX;
		double ptDy = ptMy - endY;

		// Equal start and end points give 0/0 here, so the control points become NaN.
		double s = m / hypot(ptDx, ptDy);

		double c1x = startX + KAPPA * scale * ptCx;
		double c1y = startY + KAPPA * scale * ptCy;

		double c2x = endX + KAPPA * s * ptDx;
		double c2y = endY + KAPPA * s * ptDy;

		path.cubicTo(c1x, c1y, c2x, c2y, endX, endY);
	}

	private static double hypot(double x, double y) {
		return Math.sqrt(x * x + y * y);
	}
}
