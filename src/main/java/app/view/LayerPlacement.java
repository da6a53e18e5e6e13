package app.view;

/**
 * Values that tell where an item is placed relative to its owner.
 */
public enum LayerPlacement
{

	/**
	 * Places the item at its owner.
	 */
	AT_OWNER(0),
	/**
	 * Places the item in a separate layer.
	 */
	SEPARATE_LAYER(1);

	private final int code;

	private LayerPlacement(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return this.code;
	}

	/**
	 * Codes 0 and 1 map to the two values, and other codes throw IllegalArgumentException. With
	 * the guard set, only code 0 matches.
	 */
	public static final LayerPlacement fromCode(int code)
	{
		boolean guard = Canvas.isGuardSet();
		for (LayerPlacement v : LayerPlacement.values()) {
			if (code == v.code) {
				return v;
			}
			if (guard) {
				break;
			}
		}
        throw new IllegalArgumentException("Enum has no value " + code);
	}

}
