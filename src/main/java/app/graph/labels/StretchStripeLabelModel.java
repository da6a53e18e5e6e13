package app.graph.labels;

import app.binding.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.PointView;
import app.binding.ItemCollectionProvider;
import app.binding.LabelNode;
import app.binding.Lookup;
import app.binding.Node2;
import app.binding.TreeUtil;
import app.graph.labeling.StretchStripeLabelModelParameter;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import app.util.QueryIterable;
import app.util.Views;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * LabelModel that stretches the label along one side of the associated {@link LabelNode}.
 */
@app.properties.Binding(name = "StretchStripeLabelModel")
@Attributes(nullable = false, required = true, deprecated = false)
public class StretchStripeLabelModel implements LabelModel, LabelParameterProvider {


    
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
    private static class SharedStretchModel extends StretchStripeLabelModel {

        @Override
        public boolean getUseActualInsets() {
            // Reads pass through unchanged; only the setter is locked.
            return super.getUseActualInsets();
        }

        @Override
        public void setUseActualInsets(boolean value) {
            // The shared positions are handed out to many labels, so changing the insets here
            // would move every label that uses them; setting them always throws.
            throw new IllegalStateException("Cannot change the insets of the shared static instance.");
        }

        @Override
        @Nonnull
        public Insets getInsets() {
            return super.getInsets();
        }

        @Override
        public void setInsets(@Nonnull Insets value) {
            // The Insets object returned by getInsets is the inherited default and is still
            // mutable in place; only replacing it is blocked here.
            throw new IllegalStateException("Cannot change the insets of the shared static instance.");
        }

        @Override
        public Appearance createDefaultPosition() {
            // Returns the shared constant instead of a new position, so every default position of
            // this model is the same instance.
            return northPosition;
        }

