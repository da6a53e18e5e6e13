package app.bus.routing;

import app.graph2.Guard;
import app.graph2.Point;
import app.layout.Attribute;
import app.layout.Block;
import app.layout.ChainLink;
import app.layout.NodeBounds;
import java.util.List;

/**
 * Helpers for ordering sweep events, placing ports on node bounds, classifying box positions and
 * rotating port masks.
 */
public class ConnectorRouter extends ChainLink {

	/** Minimum distance required between consecutive positions. */
	private double minDistance = 10.0;

	/**
	 * Finds the index in the sorted event list at which an event with the
	 * given position belongs. Open events at the same position come first.
	 */
	private int findIndexOf(double offset, List<Object> gaps) {
		try {
			if (gaps.isEmpty()) {
				return 0;
			}
		} catch (IllegalArgumentException e) {
			throw l(e);
		}
		try {
			if (((SweepEvent) gaps.get(0)).x > offset) {
				return 0;
			}
		} catch (IllegalArgumentException e) {
			throw l(e);
		}
		// The list is taken as sorted by x, and its first x is at most offset here, so the answer
		// always lies in (low, high].
		int low = 0;
		int high = gaps.size();
		while (true) {
			int candidate = (low + high) / 2;
			SweepEvent mark = (SweepEvent) gaps.get(candidate);
			if (mark.x < offset) {
				low = candidate;
			} else if (mark.x > offset) {
				high = candidate;
			} else if (mark.open) {
				low = candidate;
			} else {
				high = candidate;
			}
			if (high - low <= 1) {
				return high;
			}
		}
	}

	/** Finds the sorted list insertion index for a sweep event using
	 {@link Comparable}. */
	private int findInsertIndex(SweepEvent mark, List<Object> gaps) {
		try {
			if (gaps.isEmpty()) {
				return 0;
			}
		} catch (IllegalArgumentException e) {
			throw l(e);
		}
		try {
			if (((SweepEvent) gaps.get(0)).compareTo(mark) > 0) {
				return 0;
			}
		} catch (IllegalArgumentException e) {
			throw l(e);
		}
		try {
			if (((SweepEvent) gaps.get(gaps.size() - 1)).compareTo(
					mark) < 0) {
				return gaps.size();
			}
		} catch (IllegalArgumentException e) {
			throw l(e);
		}
		int low = 0;
		int high = gaps.size();
		while (true) {
			int candidate = (low + high) / 2;
			// Equal events raise the lower bound, so a new event goes after existing equal ones.
			if (((SweepEvent) gaps.get(candidate)).compareTo(mark) <= 0) {
				low = candidate;
			} else {
				high = candidate;
			}
			if (high - low <= 1) {
				return high;
			}
		}
	}

	/**
	 * Verifies that consecutive event positions exceed the minimum
	 * distance threshold.
	 *
	 * @param a first position
	 * @param b second position
	 * @param c third position
	 * @return true if both gaps meet the minimum distance
	 */
	private boolean hasMinGaps(double a, double b, double c) {
		try {
			// c must sit between a and b with at least minDistance on each side; with a = 0, b =
			// 25 and minDistance 10, c = 12 passes and c = 8 fails.
			return c - a >= minDistance && b - c >= minDistance;
		} catch (IllegalArgumentException e) {
			throw l(e);
		}
	}

	/** Extracts the x-coordinate of the last point in a guard. */
	private double xOf(Guard p) {
		return ((Point) p.peekLastValue()).x;
	}

	/** Extracts the y-coordinate of the last point in a guard. */
	private double yOf(Guard p) {
		return ((Point) p.peekLastValue()).y;
	}

	/**
	 * Computes the port offset from the centre of the given bounds for a
	 * side: 2 is the bottom, 4 the right, 8 the left and any other value
	 * the top side.
	 */
	private Attribute computePortPoint(Attribute t, NodeBounds bounds, int side) {
		double x;
		double y;
		// Results are offsets from the box centre. The coordinate across the side is half the
		// size, e.g. 10 for height 20, and the one along it is 0 unless snapping is on.
		switch (side) {
		case 2:
			x = avoidObstacles
					? snapToGrid(bounds.getX() + 0.5 * bounds.getWidth(), true)
					: 0.0;
			y = bounds.getHeight() * 0.5;
			break;
		case 4:
			x = bounds.getWidth() * 0.5;
			y = avoidObstacles
					? snapToGrid(bounds.getY() + 0.5 * bounds.getHeight(), false)
					: 0.0;
			break;
		case 8:
			x = -bounds.getWidth() * 0.5;
			y = avoidObstacles
					? snapToGrid(bounds.getY() + 0.5 * bounds.getHeight(), false)
					: 0.0;
			break;
		default:
			x = avoidObstacles
					? snapToGrid(bounds.getX() + 0.5 * bounds.getWidth(), true)
					: 0.0;
			y = -bounds.getHeight() * 0.5;
		}
		// Direction and cost come from t unchanged.
		return Attribute.create(x, y, t.getDirection(), t.getCost());
	}

	/**
	 * Quantises a coordinate to the nearest grid multiple aligned to
	 * the anchor point, returning the signed offset to snap.
	 */
	private double snapToGrid(double v, boolean isX) {
		// The negated test also returns 0 when gridSize is NaN.
		if (!avoidObstacles || !(gridSize > 0.0)) {
			return 0.0;
		}
		double anchor;
		try {
			anchor = isX ? anchorPoint.getX() : anchorPoint.getY();
		} catch (IllegalArgumentException e) {
			throw l(e);
		}
		// With anchor 0 and grid 10, v = 23 gives down -3 and up 7, so -3 is returned.
		double down = Math.floor((v - anchor) / gridSize) * gridSize - v;
		double up = Math.ceil((v - anchor) / gridSize) * gridSize - v;
		// A tie goes to up, so v = 25 gives 5.
		return Math.abs(down) < Math.abs(up) ? down : up;
	}

