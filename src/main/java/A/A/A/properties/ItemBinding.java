package A.A.A.properties;

import app.util.ChangeListener;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;

/**
 * Reads the data of a key for items of one type: the given reader, or else the reader's element
 * handlers, turn the XML of the data into a value, which {@link #applyValue} hands on with the item.
 */
abstract class ItemBinding<TItemType, TDataType> extends XmlBinding<TItemType, TDataType>
{
    private final Class<TDataType> dataType;

    /** Asked first for the value of the data; may be null. */
    @Nullable
    private final ChangeListener<NodeValueHolder> reader;

    /** The type the reader's value holder enforces; null for none. */
    @Nullable
    private final Class valueType;

    /** The scope of the key whose data this binding reads. */
    private ElementKind2 groupKind = ElementKind2.ALL;

    protected ItemBinding(Class<TItemType> itemType, Class<TDataType> dataType,
        @Nullable ChangeListener<NodeValueHolder> reader, @Nullable Class valueType)
    {
        super(itemType);
        this.dataType = dataType;
        this.reader = reader;
        this.valueType = valueType;
    }

    public final void setGroupKind(@Nonnull ElementKind2 groupKind)
    {
        this.groupKind = groupKind;
    }

    @Override
    protected TDataType parse(@Nonnull SerializationContext context, @Nonnull Node element) throws IOException
    {
        // The reader comes first; if it sets no value, the element is parsed as the data type
        // instead.
        if (reader != null)
        {
            NodeValueHolder holder = new NodeValueHolder(context, element, valueType);
            reader.onChanged(this, holder);
            if (holder.isValueSet())
            {
                // The cast is unchecked; only the holder's valueType, if any, limits what the
                // reader may set.
                return (TDataType) holder.getValue();
            }
        }
        return context.parseNode(dataType, element);
    }

    /** The item is null while the data is read before its item exists. */
    @Override
    protected void write(@Nonnull SerializationContext context, @Nullable TItemType item, @Nullable TDataType value)
    {
        // Item and value are passed on unchanged, nulls included.
        applyValue(context, item, value);
    }

    protected abstract void applyValue(SerializationContext context, TItemType item, TDataType value);
}
