/*
 * Type key that passes the value class and the optional qualifier class and key to TypeKey, and
 * also keeps the value class in its own field.
 */
package app.graph2;

import javax.annotation.Nullable;

public class TypedPropertyKey2<T> extends TypeKey<T>  {
    private final Class<T> valueClass;

    public TypedPropertyKey2(Class<T> valueClass, @Nullable Class qualifierClass, @Nullable String qualifierKey) {
    	super(valueClass, qualifierClass, qualifierKey);
        this.valueClass = valueClass;
    }

    @Deprecated @app.util.Marker public TypedPropertyKey2(Class<T> valueClass, @Nullable Class qualifierClass, String qualifierKey, @Nullable String prefix) {
        super(valueClass, qualifierClass, qualifierKey, prefix);
        this.valueClass = valueClass;
    }

}
