package A.A.A.properties;

import java.util.Objects;

import app.util.DefaultValues;

/**
 * Represents a typed key using string comparison.
 */
public final class TypedKey<T>
{
    public Class<T> getType() {
        return type;
    }

    private final Class<T> type;
    private final String name;
    private final T defaultValue;
    private final int hash;

    /**
     * Initializes a new typed key for the given name.
     */
    public TypedKey(Class<T> type, String name)
    {
        // Without an explicit default, DefaultValues supplies the default for the type.
        this( type,name, DefaultValues.defaultValue(type));
    }

    /**
     * Initializes a new typed key for the given name.
     */
    public TypedKey(Class<T> type, String name,T defaultValue)
    {
        this.type=type;
        this.name=name;
        this.defaultValue=defaultValue;
        // Computed once, since name and type never change. The multiplication may overflow, which
        // wraps silently. A null name throws NullPointerException here.
        this.hash=name.hashCode()*1337;
    }

    /**
     * The key name.
     */
    public final String getName()
    {
        return name;
    }

    /**
     * The default value for this key.
     */
    public final T getDefaultValue()
    {
        return defaultValue;
    }


    /**
     * Determines equality
     */
    public final boolean isSameKey(TypedKey<T> otherKey)
    {
        if (null==otherKey)
        {
            return false;
        }
        if (this==otherKey)
        {
            return true;
        }

        // Keys compare by name only. The type and default value take no part.
        return Objects.equals(otherKey.name,name);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (null==obj)
        {
            return false;
        }
        if (this==obj)
        {
            return true;
        }
        // Requires the exact class, and TypedKey is final, so no subclass instance is ever equal.
        if(obj.getClass()!=TypedKey.class)
        {
            return false;
        }
        return isSameKey((TypedKey<T>)obj);
    }

    @Override
    public int hashCode()
    {
        return hash;
    }

    /**
     * Returns a string representation of the key.
     */
    @Override
    public String toString()
    {
        return this.name;
    }


}
