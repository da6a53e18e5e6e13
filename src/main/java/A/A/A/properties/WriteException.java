package A.A.A.properties;

import java.io.IOException;

/**
 * Thrown when a value cannot be written to GraphML, for example when no serializer handles it.
 */
public class WriteException extends IOException
{
    /**
     * As an IOException, it passes through writer methods that declare IOException without being
     * wrapped.
     */
    public WriteException(String message)
    {
        super(message);
    }

    public WriteException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
