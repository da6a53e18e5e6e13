package app.binding;

import app.util.ListEnumerable;

import javax.annotation.Nonnull;

/**
 * An {@link EditableItem} that has bindings.
 */
public interface Endpoint extends EditableItem {
    /**
     * Gets the bindings.
     */
    @Nonnull
    ListEnumerable<Endpoint2> getBindings();
}
