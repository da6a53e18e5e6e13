/*
 * Holds the settings of a label placed on one segment of a Bezier edge, and turns them into a
 * label model parameter when convert is called. The setters fill the fields, usually through the
 * bound names in the annotations. Convert then reads all five values at once, so a setter only has
 * an effect if it runs before convert. The place-along-edge value chooses whether the parameter is
 * measured from the source end or the target end. If the model is a Bezier edge label model, that
 * model creates the parameter.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.graph.labels.BezierEdgeLabelModel;
import app.graph.labels.LabelModel;
import app.graph.labels.PlaceAlongEdge;

import javax.annotation.Nonnull;

@Deprecated
@Binding(name = "BezierEdgeSegmentLabelModelParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class BezierSegmentParameter extends ValueConverter
{
	/**
	 * Convert uses this only when it is a BezierEdgeLabelModel; null or any other model type makes
	 * convert build a fresh Bezier model instead.
	 */
	private LabelModel model;
	private int segmentIndex;
	private double segmentRatio;
	private double distance;
	private PlaceAlongEdge placeAlongEdge = null;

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

	@DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
	@Binding(name = "SegmentIndex")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final int getSegmentIndex()
	{
		return segmentIndex;
	}

	@DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
	@Binding(name = "SegmentIndex")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setSegmentIndex(int value)
	{
		segmentIndex = value;
	}

	@DefaultValue(doubleValue = 0.5, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@Binding(name = "SegmentRatio")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final double getSegmentRatio()
	{
		return segmentRatio;
	}

	@DefaultValue(doubleValue = 0.5, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@Binding(name = "SegmentRatio")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setSegmentRatio(double value)
	{
		segmentRatio = value;
	}

	@DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
	@Binding(name = "Distance")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final double getDistance()
	{
		return distance;
	}

	@DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
	@Binding(name = "Distance")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setDistance(double value)
	{
		distance = value;
	}

	@DefaultValue(classValue = PlaceAlongEdge.class, type = DefaultValue.AttributeType.ENUM_TYPE, stringValue = "AT_SOURCE")
	@Binding(name = "PlaceAlongEdge")
	@Nonnull
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final PlaceAlongEdge getPlaceAlongEdge()
	{
		return placeAlongEdge;
	}

	@DefaultValue(classValue = PlaceAlongEdge.class, type = DefaultValue.AttributeType.ENUM_TYPE, stringValue = "AT_SOURCE")
	@Binding(name = "PlaceAlongEdge")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setPlaceAlongEdge(@Nonnull PlaceAlongEdge value)
	{
		placeAlongEdge = value;
	}

	@ConverterMarker
	public BezierSegmentParameter()
	{
		// Sets the ratio and side to the defaults the annotations declare. Without this the ratio
		// would start at 0 instead of 0.5 and the side would start as null.
		setSegmentRatio(0.5);
		setPlaceAlongEdge(PlaceAlongEdge.AT_SOURCE);
	}

	/**
	 * Creates the label model parameter, using a new Bezier edge label model if no such model is set.
	 */
	@Override
	@ConverterMarker
	public Object convert(Lookup context)
	{
		LabelModel labelModel = getModel();
		// When no matching model is set, each call creates a new model, so two conversions without
		// a model do not share a model instance.
		BezierEdgeLabelModel genericModel = labelModel instanceof BezierEdgeLabelModel ? (BezierEdgeLabelModel) labelModel : new BezierEdgeLabelModel();
		// Only AT_TARGET selects the target side; AT_SOURCE and any other value, including null,
		// fall through to a source parameter.
		if (getPlaceAlongEdge() == PlaceAlongEdge.AT_TARGET) {
			// Index, ratio and distance are passed on unchanged with no range check here, so an
			// index past the edge's segments or a ratio outside 0 to 1 reaches the model as given.
			return genericModel.createTargetParameterWithOffset(getSegmentIndex(), getSegmentRatio(), getDistance());
		}
		return genericModel.createSourceParameterWithOffset(getSegmentIndex(), getSegmentRatio(), getDistance());
	}

}
