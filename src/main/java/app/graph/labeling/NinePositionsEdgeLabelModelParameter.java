package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.graph.labels.LabelModel;
import app.graph.labels.NinePositionsEdgeLabelModel;

import javax.annotation.Nonnull;

/**
 * Markup parameter that resolves to a parameter of a nine positions edge label model for a given position.
 */
@Deprecated
@Binding(name = "NinePositionsEdgeLabelModelParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class NinePositionsEdgeLabelModelParameter extends ValueConverter {
    /**
     * Starts as CENTER_CENTERED to match the declared default for Position.
     */
    private NinePositionsEdgeLabelModel.NinePositionsEdgePosition position = NinePositionsEdgeLabelModel.NinePositionsEdgePosition.CENTER_CENTERED;
    /**
     * Null means the shared default nine positions model is used.
     */
    private LabelModel model;

    @ConverterMarker
    public NinePositionsEdgeLabelModelParameter() {
    }

    @ConverterMarker
    public NinePositionsEdgeLabelModelParameter(@Nonnull NinePositionsEdgeLabelModel.NinePositionsEdgePosition position) {
        this.position = position;
    }

    /**
     * The shared default model is stored here as is, unlike the interior and interior stretch
     * parameters, which drop it to null.
     */
    @ConverterMarker
    public NinePositionsEdgeLabelModelParameter(@Nonnull NinePositionsEdgeLabelModel.NinePositionsEdgePosition position, LabelModel m) {
        this.position = position;
        model = m;
    }

    /**
     * Gets the position of the generated labels.
     * @return The position of the generated labels
     */
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = NinePositionsEdgeLabelModel.NinePositionsEdgePosition.class, stringValue = "CENTER_CENTERED")
    @Binding(name="Position")
    @Nonnull
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final NinePositionsEdgeLabelModel.NinePositionsEdgePosition getPosition() { return position; }

    /**
     * Sets the position of the generated labels.
     * @param value The new position of the generated labels
     */
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = NinePositionsEdgeLabelModel.NinePositionsEdgePosition.class, stringValue = "CENTER_CENTERED")
    @Binding(name="Position")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setPosition(@Nonnull NinePositionsEdgeLabelModel.NinePositionsEdgePosition value) { position = value; }

    /**
     * Gets the model of the generated labels.
     * If this value is not a nine positions edge label model, the default one is used.
     * @return The model of the generated labels
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Binding(name="Model")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final LabelModel getModel() { return model; }

    /**
     * Sets the model of the generated labels.
     * @param value The new model
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Binding(name="Model")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setModel(LabelModel value) { model = value; }

    @ConverterMarker
    @Override
    public Object convert(Lookup lookup) {
        // Null and models of any other type both fall back to the default instead of failing the
        // cast.
        NinePositionsEdgeLabelModel positionsModel = model instanceof NinePositionsEdgeLabelModel ? (NinePositionsEdgeLabelModel)model : null;
        // The default supplier must yield a NinePositionsEdgeLabelModel or this cast throws
        // ClassCastException.
        if(positionsModel == null) positionsModel = NinePositionsEdgeLabelModel.INSTANCE;

        // The result is whatever the chosen model computes for the stored position; no caching
        // takes place, so each call computes it again.
        return positionsModel.createParameter(position);
    }
}
