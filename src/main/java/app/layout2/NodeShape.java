/*
 * Maps each node shape to a fixed integer code. Because the codes do not follow declaration order,
 * fromCode finds a constant by comparing codes.
 */
package app.layout2;

import app.graph2.Guard;

public enum NodeShape {
	NONE(0),
	RECTANGULAR(1),
	RECTANGULAR_NESTED(6),
	STRAIGHT_LINE(2),
	STRAIGHT_LINE_NESTED(7),
	DISK(3),
    DISK_NESTED(8);


    private final int code;

    private NodeShape(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static final NodeShape fromCode(final int value) {
		int[] filterArray = Guard.getGuard();

        final NodeShape[] x = values();
        final int e = x.length;
        for (int ix = 0; ix< e;ix++) {
            final NodeShape y =  x[ix];
            if (value == y.code) return y;
            if (filterArray != null) continue;
			break;
        }
        // An unknown code, e.g. 4 or 5, raises IllegalArgumentException instead of returning null.
        throw new IllegalArgumentException("Enum has no value " + value);
    }

}
