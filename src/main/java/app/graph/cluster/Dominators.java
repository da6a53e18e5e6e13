package app.graph.cluster;

import app.graph2.DefaultReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A map from the faces or paths of an embedding (or any other keys) to values, which also reads
 * as a {@link app.graph2.Reader}: a key without a value reads null.
 */
class Dominators extends DefaultReader {

    private final Map<Object, Object> values = new HashMap<>();

    void put(Object key, Object value) {
        values.put(key, value);
    }

    @Override
    public Object read(Object key) {
        return values.get(key);
    }

    /** The number stored for the key, 0 for a key without a value. */
    @Override
    public int readInt(Object key) {
        Object value = values.get(key);
        // A value that is not a Number, such as a mark, throws ClassCastException.
        return value == null ? 0 : ((Number) value).intValue();
    }

    /** Marks the key (a face) or takes its mark away. */
    void mark(Object key, boolean marked) {
        // Marks share their keys with put, so a mark overwrites a stored value and a stored value
        // overwrites a mark.
        values.put(key, marked);
    }

    boolean isMarked(Object key) {
        return readBoolean(key);
    }

    /** True for a key marked with {@link #mark}. */
    @Override
    public boolean readBoolean(Object key) {
        // Only Boolean.TRUE reads as marked; a missing key or any other value reads false.
        return Boolean.TRUE.equals(values.get(key));
    }

    void clear() {
        values.clear();
    }
}
