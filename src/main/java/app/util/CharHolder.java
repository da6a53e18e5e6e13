/*
 * Holds a single mutable char and exposes it through Property as a boxed Character, so callers can
 * read and replace it.
 */
package app.util;

@Marker
@Deprecated
public final class CharHolder implements Property<java.lang.Character>
{
	@Override
	public java.lang.Character getValue()
	{
		return this.value;
	}

	@Override
	public void setValue(java.lang.Character value)
	{
		this.value = value;
	}

	public char value;

	public CharHolder()
	{
		super();
	}

	public CharHolder(char value)
	{
		super();

		this.value = value;
	}
}
