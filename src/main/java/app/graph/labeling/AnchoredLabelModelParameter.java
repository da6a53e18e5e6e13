package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.graph.labels.LabelModel;
import app.graph.labels.Painter;

/**
 * Markup parameter that resolves to a parameter of an anchored label model for a given anchor location and angle.
 */
@Deprecated
@Binding(name = "AnchoredLabelModelParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class AnchoredLabelModelParameter extends ValueConverter {

    /**
     * Starts at Point.DEFAULT, so an instance built without arguments has a non-null anchor
     * location.
     */
    private AnchorLocation anchorLocation = Point.ORIGIN;
    /**
     * Defaults to 0.0, matching the declared default for Angle.
     */
    private double angle;
    /**
     * Null, or any model that is not a Painter, makes convert use Painter.DEFAULT.
     */
    private LabelModel model;

    @ConverterMarker
    public AnchoredLabelModelParameter() {
    }

    /**
     * Leaves the model null, so convert resolves through Painter.DEFAULT.
     */
    @ConverterMarker
    public AnchoredLabelModelParameter(AnchorLocation anchorLocation, double angle) {
        this.anchorLocation = anchorLocation;
        this.angle = angle;
    }

    /**
     * The model is stored unchecked; a non-Painter model is ignored only when convert runs.
     */
    @ConverterMarker
    public AnchoredLabelModelParameter(AnchorLocation anchorLocation, double angle, LabelModel m) {
        this.anchorLocation = anchorLocation;
        this.angle = angle;
        model = m;
    }

    /**
     * Gets the anchor location of the generated labels.
     * @return The anchor location
     */
    @Binding(name="AnchorLocation")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final AnchorLocation getAnchorLocation() { return anchorLocation; }

    /**
     * Sets the anchor location of the generated labels.
     * @param value The new anchor location
     */
    @Binding(name="AnchorLocation")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setAnchorLocation(AnchorLocation value) { anchorLocation = value; }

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
     * If this value is not an anchored label model, the default one is used.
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
        // The test is against Painter, not a type named for anchored models, so any Painter passed
        // as the model is used.
        Painter painter = model instanceof Painter ? (Painter)model : null;
        // Painter.DEFAULT is used directly, with no supplier call and no cast.
        if(painter == null) painter = Painter.INSTANCE;

        // Anchor location and angle are forwarded as stored; a null anchor set through a setter is
        // not replaced by the default here.
        return painter.createLocationPlacement(anchorLocation, angle);
    }
}
