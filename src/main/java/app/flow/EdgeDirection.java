/*
 * Four direction constants, each carrying a fixed integer code from 0 to 3 that getValue exposes
 * and fromValue maps back.
 */
package app.flow;

import app.graph2.SlotNode;

public enum EdgeDirection {

	PREDECESSOR(0),
	SUCCESSOR(1),
	BOTH(2),
	UNDIRECTED(3);

	private final int value;

	private EdgeDirection(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Looks up the constant by its code; a code with no constant, such as 7, ends in
	 * IllegalArgumentException.
	 */
	public static final EdgeDirection fromValue(int value) {
		EdgeDirection[] values = EdgeDirection.values();
		SlotNode[] slot = Frame.getCache();
		int length = values.length;
		for (int index = 0; index < length; index++) {
			EdgeDirection current = values[index];
			if (value == current.value) {
				return current;
			}
			if (slot == null) {
				break;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
