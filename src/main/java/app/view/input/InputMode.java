/*
 * The contract for an input mode: attach with a context and controller, try to begin, restart,
 * detach, and report its priority.
 */
package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface InputMode {

    void attach(@Nonnull final ToolContext toolContext, @Nonnull final ConcurrencyController handler);

    boolean tryBegin();

    void restart();

    void detach(@Nonnull final ToolContext toolContext);

    @Nullable
    ToolContext getContext();

    int getPriority();
}
