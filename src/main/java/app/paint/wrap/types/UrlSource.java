package app.paint.wrap.types;

import app.properties.Binding;
import app.properties.ContextWrapper;
import A.A.A.properties.ConverterMarker;
import app.properties.Metric;
import A.A.A.properties.SerializationContext;
import A.A.A.properties.ValueConverter;
import app.properties.TypeConverter;
import A.A.A.properties.ViewContext;
import app.binding.Lookup;
import app.util.Marker;
import app.util.Attributes;

import java.net.URL;

/**
 * Wraps a URL, stored in its serialized string form.
 */
@Deprecated
@Marker
@ConverterMarker
@Attributes(deprecated=true, nullable=false, required=true)
public class UrlSource extends ValueConverter {
    
    /**
     * Stores the URL in its serialized string form, using the converter that TypeConverter picks
     * for URL in the given view context.
     */
    public static UrlSource fromUrl(URL url, ViewContext ctx) {
        UrlSource src=new UrlSource();
        ContextWrapper helper=new ContextWrapper(ctx);
        TypeConverter conv=TypeConverter.forType(URL.class, helper);
        src.source=conv.serialize(url, helper);
        return src;
    }

    @Binding
    public String getSource() {
        return source;
    }
    
    @Binding
    public void setSource(String source) {
        this.source=source;
    }
    
    private String source=null;
	
	@Override
	public Object convert(Lookup resolver) {
        // Deserialising needs a SerializationContext from the resolver; a null source is passed to
        // the converter unchanged.
        final SerializationContext ctx=resolver.lookup(SerializationContext.class);
        final Metric helper=new Metric(ctx);
        return TypeConverter.forType(URL.class, helper).deserialize(source, helper);
	}
    
}
