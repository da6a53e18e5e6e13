package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.graph.labels.InteriorStretchLabelModel;
import app.graph.labels.LabelModel;

import javax.annotation.Nonnull;

/**
 * Markup parameter that resolves to a parameter of an interior stretch label model for a given position.
 */
@Deprecated
@Binding(name = "InteriorStretchLabelModelParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public class InteriorStretchLabelModelParameter extends ValueConverter {
    /**
     * Starts as NORTH to match the declared default for a parameter built with the no-argument
     * constructor.
     */
    private InteriorStretchLabelModel.InteriorStretchPosition position = InteriorStretchLabelModel.InteriorStretchPosition.NORTH;
    /**
     * Null means the shared default interior stretch model is used in convert.
     */
    private LabelModel model;

    @ConverterMarker
    public InteriorStretchLabelModelParameter() {
    }

    @ConverterMarker
    public InteriorStretchLabelModelParameter(@Nonnull InteriorStretchLabelModel.InteriorStretchPosition position) {
        this.position = position;
    }

    /**
     * Passing the shared default model leaves the field null, so getModel reports no model and the
     * default is not written back out as an explicit value.
     */
    @ConverterMarker
    public InteriorStretchLabelModelParameter(@Nonnull InteriorStretchLabelModel.InteriorStretchPosition position, LabelModel m) {
        this.position = position;
        // the default model is not stored
        model = (m == InteriorStretchLabelModel.NORTH_PARAMETER.getModel()) ? null : m;
    }

    /**
     * Gets the position of the generated labels.
     * @return The position of the generated labels
     */
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = InteriorStretchLabelModel.InteriorStretchPosition.class, stringValue = "NORTH")
    @Binding(name="Position")
    @Nonnull
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final InteriorStretchLabelModel.InteriorStretchPosition getPosition() { return position; }

    /**
     * Sets the position of the generated labels.
     * @param value The new position of the generated labels
     */
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = InteriorStretchLabelModel.InteriorStretchPosition.class, stringValue = "NORTH")
    @Binding(name="Position")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setPosition(@Nonnull InteriorStretchLabelModel.InteriorStretchPosition value) { position = value; }

    /**
     * Gets the model of the generated labels.
     * If this value is not an interior stretch label model, the default one is used.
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
        // Models of another type, and null, fall through to the default instead of failing the
        // cast.
        InteriorStretchLabelModel interiorStretch = model instanceof InteriorStretchLabelModel ? (InteriorStretchLabelModel) model : null;
        // The default supplier must yield an InteriorStretchLabelModel; otherwise this cast
        // throws.
        if (interiorStretch == null) interiorStretch = (InteriorStretchLabelModel) InteriorStretchLabelModel.NORTH_PARAMETER.getModel();

        // The position is passed on unchecked; a null set through setPosition reaches compute as
        // is.
        return interiorStretch.createParameter(position);
    }
}
