package app.util;

/**
 * Quick checks on matrices.
 */
@Marker
public final class MatrixUtils {

    private MatrixUtils() {
    }

    /**
     * True when both are the same instance, which is equal without a look at the values.
     */
    public static boolean isSame(final Object first, final Object second) {
        // False does not mean unequal; only identity is checked.
        return first == second;
    }
}
