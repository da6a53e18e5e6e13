package app.view.input;

import javax.annotation.Nonnull;

/**
 * Base for items that belong to a keyboard input mode.
 *
 */
public abstract class BaseBinding
{
    /** Binding associated with this item. */
    @Nonnull
    public abstract ContextUtil newBinding();

    /** Input mode associated with this item. */
    public KeyboardInputMode getHandle()
    {
        return this.handle;
    }

    /**
     * Package-visible and not final, so code in this package can replace the handle after
     * construction.
     */
    KeyboardInputMode handle;

    /**
     * Init the handle property.
     *
     * @param handle
     *            Input mode associated with this item.
     */
    BaseBinding(final KeyboardInputMode handle)
    {
        this.handle = handle;
    }

    public abstract void apply();
}
