package app.graph.labels;


import app.binding.Binding;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link DescriptorProvider} that always provides the same descriptor, regardless of context or layout.
 */
public final class FixedDescriptorProvider implements DescriptorProvider {

    private final CandidateDescriptor descriptor;
    @Nonnull
    public final static DescriptorProvider EXTERNAL = new FixedDescriptorProvider(LabelCandidateDescriptor.externalDescriptor);
    @Nonnull
    public final static DescriptorProvider INTERNAL = new FixedDescriptorProvider(LabelCandidateDescriptor.internalDescriptor);

    /**
     * Initializes a new instance of the {@link FixedDescriptorProvider} class.
     * @param descriptor The descriptor to provide.
     */
    public FixedDescriptorProvider(@Nullable CandidateDescriptor descriptor) {
        // Null is accepted and then returned as "no descriptor" for every parameter.
        this.descriptor = descriptor;
    }

    @Override
    public final CandidateDescriptor getParameters(Binding context, Appearance parameter) {
        return this.descriptor;
    }
}
