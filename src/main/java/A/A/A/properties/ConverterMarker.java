package A.A.A.properties;

/**
 * Marks a value converter class.
 */

public @interface ConverterMarker
{
}
