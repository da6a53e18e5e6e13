/*
 * Combines several label models into one, and each parameter it hands out is a ModelParameterPair
 * that holds this composite and a parameter of one sub model. Bounds and candidate descriptors
 * come from forwarding to that inner parameter's own model. getParameters gathers the candidates
 * of every sub model that offers a LabelParameterProvider. placeLabel asks each sub model of a
 * composite for a placement and lets LabelBuilder pick among them. Snapping goes to a
 * CompositeLabelModel2 built on the same list.
 */
package app.graph.labels;

import app.binding.Binding;
import app.util.Attributes;
import A.A.A.properties.AccessMode;
import app.binding.Lookup;
import app.geometry.OrientedRect;
import app.util.QueryIterable;
import app.util.Views;
import app.view.input.SnapEventHandler;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A label model that is composed of multiple sub models.
 */
@app.properties.Binding(name = "CompositeLabelModel", contentProperty = "LabelModels")
@Attributes(nullable = false, required = true, deprecated = false)
public class CompositeLabelModel implements LabelModel, LabelParameterProvider, LabelPlacer {

    /**
     * Fallback source of a default parameter when the sub model list is empty, used by
     * createDefaultPosition and placeLabel.
     */
    private static final LabelModel defaultModel = Painter.INSTANCE;

    private final ArrayList<LabelModel> labelModels = new ArrayList<>();

    @Nonnull
    @app.properties.Binding(name = "LabelModels", access = AccessMode.CONTENT)
    @Attributes(nullable = false, required = true)
    public final List<LabelModel> getLabelModels() {
        // Returns the backing list itself, so sub models added through it change every later
        // result, including the list shared with CompositeLabelModel2.
        return this.labelModels;
    }

    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> type) {
        // Any type this object implements yields this; SnapEventHandler yields a new wrapper per
        // call; every other type yields null.
        if(type.isInstance(this)) {
            return (TLookup)this;
        } else if(type == SnapEventHandler.class) {
            return (TLookup)new CompositeLabelModel2(this.labelModels);
        }
        return null;
    }

    @Override
    public final OrientedRect computeBounds(Binding context, Appearance parameter) {
        // Assumes the parameter came from this model; any other Appearance type fails the cast.
        final ModelParameterPair options = (ModelParameterPair)parameter;
        return options.getNode().getModel().computeBounds(context, options.getNode());
    }

    @Override
    public final Appearance createDefaultPosition() {
        // With models [A, B] the default wraps A's default; with none it wraps Painter.INSTANCE's
        // default, so the result is never a bare sub model parameter.
        return this.labelModels.size() > 0 ? new ModelParameterPair(this, this.labelModels.get(0).createDefaultPosition()) : new ModelParameterPair(this, defaultModel.createDefaultPosition());
    }

    @Override
    public final Lookup getVisibility(Binding context, Appearance parameter) {
        if(parameter instanceof ModelParameterPair) {
            return new CompositeLookup(context, (ModelParameterPair)parameter);
        }
        return Lookup.EMPTY;
    }

    @Override
    public final QueryIterable<Appearance> getParameters(Binding context, LabelModel owner) {
        // Parameters are produced only for this model itself; any other owner gets an empty
        // result.
        if(owner == this) {
            final ArrayList<Appearance> parameters = new ArrayList<>();
            for(final Object model : this.labelModels){
                // Sub models without a provider add nothing; with providers giving 3 and 2
                // parameters the result has 5 pairs, in list order, each owned by this.
                final LabelParameterProvider provider = ((LabelModel)model).lookup(LabelParameterProvider.class);
                if(provider != null) {
for(final Object parameter : provider.getParameters(context, (LabelModel)model)){
                        parameters.add(new ModelParameterPair(this, (Appearance)parameter));
}
                }
            }
            return Views.asQuery(parameters);
        } else {
            return QueryIterable.EMPTY;
        }
    }

    @Override
    public final Appearance placeLabel(Binding context, LabelModel label, OrientedRect bounds) {
        // A non-composite label just gets its own default position, not one of this composite's
        // pairs.
        if(!(label instanceof CompositeLabelModel)) {
            return label.createDefaultPosition();
        }
        final CompositeLabelModel other = (CompositeLabelModel)label;
        final ArrayList<Object> layoutParameters = new ArrayList<>();
        // Candidates come from the passed composite's sub models, one per model, falling back to
        // LabelBuilder where a model has no placer.
        for(final Object labelModel : other.labelModels){
            final LabelPlacer pm = ((LabelModel)labelModel).lookup(LabelPlacer.class);
            if(pm != null) {
                layoutParameters.add(pm.placeLabel(context, (LabelModel)labelModel, bounds));
            } else {
                layoutParameters.add(LabelBuilder.INSTANCE.placeLabel(context, (LabelModel)labelModel, bounds));
            }
        }
        // Ensures get(0) below has an element when the list is empty and LabelBuilder returns
        // null.
        if(layoutParameters.size() == 0) {
            layoutParameters.add(defaultModel.createDefaultPosition());
        }
        final Appearance modelInfo = LabelBuilder.INSTANCE.createParameter(context, bounds, layoutParameters);
        // If LabelBuilder finds no parameter, the first candidate is used.
        return new ModelParameterPair(this, modelInfo != null ? modelInfo : (Appearance)layoutParameters.get(0));
    }

    private final static class CompositeLookup implements Lookup {

        private final Binding frame;
        private final ModelParameterPair compositeNode;

        public CompositeLookup(final Binding frame, final ModelParameterPair compositeNode) {
            this.frame = frame;
            this.compositeNode = compositeNode;
        }

        @Override
        public final <TLookup> TLookup lookup(Class<TLookup> type) {
            if(type == CandidateDescriptor.class) {
                // Answers only for CandidateDescriptor, by asking the inner parameter's model for
                // its own visibility lookup in the same frame.
                return (TLookup) this.compositeNode.getNode().getModel().getVisibility(this.frame, this.compositeNode.getNode()).lookup(CandidateDescriptor.class);
            }
            return null;
        }
    }
}
