/*
 * Chooses whether Strings.split drops or keeps zero-length tokens.
 */
package app.util;

@Marker @Deprecated
public enum SplitOption
{
    REMOVE_EMPTY_ENTRIES,
    REPORT_EMPTY_ENTRIES
}
