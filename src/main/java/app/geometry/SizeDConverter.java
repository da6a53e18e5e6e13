/*
 * Converts Bounds values to and from the four-number array form of ArrayConverter, in the order
 * minX, minY, width, height. The keywords Empty and Infinite stand for the two shared Bounds
 * constants, and any other text goes through the base class parsing.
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
public final class SizeDConverter extends ArrayConverter<Bounds> {

    public SizeDConverter() { super(Bounds.class); }

    @Override
    protected double[] toArray(@Nonnull Bounds size) {
        return new double[]{size.minX, size.minY, size.width, size.height};
    }

    @Marker
    @Deprecated
    @Override public String formatValue(@Nonnull Bounds value, Locale locale, ConversionContext context) {
        // Only EMPTY gets a keyword; INFINITE is written as four numbers, although parseValue
        // still reads the word Infinite.
        String result = Bounds.isSame(value, Bounds.EMPTY) ? "Empty"
                : super.formatValue(value, locale, context);
        return result;
    }

    @Nonnull
    @Override
    Bounds parseValue(String text, Locale locale, ConversionContext context) {
        // Keyword matching is exact and case-sensitive, so "empty" falls through to numeric
        // parsing.
        if ("Empty".equals(text)) {
            return Bounds.EMPTY;
        }
        if ("Infinite".equals(text)) {
            return Bounds.INFINITE;
        }
        return super.parseValue(text, locale, context);
    }

    @Nonnull
    @Override
    protected Bounds fromArray(Double... args) {
        // Exactly four numbers are needed, in the same order toArray writes them.
        if (args.length != 4) { throw Errors.invalidArgument("Wrong number of tokens", "values"); }
        return new Bounds(args[0], args[1], args[2], args[3]);
    }

    @Override
    public boolean accepts(Object value, ConversionContext context) {
        return value instanceof Bounds;
    }
}
