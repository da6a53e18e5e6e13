/*
 * Converts Insets to text and back using ArrayConverter's number-list format. It writes a short
 * single-number form when all four sides match, and it maps the literal "Empty" to Insets.EMPTY.
 */
package app.geometry;

import A.A.A.properties.ConversionContext;
import A.A.A.properties.ConverterMarker;
import app.util.Errors;
import app.util.Marker;

import java.util.Locale;

import javax.annotation.Nonnull;

@Deprecated
@Marker
@ConverterMarker
public final class BoundsConverter extends ArrayConverter<Insets>
{
	public BoundsConverter()
	{
        super(Insets.class);
	}

    @Override
    protected double[] toArray(@Nonnull Insets bounds)
    {
		// Equal sides collapse to one element: sides 2,2,2,2 serialize as the single value 2,
		// which fromArray's one-token branch turns back into uniform Insets.
		if (bounds.bottom == bounds.top && bounds.bottom == bounds.left && bounds.bottom == bounds.right)
		{
            return new double[] { bounds.bottom };
		} else
		{
			// Writes left, top, right, bottom, the same order in which fromArray passes tokens to
			// Insets.create.
			return new double[] { bounds.left, bounds.top, bounds.right, bounds.bottom };
		}
	}
    @Override
    @Nonnull
    @Marker @Deprecated
    public Insets parseValue(String s, Locale locale, ConversionContext serializationContext)
    {
        if ("Empty".equals(s))
        {
            return Insets.EMPTY;
        }
        return super.parseValue(s, locale, serializationContext);
    }

    @Override
    @Nonnull
    protected Insets fromArray(Double... tokens)
    {
		if (tokens.length == 1) {
			return new Insets(tokens[0]);
		} else
			if (tokens.length == 4) {
				return Insets.create(tokens[0], tokens[1], tokens[2], tokens[3]);
			}
        else {
			// Any count other than one or four, such as two, three or zero values, is rejected
			// rather than guessed.
			throw Errors.invalidArgument("Wrong number of tokens", "values");
		}
	}
	@Override
	public boolean accepts(final Object value, final ConversionContext serializationContext) {
		return value instanceof Insets;
	}
}
