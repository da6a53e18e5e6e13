package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.geometry.Point;
import app.graph.labels.LabelModel;
import app.graph.labels.FreePortLabelModel;

import javax.annotation.Nonnull;

/**
 * Markup parameter that resolves to a parameter of a port label model for the given offsets, ratio and angle.
 */
@Deprecated
@Binding(name = "PortAnchoredLabelModelParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class PortAnchoredLabelModelParameter extends ValueConverter {
    /**
     * Each instance gets its own Point objects, so instances built with the no-argument
     * constructor share no mutable state through these defaults.
     */
    private Point locationOffset = new Point();
    /**
     * The initializer gives (0,0), but the no-argument constructor replaces it with (0.5,0.5) to
     * match the declared default.
     */
    private Point labelRatio = new Point();
    /**
     * Zero offset by default, matching the declared "0,0".
     */
    private Point labelOffset = new Point();
    /**
     * Defaults to 0.0, matching the declared default for Angle.
     */
    private double angle;
    /**
     * Null, or any model that is not a PortLabelModel, makes convert use PortLabelModel.DEFAULT.
     */
    private LabelModel model;

    @ConverterMarker
    public PortAnchoredLabelModelParameter() {
        // Sets the default ratio (0.5, 0.5), so a parameter built without arguments uses a
        // half-and-half ratio rather than (0,0).
        setLabelRatio(new Point(0.5, 0.5));
    }

    /**
     * Every value goes through its setter, so behaviour added to the setters also applies when an
     * instance is constructed.
     */
    @ConverterMarker
    public PortAnchoredLabelModelParameter(@Nonnull Point locationOffset, @Nonnull Point labelRatio, @Nonnull Point labelOffset, double angle, LabelModel m) {
        // The Points are stored as given, not copied, so a caller that later changes one of them
        // changes this parameter too.
        setLocationOffset(locationOffset);
        setLabelRatio(labelRatio);
        setLabelOffset(labelOffset);
        setAngle(angle);
        setModel(m);
    }

    /**
     * Gets the location offset of the generated labels.
     * @return The location offset
     */
    @DefaultValue(stringValue = "0,0", classValue = Point.class)
    @Binding(name="LocationOffset")
    @Nonnull
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final Point getLocationOffset() { return locationOffset; }

    /**
     * Sets the location offset of the generated labels.
     * @param value The new location offset
     */
    @DefaultValue(stringValue = "0,0", classValue = Point.class)
    @Binding(name="LocationOffset")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setLocationOffset(@Nonnull Point value) { locationOffset = value; }

    /**
     * Gets the label ratio of the generated labels.
     * @return The label ratio
     */
    @DefaultValue(stringValue = "0.5,0.5", classValue = Point.class)
    @Binding(name="LabelRatio")
    @Nonnull
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final Point getLabelRatio() { return labelRatio; }

    /**
     * Sets the label ratio of the generated labels.
     * @param value The new label ratio
     */
    @DefaultValue(stringValue = "0.5,0.5", classValue = Point.class)
    @Binding(name="LabelRatio")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setLabelRatio(@Nonnull Point value) { labelRatio = value; }

    /**
     * Gets the label offset of the generated labels.
     * @return The label offset
     */
    @DefaultValue(stringValue = "0,0", classValue = Point.class)
    @Binding(name="LabelOffset")
    @Nonnull
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final Point getLabelOffset() { return labelOffset; }

    /**
     * Sets the label offset of the generated labels.
     * @param value The new label offset
     */
    @DefaultValue(stringValue = "0,0", classValue = Point.class)
    @Binding(name="LabelOffset")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setLabelOffset(@Nonnull Point value) { labelOffset = value; }

    /**
     * Gets the rotation angle of the generated labels.
     * @return The angle of the generated labels
     */
    @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @Binding(name="Angle")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final double getAngle() { return angle; }

    /**
     * Sets the rotation angle of the generated labels.
     * @param value The new angle of the generated labels
     */
    @DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
    @Binding(name="Angle")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setAngle(double value) { angle = value; }

    /**
     * Gets the model of the generated labels.
     * If this value is not a port label model, the default one is used.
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
        LabelModel v;
        // The values are read through the getters rather than the fields; the model is tested
        // once, and a non-port model or null falls back to PortLabelModel.DEFAULT.
        return ((v = getModel()) instanceof FreePortLabelModel ? (FreePortLabelModel)v : FreePortLabelModel.INSTANCE).createParameter(getLocationOffset(), getLabelRatio(), getLabelOffset(), getAngle());
    }
}
