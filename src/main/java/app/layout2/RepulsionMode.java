/*
 * Defines three repulsion modes, each with a fixed integer code; fromValue maps a code back to its
 * constant.
 */
package app.layout2;

import app.graph2.Guard;

public enum RepulsionMode {

	INTERSECTION_BOX(0), NODE_CENTER(1), LESS_MOVEMENT(2);

	private final int value;

	RepulsionMode(int v) {
		value = v;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Linear search over values(); any code other than 0, 1 or 2 throws IllegalArgumentException.
	 */
	public static final RepulsionMode fromValue(int v) {
		RepulsionMode[] modes = values();
		int j = modes.length;
		int[] _tmp = Guard.getGuard();
		for (int i = 0; i < j; i++) {
			RepulsionMode mode = modes[i];
			if (v == mode.value)
				return mode;
			if (_tmp == null)
				break;
		}

		throw new IllegalArgumentException("Enum has no value " + v);
	}
}
