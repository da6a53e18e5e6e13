package app.view.input;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.KeyStroke;

import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Attributes;
import app.view.Canvas;
import app.view.VisualTemplates;

/** A display name, commonly derived from a key associated with this item. */
class LocalizedLabel implements ContextUtil
{
    /**
     * getKeyStrokes returns this list itself, not a copy.
     */
    private final List<KeyStroke> keyStrokes;
    private ChangeListener listener;

    @Override
    public final void addListener(@Nonnull final ChangeListener listener)
    {
        // The label registers with ListenerHub only when its first listener arrives, and
        // unregisters once the chain is empty again.
        if (this.listener == null)
        {
            ListenerHub.attach(this);
        }
        this.listener = ArrayUtil.add(ChangeListener.ListenerChain.of(this.listener),
                ChangeListener.ListenerChain.of(listener));
    }

    @Override
    public final void removeListener(@Nonnull final ChangeListener listener)
    {
        this.listener = ArrayUtil.remove(ChangeListener.ListenerChain.of(this.listener),
                ChangeListener.ListenerChain.of(listener));
        if (this.listener == null)
        {
            ListenerHub.detach(this);
        }
    }

    private final String key;
    /**
     * True means the text and key strokes still have to be looked up by key.
     */
    private boolean loaded;

    private String text;

    /**
     * Creates a label with fixed text.
     *
     * @param text
     *            Text that describes the label.
     */
    LocalizedLabel(@Nullable final String text)
    {
        // Null becomes the empty string, so getText never returns null for a fixed-text label.
        this.text = text != null ? text : "";
        this.keyStrokes = new ArrayList<KeyStroke>(0);
        this.key = null;
        // No key and no pending load, so ensureLoaded leaves the fixed text untouched.
        this.loaded = false;
    }

    @Override
    public final boolean canExecute(@Nullable final Object clues, @Nullable final Object sender)
    {
        // A sender that is not a Canvas is passed on as null.
        final Canvas context = sender instanceof Canvas ? (Canvas) sender : null;
        return ListenerHub.test(this, clues, context);
    }

    @Override
    public final void execute(@Nullable final Object clues, @Nullable final Object sender)
    {
        final Canvas context = sender instanceof Canvas ? (Canvas) sender : null;
        ListenerHub.fire(this, clues, context);
    }

    protected void fireEvent(final EventArgs args)
    {
        if (this.listener != null)
        {
            this.listener.onChanged(this, args);
        }
    }

    final void notifyChanged()
    {
        this.fireEvent(EventArgs.EMPTY);
    }

    /**
     * Key strokes associated with this label.
     *
     * @return The key strokes of this item.
     */
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final List<KeyStroke> getKeyStrokes()
    {
        this.ensureLoaded();
        return this.keyStrokes;
    }

    /**
     * Display name, commonly derived from a key associated with this item.
     *
     * @return The text of this item.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public final String getText()
    {
        this.ensureLoaded();
        return this.text;
    }

    @Override
    public String toString()
    {
        return this.getText();
    }

    /**
     * Creates a label that loads its text and key strokes on first use.
     *
     * @param index
     *            Key used to look up the text and key strokes.
     * @param useKey
     *            Whether loading is still pending.
     */
    private LocalizedLabel(@Nonnull final String index, final boolean useKey)
    {
        this.key = index;
        this.loaded = useKey;
        this.keyStrokes = new ArrayList<KeyStroke>(1);
    }

    private void ensureLoaded()
    {
        if (this.loaded)
        {
            // A pending label without a key keeps its current text and key strokes.
            if (this.key == null)
            {
                return;
            }

            // Cleared before the lookups so they run at most once, even when they return null.
            this.loaded = false;

            final String localization = VisualTemplates.getLocalizedString(this.key);
            this.text = localization != null ? localization : "";

            final List<KeyStroke> keyStrokes = VisualTemplates.getKeyStrokes(this.key);
            if (keyStrokes != null)
            {
                // Appended to the final list. Because loading happens once, the strokes are not
                // duplicated.
                this.keyStrokes.addAll(keyStrokes);
            }
        }
    }

    /**
     * Creates a label whose text is looked up by key on first use.
     *
     * @param name
     *            Key used to look up the text.
     * @return Label based on name provided.
     */
    static LocalizedLabel of(final String name)
    {
        // Nothing is looked up until the first getText, getKeyStrokes or toString call.
        return new LocalizedLabel(name, true);
    }
}
