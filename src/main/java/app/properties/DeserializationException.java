package app.properties;

/**
 * Thrown when serialized data cannot be turned back into the object it describes, for example a
 * label model parameter of a type that is not known.
 */
public class DeserializationException extends Exception
{
    public DeserializationException(String message)
    {
        super(message);
    }

    /**
     * The underlying failure is kept as the cause, so its stack trace shows where reading broke.
     */
    public DeserializationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
