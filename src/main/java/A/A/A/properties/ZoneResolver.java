package A.A.A.properties;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.ClassNames;
import app.util.Combiner;
import app.util.EnumParser;
import app.view.Colour;
import app.view.NumberSeries;

/**
 * Creates the default conversion context: the converters of the value types that GraphML writes as
 * text (numbers, booleans, characters, strings, enums, flag sets, colors, paints, named pens, named dash series, durations, fonts, transforms, text attributes
 * and arrays of these), and the type converters configured by {@link app.properties.Binding}.
 */
final class ZoneResolver
{
    private ZoneResolver()
    {
    }

    /**
     * @return A context that answers {@link BeanIntrospector} with the given introspector and
     * provides the default converters.
     */
    @Nonnull
    static ConversionContext createContext(@Nonnull final BeanIntrospector introspector)
    {
        return new ConversionContext()
        {
            @Nullable
            @Override
            public Object lookup(@Nonnull Class clazz)
            {
                // Only BeanIntrospector is answered. Every other class gives null.
                return clazz == BeanIntrospector.class ? introspector : null;
            }

            @Override
            public ValueConverter2 converterForType(Type type)
            {
                // Generic types are reduced to their raw class, so List<String> is looked up as
                // List.
                return defaultConverter(ClassNames.rawClass(type), introspector);
            }

            @Override
            public ValueConverter2 converterForProperty(PropertyInfo property)
            {
                return property.getConverter();
            }
        };
    }

