/*
 * Deprecated event argument that holds an optional source, a required ContextUtil target and an
 * optional payload, all fixed at construction. It also has a mutable handled flag.
 */
package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.EventArgs;
import app.util.Marker;

@Marker @Deprecated
public class SnapEvent implements EventArgs {

    private final Object payload;

    public final boolean isHandled() {
        return this.handled;
    }

    public final void setHandled(final boolean v) {
        this.handled = v;
    }

    /**
     * Starts false and changes only through setHandled.
     */
    private boolean handled;

    /**
     * The two-argument form leaves the source null and keeps the target and payload as given.
     */
    public SnapEvent(@Nonnull final ContextUtil target,
                     @Nullable final Object payload) {
        this(null, target, payload);
    }

    public SnapEvent(@Nullable final Object source,
                     @Nonnull final ContextUtil target,
                     @Nullable final Object payload) {
        this.source = source;
        this.target = target;
        this.payload = payload;
    }

    @Nullable
    public final Object getPayload() {
        return this.payload;
    }

    @Nullable
    public final Object getSource() {
        return this.source;
    }

    private final Object source;

    @Nonnull
    public final ContextUtil getTarget() {
        return this.target;
    }

    private final ContextUtil target;
}
