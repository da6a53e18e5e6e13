/*
 * Places node labels at nine fixed interior spots (four sides, four corners and the center), each
 * pushed inward by configurable insets. computeBounds does no geometry itself: it writes the
 * ratios and signed inset offsets for the chosen position into one cached
 * FreeNodeLabelModelParameter and lets that parameter's model compute the rectangle. Parameters
 * are lightweight pairs of model and position, and the public static ones all belong to a single
 * SharedInteriorLabelModel whose insets cannot be changed. Through lookup, the model exposes
 * helpers that scan every label of a node to report the insets and the minimum size its interior
 * labels need.
 */
package app.graph.labels;

import app.binding.Binding;
import app.binding.Node2;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.OrientedRect;
import app.geometry.Size;
import app.geometry.SizeD;
import app.binding.Lookup;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import app.util.QueryIterable;
import app.util.Views;
import app.view.input.AnchorProvider;
import app.view.input.ItemPositionProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Binding model that places the label on the interior or one of the corners of a node.
 * @implNote The {@link NodeLayoutBuilder.InteriorLabelModelParameter} instances returned to identify the different locations use internally an {@link FreeNodeLabelModel.FreeNodeLabelModelParameter} for the calculation of the actual label bounds and cache that instance. This means that the instances of this class are not thread-safe!
 */
@Attributes(nullable = false, required = true, deprecated = false)
@app.properties.Binding(name = "InteriorLabelModel")
public class NodeLayoutBuilder implements LabelModel, LabelParameterProvider {
    /**
     * All nine static parameters are created in the static block on one shared model, so the
     * insets they use are that model's initial insets and cannot be set.
     */
    @Nonnull
    @Attributes(nullable = false, required = true)
    @app.properties.Binding(name = "North")
    public static final Appearance north;
    @Nonnull
    @Attributes(nullable = false, required = true)
    @app.properties.Binding(name = "East")
    public static final Appearance east;
    @Nonnull
    @Attributes(nullable = false, required = true)
    @app.properties.Binding(name = "South")
    public static final Appearance south;
    @Nonnull
    @Attributes(nullable = false, required = true)
    @app.properties.Binding(name = "SouthEast")
    public static final Appearance southEast;
    @Nonnull
    @Attributes(nullable = false, required = true)
    @app.properties.Binding(name = "SouthWest")
    public static final Appearance southWest;
    @Nonnull
    @Attributes(nullable = false, required = true)
    @app.properties.Binding(name = "West")
    public static final Appearance west;
    @Nonnull
    @Attributes(nullable = false, required = true)
    @app.properties.Binding(name = "NorthEast")
    public static final Appearance northEast;
    @Nonnull
    @Attributes(nullable = false, required = true)
    @app.properties.Binding(name = "NorthWest")
    public static final Appearance northWest;
    @Nonnull
    @Attributes(nullable = false, required = true)
    @app.properties.Binding(name = "Center")
    public static final Appearance center;

    static {
        // One instance serves all nine constants; its getParameter returns these same objects, so
        // asking the shared model for a position never allocates.
        SharedInteriorLabelModel model = new SharedInteriorLabelModel();
        north = new InteriorLabelModelParameter(model, InteriorPosition.NORTH);
        northEast = new InteriorLabelModelParameter(model, InteriorPosition.NORTH_EAST);
        northWest = new InteriorLabelModelParameter(model, InteriorPosition.NORTH_WEST);
        east = new InteriorLabelModelParameter(model, InteriorPosition.EAST);
        south = new InteriorLabelModelParameter(model, InteriorPosition.SOUTH);
        west = new InteriorLabelModelParameter(model, InteriorPosition.WEST);
        southEast = new InteriorLabelModelParameter(model, InteriorPosition.SOUTH_EAST);
        southWest = new InteriorLabelModelParameter(model, InteriorPosition.SOUTH_WEST);
        center = new InteriorLabelModelParameter(model, InteriorPosition.CENTER);
    }

    private FreeNodeLabelModel.FreeNodeLabelModelParameter matrix;
    
