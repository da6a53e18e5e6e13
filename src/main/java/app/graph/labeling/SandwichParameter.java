package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.graph.labels.LabelModel;
import app.graph.labels.SandwichLabelModel;
import app.graph.labels.ExteriorLabelModel;

import javax.annotation.Nonnull;

/**
 * Markup parameter that resolves to the north or the south parameter of a sandwich label model.
 */
@Deprecated
@Binding(name = "SandwichParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public class SandwichParameter extends ValueConverter {
    /**
     * Starts as NORTH to match the declared default, so a parameter built with the no-argument
     * constructor resolves to the north parameter.
     */
    private ExteriorLabelModel.SandwichPosition position = ExteriorLabelModel.SandwichPosition.NORTH;
    /**
     * Stays null until set; convert then falls back to the shared sandwich model.
     */
    private LabelModel model;

    @ConverterMarker
    public SandwichParameter() {
    }

    @ConverterMarker
    public SandwichParameter(@Nonnull ExteriorLabelModel.SandwichPosition position) { this.position = position; }

    /**
     * The model is stored as given, even when it is not a sandwich label model; the check happens
     * only in convert.
     */
    @ConverterMarker
    public SandwichParameter(@Nonnull ExteriorLabelModel.SandwichPosition position, LabelModel m) {
        this.position = position;
        model = m;
    }

    /**
     * Gets the position of the generated labels.
     * @return The position of the generated labels
     */
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ExteriorLabelModel.SandwichPosition.class, stringValue = "NORTH")
    @Binding(name="Position")
    @Nonnull
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final ExteriorLabelModel.SandwichPosition getPosition() { return position; }

    /**
     * Sets the position of the generated labels.
     * @param value The new position of the generated labels
     */
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ExteriorLabelModel.SandwichPosition.class, stringValue = "NORTH")
    @Binding(name="Position")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setPosition(@Nonnull ExteriorLabelModel.SandwichPosition value) { position = value; }

    /**
     * Gets the model of the generated labels.
     * If this value is not a sandwich label model, the default sandwich label model is used.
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
        // Any model that is not a SandwichLabelModel, including null, is treated as absent here
        // rather than raising a cast error.
        SandwichLabelModel sandwichModel = model instanceof SandwichLabelModel ? (SandwichLabelModel)model : null;
        // The fallback comes from the south supplier and is cast to SandwichLabelModel, so that
        // supplier must yield one or this throws ClassCastException.
        if (sandwichModel == null) sandwichModel = (SandwichLabelModel) SandwichLabelModel.south.getModel();

        // Only NORTH selects the north parameter; every other position, including any value added
        // later, resolves to south.
        if (position == ExteriorLabelModel.SandwichPosition.NORTH) return sandwichModel.getNorth();
        return sandwichModel.getSouth();

    }
}
