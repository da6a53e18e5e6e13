/*
 * Three merge modes with int codes 0 to 2; fromValue finds a mode by linear search and throws
 * IllegalArgumentException for any other code.
 */
package app.view.input;

public enum MergeMode {
    NEVER(0),

    UNION(1),

    ALWAYS(2);

    private final int value;
    private MergeMode(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
    public static final MergeMode fromValue(int value){
        for(MergeMode e : MergeMode.values()){
            if(value == e.getValue()){
                return e;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }

}
