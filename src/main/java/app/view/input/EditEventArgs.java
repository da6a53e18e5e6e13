package app.view.input;

import javax.annotation.Nullable;

/**
 * The arguments of the text editor's events: the edit was committed or canceled, or its text
 * changed. The editor itself is the sender.
 */
public class EditEventArgs extends ContextHolder {
    /**
     * The context may be null; it goes to ContextHolder as given.
     */
    public EditEventArgs(@Nullable ToolContext context) {
        super(context);
    }
}
