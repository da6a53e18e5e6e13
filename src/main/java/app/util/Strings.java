/*
 * Gathers static string helpers: null-aware emptiness tests, MessageFormat wrappers, tokenizing
 * and exact single-character splitting, index search, character-set trimming and length-based
 * substring. The class holds no state, so each method depends only on its arguments; lower routes
 * through Locales and trim relies on containsChar.
 */
package app.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;

@Marker @Deprecated
public class Strings
{
    private Strings()
    {
        
    }
    public static boolean isEmpty(String x)
    {
        return x == null || x.length() == 0;
    }
    public static boolean isBlank(String x)
    {
        // trim drops every char up to U+0020, so a string of only spaces, tabs or newlines counts
        // as blank.
        return x == null || x.length() == 0 || x.trim().length() == 0;
    }

    public static String format(String format, Object... args)
    {
        // Arguments become strings first, so MessageFormat applies no number formatting:
        // format("{0}", 1234) gives "1234", not "1,234", and null gives "null".
        final String[] stringArgs = new String[args.length];
        for(int i = 0; i < args.length; i++)
        {
            stringArgs[i] = String.valueOf(args[i]);
        }
        return MessageFormat.format(format, (Object[]) stringArgs);
    }

    public static String format(Locale locale, String format, Object... args)
    {
        final String[] stringArgs = new String[args.length];
        for(int i = 0; i < args.length; i++)
        {
            stringArgs[i] = String.valueOf(args[i]);
        }
        return new MessageFormat(format, locale).format((Object[]) stringArgs);
    }


    public static String[] split(String source, char[] separator, SplitOption splitOption)
    {
        // A null or empty separator falls back to the whitespace set that StringTokenizer uses by
        // default.
        String delimenters = separator != null && separator.length > 0 ?
            new String(separator) :
            " \t\n\r\f";

        // StringTokenizer merges adjacent delimiters and never returns an empty token, so
        // split("a,,b", {','}) gives ["a", "b"] under either option.
        final StringTokenizer tokenizer = new StringTokenizer(source, delimenters, false);
        final List<String> list = new ArrayList<String>();

        while(tokenizer.hasMoreTokens())
        {
            String str = tokenizer.nextToken();

            if(!(splitOption == SplitOption.REMOVE_EMPTY_ENTRIES && str.length() == 0))
                list.add(str);
        }

        return list.toArray(new String[list.size()]);
    }
    /**
     * A single char argument binds to split(String, char) instead, which keeps empty parts;
     * calling with no separators splits on whitespace.
     */
    public static String[] split(String source, char... separator)
    {
        return split(source, separator, SplitOption.REPORT_EMPTY_ENTRIES);
    }
        
    @Marker 
    public static String[] split(String text, char separator) {
        int locked = 0;

        // Phase 1: Count separators
        {
            // The count fixes the array size at separators plus one: "a,,b" with ',' has two
            // separators and yields ["a", "", "b"].
            for (int i = text.length() - 1; i >= 0; i--) {
                if (text.charAt(i) == separator) {
                    locked++;
                }
            }
        }  // End of counting phase

        String[] parts = new String[locked + 1];
        // With no separator, including empty text, the whole text is the only element, so "" gives
        // [""].
        if(locked == 0) {
            parts[0] = text;
            return parts;
        }

        int start = 0;
        int j = 0;
        // Phase 2: Split text at separators
        {
            for(int i = 0; i < text.length(); i++) {
                if(text.charAt(i) == separator) {
                    if(i > start) { // non-empty part before this separator
                        parts[j++] = text.substring(start, i);
                    }
                    else {
                        parts[j++] = "";
                    }
                    start = i + 1;
                }
            }
        }  // End of splitting phase

        // A trailing separator leaves start at the length, so ",a," ends with an empty part and
        // yields ["", "a", ""].
        if(text.length() > start) { // non-empty part after the last separator
            parts[j++] = text.substring(start, text.length());
        }
        else {
            parts[j++] = "";
        }
        return parts;
    }
    
    public static boolean equal(String a, String b)
    {
        return java.util.Objects.equals(a, b);
    }


    public static String lower(String input) 
    {
        // A fixed locale keeps the result independent of the default locale, under which for
        // example a Turkish setting maps "I" to a dotless i.
        return input.toLowerCase(Locales.getUsLocale());
    }
    
    public static int indexOfAny(String value, char[] anyOf, int startIndex)
    {
        // MAX_VALUE marks no match; for "hello" with {'l','o'} from 0, the minimum of 2 and 4
        // gives 2, and an empty anyOf gives -1.
        int minimum = Integer.MAX_VALUE;
        for (char c : anyOf)
        {
            int index = value.indexOf(c, startIndex);
            if (index >= 0)
            {
                minimum = Math.min(index, minimum);
            }
        }

        if (minimum != Integer.MAX_VALUE)
        {
            return minimum;
        }
        else
        {
            return -1;
        }

    }

    /**
     * Removes all leading and trailing instances of a set of characters from the current String object.
     * 
     * @param input The string to trim.
     * @param trimChars An array of Unicode characters to remove.
     * @return The trimmed string. 
     */
    public static String trim(String input, char... trimChars)
    {
        int startIndex = 0;
        // If every char is trimmed, startIndex reaches the length, the end loop stops at once and
        // substring returns ""; trim("xxabx", 'x') gives "ab".
        int endIndex = input.length() - 1;

        // Trim from the start:
        for (; startIndex < input.length() && Strings.containsChar(trimChars, input.charAt(startIndex)); startIndex++) { }

        // Trim from the end:
        for (; endIndex >= startIndex && Strings.containsChar(trimChars, input.charAt(endIndex)); endIndex--) { }

        // Return the trimmed string:
        return input.substring(startIndex, endIndex + 1);
    }

    private static boolean containsChar(char[] chars, char c)
    {
        for(final char value : chars)
        {
            if(c == value)
            {
                return true;
            }
        }

        return false;
    }

    public static String substring(String input, int startIndex, int length)
    {
        // Takes a length, not an end index: substring("hello", 1, 3) gives "ell"; out-of-range
        // values throw from String.substring.
        return input.substring(startIndex, startIndex + length);
    }
}
