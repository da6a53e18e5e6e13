/*
 * Gives each shape constant a fixed int code, 0 to 6 in declaration order, and maps a code back to
 * its constant with fromValue.
 */
package app.graph.style.node;

import app.util.Attributes;

/**
 * The background shape of the button of a group node, outlined or solid.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public enum ShapeType2 {
	@Attributes(required = true, nullable = false) NONE(0),
	@Attributes(required = true, nullable = false) CIRCLE(1),
	@Attributes(required = true, nullable = false) CIRCLE_SOLID(2),
	@Attributes(required = true, nullable = false) ROUND_RECTANGLE(3),
	@Attributes(required = true, nullable = false) ROUND_RECTANGLE_SOLID(4),
	@Attributes(required = true, nullable = false) SQUARE(5),
	@Attributes(required = true, nullable = false) SQUARE_SOLID(6);

	/**
	 * The code that getValue returns and fromValue matches; it is set in the constructor, apart
	 * from ordinal().
	 */
	private final int value;

	ShapeType2(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Scans values() in order, so fromValue(4) returns ROUND_RECTANGLE_SOLID, while a code outside
	 * 0 to 6, such as 7 or -1, throws IllegalArgumentException.
	 */
	public static final ShapeType2 fromValue(int value) {
		for (ShapeType2 item : values()) {
			if (value == item.value) {
				return item;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
