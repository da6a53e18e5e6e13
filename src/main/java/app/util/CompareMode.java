package app.util;

/**
 * Contains values indicating how to compare two strings.
 */
@Marker @Deprecated
public enum CompareMode
{
    /**
     * Compare strings ordinally, ignoring case.
     */
    ORDINAL_IGNORE_CASE,

    /**
     * Compare strings using invariant culture rules, ignoring case.
     */
    INVARIANT_CULTURE_IGNORE_CASE;
}
