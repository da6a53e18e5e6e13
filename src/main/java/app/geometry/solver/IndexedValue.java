/*
 * Immutable pair of an int index and a double value, read back through two getters.
 */
package app.geometry.solver;

class IndexedValue {

    private final int index;

    private final double value;

    IndexedValue(int index, double value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public double getValue() {
        return value;
    }
}
