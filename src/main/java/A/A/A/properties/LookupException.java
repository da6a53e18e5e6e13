package A.A.A.properties;

/**
 * Thrown when a type or member named in a GraphML document cannot be found.
 */
public class LookupException extends Exception
{
    /**
     * The message should name the type or member that was not found.
     */
    public LookupException(String message)
    {
        super(message);
    }
}
