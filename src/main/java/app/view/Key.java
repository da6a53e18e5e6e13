package app.view;

import app.util.Combiner;
import app.util.EventArgs;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.annotation.Nonnull;
import javax.swing.KeyStroke;

/**
 * Modifier keys of the keyboard, combinable as bit masks.
 */
public final class Key extends Combiner<Key>
{
    /**
     * Each constant is a single bit, so combinations OR together. For example, CONTROL with SHIFT
     * gives mask 3.
     */
    public static final Key NONE = new Key(0, "NONE");
    public static final Key CONTROL = new Key(1, "CONTROL");
    public static final Key SHIFT = new Key(2, "SHIFT");
    public static final Key ALT = new Key(4, "ALT");
    public static final Key META = new Key(8, "META");
    public static final Key ALT_GRAPH = new Key(16, "ALT_GRAPH");

    /**
     * Declared after META and CONTROL because static fields initialize in order; an earlier
     * position would read null.
     */
    public static final Key MENU_SHORTCUT = isMacOs() ? META : CONTROL;

    /**
     * The modifier that, held during a move, lets the group graph reparent the moved nodes.
     */
    public static final Key GROUP = SHIFT;

    /**
     * Must follow all constants for the same reason: the array copies the field values at
     * initialization.
     */
    private static final Key[] VALUES = new Key[]
    { NONE, CONTROL, SHIFT, ALT, META, ALT_GRAPH };
    /**
     * The virtual key code which is used for keyboard shortcuts. This is VK_CONTROL if not in a Mac OS environment,
     * otherwise VK_META.
     */
    public static final int MENU_SHORTCUT_KEY_CODE = computeMenuKeyCode();
    /**
     * The keyboard input modifier used to run a platform-specific menu shortcut. This is CTRL_DOWN_MASK if not in a
     * Mac OS environment, otherwise META_DOWN_MASK.
     */
    public static final int MENU_SHORTCUT_MASK = computeMenuMask();

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Key[] getValues()
    {
        return VALUES;
    }

    /**
     * name is null for combined masks created by fromMask.
     */
    private Key(int maskValue, String name)
    {
        super(maskValue, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Key byValue(int maskValue)
    {
        return fromMask(maskValue);
    }

    /**
     * Converts a mask to a Key instance. Masks other than the predefined ones yield a new instance.
     * 
     * @param mask mask to be converted
     * @return converted instance
     */
    public static final Key fromMask(int mask)
    {
        switch (mask)
        {
            case 0:
                return NONE;
            case 1:
                return CONTROL;
            case 2:
                return SHIFT;
            case 4:
                return ALT;
            case 8:
                return META;
            case 16:
                return ALT_GRAPH;
            default:
                // Combined masks get a fresh unnamed instance on every call, so == never matches
                // them; compare getMask() instead.
                return new Key(mask, null);
        }
    }

    /**
     * Returns the instance with the specified name.
     * 
     * @param name case-insensitive name of the instance to return
     * @return instance with the specified name or {@code null} if no such instance exists
     */
    public static final Key fromName(String name)
    {
        Key[] values = VALUES;
        boolean exec = Canvas.earlyExit();

        for (Key e : values)
        {
            // A null name makes compareToIgnoreCase throw NullPointerException.
            if (e.toString().compareToIgnoreCase(name) == 0)
            {
                return e;
            }

            if (!exec)
            {
                break;
            }
        }

        return null;
    }

    /**
     * Returns the mask corresponding to the combination.
     * 
     * @return integer mask value
     */
    public int getMask()
    {
        return getValue();
    }

    /**
     * The keys whose state differs between this combination and the other one.
     */
    @Nonnull
    public final Key changedFrom(@Nonnull Key other)
    {
        return fromMask(getValue() ^ other.getValue());
    }

    /**
     * Returns an instance of Key with appropriate flags combined
     * 
     * @param cause an object that caused the event
     * @return the modifier keys carried by the event, or {@link #NONE} if the event carries none
     */
    public static Key fromInput(EventArgs cause)
    {
        if (cause instanceof KeyInput)
        {
            KeyInput ke = (KeyInput) cause;
            return ke.getKeyData();
        }

        if (cause instanceof KindHolder)
        {
            final KindHolder me = (KindHolder) cause;

            return me.getModifiers();
        }

        return NONE;
    }

    /**
     * Returns an instance of Key with appropriate flags combined
     * 
     * @param event an InputEvent
     * @return appropriate Key instance according to the state of the modifier keys at the time the event occurred.
     */
    public static Key fromInputEvent(InputEvent event)
    {
        // Builds this class's own bits from the event state, independent of the AWT modifier bit
        // values.
        int mask = NONE.getValue();

        if (event.isAltDown())
        {
            mask |= Key.ALT.getValue();
        }

        if (event.isControlDown())
        {
            mask |= Key.CONTROL.getValue();
        }

        if (event.isShiftDown())
        {
            mask |= Key.SHIFT.getValue();
        }

        if (event.isMetaDown())
        {
            mask |= Key.META.getValue();
        }

        if (event.isAltGraphDown())
        {
            mask |= Key.ALT_GRAPH.getValue();
        }

        return fromMask(mask);
    }

    /**
     * Returns an instance of Key with appropriate flags combined
     * 
     * @param keyStroke a KeyStroke
     * @return appropriate Key instance according to the modifiers of the key stroke.
     */
    public static Key fromKeyStroke(KeyStroke keyStroke)
    {
        int mask = NONE.getValue();
        int modifiers = keyStroke.getModifiers();

        // Only the extended *_DOWN_MASK bits of the stroke are tested.
        if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0)
        {
            mask |= Key.SHIFT.getValue();
        }

        if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0)
        {
            mask |= Key.CONTROL.getValue();
        }

        if ((modifiers & InputEvent.META_DOWN_MASK) != 0)
        {
            mask |= Key.META.getValue();
        }

        if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0)
        {
            mask |= Key.ALT.getValue();
        }

        if ((modifiers & InputEvent.ALT_GRAPH_DOWN_MASK) != 0)
        {
            mask |= Key.ALT_GRAPH.getValue();
        }

        return fromMask(mask);
    }

    private static int computeMenuKeyCode()
    {
        return isMacOs() ? KeyEvent.VK_META : KeyEvent.VK_CONTROL;
    }

    private static int computeMenuMask()
    {
        return isMacOs() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    }

    private static boolean isMacOs()
    {
        // A SecurityException from getProperty, or a missing property, ends up here and is treated
        // as not Mac OS.
        try
        {
            String os = System.getProperty("os.name");
            // The case-insensitive prefix check also matches names such as "Mac OS X".
            return os.toLowerCase().startsWith("mac os");
        }
        catch (Throwable t)
        {
            return false;
        }
    }
}
