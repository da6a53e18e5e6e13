package app.graph.labeling;

import app.util.Marker;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.Validator;
import A.A.A.properties.ViewContext;
import app.geometry.Path;

@Deprecated
@Marker
@ConverterMarker
public class LabelModelFactory implements Validator
{
	@Override
	public final boolean accepts( ViewContext context, Object type )
	{
		// Only Path values are accepted, so createValue is expected to see a Path; for
		// anything else it still builds a GeneralPathModel, with null.
		return type instanceof Path;
	}

	@Override
	public final ValueConverter createValue( ViewContext context, Object type )
	{
		return new GeneralPathModel( ( type instanceof Path ? (Path) type : null ) );
	}
}
