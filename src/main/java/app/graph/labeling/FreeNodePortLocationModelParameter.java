/*
 * Holds a ratio point and an offset point and converts them in convert(): the default pair, ratio
 * (0.5, 0.5) with zero offset, maps to the shared Constants.DEFAULT_POSITION, and any other pair
 * maps to a new value from Constants.OFFSET_FACTORY.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.diagram.ports.location.Constants;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.geometry.Point;

import javax.annotation.Nonnull;

/**
 * FreeNodePortLocationModelParameter.java
 */
@Deprecated
@Binding( name = "FreeNodePortLocationModelParameter" )
@Marker
@Attributes( nullable = false, required = true, deprecated = false)
@ConverterMarker
public class FreeNodePortLocationModelParameter extends ValueConverter
{

	/**
	 * This initial point is replaced by (0.5, 0.5) in the no-argument constructor.
	 */
	private Point ratio = new Point();

	/**
	 * This initial point is replaced by Point.ORIGIN in the no-argument constructor.
	 */
	private Point offset = new Point();


	@ConverterMarker
	public FreeNodePortLocationModelParameter()
	{
		setRatio( new Point( 0.5, 0.5 ) );
		setOffset( Point.ORIGIN );
	}

	/**
	 * Goes through the setters, so the points are stored exactly as given.
	 */
	@ConverterMarker
	public FreeNodePortLocationModelParameter( @Nonnull Point ratio, @Nonnull Point offset )
	{
		setRatio( ratio );
		setOffset( offset );
	}

	/**
	 * Value for Ratio
	 */
	@DefaultValue( stringValue = "0.5,0.5", classValue = Point.class )
	@Binding( name = "Ratio" )
	@Nonnull
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final Point getRatio()
	{
		return ratio;
	}

	/**
	 * Value for Ratio
	 */
	@DefaultValue( stringValue = "0.5,0.5", classValue = Point.class )
	@Binding( name = "Ratio" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setRatio( @Nonnull Point value )
	{
		this.ratio = value;
	}

	/**
	 * Value for Offset
	 */
	@DefaultValue( stringValue = "0,0", classValue = Point.class )
	@Binding( name = "Offset" )
	@Nonnull
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final Point getOffset()
	{
		return offset;
	}

	/**
	 * Value for Offset
	 */
	@DefaultValue( stringValue = "0,0", classValue = Point.class )
	@Binding( name = "Offset" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setOffset( @Nonnull Point value )
	{
		this.offset = value;
	}

	@Override
	@ConverterMarker
	public Object convert( Lookup Define )
	{
		Object labelModel;
		// Both points are compared with Point.equalTo; e.g. ratio (0.5, 0.5) with offset (0, 0)
		// returns DEFAULT_POSITION, while ratio (0.5, 0.5) with offset (0, 10) goes to the
		// factory.
		if( Point.equalTo( getRatio(), new Point( 0.5, 0.5 ) )
				&& Point.equalTo( getOffset(), Point.ORIGIN ) )
		{
			labelModel = Constants.DEFAULT_POSITION;
		} else
		{
			// Ratio and offset are handed to the factory in this order.
			labelModel = Constants.OFFSET_FACTORY.create( getRatio(), getOffset() );
		}
		return labelModel;
	}
}
