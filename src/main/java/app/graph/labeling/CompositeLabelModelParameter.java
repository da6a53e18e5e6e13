/*
 * Pairs a LabelModel with an Appearance parameter, set through the constructor or the bound
 * setters, and in convert() wraps them into a ModelParameterPair, or returns null when no model is
 * set.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.graph.labels.Appearance;
import app.graph.labels.LabelModel;
import app.graph.labels.ModelParameterPair;

/**
 * CompositeLabelModelParameter.java
 */
@Deprecated
@Binding( name = "CompositeLabelModelParameter" )
@Marker
@Attributes( nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class CompositeLabelModelParameter extends ValueConverter
{

	/**
	 * Stored as given and put into the pair unchanged, even when null.
	 */
	private Appearance parameter;

	/**
	 * Decides whether convert() produces anything: a null model yields a null result.
	 */
	private LabelModel model;


	/**
	 * Constructs a new CompositeLabelModelParameter.
	 */
	@ConverterMarker
	public CompositeLabelModelParameter()
	{
	}

	/**
	 * Stores both values without checks; either may be null.
	 */
	@ConverterMarker
	public CompositeLabelModelParameter( Appearance parameter, LabelModel model )
	{
		this.parameter = parameter;
		this.model = model;
	}

	/**
	 * Value for Parameter
	 */
	@Binding( name = "Parameter" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final Appearance getParameter()
	{
		return parameter;
	}

	/**
	 * Value for Parameter
	 */
	@Binding( name = "Parameter" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setParameter( Appearance value )
	{
		this.parameter = value;
	}

	/**
	 * Value for Model
	 */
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
	@Binding( name = "Model" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setModel( LabelModel value )
	{
		this.model = value;
	}

	@Override
	@ConverterMarker
	public Object convert( Lookup _define )
	{
		// E.g. a null model gives null whatever the parameter; model M with parameter P gives
		// ModelParameterPair(M, P), also when P is null.
		return model == null ? null : new ModelParameterPair( model, parameter );
	}
}
