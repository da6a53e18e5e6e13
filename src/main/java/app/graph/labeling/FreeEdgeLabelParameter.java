/*
 * Stores a ratio, distance and angle for a freely placed edge label and converts them into a
 * parameter of a free edge label model. The values come from the setters or from one of the
 * constructors, and convert reads the fields directly and passes all three to the model's
 * createParameter. When no free edge label model is set, the shared model instance creates the
 * parameter.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.graph.labels.FreeEdgeLabelModel;
import app.graph.labels.LabelModel;

@Deprecated
@Binding(name = "FreeEdgeLabelModelParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public class FreeEdgeLabelParameter extends ValueConverter
{
	/**
	 * Initialized to 0.5 here so that the no-argument constructor already matches the declared
	 * default; distance and angle start at 0, as their defaults say.
	 */
	private double ratio = 0.5;
	private double distance;
	private double angle;
	private LabelModel model;

	@DefaultValue(doubleValue = 0.5, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@Binding(name = "Ratio")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final double getRatio()
	{
		return ratio;
	}

	@DefaultValue(doubleValue = 0.5, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@Binding(name = "Ratio")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setRatio(double value)
	{
		ratio = value;
	}

	@DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@Binding(name = "Distance")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final double getDistance()
	{
		return distance;
	}

	@DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@Binding(name = "Distance")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setDistance(double value)
	{
		distance = value;
	}

	@DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@Binding(name = "Angle")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final double getAngle()
	{
		return angle;
	}

	@DefaultValue(doubleValue = 0.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@Binding(name = "Angle")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setAngle(double value)
	{
		angle = value;
	}

	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@Binding(name = "Model")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final LabelModel getModel()
	{
		return model;
	}

	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@Binding(name = "Model")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setModel(LabelModel value)
	{
		model = value;
	}

	@ConverterMarker
	public FreeEdgeLabelParameter()
	{
	}

	/**
	 * Leaves the model null, so convert falls back to the shared free edge label model.
	 */
	@ConverterMarker
	public FreeEdgeLabelParameter(double ratio, double distance, double angle)
	{
		this.ratio = ratio;
		this.distance = distance;
		this.angle = angle;
	}

	@ConverterMarker
	public FreeEdgeLabelParameter(double ratio, double distance, double angle, LabelModel model)
	{
		this.model = model;
		this.ratio = ratio;
		this.distance = distance;
		this.angle = angle;
	}

	/**
	 * Creates the label model parameter, using the shared free edge label model if no such model is set.
	 */
	@Override
	@ConverterMarker
	public Object convert(Lookup context)
	{
		// A null model or one of another type yields null here, and the shared instance is used
		// below. For example, a parameter built with the three-argument constructor and ratio 0.25
		// is created by the shared model with ratio 0.25.
		FreeEdgeLabelModel genericModel = model instanceof FreeEdgeLabelModel ? (FreeEdgeLabelModel) model : null;
		if (genericModel == null) {
			genericModel = FreeEdgeLabelModel.SHARED_INSTANCE;
		}
		// Ratio, distance and angle are handed to the model unchanged; no range handling happens
		// in this class.
		return genericModel.createParameter(ratio, distance, angle);
	}

}
