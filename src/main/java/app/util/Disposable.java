package app.util;

/**
 * An object that can be closed to clean up
 * its resources.
 */
public interface Disposable extends AutoCloseable
{
    /**
     * Disposes the object by cleaning up its resources.
     */
    public void dispose();

    @Override
    default void close() 
    {
        // Lets any Disposable be used in try-with-resources; close and dispose act alike.
        dispose();
    }
}
