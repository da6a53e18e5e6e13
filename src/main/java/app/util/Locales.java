/*
 * Supplies the fixed US locale that Strings.lower uses for case conversion.
 */
package app.util;

import java.util.Locale;

@Marker
@Deprecated
public class Locales
{

    public static Locale getUsLocale()
    {
        return Locale.US;
    }
    
}
