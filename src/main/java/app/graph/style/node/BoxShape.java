/*
 * Lists the shapes a box style can draw, each tied to a fixed integer code. getValue turns a shape
 * into its code and fromValue turns a code back into the shape, so every code round-trips through
 * the pair.
 */
package app.graph.style.node;

import app.util.Attributes;

/**
 * The shapes that a {@link BoxStyle} draws a node with.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public enum BoxShape {
	@Attributes(required = true, nullable = false) RECTANGLE(0),
	@Attributes(required = true, nullable = false) ROUND_RECTANGLE(1),
	@Attributes(required = true, nullable = false) ELLIPSE(2),
	@Attributes(required = true, nullable = false) TRIANGLE(3),
	@Attributes(required = true, nullable = false) TRIANGLE2(4),
	@Attributes(required = true, nullable = false) SHEARED_RECTANGLE(5),
	@Attributes(required = true, nullable = false) SHEARED_RECTANGLE2(6),
	@Attributes(required = true, nullable = false) TRAPEZ(7),
	@Attributes(required = true, nullable = false) TRAPEZ2(8),
	@Attributes(required = true, nullable = false) STAR5(9),
	@Attributes(required = true, nullable = false) STAR6(10),
	@Attributes(required = true, nullable = false) STAR8(11),
	@Attributes(required = true, nullable = false) FAT_ARROW(12),
	@Attributes(required = true, nullable = false) FAT_ARROW2(13),
	@Attributes(required = true, nullable = false) DIAMOND(14),
	@Attributes(required = true, nullable = false) OCTAGON(15),
	@Attributes(required = true, nullable = false) HEXAGON(16),
	@Attributes(required = true, nullable = false) PILL(17),
	@Attributes(required = true, nullable = false) STAR5_UP(18),
	/**
	 * Codes run from 0 to 19 in declaration order, so each currently equals the constant's
	 * ordinal. A new constant needs a code no other constant uses, because fromValue returns the
	 * first match.
	 */
	@Attributes(required = true, nullable = false) HEXAGON2(19);

	private final int value;

	BoxShape(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Scans all constants in order. For example, fromValue(14) returns DIAMOND, while
	 * fromValue(20) or fromValue(-1) matches nothing and throws IllegalArgumentException naming
	 * the code.
	 */
	public static final BoxShape fromValue(int value) {
		for (BoxShape item : values()) {
			if (value == item.value) {
				return item;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
