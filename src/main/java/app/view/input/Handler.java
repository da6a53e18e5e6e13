package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Binding;

/**
 * Configures the text editor for one label edit, before the editor starts (see
 * {@link SelectionState2#getAnchor()}).
 */
public interface Handler {
    /**
     * Runs before the editor starts, so settings made here apply to this edit.
     */
    void handle(@Nonnull ToolContext context, @Nonnull NodeView editor, @Nonnull Binding label);
}
