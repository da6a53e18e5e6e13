/*
 * Narrows the inherited Reader, EntryStore and AttributeMap accessors to edge keys. It redeclares
 * a set and read pair for each of Object, boolean, double and int values, and both keys and Object
 * values may be null.
 */
package app.graph2;

import javax.annotation.Nullable;

/**
 * An edge-keyed map.
 */
public interface EdgeMap extends Reader, EntryStore, AttributeMap {
    @Override
    void set(@Nullable Object edge, @Nullable Object value);

    @Override
    @Nullable
    Object read(@Nullable Object edge);

    @Override
    void set(@Nullable Object edge, boolean value);

    @Override
    boolean readBoolean(@Nullable Object edge);

    @Override
    void set(@Nullable Object edge, double value);

    @Override
    double readDouble(@Nullable Object edge);

    @Override
    void set(@Nullable Object edge, int value);

    @Override
    int readInt(@Nullable Object edge);
}
