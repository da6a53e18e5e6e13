package app.graph.labeling;

import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.graph.labels.GroupNodeLabelModel;
import app.graph.labels.LabelModel;

/**
 * Markup parameter that resolves to a parameter of a group node label model.
 */
@Binding(name = "GroupNodeLabelModelParameter")
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public class GroupNodeLabelModelParameter extends ValueConverter {
    /**
     * Null, or any model that is not a GroupNodeLabelModel, causes convert to build a fresh model.
     */
    private LabelModel model;
    /**
     * The field alone would default to false, but the no-argument constructor sets it to true to
     * match the declared default.
     */
    private boolean placeOnTab;

    @ConverterMarker
    public GroupNodeLabelModelParameter() {
        // Delegates so that the declared defaults, no model and placement on the tab, are applied
        // in one place.
        this(null, true);
    }

    /**
     * Creates a new instance with the given model and tab placement.
     */
    @ConverterMarker
    public GroupNodeLabelModelParameter(LabelModel m, boolean onTab) {
        setModel(m);
        setPlaceOnTab(onTab);
    }

    /**
     * Gets the model of the generated labels.
     * If this value is not a group node label model, a new one is used.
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

    /**
     * Gets whether the generated label is placed on the tab of its owner.
     * @return Whether the generated label is placed on the tab
     */
    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    @Binding(name="PlaceOnTab")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final boolean isPlaceOnTab() { return placeOnTab; }

    /**
     * Sets whether the generated label is placed on the tab of its owner.
     * @param value Whether the generated label is placed on the tab
     */
    @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
    @Binding(name="PlaceOnTab")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setPlaceOnTab(boolean value) { placeOnTab = value; }

    /**
     * Returns the label model parameter for the current tab placement.
     * @return the parameter
     */
    @Override
    @ConverterMarker
    public Object convert(Lookup lookup) {
        LabelModel v;
        // The model is read once through the getter and its type checked; other types and null are
        // treated as absent.
        GroupNodeLabelModel group = (v = getModel()) instanceof GroupNodeLabelModel ? (GroupNodeLabelModel) v : null;
        if (group == null) {
            // A new model is created on each call rather than reusing a shared default, so the
            // result never depends on another caller's instance.
            group = new GroupNodeLabelModel();
        }

        // True selects the model's default position, which lies on the tab; false selects the
        // alternate parameter.
        return isPlaceOnTab() ? group.createDefaultPosition() : group.createAlternateParameter();
    }
}
