/*
 * Three show policies with int codes 0 to 2; fromValue finds one by linear search and throws
 * IllegalArgumentException for any other code.
 */
package app.view.input;

public enum ShowPolicy {
    AUTO(0),

    ALWAYS(1),

    NEVER(2);

    private final int value;
    private ShowPolicy(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
    public static final ShowPolicy fromValue(int value){
        for(ShowPolicy e : ShowPolicy.values()){
            if(value == e.getValue()){
                return e;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }

}
