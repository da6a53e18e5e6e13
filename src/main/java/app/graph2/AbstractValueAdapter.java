/*
 * Implements the NodeMap accessors so that each setter discards its value and each reader returns
 * null, false, 0D or 0. A subclass then needs to override only the value kinds it stores.
 */
package app.graph2;

abstract class AbstractValueAdapter implements NodeMap {
    @Override public void set(Object object, Object value) { }
    @Override public Object read(Object object) { return null; }
    @Override public void set(Object object, boolean value) { }
    @Override public boolean readBoolean(Object object) { return false; }
    @Override public void set(Object object, double value) { }
    @Override public double readDouble(Object object) { return 0D; }
    @Override public void set(Object object, int value) { }
    @Override public int readInt(Object object) { return 0; }
}
