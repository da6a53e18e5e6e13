package A.A.A.properties;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Graph;
import app.util.ListEnumerable;
import app.util.ListHolder;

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
        // The context serves both as the writer and as the context the serializers see.
        context.writeItem(type, context, value);
    }

    /**
     * Writes the value in a child context whose current object is the given target, so that the
     * serializers of the value see the target as the object that holds it.
     */
    static void serializeWith(Type type, @Nonnull ViewContext context, @Nullable Object value, @Nullable Object target)
        throws WriteException
    {
        // Only the context seen by the serializers changes. The write itself still goes through
        // the parent's writeItem.
        context.writeItem(type, new TargetContext(context, target), value);
    }

    /** A write context reads nothing. */
    static void deserialize(@Nonnull ViewContext context, Object target, Type type) throws WriteException
    {
        // This always throws, whatever the type or target.
        throw new WriteException("The write context cannot read a value of type " + type + " into " + target);
    }

    /**
     * A context that answers like its parent, with the target put in front of the parent's
     * objects being written.
     */
    private static final class TargetContext implements ViewContext
    {
        private final ViewContext parent;
        private final ListEnumerable<Object> objects;

        /**
         * The parent's objects are copied once, here, so later changes to the parent's list are
         * not seen. The target goes first, so lookupInContext finds it before any parent object.
         */
        TargetContext(ViewContext parent, Object target)
        {
            this.parent = parent;
            List<Object> items = new ArrayList<>();
            items.add(target);
            for (Object item : parent.getGraph())
            {
                items.add(item);
            }
            this.objects = new ListHolder<>(items);
        }

        @Override
        public <T> T lookup(Class<T> type)
        {
            return parent.lookup(type);
        }

        @Override
        public ListEnumerable<Object> getGraph()
        {
            return objects;
        }

        @Override
        public <T> T lookupInContext(Class<T> type)
        {
            // Searched first to last, so the target wins over parent objects of the same type. A
            // null target is never matched, because isInstance(null) is false.
            for (Object item : objects)
            {
                if (type.isInstance(item))
                {
                    return type.cast(item);
                }
            }
            return parent.lookupInContext(type);
        }

        @Override
        public GraphMLElementVisitor getSettings()
        {
            return parent.getSettings();
        }

        @Override
        public GraphMLWriterChain getSerializer()
        {
            return parent.getSerializer();
        }

        @Override
        public Graph getContext()
        {
            return parent.getContext();
        }

        @Override
        public <T> T lookupKey(TypedKey<T> key)
        {
            return parent.lookupKey(key);
        }

        @Override
        public void writeItem(Type type, ViewContext context, Object item) throws WriteException
        {
            // Passes the given context on, not this one, so a nested child context stays the one
            // the serializers see.
            parent.writeItem(type, context, item);
        }
    }
}
