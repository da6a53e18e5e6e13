package A.A.A.properties;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared behaviour of the default methods of {@link ViewContext}.
 */
final class ViewContextSupport
{
    private ViewContextSupport()
    {
    }

    /** Writes the value with the context's serializers. */
    static void serialize(Type type, @Nonnull ViewContext context, @Nullable Object value) throws WriteException
    {
        context.writeItem(type, context, value);
    }

    /**
     * Writes the value in a child context whose current object is the given target, so that the
     * serializers of the value see the target as the object that holds it.
     */
    static void serializeWith(Type type, @Nonnull ViewContext context, @Nullable Object value, @Nullable Object target)
        throws WriteException
    {
        GraphMLWriterBase child = new GraphMLWriterBase(context, target);
        context.writeItem(type, child, value);
    }

    /** A write context reads nothing. */
    static void deserialize(@Nonnull ViewContext context, Object target, Type type) throws WriteException
    {
        throw new WriteException("The write context cannot read a value of type " + type + " into " + target);
    }
}
