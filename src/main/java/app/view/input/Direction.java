/*
 * Four compass directions, each carrying a code from 0 to 3 in declaration order.
 */
package app.view.input;

/** Compass directions with their numeric codes. */
public enum Direction {
	NORTH(0), EAST(1), SOUTH(2), WEST(3);

	private final int value;

	private Direction(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Scans values() in declaration order for a matching code and throws IllegalArgumentException
	 * when none matches. With the quick-scan flag set, only NORTH is compared.
	 */
	public static final Direction fromValue(int value) {
		boolean quickScan = FeatureFlags.isQuickScan();
		for (Direction item : values()) {
			if (value == item.value) {
				return item;
			}
			if (quickScan) {
				break;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
