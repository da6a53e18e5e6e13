/*
 * Holds one double in a public field and exposes it through Property with boxing.
 */
package app.util;

@Marker @Deprecated
public final class MutableDouble implements Property<Double>
{
	public MutableDouble()
	{
	}

	public MutableDouble(double value)
	{
		this.value = value;
	}

	public double value;

	@Override
	public Double getValue()
	{
		return this.value;
	}

	@Override
	public void setValue(Double value)
	{
		this.value = value;
	}
}
