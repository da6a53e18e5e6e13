package app.bus.routing;

import app.graph2.DefaultReader;

import java.util.HashMap;

/** Maps sweep events to values. */
class NodeMap extends DefaultReader {
    /**
     * Raw map: values of any type may be stored, and an absent key reads as null.
     */
    private HashMap values = new HashMap();

    /** Creates a new, empty map. */
    public NodeMap() {
    }

    @Override
    public Object read(Object key) {
        // Keys are looked up by equals and hashCode, so a context that is equal but not identical
        // finds the same value.
        return values.get(key);
    }

    public void put(SweepEvent key, Object value) {
        values.put(key, value);
    }
}
