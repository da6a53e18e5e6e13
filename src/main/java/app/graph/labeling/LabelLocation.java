/*
 * Defines five named placement constants with the flag values 1, 2, 4, 8 and 16, and maps ints and
 * names back to them. It also holds a static initialized flag that LabelLayoutSpec and
 * ParameterListModel read in their convert methods, so setting it changes their results for every
 * caller at once.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import A.A.A.properties.ConverterMarker;
import app.util.Combiner;

@Deprecated
@Binding(name = "SliderParameterLocation")
@Marker
@ConverterMarker
@Attributes(nullable = false, required = true, deprecated = false)
public final class LabelLocation extends Combiner<LabelLocation>
{
	@Binding(name = "Left")
	@Attributes(nullable = false, required = true)
	public static final LabelLocation LEFT = new LabelLocation(1, "LEFT");
	@Binding(name = "Right")
	@Attributes(nullable = false, required = true)
	public static final LabelLocation RIGHT = new LabelLocation(2, "RIGHT");
	@Binding(name = "FromSource")
	@Attributes(nullable = false, required = true)
	public static final LabelLocation FROM_SOURCE = new LabelLocation(4, "FROM_SOURCE");
	@Binding(name = "FromTarget")
	@Attributes(nullable = false, required = true)
	public static final LabelLocation FROM_TARGET = new LabelLocation(8, "FROM_TARGET");
	@Binding(name = "Center")
	@Attributes(nullable = false, required = true)
	public static final LabelLocation CENTER;
	/**
	 * Lists the five constants in declaration order; fromName searches them in this order, and
	 * getValues returns this same array.
	 */
	private static final LabelLocation[] VALUES;

	private static boolean initialized;

	static {
		setInitialized(false);
		// CENTER is created in the static block, so VALUES must be built after it; built earlier,
		// its last slot would be null.
		CENTER = new LabelLocation(16, "CENTER");
		VALUES = new LabelLocation[]{LEFT, RIGHT, FROM_SOURCE, FROM_TARGET, CENTER};
	}

	@Override
	protected final LabelLocation[] getValues()
	{
		return VALUES;
	}

	private LabelLocation(int value, String name)
	{
		super(value, name);
	}

	@Override
	protected final LabelLocation byValue(int value)
	{
		return fromValue(value);
	}

	/**
	 * Returns the corresponding instance.
	 */
	public static final LabelLocation fromValue(int v)
	{
		final LabelLocation inst;
		switch (v) {
			case 1:
				inst = LEFT;
				break;
			case 2:
				inst = RIGHT;
				break;
			case 4:
				inst = FROM_SOURCE;
				break;
			case 8:
				inst = FROM_TARGET;
				break;
			case 16:
				inst = CENTER;
				break;
			default:
				// Any other value, such as 3, yields a new instance with a null name on each call,
				// so two lookups of the same unknown value do not return the same object.
				inst = new LabelLocation(v, null);
				break;
		}
		return inst;
	}

	/**
	 * Returns the corresponding instance.
	 */
	public static final LabelLocation fromName(String v)
	{
		final LabelLocation[] values = VALUES;
		boolean initializedFlag = isInitialized();
		for (int i = 0; i < values.length; ++i) {
			LabelLocation location = values[i];
			// Compares with each constant's toString() and ignores case. With the initialized flag
			// set only the first constant, LEFT, is compared, and null is returned when nothing
			// matches.
			if (location.toString().compareToIgnoreCase(v) == 0) {
				return location;
			}
			if (initializedFlag) {
				break;
			}
		}
		return null;
	}

	/**
	 * Sets the initialized flag.
	 */
	public static void setInitialized(boolean value)
	{
		initialized = value;
	}

	/**
	 * Returns the initialized flag.
	 */
	public static boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Returns true if the initialized flag is not set.
	 */
	public static boolean isNotInitialized()
	{
		if (!isInitialized()) {
			return true;
		}
		return false;
	}
}
