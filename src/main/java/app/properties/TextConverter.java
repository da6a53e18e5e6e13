package app.properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import A.A.A.properties.ConversionContext;
import A.A.A.properties.ValueConverter2;

/**
 * Converts the text of a markup element to the value it stands for: the value that the context's
 * converter for strings reads from it, or else the text itself.
 */
public class TextConverter
{
    @Nullable
    public Object convert(@Nonnull String text, @Nullable ConversionContext context)
    {
        // Without a context, or without a converter for strings, the text comes back unchanged.
        ValueConverter2 converter = context != null ? context.converterForType(String.class) : null;
        // Text the converter declines is also returned unchanged.
        if (converter != null && converter.acceptsString(text, context))
        {
            return converter.deserialize(text, context);
        }
        return text;
    }
}
