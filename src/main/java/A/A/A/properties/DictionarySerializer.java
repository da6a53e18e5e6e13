/*
 * Writes one keyed data value per element by reading it from a replaceable key-to-value mapping
 * and serializing it as the data class. Both constructors start the mapping as a constant that
 * gives the data class's default value for every key, and they register that same value as the
 * handler default. Optional key metadata is written inside the key definition, ahead of the base
 * definition. An optional change listener receives each value, along with the current class,
 * before the value is written.
 */
package A.A.A.properties;

import app.properties.DefaultValue;
import app.binding.KeyValueAccess;
import app.binding.TypePair;
import app.util.ChangeListener;
import app.util.DefaultValues;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DictionarySerializer<TKey, TData> extends TypedKeyHandler<TKey, TData>
{
    private final Class<TKey> keyClass;
    private final Class<TData> dataClass;
    private KeyValueAccess<TKey, TData> mapping;
    /**
     * Type reported to the callback with each value; it starts as the data class and can be
     * changed independently of dataClass, which still drives serialization.
     */
    private Class currentClass;
    private TypePair keyMetadata;
    private ChangeListener<ValueContext> callback;
    
    @Nullable
    public final TypePair getKeyMetadata() {
        return this.keyMetadata;
    }
    
    public final void setKeyMetadata(@Nullable final TypePair keyMetadata) {
        this.keyMetadata = keyMetadata;
    }
    
    @Override
    public void writeKeyDefinition(@Nonnull final ViewContext context) throws IOException {
        // The metadata goes out as its own element before the base class writes the rest of the
        // key definition, so it comes first.
        if (this.getKeyMetadata() != null) {
            context.getSerializer().writeStartElement("KeyMetadata", "http://www.yworks.com/xml/yfiles-common/3.0");
            ViewContextSupport.serialize(TypePair.class, context, this.getKeyMetadata());
            context.getSerializer().endElement();
        }
        super.writeKeyDefinition(context);
    }
    
    public DictionarySerializer(final Class<TKey> clazz, final Class<TData> clazz2, @Nullable final String s) {
        // The element kind and data type are both derived from the classes here, while the second
        // constructor takes them explicitly.
        super(clazz, TypedKeyHandler.kindOf(clazz), s, TypedKeyHandler.dataTypeOf(clazz2));
        this.keyClass = clazz;
        this.dataClass = clazz2;
        this.currentClass = clazz2;
        this.mapping = KeyValueAccess.constant(DefaultValues.defaultValue(clazz2));
        this.setDefaultValue(DefaultValues.defaultValue(clazz2));
    }
    
    public DictionarySerializer(final Class<TKey> clazz, final Class<TData> clazz2, @Nonnull final ElementKind2 elementKind2, @Nullable final String s, @Nonnull final DataType dataType) {
        super(clazz, elementKind2, s, dataType);
        this.keyClass = clazz;
        this.dataClass = clazz2;
        this.currentClass = clazz2;
        this.mapping = KeyValueAccess.constant(DefaultValues.defaultValue(clazz2));
        this.setDefaultValue(DefaultValues.defaultValue(clazz2));
    }
    
    @Nonnull
    public final KeyValueAccess<TKey, TData> getMapping() {
        return this.mapping;
    }
    
    public final void setMapping(@Nonnull final KeyValueAccess<TKey, TData> mapping) {
        this.mapping = mapping;
    }
    
    @Nullable
    public final ChangeListener<ValueContext> getCallback() {
        return this.callback;
    }
    
    public final void setCallback(@Nullable final ChangeListener<ValueContext> callback) {
        this.callback = callback;
    }
    
    @Nullable
    public final Class getCurrentClass() {
        return this.currentClass;
    }
    
    public final void setCurrentClass(@Nullable final Class currentClass) {
        this.currentClass = currentClass;
    }
    
    @Override
    protected TData getValue(final ViewContext context, final TKey tKey) {
        // The context is not used; the value depends only on the key, through whatever mapping is
        // current.
        return this.mapping.get(tKey);
    }
    
    @Override
    protected void writeValueContent(final ViewContext context, final TData tData) throws IOException {
        final int flag = DefaultValue.AttributeType.getLevel();
        // notify the callback before the value itself is written
        if (this.getCallback() != null) {
            // The listener gets this serializer as the source and a ValueContext that wraps the
            // context, the value and currentClass.
            this.getCallback().onChanged(this, new ValueContext(context, tData, this.currentClass));
            if (flag != 0) {
                return;
            }
        }
        ViewContextSupport.serialize(this.dataClass, context, tData);
    }
}
