/*
 * Positions a label centered horizontally above (north) or below (south) the bounds of a Node2
 * owner, shifted outward by yOffset. Each instance owns its own north and south SandwichNode
 * parameters. The static north and south belong to a shared SharedSandwichModel whose offset
 * cannot be changed, and the static block wires those two into the shared model's fields.
 * getParameters offers both sides as candidates, getVisibility marks this model's parameters as
 * external candidates, and placement is delegated to LabelBuilder.
 */
package app.graph.labels;

import app.binding.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import A.A.A.properties.Validator;
import app.binding.Lookup;
import app.binding.Node2;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.PointView;
import app.graph.labeling.SandwichParameter;
import app.util.QueryIterable;
import app.util.Views;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Places a label above or below the node.
 */
@app.properties.Binding(name = "SandwichLabelModel")
@Attributes(nullable = false, required = true, deprecated = false)
public class SandwichLabelModel implements LabelModel, LabelParameterProvider {

    /**
     * Distance the label is moved away from the node edge; 0 places it right at the edge.
     */
    private double yOffset = 0;

    /**
     * Places a label above the node.
     */
    @app.properties.Binding(name = "North")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final static Appearance north;
    /**
     * Places a label below the node.
     */
    @app.properties.Binding(name = "South")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final static Appearance south;

    static {
        // Constructing the shared model also runs its field initializers, creating its own nodes;
        // lines below replace them so the shared model's getNorth and getSouth return the public
        // constants.
        SandwichLabelModel model = new SharedSandwichModel();
        south = new SandwichNode(ExteriorLabelModel.SandwichPosition.SOUTH, model);
        north = new SandwichNode(ExteriorLabelModel.SandwichPosition.NORTH, model);
        model.southNode = south;
        model.northNode = north;
    }

    /**
     * Per-instance parameters whose getModel returns this instance, so they carry this instance's
     * offset.
     */
    private Appearance southNode = new SandwichNode(ExteriorLabelModel.SandwichPosition.SOUTH, this);
    private Appearance northNode = new SandwichNode(ExteriorLabelModel.SandwichPosition.NORTH, this);

    @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "YOffset")
    @Attributes(nullable = false, required = true)
    public double getYOffset() {
        return this.yOffset;
    }

    @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @app.properties.Binding(name = "YOffset")
    @Attributes(nullable = false, required = true)
    public void setYOffset(double value) {
        this.yOffset = value;
    }

    @Nonnull
    public Appearance getNorth() {
        return this.northNode;
    }

    @Nonnull
    public Appearance getSouth() {
        return this.southNode;
    }

    @Override
    public final OrientedRect computeBounds(Binding context, Appearance parameter) {
        // Parameters of other types become null and fall into the identity result below.
        SandwichNode theLayout = parameter instanceof SandwichNode ? (SandwichNode)parameter : null;
        double w = context.getPreferredSize().width;
        double h = context.getPreferredSize().height;
        // Written as !(w >= 0) so a NaN width or height also returns the identity rect, as do
        // negative sizes and non-Node2 owners.
        if(theLayout == null || !(w >= 0) || !(h >= 0) || !(context.getOwner() instanceof Node2)) {
            return OrientedRect.IDENTITY;
        }
        final PointView box = ((Node2)context.getOwner()).getPointView();
        // Centers the label: box x 10, width 100 and label width 40 give 10 + 50 - 20 = 40.
        double x = box.getX() + box.getWidth() * 0.5 - w * 0.5;
        if(theLayout.side == ExteriorLabelModel.SandwichPosition.NORTH) {
            // The y passed for north is the node top minus yOffset; box y 20 with offset 5 gives
            // 15.
            return new OrientedRect2(x, box.getY() - this.yOffset, w, h, 0, -1);
        } else {
            // For south the y is bottom plus label height plus offset: y 20, height 30, h 10,
            // offset 5 gives 65.
            return new OrientedRect2(x, box.getY() + box.getHeight() + h + this.yOffset, w, h, 0, -1);
        }
    }

    @Override
    public Appearance createDefaultPosition() {
        // South is the default side, using this instance's own node.
        return this.getSouth();
    }

    @Override
    public Lookup getVisibility(Binding context, Appearance parameter) {
        // A parameter owned by another model, such as the static constants when this is not the
        // shared model, gets an empty lookup.
        return parameter.getModel() == this ? LabelCandidateDescriptor.externalLookup : Lookup.EMPTY;
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        // Only these two types are answered; any other type, including LabelModel itself, yields
        // null.
        if(type == LabelParameterProvider.class) {
            return (TLookup)this;
        } else if(type == LabelPlacer.class) {
            return (TLookup)LabelBuilder.INSTANCE;
        }
        return null;
    }

    @Override
    public final QueryIterable<Appearance> getParameters(Binding context, LabelModel owner) {
        ArrayList<Appearance> list = new ArrayList<>();
        // Unlike the other models there is no owner == this check; the owner's own nodes are
        // returned, and a non-SandwichLabelModel owner fails the cast.
        list.add(((SandwichLabelModel)owner).getNorth());
        list.add(((SandwichLabelModel)owner).getSouth());
        return Views.asQuery(list);
    }

    private static class SandwichNode implements Appearance, Validator {

        final ExteriorLabelModel.SandwichPosition side;
        private final SandwichLabelModel owner;

        SandwichNode(@Nonnull ExteriorLabelModel.SandwichPosition side, SandwichLabelModel owner) {
            this.side = side;
            this.owner = owner;
        }

        @Override
        public final LabelModel getModel() {
            return this.owner;
        }

        @Override
        public final boolean accepts(Binding context) {
            // Only Node2 owners are accepted, matching the check in computeBounds.
            return context.getOwner() instanceof Node2;
        }

        @Override
        public final SandwichNode clone() {
            // Returns the same instance; both fields are final.
            return this;
        }

        @Override
        public String toString() {
            return this.side.toString();
        }

        @Override
        public final boolean accepts(ViewContext context, Object value) {
            return true;
        }

        @Override
        public final ValueConverter createValue(ViewContext context, Object value) {
            // south.getModel() is the shared model, so its parameters are written with a null
            // owner and those of other instances with their owner.
            return new SandwichParameter(this.side, this.owner == south.getModel() ? null : this.owner);
        }
    }

    /**
     * Backs the static north and south; its offset stays at 0.
     */
    private static class SharedSandwichModel extends SandwichLabelModel {

        @Override
        public double getYOffset() {
            return super.getYOffset();
        }

        @Override
        public void setYOffset(double value) {
            // Rejects every change, so the shared constants always place labels directly at the
            // node edge.
            throw new IllegalStateException("Cannot change the offset of the shared static instance.");
        }
    }
}