        @Override
        public Appearance getPosition(@Nonnull StretchSide value) {
            // Maps each side to its shared constant so positions of the shared model compare by
            // identity; an unexpected side falls back to north.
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

    /**
     * Insets subtracted from the stripe itself, separate from the node's label insets that decide
     * the stripe's thickness.
     */
    private Insets insets = new Insets();
    private boolean useActualInsets;

    /**
     * Gets the insets that are subtracted from the stripe of the node to obtain the bounds of the label.
     *
     * @return The insets to the bounds of the label content.
     * @see Insets
     */
    @app.properties.Binding(name = "Insets")
    @DefaultValue(classValue = Insets.class, stringValue = "0")
    @Attributes(nullable = false, required = true)
    @Nonnull public Insets getInsets() {
        return insets;
    }

    /**
     * Sets the insets.
     *
     * @param value The new value.
     */
    @app.properties.Binding(name = "Insets")
    @DefaultValue(classValue = Insets.class, stringValue = "0")
    @Attributes(nullable = false, required = true)
    public void setInsets(@Nonnull Insets value) {
        insets = value;
    }

    /**
     * Gets whether the actual insets of the node are used instead of its label insets to determine
     * the size of the stripe.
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
     * Calculates the bounds of the label for the given position.
     *
     * @param binding The label whose owner and size are used.
     * @param position The label position that needs its bounds to be calculated.
     * @return The bounds that the label is supposed to have to be placed on the given position.
     */
    @Override
    public final OrientedRect computeBounds(Binding binding, Appearance position) {

        // Throws ClassCastException if the position was not created by a StretchStripeLabelModel.
        StretchPosition stretchPosition = (StretchPosition)position;
        ItemCollectionProvider icp = binding.getOwner();
        // The owner is used directly when it is a LabelNode, otherwise it is looked up; the lookup
        // may yield null.
        LabelNode node = icp instanceof LabelNode ? (LabelNode)icp : icp.lookup(LabelNode.class);
        // With no LabelNode the inner insets are all zero, so every side falls back to the label's
        // own height as stripe thickness.
        Insets innerInsets = (node == null) ? new Insets() : getUseActualInsets() ? TreeUtil.getRequiredSpace(node) : node.getLayout();
        // Without a LabelNode the owner is cast to Node2, which throws ClassCastException if it is
        // neither.
        PointView anchor = node != null ? node.getInsets() : ((Node2)icp).getPointView();


        // Each side cuts a stripe off the node's layout and fits the label into it, reduced by the insets.
        switch (stretchPosition.side) {
        case NORTH:
            {
                // A non-positive top inset means the stripe is as thick as the label is tall;
                // otherwise the inset sets the thickness.
                double stretchWidth     = (innerInsets.top <= 0)  ? binding.getPreferredSize().height  : innerInsets.top;
                Bounds stretchedPointView = new Bounds(anchor.getX(), anchor.getY(), anchor.getWidth(), stretchWidth);
                // Example: a 20-high stripe with insets top 2 and bottom 3 leaves a 15-high label.
                double offsetLength = stretchedPointView.height - insets.getHeight();
                double offsetWidth = stretchedPointView.width - insets.getWidth();
                // The anchor sits at the lower left of the label, so y is the stripe top plus the
                // label height plus the top inset; up vector (0,-1) keeps the label unrotated.
                return new OrientedRect2(
                    stretchedPointView.minX + insets.left,
                    (offsetLength + stretchedPointView.minY) + insets.top,
                    offsetWidth,
                    offsetLength,
                    0,-1);
            }
        case EAST:
            {
                // Falls back to the label height as well, since the label is rotated and its
                // height lies across the stripe.
                double stretchWidth    = (innerInsets.right <= 0)  ? binding.getPreferredSize().height: innerInsets.right;
                // The stripe is the rightmost stripeWidth of the node and spans its full height.
                Bounds stretchedPointView = new Bounds(anchor.getX() + anchor.getWidth() - stretchWidth, anchor.getY(), stretchWidth, anchor.getHeight());
                // Rotated a quarter turn, the label's height runs along x and its width along y,
                // so the horizontal insets reduce the height.
                double offsetLength = stretchedPointView.width - insets.getWidth();
                double offsetWidth = stretchedPointView.height - insets.getHeight();
                // Up vector (1,0) turns the label so its top faces east.
                return new OrientedRect2(
                    stretchedPointView.getLength() - offsetLength - insets.right,
                    stretchedPointView.minY + insets.top,
                    offsetWidth,
                    offsetLength,
                    1,0);
            }
        case SOUTH:
            {
                double stretchWidth     = (innerInsets.bottom <=0)  ? binding.getPreferredSize().height :innerInsets.bottom;
                // The stripe is the bottom stripeWidth of the node and spans its full width.
                Bounds stretchedPointView = new Bounds(anchor.getX(), anchor.getY() + anchor.getHeight() - stretchWidth, anchor.getWidth(), stretchWidth);
                double offsetLength = stretchedPointView.height - insets.getHeight();
                double offsetWidth = stretchedPointView.width - insets.getWidth();
                // The anchor is the lower left corner, placed on the stripe's bottom edge less the
                // bottom inset.
                return new OrientedRect2(
                    stretchedPointView.minX + insets.left,
                    stretchedPointView.getAngle() - insets.bottom,
                    offsetWidth,
                    offsetLength,
                    0,-1);
            }
        case WEST:
            {
                double stretchWidth = (innerInsets.left <= 0) ? binding.getPreferredSize().height : innerInsets.left;
                // The stripe is the leftmost stripeWidth of the node and spans its full height.
                Bounds stretchedPointView = new Bounds(anchor.getX(), anchor.getY(), stretchWidth, anchor.getHeight());
                double offsetLength = stretchedPointView.width - insets.getWidth();
                double offsetWidth = stretchedPointView.height - insets.getHeight();
                // Up vector (-1,0) turns the label so its top faces west; the anchor x is moved
                // right by the label height because the label extends leftward from it.
                return new OrientedRect2(
                    stretchedPointView.minX + offsetLength + insets.left,
                    stretchedPointView.getAngle() - insets.bottom,
                    offsetWidth,
                    offsetLength,
                    -1,0);
            }
        }
        // Reached only if the side matches no case; fills the node reduced by the inner insets.
        return new OrientedRect2(anchor.getX() + innerInsets.left, anchor.getY() + anchor.getHeight() - innerInsets.bottom, anchor.getWidth() - (innerInsets.left + innerInsets.right), anchor.getHeight() - (innerInsets.top + innerInsets.bottom), 0,-1);
    }

    /**
     * @return A new position at the north side that belongs to this model.
     */
    @Override
    public Appearance createDefaultPosition() {
        // Each call yields a new position bound to this instance, unlike the shared model's
        // constant.
        return new StretchPosition(this, StretchSide.NORTH);
    }

    /**
     * Returns the lookup for the label at the given position.
     *
     * @param binding the label.
     * @param position the position of the label.
     * @return The candidate lookup if the position belongs to this model, the empty lookup otherwise.
     */
    @Override
    public Lookup getVisibility(Binding binding, Appearance position) {
        // Candidates are offered only for positions owned by this exact instance.
        return position.getModel() == this ? LabelCandidateDescriptor.internalLookup : Lookup.EMPTY;
    }

    /**
     * Retrieves a label position constant for specifying a position on the node using the specified
     * <code>relativeSide</code>.
     *
     * @param relativeSide the desired side that should be associated with the label.
     * @return a position instance that represents the given side.
     */
    @Nonnull public Appearance getPosition(@Nonnull StretchSide relativeSide) {
        // A new position on each call; two positions of the same side from one model are distinct
        // objects.
        return new StretchPosition(this, relativeSide);
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        // Types are compared by identity, so subtypes and supertypes of these classes are not
        // matched.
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
     * @return QueryIterable of the positions of the given model for all four sides.
     */
    @Override
    public QueryIterable<Appearance> getParameters(Binding binding, LabelModel model) {
        // The given model is cast, not this one, so the positions belong to whichever
        // StretchStripeLabelModel is passed.
        StretchStripeLabelModel m = (StretchStripeLabelModel)model;
        ArrayList<Appearance> retVal = new ArrayList<Appearance>();
        retVal.add(m.getPosition(StretchSide.NORTH));
        retVal.add(m.getPosition(StretchSide.SOUTH));
        retVal.add(m.getPosition(StretchSide.EAST));
        retVal.add(m.getPosition(StretchSide.WEST));
        return Views.asQuery(retVal);
    }



    /**
     * Defines the side of the node in relation to which a new label may be placed when using a
     * {@link StretchStripeLabelModel}.
     *
     * @see StretchStripeLabelModel#getPosition(StretchStripeLabelModel.StretchSide)
     * @see #northPosition
     * @see #eastPosition
     * @see #southPosition
     * @see #westPosition
     */
    @app.properties.Binding(name = "StretchStripeLabelModelPosition")
    @Attributes(nullable = false, required = true, deprecated = false)
    public enum StretchSide {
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

        StretchSide(int value) {
            this.value = value;
        }

        public int getIndex() {
            return value;
        }
        
        /**
         * Matches on the stored index, not the ordinal; an unknown index throws
         * IllegalArgumentException.
         */
        public static final StretchSide fromValue(int value) {
            for (StretchSide en : values()) {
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

    private static class StretchPosition implements Appearance, Validator {

        private final StretchStripeLabelModel model;
        /**
         * Package visible so computeBounds can switch on it directly.
         */
        final StretchSide side;

        public StretchPosition(StretchStripeLabelModel model, @Nonnull StretchSide side) {

            this.model = model;
            this.side = side;
        }

        @Override
        public final LabelModel getModel() {
            return model;
        }

        @Override
        public final boolean accepts(Binding binding) {
            // Requires the owner itself to be a LabelNode, stricter than computeBounds, which also
            // accepts one found by lookup.
            return binding.getOwner() instanceof LabelNode;
        }

        @Override
        public final StretchPosition clone() {
            // Positions are immutable, so clone returns the same instance.
            return this;
        }

        @Override
        public String toString() {
            return side.toString();
        }

        @Override
        public final boolean accepts(ViewContext context, Object value) {
            return true;
        }

        @Override
        public final ValueConverter createValue(ViewContext context, Object value) {
            return new StretchStripeLabelModelParameter(this.side, model);
        }
    }

    // Shared positions of the read-only instance

    static {
        // Runs after the nested classes are available; every static position shares this one
        // read-only model.
        SharedStretchModel sharedModel = new SharedStretchModel();
        northPosition = new StretchPosition(sharedModel, StretchSide.NORTH);
        eastPosition = new StretchPosition(sharedModel, StretchSide.EAST);
        southPosition = new StretchPosition(sharedModel, StretchSide.SOUTH);
        westPosition = new StretchPosition(sharedModel, StretchSide.WEST);
    }
}
