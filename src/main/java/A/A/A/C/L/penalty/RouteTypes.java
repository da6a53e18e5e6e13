package A.A.A.C.L.penalty;

import javax.annotation.Nonnull;

/**
 * Where a segment prefers to lie in its range: anywhere, at the low end or at the high end.
 */
enum RouteTypes {
    FREE(0), MIN(1), MAX(2);

    private final int value;

    RouteTypes(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }

    int getCode() {
        return value;
    }

    @Nonnull
    static RouteTypes fromValue(int value) {
        // A value outside 0 to 2 matches no constant and throws; this method never returns null.
        for (RouteTypes type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
