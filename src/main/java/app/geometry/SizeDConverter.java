package app.geometry;

import app.properties.ConversionContext;
import A.A.A.properties.ConverterMarker;
import app.util.Errors;
import app.util.Marker;

import java.util.Locale;

import javax.annotation.Nonnull;

@Deprecated
@Marker
@ConverterMarker
public final class SizeDConverter extends KeyConstants<Bounds> {

    public SizeDConverter() { super(Bounds.class); }

    @Override
    protected double[] toDoubles(@Nonnull Bounds size) {
        return new double[]{size.x, size.y, size.width, size.height};
    }

    @Marker
    @Deprecated
    @Override public String format(@Nonnull Bounds value, Locale locale, ConversionContext context) {
        // Writes Bounds.EMPTY as the keyword "Empty"; all other values use the numeric format.
        String result = Bounds.isEqual(value, Bounds.EMPTY) ? "Empty"
                : super.format(value, locale, context);
        return result;
    }

    @Nonnull
    @Override
    Bounds parse(String text, Locale locale, ConversionContext context) {
        if ("Empty".equals(text)) {
            return Bounds.EMPTY;
        }
        if ("Infinite".equals(text)) {
            return Bounds.INFINITE;
        }
        return super.parse(text, locale, context);
    }

    @Nonnull
    @Override
    protected Bounds fromTokens(Double... args) {
        // Exactly four tokens are required: x, y, width and height.
        if (args.length != 4) { throw Errors.illegalArgument("Wrong number of tokens", "values"); }
        return new Bounds(args[0], args[1], args[2], args[3]);
    }

    @Override
    public boolean accepts(Object value, ConversionContext context) {
        return value instanceof Bounds;
    }
}
