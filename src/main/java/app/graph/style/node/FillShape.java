/*
 * Lists the areas a label's text can be wrapped into, each tied to a fixed integer code. getValue
 * and fromValue convert between a constant and its code.
 */
package app.graph.style.node;

import app.util.Attributes;

/**
 * The area that the text of a label is wrapped into: its rectangular bounds, its label shape, or one
 * of the shapes given here.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public enum FillShape {
	@Attributes(required = true, nullable = false) RECTANGLE(0),
	/**
	 * Because LABEL_SHAPE takes code 1, shapes named as in BoxShape carry different codes here;
	 * ROUND_RECTANGLE is 2 here but 1 there. The two code sets cannot be swapped.
	 */
	@Attributes(required = true, nullable = false) LABEL_SHAPE(1),
	@Attributes(required = true, nullable = false) ROUND_RECTANGLE(2),
	@Attributes(required = true, nullable = false) ELLIPSE(3),
	@Attributes(required = true, nullable = false) TRIANGLE(4),
	@Attributes(required = true, nullable = false) TRIANGLE2(5),
	@Attributes(required = true, nullable = false) SHEARED_RECTANGLE(6),
	@Attributes(required = true, nullable = false) SHEARED_RECTANGLE2(7),
	@Attributes(required = true, nullable = false) TRAPEZ(8),
	@Attributes(required = true, nullable = false) TRAPEZ2(9),
	@Attributes(required = true, nullable = false) PILL(10),
	@Attributes(required = true, nullable = false) DIAMOND(11),
	@Attributes(required = true, nullable = false) OCTAGON(12),
	@Attributes(required = true, nullable = false) HEXAGON(13),
	@Attributes(required = true, nullable = false) HEXAGON2(14);

	private final int value;

	FillShape(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Scans the constants linearly. For example, fromValue(11) returns DIAMOND, and fromValue(15)
	 * throws IllegalArgumentException.
	 */
	public static final FillShape fromValue(int value) {
		for (FillShape item : values()) {
			if (value == item.value) {
				return item;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
