package app.view;

import app.util.Combiner;

/**
 * Describes the action to be taken by a GraphControl when the mouse wheel is turned.
 */
public final class WheelMode extends Combiner<WheelMode> {

    /**
     * No action should be performed.
     */
    public static final WheelMode NONE = new WheelMode(0, "NONE"); // NOI18N
    /**
     * Zooming should be performed.
     */
    public static final WheelMode ZOOM = new WheelMode(1, "ZOOM"); // NOI18N
    /**
     * Scrolling should be performed.
     */
    public static final WheelMode SCROLL = new WheelMode(2, "SCROLL"); // NOI18N
    /**
     * The action is performed only when the component is focused.
     */
    public static final WheelMode ONLY_WHEN_FOCUSED = new WheelMode(4, "ONLY_WHEN_FOCUSED"); //NOI18N
    /**
     * Only the named constants. Combined values built by of are not included.
     */
    private static final WheelMode[] VALUES = new WheelMode[]{NONE, ZOOM, SCROLL, ONLY_WHEN_FOCUSED};

    /**
     * Gets an array of all values that are used in the declaration of this enum class.
     */
    @Override protected final WheelMode[] getValues() {
        return VALUES;
    }

    private WheelMode(int index, String s) {
        super(index, s);
    }

    @Override
    protected final WheelMode byValue(int v) {
        return of(v);
    }

    /**
     * Values are bit flags that can be combined. For example, ZOOM | ONLY_WHEN_FOCUSED = 1 | 4 =
     * 5. Any value other than 0, 1, 2 or 4 yields a new unnamed instance, so compare by value, not
     * identity.
     */
    public static
    final WheelMode of(int i) {
        switch (i) {
            case 0:
                return WheelMode.NONE;
            case 1:
                return WheelMode.ZOOM;
            case 2:
                return WheelMode.SCROLL;
            case 4:
                return WheelMode.ONLY_WHEN_FOCUSED;
            default:
                return new WheelMode(i, null);

        }
    }

    /**
     * The named value, ignoring case, as the flag parser asks for it; null for an unknown name.
     */
    public static WheelMode fromName(String s) {
        return parse(s);
    }

    public static
    final WheelMode parse(String s)  {
        boolean releaseMode = Canvas.isReleaseMode();
        for (WheelMode c : VALUES) {
            // compareToIgnoreCase throws NullPointerException for a null argument, so s must not
            // be null.
            if (c.toString().compareToIgnoreCase(s) == 0) {
                return c;
            }
            if (!releaseMode) {
                break;
            }
        }
        return null;
    }

}
