/*
 * Defines flag constants, each a single bit from 1 to 128, plus NONE (0) and the 0xFF mask ALL, on
 * top of Combiner. Each constant passes its value and name to the Combiner constructor, and the
 * class overrides getValues and byValue for it. fromValue returns the shared constant for an exact
 * listed value and otherwise builds a new unnamed instance. fromName searches the same ten-entry
 * table by name, ignoring case.
 */
package app.view;

import app.util.Combiner;

public final class Alignment2
        extends Combiner<Alignment2>
{
    public static final Alignment2 NONE = new Alignment2(0, "NONE");
    public static final Alignment2 AUTO_DRAG = new Alignment2(1, "AUTO_DRAG");
    public static final Alignment2 MOUSE_WHEEL_ZOOM = new Alignment2(2, "MOUSE_WHEEL_ZOOM");
    public static final Alignment2 MOUSE_WHEEL_SCROLL = new Alignment2(4, "MOUSE_WHEEL_SCROLL");
    public static final Alignment2 SCROLL_BAR = new Alignment2(8, "SCROLL_BAR");
    public static final Alignment2 ZOOM_COMMAND = new Alignment2(16, "ZOOM_COMMAND");
    public static final Alignment2 SCROLL_COMMAND = new Alignment2(32, "SCROLL_COMMAND");
    public static final Alignment2 FIT_CONTENT_COMMAND = new Alignment2(64, "FIT_CONTENT_COMMAND");
    public static final Alignment2 ENSURE_VISIBLE = new Alignment2(128, "ENSURE_VISIBLE");
    /**
     * ALL is 0xFF, the OR of the eight single-bit flags from 1 to 128.
     */
    public static final Alignment2 ALL = new Alignment2(0xFF, "ALL");

    /**
     * Table that getValues returns and fromName scans; its order decides which entry is compared
     * first.
     */
    private static final Alignment2[] ALL_VALUES = new Alignment2[]{
            NONE,
            AUTO_DRAG,
            MOUSE_WHEEL_ZOOM,
            MOUSE_WHEEL_SCROLL,
            SCROLL_BAR,
            ZOOM_COMMAND,
            SCROLL_COMMAND,
            FIT_CONTENT_COMMAND,
            ENSURE_VISIBLE,
            ALL
    };

    @Override protected final Alignment2[] getValues() { return ALL_VALUES; }

    private Alignment2(int value, String name) { super(value, name); }

    /**
     * Delegates to fromValue, so a value such as 3 (AUTO_DRAG | MOUSE_WHEEL_ZOOM) gives a new
     * instance rather than a constant.
     */
    @Override protected final Alignment2 byValue(int value) { return fromValue(value); }

    public static final Alignment2 fromValue(int value)
    {
        switch (value)
        {
            case 0:
                return NONE;
            case 1:
                return AUTO_DRAG;
            case 2:
                return MOUSE_WHEEL_ZOOM;
            case 4:
                return MOUSE_WHEEL_SCROLL;
            case 8:
                return SCROLL_BAR;
            case 16:
                return ZOOM_COMMAND;
            case 32:
                return SCROLL_COMMAND;
            case 64:
                return FIT_CONTENT_COMMAND;
            case 128:
                return ENSURE_VISIBLE;
            case 0xFF:
                return ALL;
            default:
                // Any unlisted value, for example 3 or 0x100, gets a fresh instance with a null
                // name instead of one of the constants above.
                return new Alignment2(value, null);
        }
    }

    public static final Alignment2 fromName(String name)
    {
        boolean guard = Canvas.isLoopGuard();
        for (var item : ALL_VALUES)
        {
            // Case is ignored in the comparison; a null name makes compareToIgnoreCase throw
            // NullPointerException.
            if (item.toString().compareToIgnoreCase(name) == 0) { return item; }
            if (guard) { break; }
        }
        // When no entry matched, the caller gets null rather than an exception.
        return null;
    }

}
