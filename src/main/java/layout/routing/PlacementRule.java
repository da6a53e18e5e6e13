/*
 * Placement rules with integer codes; NONE is -1, and no rule has code 3, so fromValue(3) always
 * throws.
 */
package layout.routing;

enum PlacementRule {
    NONE                                   (-1),
    LAYER_INCREMENTALLY                    (0),
    SEQUENCE_INCREMENTALLY                 (1),
    INCREMENTAL_GROUP                      (2),
    PLACE_USING_EXACT_COORDINATES          (4),
    PLACE_USING_EXACT_SEQUENCE_COORDINATES (5),
    PLACE_USING_EXACT_LAYER_COORDINATES    (6);

    private final int value;

    PlacementRule(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final PlacementRule fromValue(int value) {
        PlacementRule[] rules = values();
        boolean loop = LayoutFlags.isSecondary();
        int length = rules.length;
        boolean block = loop;
        int index = 0;
        // Linear search over values(); with LayoutFlags.isSecondary() off the loop stops after
        // NONE, so every code except -1 throws IllegalArgumentException.
        while (index < length) {
            PlacementRule rule = rules[index];
            if (value == rule.value) {
                return rule;
            }
            index++;
            if (!block) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
