/*
 * Converter that accepts every input string and deserializes any of them to FilterResult.NOT_SET,
 * ignoring the value and context.
 */
package A.A.A.properties;

import app.util.Marker;

@Deprecated
@Marker
@ConverterMarker
public class IncludeAllFilter extends ValueConverter2 {

	@Override
	public boolean acceptsString(String inputValue, ConversionContext context) {
		return true;
	}

	@Override
	public Object deserialize(String inputValue, ConversionContext context) {
		return FilterResult.NOT_SET;
	}

}
