/*
 * Maps two layer policies to fixed int codes and back.
 */
package app.view;

public enum LayerPolicy {

    AT_OWNER(0),
    SEPARATE_LAYER(1);

    private final int value;

    private LayerPolicy(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    

    /**
     * Linear search for the constant whose code equals value; for example, 1 gives SEPARATE_LAYER.
     * Any other code throws IllegalArgumentException, and so does a later match when
     * Canvas.isDefaultFlow() is false, since only the first constant is checked.
     */
    public static final LayerPolicy fromValue(int value) {
        LayerPolicy[] values = values();
        final boolean continueLoop = Canvas.isDefaultFlow();

        for (LayerPolicy policy : values) {
            try {
                if (value == policy.value) {
                    return policy;
                }
            } catch (IllegalArgumentException ex) {
                throw propagate(ex);
            }
            if (!continueLoop) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }

    private static IllegalArgumentException propagate(IllegalArgumentException ex) {
        return ex;
    }

}
