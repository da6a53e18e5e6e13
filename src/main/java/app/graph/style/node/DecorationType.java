package app.graph.style.node;

import app.util.Attributes;

/**
 * The glyph drawn on the button of a group node: none, plus or minus, or a chevron or triangle pointing in one of four directions.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public enum DecorationType {
	@Attributes(required = true, nullable = false) NONE(0),
	@Attributes(required = true, nullable = false) PLUS(1),
	@Attributes(required = true, nullable = false) MINUS(2),
	@Attributes(required = true, nullable = false) CHEVRON_UP(3),
	@Attributes(required = true, nullable = false) CHEVRON_DOWN(4),
	@Attributes(required = true, nullable = false) CHEVRON_LEFT(5),
	@Attributes(required = true, nullable = false) CHEVRON_RIGHT(6),
	@Attributes(required = true, nullable = false) TRIANGLE_UP(7),
	@Attributes(required = true, nullable = false) TRIANGLE_DOWN(8),
	@Attributes(required = true, nullable = false) TRIANGLE_LEFT(9),
	@Attributes(required = true, nullable = false) TRIANGLE_RIGHT(10);

	private final int value;

	DecorationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Throws IllegalArgumentException when the value matches none of the constants.
	 */
	public static final DecorationType fromValue(int value) {
		for (DecorationType item : values()) {
			if (value == item.value) {
				return item;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
