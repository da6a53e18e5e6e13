package A.A.A.properties;

import app.binding.Lookup;
import app.util.ChangeListener;

import javax.annotation.Nonnull;

/**
 * A binding that writes a value to the context's {@link CreationProperties} so that we
 * can use it in further steps
 */
class ItemDataWriter<TItemType, TDataType>
    extends ItemBinding<TItemType, TDataType>
{
    /** The type of the item the binding binds to */
    private final Class<TItemType> itemType;

    /** The type of the data. */
    private final Class<TDataType> dataType;

    /** The key to set in {@link CreationProperties}
     * @see CreationProperties
     * @see CreationProperties#put2(Object, Object) 
     * */
    private final Object key;

    /**
     * A binding that writes the data it receives onto the creation properties.
     * 
     * @param bindType The group kind passed on to the binding
     * @param key The key to use when writing the data on the creation properties
     */
    public ItemDataWriter(Class<TItemType> itemType, Class<TDataType> dataType, @Nonnull ElementKind2 bindType, Object key)
    {
        this(itemType, dataType, bindType, key, null);
    }
    
    /**
     * A binding that writes the data it receives onto the creation properties.
     * 
     * @param bindType The group kind passed on to the binding
     * @param key The key to use when writing the data on the creation properties
     */
    public ItemDataWriter(Class<TItemType> itemType, Class<TDataType> dataType, @Nonnull ElementKind2 bindType, Object key, ChangeListener<NodeValueHolder> writer)
    {
        // No element type is passed to the base binding; the writer is only notified of node
        // values.
        super(itemType, dataType, writer, (Class) null);

        this.itemType = itemType;
        this.dataType = dataType;
        this.key = key;
        
        // Applied after super so the base binding's defaults do not replace the given group kind.
        this.setGroupKind(bindType);
    }
    
    @Override
    protected void applyValue(
        SerializationContext context, TItemType typedNodeValue, TDataType typedDataValue)
    {
        // The context has to hold CreationProperties; entries with the same key are replaced by
        // later writes, as with a map put.
        CreationProperties data = Lookup.lookup(CreationProperties.class, context);
        data.put2(key, typedDataValue);
    }

}
