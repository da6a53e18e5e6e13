/*
 * Value key pairing a boolean flag with an ItemRef port; both fields are final, so equality and
 * hash stay fixed once a key is built.
 */
package app.binding;

final class EditorKey implements Cloneable {
    private final boolean flag;
    private final ItemRef port;

    public EditorKey() {
        flag = false;
        port = null;
    }

    public EditorKey(boolean flag, ItemRef port) {
        this.flag = flag;
        this.port = port;
    }

    final boolean isFlag() {
        return flag;
    }

    final ItemRef getPort() {
        return port;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (!(other instanceof EditorKey)) {
            return false;
        } else {
            EditorKey oKey = (EditorKey) other;
            // Ports match when both are null or when the non-null one equals the other.
            return flag == oKey.flag && (port == oKey.port || port != null && port.equals(oKey.port));
        }
    }

    @Override
    public int hashCode() {
        // Example: flag true with a null port hashes to 31, and flag false with a null port hashes
        // to 0.
        return (flag ? 1 : 0) * 31 + (port != null ? port.hashCode() : 0);
    }

    @Override
    public EditorKey clone() {
        try {
            // The shallow copy shares the same port reference.
            return (EditorKey) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}
