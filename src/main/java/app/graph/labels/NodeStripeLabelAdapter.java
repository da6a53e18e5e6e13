/*
 * Lets an ordinary label model be used for labels whose owner is a LabelNode. Each parameter is a
 * StripeNode wrapping another parameter. computeBounds builds a temporary LabelVisual on a new
 * Path set up from the LabelNode's insets, then asks the wrapped parameter's model for bounds in
 * that substitute context instead of the real one. StripeNode.accepts admits only contexts owned
 * by a LabelNode, which is what createStripeFrame's cast relies on.
 */
package app.graph.labels;

import app.binding.Binding;
import app.util.Attributes;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import A.A.A.properties.Validator;
import app.binding.LabelNode;
import app.binding.LabelVisual;
import app.binding.Lookup;
import app.binding.Path;
import app.geometry.OrientedRect;
import app.graph.labeling.NodeLabelModelStripeLabelModelParameter;
import app.util.SingleValueBase;

import javax.annotation.Nonnull;

/**
 * A {@link LabelModel} for labels of {@link LabelNode} items. Each parameter wraps another parameter whose bounds
 * are computed for a temporary label on an owner that has the bounds of the {@link LabelNode}.
 */
@app.properties.Binding(name = "NodeLabelModelStripeLabelModelAdapter")
@Attributes(nullable = false, required = true, deprecated = false)
public class NodeStripeLabelAdapter implements LabelModel {

    /**
     * Shared instance; StripeNode.createValue writes a null owner for parameters of this instance.
     */
    @app.properties.Binding(name = "Instance")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public static final NodeStripeLabelAdapter INSTANCE = new NodeStripeLabelAdapter();

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        // Only types this object implements are answered; everything else, including LabelPlacer,
        // gives null.
        if(type.isInstance(this)) {
            return (TLookup)this;
        }
        return null;
    }

    @Override
    public final OrientedRect computeBounds(Binding context, Appearance parameter) {
        // The wrapped model sees the substitute frame, so its bounds are relative to the stripe
        // owner built from the insets.
        final Binding oldContext = createStripeFrame(context, parameter);
        // Assumes the parameter is a StripeNode; any other type fails the cast.
        final Appearance oldLayout = ((StripeNode)parameter).getWrapped();
        return oldLayout.getModel().computeBounds(oldContext, oldLayout);
    }

    @Override
    public final Appearance createDefaultPosition() {
        // Wraps the default parameter of NodeLayoutBuilder.north's model, so it is owned by this
        // adapter.
        return wrap(NodeLayoutBuilder.north.getModel().createDefaultPosition());
    }

    /**
     * Wraps the specified parameter into a parameter of this model.
     * @param node The parameter to wrap.
     * @return The wrapping parameter.
     */
    @Nonnull
    public final Appearance wrap(@Nonnull Appearance node) {
        // Creates a new wrapper on every call, owned by this instance.
        return new StripeNode(this, node);
    }

    private Binding createStripeFrame(Binding context, Appearance parameter) {
        // Fails with a ClassCastException unless the context owner is a LabelNode.
        final LabelNode labelNode = (LabelNode)context.getOwner();
        final Appearance entryLayout = ((StripeNode)parameter).getWrapped();

        final Path path = new Path();
        path.setGraphModel(labelNode.getInsets());
        // Copies name, preferred size and style from the real context so the wrapped model
        // measures the same label.
        final LabelVisual oldContext = new LabelVisual(path, context.getName(), entryLayout);
        oldContext.setLayout(context.getPreferredSize());
        oldContext.setStyle(context.getStyle());
        oldContext.setLayout(context.getPreferredSize());
        // Makes the temporary label the single item in the path's actions, linking owner and label
        // in both directions.
        path.setActions(new SingleValueBase<Binding>(oldContext));
        return oldContext;
    }

    @Override
    public Lookup getVisibility(Binding context, Appearance parameter) {
        // No candidate descriptor is offered for these parameters.
        return Lookup.EMPTY;
    }

    static final class StripeNode implements Appearance, Validator {

        private LabelModel owner;
        private Appearance wrapped;

        public StripeNode(LabelModel owner, Appearance wrapped) {
            this.setOwner(owner);
            this.setWrapped(wrapped);
        }

        @Override
        public final StripeNode clone() {
            // Returns the same instance; both fields are set only in the constructor through
            // private setters.
            return this;
        }

        @Override
        public final LabelModel getModel() {
            return this.owner;
        }

        private void setOwner(LabelModel wrapped) {
            this.owner = wrapped;
        }

        public final Appearance getWrapped() {
            return this.wrapped;
        }

        private void setWrapped(Appearance wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public final boolean accepts(Binding context) {
            return context.getOwner() instanceof LabelNode;
        }

        @Override
        public final boolean accepts(ViewContext context, Object value) {
            return true;
        }

        @Override
        public final ValueConverter createValue(ViewContext context, Object value) {
            // A null owner is written when the owner is the shared INSTANCE; any other owner is
            // written out explicitly.
            return new NodeLabelModelStripeLabelModelParameter(this.getModel() == NodeStripeLabelAdapter.INSTANCE ? null : this.getModel(), this.getWrapped());
        }
    }
}
