package app.diagram.ports.location;

import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.Validator;
import A.A.A.properties.ViewContext;
import app.graph.labeling.PathRatioParameter;
import app.util.Marker;

/**
 * Exports edge path parameters for edge model elements.
 */
@Deprecated
@Marker
@ConverterMarker
public final class EdgePathParameterExporter implements Validator
{
	@Override
	@ConverterMarker
	public final boolean accepts( ViewContext context, Object value )
	{
		// createValue casts without checking, so it must only be called for values this method
		// accepts.
		return value instanceof EdgePathPortLocationModel.RatioParameter;
	}

	/**
	 * Creates a {@link PathRatioParameter} from the provided parameter.
	 *
	 * @param value The parameter.
	 *
	 * @return The created port parameter.
	 */
	@Override
	@ConverterMarker
	public final ValueConverter createValue( ViewContext context, Object value )
	{
		EdgePathPortLocationModel.RatioParameter parameter = (EdgePathPortLocationModel.RatioParameter)( value );

		PathRatioParameter exported = new PathRatioParameter( );
		// The shared default instance is exported as null. Any other model is written out
		// explicitly.
		exported.setModel( parameter.getModel( ) != EdgePathPortLocationModel.INSTANCE ? parameter.getModel( ) : null );
		exported.setRatio( parameter.getRatio( ) );
		return exported;
	}
}
