package app.graph.labels;

import app.binding.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.geometry.Insets;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.geometry.Transformable;
import app.binding.ItemCollectionProvider;
import app.binding.LabelNode;
import app.binding.Lookup;
import app.binding.TreeUtil;
import app.graph.labeling.StripeLabelModelParameter;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import app.util.QueryIterable;
import app.util.Views;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * LabelModel that places the label along one side of the associated {@link LabelNode}, rotated to that side.
 */
@app.properties.Binding(name = "StripeLabelModel")
@Attributes(nullable = false, required = true, deprecated = false)
public class StripeLabelModel implements LabelModel, LabelParameterProvider {

    
    /**
     * Shared position that places the label at the north side of the associated {@link LabelNode}.
     */
    @app.properties.Binding(name = "North")
    @Attributes(nullable = false, required = true)
    @Nonnull public static final Appearance northPosition;


    
    /**
     * Shared position that places the label at the south side of the associated {@link LabelNode}.
     */
    @app.properties.Binding(name = "South")
    @Attributes(nullable = false, required = true)
    @Nonnull public static final Appearance southPosition;


    
    /**
     * Shared position that places the label at the east side of the associated {@link LabelNode}.
     */
    @app.properties.Binding(name = "East")
    @Attributes(nullable = false, required = true)
    @Nonnull public static final Appearance eastPosition;


    
    /**
     * Shared position that places the label at the west side of the associated {@link LabelNode}.
     */
    @app.properties.Binding(name = "West")
    @Attributes(nullable = false, required = true)
    @Nonnull public static final Appearance westPosition;

    // Read-only instance that backs the shared static positions.
    private static class SharedStripeModel extends StripeLabelModel {

        @Override
        public boolean getUseActualInsets() {
            return super.getUseActualInsets();
        }

        @Override
        public void setUseActualInsets(boolean value) {
            // The shared positions serve many labels, so changing this setting here would affect
            // all of them; setting it always throws.
            throw new IllegalStateException("Cannot change the insets of the shared static instance.");
        }

        @Override
        public double getRatio() {
            return super.getRatio();
        }

        @Override
        public void setRatio(double value) {
            // Locked for the same reason: the ratio of the shared model moves every label that
            // uses its positions.
            throw new IllegalStateException("Cannot change the ratio of the shared static instance.");
        }

        @Override
        public Appearance createDefaultPosition() {
            // Returns the shared constant so every default position of the shared model is the
            // same instance.
            return StripeLabelModel.northPosition;
        }

        @Override
        public Appearance getPosition(@Nonnull StripeSide value) {
            // Maps each side to its shared constant; an unexpected side falls back to north.
            switch (value) {
            case NORTH:
                return northPosition;
            case EAST:
                return eastPosition;
            case SOUTH:
                return southPosition;
            case WEST:
                return westPosition;
            default:
                return northPosition;
            }
        }
    }

    private StripeLayout layout;
    private boolean useActualInsets;
    /**
     * Default 0.5 centers the label across the inset band, or across half the node when the inset
     * is not positive.
     */
    private double ratio = 0.5;

    static {
        SharedStripeModel sharedModel = new SharedStripeModel();
        northPosition = new StripePosition(sharedModel, StripeSide.NORTH);
        eastPosition = new StripePosition(sharedModel, StripeSide.EAST);
        southPosition = new StripePosition(sharedModel, StripeSide.SOUTH);
        westPosition = new StripePosition(sharedModel, StripeSide.WEST);
    }

