package app.graph.style.node;

import app.util.Attributes;

/**
 * How the ends of a line are drawn.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public enum CapStyle {
	@Attributes(required = true, nullable = false) BUTT(0),
	@Attributes(required = true, nullable = false) ROUND(1),
	@Attributes(required = true, nullable = false) SQUARE(2);

	private final int value;

	CapStyle(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Throws IllegalArgumentException when the value matches none of the constants.
	 */
	public static final CapStyle fromValue(int value) {
		for (CapStyle item : values()) {
			if (value == item.value) {
				return item;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
