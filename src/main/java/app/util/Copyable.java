package app.util;

public interface Copyable
{
    /**
     * Declared public so implementors expose clone without the protected access of Object.
     */
    public Object clone();
}
