/*
 * A flag set of grid display options built on Combiner, where each constant carries an int bit
 * value and a name. LINES (3) and ALL (7) are unions of the single bits 1, 2 and 4. fromValue
 * returns the shared constant for the six known values and a new unnamed instance for any other
 * value.
 */
package app.view.input;

import app.util.Combiner;

public final class GridLines extends Combiner<GridLines> {

    /**
     * Specifies not to show lines.
     */
    public static final GridLines NONE = new GridLines(0, "NONE");

    /**
     * Specifies to only show horizontal lines.
     */
    public static final GridLines HORIZONTAL_LINES = new GridLines(1, "HORIZONTAL_LINES");

    /**
     * Specifies to only show vertical lines.
     */
    public static final GridLines VERTICAL_LINES = new GridLines(2, "VERTICAL_LINES");

    /**
     * Specifies to show horizontal and vertical lines.
     */
    public static final GridLines LINES = new GridLines(HORIZONTAL_LINES.getValue() | VERTICAL_LINES.getValue(), "LINES");

    /**
     * Specifies to only show grid points.
     */
    public static final GridLines GRID_POINTS = new GridLines(4, "GRID_POINTS");

    /**
     * Specifies to show grid lines and points.
     */
    public static final GridLines ALL = new GridLines(LINES.getValue() | GRID_POINTS.getValue(), "ALL");

    /**
     * These six constants are what getValues returns and the only names fromName can find.
     */
    private static final GridLines VALUES[] = {NONE, HORIZONTAL_LINES, VERTICAL_LINES, LINES, GRID_POINTS, ALL};

    @Override
    protected final GridLines[] getValues() {
        return VALUES;
    }

    private GridLines(int value, String name) {
        super(value, name);
    }

    @Override
    protected final GridLines byValue(int value) {
        return fromValue(value);
    }

    /**
     * For example, 3 returns LINES, while 5 (horizontal lines plus points) builds a fresh instance
     * with a null name, so two calls return distinct objects.
     */
    public static final GridLines fromValue(int value) {
        switch (value) {
            case 0:
                return NONE;
            case 1:
                return HORIZONTAL_LINES;
            case 2:
                return VERTICAL_LINES;
            case 3:
                return LINES;
            case 4:
                return GRID_POINTS;
            case 7:
                return ALL;
            default:
                return new GridLines(value, null);
        }
    }

    /**
     * Compares each constant's toString without regard to case and returns null when none matches.
     */
    public static final GridLines fromName(String name) {
        for (GridLines value : GridLines.VALUES) {
            if (value.toString().compareToIgnoreCase(name) == 0)
                return value;
        }

        return null;
    }
}
