/*
 * Describes a request for text for a Binding target. It holds the current text, a useDefault flag
 * that starts false and an optional pending asynchronous text; resolveText decides which one
 * supplies the result.
 */
package app.view.input;

import java.util.concurrent.CompletionStage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Binding;
import app.util.Promise;

public final class TextRequest extends ContextHolder {
    private Binding target;
    private String text;
    private boolean useDefault;
    private CompletionStage<String> pendingText;

    @Nonnull
    public final Binding getTarget() {
        return target;
    }

    private void setTarget(@Nonnull final Binding value) {
        target = value;
    }

    @Nonnull
    public final String getText() {
        return text;
    }

    public final void setText(@Nonnull final String value) {
        text = value;
    }

    public TextRequest(@Nonnull final ToolContext context, @Nonnull final Binding target, @Nonnull final String text) {
        super(context);
        setTarget(target);
        setText(text);
        setUseDefault(false);
    }

    public final boolean isUseDefault() {
        return useDefault;
    }

    public final void setUseDefault(final boolean value) {
        useDefault = value;
    }

    @Nullable
    public final CompletionStage<String> getPendingText() {
        return pendingText;
    }

    public final void setPendingText(@Nullable final CompletionStage<String> value) {
        pendingText = value;
    }

    @Nonnull
    final CompletionStage<String> resolveText() {
        // A pending stage wins only while useDefault is false. Otherwise the result is an already
        // completed stage with the current text, or with null when useDefault is set. Example:
        // useDefault true with a pending stage set yields a completed null and ignores the stage.
        return !isUseDefault() && getPendingText() != null ? getPendingText() : Promise.completedWith(isUseDefault() ? null : getText());
    }
}
