package app.graph.labels;

import app.util.Marker;
import app.binding.Binding;
import app.graph.labeling.DescriptorWrapperLabelModelParameter;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.Validator;
import A.A.A.properties.ViewContext;

/**
 * Binding position that pairs a wrapped position with the {@link DescriptorWrapperLabelModel} it belongs to.
 * Support checks are delegated to the wrapped position.
 */
@Marker
@Deprecated
public class DelegatingLabelModel implements Appearance, Validator {
    
    /**
     * The wrapped position stays replaceable through setPosition, while the owning model is fixed
     * at construction.
     */
    private Appearance position;
    private final DescriptorWrapperLabelModel model;

    /**
     * @return The wrapped position.
     */
    final Appearance getPosition() {
        return position;
    }

    /**
     * @param position The new wrapped position.
     */
    final void setPosition(Appearance position) {
        this.position = position;
    }

    /**
     * Creates a position that wraps the given position for the given model.
     * @param position the wrapped position.
     * @param model the model this position belongs to.
     */ 
    public DelegatingLabelModel(Appearance position, DescriptorWrapperLabelModel model) {
        this.position = position;
        this.model = model;
    }
    
    
    /**
     * @return The descriptor of the model this position belongs to.
     */
    final CandidateDescriptor getLayout() {
        return model.getDescriptor();
    }

    @Override
    public final LabelModel getModel() {
        return model;
    }

    @Override
    public final boolean accepts(Binding binding) {
        // Support follows the wrapped position, not the wrapping model.
        return position.accepts(binding);
    }

    @Override
    public final DelegatingLabelModel clone() {
        // Returns itself, so a clone shares later changes made through setPosition.
        return this;
    }

    @Override
    public final boolean accepts(ViewContext context, Object value) {
        return true;
    }
    
    @Override
    public final ValueConverter createValue(ViewContext context, Object value) {
        // The converter captures the currently wrapped position at call time.
        return new DescriptorWrapperLabelModelParameter(position, model);
    }
}
