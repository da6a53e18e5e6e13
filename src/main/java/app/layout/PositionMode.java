/*
 * A two-valued mode built on Combiner, ABSOLUTE with code 1 and RELATIVE_TO_EDGE_FLOW with code 2,
 * which can be looked up by code or, ignoring case, by name.
 */
package app.layout;

import app.util.Combiner;

public final class PositionMode extends Combiner<PositionMode> {

    public static final PositionMode ABSOLUTE = new PositionMode(1, "ABSOLUTE");
    public static final PositionMode RELATIVE_TO_EDGE_FLOW = new PositionMode(2, "RELATIVE_TO_EDGE_FLOW");
    private static final PositionMode[] VALUES = new PositionMode[]{ABSOLUTE, RELATIVE_TO_EDGE_FLOW};

    @Override
    protected final PositionMode[] getValues() {
        return VALUES;
    }


    private PositionMode(int code, String name) {
        super(code, name);
    }

    @Override
    protected final PositionMode byValue(int code) {
        return fromCode(code);
    }

    public final static PositionMode fromCode(int code) {
        switch (code) {
            case 1:
                return ABSOLUTE;
            case 2:
                return RELATIVE_TO_EDGE_FLOW;
            default:
                // Any other code gets a new unnamed instance on each call, so it never equals a
                // constant by identity.
                return new PositionMode(code, null);
        }
    }

    /**
     * Compares each constant's toString() with name ignoring case and returns null when none
     * matches; a null name makes compareToIgnoreCase throw NullPointerException.
     */
    public final static PositionMode fromName(String name) {
        PositionMode[] values = VALUES;
        String marker = Graph.getKey();
        int length = values.length;
        int i = 0;

        PositionMode t;
        while (i < length) {
            t = values[i];
            if (t.toString().compareToIgnoreCase(name) == 0) {
                return t;
            }
            ++i;
            if (marker == null) {
                break;
            }
        }

        t = null;
        return t;
    }

    public int getCode() {
        return this.getValue();
    }
}
