package app.graph.style.node;

/**
 * Flow guard of the styles' loops and branches: they take another course when entries are set. No
 * entries are set, so the loops and branches take their normal course.
 */
final class StringTable {

    /**
     * Never assigned in this class, so all three getters return null.
     */
    private static String[] entries;

    private StringTable() {
    }

    static String[] getStrings() {
        return entries;
    }

    static String[] getTable() {
        return entries;
    }

    static String[] getEntries() {
        return entries;
    }
}
