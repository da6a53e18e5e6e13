package app.graph.cluster;

import app.graph2.DefaultReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A map from the faces or paths of an embedding (or any other keys) to values, which also reads
 * as a {@link app.graph2.Reader}: a key without a value reads null, false or 0.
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

    @Override
    public boolean readBoolean(Object key) {
        Object value = values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    @Override
    public double readDouble(Object key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    @Override
    public int readInt(Object key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
