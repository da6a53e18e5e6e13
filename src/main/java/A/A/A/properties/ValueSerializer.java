package A.A.A.properties;

/**
 * A converter between values and names: a value is written as its name and a name read as its
 * value.
 */
public abstract class ValueSerializer extends ValueConverter2
{
    /** @return True if the value has a name. */
    public abstract boolean containsValue(Object value, ConversionContext context);

    /** @return The name of the value. */
    public abstract String getName(Object value, ConversionContext context);

    /** @return The value with the given name. */
    public abstract Object lookup(String name, ConversionContext context);

    /** @return True if a value has the given name. */
    public abstract boolean containsName(String name, ConversionContext context);

    /**
     * accepts and serialize answer through the value side of the name table.
     */
    @Override
    public boolean accepts(Object o, ConversionContext context)
    {
        return containsValue(o, context);
    }

    @Override
    public String serialize(Object o, ConversionContext context)
    {
        return getName(o, context);
    }

    /**
     * deserialize and acceptsString answer through the name side. They agree only if every name
     * maps back to its value.
     */
    @Override
    public Object deserialize(String s, ConversionContext context)
    {
        return lookup(s, context);
    }

    @Override
    public boolean acceptsString(String s, ConversionContext context)
    {
        return containsName(s, context);
    }
}
