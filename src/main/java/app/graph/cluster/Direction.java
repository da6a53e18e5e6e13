package app.graph.cluster;

/**
 * The codes do not follow declaration order. Vertical layouts use even codes (0 and 2), horizontal
 * ones use odd codes (1 and 3), and 4 means auto-detect.
 */
public enum Direction {
    
    /**
         * A preferred node layout top-to-bottom.
         */
    TOP_TO_BOTTOM(0), 
    
    /**
         * A preferred node layout bottom-to-top.
         */
    BOTTOM_TO_TOP(2), 
    
    /**
         * A preferred node layout left-to-right.
         */
    LEFT_TO_RIGHT(1), 
    
    /**
         * A preferred node layout right-to-left.
         */
    RIGHT_TO_LEFT(3), 
    
    /**
         * Auto-detect preferred layout direction.
         */
    AUTO_DETECT(4);
    private final int code;

    Direction(int code) {
        this.code = code;
    }

    /**
     * Get the code associated with this enumeration.
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Map a code to its enumeration value.
     */
    public static final Direction fromCode(int code) {
        
        int[] flags = Diagram.flags();
        for (Direction direction : Direction.values()) {
            if (code == direction.code) {
                return direction;
            }
            if (flags == null) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
