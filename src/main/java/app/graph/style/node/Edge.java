package app.graph.style.node;

import app.util.Attributes;

/**
 * The side of a group node, and the end of that side, where its tab sits; NONE for no tab. The values are ordered: every value above BOTTOM is a left or right side.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public enum Edge {
	@Attributes(required = true, nullable = false) NONE(0),
	@Attributes(required = true, nullable = false) TOP_LEADING(1),
	@Attributes(required = true, nullable = false) TOP(2),
	@Attributes(required = true, nullable = false) TOP_TRAILING(3),
	@Attributes(required = true, nullable = false) BOTTOM_LEADING(4),
	@Attributes(required = true, nullable = false) BOTTOM_TRAILING(5),
	@Attributes(required = true, nullable = false) BOTTOM(6),
	@Attributes(required = true, nullable = false) LEFT_LEADING(7),
	@Attributes(required = true, nullable = false) LEFT(8),
	@Attributes(required = true, nullable = false) LEFT_TRAILING(9),
	@Attributes(required = true, nullable = false) RIGHT_LEADING(10),
	@Attributes(required = true, nullable = false) RIGHT(11),
	@Attributes(required = true, nullable = false) RIGHT_TRAILING(12);

	private final int value;

	Edge(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Throws IllegalArgumentException when the value matches none of the constants.
	 */
	public static final Edge fromValue(int value) {
		for (Edge item : values()) {
			if (value == item.value) {
				return item;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