	/**
	 * Determines where a box lies relative to another box.
	 *
	 * @param bounds box to classify
	 * @param obstacle reference box
	 * @return encoded position: 0=above, 1=below, 2=left, 3=right,
	 *         4=above-left, 5=above-right, 6=below-left, 7=below-right
	 */
	private byte relativeSide(NodeBounds bounds, NodeBounds obstacle) {
		double segMinX = bounds.getX();
		double segMinY = bounds.getY();
		double segW = bounds.getWidth();
		double segH = bounds.getHeight();
		double obsMinX = obstacle.getX();
		double obsMinY = obstacle.getY();
		double obsW = obstacle.getWidth();
		double obsH = obstacle.getHeight();
		// Separation on each axis
		boolean leftOf = segMinX < obsMinX && segMinX + segW < obsMinX;
		boolean rightOf = segMinX > obsMinX && segMinX > obsMinX + obsW;
		boolean aboveOf = segMinY < obsMinY && segMinY + segH < obsMinY;
		boolean belowOf = segMinY > obsMinY && segMinY > obsMinY + obsH;
		// Overlapping on the x-axis: decide by y
		if (!leftOf && !rightOf) {
			if (segMinY + segH < obsMinY) {
				return 0;
			}
			if (segMinY > obsMinY + obsH) {
				return 1;
			}
			// When the boxes overlap on both axes, the smaller minimum y decides, and equal minima
			// give below.
			if (segMinY < obsMinY) {
				return 0;
			}
			return 1;
		}
		// Overlapping on the y-axis: decide by x
		if (!aboveOf && !belowOf) {
			if (segMinX + segW < obsMinX) {
				return 2;
			}
			if (segMinX > obsMinX + obsW) {
				return 3;
			}
			if (segMinX < obsMinX) {
				return 2;
			}
			return 3;
		}
		// Separated on both axes: diagonal position
		if (segMinX < obsMinX) {
			if (segMinY < obsMinY) {
				return 4;
			}
			if (!(segMinY > obsMinY)) {
				return 0;
			}
			return 6;
		}
		if (!(segMinX > obsMinX)) {
			return 0;
		}
		if (segMinY < obsMinY) {
			return 5;
		}
		if (!(segMinY > obsMinY)) {
			return 0;
		}
		return 7;
	}

	/**
	 * Decodes port flags into a directional array with north, east,
	 * south and west as indices 0–3. Only the first matching direction
	 * is set.
	 *
	 * @param flags encoded port flags
	 * @return [north, east, south, west] booleans
	 */
	private static boolean[] decodeFlags(int flags) {
		boolean[] result = new boolean[4]; // 0=N, 1=E, 2=S, 3=W
		try {
			// Only the first match in north, east, south, west order is kept, so a mask naming
			// several directions keeps just one.
			if ((flags & Block.NORTH.getFlag()) != 0) {
				result[0] = true;
			} else if ((flags & Block.EAST.getFlag()) != 0) {
				result[1] = true;
			} else if ((flags & Block.SOUTH.getFlag()) != 0) {
				result[2] = true;
			} else if ((flags & Block.WEST.getFlag()) != 0) {
				result[3] = true;
			}
		} catch (IllegalArgumentException e) {
			throw l(e);
		}
		return result;
	}

	/**
	 * Builds encoded port flags from a directional array. Only the first
	 * set direction, in the order north, east, south, west, is encoded.
	 *
	 * @param directions [north, east, south, west] booleans
	 * @return encoded port flags
	 */
	private static int encodeFlags(boolean[] directions) {
		int flags = 0;
		if (directions[0]) {
			flags |= Block.NORTH.getFlag(); // N
		} else if (directions[1]) {
			flags |= Block.EAST.getFlag(); // E
		} else if (directions[2]) {
			flags |= Block.SOUTH.getFlag(); // S
		} else if (directions[3]) {
			flags |= Block.WEST.getFlag(); // W
		}
		return flags;
	}

	/**
	 * Rotates the direction held in an encoded port mask by quarter
	 * turns.
	 *
	 * @param flags encoded port flags
	 * @param rotation 0, 1 or 2 for one, two or three quarter turns
	 * @return rotated encoded port flags
	 */
	private int rotateFlags(int flags, byte rotation) {
		// A mask with no direction set decodes to all false, so the switch is never reached and 0
		// comes back for any rotation value.
		boolean[] directions = decodeFlags(flags);
		for (int p = 0; p < directions.length; p++) {
			if (directions[p]) {
				int target;
				switch (rotation) {
				// Rotation r moves index p to (p + r + 1) mod 4, so 0 turns north to east and 2
				// turns north to west.
				case 0:
					target = (p + 1) % directions.length;
					break;
				case 1:
					target = (p + 2) % directions.length;
					break;
				case 2:
					target = (p + 3) % directions.length;
					break;
				default:
					throw l(new IllegalArgumentException(
							"Undefined angle given: " + rotation));
				}
				directions[target] = true;
				directions[p] = false;
				// Stop after the first set direction, because its target index may lie ahead in
				// the loop and would otherwise be turned again.
				break;
			}
		}
		return encodeFlags(directions);
	}

	/** Grid spacing used for snapping. */
	private double gridSize = 10.0;

	/** Anchor point for grid alignment. */
	private Point anchorPoint;

	/** Whether port offsets are snapped to the grid. */
	private boolean avoidObstacles;

}
