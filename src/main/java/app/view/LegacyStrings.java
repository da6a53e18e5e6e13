/*
 * Deprecated pass-through that returns VisualTemplates.getLocalizedString for the given token.
 */
package app.view;

import app.util.Marker;

@Deprecated
@Marker
public final class LegacyStrings
{
    @Deprecated
    @Marker
    public static final String convert(String token)
    {
        return VisualTemplates.getLocalizedString(token);
    }
}
