/*
 * Converts values of one type to text and back through an array of doubles, which a shared element
 * codec joins into a string and splits apart again. serialize checks the runtime type, then
 * formatValue calls the subclass's toArray. deserialize rejects null, then parseValue decodes
 * Double elements and passes them to fromArray. Both paths pass the US locale, but formatValue and
 * parseValue never hand it to the codec.
 */
package app.geometry;

import A.A.A.properties.ArraySerializer;
import A.A.A.properties.ConversionContext;
import A.A.A.properties.ValueConverter2;
import app.util.Errors;
import app.util.Locales;
import app.util.Marker;

import java.util.Locale;

import javax.annotation.Nonnull;

abstract class ArrayConverter<T> extends ValueConverter2
{
    private final Class<T> valueType;
    /**
     * Being static, this one codec is used by every converter instance and every subclass.
     */
    @Nonnull private static final DoubleCodec codec = new DoubleCodec();

    public ArrayConverter(Class<T> clazz)
    {
        this.valueType = clazz;
    }

    @Override
    public boolean accepts(Object value, ConversionContext serializationContext)
    {
        return valueType.isInstance(value);
    }

    @Override
    public boolean acceptsString(String value, ConversionContext serializationContext)
    {
        // Every string passes this check, so malformed text only fails later, when Double.valueOf
        // throws during deserialization.
        return true;
    }

    @Deprecated @Marker
    public String formatValue(@Nonnull T value, @Nonnull Locale locale, @Nonnull ConversionContext converter)
    {
		return codec.serialize(this.toArray(value), converter);
	}
    T parseValue(@Nonnull String value, @Nonnull Locale locale, @Nonnull ConversionContext converter)
    {
        // The decoded elements are cast to Double[] before going to the varargs fromArray, so
        // subclasses receive boxed values.
        return fromArray((Double[]) codec.deserialize(value, converter));
    }
    @Override
    public String serialize(Object value, ConversionContext serializationContext)
    {
        if (valueType.isInstance(value))
        {
            // The unchecked cast to T is covered by the isInstance test just above.
            return formatValue((T)value, Locales.getUsLocale(), serializationContext);
        } else { throw Errors.invalidArgument("parameter was not of type T", "value"); }
    }

    @Nonnull
    protected abstract double[] toArray(T v3);
    @Override
    public Object deserialize(String value, ConversionContext serializationContext)
    {
        if (value != null)
        {
            return parseValue(value, app.util.Locales.getUsLocale(), serializationContext);
        } else {
            throw Errors.nullNamed("value");
        }
    }

    protected abstract T fromArray(@Nonnull Double... tokens);

    private static class DoubleCodec extends ArraySerializer<Double>
    {
        public DoubleCodec()
		{
            super(Double.class);
		}
        @Override
        protected String serializeElement(Double element, ConversionContext serializationContext)
        {
            // Double.toString gives text that Double.valueOf reads back to the same value, so a
            // round trip keeps each number exact.
            return element.toString();
        }

        @Override protected Double deserializeElement(String value, ConversionContext serializationContext)
        {
            return Double.valueOf(value);
        }

    }
}