    /**
     * @return The converter configured by the {@link app.properties.Binding} of the class, or else
     * the default converter for its values, or {@code null} for a class without one.
     */
    @Nullable
    static ValueConverter2 defaultConverter(@Nonnull Class c, @Nonnull BeanIntrospector introspector)
    {
        // A converter configured for the class overrides every built-in one below.
        ValueConverter2 configured = introspector.getTypeInfo(c).getConverter();
        if (configured != null)
        {
            return configured;
        }
        // Order matters: an enum that also implements Combiner gets the enum converter, not the
        // flags converter.
        if (c.isEnum())
        {
            return new EnumConverter(c);
        }
        if (Combiner.class.isAssignableFrom(c))
        {
            return new FlagsConverter(c);
        }
        if (c.isArray())
        {
            return new ArraySerializer(c.getComponentType());
        }
        // This and the following checks need the exact class, so subclasses fall through. A Color
        // subclass, for example, gets no ColorConverter.
        if (c == Color.class)
        {
            return new ColorConverter();
        }
        if (c == Paint.class)
        {
            return new CompositeValueConverter();
        }
        if (c == Colour.class)
        {
            return new PenConverter();
        }
        if (c == NumberSeries.class)
        {
            return new NameRegistry<>(NumberSeries.class, NumberSeries.class);
        }
        if (c == Duration.class)
        {
            return new DurationConverter();
        }
        if (c == Font.class)
        {
            return new FontConverter();
        }
        if (c == AffineTransform.class)
        {
            return new AffineTransformConverter();
        }
        if (c == TextAttribute.class)
        {
            return new TextAttributeConverter();
        }
        // Number covers every subclass, including ones that are not boxed primitives.
        if (c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c)
            || c == Boolean.class || c == Character.class)
        {
            return new ScalarValueConverter(c, introspector);
        }
        // There is no converter, and callers get null.
        return null;
    }

    /**
     * Converts the constants of an enum to and from their names; reading ignores case.
     */
    private static final class EnumConverter extends ValueConverter2
    {
        private final Class enumType;

        EnumConverter(Class enumType)
        {
            this.enumType = enumType;
        }

        @Override
        public boolean accepts(Object o, ConversionContext context)
        {
            return enumType.isInstance(o);
        }

        @Override
        public String serialize(Object o, ConversionContext context)
        {
            return ((Enum) o).name();
        }

        @Override
        public boolean acceptsString(String s, ConversionContext context)
        {
            // Any parse failure, including a null string, counts as not accepted.
            return deserializeOrNull(s) != null;
        }

        @Override
        public Object deserialize(String s, ConversionContext context)
        {
            Object value = deserializeOrNull(s);
            if (value == null)
            {
                throw new IllegalArgumentException("No constant " + s + " in " + enumType.getName());
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        private Object deserializeOrNull(String s)
        {
            try
            {
                // The text is trimmed, and the last argument makes the match ignore case.
                return EnumParser.parseEnum(enumType, s.trim(), true);
            }
            catch (Exception e)
            {
                // Every failure becomes null, so deserialize can report one uniform error.
                return null;
            }
        }
    }

    /**
     * Converts a flag set ({@link Combiner}) to and from the names of its flags, separated by
     * commas, or its number; reading goes through the type's fromName or fromOrdinal.
     */
    private static final class FlagsConverter extends ValueConverter2
    {
        private final Class flagsType;

        FlagsConverter(Class flagsType)
        {
            this.flagsType = flagsType;
        }

        @Override
        public boolean accepts(Object o, ConversionContext context)
        {
            return flagsType.isInstance(o);
        }

        @Override
        public String serialize(Object o, ConversionContext context)
        {
            // The text form is toString, and reading must be able to parse it back.
            return o.toString();
        }

        @Override
        public boolean acceptsString(String s, ConversionContext context)
        {
            try
            {
                // A null result is not accepted either.
                return deserialize(s, context) != null;
            }
            catch (IllegalArgumentException e)
            {
                return false;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object deserialize(String s, ConversionContext context)
        {
            try
            {
                // Tries the type's own parsing first. Any failure falls back to the field names
                // below.
                return EnumParser.parseFlags(flagsType, s);
            }
            catch (Exception e)
            {
                // A type without fromName: the names of its constants.
                Combiner flags = null;
                try
                {
                    // Names are split at commas with optional following spaces, so "A, B" combines
                    // the constants A and B. Each must be a public field.
                    for (String name : s.split(",\\s*"))
                    {
                        // flags starts as null, so the first constant is combined with null.
                        flags = Combiner.combine(flags, (Combiner) flagsType.getField(name.trim()).get(null));
                    }
                    return flags;
                }
                catch (ReflectiveOperationException | ClassCastException noConstant)
                {
                    // The cause is the first failure from parseFlags, not the reflection error.
                    throw new IllegalArgumentException("No flags " + s + " in " + flagsType.getName(), e);
                }
            }
        }
    }

    /**
     * Converts the shared pens of {@link Colour} (its static presets, one plain pen for each named
     * color) to and from the name of their color; other pens have no text form.
     */
    private static final class PenConverter extends ValueConverter2
    {
        private final ColorConverter colors = new ColorConverter();

        private static Colour preset(Object paint, Object pen)
        {
            // Every lookup invokes each public static no-argument method returning Colour, so the
            // cost grows with the number of presets.
            for (Method m : Colour.class.getMethods())
            {
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0 && m.getReturnType() == Colour.class)
                {
                    try
                    {
                        Colour preset = (Colour) m.invoke(null);
                        // With a pen, only the same instance matches. With a paint and no pen, the
                        // first preset whose paint is equal matches.
                        if (preset == pen || pen == null && preset.getPaint().equals(paint))
                        {
                            return preset;
                        }
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return null;
        }

        @Override
        public boolean accepts(Object o, ConversionContext context)
        {
            // Only the preset instances themselves are accepted. An equal pen built elsewhere is
            // rejected.
            return o instanceof Colour && preset(null, o) != null;
        }

        @Override
        public String serialize(Object o, ConversionContext context)
        {
            // Written as the text of its paint. Reading gives the first preset with an equal
            // paint, so presets sharing a paint read back as one of them.
            return colors.serialize(((Colour) o).getPaint(), context);
        }

        @Override
        public boolean acceptsString(String s, ConversionContext context)
        {
            return colors.acceptsString(s, context) && preset(colors.deserialize(s, context), null) != null;
        }

        @Override
        public Object deserialize(String s, ConversionContext context)
        {
            Colour pen = preset(colors.deserialize(s, context), null);
            if (pen == null)
            {
                throw new IllegalArgumentException("No pen " + s);
            }
            return pen;
        }
    }

    /**
     * Converts a duration to and from its ISO-8601 text; "Zero" reads as the empty duration.
     */
    private static final class DurationConverter extends ValueConverter2
    {
        @Override
        public boolean accepts(Object o, ConversionContext context)
        {
            return o instanceof Duration;
        }

        @Override
        public String serialize(Object o, ConversionContext context)
        {
            return o.toString();
        }

        @Override
        public boolean acceptsString(String s, ConversionContext context)
        {
            try
            {
                // Any runtime failure counts as not accepted, whether a DateTimeParseException or
                // the NullPointerException from a null string.
                return deserialize(s, context) != null;
            }
            catch (RuntimeException e)
            {
                return false;
            }
        }

        @Override
        public Object deserialize(String s, ConversionContext context)
        {
            // "Zero" in any case, with surrounding spaces, reads as ZERO. Other text must be
            // ISO-8601, for example "PT1.5S" is one and a half seconds. serialize writes ZERO as
            // "PT0S", which reads back through parse.
            return "Zero".equalsIgnoreCase(s.trim()) ? Duration.ZERO : Duration.parse(s.trim());
        }
    }
}
