/*
 * Three port kinds, each bound to a distinct integer code that fromValue maps back to its
 * constant.
 */
package app.binding;

enum PortType {

    MASTER_PORT(0),
    DUMMY_NODE_PORT(1),
    DUMMY_EDGE_PORT(2);
    private final int value;

    private PortType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final PortType fromValue(int value) {
        for (PortType c : PortType.values()) {
            if (value == c.value) return c;
        }
        // A code with no matching constant, such as 3, throws instead of returning null.
        throw new IllegalArgumentException(
                "Enum has no value " + value);
    }
}
