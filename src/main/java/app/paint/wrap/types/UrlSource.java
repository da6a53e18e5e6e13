package app.paint.wrap.types;

import app.properties.Binding;
import A.A.A.properties.ConversionScope;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.DelegatingContext;
import A.A.A.properties.SerializationContext;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ValueConverter2;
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
     * Stores the URL in its serialized string form, using the converter that ValueConverter2.resolveType picks
     * for URL in the given view context.
     */
    public static UrlSource fromUrl(URL url, ViewContext ctx) {
        UrlSource src=new UrlSource();
        ConversionScope helper=new ConversionScope(ctx);
        ValueConverter2 conv=ValueConverter2.resolveType(URL.class, helper);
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
        final DelegatingContext helper=new DelegatingContext(ctx);
        return ValueConverter2.resolveType(URL.class, helper).deserialize(source, helper);
	}
    
}
