package A.A.A.properties;

import java.util.function.Predicate;

/**
 * Checks on the text that is written as element content.
 */
final class TextChecks
{
    /**
     * This class only holds constants. NEEDS_CDATA is false for null, and also for text containing
     * "]]>", because that would end the section early.
     */
    private TextChecks()
    {
    }

    /**
     * True for text with markup characters that a CDATA section can hold as they are, that is,
     * text that contains '&lt;' or '&amp;' but not the end marker of a CDATA section.
     */
    static final Predicate<String> NEEDS_CDATA = text -> text != null
        && (text.indexOf('<') >= 0 || text.indexOf('&') >= 0) && !text.contains("]]>");
}
