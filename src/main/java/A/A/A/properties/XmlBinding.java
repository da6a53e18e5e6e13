package A.A.A.properties;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.util.Attributes;
import app.util.Stream2;

/**
 * Adds serialization/deserialization support for a XmlBinding value of type TData.
 */
public abstract class XmlBinding<TKey,TData>  implements ElementWriter
{
    /**
     * Initializes a new xml property.
     * @param keyType The type of the key.
     */
    protected XmlBinding(Class<TKey> keyType)
    {
        // Bindings created without a priority use ExecutionPriority.DEFAULT.
        this(keyType, ExecutionPriority.DEFAULT);
    }

    protected XmlBinding(Class<TKey> keyType,@Nonnull ExecutionPriority policy)
    {
        this.keyType=keyType;
        this.policy=policy;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    private final Class<TKey> keyType;

    private TData value;

    @Nullable
    public final TData getValue()
    {
        return value;
    }

    public final void setValue(@Nullable TData value)
    {
        this.value = value;
        // Any assignment, including null, marks the binding dirty so that flush writes it.
        this.setDirty(true);
    }

    /**
     * Only setValue changes this flag, and only to true. flush does not clear it, so every flush
     * after the first setValue writes again.
     */
    private boolean dirty;

    /**
     * Gets a value that indicates whether flush() will write the value of the XmlBinding.
     */
    public final boolean isDirty()
    {
        return dirty;
    }

    private final void setDirty(boolean value)
    {
        dirty = value;
    }

    /**
     * This initializer runs before the constructor body, which then overwrites it with the given
     * priority.
     */
    private ExecutionPriority policy =ExecutionPriority.DEFAULT;
    private boolean enabled=true;

    /**
     * @see ElementWriter#getPriority()
     */
    @Override
    public final @Nonnull ExecutionPriority getPriority()
    {
        return policy;
    }

    public final void setPolicy(@Nonnull ExecutionPriority value)
    {
        policy = value;
    }


    /**
     * Parses the value from the given node and writes it for the key.
     */
    @Override
    public void writeNode(@Nonnull SerializationContext context, @Nonnull Node node) throws IOException {
        TKey key = null;
        // May be null when the context has no instance of the key type. write takes a nullable
        // key.
        key = context.findInstance(this.keyType);
        // Writes the parsed value directly. The stored value and dirty flag are left untouched,
        // and isEnabled is not checked here.
        this.write(context, key, parse(context,node));
    }

    /**
     *  Reads the default value of the binding from the given element, if enabled.
     * @param context The conversion context.
     * @param element The Xml element that contains the value.
     */
    public void readDefault(@Nonnull SerializationContext context, @Nonnull Element element) throws IOException {
        if (this.isEnabled())
        {

            // Only the first child named default in the GraphML namespace is used. Later matches
            // are ignored.
            Element defaultValue = Stream2.firstOrNull(DomHelper.findChildElements((Node) element,QualifiedName.of("default",DocumentReader.GRAPHML_NAMESPACE)));
            // Without a default child, the value stays as it was and the binding is not marked
            // dirty.
            if (defaultValue !=null )
            {
                this.setValue(parse(context, defaultValue));
            }
        }
    }

    /**
     * Reads the value from the given XML node.
     * @param context The conversion context.
     * @param element The root element that contains the Xml representation of the value.
     * @return The value that was read from the given XML element.
     */
    @Nullable
    @Attributes(required = true, nullable = false)
    protected abstract TData parse(@Nonnull SerializationContext context, @Nonnull Node element) throws IOException;

    /**
     * Writes the given value for the specified key.
     * @param context The conversion context.
     * @param key The key.
     * @param value The value that should be written.
     */
    @Attributes(required = true, nullable = false)
    protected abstract void write(@Nonnull SerializationContext context, @Nullable TKey key, @Nullable TData value);


    /**
     * Writes the pending value if it has been set.
     */
    @Override
    public void flush(@Nonnull SerializationContext context)
    {
        if (isDirty())
        {
            write(context, context.findInstance(keyType),getValue());
        }
    }


}
