/*
 * Resolves services and value converters for one conversion step, answering lookups from its
 * session first and then from a parent context. The parent is built at most once, from the
 * serializer factory stored in the session. Converter requests always go to that parent, and all
 * three lookup methods return null when there is none.
 */
package A.A.A.properties;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements a serialization stack scope.
 */
public class ConversionScope implements ConversionContext, ContextProvider
{

    /**
     * Initializes a new conversion scope instance.
     * @param session The current session.
     */
    public ConversionScope(@Nonnull ViewContext session)
    {
        this.session=session;
    }

    @Nullable
    private Object value;

    /**
     * The current scope value, if any.
     */
    @Override
    @Nullable
    public final Object getValue()
    {
        return value;
    }

    public final void setValue(@Nullable Object value)
    {
        this.value = value;
    }

    @Nonnull
    private final ViewContext session;
    private ConversionContext parent;
    /**
     * Set after the first attempt to create the parent, so a missing factory is not looked up
     * again and parent stays null from then on.
     */
    private boolean parentResolved;

    @Override
    @Nullable
    public Object lookup(@Nonnull Class c)
    {
        if (c == ViewContext.class)
            return this.session;

        if (c == NamespaceManager.class)
        {
            // The namespace mapper comes from the session's serializer, not from the session's own
            // lookup.
            return this.session.getSerializer().getNamespaceMapper();
        }

        Object result = this.session.lookup(c);
        if (result!=null)
        {
            return result;
        }
        // A session result wins over the parent; resolveParent creates the parent on first need.
        return resolveParent()!=null?resolveParent().lookup(c):null;
    }

    @Override
    public ValueConverter2 converterForType(Type key)
    {
        return resolveParent()!=null?resolveParent().converterForType(key):null;
    }

    // Lazily creates the parent context from the session's factory.
    private ConversionContext resolveParent()
    {
        if (!parentResolved)
        {

            SerializerFactory factory = this.session.lookupKey(WriterProperties.defaultValueSerializerFactory);
            if(factory!=null){
                parent = factory.create();

            }
            parentResolved=true;

        }
        return parent;
    }


    @Override
    public ValueConverter2 converterForProperty(PropertyInfo property)
    {
        return resolveParent()!=null?resolveParent().converterForProperty(property):null;
    }


}
