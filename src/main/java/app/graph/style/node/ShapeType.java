/*
 * Lists four shapes, each carrying a fixed integer code, and maps a code back to its constant by a
 * linear scan.
 */
package app.graph.style.node;

import app.util.Attributes;

@Attributes(nullable = false, required = true, deprecated = false)
public enum ShapeType {
	@Attributes(required = true, nullable = false)
	RECTANGLE(0),
	@Attributes(required = true, nullable = false)
	ROUND_RECTANGLE(1),
	@Attributes(required = true, nullable = false)
	PILL(2),
	@Attributes(required = true, nullable = false)
	HEXAGON(3);
	private final int value;

	ShapeType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Codes 0 to 3 return their constants; any other code, such as 7, throws
	 * IllegalArgumentException.
	 */
	public final static ShapeType fromValue(int value) {
		for (ShapeType item : values()) {
			try {
				if (value == item.value) {
					return item;
				}
			} catch (IllegalArgumentException e) {
				throw rethrow(e);
			}

		}

		throw new IllegalArgumentException("Enum has no value " + value);
	}

	/**
	 * Returns the exception unchanged so the caller can throw it.
	 */
	private static IllegalArgumentException rethrow(IllegalArgumentException e) {
		return e;
	}
}
