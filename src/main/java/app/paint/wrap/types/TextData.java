/*
 * Wraps a single string and hands it to a fresh TextConverter in convert, passing null as the
 * second argument, so the lookup given to convert is not used.
 */
package app.paint.wrap.types;

import A.A.A.properties.ConverterMarker;
import app.properties.TextConverter;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.util.Marker;
import app.util.Attributes;

@Deprecated
@Marker
@ConverterMarker
@Attributes(deprecated=true, nullable=false, required=true)
public class TextData extends ValueConverter {

    private String text;

    /**
     * Package-private, so only classes in this package can create one with text preset.
     */
    TextData(String text) {
        this.text = text;
    }
    
    public TextData() {
    }
    @Override
    public Object convert(Lookup resolver) {
        return new TextConverter().convert(text,null);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
