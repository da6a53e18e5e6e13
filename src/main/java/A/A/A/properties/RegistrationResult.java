package A.A.A.properties;

/**
 * The outcome of registering an object that is about to be written.
 */
enum RegistrationResult
{
    /** The object is written for the first time. */
    NEW,
    /** The object was written before; it is shared. */
    DUPLICATE
}
