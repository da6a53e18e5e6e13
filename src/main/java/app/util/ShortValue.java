/*
 * Mutable holder for a short exposed as a Property; setValue unboxes, so passing null throws
 * NullPointerException.
 */
package app.util;

@Deprecated @Marker public final class ShortValue implements Property<Short> {
	public short value;
	public ShortValue() {}
	public ShortValue(short value) { this.value = value; }

	@Override
	public Short getValue() { return value; }
	@Override
	public void setValue(Short value) { this.value = value; }

}
