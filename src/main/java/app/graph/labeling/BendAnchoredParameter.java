/*
 * Serializable description of a bend-anchored location: an integer index plus a direction flag,
 * set through the constructor or the bound setters. convert() turns them into a parameter of
 * BendAnchoredPortLocationModel. Index 0 maps to the shared firstBend or lastBend constants, and
 * any other index to a parameter counted from the source or from the end.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.diagram.ports.location.BendAnchoredPortLocationModel;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;

@Deprecated
@Binding( name = "BendAnchoredParameter" )
@Marker
@Attributes( nullable = false, required = true, deprecated = false)
@ConverterMarker
public class BendAnchoredParameter extends ValueConverter
{

	/**
	 * Bend position handed to atBend or atBendFromEnd; the value 0 selects the firstBend/lastBend
	 * constants instead, and no range check is made here.
	 */
	private int index;

	/**
	 * Chooses the counting direction: true counts from the source side (firstBend, atBend), false
	 * from the end (lastBend, atBendFromEnd).
	 */
	private boolean fromSource;

	//=== CONSTRUCTION =======================================

	/**
	 * Constructs a new BendAnchoredParameter.
	 */
	@ConverterMarker
	public BendAnchoredParameter()
	{
	}

	/**
	 * Stores both values directly without checks; the no-argument constructor leaves index 0 and
	 * fromSource false.
	 */
	@ConverterMarker
	public BendAnchoredParameter( int index, boolean fromSource )
	{
		this.index = index;
		this.fromSource = fromSource;
	}

	//=== PROPERTIES =========================================

	/**
	 * Value for Index
	 */
	@DefaultValue( intValue = 0, type = DefaultValue.AttributeType.INT_TYPE )
	@Binding( name = "Index" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final int getIndex()
	{
		return index;
	}

	/**
	 * Value for Index
	 */
	@DefaultValue( intValue = 0, type = DefaultValue.AttributeType.INT_TYPE )
	@Binding( name = "Index" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setIndex( int value )
	{
		this.index = value;
	}

	/**
	 * Value for FromSource
	 */
	@Binding( name = "FromSource" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final boolean isFromSource()
	{
		return fromSource;
	}

	/**
	 * Value for FromSource
	 */
	@Binding( name = "FromSource" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setFromSource( boolean value )
	{
		this.fromSource = value;
	}

	//=== TYPE METHODS =======================================

	@Override
	@ConverterMarker
	public Object convert( Lookup _define )
	{
		Object param;
		// Index 0 returns the static constants rather than calling the model, e.g. (0, true) gives
		// firstBend and (0, false) gives lastBend.
		if( index == 0 )
		{
			param = fromSource ? BendAnchoredPortLocationModel.firstBend : BendAnchoredPortLocationModel.lastBend;
		} else
		{
			if( fromSource )
			{
				// E.g. (3, true) yields atBend(3) on the shared INSTANCE.
				param = BendAnchoredPortLocationModel.INSTANCE.atBend( index );
			} else
			{
				// E.g. (3, false) yields atBendFromEnd(3); negative indices reach the model
				// unchanged.
				param = BendAnchoredPortLocationModel.INSTANCE.atBendFromEnd( index );
			}
		}
		return param;
	}

}
