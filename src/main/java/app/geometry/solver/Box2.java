package app.geometry.solver;

import app.graph2.Point;
import app.graph2.Rect;
import app.layout.Compass;

/**
 * The sides of a box, numbered 0 north (top), 1 east (right), 2 south (bottom), 3 west (left).
 */
final class Box2 {

	private Box2() {
	}

	/** The side of the box whose border line lies closest to the point. */
	static int sideOf(Rect box, Point point) {
		double[] distance = {
				Math.abs(point.getY() - box.getMinY()), Math.abs(box.getMaxX() - point.getX()),
				Math.abs(box.getMaxY() - point.getY()), Math.abs(point.getX() - box.getMinX()) };
		int side = 0;
		for (int i = 1; i < distance.length; i++) {
			// Strict less-than keeps the lower side number on a tie, so at the top right corner
			// north wins over east.
			if (distance[i] < distance[side]) {
				side = i;
			}
		}
		return side;
	}

	/** The compass direction of a side number. */
	static Compass sideFromIndex(int side) {
		switch (side) {
			case 0:
				return Compass.NORTH;
			case 1:
				return Compass.EAST;
			case 2:
				return Compass.SOUTH;
			// Side 3 and any other number, negative or above 3, give west.
			default:
				return Compass.WEST;
		}
	}
}
