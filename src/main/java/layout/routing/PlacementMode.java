/*
 * Three placement modes, each with an integer code; GridSlots compares the ON_GRID code as a byte.
 */
package layout.routing;

public enum PlacementMode {
    DEFAULT(0),
    ON_GRID(1),
    ON_SUBGRID(2);

    private final int value;

    PlacementMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final PlacementMode fromValue(int value) {
        PlacementMode[] modes = values();
        boolean loop = LayoutFlags.isPrimary();
        int length = modes.length;
        int index = 0;
        boolean block = loop;
        // Linear search over values(); with LayoutFlags.isPrimary() set the loop stops after
        // DEFAULT, so codes 1 and 2 throw IllegalArgumentException.
        while (index < length) {
            PlacementMode mode = modes[index];
            if (value == mode.value) {
                return mode;
            }
            index++;
            if (block) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
