package app.util;

enum ChangeType {
	/**
	 * Indicates that an item was added to the collection.
	 */
	ADD(0),

	/**
	 * Indicates that an item was removed from the collection.
	 */
	REMOVE(1),

	/**
	 * Indicates that an item was replaced in the collection.
	 */
	REPLACE(2),

	/**
	 * Indicates that an item was moved within the collection.
	 */
	MOVE(3),

	/**
	 * Indicates that the collection was reset.
	 */
	RESET(4);
	/**
	 * Explicit code, equal to the ordinal for every constant, so reordering the constants does not
	 * change it.
	 */
	public final int value;
	ChangeType(int value) { this.value = value; }
}
