/*
 * Stores a label model and a wrapped Appearance parameter, and in convert() hands the parameter to
 * a NodeStripeLabelAdapter's wrap method. The stored model serves as that adapter only when it is
 * a NodeStripeLabelAdapter; in every other case, including null, the shared
 * NodeStripeLabelAdapter.INSTANCE is used.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.graph.labels.Appearance;
import app.graph.labels.LabelModel;
import app.graph.labels.NodeStripeLabelAdapter;

@Deprecated
@Binding( name = "NodeLabelModelStripeLabelModelParameter" )
@Marker
@Attributes( nullable = false, required = true, deprecated = false)
@ConverterMarker
public class NodeLabelModelStripeLabelModelParameter extends ValueConverter
{

	/**
	 * Used by convert() only if it is a NodeStripeLabelAdapter; null by default.
	 */
	private LabelModel model;

	/**
	 * Passed to wrap() unchanged, even when null, which is its initial value.
	 */
	private Appearance wrappedParameter;


	@ConverterMarker
	public NodeLabelModelStripeLabelModelParameter()
	{
	}

	/**
	 * Stores both values through the setters without checks.
	 */
	@ConverterMarker
	public NodeLabelModelStripeLabelModelParameter( LabelModel model, Appearance wrappedParameter )
	{
		setModel( model );
		setWrappedParameter( wrappedParameter );
	}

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
	 * Value for WrappedParameter
	 */
	@DefaultValue( type = DefaultValue.AttributeType.NULL )
	@Binding( name = "WrappedParameter" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final Appearance getWrappedParameter()
	{
		return wrappedParameter;
	}

	/**
	 * Value for WrappedParameter
	 */
	@DefaultValue( type = DefaultValue.AttributeType.NULL )
	@Binding( name = "WrappedParameter" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setWrappedParameter( Appearance value )
	{
		this.wrappedParameter = value;
	}

	//=== TYPE METHODS =======================================

	@Override
	@ConverterMarker
	public Object convert( Lookup Define )
	{
		LabelModel model = getModel();
		// E.g. a model of another LabelModel type is ignored, and INSTANCE wraps the parameter
		// instead.
		NodeStripeLabelAdapter adapter = model instanceof NodeStripeLabelAdapter ?
				(NodeStripeLabelAdapter) model : NodeStripeLabelAdapter.INSTANCE;
		// The result is whatever wrap returns for the stored parameter.
		return adapter.wrap( getWrappedParameter() );
	}
}
