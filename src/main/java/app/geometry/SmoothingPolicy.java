/*
 * Names the two smoothing policies, each with a fixed int code that getValue returns and fromValue
 * maps back to its constant.
 */
package app.geometry;

import app.properties.Binding;
import app.graph2.SlotNode;
import app.util.Attributes;

@Attributes(required = true, nullable = false, cascade = false)
@Binding(name = "SmoothingPolicy")
public enum SmoothingPolicy {
    @Binding(name = "Asymmetric")
    @Attributes(required = true, nullable = false)
    ASYMMETRIC(0),
    @Binding(name = "Symmetric")
    @Attributes(required = true, nullable = false)
    SYMMETRIC(1);

    private final int value;

    SmoothingPolicy(int value) {this.value = value;}

    public int getValue() {return this.value;}

    /**
     * Scans the constants in declaration order, ASYMMETRIC first, and throws
     * IllegalArgumentException when nothing matches. When the cache is null the scan stops after
     * ASYMMETRIC, so fromValue(1) then throws instead of returning SYMMETRIC.
     */
    public static final SmoothingPolicy fromValue(int value) {
        SlotNode[] slots = Point.getCache();
        for (SmoothingPolicy item : SmoothingPolicy.values()) {
            if (value == item.value) {return item;}
            // without slots only the first constant is checked
            if (slots == null) {break;}
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
