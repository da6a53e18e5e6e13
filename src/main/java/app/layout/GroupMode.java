/*
 * Gives each group mode a fixed integer code and converts codes back to modes.
 */
package app.layout;

public enum GroupMode {

	IGNORE_GROUPS(0), ONLY_GROUPS(1), MIXED(2);
	
	private final int value;
	
	private GroupMode(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static final GroupMode fromValue(int value) {
		for (GroupMode mode : GroupMode.values()) {
			if (value == mode.value) {
				return mode;
			}
		}
		// Reached for any code other than 0, 1 or 2.
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
