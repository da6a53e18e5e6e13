/*
 * Declares a clone that returns the type T rather than Object.
 */
package app.util;

public interface Copyable<T>
{
    public T clone();
}
