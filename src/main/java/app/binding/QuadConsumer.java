package app.binding;

import app.util.Marker;

/**
 * Represents an operation that accepts four input arguments and returns no result.
 */
@Deprecated
@FunctionalInterface
@Marker
public interface QuadConsumer<T1, T2, T3, T4> {

    /**
     * Performs this operation on the given arguments.
     *
     * @param t1 the first input argument
     * @param t2 the second input argument
     * @param t3 the third input argument
     * @param t4 the fourth input argument
     */
    void accept(T1 t1, T2 t2, T3 t3, T4 t4);
}
