package app.view;

import app.util.Errors;
import app.util.Holder;
import app.util.MapUtils;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Caches styled items for one canvas object. Styled items are cached to improve overall drawing performance.
 * 
 * @param <T> The type of item which is cached
 * @see #attach
 * @see #detach
 */
public abstract class ItemCache<T>
{
    /**
     * Keys are the items themselves, so T needs consistent equals and hashCode. create may return
     * null, and that null is stored as the item's entry as well.
     */
    private final HashMap<T, CanvasObject> cache = new HashMap<>();
    private Canvas canvas;
    private boolean enabled = true;

    /**
     * Initializes a new instance.
     */
    protected ItemCache()
    {
    }

    /**
     * Gets the canvas object hosting the cache.
     * 
     * @return The canvas object or null if the cache is not yet attached
     */
    @Nullable
    public final Canvas getCanvas()
    {
        return canvas;
    }

    /**
     * Sets the canvas object hosting the cache.
     * 
     * @param value new value to set
     */
    protected final void setCanvas(@Nullable Canvas value)
    {
        this.canvas = value;
    }

    /**
     * @param canvas Canvas object hosting the cache
     * @see #setCanvas(Canvas)
     */
    public void attach(@Nonnull Canvas canvas)
    {
        // The check is explicit because create later dereferences getCanvas() without a null test.
        if (canvas == null)
        {
            throw Errors.nullNamed("canvas");
        }
        setCanvas(canvas);
    }

    /**
     * @param canvas Canvas object hosting the cache
     * @see #setCanvas(Canvas)
     */
    public void detach(@Nonnull Canvas canvas)
    {
        // Clears the host whichever canvas is passed.
        setCanvas(null);
    }

    /**
     * Gets whether item caching is enabled, {@code true} by default.
     * 
     * @return {@code true} if caching is enabled, otherwise {@code false}
     */
    public final boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Determines whether item caching is enabled. Invokes {@link #onEnable} or {@link #onDisable} when the value
     * changes.
     * 
     * @param value new value to set
     * @see #isEnabled
     */
    public final void setEnabled(boolean value)
    {
        boolean exec = Canvas.earlyExit();
        // Callbacks fire only on an actual change; repeated calls with the same value do nothing.
        if (enabled != value)
        {
            enabled = value;
            if (enabled)
            {
                onEnable();
                if (exec)
                {
                    return;
                }
            }
            onDisable();
        }
    }

    /**
     * Callback invoked when the cache is enabled and was previously disabled with a call to setEnabled(false).
     */
    protected abstract void onEnable();

    /**
     * Callback invoked when the cache was most recently disabled with a call to setEnabled(false) and was previously
     * enabled.
     */
    protected abstract void onDisable();

    /**
     * Creates the provider that creates the styled item for the specified item.
     * 
     * @param item object to create the styled item for
     * @return newly created provider
     */
    @Nullable
    protected abstract StyleProvider createPainter(T item);

    /**
     * Callback invoked to obtain a visual style for the specified item.
     * 
     * @param item object to create the style for
     * @return newly created style
     */
    @Nullable
    protected abstract CanvasObjectGroup createStyle(T item);

    /**
     * Returns the cached styled item for the given item. If none is cached and caching is enabled, a new one is
     * created and cached.
     * 
     * @param item The object to look for
     * @return styled item associated with the specified object, or null if no such item exists.
     */
    @Nullable
    protected CanvasObject getOrCreate(T item)
    {
        Holder<CanvasObject> style = new Holder<>();
        // On a miss while caching is disabled, nothing is stored and null is returned, but the
        // canvas is still repainted.
        if (!MapUtils.lookup(cache, item, style))
        {
            if (isEnabled())
            {
                // create reads getCanvas().getRenderContext(), so the cache must be attached before the
                // first miss while enabled.
                style.value = create(item);
                cache.put(item, style.value);
            }

            Canvas target = getCanvas();
            if (target != null)
            {
                // Triggers repaint
                target.repaint();
            }
        }
        return style.value;
    }

    /**
     * Removes the styled item associated with the specified item from the cache.
     * 
     * @param item The object for which to remove the styled item
     */
    protected void remove(T item)
    {
        Holder<CanvasObject> style = new Holder<>();
        // Entries that hold null are dropped without a dispose call.
        if (MapUtils.lookup(cache, item, style) && style.value != null)
        {
            dispose(style.value);
        }

        // Removing an item that was never cached is harmless, but it still triggers a repaint.
        cache.remove(item);

        Canvas target = getCanvas();
        if (target != null)
        {
            target.repaint();
        }
    }

    /**
     * Creates a styled item for the given item.
     * 
     * @param item object to create the styled item for
     * @return newly created styled item, or null if no provider or style is available
     */
    @Nullable
    protected CanvasObject create(T item)
    {
        // The painter is asked for first, so createStyle is never called for items without a
        // painter.
        StyleProvider provider = createPainter(item);
        if (provider == null)
        {
            return null;
        }
        CanvasObjectGroup style = createStyle(item);
        if (style == null)
        {
            return null;
        }
        return provider.createStyle(getCanvas().getRenderContext(), style, item);
    }

    /**
     * Disposes a styled item.
     * 
     * @param item styled item to dispose
     */
    protected void dispose(@Nonnull CanvasObject item)
    {
        item.removeFromTree();
    }
}
