/*
 * Defines three node constraints, each with a fixed integer code; fromValue maps a code back to
 * its constant.
 */
package app.layout2;

import app.graph2.Guard;

public enum NodeConstraint {

	LAYOUT(0), FIXED(1), IGNORE(2);

	private final int value;

	NodeConstraint(int v) {
		value = v;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Linear search over values(); any code other than 0, 1 or 2 throws IllegalArgumentException.
	 */
	public static final NodeConstraint fromValue(int v) {
		NodeConstraint[] constraints = values();
		int[] _tmp = Guard.getGuard();
		int j = constraints.length;
		for (int i = 0; i < j; i++) {
			NodeConstraint constraint = constraints[i];
			if (v == constraint.value)
				return constraint;
			if (_tmp == null)
				break;
		}

		throw new IllegalArgumentException("Enum has no value " + v);
	}
}
