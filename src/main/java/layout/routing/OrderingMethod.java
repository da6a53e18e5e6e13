package layout.routing;

public enum OrderingMethod {
    /**
     * The barycenter method for ordering the level within a layered
     * graph.
     */
    BARYCENTER(0),
    /**
     * The median method for ordering the level within a layered
     * graph.
     */
    MEDIAN(1);

    //=================================================
    // state variables

    /**
     * The internal representation of this enumeration.
     */
    private final int value;

    //================================================
    // interface

    OrderingMethod(final int value) {
        this.value = value;
    }

    /**
     * Returns the value of this enumeration.
     * 
     * @return the value of this enumeration.
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns the enum constant of this type with the specified value.
     * 
     * @param i
     *                the value of the enum constant to be returned.
     * @return the enum constant with the specified value.
     */
    public static final OrderingMethod fromValue(final int i) {
        final OrderingMethod[] values = OrderingMethod.values();
        for (int j = 0, m = values.length; j < m; j++) {
            if (i == values[j].value) {
                return values[j];
            }
        }
        throw new IllegalArgumentException("Enum has no value " + i);
    }
}
