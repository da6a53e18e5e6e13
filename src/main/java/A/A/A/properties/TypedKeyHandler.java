package A.A.A.properties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.Node2;

/**
 * Base of the writers of one kind of GraphML data for items of one type: declares the
 * {@code key} (its scope, name, type and default) and writes the value of the current item,
 * leaving out items whose value is the default.
 *
 * @param <TKey> The type of the items that carry the data
 * @param <TData> The type of the data
 */
public abstract class TypedKeyHandler<TKey, TData> implements LabelContext
{
    /**
     * Used with context.lookup to find the current item whose value is read and compared with the
     * default.
     */
    private final Class<TKey> keyType;
    private final ElementKind2 scope;
    private final String name;
    private final DataType type;
    private String typeUri;
    /**
     * Starts true, so a new handler declares a default even while defaultValue is still null.
     */
    private boolean defaultExists = true;
    private TData defaultValue;
    private Priority priority = Priority.DEFAULT;

    protected TypedKeyHandler(@Nonnull Class<TKey> keyType, @Nonnull Class<TData> dataType, @Nullable String name)
    {
        // Scope and GraphML type come from the classes. For example, a Node2 type with Integer
        // data gives for="node" and attr.type="int".
        this(keyType, kindOf(keyType), name, dataTypeOf(dataType));
    }

    protected TypedKeyHandler(@Nonnull Class<TKey> keyType, @Nonnull ElementKind2 scope, @Nullable String name, @Nonnull DataType type)
    {
        this.keyType = keyType;
        this.scope = scope;
        this.name = name;
        this.type = type;
    }

    /** @return The key scope of items of the given type. */
    @Nonnull
    static ElementKind2 kindOf(@Nonnull Class<?> keyType)
    {
        // The first match wins, so a type that extends several item interfaces gets the earliest
        // scope in this order. A type matching none gets ALL.
        if (Node2.class.isAssignableFrom(keyType))
        {
            return ElementKind2.NODE;
        }
        if (Component2.class.isAssignableFrom(keyType))
        {
            return ElementKind2.EDGE;
        }
        if (Endpoint2.class.isAssignableFrom(keyType))
        {
            return ElementKind2.PORT;
        }
        if (Graph.class.isAssignableFrom(keyType))
        {
            return ElementKind2.GRAPH;
        }
        return ElementKind2.ALL;
    }

    /** @return The GraphML type of data of the given class; COMPLEX for anything but the simple types. */
    @Nonnull
    static DataType dataTypeOf(@Nonnull Class<?> dataType)
    {
        // Primitive and boxed classes map alike. Any other class, such as an enum or a collection,
        // becomes COMPLEX.
        if (dataType == int.class || dataType == Integer.class)
        {
            return DataType.INT;
        }
        if (dataType == long.class || dataType == Long.class)
        {
            return DataType.LONG;
        }
        if (dataType == float.class || dataType == Float.class)
        {
            return DataType.FLOAT;
        }
        if (dataType == double.class || dataType == Double.class)
        {
            return DataType.DOUBLE;
        }
        if (dataType == boolean.class || dataType == Boolean.class)
        {
            return DataType.BOOLEAN;
        }
        return dataType == String.class ? DataType.STRING : DataType.COMPLEX;
    }

    /** Sets the URI that identifies the kind of data, written as the key's {@code attr.uri}. */
    public final void setTypeUri(@Nullable String typeUri)
    {
        this.typeUri = typeUri;
    }

    /** Sets whether the key declares a default value; without one, every value is written. */
    public final void setDefaultExists(boolean defaultExists)
    {
        this.defaultExists = defaultExists;
    }

    public final void setDefaultValue(@Nullable TData defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    @Nullable
    public final TData getDefaultValue()
    {
        return defaultValue;
    }

    /** Sets whether the data is written before or after the content of its item. */
    public final void setPriority(@Nonnull Priority priority)
    {
        this.priority = priority;
    }

    @Nonnull
    @Override
    public Priority getPriority()
    {
        return priority;
    }

    @Nonnull
    @Override
    public Iterable<OwnedName> getKeyAttributes()
    {
        List<OwnedName> attributes = new ArrayList<>();
        // The ROOT locale keeps the lower-casing independent of the default locale, so NODE is
        // always written as "node".
        attributes.add(new OwnedName(QualifiedName.of("for"), scope.name().toLowerCase(Locale.ROOT)));
        if (name != null)
        {
            attributes.add(new OwnedName(QualifiedName.of("attr.name"), name));
        }
        // COMPLEX data declares no attr.type.
        if (type != DataType.COMPLEX)
        {
            attributes.add(new OwnedName(QualifiedName.of("attr.type"), type.name().toLowerCase(Locale.ROOT)));
        }
        if (typeUri != null)
        {
            attributes.add(new OwnedName(QualifiedName.of("attr.uri"), typeUri));
        }
        return attributes;
    }

    @Nonnull
    @Override
    public Iterable<OwnedName> getDataAttributes()
    {
        return Collections.emptyList();
    }

    /** Writes the default value as the key's {@code default} element, if the key has one. */
    @Override
    public void writeKeyDefinition(@Nonnull ViewContext context) throws IOException
    {
        // A null default is still written, through writeValueContent.
        if (defaultExists)
        {
            context.getSerializer().writeStartElement("default", "http://graphml.graphdrawing.org/xmlns");
            writeValueContent(context, defaultValue);
            context.getSerializer().endElement();
        }
    }

    @Override
    public boolean isDefaultValue(@Nonnull ViewContext context)
    {
        // Without a default this is always false, so every value is written. Objects.equals counts
        // two nulls as equal, so a null value matches a null default.
        return defaultExists && Objects.equals(getValue(context, context.lookup(keyType)), defaultValue);
    }

    @Override
    public void writeValue(@Nonnull ViewContext context) throws IOException
    {
        // Reads the current item afresh on each call.
        writeValueContent(context, getValue(context, context.lookup(keyType)));
    }

    /** @return The data of the given item. */
    protected abstract TData getValue(ViewContext context, TKey key);

    /** Writes the data as the content of the current element. */
    protected abstract void writeValueContent(ViewContext context, TData value) throws IOException;
}
