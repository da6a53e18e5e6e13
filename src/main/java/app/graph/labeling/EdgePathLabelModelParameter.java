package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.graph.labels.EdgePathLabelModel;
import app.graph.labels.EdgeSides;
import app.graph.labels.LabelModel;

import javax.annotation.Nonnull;

/**
 * EdgePathLabelModelParameter.java
 */
@Deprecated
@Binding(name = "EdgePathLabelModelParameter")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class EdgePathLabelModelParameter extends ValueConverter
{

	/**
	 * Left unset by the no-argument constructor, so convert() then falls back to a fresh
	 * EdgePathLabelModel instead of failing.
	 */
	private LabelModel model;

	private EdgeSides side = null;

	private double ratio;


	/**
	 * Constructs a new EdgePathLabelModelParameter.
	 */
	@ConverterMarker
	public EdgePathLabelModelParameter()
	{
		// The no-argument constructor seeds the same defaults the property annotations declare
		// (ON_EDGE, 0.5), so an object built in code matches one read with the property omitted.
		setSide( EdgeSides.ON_EDGE );
		setRatio( 0.5 );

	}

	/**
	 * Constructs a new EdgePathLabelModelParameter with the given values.
	 */
	@ConverterMarker
	public EdgePathLabelModelParameter( @Nonnull EdgeSides side, double ratio, LabelModel model )
	{
		setSide( side );
		setRatio( ratio );
		// No null check on model; a null or foreign model is tolerated because convert()
		// substitutes a new EdgePathLabelModel.
		setModel( model );
	}

	//=== PROPERTIES =========================================

	/**
	 * Value for Model
	 */
	@DefaultValue( type = DefaultValue.AttributeType.NULL )
	@Binding( name = "Model" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final LabelModel getModel()
	{
		return model;
	}

	/**
	 * Value for Model
	 */
	@DefaultValue( type = DefaultValue.AttributeType.NULL )
	@Binding( name = "Model" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setModel( LabelModel value )
	{
		this.model = value;
	}

	/**
	 * Value for SideOfEdge
	 */
	@DefaultValue( type = DefaultValue.AttributeType.ENUM_TYPE,
			classValue = EdgeSides.class, stringValue = "ON_EDGE" )
	@Binding( name = "SideOfEdge" )
	@Nonnull
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final EdgeSides getSide()
	{
		return side;
	}

	/**
	 * Value for SideOfEdge
	 */
	@DefaultValue( type = DefaultValue.AttributeType.ENUM_TYPE,
			classValue = EdgeSides.class, stringValue = "ON_EDGE" )
	@Binding( name = "SideOfEdge" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setSide( @Nonnull EdgeSides value )
	{
		this.side = value;
	}

	/**
	 * Value for SegmentRatio
	 */
	@DefaultValue( doubleValue = 0.5, type = DefaultValue.AttributeType.DOUBLE_TYPE )
	@Binding( name = "SegmentRatio" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final double getRatio()
	{
		return ratio;
	}

	/**
	 * Value for SegmentRatio
	 */
	@DefaultValue( doubleValue = 0.5, type = DefaultValue.AttributeType.DOUBLE_TYPE )
	@Binding( name = "SegmentRatio" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setRatio( double value )
	{
		this.ratio = value;
	}

	//=== TYPE METHODS =======================================

	@Override
	@ConverterMarker
	public Object convert( Lookup _define )
	{
		LabelModel model = getModel();
		// Only an EdgePathLabelModel can produce the parameter; any other model type, or null, is
		// replaced by a default instance, so the configured model is silently ignored in that
		// case.
		EdgePathLabelModel ep = model instanceof EdgePathLabelModel ?
				(EdgePathLabelModel) model : new EdgePathLabelModel();
		// Ratio is handed through as given, with no clamping; the default 0.5 is the midpoint
		// value.
		return ep.createParameter( getRatio(), getSide() );
	}
}
