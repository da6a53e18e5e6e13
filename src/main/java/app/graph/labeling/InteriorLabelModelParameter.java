package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.graph.labels.LabelModel;
import app.graph.labels.NodeLayoutBuilder;

import javax.annotation.Nonnull;

/**
 * Markup parameter that resolves to a parameter of an interior label model for a given position.
 */
@Deprecated
@Binding(name = "InteriorLabelModelParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public class InteriorLabelModelParameter extends ValueConverter {
    /**
     * Starts as NORTH; unlike the sibling parameters, the accessors declare no enum default for
     * Position.
     */
    private NodeLayoutBuilder.InteriorPosition position = NodeLayoutBuilder.InteriorPosition.NORTH;
    /**
     * Null means convert uses the shared default NodeLayoutBuilder.
     */
    private LabelModel model;

    @ConverterMarker
    public InteriorLabelModelParameter() {
    }

    @ConverterMarker
    public InteriorLabelModelParameter(@Nonnull NodeLayoutBuilder.InteriorPosition position) {
        this.position = position;
    }

    /**
     * The shared default model is compared by identity and kept as null, so it is not recorded as
     * an explicit model.
     */
    @ConverterMarker
    public InteriorLabelModelParameter(@Nonnull NodeLayoutBuilder.InteriorPosition position, LabelModel m) {
        this.position = position;
        // the default model is not stored
        model = (m == NodeLayoutBuilder.north.getModel()) ? null : m;
    }

    /**
     * Gets the position of the generated labels.
     * @return The position of the generated labels
     */
    @Binding(name="Position")
    @Nonnull
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final NodeLayoutBuilder.InteriorPosition getPosition() { return position; }

    /**
     * Sets the position of the generated labels.
     * @param value The new position of the generated labels
     */
    @Binding(name="Position")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setPosition(@Nonnull NodeLayoutBuilder.InteriorPosition value) { position = value; }

    /**
     * Gets the model of the generated labels.
     * If this value is not an interior label model, the default one is used.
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

    @Override
    @ConverterMarker
    public Object convert(Lookup lookup) {
        // A model of another type, or null, is treated as absent.
        NodeLayoutBuilder builder = model instanceof NodeLayoutBuilder ? (NodeLayoutBuilder) model : null;
        // The default supplier must return a NodeLayoutBuilder or this cast throws.
        if (builder == null) builder = (NodeLayoutBuilder) NodeLayoutBuilder.north.getModel();

        return builder.getParameter(position);
    }
}
