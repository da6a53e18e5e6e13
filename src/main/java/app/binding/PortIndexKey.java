/*
 * Value key that combines an int index with an optional ItemRef for hashing and equality. Two keys
 * are equal when their indices match and their refs are both null or equal. hashCode uses the same
 * fields, so index 2 with a null ref gives 62. clone copies the fields shallowly, so both keys
 * share one ItemRef.
 */
package app.binding;

/**
 * Provides an implementation of the key to uniquely identify an
 * index within the port.
 */
final class PortIndexKey implements Cloneable {
    final int index;
    final ItemRef port;

    /**
     * Index 0 with no ref.
     */
    public PortIndexKey() {
        this(0, null);
    }

    public PortIndexKey(int index, ItemRef port) {
        this.index = index;
        this.port = port;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (null == other) {
            return false;
        }
        if (!(other instanceof PortIndexKey)) {
            return false;
        }
        final PortIndexKey that = (PortIndexKey) other;
        return this.index == that.index && (this.port == that.port || this.port != null && this.port.equals(that.port));
    }

    @Override
    public int hashCode() {
        return 31 * this.index + (this.port != null ? this.port.hashCode() : 0);
    }

    @Override
    public PortIndexKey clone() {
        try {
            return (PortIndexKey) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}
