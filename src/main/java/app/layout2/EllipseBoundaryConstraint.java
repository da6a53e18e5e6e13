package app.layout2;

import app.graph2.NodeGroup;
import app.graph2.NodeList2;

class EllipseBoundaryConstraint implements Visitor {
	private double centerX;
	private double centerY;
	private double radiusX;
	private double radiusY;

	public EllipseBoundaryConstraint(double centerX, double centerY, double radiusX, double radiusY) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.radiusX = radiusX;
		this.radiusY = radiusY;
	}

	@Override
	public void apply(LayoutContext context, GraphView view) {
		var g = view.getGraph();
		var scratch = GraphView.ScratchPool.flags();
		var ng = new NodeGroup(g);
		var frozen = new NodeList2();
		
		// nodes with a weight of exactly 1 are left out while the others are pushed
		for (var ni = g.nodeCursor(); ni.isValid(); ) {
			var node = ni.current2();
			if (scratch == null) {
				return;
			}
			var np = view.getNode(node);
			if (np.getWeight() == 1.0) {
				frozen.add(node);
			}
			
			ni.next();
			if (scratch == null) {
				break;
			}
		}
		
		ng.removeNodeList(frozen);
		pushOutOfEllipse(context, view);
		ng.flushPending();
	}
	
	/**
	 * Checks the four corners of each node box (half radius wide, half height tall), and keeps the
	 * smallest fraction; scale starts at 1, so it never exceeds 1.
	 */
	private void pushOutOfEllipse(LayoutContext context, GraphView view) {
		double scale = 1;
		var scratch = GraphView.ScratchPool.flags();
		var g = view.getGraph();
		var ni = g.nodeCursor();
		int sign;

		while (true) {
			if (ni.isValid()) {
				var np = view.getNode(ni.current2());
				double dw = np.getRadius() * .5, dh = np.getHeight() * .5;
				double x = np.getX(), y = np.getY();
				
				double xy, Ny, xY, NY;

				xy = intersectionFraction(centerX, centerY, radiusX, radiusY, x, y, dw, dh);
				Ny = intersectionFraction(centerX, centerY, radiusX, radiusY, x, y, -dw, dh);
				xY = intersectionFraction(centerX, centerY, radiusX, radiusY, x, y, dw, -dh);
				NY = intersectionFraction(centerX, centerY, radiusX, radiusY, x, y, -dw, -dh);
				
				scale = Math.min(Math.min(Math.min(Math.min(scale, xy), Ny), xY), NY);
				sign = scale > 0.0 ? 1 : scale == 0.0 ? 0 : -1;
				if (scratch == null) {
					break;
				}
				// a scale of 0 cannot get any smaller, so the scan stops there
				if (sign != 0) {
					ni.next();
					if (scratch != null) {
						continue;
					}
				}
			}
			// Only a scale below 1 leads to a shrink.
			sign = scale < 1.0 ? -1 : scale == 1.0 ? 0 : 1;
			break;
		}
		
		if (sign < 0) {
			var si = g.nodeCursor();
			do {
				if (!si.isValid()) {
					return;
				}
				var np = view.getNode(si.current2());
				double x = np.getX();
				double y = np.getY();
				// Pulls every node toward the center by the same factor; with center (0,0) and
				// scale 0.5, a node at (4,2) moves to (2,1).
				double nx = centerX + (x - centerX) * scale;
				double ny = centerY + (y - centerY) * scale;
				np.setX(nx);
				np.setY(ny);
				si.next();
			} while (scratch != null);
		}
	}

	/**
	 * Computes how far a point has to be moved towards the center of an ellipse
	 * so that the offset point stays inside it.
	 * 
	 * @param h0   The x coordinate of the ellipse's center.
	 * @param k0   The y coordinate of the ellipse's center.
	 * @param a    The radial length of the ellipse's first axis.
	 * @param b    The radial length of the ellipse's second axis.
	 * @param x0   The x position of the point.
	 * @param y0   The y position of the point.
	 * @param dx   The x offset from the point.
	 * @param dy   The y offset from the point.
	 * @return 1 if `(x0 + dx, y0 + dy)` lies inside the ellipse, otherwise a
	 *         value of at most 1 (0 when no intersection is found)
	 */
	static final double intersectionFraction(double h0, double k0, double a, double b, double x0, double y0,
			double dx, double dy) {
		// Coordinates are divided by the axis lengths so the ellipse becomes the unit circle.
		double x1 = x0 + dx, y1 = y0 + dy;
		double X1 = (x1 - h0) / a, Y1 = (y1 - k0) / b;
		
		// With center (0,0), a = b = 2, point (1,0) and offset (0.5,0), the offset point maps to
		// (0.75,0), which is inside, so 1 is returned.
		if (X1 * X1 + Y1 * Y1 <= 1) {
			return 1;
		}

		double x = (x0 - h0) / a, y = (y0 - k0) / b;
		double D = Math.sqrt(x * x + y * y);
		double dX = X1 - x, dY = Y1 - y;
		double h = X1 - dX, k = Y1 - dY;
		double p = dX + h, q = dY + k;

		double u = 1;

		double A = h * h + k * k, B = dX * q - p * dY;
		double disc = u * u * A - B * B;
		if (disc >= 0) {
			double root = Math.sqrt(disc);
			double x2 = (B * k + h * root) / A, y2 = (-B * h + k * root) / A;
			
			double Dx = x2 - X1, Dy = -1 + u + y2 - Y1;
			double f = Math.sqrt(Dx * Dx + Dy * Dy);
			
			if (f < D) {
				return (D - f) / D;
			}
			
			return 0;
		}
		
		return 0;
	}
}
