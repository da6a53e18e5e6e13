/*
 * Checks how a SelectionTracker drives ItemFlags through a drag session: attach starts
 * initialization and hands over the context, refresh finishes it and tells the listeners, detach
 * ends it. The ItemFlags reach the tracker only through the context's lookup, and the second test
 * covers a disabled instance and a release that cancels.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import app.binding.Lookup;
import org.junit.jupiter.api.Test;

class ItemFlagsTest {

    /**
     * The lookup answers any type the flags object is an instance of and null for everything else,
     * so the context carries exactly this one ItemFlags.
     */
    private static ContextHolder contextServing(final ItemFlags flags) {
        return new ContextHolder(ToolContext.createWithStyle(null, new Lookup() {
            @Override
            public <T> T lookup(Class<T> type) {
                return type.isInstance(flags) ? type.cast(flags) : null;
            }
        }));
    }

    @Test
    void aDragSessionStartsInitializesAndEndsThroughTheTracker() {
        final ItemFlags flags = new ItemFlags();
        final List<ToolContext> told = new ArrayList<>();
        flags.addListener((sender, args) -> told.add(args.getContext()));
        final ContextHolder drag = contextServing(flags);
        final SelectionTracker tracker = new SelectionTracker();

        // Attaching leaves the flags initializing and holding the drag's context.
        tracker.attach(this, drag);
        assertTrue(flags.isInitializing());
        assertSame(drag.getContext(), flags.getContext());
        tracker.refresh(this, drag);
        tracker.refresh(this, drag);
        // Two refreshes leave the flags initialized while the listener is told only once, with the
        // drag's context.
        assertTrue(flags.isInitialized());
        assertEquals(List.of(drag.getContext()), told);

        new SelectionTracker().attach(this, drag);
        // A second tracker attaching the same context does not fail, but attaching the busy flags
        // directly throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> flags.attach(drag.getContext()));
        tracker.detach(this, drag);
        // After detach the flags are inactive and no longer hold a context.
        assertFalse(flags.isActive());
        assertNull(flags.getContext());
    }

    @Test
    void aDisabledContextIsNeverAttachedAndReleaseCancels() {
        final ItemFlags flags = new ItemFlags();
        final ContextHolder drag = contextServing(flags);
        final SelectionTracker tracker = new SelectionTracker();
        flags.setEnabled(false);
        tracker.attach(this, drag);
        tracker.refresh(this, drag);
        // While disabled, neither attach nor refresh makes the flags active.
        assertFalse(flags.isActive());

        flags.setEnabled(true);
        tracker.attach(this, drag);
        tracker.release(this, drag);
        // Release after attach cancels the session and leaves the flags inactive.
        assertFalse(flags.isActive());
        tracker.refresh(this, drag);
        // A refresh after the cancel does not initialize the flags.
        assertFalse(flags.isInitialized());
    }
}