    /**
     * Creates an instance of this class using default values for all properties.
     */
    public NodeLayoutBuilder() {
        // computeBounds overwrites all nine values before every use, so these initial zeros never
        // reach a result; the wrapped FreeNodeLabelModel is what finally computes the rectangle.
        this.matrix = new FreeNodeLabelModel.FreeNodeLabelModelParameter(new FreeNodeLabelModel(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Initialized before the constructor body runs even though it is declared after it; setInsets
     * stores the passed object itself.
     */
    private Insets insets = new Insets();

    /**
     * Gets the padding between the label and the node border.
     */
    @Nonnull
    @Attributes(nullable = false, required = true)
    @app.properties.Binding(name = "Insets")
    @DefaultValue(stringValue = "0", classValue = Insets.class)
    public Insets getInsets() {
        return insets;
    }

    /**
     * Sets the padding between the label and the node border.
     */
    @Attributes(nullable = false, required = true)
    @app.properties.Binding(name = "Insets")
    @DefaultValue(stringValue = "0", classValue = Insets.class)
    public void setInsets(@Nonnull Insets value) {
        this.insets = value;
    }

    @Override
    public final OrientedRect computeBounds(Binding item, Appearance parameter) {
        // A parameter of any other type fails here with ClassCastException; the parameter's model
        // is not checked, so a parameter created by a different NodeLayoutBuilder is computed with
        // this instance's insets.
        InteriorLabelModelParameter actualParameter = (InteriorLabelModelParameter) parameter;

        // use the free node label model implementation for the calculation of the actual label bounds
        switch (actualParameter.position) {
            case NORTH:
                // In every case the first pair and the fifth and sixth values hold the same
                // fraction of the box, and the third and fourth values hold the inset. That inset
                // is positive for top and left and negated for right and bottom, so it always
                // points into the node. Example: EAST with a right inset of 5 writes 1, 0.5, -5,
                // 0, 1, 0.5.
                this.matrix.setParameters(0.5, 0,
                        0, this.insets.top,
                        0.5, 0, 0, 0, 0);
                break;
            case EAST:
                this.matrix.setParameters(1, 0.5,
                        -this.insets.right, 0,
                        1, 0.5, 0, 0, 0);
                break;
            case SOUTH:
                this.matrix.setParameters(0.5, 1,
                        0, -this.insets.bottom,
                        0.5, 1, 0, 0, 0);
                break;
            case WEST:
                this.matrix.setParameters(0, 0.5,
                        this.insets.left, 0,
                        0, 0.5, 0, 0, 0);
                break;
            case NORTH_EAST:
                this.matrix.setParameters(1, 0,
                        -this.insets.right, this.insets.top,
                        1, 0, 0, 0, 0);
                break;
            case SOUTH_EAST:
                this.matrix.setParameters(1, 1,
                        -this.insets.right, -this.insets.bottom,
                        1, 1, 0, 0, 0);
                break;
            case NORTH_WEST:
                this.matrix.setParameters(0, 0,
                        this.insets.left, this.insets.top,
                        0, 0, 0, 0, 0);
                break;
            case SOUTH_WEST:
                this.matrix.setParameters(0, 1,
                        this.insets.left, -this.insets.bottom,
                        0, 1, 0, 0, 0);
                break;
            case CENTER:
                // CENTER ignores all four insets.
                this.matrix.setParameters(0.5, 0.5,
                        0, 0,
                        0.5, 0.5, 0, 0, 0);
                break;
        }
        // Delegation comes after the switch because the same matrix object is reused by every call
        // on this model and still holds the previous call's values until overwritten.
        return this.matrix.getModel().computeBounds(item, matrix);
    }

    @Override
    public Appearance createDefaultPosition() {
        // A fresh CENTER parameter bound to this model; SharedInteriorLabelModel overrides this to
        // hand out the static north parameter instead.
        return new InteriorLabelModelParameter(this, InteriorPosition.CENTER);
    }

    @Override
    public Lookup getVisibility(Binding item, Appearance parameter) {
        // Identity test: only parameters whose model is this very instance get the internal
        // descriptor lookup, and a parameter of another NodeLayoutBuilder gets Lookup.EMPTY.
        return parameter.getModel() == this ? LabelCandidateDescriptor.internalLookup : Lookup.EMPTY;
    }

    /**
     * Gets a LabelModelParameter that places the label near the node at a given interior position.
     */
    @Nonnull
    public Appearance getParameter(@Nonnull InteriorPosition position) {
        // Allocates a new parameter on every call, so two calls with the same position return
        // distinct objects; only the shared subclass returns the static ones.
        return new InteriorLabelModelParameter(this, position);
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        // Each supported service type maps to this model or to a singleton: the insets helper
        // answers ItemPositionProvider and the size helper answers AnchorProvider. Any other type
        // yields null.
        if (type == LabelParameterProvider.class) {
            return (TLookup) this;
        }
        if (type == LabelPlacer.class) {
            return (TLookup) LabelBuilder.INSTANCE;
        }
        if (type == ItemPositionProvider.class) {
            return (TLookup) InteriorLabelInsets.INSTANCE;
        }
        if (type == AnchorProvider.class) {
            return (TLookup) InteriorLabelPreferredSize.INSTANCE;
        }
        if (type == DescriptorProvider.class) {
            return (TLookup) FixedDescriptorProvider.INTERNAL;
        }
        return null;
    }

    /**
     * Computes the insets that the label needs inside the node for the given parameter and given label.
     *
     * @param item The label.
     * @param candidate The parameter that specifies the given interior position.
     * @return The insets needed for the label at the given position.
     */
    @Nonnull
    public Insets computeInsets(@Nonnull Binding item, @Nonnull Appearance candidate) {
        if (candidate instanceof InteriorLabelModelParameter) {
            InteriorLabelModelParameter parameter = candidate instanceof InteriorLabelModelParameter ? (InteriorLabelModelParameter) candidate : null;
            double height = item.getPreferredSize().height;
            double width = item.getPreferredSize().width;
            // Only the side the label sits on gets a value; the Insets.create arguments run left,
            // top, right, bottom, matching the inset each case adds. Example: a 30x12 label at
            // NORTH_EAST with top inset 4 yields top 16 and zero elsewhere, so corner labels
            // reserve a full row height.
            switch (parameter.position) {
                case NORTH:
                case NORTH_EAST:
                case NORTH_WEST:
                    return Insets.create(0.0, height + this.insets.top, 0.0, 0.0);
                case EAST:
                    return Insets.create(0.0, 0.0, width + this.insets.right, 0.0);
                case SOUTH:
                case SOUTH_EAST:
                case SOUTH_WEST:
                    return Insets.create(0.0, 0.0, 0.0, height + this.insets.bottom);
                case WEST:
                    return Insets.create(width + this.insets.left, 0.0, 0.0, 0.0);
                // CENTER lands here and reserves nothing.
                default:
                    return Insets.EMPTY;
            }
        }
        return Insets.EMPTY;
    }

    /**
     * Computes a size that is large enough to contain the label for the given parameter and given label.
     *
     * @param item The label.
     * @param candidate The parameter that specifies the given interior position.
     * @return The size needed for the label including the insets.
     */
    @Nonnull
    public SizeD computeSize(@Nonnull Binding item, @Nonnull Appearance candidate) {
        if (candidate instanceof InteriorLabelModelParameter) {
            SizeD boundsD = item.getPreferredSize();
            // Both insets of each axis are added whatever the position. A 30x12 label with insets
            // of 2 on every side therefore needs 34x16, even at NORTH.
            return new SizeD(boundsD.width + this.insets.left + this.insets.right, boundsD.height + this.insets.top + this.insets.bottom);
        }
        return SizeD.ZERO;
    }

    @Override
    public QueryIterable<Appearance> getParameters(Binding item, LabelModel model) {
        // The model argument, not this, is cast and queried, so passing the shared model yields
        // the static parameters; a model of another type throws ClassCastException.
        NodeLayoutBuilder actualModel = (NodeLayoutBuilder) model;
        List<Appearance> result = new ArrayList<Appearance>();
        // Candidates come in this order: the north row, the south row, then east, west and center.
        result.add(actualModel.getParameter(InteriorPosition.NORTH));
        result.add(actualModel.getParameter(InteriorPosition.NORTH_EAST));
        result.add(actualModel.getParameter(InteriorPosition.NORTH_WEST));
        result.add(actualModel.getParameter(InteriorPosition.SOUTH));
        result.add(actualModel.getParameter(InteriorPosition.SOUTH_EAST));
        result.add(actualModel.getParameter(InteriorPosition.SOUTH_WEST));
        result.add(actualModel.getParameter(InteriorPosition.EAST));
        result.add(actualModel.getParameter(InteriorPosition.WEST));
        result.add(actualModel.getParameter(InteriorPosition.CENTER));
        return Views.asQuery(result);
    }

    @app.properties.Binding(name = "InteriorLabelModelPosition")
    @Attributes(nullable = false, required = true, deprecated = false)
    public enum InteriorPosition {
        @Attributes(required = true, nullable = false)
        @app.properties.Binding(name = "North")
        NORTH(0),
        @Attributes(required = true, nullable = false)
        @app.properties.Binding(name = "East")
        EAST(1),
        @Attributes(required = true, nullable = false)
        @app.properties.Binding(name = "South")
        SOUTH(2),
        @Attributes(required = true, nullable = false)
        @app.properties.Binding(name = "West")
        WEST(3),
        @Attributes(required = true, nullable = false)
        @app.properties.Binding(name = "NorthEast")
        NORTH_EAST(4),
        @Attributes(required = true, nullable = false)
        @app.properties.Binding(name = "SouthEast")
        SOUTH_EAST(5),
        @Attributes(required = true, nullable = false)
        @app.properties.Binding(name = "NorthWest")
        NORTH_WEST(6),
        @Attributes(required = true, nullable = false)
        @app.properties.Binding(name = "SouthWest")
        SOUTH_WEST(7),
        @Attributes(required = true, nullable = false)
        @app.properties.Binding(name = "Center")
        CENTER(8);

        /**
         * Indices follow declaration order and so equal ordinal().
         * SharedInteriorLabelModel.getParameter maps ordinals to static fields, so reordering the
         * constants changes which static parameter it returns.
         */
        private final int index;

        InteriorPosition(int i) {
            this.index = i;
        }

        public int getIndex() {
            return this.index;
        }

        public static final InteriorPosition fromIndex(int index){
            // Linear search over the nine values; any index outside 0..8 throws
            // IllegalArgumentException.
            for(InteriorPosition enumValue: InteriorPosition.values()){
                if(index == enumValue.index){
                    return enumValue;
                }
            }
            throw new IllegalArgumentException("Enum has no value "+index);
        }

    }

    
    private static class InteriorLabelInsets implements ItemPositionProvider {
        static final ItemPositionProvider INSTANCE = new InteriorLabelInsets();

        @Override
        @Nonnull
        public final Insets provide(Node2 node) {
            // Starts from Insets.EMPTY and folds in each qualifying label with Insets.max, so a
            // node without labels of this model type gets EMPTY; labels of other models are
            // skipped.
            Insets result = Insets.EMPTY;
            Iterator iterator = node.getItems().iterator();

            while (iterator.hasNext()) {
                Binding record = (Binding) iterator.next();
                LabelModel labelModel;
                NodeLayoutBuilder model = (labelModel = record.getLayoutParameter().getModel()) instanceof NodeLayoutBuilder ? (NodeLayoutBuilder) labelModel
                        : null;
                if (model != null) {
                    // Each label is measured through its own model, so labels on models with
                    // different insets contribute their own values.
                    result = result.max(model.computeInsets(record, record.getLayoutParameter()));
                }
            }

            return result;
        }
    }

    private static class InteriorLabelPreferredSize implements AnchorProvider {
        static final AnchorProvider INSTANCE = new InteriorLabelPreferredSize();

        @Override
        @Nonnull
        public final Bounds createBounds(Node2 node) {
            // Returns a fixed empty bounds; createStartAnchor is the only method here that looks
            // at the labels.
            return Bounds.EMPTY;
        }

        @Override
        @Nonnull
        public final SizeD createEndAnchor(Node2 node) {
            return SizeD.INFINITE;
        }

        @Override
        @Nonnull
        public final SizeD createStartAnchor(Node2 node) {
            // Starting at -1 on both axes lets the first real size win each max; with no interior
            // labels the result stays -1 by -1.
            Size result = new Size(-1.0D, -1.0D);
            Iterator iterator = node.getItems().iterator();

            while (true) {
                Binding record;
                LabelModel labelModel;
                NodeLayoutBuilder model;
                // The inner loop skips labels whose parameter model is not a NodeLayoutBuilder,
                // and it returns as soon as the iterator is exhausted.
                do {
                    if (!iterator.hasNext()) {
                        return SizeD.fromSizeF(result);
                    }
                    record = (Binding) iterator.next();
                    model = (labelModel = record.getLayoutParameter().getModel()) instanceof NodeLayoutBuilder ? (NodeLayoutBuilder) labelModel : null;
                } while (model == null);

                SizeD preferred = model.computeSize(record, record.getLayoutParameter());
                // Width and height are maximized separately, so labels needing 34x16 and 20x30
                // give 34x30.
                result.setWidth(Math.max(result.getWidth(), preferred.width));
                result.setHeight(Math.max(result.getHeight(), preferred.height));
            }
        }
    }

    @app.properties.Binding()
    private static class InteriorLabelModelParameter implements Appearance, Validator {
        private final NodeLayoutBuilder owner;
        final InteriorPosition position;

        public InteriorLabelModelParameter(NodeLayoutBuilder owner, @Nonnull InteriorPosition position) {
            this.owner = owner;
            this.position = position;
        }

        @Override
        public final LabelModel getModel() {
            return this.owner;
        }

        @Override
        public final boolean accepts(Binding item) {
            // Acceptance is decided by the owner's cached free parameter, holding whatever values
            // the last computeBounds wrote into it.
            return this.owner.matrix.accepts(item);
        }

        @Override
        public final InteriorLabelModelParameter clone() {
            // Returns itself; both fields are final, so a copy would carry identical state.
            return this;
        }

        @Override
        public String toString() {
            return this.position.toString();
        }

        @Override
        public final boolean accepts(ViewContext context, Object value) {
            // Every value is accepted; createValue then turns the parameter into the labeling
            // package's InteriorLabelModelParameter, built from the same position and owner.
            return true;
        }

        @Override
        public final ValueConverter createValue(ViewContext context, Object value) {
            return new app.graph.labeling.InteriorLabelModelParameter(this.position, this.owner);
        }
    }

    private static class SharedInteriorLabelModel extends NodeLayoutBuilder {
        @Override
        @Nonnull
        public Insets getInsets() {
            return super.getInsets();
        }

        @Override
        public void setInsets(@Nonnull Insets value) {
            // Always throws, so the shared model keeps the insets it was constructed with and
            // every static parameter uses that spacing.
            throw new IllegalStateException("Cannot change the insets of the shared static instance.");
        }

        @Override
        public Appearance createDefaultPosition() {
            // The base class builds a new CENTER parameter, whereas this returns the static north
            // one.
            return NodeLayoutBuilder.north;
        }

        @Override
        public Appearance getParameter(@Nonnull InteriorPosition position) {
            // Maps ordinals 0..8 to the static fields in InteriorPosition declaration order.
            switch(position.ordinal()){
                case 0: return NodeLayoutBuilder.north;
                case 1: return NodeLayoutBuilder.east;
                case 2: return NodeLayoutBuilder.south;
                case 3: return NodeLayoutBuilder.west;
                case 4: return NodeLayoutBuilder.northEast;
                case 5: return NodeLayoutBuilder.southEast;
                case 6: return NodeLayoutBuilder.northWest;
                case 7: return NodeLayoutBuilder.southWest;
                case 8: return NodeLayoutBuilder.center;
            }
            return NodeLayoutBuilder.north;
        }
    }
}
