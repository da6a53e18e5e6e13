/*
 * Describes a label position on one edge segment (side of edge, anchor end, segment index, ratio
 * and an optional model) and turns it into a parameter of EdgeSegmentLabelModel in convert().
 * Fields start at ON_EDGE, AT_SOURCE, index 0 and ratio 0.5, matching their declared defaults, and
 * may be replaced through the constructor or the bound setters. convert() uses the stored model
 * only when it is an EdgeSegmentLabelModel, otherwise a new one, and picks one of three factory
 * methods by placeAlongEdge.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.graph.labels.EdgeSegmentLabelModel;
import app.graph.labels.EdgeSides;
import app.graph.labels.LabelModel;
import app.graph.labels.PlaceAlongEdge;

import javax.annotation.Nonnull;

/**
 * EdgeSegmentLabelModelParameter.java
 */
@Deprecated
@Binding( name = "EdgeSegmentLabelModelParameter" )
@Marker
@Attributes( nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class EdgeSegmentLabelModelParameter2 extends ValueConverter
{

	/**
	 * Passed to all three factory methods in convert().
	 */
	private EdgeSides side = EdgeSides.ON_EDGE;

	/**
	 * Selects the factory method: AT_SOURCE, AT_TARGET, or any other value, which goes to the
	 * center-based one.
	 */
	private PlaceAlongEdge placeAlongEdge = PlaceAlongEdge.AT_SOURCE;

	/**
	 * Segment number counted from the source or target end; ignored when the place is neither
	 * AT_SOURCE nor AT_TARGET.
	 */
	private int segmentIndex;

	/**
	 * Relative position within the segment, 0.5 by default, used in all three cases.
	 */
	private double segmentRatio = 0.5;

	/**
	 * Any value that is not an EdgeSegmentLabelModel, including the initial null, makes convert()
	 * use a fresh default model instead.
	 */
	private LabelModel model;

	//=== CONSTRUCTION =======================================

	/**
	 * Constructs a new EdgeSegmentLabelModelParameter.
	 */
	@ConverterMarker
	public EdgeSegmentLabelModelParameter2()
	{
	}

	/**
	 * Assigns all five values directly, without the setters; model may be null.
	 */
	@ConverterMarker
	public EdgeSegmentLabelModelParameter2( @Nonnull EdgeSides side,
			@Nonnull PlaceAlongEdge placeAlongEdge,
			int segmentIndex, double segmentRatio, LabelModel model )
	{
		this.side = side;
		this.placeAlongEdge = placeAlongEdge;
		this.segmentIndex = segmentIndex;
		this.segmentRatio = segmentRatio;
		this.model = model;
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
	 * Value for PlaceAlongEdge
	 */
	@DefaultValue( type = DefaultValue.AttributeType.ENUM_TYPE,
			classValue = PlaceAlongEdge.class, stringValue = "AT_SOURCE" )
	@Binding( name = "PlaceAlongEdge" )
	@Nonnull
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final PlaceAlongEdge getPlaceAlongEdge()
	{
		return placeAlongEdge;
	}

	/**
	 * Value for PlaceAlongEdge
	 */
	@DefaultValue( type = DefaultValue.AttributeType.ENUM_TYPE,
			classValue = PlaceAlongEdge.class, stringValue = "AT_SOURCE" )
	@Binding( name = "PlaceAlongEdge" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setPlaceAlongEdge( @Nonnull PlaceAlongEdge value )
	{
		this.placeAlongEdge = value;
	}

	/**
	 * Value for SegmentIndex
	 */
	@DefaultValue( intValue = 0, type = DefaultValue.AttributeType.INT_TYPE )
	@Binding( name = "SegmentIndex" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final int getSegmentIndex()
	{
		return segmentIndex;
	}

	/**
	 * Value for SegmentIndex
	 */
	@DefaultValue( intValue = 0, type = DefaultValue.AttributeType.INT_TYPE )
	@Binding( name = "SegmentIndex" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setSegmentIndex( int value )
	{
		this.segmentIndex = value;
	}

	/**
	 * Value for SegmentRatio
	 */
	@DefaultValue( doubleValue = 0.5, type = DefaultValue.AttributeType.DOUBLE_TYPE )
	@Binding( name = "SegmentRatio" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final double getSegmentRatio()
	{
		return segmentRatio;
	}

	/**
	 * Value for SegmentRatio
	 */
	@DefaultValue( doubleValue = 0.5, type = DefaultValue.AttributeType.DOUBLE_TYPE )
	@Binding( name = "SegmentRatio" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setSegmentRatio( double value )
	{
		this.segmentRatio = value;
	}

	//=== TYPE METHODS =======================================

	@Override
	@ConverterMarker
	public Object convert( Lookup _define )
	{
		boolean f = model instanceof EdgeSegmentLabelModel;
		// In the fallback case a new default model is created on each call.
		EdgeSegmentLabelModel e = f ? (EdgeSegmentLabelModel) model
				: new EdgeSegmentLabelModel();
		// Identity comparison works because PlaceAlongEdge values are enum constants.
		if( placeAlongEdge == PlaceAlongEdge.AT_SOURCE )
		{
			// E.g. segmentIndex 2 and ratio 0.25 call createSideParameterFromSource(2, 0.25,
			// side).
			return e.createSideParameterFromSource( segmentIndex, segmentRatio, side );
		} else if( placeAlongEdge == PlaceAlongEdge.AT_TARGET )
		{
			// Same values, passed to the target-based factory instead.
			return e.createSideParameterFromTarget( segmentIndex, segmentRatio, side );
		} else
		{
			// Any other placement drops segmentIndex, and only ratio and side reach the
			// center-based factory.
			return e.createSideParameterFromCenter( segmentRatio, side );
		}
	}
}
