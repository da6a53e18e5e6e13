package app.binding;

import app.util.Marker;

/**
 * Represents a function that accepts five arguments and produces a result.
 * <p>
 * This is a functional interface whose functional method is
 * {@link #apply(Object, Object, Object, Object, Object)}.
 *
 * @param <T1> the type of the first argument to the function
 * @param <T2> the type of the second argument to the function
 * @param <T3> the type of the third argument to the function
 * @param <T4> the type of the fourth argument to the function
 * @param <T5> the type of the fifth argument to the function
 * @param <R> the type of the result of the function
 */
@FunctionalInterface
@Marker
@Deprecated
public interface FiveArgFunction<T1, T2, T3, T4, T5, R>
{


    /**
     * Applies this function to the given arguments.
     *
     * @param t the first function argument
     * @param u the second function argument
     * @param v the third function argument
     * @param w the fourth function argument
     * @param x the fifth function argument
     * @return the function result
     */
    R apply(T1 t, T2 u, T3 v, T4 w, T5 x);


}
