package app.graph.style.node;

import app.util.Attributes;

/**
 * The area that the text of a label is wrapped into: its rectangular bounds or its label shape.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public enum FillShape {
	@Attributes(required = true, nullable = false) RECTANGLE(0),
	@Attributes(required = true, nullable = false) LABEL_SHAPE(1);

	private final int value;

	FillShape(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Throws IllegalArgumentException when the value matches none of the constants.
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
