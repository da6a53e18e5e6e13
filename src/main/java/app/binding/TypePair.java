/*
 * Holds a fixed pair of raw key and value classes. The static factory and the copy constructor
 * both lead into the two-class constructor, and the getters return the stored classes.
 */
package app.binding;

import app.util.Attributes;

import javax.annotation.Nonnull;

/**
 * A pair of key and value classes.
 */
public class TypePair
{
    private final Class keyClass;
    private final Class valueClass;
    
    @Nonnull
    public static final <TKey, TValue> TypePair of(
        Class<TKey> keyClass,
        Class<TValue> valueClass,
        @Nonnull KeyValueAccess<TKey, TValue> access)
    {
        return new TypePair(keyClass, valueClass);
    }
    
    /**
     * Copies another pair's classes through its getters. Being protected, it is reachable only
     * from subclasses and this package.
     */
    protected TypePair(@Nonnull TypePair other)
    {
        this(other.getKeyClass(), other.getValueClass());
    }
    
    public TypePair(@Nonnull Class keyType, @Nonnull Class valueType)
    {
        keyClass = keyType;
        valueClass = valueType;
    }
    
    @Nonnull
    @Attributes(nullable=false, required=true)
    public final Class getKeyClass()
    {
        return keyClass;
    }
    
    @Nonnull
    @Attributes(nullable=false, required=true)
    public final Class getValueClass()
    {
        return valueClass;
    }
}