    public StripeLabelModel() {
        super();
        // All factors are zero here; computeBounds reconfigures the layout for each call before
        // using it.
        layout = new StripeLayout(this, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Gets whether the actual insets of the node are used instead of its label insets to determine
     * the distance of the label from the node border.
     *
     * @return The current value.
     */
    @app.properties.Binding(name = "UseActualInsets")
    @DefaultValue(booleanValue = false, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    @Attributes(nullable = false, required = true)
    public boolean getUseActualInsets() {
        return useActualInsets;
    }

    /**
     * Sets whether the actual insets of the node are used instead of its label insets.
     *
     * @param value The new value.
     * @see #getUseActualInsets
     */
    @app.properties.Binding(name = "UseActualInsets")
    @DefaultValue(booleanValue = false, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    @Attributes(nullable = false, required = true)
    public void setUseActualInsets(boolean value) {
        useActualInsets = value;
    }

    /**
     * Gets the ratio by which the inset of the side (or, if that is not positive, the node's extent)
     * is multiplied to obtain the distance of the label's center from the node border.
     *
     * @return The ratio.
     * @see #getUseActualInsets()
     */
    @app.properties.Binding(name = "Ratio")
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.5)
    @Attributes(nullable = false, required = true)
    public double getRatio() {
        return ratio;
    }

    /**
     * Sets the ratio (see getter).
     *
     * @param value The new value.
     */
    @app.properties.Binding(name = "Ratio")
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.5)
    @Attributes(nullable = false, required = true)
    public void setRatio(double value) {
        ratio = value;
    }


    /**
     * Calculates the bounds of the label for the given position.
     */
    @Override
    public final OrientedRect computeBounds(Binding binding, Appearance position) {
        //The label geometry depends on the position it is associated with.
        StripePosition swPosition = (StripePosition)position;
        Insets labelInsets;
        LabelNode labelNode; 
        
        ItemCollectionProvider icp = binding.getOwner();
        // Unlike the stretch model, a missing LabelNode is not handled here; a null result fails
        // at the next inset read.
        labelNode = icp instanceof LabelNode ? (LabelNode)icp : icp.lookup(LabelNode.class);

        if (getUseActualInsets()) {
            labelInsets = TreeUtil.getRequiredSpace(labelNode);
        } else {
            labelInsets = labelNode.getLayout();
        }

        switch (swPosition.side) {
        case NORTH:
            {
                // Example: top inset 30 and ratio 0.5 give an offset of 15, so the label center is
                // 15 below the top edge.
                double offset = (labelInsets.top <= 0) ? labelNode.getInsets().getHeight() : labelInsets.top;
                offset *= getRatio();
                // The reference point is the middle of the top edge, moved down by the offset; the
                // pivot is the label center.
                layout.configure(0.5, 0.0, 0.0, offset, 0.5, 0.5, 0.0, 0.0, 0);
                break;
            }
        case EAST:
            {
                double offset = (labelInsets.right <= 0) ? labelNode.getInsets().getWidth() : labelInsets.right;
                offset *= getRatio();
                // Reference point is the middle of the right edge, moved left by the offset; the
                // label is rotated a quarter turn.
                layout.configure(1.0, 0.5, -offset, 0.0, 0.5, 0.5, 0.0, 0.0, Math.PI / 2);
                break;
            }
        case SOUTH:
            {
                double offset = (labelInsets.bottom <= 0) ? labelNode.getInsets().getHeight() : labelInsets.bottom;
                offset *= getRatio();
                layout.configure(0.5, 1.0, 0.0, -offset, 0.5, 0.5, 0.0, 0.0, 0);
                break;
            }
        case WEST:
            {
                double offset = (labelInsets.left <= 0) ? labelNode.getInsets().getWidth() : labelInsets.left;
                offset *= getRatio();
                // Reference point is the middle of the left edge, moved right; the label is
                // rotated a quarter turn the other way.
                layout.configure(0.0, 0.5, offset, 0.0, 0.5, 0.5, 0.0, 0.0, -Math.PI / 2);
                break;
            }
        }

        // The placeholder geometry is overwritten by computeLayout.
        OrientedRect2 target = new OrientedRect2(0, 0, 10, 10, 0, -1);
        // The layout is a shared mutable field, so configure and computeLayout must run together,
        // and concurrent calls on one model can interfere.
        layout.apply(this, binding, target);
        return target;
    }

    @Override
    public Appearance createDefaultPosition() {
        return new StripePosition(this, StripeSide.NORTH);
    }

    @Override
    public Lookup getVisibility(Binding binding, Appearance position) {
        return position.getModel() == this ? LabelCandidateDescriptor.internalLookup : Lookup.EMPTY;
    }

    /**
     * Retrieves a label position constant for specifying a position on the node using the specified
     * <code>relativeSide</code>.
     *
     * @param relativeSide the desired side that should be associated with the label.
     * @return a position instance that represents the given side.
     */
    @Nonnull public Appearance getPosition(@Nonnull StripeSide relativeSide) {
        return new StripePosition(this, relativeSide);
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        if (type == LabelParameterProvider.class) {
            return (TLookup)this;
        } else if (type == LabelPlacer.class) {
            return (TLookup)LabelBuilder.INSTANCE; 
        } else if (type == DescriptorProvider.class) {
            return (TLookup)FixedDescriptorProvider.INTERNAL; 
        } else {
            return null;
        }
    }

    /**
     * @return The positions of the given model for all four sides.
     */
    @Override
    public QueryIterable<Appearance> getParameters(Binding binding, LabelModel model) {
        // The given model is cast, so the positions belong to whichever StripeLabelModel is
        // passed.
        StripeLabelModel m = (StripeLabelModel)model;
        ArrayList<Appearance> retVal = new ArrayList<Appearance>();
        retVal.add(m.getPosition(StripeSide.NORTH));
        retVal.add(m.getPosition(StripeSide.SOUTH));
        retVal.add(m.getPosition(StripeSide.EAST));
        retVal.add(m.getPosition(StripeSide.WEST));
        return Views.asQuery(retVal);
    }

    private static class StripeLayout extends AbstractLabelParameter<StripeLabelModel> {

        
        private double xFactor;
        private double yFactor;

        private double xOffset;
        private double yOffset;

        private double pivotX;
        private double pivotY;
        private double pivotXOffset;
        private double pivotYOffset;

        
        private double negCosine;
        private double sine;

        public StripeLayout(StripeLabelModel owner, double xFactor, double yFactor, double xOffset, double yOffset, double pivotX, double pivotY, double pivotXOffset, double pivotYOffset, double rotate) {
            super(owner);
            configure(xFactor, yFactor, xOffset, yOffset, pivotX, pivotY, pivotXOffset, pivotYOffset, rotate);
        }

        // Sets the reference point relative to the node layout, the pivot of the label and its rotation angle.
        final void configure(double xFactor, double yFactor, double xOffset, double yOffset, double pivotX, double pivotY, double pivotXOffset, double pivotYOffset, double rotate) {
            this.xFactor = xFactor;
            this.yFactor = yFactor;
            this.xOffset = xOffset;
            this.yOffset = yOffset;

            this.pivotX = pivotX;
            // The pivot y is stored flipped, so 0 means the label bottom and 1 its top.
            this.pivotY = 1.0 - pivotY;
            this.pivotXOffset = pivotXOffset;
            this.pivotYOffset = pivotYOffset;

            // Stored as negative cosine and sine of the angle; rotate 0 gives the up vector
            // (0,-1).
            this.negCosine = -Math.cos(rotate);
            this.sine = Math.sin(rotate);
        }

        
        @Override
        public void apply(StripeLabelModel owner, Binding binding, Transformable model) {
                                    
            ItemCollectionProvider labelOwner = binding.getOwner();
            LabelNode node = labelOwner instanceof LabelNode ? (LabelNode)labelOwner : null;
            // Width and height -1 mark the result as having no valid placement when the owner is
            // not a LabelNode.
            if (node == null) {
                model.setWidth(-1);
                model.setHeight(-1);
                return;
            }
            PointView node_bounds = node.getInsets();

            // Reference point, for example x + width*0.5 + 0 for the middle of the top edge.
            double gx = node_bounds.getX() + node_bounds.getWidth() * xFactor + xOffset;
            double gy = node_bounds.getY() + node_bounds.getHeight() * yFactor + yOffset;

            SizeD item_size = binding.getPreferredSize();
            double item_width = item_size.width;
            double item_height = item_size.height;

            // The unit vector of the width axis
            double WVX = negCosine;
            double WVY = -sine;

            // The unit vector of the height axis, which is also the up vector
            double HVX = sine;
            double HVY = negCosine;

            // The offsets of the pivot along the width and the height axis
            double offx = -item_width * pivotX - pivotXOffset;
            double offy = item_height * pivotY - pivotYOffset;

            // Moves from the reference point back to the lower left anchor along the rotated axes,
            // so the pivot lands on the reference point.
            model.setAnchorX(gx - offx * WVX - offy * HVX);
            model.setAnchorY(gy - offy * HVY - offx * WVY);
            model.setWidth(item_width);
            model.setHeight(item_height);
            model.setDimensions(HVX, HVY);
        }

        @Override
        public boolean accepts(Binding binding) {
            return binding.getOwner() instanceof LabelNode;
        }
    }

    private static class StripePosition implements Appearance, Validator {

        private final StripeLabelModel owner;
        final StripeSide side;
        
        public StripePosition(StripeLabelModel owner, @Nonnull StripeSide side) {

            this.owner = owner;
            this.side = side;
        }

        @Override
        public final LabelModel getModel() {
            return owner;
        }

        @Override
        public final boolean accepts(Binding binding) {
            // Support depends only on the owner being a LabelNode, as checked by the layout.
            return owner.layout.accepts(binding);
        }

        @Override
        public final StripePosition clone() {
            // Positions are immutable, so clone returns the same instance.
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
            return new StripeLabelModelParameter(this.side, owner);
        }
    }

    /**
     * Defines the side of the node in relation to which a new label may be placed when using a
     * {@link StripeLabelModel}.
     *
     * @see StripeLabelModel#getPosition(StripeSide)
     * @see #northPosition
     * @see #eastPosition
     * @see #southPosition
     * @see #westPosition
     */
    @app.properties.Binding(name = "StripeLabelModelPosition")
    @Attributes(nullable = false, required = true, deprecated = false)
    public enum StripeSide {
        /**
         * The label is placed at the north side of the node.
         */
    @app.properties.Binding(name = "North")
    @Attributes(required = true, nullable = false)
    NORTH(0),


        /**
         * The label is placed at the east side of the node.
         */
    @app.properties.Binding(name = "East")
    @Attributes(required = true, nullable = false)
    EAST(1),


        /**
         * The label is placed at the south side of the node.
         */
    @app.properties.Binding(name = "South")
    @Attributes(required = true, nullable = false)
    SOUTH(2),


        /**
         * The label is placed at the west side of the node.
         */
    @app.properties.Binding(name = "West")
    @Attributes(required = true, nullable = false)
    WEST(3)
        ;

        private final int value;

        StripeSide(int value) {
            this.value = value;
        }

        public int getIndex() {
            return value;
        }
        
        /**
         * Matches on the stored index, not the ordinal; an unknown index throws
         * IllegalArgumentException.
         */
        public static final StripeSide fromValue(int value) {
            for (StripeSide en : values()) {
                try {
                    if (value == en.value) {
                        return en;
                    }
                } catch (IllegalArgumentException ex) {
                    throw ex;
                }
            }
            throw new IllegalArgumentException("Enum has no value " + value);
        }
    }
}
