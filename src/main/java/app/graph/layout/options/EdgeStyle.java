/*
 * Maps two edge styles to integer codes and back; fromValue scans every constant and throws
 * IllegalArgumentException for a code that no constant carries.
 */
package app.graph.layout.options;

public enum EdgeStyle {

	PLAIN(0),
	ORTHOGONAL(1);
	private final int value;

	private EdgeStyle(int k) {
		this.value = k;
	}

	public int getValue() {
		return this.value;
	}
   
  public static final EdgeStyle fromValue(int k) {
    for (EdgeStyle x : EdgeStyle.values()) {
      try {
        if (k == x.value) {
          return x;
        }
      } catch (IllegalArgumentException badEnumValue) {
        throw badEnumValue;
      }
    }
    throw new IllegalArgumentException("Enum has no value "+k);
  }
}
