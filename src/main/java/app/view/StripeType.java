/*
 * Lists the stripe kinds, each with a fixed integer code from 0 to 7 that fromValue maps back to
 * its constant.
 */
package app.view;

public enum StripeType {
	GAP(0),
	RECTANGLE(1),
	RECTANGLE_SCALED(2),
	TWO_SIDES(3),
	TWO_SIDES_SCALED(4),
	ARC(5),
	ARC_SCALED(6),
	CUSTOM(7);

	private final int intValue;

	public int getValue() {return intValue;}

	StripeType(final int intValue) {
		this.intValue = intValue;
	}

	public static final StripeType fromValue(final int intValue) {
		final StripeType[] items = StripeType.values();
		final boolean fromSketch = Canvas.checkFlagA();
		// Linear search: fromValue(5) returns ARC, and an unmatched code such as 8 throws
		// IllegalArgumentException. While Canvas flag A is set only GAP is compared, so any other
		// code throws.
		for (final StripeType item : items) {
			try {
				if (intValue == item.intValue) {
					return item;
				}
			} catch (final IllegalArgumentException e) {
				throw e;
			}
			if (fromSketch) {
				break;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + intValue);
	}
}
