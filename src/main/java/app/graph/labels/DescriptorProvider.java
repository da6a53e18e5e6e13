package app.graph.labels;


import app.binding.Binding;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides a {@link CandidateDescriptor} for a context {@link Appearance}.
 */
public interface DescriptorProvider {

    /**
     * Gets the descriptor for the context {@link Appearance}.
     * @param context The global context.
     * @param parameter The local layout parameter.
     * @return The descriptor or <code>null</code> if none.
     */
    @Nullable
    CandidateDescriptor getParameters(@Nonnull Binding context, @Nonnull Appearance parameter);
}
