/*
 * Wraps an AffineTransform for use as a font transform, and convert turns the stored transform
 * into a TransformAttribute.
 */
package app.paint.wrap.types;

import app.properties.DefaultValue;
import app.properties.Binding;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.util.Marker;
import app.util.Attributes;

import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;

@Binding(name = "Transform")
@Deprecated
@Marker
@ConverterMarker
@Attributes(deprecated=true, nullable=false, required=true)
public class TransformData extends ValueConverter {

    /**
     * May stay null; the DefaultValue annotation declares null as the default.
     */
    private AffineTransform transform;
    
    public TransformData() {}
    
    public TransformData(AffineTransform it) {
        this.transform=it;
    }
    
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    public AffineTransform getTransform() {
        return transform;
    }
    
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    public void setTransform(AffineTransform transform) {
        this.transform=transform;
    }

	@Override
	public Object convert(Lookup resolver) {
        // Both a null and an identity transform yield the shared TransformAttribute.IDENTITY
        // constant rather than a new object, so every identity input returns the same instance.
        if (transform==null  || transform.isIdentity()) {
            return TransformAttribute.IDENTITY;
        }
        return new TransformAttribute(transform);
	}
}
