package app.graph.layout.options;

/**
 * Fixed-size table of int values; reads past the end return the last value.
 */
class SlotTable {

    /* Stored values */
    private int[] values;

    /* Number of stored values */
    private int size;

    public SlotTable(int size) {
        this.values = new int[size];
        this.size = size;
    }

    /**
     * Stores a value at the given index.
     */
    public void setValueAt(int i, int g) {
        // Writes do not clamp; an index outside 0..size-1 throws.
        values[i] = g;
    }

    /**
     * Returns the value at a given index, or the last value if the index is past the end.
     */
    public int valueAt(int i) {
        // Past the end, reads clamp to the last value: with size 3, valueAt(5) returns values[2].
        // A size of 0 or a negative index still throws.
        if (i > getSize() - 1) return values[getSize() - 1];
        return values[i];
    }

    public int getSize() {
        return size;
    }
}
