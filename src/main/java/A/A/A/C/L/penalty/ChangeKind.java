package A.A.A.C.L.penalty;

/**
 * What happened to an expansion that a stage is told about: it was added to the search, changed
 * (its cost or predecessor), or removed.
 */
public enum ChangeKind {
    ADDED(0), CHANGED(1), REMOVED(2);

    private final int value;

    ChangeKind(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Same as getValue: 0, 1 and 2 in declaration order.
     */
    public int getCode() {
        return value;
    }
}
